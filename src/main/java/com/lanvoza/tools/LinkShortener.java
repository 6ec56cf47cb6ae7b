package com.lanvoza.tools;

import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import com.lanvoza.model.HandleLinkClickInsideTextView;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Utilitaire pour rendre les liens affichables
 */
public class LinkShortener {
    public static final int MAX_LINK_LENGTH = 30;
    public static final int MAX_CARACTERS_AFTER_DOMAIN = 16;

    /**
     * Permet de réduire les liens d'un texte
     *
     * @param content
     */
    public static CharSequence shortenLinks(String content, HandleLinkClickInsideTextView callback) {
        return shortenLinks(content, Linkify.WEB_URLS, callback);
    }

    /**
     * Permet de réduire les liens d'un texte
     *
     * @param content
     * @param mask
     */
    public static CharSequence shortenLinks(String content, int mask, HandleLinkClickInsideTextView callback) {
        // Prepare la chaîne pour l'affichage dans un TextView
        SpannableStringBuilder spannableContent = new SpannableStringBuilder(content);

        // Ajout des liens sur la chaîne
        Linkify.addLinks(spannableContent, mask);

        // On recupere les liens afin de les raccourcir
        URLSpan[] spans = spannableContent.getSpans(0, spannableContent.length(), URLSpan.class);

        // Chaque lien est remplacé par sa version raccourcie
        for (URLSpan urlSpan : spans) {
            // Positions are read inside the loop because each replacement shifts the spans that
            // follow it.
            int start = spannableContent.getSpanStart(urlSpan);
            int end = spannableContent.getSpanEnd(urlSpan);
            int flags = spannableContent.getSpanFlags(urlSpan);
            CharSequence substring = spannableContent.subSequence(start, end);
            // Kept apart because substring is rewritten below, and the new span must still carry
            // the full link.
            CharSequence originalString = spannableContent.subSequence(start, end);

            if (substring.length() > MAX_LINK_LENGTH) {
                try {
                    URI uri = new URI(urlSpan.getURL());
                    substring = uri.getScheme() + "://" + (uri.getHost() != null ? uri.getHost() : uri.getAuthority());
                    String fin = "";

                    // Ajout du port
                    if (uri.getPort() != -1) {
                        fin += ":" + uri.getPort();
                    }

                    // Ajout du path
                    if (uri.getPath() != null) {
                        fin += uri.getPath();
                    }

                    // Ajout de la requete
                    if (uri.getQuery() != null) {
                        fin += '?' + uri.getQuery();
                    }

                    // Ajout de du fragment
                    if (uri.getFragment() != null) {
                        fin += '#' + uri.getFragment();
                    }
                    if (fin.length() > 0) {
                        if (fin.length() > MAX_CARACTERS_AFTER_DOMAIN) {
                            substring = substring + fin.substring(0, MAX_CARACTERS_AFTER_DOMAIN) + '…';
                        } else {
                            substring = substring + fin;
                        }
                    }
                } catch (URISyntaxException e) {
                    // A link that does not parse is cut to its first 30 characters plus an
                    // ellipsis.
                    substring = substring.subSequence(0, MAX_LINK_LENGTH) + "…";
                }
                // The visible text is shortened, but the new span stores the original text so the
                // click callback receives the full link. The span covers only the shortened
                // length.
                spannableContent.replace(start, end, substring);
                spannableContent.removeSpan(urlSpan);
                InternalURLSpan myUrlSpan = new InternalURLSpan();
                myUrlSpan.setText(originalString.toString());
                myUrlSpan.setClickInterface(callback);
                spannableContent.setSpan(myUrlSpan, start,
                        start + substring.length(), flags);
            }
        }

        return spannableContent;
    }
}

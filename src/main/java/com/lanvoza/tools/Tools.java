/*
 * Static helpers shared by the screens: network and platform checks, the offline-mode gate, link
 * opening and session parameters, avatar rows for shared routines, push token handling, and text,
 * date, number, keyboard and bitmap utilities. Several helpers read the signed-in user through
 * UserUtils, and their output changes when no one is signed in. Dates, prices, collation and
 * capitalisation follow LocaleHelper.LOCALE rather than the device locale, so they change after
 * the app language changes. Offline mode lives in the "settings" preferences and the push token in
 * "user_preferences".
 */
package com.lanvoza.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.StatFs;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lanvoza.App;
import com.lanvoza.R;
import com.lanvoza.api.NotificationApi;
import com.lanvoza.model.HandleLinkClickInsideTextView;
import com.lanvoza.model.Routine;
import com.lanvoza.model.User;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tools {

    private static final String LOGTAG = "IB-Tools";

    /**
     * Placeholders a link may carry for the signed-in user's session (replaceURLSession).
     */
    private static final String PLACEHOLDER_SESSION_ID = "{session_id}";
    private static final String PLACEHOLDER_SESSION_KEY = "{session_key}";
    private static final String PLACEHOLDER_USER_ID = "{user_id}";

    /**
     * Avatars beyond this count are not drawn and are summed up as one "+n" label.
     */
    private static final int MAX_AVATARS_INVITES = 5;

    /**
     * Answer of offlineModeAccess: callback() when the online feature may open, disable() when it
     * may not.
     */
    public interface OfflineModeListener {
        void callback();

        void disable();
    }

    /****************************************************************************************
     * Network and platform
     ****************************************************************************************/

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork() {
        // A missing connectivity service gives null, which isConnected and isWifi read as no
        // network.
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        NetworkInfo networkInfo = activeNetwork();
        return networkInfo != null && networkInfo.isConnected();
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifi() {
        NetworkInfo networkInfo = activeNetwork();
        // True only for a connected Wi-Fi network, so mobile data gives false.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Google Play services usable on this device.
     */
    public static boolean isGMS(Context context) {
        // A null context falls back to the application context.
        Context ctx = context != null ? context : App.getContext();
        try {
            // Every status other than SUCCESS gives false, including services that are present but
            // need an update; a runtime exception from the check also gives false.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS;
        } catch (RuntimeException e) {
            Log.v(LOGTAG, "isGMS: " + e.getMessage());
            return false;
        }
    }

    /**
     * Huawei mobile services installed on this device.
     */
    public static boolean isHMS(Context context) {
        Context ctx = context != null ? context : App.getContext();
        try {
            // Only whether the package is installed matters; its info is discarded, and a missing
            // package throws NameNotFoundException, which gives false.
            ctx.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasFlash(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isRTL(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Free and total bytes of the app's storage: {free, total}.
     */
    public static long[] getBytes(Context context) {
        // Sizes are those of the filesystem holding the app's files directory: index 0 is the free
        // bytes, index 1 the total.
        StatFs statFs = new StatFs(context.getFilesDir().getAbsolutePath());
        return new long[]{statFs.getAvailableBytes(), statFs.getTotalBytes()};
    }

    /****************************************************************************************
     * Offline mode
     ****************************************************************************************/

    private static SharedPreferences userPreferences(Context context) {
        return context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    public static boolean isOfflineModeEnabled(Context context) {
        // This flag is in the "settings" file, not in user_preferences; it defaults to false.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("offlineMode_enabled", false);
    }

    public static void setOfflineModeEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("offlineMode_enabled", enabled).apply();
    }

    /**
     * Gate of the screens that need the network. Outside offline mode they open at once. Offline
     * mode is a premium feature: a user without "premium.active" leaves it and goes on. A premium
     * user in offline mode is asked to leave it first; refusing gives disable().
     */
    public static void offlineModeAccess(Context context, OfflineModeListener listener) {
        if (!isOfflineModeEnabled(context)) {
            listener.callback();
            return;
        }

        // A signed-out user has no permissions, so they are handled like a non-premium user.
        User user = signedInUser(context);
        boolean premium = user != null && user.hasPermission("premium.active");
        if (!premium) {
            // The flag is saved as off before the callback, so the next call opens straight away
            // without asking.
            setOfflineModeEnabled(context, false);
            listener.callback();
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.offlineModeEnabled))
                .setMessage(context.getString(R.string.offlineModeAskDisable))
                .setPositiveButton(context.getString(R.string.disable), (dialog, which) -> {
                    setOfflineModeEnabled(context, false);
                    listener.callback();
                })
                .setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> listener.disable())
                .show();
    }

    /****************************************************************************************
     * Links and session
     ****************************************************************************************/

    /**
     * Opens url in the browser. newTask is set when the caller has no activity of its own (a
     * broadcast receiver).
     */
    public static void openCustomIntent(Context context, String url, boolean newTask) {
        // A null or blank url does nothing.
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added then even when newTask is false.
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.v(LOGTAG, "openCustomIntent: no activity for " + url);
        }
    }

    /**
     * Opens a link from user content: in the app when one of its screens handles it (routine and
     * invite links), otherwise in the browser.
     */
    public static void clickUniversalLink(String link, Context context) {
        if (link == null || link.trim().isEmpty()) {
            return;
        }
        String url = link.trim();
        if (Uri.parse(url).getScheme() == null) {
            url = "https://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Limiting the intent to this package makes resolveActivity return null unless one of the
        // app's own screens declares the link, which sends the link to the browser.
        intent.setPackage(context.getPackageName());
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else {
            openCustomIntent(context, url, false);
        }
    }

    /**
     * url with the signed-in user's session_id and session_key added to its query. Unchanged
     * without a session.
     */
    public static String appendUrlSession(String url) throws UnsupportedEncodingException {
        User user = signedInUser(App.getContext());
        // The url is returned unchanged when it is null or when no one is signed in.
        if (url == null || user == null) {
            return url;
        }
        // A null session id or key is skipped by appendParameter, so only the values present are
        // added.
        String result = appendParameter(url, "session_id", user.getSessionId());
        return appendParameter(result, "session_key", user.getSessionKey());
    }

    /**
     * url with the entity id added to its query as id_entite.
     */
    public static String appendURLEntite(String url, String idEntite) throws UnsupportedEncodingException {
        if (url == null || idEntite == null) {
            return url;
        }
        return appendParameter(url, "id_entite", idEntite);
    }

    private static String appendParameter(String url, String name, String value) throws UnsupportedEncodingException {
        if (value == null) {
            return url;
        }
        String fragment = "";
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = url.substring(hash);
            url = url.substring(0, hash);
        }
        // No "?" gives "?", a url already ending in "?" or "&" gets no separator, and any other
        // query gets "&".
        String separator = url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?";
        // Only the value is URL-encoded; the name is written as given.
        return url + separator + name + "=" + URLEncoder.encode(value, "UTF-8") + fragment;
    }

    /**
     * Replaces the session placeholders ({session_id}, {session_key}, {user_id}) of a link with the
     * signed-in user's values, or with nothing when no one is signed in.
     */
    public static String replaceURLSession(String url) {
        return replaceSessionInLink(App.getContext(), url);
    }

    public static String replaceSessionInLink(Context context, String link) {
        if (link == null) {
            return null;
        }
        // Empty defaults make the placeholders disappear from the link when no one is signed in.
        String sessionId = "";
        String sessionKey = "";
        String userId = "";
        User user = signedInUser(context);
        if (user != null) {
            sessionId = encode(user.getSessionId());
            sessionKey = encode(user.getSessionKey());
            userId = encode(user.getId());
        }
        // String.replace swaps every literal occurrence, so a placeholder used twice is filled
        // twice.
        return link.replace(PLACEHOLDER_SESSION_ID, sessionId)
                .replace(PLACEHOLDER_SESSION_KEY, sessionKey)
                .replace(PLACEHOLDER_USER_ID, userId);
    }

    /**
     * Null becomes "". UTF-8 is always supported, so the catch branch returns the raw value only
     * in theory.
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static boolean isValidURL(String url) {
        return url != null && URLUtil.isNetworkUrl(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Makes the links of the text view's text clickable; a click hands the link to callback.
     * Links already set as spans are kept, otherwise web addresses in the text are found.
     */
    public static void setLinkclickEvent(TextView textView, HandleLinkClickInsideTextView callback) {
        // A spannable copy of the current text is edited and set back at the end.
        SpannableString text = new SpannableString(textView.getText());
        // Spans from an earlier call are given the new callback, so calling again only rebinds the
        // handler.
        for (LinkClickSpan span : text.getSpans(0, text.length(), LinkClickSpan.class)) {
            span.callback = callback;
        }
        URLSpan[] urlSpans = text.getSpans(0, text.length(), URLSpan.class);
        // Web addresses are detected only when the text has no links yet, so a second call does
        // not add links again.
        if (urlSpans.length == 0 && text.getSpans(0, text.length(), LinkClickSpan.class).length == 0) {
            Linkify.addLinks(text, Linkify.WEB_URLS);
            urlSpans = text.getSpans(0, text.length(), URLSpan.class);
        }
        for (URLSpan urlSpan : urlSpans) {
            int start = text.getSpanStart(urlSpan);
            int end = text.getSpanEnd(urlSpan);
            int flags = text.getSpanFlags(urlSpan);
            // The link keeps its range, flags and url, but a click now goes to the callback
            // instead of opening the url.
            text.removeSpan(urlSpan);
            text.setSpan(new LinkClickSpan(urlSpan.getURL(), callback), start, end, flags);
        }
        textView.setText(text);
        // Without LinkMovementMethod, ClickableSpan.onClick is never called.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Undoes setLinkclickEvent: the links of the text are plain text again.
     */
    public static void resetLinkclickEvent(TextView textView) {
        CharSequence current = textView.getText();
        // Text that is not Spanned has no links to remove; only the movement method is cleared.
        if (current instanceof Spanned) {
            SpannableString text = new SpannableString(current);
            for (LinkClickSpan span : text.getSpans(0, text.length(), LinkClickSpan.class)) {
                text.removeSpan(span);
            }
            for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
                text.removeSpan(span);
            }
            textView.setText(text);
        }
        textView.setMovementMethod(null);
    }

    private static class LinkClickSpan extends ClickableSpan {
        private final String url;
        /**
         * Not final, so that setLinkclickEvent can rebind spans that already exist.
         */
        private HandleLinkClickInsideTextView callback;

        LinkClickSpan(String url, HandleLinkClickInsideTextView callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        public void onClick(@NonNull View widget) {
            // A span whose callback is null ignores clicks.
            if (callback != null) {
                callback.onLinkClicked(url);
            }
        }
    }

    /****************************************************************************************
     * Bathroom invites
     ****************************************************************************************/

    /**
     * Shows the avatars of the users the routine is shared with, the first ones overlapping, then
     * "+n" for the others. large is for the routine sheet, small for list rows.
     */
    public static void showAvatarsInvites(Context context, Routine routine, boolean large, LinearLayout linearLayout) {
        ArrayList<User> users = routine.getAccess();
        if (users == null) {
            return;
        }
        // Sizes are in dp, converted to pixels for the screen density.
        int size = dp(context, large ? 32 : 24);
        int overlap = dp(context, large ? 8 : 6);
        // For example, a routine with 7 users shows 5 avatars followed by "+2"; with 3 users it
        // shows 3 avatars and no label.
        int shown = Math.min(users.size(), MAX_AVATARS_INVITES);

        for (int i = 0; i < shown; i++) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            if (i > 0) {
                // A negative start margin pulls each avatar after the first over the one before it
                // by the overlap.
                layoutParams.setMarginStart(-overlap);
            }
            linearLayout.addView(avatarView(context, users.get(i), large), layoutParams);
        }

        if (users.size() > shown) {
            TextView more = new TextView(context);
            more.setText("+" + (users.size() - shown));
            more.setTextSize(TypedValue.COMPLEX_UNIT_SP, large ? 14 : 12);
            more.setTextColor(context.getResources().getColor(R.color.grey));
            more.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, size);
            layoutParams.setMarginStart(dp(context, 4));
            linearLayout.addView(more, layoutParams);
        }
    }

    private static View avatarView(Context context, User user, boolean large) {
        // An avatar image is loaded by Picasso and cut into a circle.
        if (user.getAvatar() != null && user.getAvatar().getAvatar() != null) {
            ImageView imageView = new ImageView(context);
            Picasso.get().load(user.getAvatar().getAvatar()).transform(new RoundedTransformation()).into(imageView);
            return imageView;
        }

        TextView textView = new TextView(context);
        String letter = user.getAvatar() != null ? user.getAvatar().getLettre() : null;
        // With no letter set, the first character of the username is used, upper-cased in the app
        // locale, e.g. "alice" gives "A"; with neither, the circle stays empty.
        if ((letter == null || letter.isEmpty()) && user.getUsername() != null && !user.getUsername().isEmpty()) {
            letter = user.getUsername().substring(0, 1).toUpperCase(LocaleHelper.LOCALE);
        }
        textView.setText(letter != null ? letter : "");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, large ? 14 : 11);
        textView.setTextColor(context.getResources().getColor(R.color.white));
        textView.setGravity(Gravity.CENTER);

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        int color = context.getResources().getColor(R.color.grey);
        // The colour string is parsed with Color.parseColor; a value it rejects is logged and the
        // grey default is kept.
        if (user.getAvatar() != null && user.getAvatar().getHexa() != null) {
            try {
                color = Color.parseColor(user.getAvatar().getHexa());
            } catch (IllegalArgumentException e) {
                Log.v(LOGTAG, "avatarView: bad colour " + user.getAvatar().getHexa());
            }
        }
        background.setColor(color);
        // The thin white ring keeps overlapping avatars apart.
        background.setStroke(dp(context, 1), context.getResources().getColor(R.color.white));
        textView.setBackground(background);
        return textView;
    }

    /**
     * Shares the bathroom's invite link with the app the user picks.
     */
    public static void bathroomInviteIntent(Activity activity, User user, Routine routine) {
        // The invite link is preferred, then the share link; with neither, the message gets an
        // empty link.
        String link = routine.getInvite_link() != null ? routine.getInvite_link() : routine.getShare_link();
        String username = user != null && user.getUsername() != null ? user.getUsername() : "";
        String title = routine.getTitle() != null ? routine.getTitle() : "";
        String message = activity.getString(R.string.bathroomInviteMessage, username, title, link != null ? link : "");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(sendIntent);
    }

    /****************************************************************************************
     * Push
     ****************************************************************************************/

    /**
     * Keeps the push token; UserUtils.saveUser sends it again after a sign-in.
     */
    public static void storeRegIdInPref(String token, String os) {
        // The token and its OS are saved under regId and regOs in user_preferences.
        userPreferences(App.getContext()).edit().putString("regId", token).putString("regOs", os).apply();
    }

    /**
     * Registers the push token for the signed-in user. Without one it waits in the preferences.
     */
    public static void sendRegistrationToServer(String token, String os) {
        Context context = App.getContext();
        // Nothing is sent when no one is signed in; storing the token for later is up to
        // storeRegIdInPref.
        if (signedInUser(context) != null) {
            new NotificationApi().sendRegister(token, os, context);
        }
    }

    /**
     * The signed-in user, or null when no one is signed in.
     */
    private static User signedInUser(Context context) {
        // A user object may exist while isConnect() is false, and that case counts as signed out.
        UserUtils userUtils = UserUtils.getInstance(context);
        return userUtils.isConnect() ? userUtils.getUser() : null;
    }

    /****************************************************************************************
     * Dates, numbers and text (dates are in seconds since the epoch)
     ****************************************************************************************/

    /**
     * Short "x ago", e.g. "3 hr. ago".
     */
    public static String ilya(long timestamp) {
        // A missing or zero timestamp gives "" here, while ilyaFull gives null.
        if (timestamp <= 0) {
            return "";
        }
        return timeAgo(timestamp, DateUtils.FORMAT_ABBREV_RELATIVE);
    }

    /**
     * "x ago" in words, e.g. "3 hours ago"; null without a date.
     */
    public static String ilyaFull(long timestamp) {
        if (timestamp <= 0) {
            return null;
        }
        // Relative text is measured to the minute; these flags shape the date shown when the span
        // is too long for relative wording.
        return timeAgo(timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    private static String timeAgo(long timestamp, int flags) {
        // Seconds are turned into milliseconds, and "now" is raised to at least the timestamp, so
        // a future time reads as no time ago instead of as "in x".
        return DateUtils.getRelativeTimeSpanString(timestamp * 1000L, Math.max(System.currentTimeMillis(), timestamp * 1000L), DateUtils.MINUTE_IN_MILLIS, flags).toString();
    }

    /**
     * "x ago" during the last week, then the date.
     */
    public static String dateFromCustom(long timestamp) {
        if (timestamp <= 0) {
            return "";
        }
        long time = timestamp * 1000L;
        // For example, a date from 2 days ago gives relative text, while one from 10 days ago
        // gives the medium date in the app locale.
        if (System.currentTimeMillis() - time < DateUtils.WEEK_IN_MILLIS) {
            return ilyaFull(timestamp);
        }
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, LocaleHelper.LOCALE).format(new Date(time));
    }

    /**
     * "Member since" with the month and year; "" without a date.
     */
    public static String memberSince(long timestamp) {
        if (timestamp <= 0) {
            return "";
        }
        // getBestDateTimePattern orders and spells month and year the way the locale does, e.g.
        // "MMMM yyyy" in English.
        String pattern = DateFormat.getBestDateTimePattern(LocaleHelper.LOCALE, "MMMMyyyy");
        String date = new SimpleDateFormat(pattern, LocaleHelper.LOCALE).format(new Date(timestamp * 1000L));
        return App.getContext().getString(R.string.memberSince, date);
    }

    /**
     * Keeps a date in reading order inside right-to-left text.
     */
    public static String concatDateRTL(Context context, String date) {
        if (date != null && isRTL(context)) {
            // A right-to-left mark on each side keeps the date as one run inside right-to-left
            // text.
            return "\u200F" + date + "\u200F";
        }
        return date;
    }

    /**
     * Price in the app locale with the currency of currencyCode, e.g. "€9.99".
     */
    public static String formatPrice(Float price, String currencyCode, Context context) {
        if (price == null) {
            return "";
        }
        // The currency symbol, grouping and decimal separators come from the app locale.
        NumberFormat format = NumberFormat.getCurrencyInstance(LocaleHelper.LOCALE);
        if (currencyCode != null) {
            try {
                format.setCurrency(Currency.getInstance(currencyCode));
            } catch (IllegalArgumentException e) {
                // Currency.getInstance rejects codes it does not know, so the price is written
                // with two decimals followed by the code, e.g. 9.5 with "ABC" gives "9.50 ABC" in
                // an English locale.
                NumberFormat number = NumberFormat.getNumberInstance(LocaleHelper.LOCALE);
                number.setMinimumFractionDigits(2);
                number.setMaximumFractionDigits(2);
                return number.format(price) + " " + currencyCode;
            }
        }
        return format.format(price);
    }

    /**
     * Colour resource of a score out of 20; grey without a score.
     */
    public static int getColorSur20(Float note) {
        // The bands are 15 and up green, 10 to below 15 yellow, 5 to below 10 orange and below 5
        // red; e.g. 12.5 gives jaune. Null or negative gives grey.
        if (note == null || note < 0) {
            return R.color.grey;
        }
        if (note >= 15) {
            return R.color.vert;
        }
        if (note >= 10) {
            return R.color.jaune;
        }
        if (note >= 5) {
            return R.color.orange;
        }
        return R.color.rouge;
    }

    /**
     * Replaces the old ISO 639 codes that Locale may still return (iw, in, ji).
     */
    public static String convertOldISOLang(String lang) {
        // Null gives "", and codes other than these three are returned unchanged.
        if (lang == null) {
            return "";
        }
        switch (lang) {
            case "iw":
                return "he";
            case "in":
                return "id";
            case "ji":
                return "yi";
            default:
                return lang;
        }
    }

    public static String MD5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The 16-byte digest of the UTF-8 text becomes 32 lowercase hex characters; b & 0xff
            // keeps negative bytes from printing as a sign-extended value.
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Escapes the regular expression characters of text, as PHP's preg_quote; spaces are kept.
     */
    public static String pregQuote(String text) {
        StringBuilder quoted = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Each listed character gets a backslash before it, e.g. "a.b(c)" gives "a\.b\(c\)";
            // letters, digits and spaces pass unchanged.
            if (".\\+*?[^]$(){}=!<>|:-#/".indexOf(c) >= 0) {
                quoted.append('\\');
            }
            quoted.append(c);
        }
        return quoted.toString();
    }

    /**
     * text preceded by as many pad as needed to reach length, e.g. ("7", 3, " ") gives "  7".
     */
    public static String padLeft(String text, int length, String pad) {
        StringBuilder padded = new StringBuilder();
        // Text already at or beyond length is returned as is, e.g. ("123", 2, "0") gives "123"; an
        // empty pad adds nothing.
        while (padded.length() + text.length() < length && !pad.isEmpty()) {
            padded.append(pad);
        }
        return padded + text;
    }

    public static boolean containsOnlyNumbers(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Character.isDigit also accepts digits of other scripts, not only 0 to 9.
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same entries ordered by value, in the collation of the app locale.
     */
    public static HashMap<String, String> sortByValue(HashMap<String, String> map) {
        // The result is a LinkedHashMap behind the HashMap type, so iteration follows the sorted
        // order; copying it into a plain HashMap loses that order.
        List<Map.Entry<String, String>> entries = new ArrayList<>(map.entrySet());
        Collator collator = Collator.getInstance(LocaleHelper.LOCALE);
        // Collections.sort is stable, so entries with equal values keep the order in which the
        // input map listed them.
        Collections.sort(entries, (a, b) -> collator.compare(a.getValue(), b.getValue()));
        LinkedHashMap<String, String> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }

    /**
     * Reads the photo upload answer: the body is the Base64 of the UTF-8 JSON text. "" when it is
     * not Base64.
     */
    public static String decrypt(String text) {
        if (text == null) {
            return "";
        }
        try {
            // Surrounding whitespace is trimmed and DEFAULT accepts line breaks inside the text;
            // input that is not Base64 throws IllegalArgumentException, which gives "".
            return new String(Base64.decode(text.trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /****************************************************************************************
     * Keyboard
     ****************************************************************************************/

    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null view falls back to the activity's focused view; with none, the keyboard is left
        // as it is.
        if (view == null && context instanceof Activity) {
            view = ((Activity) context).getCurrentFocus();
        }
        if (inputMethodManager != null && view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && view != null) {
            // Focus comes first because the input method shows the keyboard only for a view that
            // has focus; SHOW_IMPLICIT marks the request as not made directly by the user.
            view.requestFocus();
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /****************************************************************************************
     * Images
     ****************************************************************************************/

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        // Any multiple of 360, including 0 and -360, returns the same bitmap instance; other
        // angles return a new bitmap, e.g. 90 on 400x300 gives 300x400.
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the rotated pixels; the input bitmap is not recycled.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        return rotateBitmap(bitmap, (float) degrees);
    }

    /**
     * The picture behind uri, or null when it cannot be read.
     */
    public static Bitmap uriToBitmap(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // try-with-resources closes the stream; a null stream or an undecodable image gives null.
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            return inputStream != null ? BitmapFactory.decodeStream(inputStream) : null;
        } catch (IOException | SecurityException e) {
            Log.v(LOGTAG, "uriToBitmap: " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes bitmap to file as a JPEG.
     */
    public static void convertBitmapToFile(File file, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        try (OutputStream outputStream = new FileOutputStream(file)) {
            // Quality 100 keeps the most detail; an existing file is overwritten.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
        } catch (IOException e) {
            Log.v(LOGTAG, "convertBitmapToFile: " + e.getMessage());
        }
    }

    private static int dp(Context context, int value) {
        // The pixel value is truncated, e.g. 24 dp at density 2.75 gives 66 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}

/*
 * Caches every child view of a product row, found once when the holder is created, so an adapter
 * can fill name, brand, point of sale, image and score on each bind without walking the view tree
 * again. The score area has a main score block, a block for unrated products and an alternate
 * score with its own background layout. The holder sets no visibility itself, so choosing which
 * block shows is left to the code that binds it. The routine-adding row holder extends this class
 * and inherits all these lookups.
 */
package com.lanvoza.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;

class ViewHolderProduct extends RecyclerView.ViewHolder {

    private TextView nomProduit;
    private TextView marqueProduit;
    private TextView pointDeVenteProduit;
    private ImageView imageProduit;
    /**
     * Two layouts are declared on one line: the main score block and the unrated block.
     */
    private LinearLayout llNoteSur20, linearLayoutUnrated;
    private TextView noteSur20, adsProduit;
    private TextView noteAlt, sur20Alt;
    private LinearLayout backAlt;

    public ViewHolderProduct(View itemView) {
        super(itemView);
        // Any layout used with this holder needs all these ids, or the matching getters return
        // null.
        nomProduit = itemView.findViewById(R.id.nomProduit);
        marqueProduit = itemView.findViewById(R.id.marqueProduit);
        pointDeVenteProduit = itemView.findViewById(R.id.pointDeVenteProduit);
        imageProduit = itemView.findViewById(R.id.imageProduit);
        llNoteSur20 = itemView.findViewById(R.id.linearLayoutNoteSur20);
        linearLayoutUnrated = itemView.findViewById(R.id.linearLayoutUnrated);
        noteSur20 = itemView.findViewById(R.id.noteSur20);
        adsProduit = itemView.findViewById(R.id.adsProduit);
        // The Alt fields map to ids with longer names (noteSur20Alt, sur20Alt,
        // linearLayoutBackNoteSur20Alt), so search by id, not by field name, when changing the
        // layout.
        noteAlt = itemView.findViewById(R.id.noteSur20Alt);
        sur20Alt = itemView.findViewById(R.id.sur20Alt);
        backAlt = itemView.findViewById(R.id.linearLayoutBackNoteSur20Alt);
    }

    public TextView getNomProduit() {
        return nomProduit;
    }

    public TextView getMarqueProduit() {
        return marqueProduit;
    }

    public TextView getPointDeVenteProduit() {
        return pointDeVenteProduit;
    }

    public ImageView getImageProduit() {
        return imageProduit;
    }

    public LinearLayout getLlNoteSur20() {
        return llNoteSur20;
    }

    public LinearLayout getLinearLayoutUnrated() {
        return linearLayoutUnrated;
    }

    public TextView getNoteSur20() {
        return noteSur20;
    }

    public TextView getAdsProduit() {
        return adsProduit;
    }

    public TextView getNoteAlt() {
        return noteAlt;
    }

    public TextView getSur20Alt() {
        return sur20Alt;
    }

    public LinearLayout getBackAlt() {
        return backAlt;
    }
}

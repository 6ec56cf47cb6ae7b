/*
 * Caches the views of a row that shows a value with an image, description and count, plus a
 * checkbox, a radio button and a delete icon. All are found once in the constructor and handed out
 * through getters. The holder sets no state itself, so the binding code decides which controls
 * show and what they hold.
 */
package com.lanvoza.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvoza.R;

public class ViewHolderValeur extends RecyclerView.ViewHolder {

    private ImageView image;
    private TextView valeur;
    private TextView description;
    private TextView count;
    private CheckBox checkBox;
    private RadioButton radio;
    private ImageView delete;

    public ViewHolderValeur(View itemView) {
        super(itemView);

        image = itemView.findViewById(R.id.imageViewValeur);
        valeur = itemView.findViewById(R.id.textViewValeur);
        description = itemView.findViewById(R.id.textViewValeurDescription);
        count = itemView.findViewById(R.id.textViewCount);
        // The checkbox and radio button are both looked up, which lets one holder serve rows that
        // allow several choices and rows that allow one.
        checkBox = itemView.findViewById(R.id.checkBoxValeur);
        radio = itemView.findViewById(R.id.radioValeur);
        // A layout without one of these ids leaves its getter returning null, so binding code that
        // uses every getter needs every id.
        delete = itemView.findViewById(R.id.imageViewDelete);
    }

    public ImageView getImage() {
        return image;
    }

    public TextView getValeur() {
        return valeur;
    }

    public TextView getDescription() {
        return description;
    }

    public TextView getCount() {
        return count;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public RadioButton getRadio() {
        return radio;
    }

    public ImageView getDelete() {
        return delete;
    }
}

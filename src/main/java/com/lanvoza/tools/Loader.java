/*
 * Shows a non-cancelable dialog inflated from R.layout.loader and hides a given view while the
 * dialog is up. Both show and hide run their work on the UI thread. When called from elsewhere,
 * they post it with runOnUiThread. The view's alpha is set to 0 on show and back to 1 on hide.
 */
package com.lanvoza.tools;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanvoza.R;

/**
 * Gestion du loader
 */
public class Loader {
    private Activity activity;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private View viewInflater;
    private View view;

    public Loader(Activity activity, View view) {
        // Activité
        this.activity = activity;

        // Correspond à la vue qui doit etre masquée
        this.view = view;

        // Instanciation du builder
        this.builder = new AlertDialog.Builder(activity);

        // Chargement de la vue
        this.viewInflater = activity.getLayoutInflater().inflate(R.layout.loader, null);

        this.builder.setView(viewInflater);
        // This cancelable setting is overridden: showLoader makes the dialog non-cancelable before
        // each show.
        this.builder.setCancelable(true);

        this.dialog = this.builder.create();
    }

    public void show() {
        show(this.activity.getResources().getString(R.string.app_name), this.activity.getResources().getString(R.string.loading));
    }

    public void show(String title, String message) {
        if (Tools.isMainThread()) {
            showLoader(title, message);
        } else {
            activity.runOnUiThread(() -> showLoader(title, message));
        }
    }

    private void showLoader(String title, String message) {
        TextView tvMessage = this.viewInflater.findViewById(R.id.message);
        tvMessage.setText(message);

        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.show();

        // Alpha 0 keeps the view in the layout while making it invisible.
        if (this.view != null) {
            this.view.setAlpha(0);
        }
    }

    public void hide() {
        if (Tools.isMainThread()) {
            hideLoader();
        } else {
            activity.runOnUiThread(() -> hideLoader());
        }
    }

    private void hideLoader() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        if (this.view != null) {
            this.view.setAlpha(1);
        }
    }

    /**
     * Unlike hide(), this leaves the view's alpha at 0 and runs on the caller's thread.
     */
    public void dismiss() {
        this.dialog.dismiss();
    }
}

package com.lanvoza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Help of the registration screen: what each field of the form must hold.
 */
public class DialogRegisterFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.registerHelpTitle)
                .setMessage(R.string.registerHelpMessage)
                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> dismiss())
                .create();

        // The buttons exist only once the dialog is shown, so they are recoloured then.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rose)));

        return dialog;
    }
}

/*
 * Shows a plain alert with the acknowledgements title and text. Its one button has no listener, so
 * tapping it only dismisses the dialog.
 */
package com.cyrelor.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Lists the open source libraries the app is built with.
 */
public class AcknowledgementsDialogFragment extends DialogFragment {

    /**
     * The platform recreates fragments through a public no-argument constructor, so this
     * constructor must stay.
     */
    public AcknowledgementsDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.acknowledgements)
                .setMessage(R.string.acknowledgements_text)
                .setPositiveButton(R.string.ok_label, null)
                .create();
    }
}

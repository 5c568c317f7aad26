/*
 * Applies FontManager's primary typeface to the buttons of an alert dialog that is already shown.
 */
package com.cyrelor.base.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

import com.cyrelor.base.core.util.FontManager;

/**
 * Gives a shown dialog the app's fonts.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * Sets the primary typeface on an alert dialog's buttons (platform or AppCompat). Call it
     * after show(), once the buttons exist; other dialogs and missing typefaces are left as they
     * are.
     */
    public static void styleDialog(Context context, Dialog dialog) {
        // While the fonts are not loaded, the platform typeface is left in place.
        if (FontManager.primaryNormalTypeface == null) {
            return;
        }
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int which : buttons) {
            Button button = null;
            // Both AlertDialog classes expose getButton but share no common type, so each is
            // checked separately.
            if (dialog instanceof AlertDialog) {
                button = ((AlertDialog) dialog).getButton(which);
            } else if (dialog instanceof androidx.appcompat.app.AlertDialog) {
                button = ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
            }
            // getButton returns null for a button the dialog does not have, such as the negative
            // button of a dialog with only a positive one.
            if (button != null) {
                button.setTypeface(FontManager.primaryNormalTypeface);
            }
        }
    }
}

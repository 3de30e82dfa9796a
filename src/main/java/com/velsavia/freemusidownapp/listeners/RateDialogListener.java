/*
 * Two callbacks an implementer supplies for the rate dialog's positive and negative buttons.
 */
package com.velsavia.freemusidownapp.listeners;

import android.app.Dialog;

/**
 * Hears the rate dialog's two buttons; each gets the dialog to dismiss.
 */
public interface RateDialogListener {

    void onPositiveClick(Dialog dialog);

    void onNegativeClick(Dialog dialog);
}

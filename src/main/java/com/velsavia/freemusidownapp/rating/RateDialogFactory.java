/*
 * Builds the rating prompt as a plain AlertDialog and wires its two buttons straight to a
 * RateDialogListener. The builder leaves the dialog cancelable, so dismissing it with back or an
 * outside tap calls neither listener method.
 */
package com.velsavia.freemusidownapp.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.listeners.RateDialogListener;

/**
 * Builds the dialog that asks the user to rate the app. Its two buttons hand the dialog to the
 * listener; the caller shows it.
 */
public class RateDialogFactory {

    /**
     * Each button has its own OnClickListener, so the which argument is never consulted. The
     * listener must not be null, or the first tap throws.
     */
    public static Dialog create(Activity activity, final RateDialogListener listener) {
        return new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setIcon(R.mipmap.ic_launcher)
                .setMessage("Do you like this app? Please rate it on the store!")
                .setPositiveButton("RATE NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast holds because an AlertDialog passes itself as the
                        // DialogInterface to its button listeners, so the listener gets the same
                        // dialog that create returned.
                        listener.onPositiveClick((Dialog) dialog);
                    }
                })
                .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegativeClick((Dialog) dialog);
                    }
                })
                .create();
    }
}

/*
 * Static helper that builds and at once shows an AlertDialog with a title, a message and a single
 * positive button.
 */
package com.client.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class GameClientUtil {
    // An alert that only its one button closes
    public static void ShowAlertDialog(Activity activity, String title, String message, String button,
                                       DialogInterface.OnClickListener listener) {
        // Not cancelable, so back presses and outside taps leave it open.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, listener)
                .setCancelable(false)
                .show();
    }
}

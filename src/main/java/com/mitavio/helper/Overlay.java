/*
 * Keeps one dialog per overlay and reuses it, so repeated messages replace the text of the same
 * dialog rather than stacking new ones.
 */
package com.mitavio.helper;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A non-cancelable message dialog over an activity. Any thread may call it: the dialog is shown,
 * changed and closed on the UI thread.
 */
public class Overlay {

    private Activity activity;
    private AlertDialog dialog;

    public Overlay(Activity activity) {
        this.activity = activity;
    }

    public void showMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is built lazily, on the UI thread, by the first message; later calls
                // only change its message and show it again.
                if (dialog == null) {
                    dialog = new AlertDialog.Builder(activity).setCancelable(false).create();
                }
                dialog.setMessage(message);
                dialog.show();
            }
        });
    }

    public void close() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A close before any message finds no dialog and does nothing; a later showMessage
                // shows the same dialog again.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }
}

/*
 * Shows a titled help message with an OK button, and tells the listener when the dialog closes.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.velrazo.croberts.mantis.archery.R;

/**
 * Explains how to place arrows on the target; tells the owner when it is closed.
 */
public class ArcheryHelpDialog {

    public interface HelpDismissListener {
        void onHelpDismissed();
    }

    private final HelpDismissListener listener;

    public ArcheryHelpDialog(HelpDismissListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.help_title)
                .setMessage(R.string.help_placement)
                .setPositiveButton(R.string.okay, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A dismiss listener runs on any close, whether by the OK button or by
                        // cancelling, so the owner hears of every close. A null listener is
                        // allowed.
                        if (listener != null) listener.onHelpDismissed();
                    }
                })
                .show();
    }
}

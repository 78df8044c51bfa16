/*
 * Builds a dialog with AlertDialog.Builder and shows it at once. showConfirmDialog only derives an
 * inflater from the context and passes every other argument on to showDialog unchanged. A button
 * shows when its text is non-null, even if its runnable is null; that button then just dismisses
 * the dialog.
 */
package com.velrazo.croberts.mantis.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

/**
 * Message dialogs with up to two buttons. A null text leaves its button out; a button's runnable,
 * when given, runs after the dialog closes.
 */
public class DialogHelper {

    public static AlertDialog showDialog(LayoutInflater inflater, Context context, String title, String message,
                                         String negativeText, String positiveText, final Runnable onNegative, final Runnable onPositive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null or empty title gives a dialog with no title bar, while the message is always set.
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        if (negativeText != null) {
            // Each button's click handler checks its runnable for null before running it.
            builder.setNegativeButton(negativeText, (dialog, which) -> {
                if (onNegative != null) onNegative.run();
            });
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, (dialog, which) -> {
                if (onPositive != null) onPositive.run();
            });
        }
        // show() creates and displays the dialog; it is returned so the caller can dismiss it
        // later.
        return builder.show();
    }

    public static AlertDialog showConfirmDialog(FragmentManager fragmentManager, Context context, String title, String message,
                                                String negativeText, String positiveText, final Runnable onNegative, final Runnable onPositive) {
        return showDialog(LayoutInflater.from(context), context, title, message, negativeText, positiveText, onNegative, onPositive);
    }
}

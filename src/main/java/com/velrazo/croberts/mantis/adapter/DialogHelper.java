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
                                         String text1, String text2, final Runnable run1, final Runnable run2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        if (text1 != null) {
            builder.setNegativeButton(text1, (dialog, which) -> {
                if (run1 != null) run1.run();
            });
        }
        if (text2 != null) {
            builder.setPositiveButton(text2, (dialog, which) -> {
                if (run2 != null) run2.run();
            });
        }
        return builder.show();
    }

    public static AlertDialog showConfirmDialog(FragmentManager fragmentManager, Context context, String title, String message,
                                                String text1, String text2, final Runnable run1, final Runnable run2) {
        return showDialog(LayoutInflater.from(context), context, title, message, text1, text2, run1, run2);
    }
}

package com.velrazo.croberts.mantis.customviews.archery;

import android.app.Activity;
import android.app.AlertDialog;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.util.AppPreferences;

/**
 * Explains a review page (topic "ALL" for the spider page, otherwise the cant list). Shown by
 * itself once, the first time a review page opens; after that only from the help buttons.
 */
public class ArcheryHelpPopup {

    private static final String SHOWN_KEY = "ARCHERY_HELP_SHOWN";

    public String topic = "";

    public static boolean shouldAutoShow() {
        return !AppPreferences.getBoolean(SHOWN_KEY, false);
    }

    public void show(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        AppPreferences.putBoolean(SHOWN_KEY, true);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.help_title)
                .setMessage("ALL".equals(topic) ? R.string.help_spider : R.string.help_cant)
                .setPositiveButton(R.string.okay, null)
                .show();
    }
}

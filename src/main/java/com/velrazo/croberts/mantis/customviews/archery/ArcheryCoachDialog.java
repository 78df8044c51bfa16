package com.velrazo.croberts.mantis.customviews.archery;

import android.app.Activity;
import android.app.AlertDialog;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.archerytrace.ArcheryShot;
import com.velrazo.croberts.mantis.archerytrace.FormTip;

import java.util.ArrayList;

/**
 * Coaching for one arrow: the form problems found in the hold before release (holdTime in
 * hundredths of a second), one line each with its side.
 */
public class ArcheryCoachDialog {

    public int holdTime;
    public ArrayList<FormTip> tips = new ArrayList<>();
    public ArcheryShot shot;

    public AlertDialog show(Activity activity) {
        StringBuilder text = new StringBuilder();
        text.append(activity.getString(R.string.coach_hold, holdTime / 100f));
        if (tips != null) {
            for (FormTip tip : tips) {
                text.append("\n\n").append(FormTip.getSideLabel(tip.side)).append(": ").append(tip.text);
            }
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.coach_title)
                .setMessage(text.toString())
                .setPositiveButton(R.string.okay, null)
                .show();
    }
}

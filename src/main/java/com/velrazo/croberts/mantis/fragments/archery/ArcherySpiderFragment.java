/*
 * Shows a spider view of the selected end's aim trace with a hold-time slider and three display
 * modes: ALL, ONE, and LIST, which shows a child list fragment. The slider progress and the mode
 * are saved in AppPreferences and restored in onCreateView and onResume. Each mode change and
 * slider move calls onShotChanged, which pushes the selected end, the ends and the showAllShots
 * flag to the spider view. It shows a coach button when the first form tip is strong enough.
 * onShotChanged does nothing until the spider view has a size, so a one-time layout listener calls
 * refresh after the first layout. Shot and cant callbacks are wired in onResume and cut in
 * onPause.
 */
package com.velrazo.croberts.mantis.fragments.archery;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryCoachDialog;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryHelpPopup;
import com.velrazo.croberts.mantis.customviews.archery.ArcherySpiderView;
import com.velrazo.croberts.mantis.archerytrace.ArcheryController;
import com.velrazo.croberts.mantis.archerytrace.ArcherySettings;
import com.velrazo.croberts.mantis.archerytrace.ArcheryShot;
import com.velrazo.croberts.mantis.archerytrace.FormTip;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class ArcherySpiderFragment extends ArcheryBaseFragment implements
        View.OnClickListener,
        ArcheryPitchCantFragment.CantSelectionListener,
        ArcherySpiderView.ShotListener {


    private String logTag = "ArcherySpiderFragment";
    private ArcherySpiderView spiderView;
    private TextView coachButton, allButton, oneButton, listButton, seekLabel;
    private SeekBar holdSeekBar;
    private ArcheryPitchCantFragment shotsFragment;

    /**
     * Added to the slider progress to give the hold time in hundredths; with the maximum of 85 the
     * range is 15 to 100, that is 0.15s to 1.00s.
     */
    private int holdOffset = 15;
    /**
     * True in ALL and LIST modes and false in ONE mode; copied into the spider view on each
     * onShotChanged.
     */
    private boolean showAllShots = true;
    /**
     * One of "ALL", "ONE" or "LIST"; saved under DEFAULT_HOLD_DIAGNOSIS by each mode handler.
     */
    private String diagnosisMode = "ALL";

    @Override
    public void onDataChanged() {
    }

    /**
     * Does nothing without a selected end. It logs the tips of both the shot and the spider view's
     * selected round, which onShotChanged set. The dialog gets the same hold time as the spider
     * view, for example progress 35 gives 50.
     */
    private void showCoach() {
        ArcheryShot shot = ArcheryController.getInstance().getSelectedEnd();
        if (shot == null) {
            return;
        }

        for(FormTip shotTip : shot.problems) {
            Logger.logInfo(logTag, shotTip.side+" "+shotTip.text+" "+shotTip.value);
        }
        for(FormTip shotTip : spiderView.selectedRound.problems) {
            Logger.logInfo(logTag, shotTip.side+" "+shotTip.text+" "+shotTip.value);
        }

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        ArcheryCoachDialog coachDialog = new ArcheryCoachDialog();
        coachDialog.holdTime = holdSeekBar.getProgress() + holdOffset;
        coachDialog.tips = shot.problems;
        coachDialog.shot = shot;
        coachDialog.show(getActivity());
    }

    private void showHelp() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            ArcheryHelpPopup helpDialog = new ArcheryHelpPopup();
            helpDialog.topic = "ALL";
            helpDialog.show(getActivity());
        }
    }

    /**
     * Only the three mode buttons are reset; the coach button is handled in onShotChanged.
     */
    private void resetButtons() {
        Drawable drawable =
                ContextCompat.getDrawable(getContext(), R.drawable.border_unselected_button);
        listButton.setBackground(drawable);
        oneButton.setBackground(drawable);
        allButton.setBackground(drawable);
    }

    /**
     * For progress 35 the text is 50 hundredths, shown as 0.5 seconds. The label is placed over
     * the thumb. With width 900 and thumb offset 30, the usable track is 840 and the thumb sits at
     * 35 * 840 / 85 = 345 by integer division. So x is the bar's x + 345 + 15 - 30dp. This needs
     * the bar's real width, which is why the layout listener calls it.
     */
    private void updateSeekLabel(int progress) {

        float seconds = (progress+holdOffset)/100.0f;
        String slabel = DisplayUtil.secondsFormat.format(seconds)+"s before";
        int w = (holdSeekBar.getWidth() - 2 * holdSeekBar.getThumbOffset());
        int thumbPos = progress * w / holdSeekBar.getMax();
        // Set the label text and position
        seekLabel.setText(slabel);
        seekLabel.setX(holdSeekBar.getX() + thumbPos + holdSeekBar.getThumbOffset() / 2 - DisplayUtil.dpToPx(30.0F));

    }

    /**
     * Hides the list fragment and redraws with every shot shown.
     */
    private void selectAllMode() {

        Drawable drawable =
                ContextCompat.getDrawable(getContext(), R.drawable.border_selected_button);

        resetButtons();
        diagnosisMode = "ALL";
        // Each mode handler saves the mode so that onResume can reopen the same mode.
        AppPreferences.putString("DEFAULT_HOLD_DIAGNOSIS", diagnosisMode);

        allButton.setBackground(drawable);
        showAllShots = true;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.hide(shotsFragment);
        transaction.commit();
        onShotChanged(ArcheryController.getInstance().getSelectedEnd(), false);
    }

    /**
     * Keeps all shots shown but reveals the list fragment and reloads it. Unlike the other two
     * modes, it does not redraw the spider view itself.
     */
    private void selectListMode() {
        Drawable drawable =
                ContextCompat.getDrawable(getContext(), R.drawable.border_selected_button);

        resetButtons();
        diagnosisMode = "LIST";
        AppPreferences.putString("DEFAULT_HOLD_DIAGNOSIS", diagnosisMode);
        listButton.setBackground(drawable);
        showAllShots = true;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.show(shotsFragment);
        transaction.commit();
        shotsFragment.reloadCants();
    }

    /**
     * Serves both as the ONE button handler and as the list fragment's callback, so picking a cant
     * from the list switches to ONE mode and hides the list.
     */
    @Override
    public void onCantSelected() {
        Drawable selectedDrawable =
                ContextCompat.getDrawable(getContext(), R.drawable.border_selected_button);

        resetButtons();
        diagnosisMode = "ONE";
        AppPreferences.putString("DEFAULT_HOLD_DIAGNOSIS", diagnosisMode);
        oneButton.setBackground(selectedDrawable);
        showAllShots = false;

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.hide(shotsFragment);
        transaction.commit();
        onShotChanged(ArcheryController.getInstance().getSelectedEnd(), false);
    }

    @Override
    public View onCreateView
            (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate
                (R.layout.fragment_archery_spider_controller, container, false);

        // The stored value is raw progress without the offset. No stored value gives 35, which
        // gives 35 + 15 = 50 hundredths.
        int holdTime = AppPreferences.getInt("DEFAULT_HOLD_TIME", -1);
        if(holdTime<0) {
            //default hold position of 0.5s
            holdTime = 35;
        }



        seekLabel = view.findViewById(R.id.label_seek);

        coachButton = view.findViewById(R.id.button_coach);
        allButton = view.findViewById(R.id.button_all);
        oneButton = view.findViewById(R.id.button_one);
        listButton = view.findViewById(R.id.button_list);

        holdSeekBar = view.findViewById(R.id.slider_before);

        listButton.setOnClickListener(this);
        allButton.setOnClickListener(this);
        oneButton.setOnClickListener(this);
        coachButton.setOnClickListener(this);

        spiderView = view.findViewById(R.id.view_spider);
        view.findViewById(R.id.button_help).setOnClickListener(this);

        // Taken from the layout's child fragment. The mode handlers use it without a null check,
        // while onPause and onResume check it.
        shotsFragment = (ArcheryPitchCantFragment)
                getChildFragmentManager().findFragmentById(R.id.fragment_shots);

        // Hold time is the slider progress plus the offset, in hundredths of a second
        holdSeekBar.setMax(85);
        // The maximum is set before the progress so that the stored value is clamped against 85.
        holdSeekBar.setProgress(holdTime);
        // Seeds the spider view's hold time so the listener below can tell a real change from a
        // repeat.
        spiderView.lineup.holdTime = holdSeekBar.getProgress() + holdOffset;

        holdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress that gives the hold time already in use is ignored, with no save, label
                // move or redraw.
                if (i + holdOffset == spiderView.lineup.holdTime) {
                    return;
                }

                updateSeekLabel(i);

                // Saves raw progress without the offset, the form onCreateView reads back.
                AppPreferences.putInt("DEFAULT_HOLD_TIME", i);

                spiderView.lineup.holdTime = i + holdOffset;
                onShotChanged(ArcheryController.getInstance().getSelectedEnd(), false);

                // The list is refreshed only in LIST mode, since it is hidden in the others.
                if(diagnosisMode.equals("LIST")) {
                    shotsFragment.refreshAdapter();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Runs once after the first layout, when the seek bar has a width for the label and the
        // spider view a size for onShotChanged.
        final ViewTreeObserver observer = spiderView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    spiderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateSeekLabel(holdSeekBar.getProgress());
                    refresh();
                }
            });
        }

        return view;
    }

    /**
     * An empty tip list shows nothing. The dialog is opened with tips only, without the shot that
     * showCoach also sets.
     */
    @Override
    public void onShots(ArrayList<FormTip> tips) {
        if (tips.size() == 0) {
            //No shots were found just return
            return;
        }

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        ArcheryCoachDialog coachDialog = new ArcheryCoachDialog();
        coachDialog.holdTime = holdSeekBar.getProgress() + holdOffset;
        coachDialog.tips = tips;
        coachDialog.show(getActivity());
    }


    /**
     * The coach button is hidden and blanked on every call. It reappears only when the first
     * problem's scale is above 0.2, so 0.25 shows it and 0.2 does not. Its label then names that
     * tip's side.
     */
    @Override
    public void onShotChanged(ArcheryShot shot, boolean update) {
        if (spiderView.width == 0 || spiderView.height == 0) {
            // If the layout has not been rendered yet, skip this
            return;
        }

        coachButton.setVisibility(View.GONE);
        coachButton.setText("");

        spiderView.selectedRound = shot;
        spiderView.showAllShots = showAllShots;
        spiderView.setShots(ArcheryController.getInstance().getEnds());
        spiderView.updateLayout();

        if (shot != null && shot.problems.size() > 0) {
            FormTip shotTip = shot.problems.get(0);
            if (shotTip.scale > 0.2f) {
                coachButton.setVisibility(View.VISIBLE);
                String prefix = (DisplayUtil.getString(R.string.release));
                coachButton.setText(prefix+": "+FormTip.getSideLabel(shotTip.side));
            }
        }
    }


    @Override
    public void refresh() {
        ArcheryShot shot = ArcheryController.getInstance().getSelectedEnd();
        onShotChanged(shot, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_help:
                showHelp();
                break;
            case R.id.button_all:
                selectAllMode();
                break;
            case R.id.button_one:
                onCantSelected();
                break;
            case R.id.button_list:
                selectListMode();
                break;
            case R.id.button_coach:
                showCoach();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        spiderView.shotListener = null;
        if (shotsFragment != null) {
            shotsFragment.cantListener = null;
        }
    }

    @Override
    public void onNewSession() {
        onShotChanged(null, false);
    }

    /**
     * Listeners are attached before the mode is restored, and any value other than "LIST" or
     * "ONE", including a missing one, falls back to ALL. The cant offset comes from
     * ArcherySettings for official sessions and from the controller otherwise. The last
     * onShotChanged redraws with that offset, because the mode handler drew before it was set.
     */
    @Override
    public void onResume() {
        super.onResume();
        spiderView.shotListener = this;
        if (shotsFragment != null) {
            shotsFragment.cantListener = this;
        }

        diagnosisMode = AppPreferences.getString("DEFAULT_HOLD_DIAGNOSIS", "ALL");
        if (diagnosisMode.equals("LIST")) {
            selectListMode();
        } else if (diagnosisMode.equals("ONE")) {
            onCantSelected();
        } else {
            selectAllMode();
        }

        if (ArcheryController.getInstance().isOfficial) {
            spiderView.cantOffset = (float) ArcherySettings.getInstance().getCantAdjust();
        }
        else {
            spiderView.cantOffset = (float) ArcheryController.getInstance().getCantAdjust();
        }

        if (ArcheryHelpPopup.shouldAutoShow()) {
            showHelp();
        }

        onShotChanged(ArcheryController.getInstance().getSelectedEnd(), false);
    }
}

/*
 * Walks the user through their stored device and detection settings, each screen being an image, a
 * label, and an optional note and alert icon. showStep draws the current step and raises step
 * itself past steps that don't apply, so one call can move several steps. The confirm button
 * starts fadeOutAndRefresh, whose picture-fade callback increments step and calls showStep again.
 * Reaching step 8 calls completeTroubleshooting on troubleshootingActivity, so that field must be
 * set before the last screen.
 */
package com.velrazo.croberts.mantis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.activities.TroubleshootingActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.detection.DetectionSettings;
import com.velrazo.croberts.mantis.ble.BleDevice;

/**
 * Shows the current settings one screen per step. Each confirm press fades out, then advances step
 * and redraws.
 * Steps run 1 to 8, and step 8 ends the troubleshooter.
 */
public class ConfirmSettingsFragment extends Fragment {
  /**
   * showStep calls completeTroubleshooting on it at step 8, so it must be assigned by then.
   */
  public TroubleshootingActivity troubleshootingActivity;
  private ImageView pictureView;
  private ImageView alertIcon;
  private TextView settingsLabel;
  private TextView noteLabel;
  private TextView confirmButton;
  /**
   * The current screen; it only increases, through showStep's skips and the fade callback.
   */
  private int step = 1;

  /**
   * Fading in runs alpha 0 to 1 and fading out 1 to 0, each over duration milliseconds.
   */
  private void fadeView(View view, boolean isFadeIn, int duration) {
    AlphaAnimation animation;
    if (isFadeIn) {
      animation = new AlphaAnimation(0, 1);
    }
    else {
      animation = new AlphaAnimation(1, 0);
    }
    animation.setDuration(duration);
    view.startAnimation(animation);
  }

  private void fadeOutAndRefresh() {
    fadeView(settingsLabel, false, 500);
    fadeView(noteLabel, false, 500);
    fadeView(confirmButton, false, 500);

    // The picture fade runs 510 ms, 10 ms longer than the others, so its end callback fires after
    // the label, note and button have finished fading. alertIcon is not faded.
    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    fadeOut.setDuration(510);
    fadeOut.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationEnd(Animation animation) {
        // No fill-after is set, so the faded views snap back to full opacity. On the last step
        // they are hidden instead. A tap during the fade starts a new fade, which drops this
        // callback, so the step advances once per drawn screen.
        step++;
        // True means the walk-through has completed, so the views are hidden rather than faded
        // back in. The button fades in over 1500 ms, three times as long as the rest, so it
        // appears after the new text.
        if (showStep()) {
          settingsLabel.setVisibility(View.GONE);
          pictureView.setVisibility(View.GONE);
          noteLabel.setVisibility(View.GONE);
          confirmButton.setVisibility(View.GONE);
        }
        else {
          fadeView(settingsLabel, true, 500);
          fadeView(pictureView, true, 500);
          fadeView(noteLabel, true, 500);
          fadeView(confirmButton, true, 1500);
        }
      }

      public void onAnimationRepeat(Animation animation) {
      }

      public void onAnimationStart(Animation animation) {
      }
    });
    pictureView.startAnimation(fadeOut);
  }

  private boolean showStep() {
    AppSettings settings = AppSettings.getDebugLog();
    // The default image, kept by the top-mount screen, which sets no picture of its own.
    int resource = R.drawable.rifle_top;

    // The note and alert are reset for every screen but the label is not, so a step that sets no
    // label keeps the previous text.
    noteLabel.setText("");
    alertIcon.setVisibility(View.GONE);

    // Gun type 4 shows recurve and any other value shows compound. step stays 1, so none of the
    // later checks match.
    if (step == 1) {
      if (settings.getGunType() == 4) {
        resource = R.drawable.recurve_example;
        settingsLabel.setText(R.string.recurve);
      } else {
        resource = R.drawable.compound_example;
        settingsLabel.setText(R.string.compound);
      }
    }

    // Step 2 has no screen and is always passed over.
    if (step == 2) {
      step = 3;
    }
    // Picks one of four images from the mount direction and whether the device is a V1.
    if (step == 3) {
      if (settings.isMountBackwards()) {
        if (BleDevice.getInstance().isV1()) {
          resource = R.drawable.v1_backward_mount;
        }
        else {
          resource = R.drawable.x10_backward_mount;
        }
        settingsLabel.setText(getString(R.string.backward_mount));
      } else {
        if (BleDevice.getInstance().isV1()) {
          resource = R.drawable.v1_forward_mount;
        }
        else {
          resource = R.drawable.x10_forward_mount;
        }
        settingsLabel.setText(getString(R.string.forward_mount));
      }
      noteLabel.setText(getString(R.string.forward_backward_explanation));
    }

    // A pistol with a bottom mount moves on to step 5 within this call, and any other pistol mount
    // shows the alert. With no mount flag set, the default image is kept.
    if (step == 4) {
      if (settings.isMountBottom()) {
        if (!settings.isPistol()) {
          resource = R.drawable.rifle_bottom;
          settingsLabel.setText(getString(R.string.bottom_mount));
        } else {
          step = 5; // skip mount bottom for pistols
        }
      } else if (settings.isMountTop()) {
        settingsLabel.setText(getString(R.string.top_mount));
      } else if (settings.isMountRight()) {
        resource = R.drawable.rifle_right;
        settingsLabel.setText(getString(R.string.right_mount));
      } else if (settings.isMountLeft()) {
        resource = R.drawable.rifle_left;
        settingsLabel.setText(getString(R.string.left_mount));
      }

      if (settings.isPistol() && !settings.isMountBottom()) {
        alertIcon.setVisibility(View.VISIBLE);
        noteLabel.setText(getString(R.string.probably_want_bottom_mount));
      }
    }

    if (step == 5) {
      if (settings.isHighSensitivity() && BleDevice.getInstance().isV1()) {
        resource = R.drawable.soft_trigger;
        settingsLabel.setText(getString(R.string.high_sensitivity_enabled));
        noteLabel.setText(getString(R.string.high_sensitivity_explanation));
        if (settings.isLiveFire()) {
          alertIcon.setVisibility(View.VISIBLE);
          noteLabel.setText(getString(R.string.high_sensitivity_might_not_be_needed));
        }
      } else {
        // skip when high sensitivity is off or the device is not a V1
        step = 6;
      }
    }

    // The same minScore value fills both format strings; a minScore of 0 or less skips the screen.
    if (step == 6) {
      if (DetectionSettings.getInstance().minScore > 0) {
        resource = R.drawable.spider_screenshot;
        String minScore = String.format(getString(R.string.value_min_score), DetectionSettings.getInstance().minScore);
        settingsLabel.setText(minScore);
        String ignoreValues = String.format(getString(R.string.ignoring_values), DetectionSettings.getInstance().minScore);
        noteLabel.setText(ignoreValues);
      } else {
        step = 7;
      }
    }

    /**
     * Only ask about delay if it's more than 0.1.
     */
    if (step == 7) {
      // A delay of exactly 0.1 also skips to the end.
      if (DetectionSettings.getInstance().shotDelay > 0.1) {
        resource = R.drawable.clock_3;
        settingsLabel.setText(getString(R.string.shot_detection_delay));
        noteLabel.setText(getString(R.string.troubleshooter_delay_explanation));
      } else {
        step = 8; // done
      }
    }

    // Trace: confirming on step 5 with minScore 0 and shotDelay 0.1 gives step 6, then 7, then 8
    // in one call, ending the walk-through.
    if (step == 8) {
      // Last screen
      troubleshootingActivity.completeTroubleshooting();
      return true;
    }

    // The picture is set only for a drawn screen, so the completed state keeps the last image.
    pictureView.setImageResource(resource);
    return false;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState
  ) {
    View view = inflater.inflate(R.layout.fragment_confirm_settings, container, false);
    pictureView = view.findViewById(R.id.imageView);
    alertIcon = view.findViewById(R.id.alertView);
    settingsLabel = view.findViewById(R.id.settings_label);
    noteLabel = view.findViewById(R.id.note_label);
    confirmButton = view.findViewById(R.id.settings_confirmed_btn);
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The animation callback advances the step and draws the next screen.
        fadeOutAndRefresh();
      }
    });
    // Draws step 1 at once; step 1 always has a screen, so this first call never completes the
    // walk-through.
    showStep();
    return view;
  }
}

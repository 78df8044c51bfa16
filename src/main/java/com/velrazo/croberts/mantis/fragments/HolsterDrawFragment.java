/*
 * Runs a holster draw drill as a cycle driven by HolsterController callbacks and delayed handler
 * posts. onProgress records whether the reported progress has passed 99. Once it has and the
 * screen awaits a draw, prepareDraw announces stand by, and after a random delay onHolsterDetected
 * plays the beep, shows GO and starts the draw timer at the DataPipe frame count. onShotFired
 * reports the split, then re-arms through onStart or, after a course drill's tenth shot, stops
 * recording. In TEST_MODE a local broadcast replaces the random delay.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.TroubleshootingActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.ble.DataPipe;
import com.velrazo.croberts.mantis.ble.DataPipeV2;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.CourseManager;
import com.velrazo.croberts.mantis.heatmap.NavigationHandler;
import com.velrazo.croberts.mantis.heatmap.Recordable;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.model.holster.HolsterController;
import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.FeedbackSounds;
import com.velrazo.croberts.mantis.util.ViewThemeUtils;

import java.util.Locale;

public class HolsterDrawFragment extends ShotFeedbackFragment implements HolsterController.HolsterListener {

    private ProgressBar readyIndicator;
    private TextView readyLabel;
    private ProgressBar holsterMeter;
    private View readyContainer;
    private View readyOverlay;
    private View notDetectedButton;
    private View goView;
    private View helpDialog;


    private MediaPlayer beepPlayer;
    private MediaPlayer lowBeepPlayer;
    private MediaPlayer tripleBeepPlayer;
    private ImageView pausePlayButton;

    private TextView helpDialogText;


    private HolsterScreensFragment holsterScreens;

    /**
     * Used only for the GO fade-out; onStart and onReset clear mainHandler, so they leave a
     * pending fade in place.
     */
    private Handler overlayHandler = new Handler();


    /**
     * Set in onProgress: true once the last reported progress exceeded 99. Outside TEST_MODE,
     * onHolsterDetected and prepareDraw refuse to beep without it.
     */
    private boolean progressComplete = false;
    private int beepCount = 0;
    /**
     * Holds the delayed beep, the seven-second restart and the five-second stillness check.
     * onStart and onReset drop all of them, so a stale callback cannot fire into the next cycle.
     */
    private Handler mainHandler = new Handler();

    /**
     * Posts to the UI thread because it is reached from listener callbacks as well as lifecycle
     * methods; INVISIBLE keeps the views' layout space while hidden.
     */
    private void setReadyViewsVisible(final boolean showOverlay){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showOverlay) {
                    readyContainer.setVisibility(View.VISIBLE);
                    readyOverlay.setVisibility(View.VISIBLE);
                } else {
                    readyContainer.setVisibility(View.INVISIBLE);
                    readyOverlay.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
    @Override
    public void onStart() {
        super.onStart();

        // Besides the lifecycle, onStart is called to re-arm a cycle from onHolsterDetected,
        // prepareDraw and onShotFired. It pauses the DataPipe, drops pending callbacks, shows the
        // holster prompt and marks the screen as awaiting a draw; if progress is already complete,
        // it goes straight to prepareDraw.
        DataPipe.getInstance().setPaused(true);
        mainHandler.removeCallbacksAndMessages(null);

        setReadyViewsVisible(true);

        awaitingDraw = true;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                readyLabel.setText(R.string.holster_the_firearm);
                readyIndicator.setVisibility(View.INVISIBLE);
                if (progressComplete){
                    prepareDraw();
                }
            }
        });



        // Offer troubleshooting help if the device is still after five seconds
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DataPipeV2 dataPipeV2 = DataPipeV2.getInstance2();
                if (dataPipeV2.isStill()){
                    notDetectedButton.setVisibility(View.VISIBLE);
                }
            }
        }, 5000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The troubleshooting counter drops by one on each stop and is not written once it reaches
        // zero, so it never goes negative.
        int tips = AppPreferences.getInt("HolsterTroubleshooting", 0);
        if (tips != 0){
            tips--;
            AppPreferences.putInt("HolsterTroubleshooting", tips);
        }

        onReset();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hands the current round to the controller before onResume registers this fragment as a
        // listener.
        HolsterController.getInstance().setCurrentRound(getCurrentRound());

    }

    public void onHolsterDetected(){
        // Outside TEST_MODE, a beep is refused while progress is incomplete and the cycle restarts
        // through onStart; in TEST_MODE it beeps regardless.
        boolean shouldDraw = true;
        if (!progressComplete){
            if (AppConstants.TEST_MODE){
                shouldDraw = true;
            }else {
                shouldDraw = false;
                onStart();
            }
        }


        // Unpausing the DataPipe lets frames flow for the draw. In TEST_MODE the timer starts at
        // once with the current frame count. Otherwise playBeep starts it when the sound ends, and
        // the seven-second callback re-arms through onStart unless a shot's own onStart clears it
        // first.
        if (shouldDraw) {
            DataPipe.getInstance().setPaused(false);
            beepCount++;
            setReadyViewsVisible(false);
            playBeep();
            if (AppConstants.TEST_MODE) {
                Log.i("dev", "Beep Line Count " + DataPipe.getInstance().getTotalFrames());
                HolsterController.getInstance().beginHolsterDrawTimer(DataPipe.getInstance().getTotalFrames());
            }else{
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onStart();
                    }
                }, 7000);
            }
        }
    }

    public void hideGoView(){
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(1000);
        goView.startAnimation(fadeOut);
        goView.setVisibility(View.GONE);
    }

    /**
     * Registered in onCreateView and unregistered in onDestroyView, both only in TEST_MODE; each
     * testingEBeepStarted broadcast is handled as a detected holster.
     */
    private BroadcastReceiver testBeepReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onHolsterDetected();
        }
    };

   public void playBeep() {
      // Returns without sound when the fragment is detached, so no timer is started for that beep.
      final Activity activity = getActivity();
      if (activity == null){
          return;
      }
      activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
              // The completion listener is replaced on every beep. Outside TEST_MODE, the draw
              // timer uses the frame count at the moment the beep finishes, not when it began.
              beepPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                  @Override
                  public void onCompletion(MediaPlayer mp) {
                      if (!AppConstants.TEST_MODE) {
                          HolsterController.getInstance().beginHolsterDrawTimer(DataPipe.getInstance().getTotalFrames());
                      }
                  }
              });
              beepPlayer.start();

              goView.setVisibility(View.VISIBLE);
              // GO stays visible for 500 ms and is then faded out over one second by hideGoView.
              overlayHandler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                      hideGoView();
                  }
              }, 500);
          }
      });

   }

    public void showHelpDialog(){
        suppressed = true;
        // Page 0 of the holster screens gets the first explanation, and every other page gets the
        // second.
        if (holsterScreens.getCurrentPage() == 0){
            helpDialogText.setText(getString(R.string.holster_info_1));
        }else{
            helpDialogText.setText(getString(R.string.holster_info_2));
        }
        helpDialog.setVisibility(View.VISIBLE);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(500);
        helpDialog.startAnimation(fadeIn);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_holster_draw, container, false);
        readyLabel = view.findViewById(R.id.ready_label);

        readyOverlay = view.findViewById(R.id.ready_overlay);
        readyIndicator = view.findViewById(R.id.readyIndicator);
        readyContainer = view.findViewById(R.id.ready_container);
        notDetectedButton = view.findViewById(R.id.notDetectionHolsterBtn);
        holsterMeter = view.findViewById(R.id.holster_meter);
        pausePlayButton = view.findViewById(R.id.pause_play_btn);

        // The three players are created once per view, reused for every beep and released with
        // the view.
        this.beepPlayer = MediaPlayer.create(getContext(), R.raw.beep_02);
        lowBeepPlayer = MediaPlayer.create(getContext(), R.raw.low_beep);
        tripleBeepPlayer = MediaPlayer.create(getContext(), R.raw.triple_beep);
        this.goView = view.findViewById(R.id.go);

        helpDialog = view.findViewById(R.id.help_dialog);
        ViewThemeUtils.applyPopupBackground(helpDialog);
        helpDialogText = view.findViewById(R.id.help_dialog_text);
        holsterScreens = (HolsterScreensFragment) getChildFragmentManager().findFragmentById(R.id.fragment_list);


        this.helpDialog.setVisibility(View.GONE);

        pausePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });
        pausePlayButton.setVisibility(View.GONE);
        notDetectedButton.setVisibility(View.GONE);
        notDetectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpDialogText.setText(R.string.not_holstering_debug_prompt);
                helpDialog.setVisibility(View.VISIBLE);
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(500);
                helpDialog.startAnimation(fadeIn);
            }
        });


        if (AppConstants.TEST_MODE){
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(testBeepReceiver, new IntentFilter("testingEBeepStarted"));
        }


        view.findViewById(R.id.button_explain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
        view.findViewById(R.id.got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notDetectedButton.setVisibility(View.GONE);
                // After the not-detected prompt, the troubleshooter confirms the settings.
                if (helpDialogText.getText().toString().equals(getString(R.string.not_holstering_debug_prompt))) {
                    startActivity(new Intent(getContext(), TroubleshootingActivity.class));
                }
                DisplayUtil.hideWithFade(helpDialog);
            }
        });

        return view;
    }

    private boolean awaitingDraw;

    public void prepareDraw(){
        // awaitingDraw is cleared first, so later onProgress updates do not call prepareDraw again
        // in this cycle. With recording off, nothing is scheduled and the flag stays false until
        // the next onStart.
        awaitingDraw = false;
        if (!DataController.getInstance().recording){
            return;
        }

        // Progress may have fallen since it completed, so the cycle returns to the holster prompt.
        if (!progressComplete){
            onStart();
            return;
        }

        FeedbackSounds.getInstance().speak(getString(R.string.holster_stand_by_spoken_text));
        readyLabel.setText(R.string.holster_stand_by);
        setReadyViewsVisible(true);

        readyIndicator.setVisibility(View.VISIBLE);
        // Random delay between 1.5 and 5.5 seconds before the draw beep
        int wait = (int)(Math.random() * 4000.0 )+ 1500;
        // Math.random is below 1, so wait runs from 1500 to 5499 ms; a draw of 0.5 gives 2000 +
        // 1500 = 3500. In TEST_MODE nothing is scheduled, and the test broadcast calls
        // onHolsterDetected instead.
        if (!AppConstants.TEST_MODE) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onHolsterDetected();
                }
            }, wait);
        }
    }


    @Override
    public void onProgress(final int progress) {

        // Progress is ignored while hasRound() is true, which leaves progressComplete at its last
        // value.
        if (hasRound()){
            return;
        }

        // Only 100 or more counts as complete. The flag is written here and read on the UI thread
        // below and in later calls.
        this.progressComplete = progress > 99;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                holsterMeter.setProgress(progress);
                if (progressComplete && awaitingDraw){
                    prepareDraw();
                }
            }
        });



    }



    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addListener in onResume so the controller stops calling a released fragment.
        HolsterController.getInstance().removeListener(this);
    }


    @Override
    public void onReset() {
        super.onReset();
        // Drops pending beeps and restarts. The null check covers a reset that runs before
        // onCreateView has bound the ready views.
        mainHandler.removeCallbacksAndMessages(null);
        if (readyContainer != null){
            setReadyViewsVisible(false);
        }
    }


    @Override
    public void onRefresh() {

    }

    @Override
    public void onHolsterStatus(int status) {

    }

    @Override
    public void onShotFired(final Recordable roundStats) {
        if (hasRound()){
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // the holster screens show the draw on their trace page
                NavigationHandler.getInstance().dispatchShot(roundStats);
                if (AppSettings.getDebugLog().isSpeechFeedback()) {
                    // Locale.US keeps a point as the decimal separator in the spoken split, so
                    // 1.26 is spoken as 1.3.
                    String text = String.format(Locale.US, "%.1f", roundStats.splitTime);
                    FeedbackSounds.getInstance().speak(text);
                }else{
                    // With speech feedback off, the low beep marks the shot instead.
                    lowBeepPlayer.start();
                }
            }
        });

        // Stop recording after the tenth shot of a course drill
        if (CourseManager.getInstance().isInCourse() && CourseManager.isDrillActive() && this.getCurrentRound().getShotCount() == 10){
            // The shot count must equal exactly 10. Here recording stops on the UI thread with a
            // triple beep, and the cycle is not re-armed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DataController.getInstance().stopRecording();
                    tripleBeepPlayer.start();

                }
            });
        }else {

            // Every other shot starts the next holster cycle, which also clears the pending
            // seven-second restart.
            onStart();
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        HolsterController.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the players created in onCreateView and, in TEST_MODE, removes the receiver
        // registered there.
        beepPlayer.release();
        lowBeepPlayer.release();
        tripleBeepPlayer.release();
        if (AppConstants.TEST_MODE){
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(testBeepReceiver);
        }
    }

    @Override
    protected void bindShot(Shot shot, boolean onScreen) {

    }

}

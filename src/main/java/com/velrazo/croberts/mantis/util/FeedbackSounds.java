/*
 * Turns a shot score into audio feedback: either a chime or an error sound chosen against a
 * threshold from AppSettings, or the score spoken aloud through text-to-speech. A single shared
 * instance holds the two MediaPlayers and the TextToSpeech engine. The players are built lazily on
 * the first scored shot. The engine is built either early by initTts when speech feedback is on,
 * or lazily by speak. When speaking fails, speak discards the engine so the next call builds a
 * fresh one.
 */
package com.velrazo.croberts.mantis.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.AppSettings;

public class FeedbackSounds {
    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static FeedbackSounds instance;
    private MediaPlayer chimePlayer;
    private MediaPlayer errorPlayer;
    private TextToSpeech tts;

    public static FeedbackSounds getInstance() {
        if (instance == null) instance = new FeedbackSounds();
        return instance;
    }

    /**
     * Runs on a new thread one priority step above the caller's. Chime mode wins when both modes
     * are enabled. A score at or above the chime threshold plays the chime, and anything lower
     * plays the error sound. Both players are created together from the app context on first use,
     * under a lock, so a second shot's thread waits for both.
     */
    public void playScoreSound(final int score) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppSettings appSettings = AppSettings.getDebugLog();
                if (appSettings.isChimeFeedback()) {
                    // Locks on the shared instance so that two shot threads can't each create
                    // their own pair of players.
                    synchronized (FeedbackSounds.this) {
                        if (chimePlayer == null) {
                            chimePlayer = MediaPlayer.create(DataController.getInstance().context, R.raw.chime);
                            errorPlayer = MediaPlayer.create(DataController.getInstance().context, R.raw.error);
                        }
                    }
                    if (score >= appSettings.getChimeThreshold()) {
                        chimePlayer.start();
                    } else {
                        errorPlayer.start();
                    }
                } else if (appSettings.isSpeechFeedback()) {
                    // Speech mode speaks just the number, so a score of 9 is spoken as "9".
                    speak(Integer.toString(score));
                }
            }
        });
        thread.setPriority(Thread.currentThread().getPriority() + 1);
        thread.start();
    }

    /**
     * Builds the engine ahead of time only when speech feedback is enabled and none exists yet;
     * otherwise speak creates one on demand.
     */
    public void initTts(Context context) {
        AppSettings appSettings = AppSettings.getDebugLog();
        if (appSettings.isSpeechFeedback() && tts == null) {
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // Runs once the engine reports its initialisation status and queues an empty
                    // utterance, whatever that status is.
                    tts.speak("", TextToSpeech.QUEUE_ADD, null);
                }
            });
        }
    }

    /**
     * QUEUE_ADD appends to anything still being spoken, so rapid shots are read out in order
     * rather than cutting each other off.
     */
    public void speak(String text) {
        if (tts == null) {
            tts = new TextToSpeech(DataController.getInstance().context, null);
        }
        try {
            tts.speak(text, TextToSpeech.QUEUE_ADD, null);
        } catch (Exception e) {
            Logger.logError("Audio", "" + e, e);
            Bundle bundle = new Bundle();
            bundle.putString("error", e.toString());
            Analytics.logEvent("TEXT_TO_SPEECH_FAILED", bundle);
            // Shuts the failing engine down and clears it so the next speak call starts a new one;
            // if shutdown itself throws, the field is still cleared and a second event carrying
            // both errors is logged.
            try {
                tts.stop();
                tts.shutdown();
                tts = null;
                Analytics.logEvent("TEXT_TO_SPEECH_RECOVERED", bundle);
            } catch (Exception e2) {
                tts = null;
                bundle.putString("error2", e2.toString());
                Analytics.logEvent("TEXT_TO_SPEECH_FAILED_AGAIN", bundle);
            }
        }
    }
}

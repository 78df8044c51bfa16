package com.velrazo.croberts.mantis.model.holster;

import com.velrazo.croberts.mantis.ble.Sample;
import com.velrazo.croberts.mantis.heatmap.Recordable;
import com.velrazo.croberts.mantis.heatmap.Session;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holster draw drill. From the calibrated E samples it tells whether the firearm sits in the
 * holster (progress 0 to 100, full after one second there), and it times the draw from the frame
 * the beep ended to the frame of the shot. Listeners are called on the sensor thread.
 */
public class HolsterController {
    /**
     * E samples arrive 200 times a second ("200 samples" rate).
     */
    private static final float SAMPLE_RATE = 200f;
    /**
     * Frames the firearm has to stay holstered for full progress.
     */
    private static final int HOLSTER_FRAMES = 200;

    private static HolsterController instance;
    private final CopyOnWriteArrayList<HolsterListener> listeners = new CopyOnWriteArrayList<>();
    private Session currentRound;
    // frame the firearm went into the holster, -1 while it is out
    private int holsteredSince = -1;
    private int progress = 0;
    // frame the draw timer started at, -1 while no draw is timed
    private int drawStartFrame = -1;

    public interface HolsterListener {
        void onProgress(int progress);

        /**
         * 1 when the firearm went into the holster, 0 when it left it.
         */
        void onHolsterStatus(int status);

        void onShotFired(Recordable roundStats);
    }

    public static HolsterController getInstance() {
        if (instance == null) {
            instance = new HolsterController();
        }
        return instance;
    }

    public void addListener(HolsterListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(HolsterListener listener) {
        listeners.remove(listener);
    }

    /**
     * A new round starts with no draw timed.
     */
    public void setCurrentRound(Session round) {
        currentRound = round;
        drawStartFrame = -1;
    }

    public void beginHolsterDrawTimer(int totalFrames) {
        drawStartFrame = totalFrames;
    }

    /**
     * Holstered means at least 0.5 g along the sensor's Y axis, the same reading DataPipeV2.isStill
     * takes for a firearm at rest in the holster.
     */
    public void recordSample(Sample sample, int totalFrames) {
        int newProgress;
        if (sample.getAccelY() >= .5f) {
            if (holsteredSince < 0) {
                holsteredSince = totalFrames;
                for (HolsterListener listener : listeners) {
                    listener.onHolsterStatus(1);
                }
            }
            newProgress = Math.min(100, (totalFrames - holsteredSince) * 100 / HOLSTER_FRAMES);
        } else {
            if (holsteredSince >= 0) {
                holsteredSince = -1;
                for (HolsterListener listener : listeners) {
                    listener.onHolsterStatus(0);
                }
            }
            newProgress = 0;
        }
        if (newProgress != progress) {
            progress = newProgress;
            for (HolsterListener listener : listeners) {
                listener.onProgress(progress);
            }
        }
    }

    /**
     * Ends the timed draw with the shot at rawIndex. A shot with no draw timed is not reported.
     */
    public void markShot(int rawIndex) {
        if (drawStartFrame < 0) {
            return;
        }
        Recordable roundStats = new Recordable();
        roundStats.rawIndex = rawIndex;
        roundStats.splitTime = (rawIndex - drawStartFrame) / SAMPLE_RATE;
        drawStartFrame = -1;
        for (HolsterListener listener : listeners) {
            listener.onShotFired(roundStats);
        }
    }
}

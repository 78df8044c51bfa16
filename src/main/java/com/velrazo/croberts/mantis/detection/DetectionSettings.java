package com.velrazo.croberts.mantis.detection;

import com.velrazo.croberts.mantis.algorithm.AlgorithmInfo;
import com.velrazo.croberts.mantis.settings.ScoreSettings;

/**
 * The shot detection settings the troubleshooter confirms: the score a shot needs (ScoreSettings)
 * and the delay in seconds the current algorithm waits after a shot.
 */
public class DetectionSettings {
    private static DetectionSettings instance;

    public float minScore;
    public float shotDelay;

    /** Read afresh on each call, so a changed setting shows. */
    public static DetectionSettings getInstance() {
        if (instance == null) {
            instance = new DetectionSettings();
        }
        instance.minScore = ScoreSettings.getInstance().minScore;
        instance.shotDelay = AlgorithmInfo.getCurrent().detectionDelay;
        return instance;
    }
}

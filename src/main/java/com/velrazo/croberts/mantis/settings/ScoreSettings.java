package com.velrazo.croberts.mantis.settings;

import com.velrazo.croberts.mantis.algorithm.AlgorithmInfo;
import com.velrazo.croberts.mantis.util.AppPreferences;

/**
 * Shot scoring options. A shot is kept only when its score is above minScore, which is stored
 * under "min_score" and otherwise comes from the current detection algorithm.
 */
public class ScoreSettings {
    private static ScoreSettings instance;

    public float minScore;

    private ScoreSettings() {
        minScore = AppPreferences.getFloat("min_score", AlgorithmInfo.getCurrent().minScore);
    }

    public static ScoreSettings getInstance() {
        if (instance == null) {
            instance = new ScoreSettings();
        }
        return instance;
    }
}

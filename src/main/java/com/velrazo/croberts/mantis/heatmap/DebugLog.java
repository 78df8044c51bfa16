package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.AppPreferences;

/**
 * The app's settings together with its running debug log. AppSettings.getDebugLog() holds the one
 * instance.
 */
public class DebugLog extends AppSettings {
    /**
     * Buffers of samples taken before the index of a forced shot.
     */
    public int holdFrames = 1;

    /**
     * Shots keep their trace in extras when the build records absolute pitch.
     */
    public boolean hasTrace() {
        return AppConstants.usesAbsolutePitch();
    }

    public boolean isCombinedArms() {
        return AppPreferences.getBoolean("combined_arms_enabled", false);
    }

    /**
     * The "#"-prefixed configuration summary appended to support reports.
     */
    @Override
    public String toString() {
        return buildConfigSummary();
    }
}

package com.velrazo.croberts.mantis.util;

/**
 * Build constants of the archery app.
 */
public class AppConstants {
    // Mount locations, in the order of the settings selector and of the device's mount byte.
    public static final int MOUNT_BOTTOM = 0;
    public static final int MOUNT_TOP = 1;
    public static final int MOUNT_LEFT = 2;
    public static final int MOUNT_RIGHT = 3;

    /** Every session is an archery session and every key code a bow mode. */
    public static final boolean ARCHERY_MODE = true;
    public static final boolean ARCHERY_ONLY = true;

    /** Shots are kept only when their score passes the filter. */
    public static final boolean KEEP_ALL_SHOTS = false;
    public static final boolean KEEP_REJECTED_SHOTS = false;

    /** Normal packet handling, streaming and software calibration. */
    public static final boolean PACKETS_DISABLED = false;
    public static final boolean STREAMING_DISABLED = false;
    public static final boolean APP_CALIBRATED = false;
    public static final boolean TEST_MODE = false;

    /** The shot simulator endpoint is for the firearm apps. */
    public static final boolean SIMULATOR_ENABLED = false;

    /** No fixed pipe: the connected device and the chosen packet mode decide it. */
    public static final boolean USE_MODE_CONTROLLER = false;
    public static final boolean USE_FACTORY_PRIMARY = false;
    public static final boolean USE_FACTORY_SECONDARY = false;
    public static final boolean USE_ARCHERY_PIPE = false;

    public static boolean isArchery() {
        return true;
    }

    public static boolean isShotgun() {
        return false;
    }

    /** Bows are kept as bow setups, not firearms. */
    public static boolean supportsFirearms() {
        return false;
    }

    /** Archery shots keep their scores in extras. */
    public static boolean useExtras() {
        return true;
    }

    /** Archery shots record absolute pitch and cant. */
    public static boolean usesAbsolutePitch() {
        return true;
    }

    public static boolean isScoreFilterDisabled() {
        return false;
    }

    public static boolean isScoreFilterSkipped() {
        return false;
    }
}

package com.velrazo.croberts.mantis.util;

/**
 * Switches for debugging; all off in a release.
 */
public class DebugFlags {

    // true keeps the training screens as they are when the sensor disconnects
    public static final boolean IGNORE_DISCONNECT = false;
}

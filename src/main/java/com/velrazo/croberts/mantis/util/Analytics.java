package com.velrazo.croberts.mantis.util;

import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the analytics service, which this build does not reach: each event is recorded in
 * the local log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void logEvent(String name) {
        record(name, null);
    }

    public static void logEvent(String name, Bundle params) {
        record(name, params);
    }

    public static void logEventWithParams(String name, Bundle params) {
        record(name, params);
    }

    public static void trackEvent(String name) {
        record(name, null);
    }

    private static void record(String name, Bundle params) {
        Log.i(TAG, params == null ? name : name + " " + params);
    }
}

package com.velrazo.croberts.mantis.util;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * Stand-in for the analytics service, which this build does not reach: each event is logged and
 * kept in memory, the latest MAX_EVENTS of them.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static final int MAX_EVENTS = 200;
    private static final ArrayList<String> events = new ArrayList<>();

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

    /**
     * The recorded events, oldest first.
     */
    public static synchronized ArrayList<String> getEvents() {
        return new ArrayList<>(events);
    }

    private static synchronized void record(String name, Bundle params) {
        String event = params == null ? name : name + " " + params;
        Log.i(TAG, event);
        events.add(event);
        if (events.size() > MAX_EVENTS) {
            events.remove(0);
        }
    }
}

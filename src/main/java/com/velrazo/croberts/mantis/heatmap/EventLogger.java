package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.util.Logger;

/**
 * Passes live readings and status lines from the sensor pipeline to the one screen that listens.
 * Calls arrive on the Bluetooth thread; the listener moves them to the UI thread itself.
 */
public class EventLogger {
    private static EventLogger instance;
    private String tag = "EventLogger";

    /**
     * The single listener; a screen sets itself on resume and clears it on pause.
     */
    public LiveListener listener;

    public static EventLogger getInstance() {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    /**
     * Live readings are only built while someone listens.
     */
    public boolean isEnabled() {
        return listener != null;
    }

    public void logHolsterPoint(HolsterPoint point, int windowSize) {
        LiveListener l = listener;
        if (l != null) {
            l.onSampleReceived(point, windowSize);
        }
    }

    public void log(String message) {
        Logger.logInfo(tag, message);
        LiveListener l = listener;
        if (l != null) {
            l.onLogMessage(message);
        }
    }

    public void logEvent(String event) {
        log(event);
    }

    /**
     * Implementers override either onSampleReceived, onLogMessage and isActive or the same
     * callbacks under the names onSensorReading, onStatus and isSensorReady.
     */
    public interface LiveListener {

        default void onSampleReceived(HolsterPoint point, int windowSize) {
            onSensorReading(point, windowSize);
        }

        default void onLogMessage(String message) {
            onStatus(message);
        }

        default boolean isActive() {
            return isSensorReady();
        }

        default void onSensorReading(HolsterPoint point, int windowSize) {
        }

        default void onStatus(String message) {
        }

        default boolean isSensorReady() {
            return false;
        }

        /** A live screen's recording run starts and stops. */
        default void onSessionStart() {
        }

        default void onSessionStop() {
        }
    }
}

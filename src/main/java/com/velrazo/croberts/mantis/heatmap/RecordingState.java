package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.DataController;

import java.util.ArrayList;

/**
 * State of the recording around the sensor connection: the session being recorded, whether the
 * recording is paused (the sensor went away) or cancelled (its shots are not to be saved), and the
 * screens that want to hear when the sensor is ready or gone.
 */
public class RecordingState {
    private static RecordingState instance;
    private Session session;
    private boolean paused = false;
    private boolean cancelled = false;
    private ArrayList<Listener> listeners = new ArrayList<>();

    public static RecordingState getInstance() {
        if (instance == null) {
            instance = new RecordingState();
        }
        return instance;
    }

    /**
     * Null while no session is being recorded.
     */
    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Recording is on and not paused.
     */
    public boolean isRecording() {
        return DataController.getInstance().recording && !paused;
    }

    public void pauseRecording() {
        paused = true;
    }

    public void resumeRecording() {
        paused = false;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * @param disconnected true when the sensor is gone for good (a new scan is needed), false when
     *                     the connection only dropped.
     */
    public void notifyDisconnected(boolean disconnected) {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onDisconnected(disconnected);
        }
    }

    public void notifyDeviceReady(Session session) {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onDeviceReady(session);
        }
    }

    public interface Listener {
        void onDisconnected(boolean disconnected);

        void onDeviceReady(Session session);
    }
}

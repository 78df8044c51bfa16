package com.velrazo.croberts.mantis;

import android.content.Context;

import com.velrazo.croberts.mantis.ble.DataPipe;
import com.velrazo.croberts.mantis.heatmap.Achievement;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.Database;
import com.velrazo.croberts.mantis.heatmap.DebugLog;
import com.velrazo.croberts.mantis.heatmap.Drill;
import com.velrazo.croberts.mantis.heatmap.NavigationHandler;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.heatmap.Shot;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's hub: holds the application context, the session being recorded, the selected drill
 * and the listeners told about recording. context is set by the launcher before anything reads
 * preferences or resources.
 */
public class DataController {
    private static DataController instance;

    public Context context;
    public boolean recording = false;
    /** Never null: a fresh session is made on first use and after every reset. */
    public Session currentSession;
    /** The last detected shot of the running recording, null when there is none. */
    public Shot lastShot;
    /** Callbacks may be sent from the sensor thread while the UI adds and removes listeners. */
    public final CopyOnWriteArrayList<DataListener> listeners = new CopyOnWriteArrayList<>();

    private Drill drill = Drill.find(0);
    private String deviceType = "H";

    /**
     * Implementers override one of two sets of names for the recording start and stop; the
     * other set reaches them through the default methods.
     */
    public interface DataListener {
        void onReset();

        void onRefresh();

        void onSessionUpdated(Shot shot);

        default void onRecordingStarted() {
            onSessionStarted();
        }

        default void onRecordingStopped() {
            onSessionStopped();
        }

        default void onSessionStarted() {
        }

        default void onSessionStopped() {
        }
    }

    public static DataController getInstance() {
        if (instance == null) {
            instance = new DataController();
            instance.currentSession = instance.newSession();
        }
        return instance;
    }

    private Session newSession() {
        int gunType = AppSettings.getDebugLog().getGunType();
        Session session = Session.createForGunType(gunType);
        session.gunType = gunType;
        return session;
    }

    public Drill getDrill() {
        return drill;
    }

    public void setDrill(Drill drill) {
        this.drill = drill;
    }

    /**
     * "V1" for devices that send V1 packets, "H" for the others.
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * The packet mode the shot detection algorithm is chosen by.
     */
    public String getModeName() {
        return deviceType;
    }

    public void startRecording() {
        if (recording) return;
        DataPipe.getInstance().resetAll();
        recording = true;
        for (DataListener listener : listeners) {
            listener.onRecordingStarted();
        }
    }

    public void stopRecording() {
        if (!recording) return;
        recording = false;
        DataPipe.getInstance().stopRecording();
        for (DataListener listener : listeners) {
            listener.onRecordingStopped();
        }
    }

    /**
     * Called with every detected shot.
     */
    public void addShot(Shot shot) {
        lastShot = shot;
        currentSession.addShot(shot);
        NavigationHandler.getInstance().dispatchShot(shot);
        for (DataListener listener : listeners) {
            listener.onSessionUpdated(shot);
        }
    }

    /**
     * Replaces the current session with a new, empty one.
     */
    public void resetSession() {
        currentSession = newSession();
        lastShot = null;
        for (DataListener listener : listeners) {
            listener.onReset();
        }
    }

    /**
     * Stamps the current session with the settings, drill and time and stores it with its shots;
     * the next round starts on a new, empty session.
     */
    public void saveSession() {
        DebugLog log = AppSettings.getDebugLog();
        currentSession.initFrom(log);
        currentSession.save(Database.getInstance().getWritableDatabase());
        Achievement.checkSession(currentSession);
        Session.clearTempSession();
        resetSession();
    }

    public void notifyRefresh() {
        for (DataListener listener : listeners) {
            listener.onRefresh();
        }
    }
}

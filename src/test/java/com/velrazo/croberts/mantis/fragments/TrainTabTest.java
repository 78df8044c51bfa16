/*
 * Drives the Train tab of MainActivity under Robolectric against a StandInSensor, covering
 * scanning and connecting, the live trace and its dialogs, arrow recording up to its limit, and
 * the unsaved session offered on the next start. startAndConnect builds the activity and hands off
 * to connect, which advertises the sensor, checks that the device list holds the single named row,
 * and taps it. Tests then move the sensor, or inject shots through arrowDetected, which adds a
 * Shot and sends the updateForRecoil broadcast. One test borrows SettingsTest.selectTab to
 * disconnect from the Settings tab.
 */
package com.velrazo.croberts.mantis.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.velrazo.croberts.mantis.TestApp.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.TestApp;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.archerytrace.ArcherySettings;
import com.velrazo.croberts.mantis.ble.BluetoothRegulator;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryLiveView;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.heatmap.SessionHistory;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.stubs.StandInSensor;
import com.velrazo.croberts.mantis.stubs.StandInSensor.Motion;
import com.velrazo.croberts.mantis.util.DisplayUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Train tab from the app's start, with the stand-in sensor on the other side of the radio.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainTabTest {
    private Application app;
    /**
     * Replaced whenever a test starts MainActivity again, so helpers always read the newest
     * activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
        // Without this, a saved session from an earlier test would be offered on start, and the
        // arrow tests' temp-session counts would be off.
        Session.clearTempSession();
    }

    private TrainTabFragment train() {
        // Casts whatever fragment fills tab_content, so this only works while the Train tab is
        // showing.
        return (TrainTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tab_content);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Depth-first search through child fragment managers; once one branch finds the tag, the
     * remaining children are skipped and that first match is returned.
     */
    private static Fragment find(FragmentManager manager, String tag) {
        Fragment found = manager.findFragmentByTag(tag);
        for (Fragment child : manager.getFragments()) {
            if (found == null) found = find(child.getChildFragmentManager(), tag);
        }
        return found;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Starts the app, lets the connect screen find the sensor and taps it. */
    private StandInSensor startAndConnect(String name, String model) {
        // The address ends with the model name's length: both "X2" and "V1" have two letters,
        // giving an address ending in 52.
        StandInSensor sensor = new StandInSensor(app, name, "00:11:22:33:44:5" + model.length(), model, -50);
        sensor.move(Motion.hold(3, -2));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        connect(sensor, name);
        return sensor;
    }

    /** Lets the connect screen find the sensor and taps it. */
    private void connect(StandInSensor sensor, String name) {
        for (int i = 0; i < 3; i++) {
            sensor.advertise();
            idle(100);
        }
        idle(1500);
        LinearLayout list = activity.findViewById(R.id.device_list);
        // Exactly one row, labelled with the advertised name, must be listed before the tap.
        assertEquals(1, list.getChildCount());
        assertEquals(name, ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        idle(2000);
    }

    @Test
    public void connectScreenFindsTheSensorConnectsAndComesBackOnDisconnect() {
        startAndConnect("MantisX2", "X2");
        assertFalse(train().isConnectVisible());
        assertTrue(DataController.getInstance().recording);

        // back steps: the first press stops recording, the next disconnects, and the connect
        // screen scans again
        activity.onBackPressed();
        assertFalse(DataController.getInstance().recording);
        assertTrue(BluetoothRegulator.getInstance().isConnected());
        activity.onBackPressed();
        idle(1000);
        assertFalse(BluetoothRegulator.getInstance().isConnected());
        assertTrue(train().isConnectVisible());
            // After the disconnect, the restarted scan gets 1500 ms to list the sensor again.
            idle(1500);
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.device_list)).getChildCount());
        // The second back press disconnects but does not close the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void liveScreenDrawsTheAimAndAdjustsTheCant() {
        StandInSensor sensor = startAndConnect("MantisX2", "X2");
        sensor.move(Motion.hold(4, -3));
        idle(1000);
        View trace = activity.findViewById(R.id.traceView);
        assertNotNull(trace);

        // the mount helper turns red when the pitch swings past 50 degrees, white again once
        // steady, and opens its dialog
        View mountHelp = activity.findViewById(R.id.button_mount_help);
        // The helper's state is read from the drawable resource its background was created from.
        assertEquals(R.drawable.border_rounded_white, shadowOf(mountHelp.getBackground()).getCreatedFromResId());
        // Pitch jumps from 4 to 85 degrees after 1 ms, past the 50-degree limit.
        sensor.move(new Motion().then(0, 4, -3, 0).then(0.001, 85, -3, 0));
        boolean red = false;
        // Polls every 10 ms, at most 30 times, so the test does not depend on exactly when the
        // background turns red.
        for (int i = 0; i < 30 && !red; i++) {
            idle(10);
            red = shadowOf(mountHelp.getBackground()).getCreatedFromResId() == R.drawable.border_rounded_red;
        }
        assertTrue(red);
        idle(1000);
        assertEquals(R.drawable.border_rounded_white, shadowOf(mountHelp.getBackground()).getCreatedFromResId());
        mountHelp.performClick();
        idle(100);
        // The mount helper is a child fragment of the Train tab, so the plain fragment manager
        // would not find it.
        assertNotNull(find(train().getChildFragmentManager(), "mount_helper"));

        // a double tap on the trace opens the cant dialog; reset stores no adjustment
        ArcherySettings.getInstance().setCantAdjust(5);
        long now = SystemClock.uptimeMillis();
        // Two ACTION_DOWN events at (10, 10) with the same timestamp make the double tap that
        // opens the cant dialog.
        for (int i = 0; i < 2; i++) {
            trace.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_reset).performClick();
        assertEquals(0, ArcherySettings.getInstance().getCantAdjust(), 0.001);

        // closed with back, the trace follows the aim again
        dialog.onBackPressed();
        sensor.move(Motion.hold(4, -3));
        // Takes the largest absolute pitch over 30 polls, so one drawn frame past 10 degrees is
        // enough.
        float swing = 0;
        for (int i = 0; i < 30; i++) {
            idle(10);
            swing = Math.max(swing, Math.abs(((ArcheryLiveView) trace).pitchAngle));
        }
        assertTrue("swing " + swing, swing > 10);
    }

    /** A shot handed on as the sensor pipe does: into the session, then the recoil broadcast. */
    private void arrowDetected() {
        Shot shot = Shot.create(0);
        // Each injected arrow carries a score of 80.
        shot.score = 80;
        DataController.getInstance().addShot(shot);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("updateForRecoil"));
        idle(10);
    }

    @Test
    public void arrowsAreRecordedUpToTheLimitAndKeptAcrossAStart() {
        StandInSensor sensor = startAndConnect("MantisX2", "X2");
        assertTrue(DataController.getInstance().recording);
        sensor.move(TestApp.release());
        // Gives the released arrow 4000 ms to be detected; the temp session holds it right away.
        idle(4000);
        Session session = DataController.getInstance().currentSession;
        assertEquals(1, session.getShots().size());
        assertEquals(1, Session.loadTempSession().getShots().size());

        // the 36th arrow stops the session with the limit dialog
        for (int i = 0; i < 35; i++) {
            arrowDetected();
        }
        assertEquals(36, session.getShots().size());
        assertFalse(DataController.getInstance().recording);
        assertEquals(activity.getString(R.string.arrow_limit_reached), message(ShadowDialog.getLatestDialog()));

        // the next start offers the unsaved session back; declined, it is not offered again
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        activity = next.get();
        idle(100);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_unsaved_session,
                        DisplayUtil.dateFormat.format(Session.loadTempSession().timeStamp)), message(offer));
        // button2 is the negative button and declines the offer.
        offer.findViewById(android.R.id.button2).performClick();
        idle(10);
        // After pause and resume the latest dialog is still the declined offer, so no new offer
        // was shown.
        next.pause().resume();
        idle(100);
        assertEquals(offer, ShadowDialog.getLatestDialog());
    }

    @Test
    public void disconnectWhileRecordingSavesTheSessionAndTheNextRoundStartsEmpty() {
        StandInSensor sensor = startAndConnect("MantisX2", "X2");
        sensor.move(TestApp.release());
        idle(4000);

        // the Settings tab's Bluetooth button disconnects and saves the session
        SettingsTest.selectTab(activity, SettingsTest.SETTINGS_TAB);
        activity.findViewById(R.id.button_bluetooth).performClick();
        idle(1000);
        // The disconnect saved the recorded session into the history.
        assertEquals(1, SessionHistory.countAllSessions());

        // back on the Train tab, the sensor is tapped again and one arrow released
        SettingsTest.selectTab(activity, 0);
        connect(sensor, "MantisX2");
        sensor.move(TestApp.release());
        idle(4000);
        // One shot after reconnecting means the new round began with an empty session.
        assertEquals(1, DataController.getInstance().currentSession.getShots().size());
    }

    @Test
    public void aContinuedSessionTakesFurtherArrowsAndKeepsItsTraces() throws Exception {
        StandInSensor sensor = startAndConnect("MantisX2", "X2");
        sensor.move(TestApp.release());
        idle(4000);
        sensor.move(TestApp.release());
        idle(4000);
        // back stops recording, then disconnects; the app starts again as a new process and the
        // offered session is continued
        activity.onBackPressed();
        activity.onBackPressed();
        idle(1000);
        // Both released arrows are in the temp session after the disconnect.
        assertEquals(2, Session.loadTempSession().getShots().size());
        // Resetting shared state before building MainActivity again stands for a fresh process
        // start.
        TestApp.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        // button1 is the positive button and continues the offered session.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle(10);
        Session continued = DataController.getInstance().currentSession;
        // A copy, so the later comparison can find any change to the first shot's restored trace.
        java.util.List<Float> restored = new java.util.ArrayList<>(continued.getShots().get(0).pitches);
        connect(sensor, "MantisX2");
        sensor.move(TestApp.release());
        idle(4000);
        // Two continued arrows plus one new one make three.
        assertEquals(3, continued.getShots().size());
        assertEquals(restored, continued.getShots().get(0).pitches);
    }

    @Test
    public void stillSensorShowsTheSensorProblemDialog() {
        StandInSensor sensor = startAndConnect("MantisV1", "V1");
        // a V1 sensor calibrates in software from 250 still samples at 100 a second
        idle(2000);
        assertTrue(DataController.getInstance().recording);
        // Zeros are sent only after recording has begun, once the still-sample calibration is
        // complete.
        sensor.sendZeros();
        idle(3000);
        assertEquals(activity.getString(R.string.sensor_problem_text), message(ShadowDialog.getLatestDialog()));
    }
}

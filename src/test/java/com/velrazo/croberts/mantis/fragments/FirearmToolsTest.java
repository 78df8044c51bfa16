/*
 * Drives the firearm tools through MainActivity, using a sensor held still from the app's start.
 * Each test resets TestApp, then calls startAndConnect, which connects the sensor and keeps the
 * activity that the find, click, layout and distance helpers all act on. Notifying ListenerHub
 * with a ReviewSession opens the target editor. A null target gives the add form, and an existing
 * one gives the placement view. Results are read back from the session's targets and from the
 * shots' extras. The last test reaches TroubleshootingActivity through the intent the holster help
 * starts and steps through its confirm button.
 */
package com.velrazo.croberts.mantis.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.velrazo.croberts.mantis.TestApp.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.TestApp;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.activities.TroubleshootingActivity;
import android.content.Intent;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.ListenerHub;
import com.velrazo.croberts.mantis.heatmap.Recordable;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.heatmap.ReviewSession;
import com.velrazo.croberts.mantis.heatmap.Target;
import com.velrazo.croberts.mantis.stubs.StandInSensor;
import com.velrazo.croberts.mantis.stubs.StandInSensor.Motion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The firearm tools from the app's start with the stand-in sensor: the target editor, the settings
 * troubleshooter and the live trace.
 */
@RunWith(RobolectricTestRunner.class)
public class FirearmToolsTest {
    private Application app;
    /**
     * controller, activity and sensor stay null until startAndConnect runs, so each test calls it
     * before any helper that reads the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private StandInSensor sensor;

    @Before
    public void setUp() throws Exception {
        // Runs first so each test starts from TestApp's initial state rather than one an earlier
        // test left behind.
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Searches the activity's support fragment manager by class; the tests read a null result as
     * the fragment having left the screen.
     */
    private Fragment find(Class<?> type) {
        return TestApp.find(activity.getSupportFragmentManager(), type);
    }

    /** Starts the app, taps the sensor the connect screen finds, and waits until it is ready. */
    private void startAndConnect() {
        sensor = new StandInSensor(app, "MantisX10", "00:11:22:33:44:54", "X10", -50);
        // The motion is set before connecting so the sensor already reports it when the connect
        // flow starts.
        sensor.move(Motion.hold(3, -2));
        controller = TestApp.startAndConnect(sensor);
        activity = controller.get();
    }

    /**
     * Measures and lays out at exactly 600 by 600 so a RecyclerView binds its item views, and so
     * the placement drag below maps 150, 450 to 0.25, 0.75.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 600, 600);
    }

    /** A reviewed session of two draws (this build's own sessions are archery ones). */
    private ReviewSession twoShots() {
        // Each of the two shots has score 80, sample rate 100, shot index 100 and 120 pitch and
        // yaw samples of 0, so the index falls inside the trace.
        ReviewSession session = new ReviewSession();
        for (int i = 0; i < 2; i++) {
            Recordable shot = new Recordable();
            shot.score = 80;
            shot.sampleRate = 100;
            shot.shotIndex = 100;
            shot.pitches = new ArrayList<>(Collections.nCopies(120, 0f));
            shot.yaws = new ArrayList<>(Collections.nCopies(120, 0f));
            session.addShot(shot);
        }
        return session;
    }

    private void click(int id) {
        // Idles 10 ms after the click so work the click posted has run before the test checks the
        // screen.
        activity.findViewById(id).performClick();
        idle(10);
    }

    /**
     * Sets both distance sliders; distance(37, 48) later reads back as 345.
     */
    private void distance(int big, int small) {
        ((SeekBar) activity.findViewById(R.id.slider_big)).setProgress(big);
        ((SeekBar) activity.findViewById(R.id.slider_small)).setProgress(small);
    }

    @Test
    public void editTargetAddsANewTargetWithItsFaceAndDistance() {
        startAndConnect();
        ReviewSession session = twoShots();
        // A null target opens the editor in add mode, with the add container shown and the
        // placement container gone.
        ListenerHub.getInstance().notifyEvent(session, null);
        EditTargetFragment editor = (EditTargetFragment) find(EditTargetFragment.class);
        assertNotNull(editor);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_add_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_placement_container).getVisibility());

        // the strip: Hold and the two shots, the newest selected
        RecyclerView strip = activity.findViewById(R.id.list_shots);
        // Three items, Hold plus the two shots; position 2 is scrolled to and laid out first
        // because findViewHolderForAdapterPosition finds only views that have been laid out.
        assertEquals(3, strip.getAdapter().getItemCount());
        strip.scrollToPosition(2);
        layout(strip);
        assertNotNull(((TextView) strip.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.shot_number)).getBackground());

        // the second face, in yards
        RecyclerView faces = activity.findViewById(R.id.list_metrics);
        layout(faces);
        // Three faces are offered; tapping the second sets the editor's target icon to the
        // silhouette.
        assertEquals(3, faces.getChildCount());
        faces.getChildAt(1).performClick();
        assertEquals(R.drawable.target_silhouette, editor.target.iconRes);
        click(R.id.button_yards);

        // no distance: a toast, and the editor stays
        click(R.id.button_submit);
        // Submitting with no distance only shows this toast and keeps the same editor instance.
        assertEquals("Please select a distance", ShadowToast.getTextOfLatestToast());
        assertSame(editor, find(EditTargetFragment.class));

        distance(37, 48);
        // to cm and back keeps the distance
        click(R.id.button_meters);
        click(R.id.button_yards);
        assertEquals("345", ((TextView) activity.findViewById(R.id.label_distance)).getText().toString());
        // Submitting adds one target with the silhouette icon, unit yards and distance 345, then
        // replaces the editor with the live heat map.
        click(R.id.button_submit);
        assertEquals(1, session.targets.size());
        Target saved = session.targets.get(0);
        assertEquals(R.drawable.target_silhouette, saved.iconRes);
        assertEquals("yards", saved.getUnit());
        assertEquals(345f, saved.getDistance(), 0);
        assertNull(find(EditTargetFragment.class));
        assertNotNull(find(LiveHeatMapFragment.class));
    }

    @Test
    public void editTargetPlacesTheSelectedShotOnAnExistingTarget() {
        startAndConnect();
        // a shot recorded in the heat map's hold
        idle(12000);
        sensor.move(TestApp.release());
        idle(2900);
        ReviewSession session = twoShots();
        // The target is stored in the session first and then passed to notifyEvent, which opens
        // placement mode showing its distance 25.
        Target target = Target.createNew();
        target.setDistance(25);
        target.setDistanceType("yards", false);
        session.updateTarget(target);
        ListenerHub.getInstance().notifyEvent(session, target);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_placement_container).getVisibility());
        assertEquals("25", ((TextView) activity.findViewById(R.id.label_distance)).getText().toString());

        // pick the first shot and drag it onto the face
        RecyclerView strip = activity.findViewById(R.id.list_shots);
        // Position 1 is the first shot because position 0 is Hold; it is laid out before its
        // holder is clicked to select it.
        strip.scrollToPosition(1);
        layout(strip);
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        View placement = activity.findViewById(R.id.view_placement);
        layout(placement);
        long t = SystemClock.uptimeMillis();
        // The drag runs from the view's centre to 150, 450, and the editor stores it on the
        // selected shot as fractions of the 600-unit view, 0.25 and 0.75, with the target's guid.
        placement.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        placement.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 450, 0));
        placement.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 150, 450, 0));
        Recordable first = (Recordable) session.getShots().get(0);
        assertEquals(target.guid, first.extras.optString("target_guid"));
        assertEquals(0.25, first.extras.optDouble("target_x"), 1e-6);
        assertEquals(0.75, first.extras.optDouble("target_y"), 1e-6);

        // opening the editor again binds the recorded shot again, and keeps its guid
        Shot recorded = DataController.getInstance().currentSession.getLastShot();
        // The recorded shot's guid is read before the editor is opened again on the same session
        // and target, and it must come back unchanged and non-empty.
        String guid = recorded.extras.optString("guid");
        ListenerHub.getInstance().notifyEvent(session, target);
        assertEquals(guid, recorded.extras.optString("guid"));
        assertTrue(guid.length() > 0);

        // cancel closes the editor
        click(R.id.button_cancel);
        // Once cancel has run, the editor is gone and the heat map is shown again.
        assertNull(find(EditTargetFragment.class));
        assertNotNull(find(LiveHeatMapFragment.class));
    }

    @Test
    public void confirmSettingsStepsThroughFromTheHolsterNotDetectedHelp() {
        startAndConnect();
        // with the holster drill picked in the drill library, a firearm still for five seconds gets
        // the not-detected help
        TestApp.pickDrill(controller, 1);
        // The holster drill sits at index 1 in the drill library, and 5.4 s of stillness is enough
        // for the not-detected button to show.
        idle(5400);
        View notDetected = activity.findViewById(R.id.notDetectionHolsterBtn);
        assertEquals(View.VISIBLE, notDetected.getVisibility());
        notDetected.performClick();
        click(R.id.got_it);
        // got_it starts TroubleshootingActivity by intent; the test takes that intent and builds
        // the activity from it, because Robolectric does not launch it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TroubleshootingActivity.class.getName(), next.getComponent().getClassName());

        // setup takes the activity through create, start and resume, by which time it has set
        // itself as TroubleshootingActivity.current.
        TroubleshootingActivity troubleshooter = Robolectric.buildActivity(TroubleshootingActivity.class, next).setup().get();
        assertSame(troubleshooter, TroubleshootingActivity.current);
        TextView label = troubleshooter.findViewById(R.id.settings_label);
        // The first setting shown is the compound one.
        assertEquals(app.getString(R.string.compound), label.getText().toString());
        // each confirm fades to the next setting: mount direction, mount position, the minimum
        // score (when one is set), the detection delay, then the troubleshooter closes; a second
        // tap during a fade skips no screen
        StringBuilder seen = new StringBuilder();
        // The loop stops after six rounds or when the troubleshooter finishes. In round 1 the
        // button is tapped twice in a row, yet the labels must still read forward mount then
        // bottom mount, so a tap during the fade must not skip a screen.
        for (int i = 0; i < 6 && !troubleshooter.isFinishing(); i++) {
            View confirm = troubleshooter.findViewById(R.id.settings_confirmed_btn);
            if (i == 1) confirm.performClick();
            confirm.performClick();
            // 600 ms lets the fade complete before the label is read.
            idle(600);
            seen.append(label.getText()).append('|');
        }
        // Only the first two labels and the presence of the delay label are checked, because the
        // minimum score step appears only when one is set.
        assertTrue(seen.toString(), troubleshooter.isFinishing());
        assertTrue(seen.toString(), seen.toString().startsWith(app.getString(R.string.forward_mount) + "|"
                + app.getString(R.string.bottom_mount) + "|"));
        assertTrue(seen.toString(), seen.toString().contains(app.getString(R.string.shot_detection_delay) + "|"));
    }
}

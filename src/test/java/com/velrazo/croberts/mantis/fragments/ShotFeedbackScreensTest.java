package com.velrazo.croberts.mantis.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.velrazo.croberts.mantis.TestApp.find;
import static com.velrazo.croberts.mantis.TestApp.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.TestApp;
import com.velrazo.croberts.mantis.activities.DescriptionActivity;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.stubs.StandInSensor;
import com.velrazo.croberts.mantis.stubs.StandInSensor.Motion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The firearm training screens from the app's start: the menu's firearm screens entry adds the
 * select tab, which opens on the sensor being ready, with the stand-in sensor on the other side of
 * the radio.
 */
@RunWith(RobolectricTestRunner.class)
public class ShotFeedbackScreensTest {
    private Application app;
    private MainActivity activity;
    private StandInSensor sensor;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the app, taps the sensor the connect screen finds, and waits until it is ready. */
    private void startAndConnect() {
        sensor = new StandInSensor(app, "MantisX2", "00:11:22:33:44:52", "X2", -50);
        sensor.move(Motion.hold(3, -2));
        activity = TestApp.startAndConnect(sensor).get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void shotFeedbackShowsTheProblemAndOpensItsDescription() {
        startAndConnect();
        LiveHeatMapFragment live = (LiveHeatMapFragment) find(activity.getSupportFragmentManager(), LiveHeatMapFragment.class);
        assertNotNull(live);

        // in the hold after the countdown, the aim dips down and right just before the release:
        // the shot's label and cause show once recording stops
        Motion shot = Motion.hold(3, -2).then(14.92, 3, -2, 0.03).then(15.0, 2.6, -1.6, 0.03)
                .then(15.005, 2.3, -1.4, 9).then(15.015, 1, -1, 9).then(15.03, -2, 1, 0.2).then(15.5, -4, 2, 0.03);
        sensor.move(shot);
        idle(17000);
        assertFalse(DataController.getInstance().recording);
        assertEquals(1, DataController.getInstance().currentSession.getShots().size());
        assertEquals(app.getString(R.string.problem_down_right), text(R.id.problemBtn));
        assertEquals(app.getString(R.string.cause_down), text(R.id.problemBtn2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.problemBtn2).getVisibility());

        // tapping the problem opens its description, which links the vertical part of it
        activity.findViewById(R.id.problemBtn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DescriptionActivity.class.getName(), intent.getComponent().getClassName());
        DescriptionActivity description = Robolectric.buildActivity(DescriptionActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.problem_down_right),
                ((TextView) description.findViewById(R.id.label_problem)).getText().toString());
        assertEquals(app.getString(R.string.cause_down),
                ((TextView) description.findViewById(R.id.problem_long)).getText().toString());
        TextView secondary = description.findViewById(R.id.secondary_problem);
        assertEquals(app.getString(R.string.problem_down), secondary.getText().toString());
        secondary.performClick();
        assertEquals(app.getString(R.string.problem_down),
                shadowOf(description).getNextStartedActivity().getStringExtra("problem"));

        // a good-shot label opens nothing
        ((TextView) activity.findViewById(R.id.problemBtn)).setText(R.string.GREAT_SHOT);
        activity.findViewById(R.id.problemBtn).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void liveHeatMapHoldsForItsTimeAndScoresTheTraceOfTheMotion() {
        startAndConnect();
        assertTrue(DataController.getInstance().recording);
        // still through the ten-second countdown and into the ten-second hold, then the aim wanders
        // every quarter second
        Motion aim = Motion.hold(3, -2);
        for (int k = 48; k < 120; k++) aim.then(k * 0.25, 3 + k % 2, -2 + k % 2 * 0.5, 0);
        sensor.move(aim);
        idle(14000);
        assertTrue(DataController.getInstance().recording);
        idle(6000);
        assertFalse(DataController.getInstance().recording);
        Shot shot = DataController.getInstance().currentSession.getLastShot();
        assertEquals(1, DataController.getInstance().currentSession.getShots().size());
        // the shot's trace, the last second of the hold, follows the aim: a degree up and down, half
        // a degree left and right
        assertEquals(1, Collections.max(shot.pitches) - Collections.min(shot.pitches), 0.1);
        assertEquals(0.5, Collections.max(shot.yaws) - Collections.min(shot.yaws), 0.1);
        assertNotEquals("--", text(R.id.label_score2));
        assertNotEquals("--", text(R.id.label_score4));
    }

    @Test
    public void backOnTheSelectTabStopsRecordingFirst() {
        startAndConnect();
        activity.onBackPressed();
        assertFalse(DataController.getInstance().recording);
        assertFalse(activity.isFinishing());
        assertNotNull(find(activity.getSupportFragmentManager(), LiveHeatMapFragment.class));
    }
}

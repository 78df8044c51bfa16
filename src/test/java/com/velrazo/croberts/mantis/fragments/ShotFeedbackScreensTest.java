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

import java.util.ArrayList;
import java.util.Arrays;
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

        // a shot that went down and right: its label and cause show once recording stops
        Shot shot = Shot.create(1);
        shot.score = 60;
        shot.problemType = 7;
        shot.problemString = app.getString(R.string.problem_down_right);
        shot.pitches = new ArrayList<>(Arrays.asList(0f, -0.01f, -0.02f));
        shot.yaws = new ArrayList<>(Arrays.asList(0f, 0.01f, 0.02f));
        DataController.getInstance().setSession(shot);
        idle(100);
        assertFalse(DataController.getInstance().recording);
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

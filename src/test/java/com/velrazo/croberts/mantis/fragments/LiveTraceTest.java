package com.velrazo.croberts.mantis.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.velrazo.croberts.mantis.TestApp.find;
import static com.velrazo.croberts.mantis.TestApp.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;

import com.velrazo.croberts.mantis.TestApp;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.customviews.AbsPitchCompass;
import com.velrazo.croberts.mantis.customviews.AbsRollMeter;
import com.velrazo.croberts.mantis.customviews.LiveTraceView;
import com.velrazo.croberts.mantis.stubs.StandInSensor;
import com.velrazo.croberts.mantis.stubs.StandInSensor.Motion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The live trace, from the app's start with the stand-in sensor and the firearm screens turned on
 * from the menu: a long press on the select tab opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTraceTest {
    private Application app;
    private MainActivity activity;
    private StandInSensor sensor;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** A two-finger press held for 1.3 s, then lifted. */
    private static void twoFingerPress(View root) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        View.OnTouchListener touch = shadowOf(root).getOnTouchListener();
        touch.onTouch(root, MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle(1300);
        touch.onTouch(root, MotionEvent.obtain(0, 1300, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void samplesReachTheTraceAndMetersAndAHiddenControlReachesTheSensor() {
        sensor = new StandInSensor(app, "MantisX10", "00:11:22:33:44:55", "X10", -50);
        sensor.move(Motion.hold(3, -2).then(1, 4, -1, 0).then(2, 2, -3, 0));
        activity = TestApp.startAndConnect(sensor).get();

        activity.findViewById(R.id.screen_container).performLongClick();
        LiveTraceFragment trace = (LiveTraceFragment) find(activity.getSupportFragmentManager(), LiveTraceFragment.class);
        assertNotNull(trace);
        AbsPitchCompass compass = activity.findViewById(R.id.absPitchCompass);
        AbsRollMeter roll = activity.findViewById(R.id.absRollMeter);
        compass.pitch = Float.NaN;
        roll.roll = Float.NaN;
        idle(1500);
        // the pipe fills no absolute angles, so the meters read 0 from every point
        assertEquals(0f, compass.pitch, 0f);
        assertEquals(0f, roll.roll, 0f);
        List<?> points = ((LiveTraceView) activity.findViewById(R.id.traceView)).points;
        assertTrue(points.size() > 10);
        // the first block counts the packets sent before the screen opened; the next one lost none
        assertEquals("0", trace.tickerViews.get(1).getText().toString());

        // the first long press shows the meters, the second the firmware controls
        View root = trace.getView();
        twoFingerPress(root);
        assertEquals(View.VISIBLE, roll.getVisibility());
        twoFingerPress(root);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.firmwareControls).getVisibility());
        assertEquals(View.GONE, roll.getVisibility());
        activity.findViewById(R.id.i_packets).performClick();
        idle(500);
        List<Integer> modes = sensor.writesTo(StandInSensor.PACKET_MODE);
        assertEquals(Integer.valueOf(6), modes.get(modes.size() - 1));
    }
}

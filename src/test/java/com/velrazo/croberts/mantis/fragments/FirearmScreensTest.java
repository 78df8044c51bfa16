package com.velrazo.croberts.mantis.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velrazo.croberts.mantis.TestApp.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.TestApp;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.ble.DataPipe;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.stubs.StandInSensor;
import com.velrazo.croberts.mantis.stubs.StandInSensor.Motion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/**
 * The firearm training screens after the first two (shot feedback, live heat map), from the app's
 * start with the stand-in sensor: the menu's firearm screens entry adds the select tab.
 */
@RunWith(RobolectricTestRunner.class)
public class FirearmScreensTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private StandInSensor sensor;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private Fragment find(Class<?> type) {
        return TestApp.find(activity.getSupportFragmentManager(), type);
    }

    /** Starts the app, taps the sensor the connect screen finds, and waits until it is ready. */
    private void startAndConnect() {
        sensor = new StandInSensor(app, "MantisX10", "00:11:22:33:44:53", "X10", -50);
        sensor.move(Motion.hold(3, -2));
        controller = TestApp.startAndConnect(sensor);
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void holsterDrawTimesTheDrawFromTheBeepAndShowsIt() throws Exception {
        startAndConnect();
        // the holster draw, second in the drill library, starts the E stream the holster timer reads
        TestApp.pickDrill(controller, 1);
        assertNotNull(find(HolsterDrawFragment.class));
        assertNotNull(find(HolsterListFragment.class));

        // the firearm rests in the holster (1 g along Y): the meter fills, then stand by
        idle(1500);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.holster_meter)).getProgress());
        assertEquals(app.getString(R.string.holster_stand_by), text(R.id.ready_label));
        assertTrue(DataPipe.getInstance().isPaused());

        // after the random delay the beep frees the pipe; a shot ends the timed draw
        idle(5600);
        assertFalse(DataPipe.getInstance().isPaused());
        sensor.move(TestApp.release());
        idle(2900);
        assertEquals(1, DataController.getInstance().currentSession.getShots().size());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        String split = text(R.id.label_split);
        assertTrue(split, split.matches("\\d+\\.\\d\\d s"));
        // and the cycle starts again: still holstered, so straight to stand by
        assertEquals(app.getString(R.string.holster_stand_by), text(R.id.ready_label));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ready_overlay).getVisibility());

        // a second timed draw: the list numbers the shots and selects the newest
        sensor.move(Motion.hold(3, -2));
        idle(5600);
        sensor.move(TestApp.release());
        idle(2900);
        assertEquals(2, DataController.getInstance().currentSession.getShots().size());
        RecyclerView list = activity.findViewById(R.id.list_shots);
        list.measure(0, 0);
        list.layout(0, 0, 500, 500);
        assertEquals(2, list.getChildCount());
        TextView first = list.getChildAt(0).findViewById(R.id.shot_number);
        TextView second = list.getChildAt(1).findViewById(R.id.shot_number);
        assertEquals("1", first.getText().toString());
        assertEquals("2", second.getText().toString());
        assertNull(first.getBackground());
        assertNotNull(second.getBackground());

        // tapping a number moves the selection to it
        list.getChildAt(0).performClick();
        idle(10);
        list.measure(0, 0);
        list.layout(0, 0, 500, 500);
        assertNotNull(((TextView) list.getChildAt(0).findViewById(R.id.shot_number)).getBackground());
        assertNull(((TextView) list.getChildAt(1).findViewById(R.id.shot_number)).getBackground());

        // the live trace takes the screen: the holster draw's three players are released
        Fragment draw = find(HolsterDrawFragment.class);
        activity.findViewById(R.id.screen_container).performLongClick();
        for (String player : new String[] {"beepPlayer", "lowBeepPlayer", "tripleBeepPlayer"}) {
            Field field = HolsterDrawFragment.class.getDeclaredField(player);
            field.setAccessible(true);
            assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) field.get(draw)).getState());
        }
    }
}

package com.velrazo.croberts.mantis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velrazo.croberts.mantis.activities.DrillLibrariesActivity;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.stubs.StandInSensor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.velrazo.croberts.mantis.archerytrace.ArcheryController;
import com.velrazo.croberts.mantis.ble.BleDevice;
import com.velrazo.croberts.mantis.ble.BluetoothRegulator;
import com.velrazo.croberts.mantis.ble.Calibrator;
import com.velrazo.croberts.mantis.ble.ControllerFactory;
import com.velrazo.croberts.mantis.ble.DataPipe;
import com.velrazo.croberts.mantis.ble.DataPipeV2;
import com.velrazo.croberts.mantis.ble.FileLogger;
import com.velrazo.croberts.mantis.ble.ModeController;
import com.velrazo.croberts.mantis.ble.ModeSelector;
import com.velrazo.croberts.mantis.ble.PacketCounter;
import com.velrazo.croberts.mantis.ble.SensorTracker;
import com.velrazo.croberts.mantis.heatmap.Account;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.Database;
import com.velrazo.croberts.mantis.heatmap.DeviceInfo;
import com.velrazo.croberts.mantis.heatmap.EventLogger;
import com.velrazo.croberts.mantis.heatmap.HeatMapController;
import com.velrazo.croberts.mantis.heatmap.ListenerHub;
import com.velrazo.croberts.mantis.heatmap.NavigationHandler;
import com.velrazo.croberts.mantis.heatmap.PacketHandler;
import com.velrazo.croberts.mantis.heatmap.RecordingState;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.model.holster.HolsterController;
import com.velrazo.croberts.mantis.settings.ScoreSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The app's singletons outlive a Robolectric test; each test that starts the app from scratch
 * drops them first, as a new process would.
 */
public class TestApp {

    public static void reset() throws Exception {
        for (Class<?> c : Arrays.asList(BluetoothRegulator.class, DataController.class, DataPipe.class,
                ControllerFactory.class, ModeController.class, DataPipeV2.class, Calibrator.class,
                PacketHandler.class, PacketCounter.class, SensorTracker.class, FileLogger.class,
                ModeSelector.class, EventLogger.class, AppSettings.class, ScoreSettings.class,
                HolsterController.class, RecordingState.class, BleDevice.class, Database.class,
                ArcheryController.class, NavigationHandler.class, HeatMapController.class, ListenerHub.class)) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field loaded = AppSettings.class.getDeclaredField("preferencesLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        DeviceInfo.reset();
    }

    /** Closes the database singleton bound to this test's files, so no other test sees it. */
    public static void closeDatabase() throws Exception {
        Field instance = Database.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Database db = (Database) instance.get(null);
        if (db != null) db.close();
        instance.set(null, null);
    }

    /**
     * A shot as the sensor pipeline makes it: samples flat at 0 except the one before the shot,
     * which moves by (pitch, yaw), then process() scores and classifies it.
     */
    public static Shot detectedShot(float pitch, float yaw) {
        int gunType = AppSettings.getDebugLog().getGunType();
        Shot shot = Shot.create(gunType);
        shot.sampleRate = 100;
        shot.shotIndex = 100;
        shot.pitches = new ArrayList<>();
        shot.yaws = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            shot.pitches.add(i == 99 ? pitch : 0f);
            shot.yaws.add(i == 99 ? yaw : 0f);
        }
        if (!shot.process(gunType, true)) throw new AssertionError("shot not processed");
        shot.timeStamp = new Date(1700000000000L);
        return shot;
    }

    /** A steady aim with a little shake, then the release: a sharp push and the bow jumping away. */
    public static StandInSensor.Motion release() {
        StandInSensor.Motion shot = StandInSensor.Motion.hold(3, -2);
        for (int k = 1; k < 40; k++) shot.then(k * 0.05, 3, -2, k % 2 == 0 ? 0.02 : 0.05);
        return shot.then(2.0, 3, -2, 0.03).then(2.005, 3.3, -1.8, 9).then(2.015, 5, -1, 9)
                .then(2.03, 8, 1, 0.2).then(2.5, 10, 2, 0.03);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** OkHttp answers on its own threads; main-thread posts run as the looper idles. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Signs in through Account.login and returns "signed in" or the error it reports. */
    public static String login(String username, String password) throws InterruptedException {
        final AtomicReference<String> outcome = new AtomicReference<>();
        Account.login(RuntimeEnvironment.getApplication(), username, password, new Account.LoginCallback() {
            @Override
            public void onSuccess() {
                outcome.set("signed in");
            }

            @Override
            public void onError(String error) {
                outcome.set(error);
            }
        });
        waitFor(() -> outcome.get() != null);
        return outcome.get();
    }

    /** The first fragment of the given type anywhere below the manager. */
    public static Fragment find(FragmentManager manager, Class<?> type) {
        for (Fragment child : manager.getFragments()) {
            if (type.isInstance(child)) return child;
            Fragment found = find(child.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Picks a drill in the drill library opened from the menu, and comes back to the app. */
    public static void pickDrill(ActivityController<MainActivity> controller, int position) {
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_drills));
        controller.pause();
        Intent library = shadowOf(controller.get()).getNextStartedActivity();
        ListView drills = Robolectric.buildActivity(DrillLibrariesActivity.class, library).setup().get().findViewById(R.id.drills);
        drills.performItemClick(null, position, position);
        controller.resume();
        idle(100);
    }

    /**
     * Starts the app with the sensor switched on nearby, turns the firearm screens on from the
     * menu and connects the sensor.
     */
    public static ActivityController<MainActivity> startAndConnect(StandInSensor sensor) {
        // the holster draw's sounds play for a tenth of a second on the host's media player
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RoboMenu menu = new RoboMenu(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        controller.get().onOptionsItemSelected(menu.findItem(R.id.menu_firearms));
        connect(controller.get(), sensor);
        return controller;
    }

    /** Lets the connect screen find the sensor switched on nearby, taps it and waits until it is ready. */
    public static void connect(MainActivity activity, StandInSensor sensor) {
        idle(100);
        for (int i = 0; i < 3; i++) {
            sensor.advertise();
            idle(100);
        }
        idle(1500);
        ((LinearLayout) activity.findViewById(R.id.device_list)).getChildAt(0).performClick();
        idle(2000);
    }
}

package com.velrazo.croberts.mantis.activities;

import static com.velrazo.croberts.mantis.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DFUService;
import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.TestApp;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.ble.BleDevice;
import com.velrazo.croberts.mantis.ble.BluetoothRegulator;
import com.velrazo.croberts.mantis.heatmap.RecordingState;
import com.velrazo.croberts.mantis.stubs.DfuStandIn;
import com.velrazo.croberts.mantis.stubs.StandInSensor;
import com.velrazo.croberts.mantis.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * Each controller made by start; tearDown takes every one through pause, stop and destroy, in
     * that lifecycle order.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Set by startAndConnect; openConfirmation and the first test read started activities from it,
     * so startAndConnect must run first.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // The DataController singleton needs a context for the code that goes through it during
        // the test.
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        // Stops any recording before the disconnect, then clears the regulator's device and the
        // current BleDevice so the next test connects from nothing.
        DataController.getInstance().stopRecording();
        BluetoothRegulator.getInstance().disconnect();
        BluetoothRegulator.getInstance().device = null;
        BleDevice.setCurrent(null);
        // Clearing the preferences also drops combined_arms_enabled, so each test starts with no
        // update pending.
        AppPreferences.getPreferences().edit().clear().commit();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume; the controller is kept
        // before the activity is returned, so tearDown can reach it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** The app's start with an X10 sensor picked from the connect screen's list. */
    private BluetoothGatt startAndConnect() {
        // The address here is the one the DFU service intent and the error broadcast are checked
        // against.
        StandInSensor sensor = new StandInSensor(RuntimeEnvironment.getApplication(), "Mantis X10", "00:11:22:33:AA:BB", "X10", -40);
        main = start(MainActivity.class, null);
        // Runs whatever MainActivity posted while starting, before the connect begins.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(BluetoothRegulator.getInstance().connectProfile(new BleDevice(sensor.getDevice(), -40, "X10")));
        // the sensor calibrates and is ready
        idle(2500);
        // Returned so tests can later check that this exact gatt was closed or replaced.
        return BluetoothRegulator.getInstance().getGatt();
    }

    /** The device asks for the update: the confirmation screen TrainManagerFragment opens. */
    private FirmwareUpdateActivity openConfirmation() {
        // The first test shows that without this flag a ready device opens nothing, so setting it
        // is what makes the device need an update.
        AppPreferences.putBoolean("combined_arms_enabled", true);
        RecordingState.getInstance().notifyDeviceReady(DataController.getInstance().currentSession);
        // The confirmation opens one second after the ready notice, as the first test pins down to
        // the millisecond.
        idle(1000);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FirmwareUpdateActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric only records started intents, so the confirmation screen is launched by hand
        // from the intent MainActivity sent.
        return start(FirmwareUpdateActivity.class, next);
    }

    /** The confirm button starts the update screen for request 1. */
    private ShadowActivity.IntentForResult confirm(FirmwareUpdateActivity confirmation) {
        confirmation.findViewById(R.id.button_confirm).performClick();
        ShadowActivity.IntentForResult started = shadowOf(confirmation).getNextStartedActivityForResult();
        // The update screen must be started for a result: confirmation's own finish depends on
        // what comes back.
        assertEquals(DFUActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        return started;
    }

    @Test
    public void confirmationOpensOneSecondAfterADeviceThatNeedsAnUpdateAndCancelDisconnects() {
        BluetoothGatt gatt = startAndConnect();

        // A device that needs no update: nothing opens.
        RecordingState.getInstance().notifyDeviceReady(DataController.getInstance().currentSession);
        idle(1000);
        // combined_arms_enabled is not set yet, so this ready notice opens nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        AppPreferences.putBoolean("combined_arms_enabled", true);
        RecordingState.getInstance().notifyDeviceReady(DataController.getInstance().currentSession);
        idle(999);
        assertNull(shadowOf(main).getNextStartedActivity());
        idle(1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FirmwareUpdateActivity.class.getName(), next.getComponent().getClassName());

        FirmwareUpdateActivity confirmation = start(FirmwareUpdateActivity.class, next);
        confirmation.findViewById(R.id.button_cancel).performClick();
        // Cancel finishes the confirmation at once; closing the link follows only after the 300 ms
        // below.
        assertTrue(confirmation.isFinishing());
        // The recording that the ready sensor started is stopped first, then the disconnect is
        // retried 300 ms later.
        idle(300);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(BluetoothRegulator.getInstance().getGatt());

        // Train tab left within that second: nothing opens
        RecordingState.getInstance().notifyDeviceReady(DataController.getInstance().currentSession);
        // The flag is still set, so only the tab change inside the second keeps the confirmation
        // from opening.
        main.onTabSelected(2);
        idle(1000);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void onlyACompletedUpdateKeepsTheConnection() {
        BluetoothGatt gatt = startAndConnect();

        FirmwareUpdateActivity done = openConfirmation();
        ShadowActivity.IntentForResult started = confirm(done);
        // RESULT_OK for the update request finishes the confirmation, and 300 ms later the gatt is
        // still open.
        shadowOf(done).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(done.isFinishing());
        idle(300);
        assertFalse(shadowOf(gatt).isClosed());

        // A second round on the same connection: a cancelled update closes the gatt and leaves the
        // regulator with none.
        FirmwareUpdateActivity left = openConfirmation();
        started = confirm(left);
        shadowOf(left).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(left.isFinishing());
        idle(300);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(BluetoothRegulator.getInstance().getGatt());
    }

    @Test
    public void updateShowsItsProgressReconnectsAndFinishesOk() {
        BluetoothGatt gatt = startAndConnect();
        // The DFU screen is built from the intent the confirm click produced, since Robolectric
        // does not launch it itself.
        DFUActivity dfu = start(DFUActivity.class, confirm(openConfirmation()).intent);

        // The library's service is started for the X10 package on the connected sensor, and the
        // sensor is dropped and reconnected 300 ms later.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DFUService.class.getName(), service.getComponent().getClassName());
        assertEquals("00:11:22:33:AA:BB", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(R.raw.x10_dfu_package, service.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
        idle(300);
        assertTrue(shadowOf(gatt).isClosed());
        // Reconnecting yields a new, non-null gatt that differs from the one just closed.
        assertNotNull(BluetoothRegulator.getInstance().getGatt());
        assertNotSame(gatt, BluetoothRegulator.getInstance().getGatt());

        DfuStandIn sensor = new DfuStandIn(dfu, service);
        ProgressBar bar = dfu.findViewById(R.id.progress_bar);
        TextView subtitle = dfu.findViewById(R.id.subtitle_field);

        sensor.connecting();
        idle(10);
        // Before any percentage arrives, the bar is indeterminate.
        assertTrue(bar.isIndeterminate());

        // A second enable-DFU report reconnects the sensor 500 ms after dropping it.
        sensor.enablingDfuMode();
        idle(10);
        // After the first enable-DFU report, the link is still up.
        assertNotNull(BluetoothRegulator.getInstance().getGatt());
        sensor.enablingDfuMode();
        idle(10);
        assertNull(BluetoothRegulator.getInstance().getGatt());
        idle(500);
        assertNotNull(BluetoothRegulator.getInstance().getGatt());

        // Paired by index: percentage 1 shows dfu_update_2, 16 shows dfu_update_3, and so on up to
        // 99 with dfu_update_9.
        int[] percents = {1, 16, 32, 48, 55, 70, 85, 99};
        int[] texts = {R.string.dfu_update_2, R.string.dfu_update_3, R.string.dfu_update_4, R.string.dfu_update_5,
                R.string.dfu_update_6, R.string.dfu_update_7, R.string.dfu_update_8, R.string.dfu_update_9};
        for (int i = 0; i < percents.length; i++) {
            sensor.progress(percents[i]);
            idle(1100);
            // Once a percentage has arrived, the bar leaves indeterminate mode and shows it.
            assertFalse(bar.isIndeterminate());
            assertEquals(percents[i], bar.getProgress());
            assertEquals(dfu.getString(texts[i]), subtitle.getText().toString());

            // A percentage the code does not name moves the bar only.
            sensor.progress(percents[i] + 1);
            idle(1100);
            assertEquals(percents[i] + 1, bar.getProgress());
            assertEquals(dfu.getString(texts[i]), subtitle.getText().toString());
        }

        // Completion drops the sensor, then 5 s later reconnects it and leaves with RESULT_OK.
        sensor.completed();
        // a recording sensor is dropped once the recording has stopped, 300 ms later
        idle(400);
        assertNull(BluetoothRegulator.getInstance().getGatt());
        assertFalse(dfu.isFinishing());
        // Now 5100 ms after completion: past the 5 s, so the sensor is back and the screen has
        // finished.
        idle(4700);
        assertNotNull(BluetoothRegulator.getInstance().getGatt());
        assertTrue(dfu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dfu).getResultCode());
    }

    @Test
    public void anUpdateErrorIsShownAndLeavesTheUpdateCancelled() {
        startAndConnect();
        DFUActivity dfu = start(DFUActivity.class, confirm(openConfirmation()).intent);
        Intent error = new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "00:11:22:33:AA:BB")
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER);
        LocalBroadcastManager.getInstance(dfu).sendBroadcast(error);
        idle(10);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Update failed: "));
        assertTrue(dfu.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dfu).getResultCode());
    }

    @Test
    public void backLeavesTheUpdateOnlyOnASecondPressOneToSixSecondsAfterTheFirst() {
        startAndConnect();
        DFUActivity dfu = start(DFUActivity.class, confirm(openConfirmation()).intent);

        // The first press only arms the leave and shows the toast.
        dfu.onBackPressed();
        assertEquals("Press back button again to leave update", ShadowToast.getTextOfLatestToast());
        idle(500);
        // 500 ms is under the one-second minimum, so this press does not leave.
        dfu.onBackPressed();
        assertFalse(dfu.isFinishing());

        // After 6 s the first press is forgotten: the next press only arms again.
        idle(5600);
        dfu.onBackPressed();
        assertFalse(dfu.isFinishing());
        // Exactly 1000 ms after the arming press is enough: the screen finishes with
        // RESULT_CANCELED.
        idle(1000);
        dfu.onBackPressed();
        assertTrue(dfu.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dfu).getResultCode());
    }
}

package com.velrazo.croberts.mantis.ble;

import static com.velrazo.croberts.mantis.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.TestApp;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.DeviceInfo;
import com.velrazo.croberts.mantis.heatmap.Drill;
import com.velrazo.croberts.mantis.heatmap.EventLogger;
import com.velrazo.croberts.mantis.heatmap.PacketHandler;
import com.velrazo.croberts.mantis.heatmap.RecordingState;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.model.holster.HolsterController;
import com.velrazo.croberts.mantis.settings.ScoreSettings;
import com.velrazo.croberts.mantis.stubs.StandInSensor;
import com.velrazo.croberts.mantis.stubs.StandInSensor.Motion;
import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sensor jobs, each driven through the real ble classes with the stand-in sensor on the other
 * side of the shadowed radio.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    private Application app;
    /**
     * One log, in arrival order, for broadcasts and listener callbacks; a test clears it when it
     * needs a fresh count.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestApp.reset();

        app = RuntimeEnvironment.getApplication();
        DataController.getInstance().context = app;
        // As the Train tab does.
        DataController.getInstance().setDrill(Drill.find(0));
        for (String action : new String[]{"updateForRecoil", "all0s"}) {
            // One receiver per action; each appends only the action name.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    events.add(intent.getAction());
                }
            }, new IntentFilter(action));
        }
    }

    private StandInSensor sensor(String name, String address, String model, int rssi) {
        return new StandInSensor(app, name, address, model, rssi);
    }

    /** What the connect screen does: init the scanner, listen, scan, connect to the first find. */
    private ArrayList<BleDevice> scan(StandInSensor... sensors) {
        BluetoothRegulator regulator = BluetoothRegulator.getInstance();
        final ArrayList<BleDevice> found = new ArrayList<>();
        // The scanner is initialised with the system BluetoothManager before its listener is set
        // and the scan starts.
        regulator.getScanner().init((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE));
        regulator.getScanner().setScanListener(new BleScanner.ScanListener() {
            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onDevicesUpdated(ArrayList<BleDevice> devices) {
                // Each update replaces the whole list, so found holds the latest list and
                // "devices" counts the updates.
                found.clear();
                found.addAll(devices);
                events.add("devices");
            }
        });
        regulator.startScan();
        // Three advertising rounds 100 ms apart, then 1500 ms more: 1800 ms in all before the list
        // is returned.
        for (int i = 0; i < 3; i++) {
            for (StandInSensor s : sensors) s.advertise();
            idle(100);
        }
        idle(1500);
        return found;
    }

    private void connect(StandInSensor sensor) {
        BluetoothRegulator regulator = BluetoothRegulator.getInstance();
        // Replaces any listener from an earlier connect in the same test.
        regulator.setConnectionListener(new BluetoothRegulator.ConnectionListener() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        });
        BleDevice chosen = null;
        for (BleDevice device : scan(sensor)) {
            // Picked by address among the finds; chosen stays null if the sensor was not found.
            if (device.getAddress().equals(sensor.getDevice().getAddress())) chosen = device;
        }
        assertTrue(regulator.connectProfile(chosen));
        // Time for the connection, the sensor reads and the subscriptions that the tests then
        // check.
        idle(2000);
    }

    @Test
    public void scanFindsEachSensorOnceStrongestFirst() {
        StandInSensor near = sensor("MantisX2-near", "00:11:22:33:44:01", "X2", -40);
        StandInSensor far = sensor("mantis-far", "00:11:22:33:44:02", "X10", -80);
        StandInSensor other = sensor("Headphones", "00:11:22:33:44:03", "X2", -30);
        StandInSensor mid = sensor("MANTIS-V1", "00:11:22:33:44:04", "V1", -60);

        // Headphones is the strongest at -30 but is left out. The three mantis names, in mixed
        // case, are kept and ordered -40, -60, -80.
        ArrayList<BleDevice> found = scan(far, other, mid, near);

        // All three advertising rounds end in a single list update.
        assertEquals(1, events.stream().filter("devices"::equals).count());
        assertEquals(3, found.size());
        assertEquals(near.getDevice().getAddress(), found.get(0).getAddress());
        assertEquals(mid.getDevice().getAddress(), found.get(1).getAddress());
        assertEquals(far.getDevice().getAddress(), found.get(2).getAddress());
        // The model comes from the advertisement.
        assertEquals("X2", found.get(0).getModel());
        assertEquals("V1", found.get(1).getModel());
        assertEquals("X10", found.get(2).getModel());
    }

    @Test
    public void connectReadsTheSensorSubscribesAndDisconnects() {
        StandInSensor sensor = sensor("MantisX2", "00:11:22:33:44:05", "X2", -50);
        connect(sensor);

        BluetoothRegulator regulator = BluetoothRegulator.getInstance();
        assertTrue(events.contains("connected"));
        assertTrue(regulator.isConnected());
        // An X2 connection sets the data mode name to H.
        assertEquals("H", DataController.getInstance().getModeName());
        assertEquals("X2", DeviceInfo.getInstance().getModelNumber());
        assertEquals(4, DeviceInfo.getInstance().getRevision());
        assertEquals(sensor.serialNumber, AppSettings.getInstance().getSerialNumber());
        // 90 % on the sensor reads as 89 on the app's curve.
        assertEquals(89, regulator.batteryPercent);
        assertTrue(sensor.isSubscribed(StandInSensor.CALIBRATION));
        assertTrue(sensor.isSubscribed(StandInSensor.DATA));
        assertTrue(regulator.isDataStreamStarted());

        regulator.disconnect();
        // Once: the data watchdog armed while streaming does not disconnect again.
        idle(6100);
        assertEquals(1, events.stream().filter("disconnected"::equals).count());
        assertFalse(regulator.isConnected());
        assertFalse(sensor.isConnected());
        // The battery reading goes back to -1 on disconnect.
        assertEquals(-1, regulator.batteryPercent);

        // Connected again, a sensor that stops sending is dropped by the watchdog.
        events.clear();
        // Reconnects straight from the device, without scanning.
        assertTrue(regulator.connect(sensor.getDevice()));
        idle(2000);
        assertTrue(regulator.isConnected());
        sensor.goSilent();
        // 7000 ms of silence is enough for the watchdog to drop the link on both sides.
        idle(7000);
        assertFalse(sensor.isConnected());
        assertFalse(regulator.isConnected());
        assertTrue(events.contains("disconnected"));
    }

    @Test
    public void aSensorThatFailsToConnectLeavesTheNextOneFree() {
        StandInSensor first = sensor("MantisX2", "00:11:22:33:44:0F", "X2", -50);
        // Silenced before connecting, so this sensor never sends data.
        first.goSilent();
        connect(first);
        // The link drops before any data, and again on the retry.
        for (int i = 0; i < 2; i++) {
            BluetoothRegulator.getInstance().getGatt().disconnect();
            idle(500);
        }
        assertTrue(events.contains("disconnected"));

        // The same name and model on a new address; it must connect and stream although the first
        // attempt failed.
        StandInSensor second = sensor("MantisX2", "00:11:22:33:44:10", "X2", -50);
        connect(second);
        assertTrue(second.isConnected());
        assertTrue(BluetoothRegulator.getInstance().isDataStreamStarted());
    }

    @Test
    public void calibratesInTheSensorThenInSoftware() {
        StandInSensor sensor = sensor("MantisX2", "00:11:22:33:44:06", "X2", -50);
        // Gyro biases the calibration has to remove; hold(2, 1) keeps the sensor still.
        sensor.biasPitch = 0.5;
        sensor.biasYaw = -0.3;
        sensor.move(Motion.hold(2, 1));
        final List<Integer> progress = new ArrayList<>();
        Calibrator.getInstance().setListener(new Calibrator.CalibratorListener() {
            @Override
            public void onReset() {
                events.add("reset");
            }

            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }

            @Override
            public void onCalibrated() {
                events.add("calibrated");
            }
        });

        connect(sensor);

        // Handshake: the reset reached the sensor, its "calibrated" notice restarted the stream.
        assertEquals(Arrays.asList(1), sensor.writesTo(StandInSensor.CALIBRATION));
        assertTrue(sensor.isCalibrated());
        assertTrue(BluetoothRegulator.getInstance().isHardwareCalibrated());
        assertEquals(Arrays.asList(5, 5), sensor.writesTo(StandInSensor.PACKET_MODE));
        // Software: 250 still samples after it; the gyro's offset is then taken off.
        assertTrue(events.contains("calibrated"));
        assertTrue(Calibrator.getInstance().isCalibrated());
        // The progress reports must reach 100, or end at 96 or above.
        assertTrue(progress.contains(100) || progress.get(progress.size() - 1) >= 96);

        DataController.getInstance().startRecording();
        idle(1000);
        ArrayList<Float> pitch = DataPipe.getInstance().getCumX();
        // Over 1000 ms of recording, more than 300 cumulative pitch samples arrive. Despite the
        // 0.5 bias, the first and last differ by at most 0.02.
        assertTrue(pitch.size() > 300);
        assertEquals(0, pitch.get(pitch.size() - 1) - pitch.get(0), 0.02);
        DataController.getInstance().stopRecording();
    }

    @Test
    public void archerTrackCalibratesWhenAutoCalibrationIsOff() {
        StandInSensor sensor = sensor("MantisX2", "00:11:22:33:44:07", "X2", -50);
        sensor.biasPitch = 0.5;
        sensor.move(Motion.hold(0, 0));
        // As the live trace screen does.
        Calibrator.getInstance().autoCalibrate = false;
        connect(sensor);
        // Some 450 still samples since the sensor calibrated: past the short track's 250.
        assertFalse(Calibrator.getInstance().isCalibrated());
        idle(1000);
        // Another 1000 ms of still samples completes the archery calibration, and the log records
        // it.
        assertTrue(Calibrator.getInstance().isCalibrated());
        assertTrue(Calibrator.getInstance().getLog().contains("# Archery Calibrated!"));
    }

    private List<double[]> recordRows(StandInSensor sensor, Motion motion, long ms) throws Exception {
        // Data logging is turned on, and the log folder is emptied so the only file in it is this
        // recording's.
        AppPreferences.putBoolean("SEND_DATA_ENABLED", true);
        File dir = new File(app.getCacheDir(), "MantisxLogFiles");
        if (dir.exists()) for (File f : dir.listFiles()) f.delete();
        DataController.getInstance().startRecording();
        sensor.move(motion);
        idle(ms);
        DataController.getInstance().stopRecording();
        // The logger is closed before the file is read.
        FileLogger.getInstance().close();
        List<double[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dir.listFiles()[0].toPath())) {
            // Rows only; the pause marks are text.
            if (line.isEmpty() || !Character.isDigit(line.charAt(line.length() - 1))) continue;
            // Columns are split on a comma and a space and read as doubles.
            String[] parts = line.split(", ");
            double[] row = new double[parts.length];
            for (int i = 0; i < parts.length; i++) row[i] = Double.parseDouble(parts[i]);
            rows.add(row);
        }
        return rows;
    }

    /** A turn that speeds up (so no calibration takes it for an offset) and a rising push. */
    private static Motion sweep() {
        // Starts held at 10 and -5. Then 100 steps, each 10 ms apart: 10 + 20t², -5 + 8t² and 0.25
        // + t. At t = 0.5 that gives 15, -3 and 0.75.
        Motion m = Motion.hold(10, -5);
        for (int k = 1; k <= 100; k++) {
            double t = k * 0.01;
            m.then(t, 10 + 20 * t * t, -5 + 8 * t * t, 0.25 + t);
        }
        return m;
    }

    private static double[] expected(Motion m, double t, double dt) {
        // Takes the motion's values at t, then forward differences over dt for the first two.
        // Their slopes for the sweep are 40t and 16t, so at t = 0.5 the rates come to about 20 and
        // 8.
        double[] now = m.at(t), after = m.at(t + dt);
        return new double[]{now[0], now[1], now[2], (after[0] - now[0]) / dt, (after[1] - now[1]) / dt};
    }

    @Test
    public void decodesEachPacketFormat() throws Exception {
        Motion motion = sweep();

        // H, 400 a second: magnitude, gyro x, gyro z, yaw, pitch, sequence, flags.
        StandInSensor x2 = sensor("MantisX2", "00:11:22:33:44:08", "X2", -50);
        connect(x2);
        // 500 ms at 400 samples a second gives about 200 rows; the first 150 are checked.
        List<double[]> h = recordRows(x2, motion, 500);
        assertTrue(h.size() > 150);
        for (int i = 0; i < 150; i++) {
            double[] e = expected(motion, i / 400.0, 1 / 400.0);
            // i - i % 2 rounds odd indexes down, so rows 4 and 5 both expect the angles at sample
            // 4.
            double[] frame = expected(motion, (i - i % 2) / 400.0, 1 / 400.0);
            double[] row = h.get(i);
            assertEquals("magnitude " + i, e[2], row[0], 0.002);
            // The tolerance grows with the rate: 1 % of it plus 0.07.
            assertEquals("pitch rate " + i, e[3], row[1], 0.01 * Math.abs(e[3]) + 0.07);
            assertEquals("yaw rate " + i, e[4], row[2], 0.01 * Math.abs(e[4]) + 0.07);
            // The app turns yaw by 15 degrees for the bottom mount.
            assertEquals("yaw " + i, frame[1] - 15, row[3], 0.05);
            assertEquals("pitch " + i, frame[0], row[4], 0.1);
            assertEquals("flags " + i, 1, row[6], 0);
        }
        BluetoothRegulator.getInstance().disconnect();
        idle(500);

        // E, 200 a second, after the live screen asks an Elite for them: accel x, y, z, gyro x,
        // y, z, start number.
        StandInSensor x10 = sensor("MantisX10", "00:11:22:33:44:09", "X10", -50);
        connect(x10);
        // The E stream is asked for after connecting; 200 ms pass before recording starts.
        BluetoothRegulator.getInstance().startEPacketStream();
        idle(200);
        List<double[]> e6 = recordRows(x10, motion, 500);
        checkAxes(e6, motion, 200);
        BluetoothRegulator.getInstance().disconnect();
        idle(500);

        // V1 A-B-C chains, 100 a second.
        StandInSensor v1 = sensor("MantisV1", "00:11:22:33:44:0A", "V1", -50);
        connect(v1);
        List<double[]> a = recordRows(v1, motion, 500);
        checkAxes(a, motion, 100);
    }

    @Test
    public void firmware3SendsYawOverTheWholeTurn() throws Exception {
        StandInSensor sensor = sensor("MantisX2", "00:11:22:33:44:0E", "X2", -50);
        // Set before connecting, so the connection sees firmware 3.5.0.
        sensor.firmware = "3.5.0";
        connect(sensor);
        // -30 read over the whole turn, less the bottom mount's 15 degrees.
        assertEquals(-45, recordRows(sensor, Motion.hold(3, -30), 200).get(0)[3], 0.1);
    }

    /**
     * Checks the first rate / 4 rows, the first 250 ms; at 200 a second that is 50 rows. Accel y
     * must stay 1, and accel z and roll rate must stay 0.
     */
    private static void checkAxes(List<double[]> rows, Motion motion, int rate) {
        assertTrue(rows.size() > rate / 4);
        for (int i = 0; i < rate / 4; i++) {
            double[] e = expected(motion, i / (double) rate, 1.0 / rate);
            double[] row = rows.get(i);
            assertEquals("accel x " + i, e[2], row[0], 0.002);
            assertEquals("accel y " + i, 1, row[1], 0.001);
            assertEquals("accel z " + i, 0, row[2], 0.001);
            assertEquals("pitch rate " + i, e[3], row[3], 0.07);
            assertEquals("roll rate " + i, 0, row[4], 0.07);
            assertEquals("yaw rate " + i, e[4], row[5], 0.07);
        }
    }

    @Test
    public void releaseMakesAShotWhileRecording() {
        StandInSensor sensor = sensor("MantisX2", "00:11:22:33:44:0B", "X2", -50);
        connect(sensor);
        DataController.getInstance().startRecording();
        sensor.move(TestApp.release());
        // No shot after 1900 ms of the release motion; one second later there is exactly one.
        idle(1900);
        assertEquals(0, DataController.getInstance().currentSession.getShots().size());
        idle(1000);

        assertEquals(1, DataController.getInstance().currentSession.getShots().size());
        assertNotNull(DataController.getInstance().lastShot);
        assertTrue(events.contains("updateForRecoil"));
        DataController.getInstance().stopRecording();

        // Recording started just before the release: the trace is what the pipe holds.
        DataController.getInstance().startRecording();
        sensor.move(Motion.hold(3, -2).then(0.5, 3, -2, 0.03).then(0.505, 3.3, -1.8, 9)
                .then(0.515, 5, -1, 9).then(0.53, 8, 1, 0.2).then(1, 10, 2, 0.03));
        idle(1000);
        Shot early = DataController.getInstance().currentSession.getShots().get(1);
        // The shot index sits 20 samples before the end of the shot's pitch trace.
        assertEquals(early.pitches.size() - 20, early.shotIndex);
        DataController.getInstance().stopRecording();

        // The live heat map forces a shot once its series is full, even on a take's first samples.
        DataController.getInstance().startRecording();
        DataPipe.getInstance().forceDetect = true;
        // With forceDetect on, a third shot appears within 500 ms, without any release motion.
        idle(500);
        assertEquals(3, DataController.getInstance().currentSession.getShots().size());
        DataController.getInstance().stopRecording();
    }

    @Test
    public void stillSensorRaisesAll0s() {
        StandInSensor sensor = sensor("MantisV1", "00:11:22:33:44:0C", "V1", -50);
        connect(sensor);
        assertEquals("V1", DataController.getInstance().getModeName());
        DataController.getInstance().startRecording();
        idle(500);
        assertFalse(events.contains("all0s"));

        // After zeros and 3000 ms, all0s has been raised, recording has stopped, and both sides
        // are disconnected.
        sensor.sendZeros();
        idle(3000);

        assertTrue(events.contains("all0s"));
        assertFalse(DataController.getInstance().recording);
        assertFalse(BluetoothRegulator.getInstance().isConnected());
        assertFalse(sensor.isConnected());
    }

    @Test
    public void mountAndStreamCommandsReachTheSensor() {
        StandInSensor sensor = sensor("MantisX10", "00:11:22:33:44:0D", "X10", -50);
        connect(sensor);
        BluetoothRegulator regulator = BluetoothRegulator.getInstance();
        AppSettings settings = AppSettings.getInstance();

        settings.setMountBackwards(true);
        idle(1000);
        settings.setMountLocation(AppConstants.MOUNT_RIGHT);
        idle(2000);
        // Bottom forward at connect, bottom backwards, then right backwards.
        assertEquals(Arrays.asList(0, 1, 7), sensor.writesTo(StandInSensor.MOUNT_LOCATION));

        regulator.startEPacketStream();
        idle(500);
        // The E stream writes packet mode 2 and sample rate 9; the H stream below writes 5 and 4.
        assertEquals(2, last(sensor.writesTo(StandInSensor.PACKET_MODE)));
        assertEquals(9, last(sensor.writesTo(StandInSensor.SAMPLE_RATE)));
        assertTrue(sensor.isSubscribed(StandInSensor.DATA));

        // Stopping the stream drops the data subscription.
        regulator.stopStreaming("test");
        idle(500);
        assertFalse(sensor.isSubscribed(StandInSensor.DATA));

        regulator.startHPacketStream();
        idle(500);
        assertEquals(5, last(sensor.writesTo(StandInSensor.PACKET_MODE)));
        assertEquals(4, last(sensor.writesTo(StandInSensor.SAMPLE_RATE)));
        assertTrue(sensor.isSubscribed(StandInSensor.DATA));

        // Writes that each fail to start once, now and then, are each retried.
        ShadowBluetoothGatt gatt = shadowOf(regulator.getGatt());
        // Each round makes the next write fail to start, waits until the last command shows the
        // write being started, then lets writes succeed. The final list holds each k exactly once
        // after the first three writes.
        for (int k = 0; k < 5; k++) {
            gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
            regulator.writeValue(k, regulator.mountLocationChar, "Mount " + k);
            String started = "PreLoad- Write, Mount Location Char, Mount " + k;
            while (!regulator.getLastCommand().contains(started)) idle(5);
            gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
            idle(500);
        }
        assertEquals(Arrays.asList(0, 1, 7, 0, 1, 2, 3, 4), sensor.writesTo(StandInSensor.MOUNT_LOCATION));
    }

    private static int last(List<Integer> list) {
        // Throws on an empty list; the callers only use it after writes have been made.
        return list.get(list.size() - 1);
    }
}

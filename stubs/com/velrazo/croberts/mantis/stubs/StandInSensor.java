package com.velrazo.croberts.mantis.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for the sensor device: the Bluetooth LE motion sensor mounted on the bow. The real
 * sensor is hardware and is not rebuilt here; this plays its side of the radio under Robolectric's
 * Bluetooth shadows, as the app's code reads it.
 *
 * It advertises a name and its model in the manufacturer data (company 0x0761), serves the GATT
 * table the app looks for, answers the reads (device information, battery) and hears the writes
 * (packet mode, sample rate, calibration reset, mount location, notification subscriptions), and
 * while the data characteristic is subscribed it streams notifications encoded from the motion
 * its caller gives (pitch and yaw in degrees, acceleration in g, over time), in the format of its
 * model and packet mode: 20-byte A/B/C packets for a "V1", 76-byte H packets, or 76-byte E packets
 * after the app selects them. It computes nothing the app is meant to compute.
 *
 * Time runs on the main looper: packets are posted every 30 ms (40 ms for V1), so a test moves
 * the sensor on with ShadowLooper.idleFor.
 */
public class StandInSensor {
    public static final int COMPANY_ID = 0x0761;
    private static final String BASE = "-204D-616E-7469-732054656368";
    public static final UUID SERVICE = UUID.fromString("6E400001" + BASE);
    public static final UUID DATA = UUID.fromString("6E400003" + BASE);
    public static final UUID PACKET_MODE = UUID.fromString("6E400005" + BASE);
    public static final UUID SAMPLE_RATE = UUID.fromString("6E400006" + BASE);
    public static final UUID CALIBRATION = UUID.fromString("6E40000A" + BASE);
    public static final UUID MOUNT_LOCATION = UUID.fromString("6E40000D" + BASE);
    public static final UUID V1_SERVICE = sig(0xFFE0);
    public static final UUID V1_DATA = sig(0xFFE1);
    public static final UUID CCCD = sig(0x2902);

    /** Full scale of the sensor's counts: accelerometer +-16 g, gyroscope +-2000 degrees/s. */
    public static final double COUNTS_PER_G = 32768 / 16.0;
    public static final double COUNTS_PER_DPS = 32768 / 2000.0;
    /** How long the sensor takes to calibrate itself after a reset (write 1 to 6E40000A). */
    public static final long CALIBRATION_MS = 500;

    public final String name;
    public final String model;
    public final int rssi;
    public String serialNumber = "MX0001234";
    /** From firmware 4 on the sensor sends yaw over +-90 degrees, before that over +-180. */
    public String firmware = "4.1.0";
    public String hardware = "B2";
    public int battery = 90;
    /** The gyroscope's zero-rate offset in degrees/s (pitch axis, yaw axis). */
    public double biasPitch = 0, biasYaw = 0;

    private final Context context;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, List<Integer>> writes = new HashMap<>();
    private final Set<UUID> subscribed = new HashSet<>();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean connected;
    private boolean calibrated = false;
    private boolean silent = false;
    private boolean zeros = false;
    private int packetMode = 5;
    private Motion motion = Motion.hold(0, 0);
    private double time = 0;
    private int sequence = 0;
    private int sampleCount = 0;

    /**
     * @param model "V1" advertises no model; "X2", "X3", "X7", "X8", "X10" or "D1" are advertised
     *              as manufacturer data.
     */
    public StandInSensor(Context context, String name, String address, String model, int rssi) {
        this.context = context;
        this.name = name;
        this.model = model;
        this.rssi = rssi;
        BluetoothAdapter adapter = adapter(context);
        // The phone's Bluetooth has to be on to reach the sensor at all.
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        buildGattTable();
    }

    private static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static UUID sig(int shortUuid) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", shortUuid));
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    // ---------------------------------------------------------------- advertising

    /**
     * Sends one advertisement: kept by the shadow scanner for scans started later, and delivered
     * to the scans running now (the shadow only replays stored results when a scan starts).
     */
    public void advertise() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        if (!"V1".equals(model)) {
            byte[] payload = model.getBytes(StandardCharsets.US_ASCII);
            out.write(payload.length + 3);
            out.write(0xFF);
            out.write(COMPANY_ID & 0xFF);
            out.write(COMPANY_ID >> 8);
            out.write(payload, 0, payload.length);
        }
        ScanRecord record = ScanRecord.parseFromBytes(out.toByteArray());
        ScanResult result = new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter(context).getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    // ---------------------------------------------------------------- GATT table

    private void buildGattTable() {
        if ("V1".equals(model)) {
            BluetoothGattService serial = new BluetoothGattService(V1_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            add(serial, V1_DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, true, null);
            services.add(serial);
            return;
        }
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService motionService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(motionService, DATA, notify, true, null);
        add(motionService, PACKET_MODE, write | read, false, new byte[]{5});
        add(motionService, SAMPLE_RATE, write | read, false, new byte[]{4});
        add(motionService, CALIBRATION, write | read | notify, true, new byte[]{1});
        add(motionService, MOUNT_LOCATION, write | notify, true, new byte[]{0});
        BluetoothGattService info = new BluetoothGattService(sig(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(info, sig(0x2A24), read, false, utf8(modelNumber()));
        add(info, sig(0x2A25), read, false, utf8(serialNumber));
        add(info, sig(0x2A26), read, false, utf8(firmware));
        add(info, sig(0x2A27), read, false, utf8(hardware));
        BluetoothGattService batteryService = new BluetoothGattService(sig(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(batteryService, sig(0x2A19), read, false, new byte[]{(byte) battery});
        services.add(motionService);
        services.add(info);
        services.add(batteryService);
    }

    private String modelNumber() {
        return "D1".equals(model) ? "DFMX" : model;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private void add(BluetoothGattService service, UUID uuid, int properties, boolean cccd, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (cccd) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        if (value != null) {
            c.setValue(value);
        }
        service.addCharacteristic(c);
        chars.put(uuid, c);
    }

    /** Device information is read when the app reads it, so a test may change it before. */
    private void refreshInfo() {
        if (chars.containsKey(sig(0x2A25))) {
            chars.get(sig(0x2A25)).setValue(utf8(serialNumber));
            chars.get(sig(0x2A26)).setValue(utf8(firmware));
            chars.get(sig(0x2A27)).setValue(utf8(hardware));
            chars.get(sig(0x2A19)).setValue(new byte[]{(byte) battery});
        }
    }

    // ---------------------------------------------------------------- connection

    /** The app called connectGatt: offer the table and accept the connection shortly after. */
    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        shadow.setRequestConnectionPriorityResult(true);
        refreshInfo();
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        // The stack reports the link later, never inside connectGatt.
        handler.post(() -> {
            connected = true;
            newGatt.connect();
            // Nothing in the app asks for a larger MTU; the sensor starts the exchange itself so
            // its 76-byte notifications fit. The shadow has no MTU, so the callback is fed as the
            // stack would.
            app.onMtuChanged(newGatt, 247, BluetoothGatt.GATT_SUCCESS);
        });
    }

    public boolean isConnected() {
        return connected && gatt != null && !shadowOf(gatt).isClosed();
    }

    /**
     * Sits between the shadow GATT client and the app's callback, so the sensor hears every write
     * and subscription the way the radio delivers them, then passes each callback on to the app.
     * The shadow answers inside the app's call; the stack answers later, so reads, writes and
     * subscriptions reach the app on the next turn of the looper.
     */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                stopStreaming();
                // The stack reports a disconnect later, and not at all once the app has closed
                // the client.
                handler.post(() -> {
                    if (!shadowOf(g).isClosed()) app.onConnectionStateChange(g, status, newState);
                });
                return;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            handler.post(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            handler.post(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onWrite(c.getUuid(), c.getValue());
            handler.post(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            onSubscribe(d.getCharacteristic().getUuid(), Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
            handler.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            app.onConnectionUpdated(g, interval, latency, timeout, status);
        }
    }

    // ---------------------------------------------------------------- what the sensor hears

    private void onWrite(UUID uuid, byte[] value) {
        List<Integer> list = writes.get(uuid);
        if (list == null) {
            list = new ArrayList<>();
            writes.put(uuid, list);
        }
        for (byte b : value) {
            list.add(b & 0xFF);
        }
        if (value.length == 0) return;
        if (uuid.equals(PACKET_MODE)) {
            packetMode = value[0];
        } else if (uuid.equals(CALIBRATION) && value[0] == 1) {
            // Reset: the sensor calibrates itself, then reports 0 (calibrated) on 6E40000A.
            calibrated = false;
            handler.postDelayed(() -> {
                calibrated = true;
                sendNotification(CALIBRATION, new byte[]{0});
            }, CALIBRATION_MS);
        }
    }

    private void onSubscribe(UUID uuid, boolean enable) {
        if (enable) {
            subscribed.add(uuid);
        } else {
            subscribed.remove(uuid);
        }
        if (uuid.equals(DATA) || uuid.equals(V1_DATA)) {
            stopStreaming();
            if (enable) handler.post(stream);
        }
    }

    /** The byte values the app has written to a characteristic, oldest first. */
    public List<Integer> writesTo(UUID uuid) {
        List<Integer> list = writes.get(uuid);
        return list == null ? new ArrayList<>() : list;
    }

    public boolean isSubscribed(UUID uuid) {
        return subscribed.contains(uuid);
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    // ---------------------------------------------------------------- streaming

    /** The motion the sensor goes through from now on (its time restarts at 0). */
    public void move(Motion motion) {
        this.motion = motion;
        time = 0;
    }

    /** Keeps the link but stops sending data (a hung sensor). */
    public void goSilent() {
        silent = true;
    }

    /** Sends readings that are all zero, as a sensor whose motion chip has stopped. */
    public void sendZeros() {
        zeros = true;
    }

    private void stopStreaming() {
        handler.removeCallbacks(stream);
    }

    private final Runnable stream = new Runnable() {
        @Override
        public void run() {
            if (!isConnected()) return;
            if (!silent) {
                if ("V1".equals(model)) {
                    for (byte[] packet : v1Packets(next(100), next(100), next(100), next(100))) {
                        sendNotification(V1_DATA, packet);
                    }
                } else if (packetMode == 2) {
                    Reading[] six = new Reading[6];
                    for (int i = 0; i < 6; i++) six[i] = next(200);
                    sendNotification(DATA, ePacket(six));
                } else {
                    Reading[] twelve = new Reading[12];
                    for (int i = 0; i < 12; i++) twelve[i] = next(400);
                    sendNotification(DATA, hPacket(packetMode == 6 ? 'I' : 'H', twelve));
                }
            }
            handler.postDelayed(this, "V1".equals(model) ? 40 : 30);
        }
    };

    /**
     * A notification. The shadow GATT client has no way to receive one, so the app's callback is
     * fed as the stack does: the value is set on the characteristic, then onCharacteristicChanged.
     */
    private void sendNotification(UUID uuid, byte[] value) {
        if (!isConnected() || !subscribed.contains(uuid)) return;
        BluetoothGattCharacteristic c = chars.get(uuid);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c, value);
    }

    /** One reading of the sensor's chips, in degrees, degrees/s and g. */
    private static final class Reading {
        double pitch, yaw, pitchRate, yawRate, accel;
        int dither;
        boolean zero;
    }

    private Reading next(int rate) {
        double dt = 1.0 / rate;
        Reading r = new Reading();
        double[] now = motion.at(time);
        double[] after = motion.at(time + dt);
        r.pitch = now[0];
        r.yaw = now[1];
        r.accel = now[2];
        r.pitchRate = (after[0] - now[0]) / dt + biasPitch;
        r.yawRate = (after[1] - now[1]) / dt + biasYaw;
        // The accelerometer's last bit is never quiet on a real chip.
        r.dither = sampleCount % 2;
        r.zero = zeros;
        time += dt;
        sampleCount++;
        return r;
    }

    // ---------------------------------------------------------------- packet formats

    private static short counts(double value, double perUnit) {
        long c = Math.round(value * perUnit);
        return (short) Math.max(-32768, Math.min(32767, c));
    }

    /** Accelerometer counts x, y, z: the motion along x, gravity along y. */
    private static short[] accel(Reading r) {
        if (r.zero) return new short[]{0, 0, 0};
        return new short[]{(short) (counts(r.accel, COUNTS_PER_G) + r.dither), counts(1, COUNTS_PER_G), 0};
    }

    /** Gyroscope counts x (pitch), y (roll, none), z (yaw). */
    private static short[] gyro(Reading r) {
        if (r.zero) return new short[]{0, 0, 0};
        return new short[]{counts(r.pitchRate, COUNTS_PER_DPS), 0, counts(r.yawRate, COUNTS_PER_DPS)};
    }

    /**
     * V1: four readings as 20-byte A, B, C packets, little-endian. A holds reading 1 and the
     * first two accel values of reading 2, B the rest of reading 2 and four values of reading 3
     * (subtype 1: gyro range 2000), C the rest of reading 3 and all of reading 4. The last two
     * bytes are the packet sequence.
     */
    private List<byte[]> v1Packets(Reading r1, Reading r2, Reading r3, Reading r4) {
        short[] a1 = accel(r1), g1 = gyro(r1), a2 = accel(r2), g2 = gyro(r2);
        short[] a3 = accel(r3), g3 = gyro(r3), a4 = accel(r4), g4 = gyro(r4);
        List<byte[]> packets = new ArrayList<>();
        packets.add(v1('A', 0, a1[0], a1[1], a1[2], g1[0], g1[1], g1[2], a2[0], a2[1]));
        packets.add(v1('B', 1, a2[2], g2[0], g2[1], g2[2], a3[0], a3[1], a3[2], g3[0]));
        packets.add(v1('C', 0, g3[1], g3[2], a4[0], a4[1], a4[2], g4[0], g4[1], g4[2]));
        return packets;
    }

    private byte[] v1(char type, int subtype, short... values) {
        ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) type).put((byte) subtype);
        for (short v : values) b.putShort(v);
        b.putShort((short) sequence++);
        return b.array();
    }

    /**
     * E: 'E', start number, six readings of int16 little-endian gyro x, y, z and accel x, y, z,
     * then the temperature byte. Here gyro x is the roll axis and gyro y the pitch axis.
     */
    private byte[] ePacket(Reading[] six) {
        ByteBuffer b = ByteBuffer.allocate(76).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'E').put((byte) sequence++);
        for (Reading r : six) {
            short[] g = gyro(r), a = accel(r);
            b.putShort(g[1]).putShort(g[0]).putShort(g[2]);
            b.putShort(a[0]).putShort(a[1]).putShort(a[2]);
        }
        b.put(74, (byte) 31);
        return b.array();
    }

    /**
     * H (or I): type, sequence, six frames of two readings, flags, one spare byte. A frame is
     * four 3-byte groups of two 12-bit values: (magnitude 1, gyro x 1), (gyro z 1, magnitude 2),
     * (gyro x 2, gyro z 2), (yaw, pitch) of the frame's first reading. Motion values use the
     * sensor's 12-bit float code; angles are 0..4095 over the full turn (yaw over 180 degrees from
     * firmware 4), stored negated.
     */
    private byte[] hPacket(char type, Reading[] twelve) {
        ByteBuffer b = ByteBuffer.allocate(76);
        b.put((byte) type).put((byte) sequence++);
        double maxYaw = firmwareMajor() >= 4 ? 180 : 360;
        for (int f = 0; f < 6; f++) {
            Reading r1 = twelve[2 * f], r2 = twelve[2 * f + 1];
            group(b, pack12(magnitude(r1)), pack12(rate(r1.pitchRate, r1)));
            group(b, pack12(rate(r1.yawRate, r1)), pack12(magnitude(r2)));
            group(b, pack12(rate(r2.pitchRate, r2)), pack12(rate(r2.yawRate, r2)));
            group(b, r1.zero ? 0 : angle(r1.yaw, maxYaw), r1.zero ? 0 : angle(r1.pitch, 360));
        }
        b.put((byte) 0x01);
        return b.array();
    }

    private int firmwareMajor() {
        String digits = firmware.replaceAll("[^0-9].*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static double magnitude(Reading r) {
        return r.zero ? 0 : Math.abs(r.accel) * COUNTS_PER_G;
    }

    private static double rate(double dps, Reading r) {
        return r.zero ? 0 : dps * COUNTS_PER_DPS;
    }

    private static int angle(double degrees, double fullScale) {
        double d = -degrees;
        if (d < 0) d += fullScale;
        return (int) Math.round(d / fullScale * 4095) & 0xFFF;
    }

    private static void group(ByteBuffer b, int first, int second) {
        b.put((byte) (first >> 4));
        b.put((byte) (((first & 0xF) << 4) | (second >> 8)));
        b.put((byte) second);
    }

    /**
     * The sensor's 12-bit float: 3 bits of shift s over a 9-bit signed mantissa m. s = 0 holds
     * -256..255 as is; above that the mantissa gains an implied ninth bit and is scaled by
     * 2^(s-1), plus 2^(s-2) - 0.5 from s = 2 on.
     */
    private static int pack12(double value) {
        long r = Math.round(value);
        if (r >= -256 && r <= 255) return (int) (r & 511);
        for (int s = 1; s <= 7; s++) {
            double c = s >= 2 ? (1 << (s - 2)) - 0.5 : 0;
            long m = Math.round((value - c) / (1 << (s - 1)));
            if ((m >= 256 && m <= 511) || (m >= -512 && m <= -257)) {
                return (s << 9) | (int) ((m ^ 256) & 511);
            }
        }
        return value > 0 ? (7 << 9) | 255 : (7 << 9) | 256;
    }

    // ---------------------------------------------------------------- motion

    /**
     * A motion given as key points (time in s, pitch and yaw in degrees, acceleration in g),
     * straight lines between them, the last one held.
     */
    public static final class Motion {
        private final List<double[]> keys = new ArrayList<>();

        public static Motion hold(double pitch, double yaw) {
            return new Motion().then(0, pitch, yaw, 0);
        }

        public Motion then(double time, double pitch, double yaw, double accel) {
            keys.add(new double[]{time, pitch, yaw, accel});
            return this;
        }

        public double[] at(double t) {
            double[] last = keys.get(0);
            for (double[] key : keys) {
                if (key[0] >= t) {
                    if (key == last || key[0] == last[0]) return new double[]{key[1], key[2], key[3]};
                    double f = (t - last[0]) / (key[0] - last[0]);
                    return new double[]{last[1] + f * (key[1] - last[1]), last[2] + f * (key[2] - last[2]), last[3] + f * (key[3] - last[3])};
                }
                last = key;
            }
            return new double[]{last[1], last[2], last[3]};
        }
    }
}

/*
 * Keeps one Bluetooth LE connection to a sensor device and drives it from connect through
 * streaming to disconnect, as a shared singleton. connect opens a BluetoothGatt whose callback
 * discovers services, maps characteristics by UUID and, for V2 devices, queues info reads, a
 * calibration subscription, mount and calibration writes and an H packet stream setup; V1 devices
 * instead get a main-characteristic subscription handled by PacketHandler. Reads, writes and
 * descriptor writes go through commandQueue, and each GATT completion callback calls processNext
 * to advance it. Incoming notifications update connection and calibration state, and on V2 they
 * are piped to DataPipe only while pipingData is set, watched by a 3 s watchdog that disconnects
 * when data stops. disconnect waits while a recording is active, retrying every 300 ms, then
 * resets shared state and closes the gatt.
 */
package com.velrazo.croberts.mantis.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.Drill;
import com.velrazo.croberts.mantis.heatmap.DeviceInfo;
import com.velrazo.croberts.mantis.heatmap.EventLogger;
import com.velrazo.croberts.mantis.heatmap.PacketHandler;
import com.velrazo.croberts.mantis.heatmap.RecordingState;
import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.Logger;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

@TargetApi(21)
public class BluetoothRegulator {
    /**
     * Lazily created by getInstance; every caller shares the one connection state below.
     */
    private static BluetoothRegulator instance;
    /**
     * Descriptor looked up on each characteristic by setSubscription; writing it through a
     * WRITE_DESCRIPTOR action turns notifications on or off.
     */
    private static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private String tag = "BluetoothRegulator";
    public BluetoothDevice device;
    private BluetoothGatt gatt;
    public BluetoothGattCharacteristic mainChar;
    public BluetoothGattCharacteristic calibrationChar;
    public BluetoothGattCharacteristic mountLocationChar;
    public BluetoothGattCharacteristic sampleRateChar;
    public BluetoothGattCharacteristic dataChar;
    public BluetoothGattCharacteristic packetModeChar;
    private BluetoothGattCharacteristic serialNumberChar;
    private BluetoothGattCharacteristic firmwareChar;
    private BluetoothGattCharacteristic hardwareRevisionChar;
    private BluetoothGattCharacteristic modelNumberChar;
    private BluetoothGattCharacteristic batteryChar;
    /**
     * Size and UUID list of the service that holds dataChar, kept only for the analytics events in
     * onServicesDiscovered and writeValue.
     */
    private int characteristicCount = 0;
    private String characteristicUuids = "";
    private boolean packetModeFound;
    /**
     * Runs the data watchdog chain; enableNotifications, stopStreaming and disconnect clear every
     * callback on it. Handler() binds to the looper of the thread that creates the singleton.
     */
    private Handler handler = new Handler();
    /**
     * Holds only the 300 ms disconnect retry, so disconnect can cancel a pending retry without
     * touching the watchdog.
     */
    private Handler disconnectHandler = new Handler();
    /**
     * Set by each piped packet and cleared by each passing watchdog check; a check that finds it
     * false disconnects.
     */
    private boolean dataSeen = false;
    /**
     * Gate for V2 notifications: true after enableNotifications, false after stopStreaming.
     */
    private boolean pipingData = false;
    /**
     * True only right after a fresh connectGatt, so a disconnect before any data triggers exactly
     * one reconnect attempt.
     */
    private boolean firstAttempt = false;
    /**
     * False until the first packet of a data subscription is piped; that first packet arms the
     * watchdog, and setSubscription clears it again when dataChar is re-subscribed.
     */
    private boolean dataStreamStarted = false;
    /**
     * Becomes true on the first non-calibration, non-mount notification; decides how
     * onConnectionStateChange reacts to a disconnect.
     */
    private boolean hasReceivedData = false;
    /**
     * -1 means no reading; disconnect restores it and onCharacteristicRead sets it from the
     * battery characteristic.
     */
    public int batteryPercent = -1;

    private BleScanner scanner = new BleScanner();
    private boolean hardwareCalibrated = false;
    /**
     * Set while disconnect is deferred by an active recording, and cleared once the real
     * disconnect completes.
     */
    private boolean disconnectPending = false;
    public BleQueue commandQueue = new BleQueue();
    private BluetoothRegulator.ConnectionListener connectionListener;
    private BluetoothRegulator.DeviceReadyListener readyListener;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Delays the 1.5 s recheck when a V2 device is missing both serial and firmware
        // characteristics.
        Handler retryHandler = new Handler();
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();

            // While PacketHandler is active it receives every notification, and none of the
            // calibration, connection or piping logic below runs.
            if (PacketHandler.getInstance().isActive()) {
                PacketHandler.getInstance().handleData(data);
                return;
            }

            // Until calibration is confirmed, a calibration notification with first byte 0 marks
            // the hardware calibrated and starts the H stream; either way it returns before
            // piping. After calibration, these notifications fall through to the piping code.
            if (calibrationChar == characteristic) {
                Logger.log(tag, "Hardware calibration onCharacteristicChanged");
                if (!hardwareCalibrated) {
                    if (data[0] == 0) {
                        Logger.log(tag, "Hardware calibration onCharacteristicChanged CALIBRATED");
                        AppSettings.getInstance().appendLog("Firmware Calibrated");
                        EventLogger.getInstance().log("Firmware Calibrated Notification");
                        onHardwareCalibrated("onCharacteristicChanged");
                    } else {
                        Logger.log(tag, "Hardware calibration onCharacteristicChanged NOT CALIBRATED");
                        AppSettings.getInstance().appendLog("Firmware Not Calibrated");
                    }
                    return;
                }
            } else if (characteristic == mountLocationChar) {
                Log.i("alex", "mount location char changed!!");
                EventLogger.getInstance().log("Mount Location Notification");
            } else if (!hasReceivedData) {
                setHasReceivedData(true);
                Logger.log(tag, "onCharacteristicChanged: We have received data! remember " + gatt.getDevice().getName());
                BleDevice.remember(gatt.getDevice().getName());
                if (BleDevice.getCurrent().isV1()) {
                    onDeviceConnected();
                }
            }

            // Any notification that gets this far marks the scanner finished, which is what
            // isConnected reports.
            scanner.setState(BleScanner.State.FINISHED);
            // On V2, notifications are only piped while pipingData is true, which
            // enableNotifications sets and stopStreaming clears. Until then the data only marks
            // the connection state. V1 data is never held back here.
            if ((!pipingData && BleDevice.getCurrent().isV2())) {
                return;
            }

            // Only the first piped packet of a subscription posts the first watchdog check; later
            // checks re-post themselves from watchdogCheck.
            if (!dataStreamStarted) {
                AppSettings.getInstance().appendLog("Getting Data Stream");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        watchdogCheck(true);
                    }
                }, 3000);
            }

            dataSeen = true;
            dataStreamStarted = true;

            // Pipe incoming data
            DataPipe.getInstance().onPacket(data);

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)  {
            byte[] data = characteristic.getValue();
            String uuid = characteristic.getUuid().toString().toUpperCase();

            // The UUID that onServicesDiscovered stores as batteryChar.
            if (uuid.equals("00002A19-0000-1000-8000-00805F9B34FB") && data != null) {

                // The raw byte is bent down by a tangent curve and the lower of raw and corrected
                // is kept. Example: raw 50 gives angle 0.75, 20 × tan(0.75) ≈ 18.6, so 18 is
                // stored; raw 100 gives angle 1.5, about 282, so 100 stays.
                batteryPercent = data[0];

                float angle = batteryPercent / 100f * 3f/2f;
                double percentageCorrected = 10f * Math.tan(angle) * 2f;

                batteryPercent = Math.min(data[0], (int)percentageCorrected);

                EventLogger.getInstance().log("Battery Read");
                AppPreferences.putInt("battery_percentage", batteryPercent);

            } else if (uuid.equals("00002A24-0000-1000-8000-00805F9B34FB") && data != null) {

                String modelNumber = new String(data, Charset.forName("UTF-8"));
                DeviceInfo.getInstance().setModelNumber(modelNumber);

            } else if (uuid.equals("00002A27-0000-1000-8000-00805F9B34FB") && data != null) {

                String hardwareVersion = new String(data, Charset.forName("UTF-8"));
                DeviceInfo.getInstance().setHardwareVersion(hardwareVersion);

            } else if (uuid.equals("00002A25-0000-1000-8000-00805F9B34FB") && data != null) {
                // A serial made only of 0xFF bytes is treated as missing
                boolean hasSerialNumber = false;
                for (int i = 0; i < data.length; i++) {
                    if (data[i] != (byte) 0xFF) {
                        hasSerialNumber = true;
                        break;
                    }
                }
                if (hasSerialNumber) {
                    String serialNumber = new String(data, Charset.forName("UTF-8"));
                    DeviceInfo.getInstance().setSerialNumber(serialNumber);
                    AppSettings.getInstance().setSerialNumber(serialNumber);
                }

                if (readyListener != null) {
                    readyListener.onSerialRead();
                }

            } else if (uuid.equals("00002A26-0000-1000-8000-00805F9B34FB") && data != null) {
                String firmwareVersion = new String(data, Charset.forName("UTF-8"));
                DeviceInfo.getInstance().setFirmwareVersion(firmwareVersion);
            }

            // A read reply from the calibration characteristic with first byte 0 calibrates too,
            // even when a notification already did, so the H stream can be started twice; the
            // analytics event marks only the case where the notification never came.
            if (characteristic == calibrationChar) {
                Logger.log(tag, "Hardware calibration characeristic read");
                if (data[0] == 0) {
                    Logger.log(tag, "Hardware onCharacteristicRead CALIBRATED");
                    if (!hardwareCalibrated) {
                        Analytics.logEvent("CALIBRATION_WATCHDOG");
                    }
                    EventLogger.getInstance().log("Firmware Calibrated");
                    onHardwareCalibrated("onCharacteristicRead");
                } else {
                    Logger.log(tag, "Hardware onCharacteristicRead NOT CALIBRATED");
                    AppSettings.getInstance().appendLog("Hardware Not Calibrated");
                }

            }

            // Each completed read, write and descriptor write advances the command queue through
            // processNext.
            commandQueue.processNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            commandQueue.processNext();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if(newState == BluetoothProfile.STATE_CONNECTED){

                Logger.log(tag, "STATE_CONNECTED: Discovering services...");

                scanner.setState(BleScanner.State.FINISHED);
                // Services are discovered on the regulator's own gatt field; mapping
                // characteristics and starting streams continues in onServicesDiscovered.
                BluetoothRegulator.this.gatt.discoverServices();

            } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {

                scanner.setState(BleScanner.State.SETUP);

                // A first attempt that drops before any data reconnects once: connect sees the
                // same device and an open gatt, takes its reconnect branch and clears
                // firstAttempt, so a second drop lands in the next branch.
                if (!hasReceivedData && firstAttempt) {
                    Logger.log(tag, "STATE_DISCONNECTED: Failed to connect once... retry connection...");
                    BluetoothRegulator.this.connect(BluetoothRegulator.this.device);

                } else if (!hasReceivedData) {
                    Logger.log(tag, "STATE_DISCONNECTED: We never received data from orvanta");
                    // The failed client is closed, so the next connect opens a new one.
                    if (BluetoothRegulator.this.gatt != null) {
                        BluetoothRegulator.this.gatt.close();
                        BluetoothRegulator.this.gatt = null;
                    }
                    if (connectionListener != null) {
                        connectionListener.onDisconnected();
                    }
                } else {
                    Logger.log(tag, "STATE_DISCONNECTED: disconnect");
                    // A drop after data has flowed goes through the full disconnect, including the
                    // recording deferral.
                    BluetoothRegulator.this.disconnect();
                }

            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            // A disconnect deferred during recording is also retried whenever a descriptor write
            // completes; that retry replaces the pending 300 ms one.
            if (disconnectPending) {
                disconnect();
            }

            commandQueue.processNext();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if(status == BluetoothGatt.GATT_SUCCESS){

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    // Higher priority shortens the connection interval, which suits the data
                    // stream.
                    if(BluetoothRegulator.this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)){
                        Logger.log(tag, "CONNECTION_PRIORITY_HIGH granted");
                    } else {
                        Logger.log(tag, "CONNECTION_PRIORITY_HIGH denied");
                    }
                }

                String uuid;
                // Characteristics are matched by UUID across all services; a field keeps its old
                // value if its UUID is absent from this device.
                for(BluetoothGattService service : BluetoothRegulator.this.gatt.getServices()){

                    List<BluetoothGattCharacteristic> chrs = service.getCharacteristics();

                    // View all characteristics on this device
                    for(BluetoothGattCharacteristic chr : chrs) {
                        uuid = chr.getUuid().toString().toUpperCase();

                        if (uuid.equals("0000FFE1-0000-1000-8000-00805F9B34FB")) {
                            mainChar = chr;
                        } else if (uuid.equals("6E400003-204D-616E-7469-732054656368")) {
                            dataChar = chr;

                            characteristicCount = chrs.size();
                            characteristicUuids = joinUuids(chrs);

                            // Samples roughly 2% of connections for the characteristic-layout
                            // analytics event.
                            if (Math.random() > 0.98) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("number_of_chars", characteristicCount);
                                bundle.putString("char_vals", characteristicUuids);

                                Analytics.logEventWithParams("RANDOM_CHAR_POLL", bundle);
                            }
                        } else if (uuid.equals("6E400005-204D-616E-7469-732054656368")) {
                            packetModeFound = true;
                            packetModeChar = chr;
                        } else if (uuid.equals("6E400006-204D-616E-7469-732054656368")) {
                            sampleRateChar = chr;
                        } else if (uuid.equals("6E40000A-204D-616E-7469-732054656368")) {
                            calibrationChar = chr;
                        } else if (uuid.equals("00002A25-0000-1000-8000-00805F9B34FB")) {
                            serialNumberChar = chr;
                        } else if (uuid.equals("00002A26-0000-1000-8000-00805F9B34FB")) {
                            firmwareChar = chr;
                        } else if (uuid.equals("00002A27-0000-1000-8000-00805F9B34FB")) {
                            hardwareRevisionChar = chr;
                        } else if (uuid.equals("00002A24-0000-1000-8000-00805F9B34FB")) {
                            modelNumberChar = chr;
                        } else if (uuid.equals("6E40000D-204D-616E-7469-732054656368")) {
                            mountLocationChar = chr;
                        } else if (uuid.equals("00002A19-0000-1000-8000-00805F9B34FB")) {
                            batteryChar = chr;
                        }

                    }

                }

                // Without serial and firmware characteristics a V2 device gets no setup; if they
                // are still null 1.5 s later the connection is dropped.
                if (BleDevice.getCurrent().isV2()) {
                    if (serialNumberChar == null && firmwareChar == null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("number_of_chars", characteristicCount);
                        bundle.putString("char_vals", characteristicUuids);

                        Analytics.logEventWithParams("BR_CHARS_ARE_NULL", bundle);

                        retryHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (serialNumberChar == null && firmwareChar == null) {
                                    Analytics.logEvent("BR_CHARS_ARE_NULL_FAILED_TO_RECOVER");
                                    disconnect();
                                }
                            }
                        }, 1500);
                    } else {

                        // The calibration subscription and info reads are queued first, so the
                        // mount, calibration and stream writes from resetCalibration queue behind
                        // them.
                        setSubscription(calibrationChar, true, "Calibration");

                        commandQueue.enqueue(new BleAction(BleAction.READ, serialNumberChar, "serial"));
                        commandQueue.enqueue(new BleAction(BleAction.READ, firmwareChar, "firmware"));
                        commandQueue.enqueue(new BleAction(BleAction.READ, hardwareRevisionChar, "Hardware"));
                        commandQueue.enqueue(new BleAction(BleAction.READ, modelNumberChar, "Product"));
                        commandQueue.enqueue(new BleAction(BleAction.READ, batteryChar, "Battery"));

                        // Must precede resetCalibration, which does nothing unless isConnected,
                        // that is the scanner being finished, is true.
                        scanner.setState(BleScanner.State.FINISHED);
                        onDeviceConnected();
                        applyDeviceFeatures();
                        resetCalibration();
                    }
                } else {
                    // V1 devices stream over the main characteristic, and PacketHandler takes over
                    // their notifications once started.
                    setSubscription(mainChar, true, "V1Data");
                    PacketHandler.getInstance().start();
                    scanner.setState(5);
                }
            }

        }


    };

    /**
     * Each UUID is prefixed with ", ", so two characteristics A and B give ", A, B" and an empty
     * list gives "".
     */
    private String joinUuids(List<BluetoothGattCharacteristic> chrs) {
        String uuids = "";

        for (BluetoothGattCharacteristic characteristic : chrs) {
            String uuid = characteristic.getUuid().toString().toUpperCase();
            uuids += ", " + uuid;
        }

        return uuids;
    }

    /**
     * Setting the flag makes later calibration notifications skip the calibration branch and be
     * piped as data.
     */
    private void onHardwareCalibrated(String origin) {
        hardwareCalibrated = true;
        Logger.log(tag, origin+" hardware_calibrated... subscribe to data");
        Calibrator.getInstance().log("# Hardware Calibrated");
        AppSettings.getInstance().appendLog("Hardware Calibrated");

        startHPacketStream();
    }

    /**
     * Self-rescheduling check every 3 s. Example: packets arrive in the first 3 s, so the check at
     * 3 s clears dataSeen and re-posts; if nothing arrives by 6 s, that check logs analytics and
     * disconnects.
     */
    private void watchdogCheck(boolean initial) {
        if (!dataSeen) {
            AppSettings.getInstance().appendLog("Watchdog Timed Out");
            Log.i("alex", "WATCHDOG TRIGGERED!!");
            Bundle bundle = new Bundle();
            // The bundle reads currentSession directly, so the data controller must already hold a
            // session.
            DataController dataController = DataController.getInstance();
            bundle.putInt("battery", batteryPercent);
            bundle.putString("model", BleDevice.getCurrent().getModelName());
            bundle.putInt("firmware", DeviceInfo.getInstance().getFirmwareNumber());
            bundle.putBoolean("initial_start", initial);

            bundle.putBoolean("live fire", AppSettings.getInstance().isLiveFire());
            bundle.putBoolean("recording", dataController.recording);
            bundle.putInt("shots_detected", dataController.currentSession.getShotCount());

            Drill drill = DataController.getInstance().getDrill();
            bundle.putString("drill", drill != null ? drill.name : "Null Drill");

            Analytics.logEventWithParams("BR_WATCHDOG_TRIGGERED", bundle);

            disconnect();
        } else {
            // Cleared here so that only packets arriving before the next check keep the connection
            // alive.
            dataSeen = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    watchdogCheck(false);
                }
            }, 3000);
        }
    }



    /**
     * Returns the shared instance of this class, creating it on first use.
     */
    public static BluetoothRegulator getInstance() {
        if(instance == null) {
            instance = new BluetoothRegulator();
        }
        return instance;
    }

    /**
     * Calls the hidden refresh method of BluetoothGatt through reflection
     * to clear the Gatt cache.
     */
    private boolean refreshGattCache(BluetoothGatt gatt) {
        // Returns false when the method is missing or its call throws; the exception is logged and
        // not rethrown.
        boolean result = false;
        try {
            Method method = gatt.getClass().getMethod("refresh");
            if (method != null) {
                result = (Boolean) method.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e(tag, "An exception occured while refreshing device");
        }
        return result;
    }

    /**
     * Queues a subscribe or un-subscribe of notifications for a given characteristic.
     */
    private void setSubscription(BluetoothGattCharacteristic c, boolean enabled, String origin) {
        // Does nothing without an open gatt, a characteristic or its client configuration
        // descriptor, so calls made before discovery or after disconnect are ignored.
        if(gatt == null) {
            return;
        }
        if(c == null) {
            return;
        }

        BluetoothGattDescriptor descriptor = c.getDescriptor(clientConfigUuid);
        if(descriptor != null) {
            BleAction action = new BleAction(BleAction.WRITE_DESCRIPTOR, descriptor, origin + (enabled ? ": Subscribe" : ": Unsubscribe"));
            action.setEnable(enabled);
            action.setCharacteristic(c);
            // Any running queue timeout is cancelled before the subscription action is added.
            commandQueue.cancelTimeout();

            // A new data subscription empties the pipe and clears dataStreamStarted, so its first
            // packet re-arms the watchdog.
            if (c == dataChar && enabled) {
                DataPipe.getInstance().reset();
                dataStreamStarted = false;
                action.setDataSubscription(true);
            }

            commandQueue.enqueue(action);
        }
    }

    private void applyDeviceFeatures() {
        // Frame rate and mount location settings follow the capabilities of the current BleDevice
        // profile.
        if (BleDevice.getCurrent().supportsHighFrameRate()) {
            AppSettings.getInstance().setFrameRate(2);
        }
        if (BleDevice.getCurrent().hasMountLocation()) {
            AppSettings.getInstance().enableMountLocation();
        }
    } 

    /**
     * Reports the connected device type and notifies the listener.
     */
    public void onDeviceConnected() {
        // Device type is "V1" for V1 profiles and "H" for every other profile.
        Analytics.trackEvent("CONNECTED_DEVICE");
        if (BleDevice.getCurrent().isV1()) {
            DataController.getInstance().setDeviceType("V1");
        } else {
            DataController.getInstance().setDeviceType("H");
        }
        if(this.connectionListener != null) {
            this.connectionListener.onConnected();
        }
    }

    /**
     * Disconnect from a device
     */
    public void disconnect() {
        // Cleared before the recording check, so any battery read queued after this point gets a
        // null characteristic.
        this.batteryChar = null;
        // A pending retry is replaced, so one retry chain runs however often this is called.
        disconnectHandler.removeCallbacksAndMessages(null);

        // While recording, stop the recording first and retry the disconnect shortly after.
        if (DataController.getInstance().recording) {

            // Each retry sees the recording flag again, so the 300 ms loop keeps running until
            // stopRecording has cleared it.
            disconnectPending = true;

            AppSettings.getInstance().appendLog("BR Disconnect called while recording");

            // Stopping and saving run on the main looper; the session is saved only if recording
            // was not cancelled and it holds at least one shot.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DataController.getInstance().stopRecording();

                    if (!RecordingState.getInstance().isCancelled() && DataController.getInstance().currentSession.getShots().size() > 0) {
                        DataController.getInstance().saveSession();
                    }
                }
            });

            // Retry 300ms later...
            disconnectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            }, 300);

            return;
        }

        AppSettings.getInstance().appendLog("BR Disconnect called (not recording)");

        batteryPercent = -1;
        // A data watchdog armed on this connection would otherwise fire after it.
        handler.removeCallbacksAndMessages(null);

        // Clears device info, the reconnect flag, scanning and the data flag so the next connect
        // starts like a fresh attempt.
        DeviceInfo.reset();
        firstAttempt = false;
        scanner.stopScan();
        setHasReceivedData(false);

        try {

            if (this.gatt != null) {
                this.gatt.disconnect();
            }

            if(this.gatt != null) {
                this.gatt.close();
            }

        } catch (NullPointerException e) {
            Logger.logError(tag, "" + e, e);
        }

        // Nulled even if closing threw, so connect will always open a new gatt afterwards.
        this.gatt = null;

        if(this.connectionListener != null) {
            this.connectionListener.onDisconnected();
        }

        scanner.setState(BleScanner.State.SETUP);
        // Cleared last, so a descriptor write that completes during teardown still calls
        // disconnect.
        disconnectPending = false;
    }

    public String getLastCommand() {
        return commandQueue.log;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BleScanner getScanner() {
        return this.scanner;
    }

    public boolean isDataStreamStarted() {
        return this.dataStreamStarted;
    }

    /**
     * True once the scanner has been marked finished by a connection, a notification or service
     * discovery, and false again after disconnect sets SETUP.
     */
    public boolean isConnected() {
        return this.scanner.isFinished();
    }

    public boolean isHardwareCalibrated() {
        return hardwareCalibrated;
    }

    public void notifyReady() {
        if(this.readyListener != null) {
            this.readyListener.onReady();
        }
    }

    public void setConnectionListener(BluetoothRegulator.ConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * Logs only real changes, but always assigns the value.
     */
    public void setHasReceivedData(boolean ready) {
        if (hasReceivedData != ready) {
            Logger.log(tag, "has_received_data: " + ready);
        }
        hasReceivedData = ready;
    }

    /**
     * Switches an Elite device to E packets; other devices get H packets instead.
     */
    public void startEPacketStream() {

        // With streaming disabled, neither packet mode nor notifications are touched.
        if (AppConstants.STREAMING_DISABLED) {
            Logger.log(tag, "NO TESTING startEPacketStream");
            return;
        }

        if (BleDevice.getCurrent().isElite()) {
            // Both characteristics are needed; if either is missing only an analytics event is
            // logged and no stream or fallback starts.
            if (packetModeChar != null && sampleRateChar != null) {
                EventLogger.getInstance().log("Starting E Packet Stream");
                Logger.log(tag, "Elite! Starting E Packet Stream "+hardwareCalibrated);

                AppSettings.getInstance().appendLog("Set E Pipe");

                // The pipe is swapped before any write is queued, so E packets reach the V2 pipe
                // from the first notification.
                DataPipe.setInstance(DataPipeV2.getInstance2());

                // Mode and rate writes are queued ahead of the data subscription added by
                // enableNotifications.
                writeValue(2, packetModeChar, "Changing to E Packets");

                writeValue(9, sampleRateChar, "Changing to 200 samples");

                enableNotifications("AfterEPackets");

                Logger.log(tag, "Elite! Starting E Packet Stream DONE");

            } else {
                Logger.log(tag, "STOP Starting E Packet Stream");
                Analytics.logEvent("START_STREAM_BUT_CHAR_IS_NULL");
            }

        } else {
            Logger.log(tag, "Non Elite! Starting H Packet Stream instead "+hardwareCalibrated);
            startHPacketStream();
        }
    } 

    public void startHPacketStream() {

        if (AppConstants.STREAMING_DISABLED) {
            Logger.log(tag, "NO TESTING startHPacketStream");
            return;
        }

        Logger.log(tag, "startHPacketStream");
        EventLogger.getInstance().log("Starting H Packet Stream");
        // writeValue disconnects if either characteristic is null, so a device lacking them loses
        // its connection here.
        writeValue(5, packetModeChar, "Changing to H Packets");
        writeValue(4, sampleRateChar, "Changing to 400 samples");

        AppSettings.getInstance().appendLog("Set H Pipe");
        // The H pipe is installed before notifications are enabled.
        DataPipe.setInstance(ControllerFactory.getInstance());

        enableNotifications("AfterHPackets");
    }

    public void enableNotifications(String origin) {
        Log.i("alex", "Disable Watchdog start");
        // pipingData is set, and the watchdog chain cancelled, even when streaming is disabled;
        // only the subscription itself is skipped.
        pipingData = true;
        handler.removeCallbacksAndMessages(null);

        if (AppConstants.STREAMING_DISABLED) { return; }

        Logger.log(tag, "Starting notifications");
        setSubscription(dataChar, true, origin);
    }

    public void stopStreaming(String origin) {

        AppSettings.getInstance().appendLog("Stop Streaming (" + origin + ")");
        // Clearing this holds V2 notifications back from the pipe right away, before the
        // unsubscribe is processed.
        pipingData = false;
        handler.removeCallbacksAndMessages(null);

        if (AppConstants.STREAMING_DISABLED) { return; }

        setSubscription(dataChar, false, origin);

        // Read the battery after stopping the stream
        commandQueue.enqueue(new BleAction(BleAction.READ, batteryChar, "Battery"));

    }

    public void updateMountLocation() {
        if (mountLocationChar == null) { return; }

        AppSettings appSettings = AppSettings.getInstance();
        // An unrecognised mount setting keeps code 0, the same as MOUNT_BOTTOM.
        char locationCode = 0;
        int mount = appSettings.getMountLocation();

        if (mount == AppConstants.MOUNT_BOTTOM) {
            locationCode = 0;
        } else if (mount == AppConstants.MOUNT_TOP) {
            locationCode = 1;
        } else if (mount == AppConstants.MOUNT_LEFT) {
            locationCode = 2;
        } else if (mount == AppConstants.MOUNT_RIGHT) {
            locationCode = 3;
        }

        // Location code in bits 1-2, flag in bit 0
        char shiftedCode = (char)(locationCode << 1);
        char value = (char)(shiftedCode | (appSettings.isMountBackwards() ? 1 : 0));

        writeValue(value, mountLocationChar, "Change mount location");
    }

    /**
     * Queues a write of the given bytes to a characteristic.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic ch, byte[] msg) {
        // Missing gatt or characteristic only logs; nothing is queued and no disconnect follows,
        // unlike writeValue.
        if(this.gatt == null) {
            Logger.log(tag, "mBluetoothGatt is null");
        } else if(ch == null) {
            Logger.log(tag, "characteristic is null");
        } else {
            // The payload is stored on the characteristic object now, and the queued action sends
            // that characteristic later.
            ch.setValue(msg);
            commandQueue.enqueue(new BleAction(BleAction.WRITE, ch, "Sending a message"));
        }
    }

    /**
     * Sends a command to the main characteristic.
     */
    public void sendToMain(byte[] msg) {
        writeCharacteristic(this.mainChar, msg);
    }

    /**
     * Queues a single byte write to a characteristic; disconnects if the characteristic is missing.
     *
     * @param value The byte value, 0-255.
     */
    public void writeValue(int value, BluetoothGattCharacteristic ch, String name) {

        // Only the low 8 bits are sent: 7 stays 7 and 256 becomes 0.
        byte[] data = new byte[]{(byte) (value & 255)};
        // A missing characteristic is treated as a broken connection: analytics are logged and the
        // device is disconnected.
        if (ch == null) {
            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putInt("number_of_chars", characteristicCount);
            bundle.putString("char_vals", characteristicUuids);
            bundle.putString("compare these vals to the RANDOM_CHAR_POLL", "0");

            Analytics.logEventWithParams("WRITE_VALUE_TO_CHAR_IS_NULL", bundle);

            disconnect();
        } else {
            ch.setValue(data);
            commandQueue.enqueue(new BleAction(BleAction.WRITE, ch, name));
        }

    }

    public void resetCalibration() {
        // Skipped unless the calibration characteristic exists and the scanner reports connected.
        if (calibrationChar != null && isConnected()) {

            updateMountLocation();

            // The mount location write is queued first, then the calibration reset, then the H
            // stream setup.
            writeValue(1, calibrationChar, "Reset Calibration");
            startHPacketStream();
        }
    }

     public void startScan() {
         Logger.log(tag, "scan");
         // Clears any actions left over from an earlier connection before scanning again.
         commandQueue.clear();
         commandQueue.appendLog("Scan");

         AppSettings.getInstance().appendLog("Start Scan");

         this.scanner.startScan();
     }

    /**
     * Connects to a BLE device.
     */
    public boolean connect(BluetoothDevice d){

        // Reset before the device checks, so even a rejected call clears device info and the data
        // flag.
        DeviceInfo.reset();
        setHasReceivedData(false);

        if(this.scanner.hasAdapter() && d != null && d.getAddress() != null){
            // Calibration restarts on every accepted attempt, and the calibration notification or
            // read must confirm it again.
            Calibrator.getInstance().restart();
            hardwareCalibrated = false;

            scanner.setState(3);

            // A new gatt is opened when there is no device or gatt yet, or for another device,
            // whose old gatt is closed first. Otherwise the existing gatt reconnects.
            if (device == null || gatt == null || !device.equals(d)) {

                Logger.log(tag, "connect: " + d.getName());

                BluetoothRegulator.this.device = d;
                firstAttempt = true;

                scanner.stopScan();

                if (gatt != null) {
                    gatt.close();
                }

                // The context comes from DataController; autoConnect false makes a direct
                // connection attempt.
                gatt = BluetoothRegulator.this.device.connectGatt(DataController.getInstance().context, false, gattCallback);
                // The reflective refresh runs on the new gatt right after connectGatt returns.
                boolean successfulClear = refreshGattCache(gatt);
                Log.i("alex", "Refresh Bluetooth Cache worked: " + successfulClear);

                return true;

            } else { // We've connected once before...

                Logger.log(tag, "retry connect: " + d.getName());
                // This reconnect path clears firstAttempt, so a failure here is not retried by
                // onConnectionStateChange.
                firstAttempt = false;
                return BluetoothRegulator.this.gatt.connect();

            }
        }

        // Reached when there is no adapter, the device is null or it has no address.
        Logger.log(tag, "Connecting to a null device! Stopping!");
        return false;
    }

    public boolean connectProfile(BleDevice device) {
        // Set first because the GATT callbacks branch on BleDevice.getCurrent() for V1, V2 and
        // Elite behaviour.
        BleDevice.setCurrent(device);
        Logger.log(tag, "Connecting with "+device.getModelName());
        return connect(device.getDevice());
    }

    /**
     * onConnected comes from onDeviceConnected; onDisconnected comes from disconnect and from a
     * second failed attempt to connect.
     */
    public interface ConnectionListener {
        void onConnected();
        void onDisconnected();
    }

    /**
     * onSerialRead fires after each serial characteristic read, and onReady fires from
     * notifyReady.
     */
    public interface DeviceReadyListener {
        void onReady();
        void onSerialRead();
    }

}

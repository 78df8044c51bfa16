/*
 * Runs GATT operations one at a time through a Handler. enqueue puts new actions at the front of
 * the list, and each processing run takes the last element, so actions run oldest first. The busy
 * flag allows only one pending run. A successful run pops the action but does not schedule
 * another, so processing continues only when processNext is called again. A failed run reschedules
 * itself with a growing delay until the action is dropped. Alongside this, a text log and an
 * Analytics diagnostics bundle are kept, and a V2 subscribe starts a two-second watchdog that
 * checks whether streamed data has started.
 */
package com.velrazo.croberts.mantis.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.DeviceInfo;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class BleQueue {

    /**
     * The order is an invariant: index 0 is the newest action and the last index is the next one
     * to run.
     */
    private ArrayList<BleAction> actions = new ArrayList<>();
    private Handler actionHandler = new Handler();
    /**
     * Kept apart from actionHandler, so clear() drops pending action runs without touching the
     * data-stream watchdog, and cancelTimeout drops only the watchdog.
     */
    private Handler timeoutHandler = new Handler();
    /**
     * True from the moment a run is posted until that run starts executing.
     */
    private boolean busy = false;
    /**
     * Counts successful actions over the object's lifetime, while processedSinceDisconnect is
     * reset by clear().
     */
    private int processedCount = 0;
    private String tag = "BLEQueue";
    public int processedSinceDisconnect = 0;
    /**
     * Grows on every logged stage; it is only shortened when createDiagnosticsBundle replaces it
     * after more than 600 processed actions.
     */
    public String log = "";
    /**
     * Counts consecutive watchdog checks that saw no data; one successful check resets it to 0.
     */
    private int failedCount = 0;
    /**
     * Starts at 50 ms, grows by 75 ms per failed start and is back at 50 after a success.
     */
    private int retryDelay = 50;
    private boolean recovering = false;

    /**
     * Each call arms a single check two seconds later. From failedCount 0, the first four failed
     * checks re-enable notifications and raise the count to 4, and the third of them also stops
     * streaming first. The fifth failure disconnects, shows the toast and resets the count to 0
     * without re-enabling.
     */
    private void listenForDataStream() {
        AppSettings.getDebugLog().appendLog("Listen For Data Stream");
        // Drops any earlier pending check, so only the latest subscribe is watched.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isDataStreamReady = BluetoothRegulator.getInstance().isDataStreamStarted();
                if (isDataStreamReady) {
                    AppSettings.getDebugLog().appendLog("listener Okay");
                    Logger.logInfo(tag, "Data coming in!");
                    failedCount = 0;
                } else {
                    AppSettings.getDebugLog().appendLog("listener Failed");
                    Logger.logWarning(tag, "Haven't heard anything... try again...");
                    Bundle bundle = createDiagnosticsBundle();
                    bundle.putInt("failed_count", failedCount);
                    Analytics.logEvent("Subscribe_Checkpoint_Failed", bundle);
                    if (failedCount == 2) {
                        BluetoothRegulator.getInstance().stopStreaming("QueueListen");
                    } else if (failedCount == 4) {
                        BluetoothRegulator.getInstance().disconnect();
                        Toast.makeText(DataController.getInstance().context, "Not getting data. Please restart the sensor and try again.", Toast.LENGTH_LONG).show();
                        failedCount = 0;
                        return;
                    }
                    BluetoothRegulator.getInstance().enableNotifications("QueueListen");
                    failedCount++;
                }
            }
        }, 2000);
    }

    public void enqueue(BleAction action) {
        // Actions without a characteristic are dropped silently, before anything is logged or
        // queued.
        if (action.getCharacteristic() == null) {
            return;
        }

        AppSettings.getDebugLog().appendLog("Add Action | " + describe(action));

        logAction(action, "Add");
        // New actions go to the front; the oldest one sits at the end and is processed first
        actions.add(0, action);
        // Processing starts only when the queue goes from empty to one action; with actions
        // already waiting, a later processNext call has to run them.
        if (actions.size() == 1) {
            processNext();
        }
    }

    public void cancelTimeout() {
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Also drops a pending run and resets busy, so a processNext right after schedules the only
     * run.
     */
    public void clear() {
        processedSinceDisconnect = 0;
        actions.clear();
        actionHandler.removeCallbacksAndMessages(null);
        busy = false;

        AppSettings.getDebugLog().appendLog("Clear Queue");
    }

    /**
     * Returns the action that the next run will process. An empty queue adds the ".RST" marker and
     * returns null.
     */
    public BleAction peekLast() {
        int index = actions.size() - 1;

        if (index < 0) {
            Logger.logInfo(tag, "emptied");
            log += ".RST";
            return null;
        }

        return actions.get(index);
    }

    /**
     * The type is the first flag that matches, in the order checked. The characteristic label
     * comes from substring tests on the upper-cased UUID. The trailing number is the current queue
     * length.
     */
    public String describe(BleAction action) {
        String actionType;
        if (action.isRead()) {
            actionType = "Read";
        } else if (action.isWrite()) {
            actionType = "Write";
        } else if (action.isWriteDescriptor()) {
            actionType = "Write Descriptor";
        } else if (action.isV2Subscribe()) {
            actionType = "V2 Data Subscribe";
        } else if (action.isSubscribe()) {
            actionType = "Subscribe";
        } else {
            actionType = "Unknown Action";
        }

        String charUuid = action.getCharacteristic() != null ? action.getCharacteristic().getUuid().toString().toUpperCase() : "null";
        String charName;

        if (charUuid.contains("6E400003")) {
            charName = "Data Stream Char";
        } else if (charUuid.contains("6E400005")) {
            charName = "Packet Type Char";
        } else if (charUuid.contains("6E400006")) {
            charName = "Sample Rate Char";
        } else if (charUuid.contains("6E400008")) {
            charName = "0008";
        } else if (charUuid.contains("6E40000C")) {
            charName = "Sensors Char";
        } else if (charUuid.contains("6E40000D")) {
            charName = "Mount Location Char";
        } else if (charUuid.contains("6E40000A")) {
            charName = "Calibration Char";
        } else if (charUuid.contains("2A2")) {
            charName = "Hardware Char";
        } else if (charUuid.contains("2A19")) {
            charName = "Battery Char";
        } else {
            charName = "UUID(" + charUuid + ")";
        }

        return actionType + ", " + charName + ", "  + action.getName() + ", " + actions.size();
    }

    /**
     * Takes a snapshot of device, calibration and queue state for Analytics. The accumulated log
     * is attached only while processedCount is at most 600.
     */
    public Bundle createDiagnosticsBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("battery", BluetoothRegulator.getInstance().batteryPercent);
        bundle.putString("model", BleDevice.getCurrent().getModelNumber());
        bundle.putInt("firmware", DeviceInfo.getInstance().getFirmwareVersion());
        bundle.putBoolean("hardware_calibrated", BluetoothRegulator.getInstance().isHardwareCalibrated());
        bundle.putInt("items_in_queue", actions.size());
        bundle.putBoolean("software_calibrated", Calibrator.getInstance().isCalibrated());
        bundle.putInt("actions_processed", processedCount);
        bundle.putInt("actions_processed_since_disconnect", processedSinceDisconnect);
        bundle.putBoolean("isConnected", BluetoothRegulator.getInstance().isConnected());

        // e.g. with processedCount at 601, log becomes ".APC." and the bundle carries no "log"
        // key.
        if (processedCount > 600) {
            log = ".APC.";
        } else {
            bundle.putString("log", log);
        }

        return bundle;
    }

    public void appendLog(String toAdd) {
        log += "| " + toAdd;
    }

    public void logAction(BleAction action, String stage) {
        if (action == null) return;

        String describe = describe(action);
        log += "| " + stage + "- " + describe;

        // Prints the whole accumulated log each time, not just this stage.
        Log.i("bleq", log);
    }

    /**
     * Schedules one processing run after retryDelay ms. A success removes the action and sets
     * retryDelay back to 50. A failed start with retryDelay up to 300 raises the delay by 75 and
     * retries; beyond that the action is dropped. From a fresh 50 ms the attempts run at 50, 125,
     * 200, 275 and 350 ms, so the fifth consecutive failure drops it.
     */
    public void processNext() {
        // Stops a second run from being posted while one is already pending.
        if (busy) {
            return;
        }

        if (actions.size() == 0) {
            log += ".RST";
            AppSettings.getDebugLog().appendLog("BLEQueue Empty.");
            return;
        }

        busy = true;
        actionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared first, so the processNext calls on the failure path below can post the
                // next run.
                busy = false;
                // The queue is read again when the run starts, because it may have changed during
                // the delay.
                int index = actions.size() - 1;

                if (index < 0) {
                    Logger.logInfo(tag, "emptied");
                    AppSettings.getDebugLog().appendLog("BLEQueue Emptied");
                    return;
                }

                boolean success = false;
                BleAction action = actions.get(index);

                logAction(action, "PreLoad");

                BluetoothGatt gatt = BluetoothRegulator.getInstance().getGatt();

                if (gatt == null) {
                    AppSettings.getDebugLog().appendLog("BLEQueue gatt is null");
                    logAction(action, "Failed (gatt is null)");

                    // Without a GATT connection the whole queue is discarded and no further run is
                    // posted.
                    actions.clear();

                    return;
                }

                if (action.isWriteDescriptor()) {
                    // The local notification setting is switched to match isSubscribe before the
                    // descriptor is written.
                    gatt.setCharacteristicNotification(action.getCharacteristic(), action.isSubscribe());

                    // A name containing "Unsubscribe" selects the disable value and also cancels
                    // the data-stream watchdog.
                    if (action.getName().contains("Unsubscribe")) {
                        timeoutHandler.removeCallbacksAndMessages(null);
                        action.getDescriptor().setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    } else {
                        action.getDescriptor().setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }

                    success = gatt.writeDescriptor(action.getDescriptor());

                    // The watchdog starts whenever a V2 subscribe was attempted, whether or not
                    // the descriptor write was accepted.
                    if (action.isV2Subscribe()) listenForDataStream();
                } else if (action.isWrite()) {
                    success = gatt.writeCharacteristic(action.getCharacteristic());
                } else if (action.isRead()) {
                    if (action.getCharacteristic() == null) {
                        logAction(action, "Failed (Char is null)");
                        Bundle bundle = createDiagnosticsBundle();
                        bundle.putString("action", describe(action));
                        bundle.putString("name", action.getName());
                        Analytics.logEvent("BLEQ_ACTION_CHAR_IS_NULL", bundle);
                        // This returns without removing the action or posting a run, so the action
                        // stays at the end of the queue.
                        return;
                    }
                    success = gatt.readCharacteristic(action.getCharacteristic());
                }

                // The action is removed only after this line, so peekLast still returns the action
                // being processed.
                AppSettings.getDebugLog().appendLog("Processing Action | " + describe(peekLast()));

                // An action matching none of the branches leaves success false, so it goes down
                // the retry path.
                if (success) {
                    actions.remove(actions.size() - 1);
                    processedCount++;
                    processedSinceDisconnect++;
                    Logger.logInfo(tag, "Popping off " + action.getName() + "! " + actions.size() + " remaining");
                    logAction(action, "Load");
                    // Reports the delay at which an action that had failed finally went through,
                    // e.g. 125 after one failed attempt.
                    if (recovering) {
                        recovering = false;
                        Bundle bundle = createDiagnosticsBundle();
                        bundle.putInt("instruction_delay", retryDelay);
                        Analytics.logEvent("BLEQ_ACTION_FAILED_RECOVERED", bundle);
                    }
                    retryDelay = 50;
                } else {
                    recovering = true;
                    // retryDelay is not reset when an action is dropped, so the next action starts
                    // at the raised delay, and one failure there drops it too.
                    if (retryDelay > 300) {
                        logAction(action, "Failed (Struck Out)");
                        actions.remove(actions.size() - 1);
                        // busy is already false here, so this posts the run for the next action
                        // before the analytics event is sent.
                        processNext();
                        Bundle bundle = createDiagnosticsBundle();
                        bundle.putInt("instruction_delay", retryDelay);
                        Analytics.logEvent("BLEQ_ACTION_FAILED", bundle);
                        return;
                    } else {
                        retryDelay += 75;
                        processNext();
                        logAction(action, "Failed (Trying Again)");
                    }
                }
            }
        }, retryDelay);
    }
}

/*
 * Turns sensor samples into shots. onSensorData runs detectShot, which calibrates and normalizes
 * the sample, lets the subclass's onSample add it to the shared buffers and then walks a chain of
 * analyzer checks; afterwards the subclass's advanceFrame moves the frame on. Each failing check
 * records a stop reason in a detail log and on the troubleshooting screen. A sample that passes
 * every check becomes a Shot cut from the cumulative pitch and yaw buffers around the peak, which
 * is handed to DataController. getInstance picks the active pipe from build flags and connection
 * state, and resetAll has to run before samples arrive because it creates the analyzer.
 */
package com.velrazo.croberts.mantis.ble;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.TroubleshootingActivity;
import com.velrazo.croberts.mantis.algorithm.AlgorithmInfo;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.DebugLog;
import com.velrazo.croberts.mantis.heatmap.EventLogger;
import com.velrazo.croberts.mantis.heatmap.HolsterPoint;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;
import java.util.Date;

public abstract class DataPipe {
    private static DataPipe instance;
    /**
     * Samples per buffer length; the shot's pre-peak span, the minimum frame count and the
     * subclass trim limit all scale with it.
     */
    public int bufferSize = 100;
    public boolean manualMode;
    /**
     * Set from outside to record a shot as soon as frameCount frames are buffered, skipping every
     * check and shot.process.
     */
    public boolean forceDetect = false;
    /**
     * Passed to each Sample through setRanges. timeStep scales gyro readings when a subclass
     * integrates angles.
     */
    protected float dpsRange = 500;
    protected float gRange = 16f;
    protected float timeStep = .01f;
    /**
     * Frames since the last recorded shot. recordShot zeroes it and reset sets it to three buffer
     * lengths.
     */
    protected int framesSinceShot = 0;
    /**
     * Frames since resetAll, never trimmed; it turns buffer positions into absolute frame numbers.
     */
    protected int totalFrames = 0;
    /**
     * Number of samples currently buffered, which is also the position of the next one.
     */
    protected int index = 0;
    protected AlgorithmInfo analyzer;
    protected Calibrator calibrator = Calibrator.getInstance();

    protected float lastX = 0;
    protected float lastY = 0;
    protected float lastZ = 0;

    /**
     * Cumulative pitch (cumX) and yaw (cumY) per buffered sample; shots are cut from these.
     */
    protected ArrayList<Float> cumX = new ArrayList<>();
    protected ArrayList<Float> cumY = new ArrayList<>();
    protected ArrayList<Float> cumZ = new ArrayList<>();
    protected ArrayList<Integer> frameIds = new ArrayList<>();
    protected ArrayList<Float> xs = new ArrayList<>();
    protected ArrayList<Float> ys = new ArrayList<>();
    protected ArrayList<Float> zs = new ArrayList<>();
    protected ArrayList<Float> magnitudes = new ArrayList<>();
    protected ArrayList<Float> gyroX = new ArrayList<>();
    protected ArrayList<Float> gyroY = new ArrayList<>();
    protected ArrayList<Long> timestamps = new ArrayList<>();
    private boolean paused = false;
    protected DataController dataController = DataController.getInstance();
    protected ModeSelector modeSelector = ModeSelector.getInstance();
    protected DebugLog settings = AppSettings.getDebugLog();
    protected SensorTracker sensorTracker = SensorTracker.getInstance();
    protected FileLogger fileLogger = FileLogger.getInstance();

    // counts consecutive frames without movement; at 200 the device is disconnected
    protected int stillFrames = 0;
    // The last reason a frame did not produce a shot
    private String lastStopReason = "";
    // Log of the stop reasons with the frame they happened at
    private StringBuilder detailLog = new StringBuilder();

    /**
     * Mode-controller and factory builds use getPipe, and so does any connected device. The
     * archery flag forces the E pipe. With no device connected, the pipe last given to setInstance
     * is kept, or the E pipe if none was.
     */
    public static DataPipe getInstance() {
        if (AppConstants.USE_MODE_CONTROLLER) {
            return getPipe();
        } else if (AppConstants.USE_FACTORY_PRIMARY || AppConstants.USE_FACTORY_SECONDARY) {
            return getPipe();
        }

        if (AppConstants.USE_ARCHERY_PIPE) {
            return DataPipeV2.getInstance2();
        }
        if (BleDevice.getInstance().isConnected()) {
            return getPipe();
        } else if (instance == null) {
            return DataPipeV2.getInstance2();
        }
        return instance;
    }

    public static void setInstance(DataPipe pipe) {
        instance = pipe;
    }

    /**
     * The pipe for the connected sensor's packets: the V1 pipe for 20-byte packets, else the one
     * the last started stream gave to setInstance (the E pipe before any).
     */
    protected static DataPipe getPipe() {
        if (BleDevice.getInstance().usesV1Packets()) {
            return ModeController.getInstance();
        } else if (instance == null) {
            return DataPipeV2.getInstance2();
        }
        return instance;
    }

    /**
     * framesSinceShot starts at three buffer lengths, as if the last shot were long past.
     * totalFrames and the stop-reason log survive here; resetAll clears them.
     */
    public void reset() {
        index = 0;
        framesSinceShot = bufferSize * 3;
        xs.clear();
        ys.clear();
        zs.clear();
        magnitudes.clear();
        gyroX.clear();
        gyroY.clear();
        cumX.clear();
        cumY.clear();
        cumZ.clear();
        timestamps.clear();
        frameIds.clear();
    }

    public void onSensorData(Sample sample) {
        // advanceFrame runs after detection, so a shot is cut from the buffers before they move
        // on.
        detectShot(sample);
        advanceFrame();
    }

    public void detectShot(Sample sample) {
        // Calibration runs before normalize, so offsets come off the raw gyro values. The holster
        // point is pushed even when not recording.
        sample.setRanges(gRange, dpsRange);
        calibrator.addSample(sample);
        if (BleDevice.getInstance().isConnected())
            sample.normalize();

        pushHolsterPoint();

        if (!dataController.recording) {
            setStopReason("Not Recording");
            return;
        }

        onSample(sample);

        if (TroubleshootingActivity.current != null)
            TroubleshootingActivity.current.onSensorSample(sample);

        FileLogger.getInstance().logSample(sample);

        // The buffer position frameCount samples back; it is negative while fewer than frameCount
        // samples are buffered.
        int frame = index - analyzer.frameCount;
        // Skips every check once frameCount frames are buffered; until then forceDetect waits.
        // It is cleared only after recordShot, so buildShotResult still sees it set.
        if (forceDetect && frame >= 0) {
            Logger.logInfo("DataPipeH", "Force shot detection");
            recordShot(buildShotResult(frame), frame);
            forceDetect = false;
            return;
        }
        if (!hasEnoughFrames()) return;

        // Check delay, we don't want multiple shots detected within
        // a short time of each other
        if (!analyzer.isDelayOk(framesSinceShot)) {
            setStopReason("Delay Okay");
            return;
        }

        if (!checkTimeWindow()) {
            return;
        }
        // check stylistic pitch/yaw
        if (!dataController.getDrill().holsterActive) {
            if (isGangster(frame)) {
                setStopReason("Gangster Style");
                return;
            }
        }


        // With a mode set, the analyzer finds the peak itself. Otherwise the spike, gyro, net and
        // donna checks run in turn, each with its own stop reason.
        if (analyzer.mode != null && !analyzer.mode.isEmpty()) {
            int best = analyzer.findPeak(magnitudes);
            // no shots detected
            if (best < 0) {
                return;
            }
            int peak = analyzer.scoreShot(cumX, cumY, best, bufferSize > 150);
            Shot shot = buildShotResult(peak);
            if (shot == null) {
                setStopReason("Failed Score");
                return;
            } else {
                recordShot(shot, peak);
            }
        } else {
            // checks for the shot spike
            if (!analyzer.hasSpike(magnitudes, frame)) {
                setStopReason("No Shot Spike");
                return;
            }

            // the index in the current window of the max peak for a shot
            int spike = analyzer.spikeIndex(magnitudes, frame);

            if (!analyzer.isGyroQuiet(gyroX, gyroY, spike)) {
                setStopReason("Gyro too Noisy");
                return;
            }

            if (!analyzer.netOk(magnitudes, frameIds, spike)) {
                setStopReason("Failed Net");
                return;
            }

            int peak = analyzer.scoreShot(cumX, cumY, spike, bufferSize > 150);
            Shot shot = buildShotResult(peak);
            if (shot == null) {
                setStopReason("Failed Score");
                return;
            }

            // This check runs after buildShotResult, so a failing shot is built and processed but
            // not recorded.
            if (!analyzer.donnaOk(magnitudes, peak)) {
                setStopReason("Failed Donna");
                return;
            }

            // Record!
            recordShot(shot, peak);
        }
    }

    protected boolean hasEnoughFrames() {
        // make sure we have enough values before logging the shot
        if (index < (.25 * bufferSize)) {
            setStopReason("Index too Low");
            return false;
        }
        return true;
    }

    protected void recordShot(Shot shot, int peak) {
        // The delay check on later samples reads this zeroed count.
        framesSinceShot = 0;
        setStopReason("DETECTED SHOT");
        dataController.addShot(shot);
    }

    protected abstract void onSample(Sample sample);

    protected boolean isGangster(int index) {
        // By default there is no style filter; DataPipeV2 asks the analyzer.
        return false;
    }

    protected HolsterPoint makeHolsterPoint() {
        // Returns null unless event logging is on and at least three cumulative points exist; the
        // point holds the newest pitch and yaw.
        int index = cumX.size() - 1;
        HolsterPoint point = null;
        if (EventLogger.getInstance().isEnabled() && index > 1) {
            point = new HolsterPoint();

            point.y = cumY.get(index);
            point.x = cumX.get(index);
        }
        return point;
    }

    /**
     * Runs after each detectShot to advance counters and trim buffers.
     */
    protected abstract void advanceFrame();

    public ArrayList<Float> getMagnitudes() {
        return magnitudes;
    }

    public int getTotalFrames() {
        return totalFrames;
    }

    public ArrayList<Float> getCumX() {
        return cumX;
    }

    public String getLog() {
        return detailLog.toString();
    }

    protected void onStill() {
        if (++stillFrames == 200) {
            BluetoothRegulator.getInstance().disconnect();
            // The counter restarts after the disconnect, so another 200 still frames are needed
            // before it fires again.
            stillFrames = 0;
            // Send broadcast message to anyone listening that we have turned off
            Intent intent = new Intent("all0s");
            LocalBroadcastManager.getInstance(DataController.getInstance().context).sendBroadcast(intent);
        }
    }

    /**
     * Used when we want to collect the shot data to send off
     *
     * @param peak - the index of the peak within a shot
     */
    protected Shot buildShotResult(int peak) {
        Shot shot = Shot.create(AppSettings.getDebugLog().getGunType());
        // Take 3/4 of the buffer size before the peak value
        int start = peak - (bufferSize * 3 / 4);
        int end = peak + 5;
        // When forcing a shot, take holdFrames buffers before the index
        if (forceDetect) {
            // A forced shot ends at peak exclusive, so the peak frame is not included.
            start = peak - AppSettings.getDebugLog().holdFrames * bufferSize;
            end = peak;
        }

        boolean trace = AppSettings.getDebugLog().hasTrace();
        ArrayList<Float> pitches = new ArrayList<>();
        ArrayList<Float> yaws = new ArrayList<>();
        // extras are padded only when tracing, and fillExtras gets the start after it is clamped
        // to 0.
        ArrayList<Float> extras = new ArrayList<>();
        // If we pass the beginning of the array then we pad it with zeros
        while (start < 0) {
            start++;
            pitches.add(0f);
            yaws.add(0f);
            if (trace)
                extras.add(0f);
        }

        // addAll copies the subList elements, so later trimming of cumX does not change the shot.
        pitches.addAll(cumX.subList(start, end));
        yaws.addAll(cumY.subList(start, end));

        shot.sampleRate = bufferSize;
        shot.pitches = pitches;
        shot.yaws = yaws;
        shot.shotIndex = bufferSize * 3 / 4;
        if (trace) {
            fillExtras(shot, extras, start, end);
        }

        // A forced shot skips process and is always returned. Otherwise process decides, and null
        // tells the caller the score failed.
        if (forceDetect || shot.process(settings.getGunType(), settings.isRightHanded())) {
            // In DataPipeV2 timestamps holds arrival times in milliseconds, so this is when the
            // peak sample arrived.
            shot.timeStamp = new Date(timestamps.get(peak));
            shot.bullseye = settings.isBullseyeMode();
            // Converts the buffer position to a frame count since resetAll. For example,
            // totalFrames 5000, index 1200 and peak 1150 give 4950.
            shot.rawIndex = (totalFrames - (index - peak));
            return shot;
        } else {
            return null;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        // Each change writes a mark to the file log. While paused, checkTimeWindow rejects every
        // shot.
        this.paused = paused;
        FileLogger.getInstance().logMark(this.paused ? "\nClose Mark" : "\nOpen Mark");
    }

    // Records the stop reason and raises the troubleshooting stop level
    public void setStopReason(String reason) {
        // Repeating the same reason does nothing, not even the troubleshooting update, so the log
        // records only changes, each with totalFrames.
        if (lastStopReason.equals(reason)) return;
        // Don't log empty reasons
        if (!reason.equals("")) {

            lastStopReason = reason;
            detailLog.append("# " + reason + " " + totalFrames + "\n");
            Logger.logInfo("DataPipe", "stop_reason: " + reason + " " + totalFrames);
        }
        if (TroubleshootingActivity.current != null) {
            // Levels follow the order of the checks, and stopLevel only rises, keeping the
            // furthest stage reached. An empty reason reuses the previous reason's level.
            int level = 0;

            if (lastStopReason.contains("Failed Donna"))
                level = 5;
            else if (lastStopReason.contains("Failed Score"))
                level = 4;
            else if (lastStopReason.contains("Failed Net"))
                level = 3;
            else if (lastStopReason.contains("No Shot Spike"))
                level = 2;
            else if (lastStopReason.contains("Gangster Style"))
                level = 1;

            TroubleshootingActivity.current.stopLevel = Math.max(level, TroubleshootingActivity.current.stopLevel);
        }
    }

    /**
     * Also clears totalFrames and the stop-reason log, closes the file logger and builds a new
     * analyzer for the current mode. detectShot reads analyzer.frameCount, and this class assigns
     * analyzer only here, so resetAll must run before samples arrive.
     */
    public void resetAll() {
        totalFrames = 0;
        lastStopReason = "";
        detailLog = new StringBuilder();
        sensorTracker.reset();
        fileLogger.close();
        reset();
        // Device State Reset
        modeSelector.reset();
        analyzer = AlgorithmInfo.forMode(DataController.getInstance().getModeName());
        analyzer.initialize();
    }

    public void stopRecording() {
        dataController.lastShot = null;
        // With the app calibration flag set, the stream keeps running. Otherwise it stops, unless
        // the sensor is hardware-calibrated while the software calibrator is still unfinished, so
        // the calibrator keeps receiving samples.
        if (BleDevice.getInstance().isStreaming()) {
            if (!AppConstants.APP_CALIBRATED) {
                BluetoothRegulator regulator = BluetoothRegulator.getInstance();
                if (!Calibrator.getInstance().isCalibrated()) {
                    if (regulator.isHardwareCalibrated())
                        return;
                }
                BluetoothRegulator.getInstance().stopStreaming("DPV2 stopRecording");
            }
        }
    }

    protected boolean checkTimeWindow() {
        if (isPaused()) {
            setStopReason("Time Window");
            return false;
        }
        return true;
    }

    protected void pushHolsterPoint() {
        HolsterPoint point = makeHolsterPoint();
        if (point != null)
            EventLogger.getInstance().logHolsterPoint(point, bufferSize);
    }

    /**
     * Hook for trace data, called only when tracing is on; it does nothing here.
     */
    protected void fillExtras(Shot shot, ArrayList<Float> extras, int start, int end) {

    }

    public abstract void onPacket(byte[] data);
}

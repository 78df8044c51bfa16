package com.velrazo.croberts.mantis.ble;

import android.util.Log;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.model.holster.HolsterController;
import com.velrazo.croberts.mantis.util.Analytics;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * E-packet pipeline. getInstance2 reapplies bufferSize 200, dpsRange 2000 and timeStep .005 on
 * every call, overwriting any other values.
 */
public class DataPipeV2 extends DataPipe {
    private static DataPipeV2 instance2;

    private int packetCount = 0;
    /**
     * Buffer position where the current shot window began. It moves down with trimming and never
     * goes below 0.
     */
    private int windowStart;

    /**
     * Pitch and yaw since windowStart. A recorded shot takes these lists, and new empty ones
     * replace them.
     */
    private ArrayList<Float> windowX = new ArrayList<>();
    private ArrayList<Float> windowY = new ArrayList<>();

    public static DataPipeV2 getInstance2() {
        if (instance2 == null) {
            instance2 = new DataPipeV2();
        }
        instance2.bufferSize = 200;
        instance2.dpsRange = 2000;
        instance2.timeStep = .005f;

        return instance2;
    }

    private void captureWindow(Shot shot) {
        // rawIndex is totalFrames - (index - peak), so offset counts the samples after the peak
        // and count is the peak's place in the window. For example, window size 60, index 500 and
        // peak 480 give offset 20 and count 40.
        int offset = totalFrames - shot.rawIndex;
        int count = windowX.size() - offset;
        shot.pitches = windowX;
        shot.yaws = windowY;
        windowX = new ArrayList<>();
        windowY = new ArrayList<>();
        shot.shotIndex = count;
    }

    public int getWindowStart() {
        return windowStart;
    }

    public boolean isStill() {
        // True when accelerometer Y is at least 0.5 in each of the up to 19 samples before the
        // newest, and also true when fewer than two are buffered.
        int start = Math.max(index - 20, 0);
        for (int i = start; i < index - 1; i++) {
            if (ys.get(i) < .5)
                return false;
        }
        return true;
    }

    @Override
    public void onSample(Sample sample) {
        // Holster recording waits for calibration and uses totalFrames as the frame number.
        if (calibrator.isCalibrated() && DataController.getInstance().getDrill().isHolsterDraw())
            HolsterController.getInstance().recordSample(sample, totalFrames);

        frameIds.add(sample.getIndex());

        // store new data
        xs.add(sample.getAccelX());
        ys.add(sample.getAccelY());
        zs.add(sample.getAccelZ());
        timestamps.add(System.currentTimeMillis());

        // calculate stuff
        float deltaX = sample.getAccelX() - lastX;
        float deltaY = sample.getAccelY() - lastY;
        float deltaZ = sample.getAccelZ() - lastZ;

        // Allow the end of the bluetooth connection
        if (deltaX == 0 && deltaY == 0 && deltaZ == 0) {
            onStill();
        } else {
            stillFrames = 0;
        }

        // Movement is the sum of absolute accelerometer changes; changes of 3, -2 and 0 give 5.
        float magnitude = Math.abs(deltaX) + Math.abs(deltaY) + Math.abs(deltaZ);

        magnitudes.add(magnitude);

        // and update
        lastX = sample.getAccelX();
        lastY = sample.getAccelY();
        lastZ = sample.getAccelZ();

        // detect current cumulations
        if (cumX.size() == 0) {
            cumX.add(0f);
            cumY.add(0f);
            windowX.add(0f);
            windowY.add(0f);
        } else {
            float currentX = cumX.get(cumX.size() - 1) + (sample.getGyroX() * timeStep);
            float currentY = cumY.get(cumY.size() - 1) + (sample.getGyroZ() * timeStep);
            cumX.add(currentX);
            cumY.add(currentY);
            windowX.add(currentX);
            windowY.add(currentY);
        }

        index++;
        // for the rest (boundaries and whatnot) update on advanceFrame.
    }

    @Override
    public void reset() {
        // The shot window is cleared too. windowStart stays as it was until hasEnoughFrames sets
        // it while index is low.
        super.reset();
        windowX.clear();
        windowY.clear();
    }

    @Override
    protected void advanceFrame() {
        framesSinceShot++;
        totalFrames++;

        // Past six buffer lengths (1200 samples at bufferSize 200), one oldest entry is dropped
        // per frame. index and windowStart move down with it, so positions stay aligned.
        if (index > bufferSize * 6) {
            cumX.remove(0);
            cumY.remove(0);
            if (cumZ.size() > 0)
                cumZ.remove(0);
            timestamps.remove(0);
            xs.remove(0);
            ys.remove(0);
            zs.remove(0);
            magnitudes.remove(0);
            frameIds.remove(0);
            index--;
            windowStart--;
            windowStart = Math.max(windowStart, 0);
        }
    }

    @Override
    public boolean hasEnoughFrames() {
        // make sure we have enough values before logging the shot
        if (isPaused() || index < 100 || framesSinceShot < 20) {
            windowX.clear();
            windowY.clear();
            windowStart = index;
            setStopReason("Index too Low");
            return false;
        } else if (index - windowStart < 36) {
            setStopReason("Extended Time Window");
            return false;
        }
        return true;
    }

    @Override
    protected void recordShot(Shot shot, int peak) {
        // captureWindow runs before super, so the shot DataController receives already carries the
        // window and the window starts empty again.
        if (DataController.getInstance().getDrill().isHolsterDraw())
            HolsterController.getInstance().markShot(shot.rawIndex);
        captureWindow(shot);
        super.recordShot(shot, peak);
    }

    @Override
    protected boolean isGangster(int i) {
        return analyzer.isGangster(xs, ys, zs, i);
    }

    @Override
    public void onPacket(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte type = buffer.get();
        try {
            // Check if packets are H type?
            if (type == 'H' || type == 'I') {
                // Every 20th such packet restarts the E stream. At the 40th, it logs a failed
                // recovery, zeroes the count and disconnects.
                if (++packetCount % 20 == 0) {
                    AppSettings.getDebugLog().appendLog("H packets in E Pipe");
                    BluetoothRegulator.getInstance().stopStreaming("Wrong packet recovery");
                    BluetoothRegulator.getInstance().startEPacketStream();
                    if (packetCount > 20) {
                        Analytics.logEvent("H_PACKETS_IN_E_PIPE_FAILED_RECOVERY", BluetoothRegulator.getInstance().commandQueue.createDiagnosticsBundle());
                        packetCount = 0;
                        BluetoothRegulator.getInstance().disconnect();
                    } else {
                        Analytics.logEvent("E_PACKETS_IN_H_PIPE", BluetoothRegulator.getInstance().commandQueue.createDiagnosticsBundle());
                    }
                }
                return;
            }

            if (type != 'E') {
                Log.i("chase", "Not getting E or H what's the deal?");
                return;
            }
            packetCount = 0;
            // This is an absolute read, so the relative reads that follow still start at byte 1;
            // byte 74 comes right after the six 12-byte samples that start at byte 2.
            int temp = buffer.get(74) & 0xFF;
            int startNum = buffer.get() & 0xFF;
            SensorTracker.getInstance().setSensorIndex(startNum);

            // Each sample is six little-endian shorts, gyro then accel. Gyro X and Y are swapped
            // when stored, and all six samples carry the packet's start index and byte 74.
            for (int i = 0; i < 6; i++) {
                Sample s = new Sample();
                s.setType("E");
                float gyroX = buffer.getShort();
                float gyroY = buffer.getShort();
                float gyroZ = buffer.getShort();
                s.setGyroX(gyroY);
                s.setGyroY(gyroX);
                s.setGyroZ(gyroZ);
                float accelX = buffer.getShort();
                float accelY = buffer.getShort();
                float accelZ = buffer.getShort();
                s.setAccelX(accelX);
                s.setAccelY(accelY);
                s.setAccelZ(accelZ);
                s.setAuxA(temp);

                s.setIndex(startNum);

                onSensorData(s);
            }
            packetCount = 0;
        } catch (BufferUnderflowException ex) {
            // Samples parsed before the bytes ran out have already gone through onSensorData.
            Log.i("chase", "DataPipeV2: Buffer Underflow");
        }
    }

    @Override
    public void resetAll() {
        // After the base reset, unpausing writes an Open Mark to the file log, and the E stream is
        // requested again.
        super.resetAll();
        setPaused(false);
        BluetoothRegulator.getInstance().startEPacketStream();
    }
}

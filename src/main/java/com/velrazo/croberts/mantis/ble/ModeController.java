/*
 * Parses 20-byte packets in which six-value accel and gyro samples straddle packet boundaries,
 * passing finished samples to the inherited onSensorData. Packets A, B and C carry 24 shorts
 * between them, four samples: values left at the end of one packet wait in pendingValues until the
 * next packet completes them. onSample stores accelerations, a change magnitude and integrated
 * gyro angles, and advanceFrame gives bullseye shots a fixed 400-sample trace and trims history
 * beyond 500 samples. A D packet instead carries text saved as the serial number.
 */
package com.velrazo.croberts.mantis.ble;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.algorithm.AlgorithmInfo;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.heatmap.AppSettings;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class ModeController extends DataPipe {

    private static ModeController sharedInstance;
    /**
     * Shorts carried from an A packet (2) or a B packet (4) to complete a sample in the next
     * packet; any other size means the chain broke.
     */
    private ArrayList<Float> pendingValues = new ArrayList<>();

    /**
     * Settings are applied only when the instance is created: 100 samples per buffer at 0.01 s
     * steps.
     */
    public static ModeController getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ModeController();
            sharedInstance.bufferSize = 100;
            sharedInstance.dpsRange = 2000f;
            sharedInstance.timeStep = 0.01f;
            sharedInstance.analyzer = AlgorithmInfo.forVersion("V1");
        }
        return sharedInstance;
    }

    private void updateRecoilWindow() {
        if (settings.isBullseyeMode()) {
            for (Shot s : dataController.currentSession.getShots()) {
                // A bullseye shot gets its trace on the one frame when it is 100 frames (one
                // buffer) old, if more than 400 samples are held; the slice is the last 400, so
                // the shot sits at 300 with hold at 225 and pull at 285.
                if (s.rawIndex == (totalFrames - 100)) {
                    if (index > 400) {
                        int start = index - 400;
                        ArrayList<Float> pitches = new ArrayList<>(cumX.subList(start, index));
                        ArrayList<Float> yaws = new ArrayList<>(cumY.subList(start, index));
                        s.pitches = pitches;
                        s.yaws = yaws;
                        s.shotIndex = 300;
                        s.holdIndex = 300 - (int) (bufferSize * .75);
                        s.pullIndex = 300 - (int) (bufferSize * .15);
                        Intent intent = new Intent("updateForRecoil");
                        LocalBroadcastManager.getInstance(DataController.getInstance().context).sendBroadcast(intent);
                    }
                }
            }
        }
    }

    @Override
    public void onSample(Sample sample) {
        xs.add(sample.getAccelX());
        ys.add(sample.getAccelY());
        zs.add(sample.getAccelZ());
        long time = System.currentTimeMillis();
        timestamps.add(time);
        float dx = sample.getAccelX() - lastX;
        float dy = sample.getAccelY() - lastY;
        float dz = sample.getAccelZ() - lastZ;
        // An unchanged accel reading counts as still; any change resets stillFrames.
        if (dx == 0 && dy == 0 && dz == 0) {
            onStill();
        } else {
            stillFrames = 0;
        }
        // Magnitude is the summed absolute change from the previous reading: dx 3, dy -2, dz 0
        // give 5.
        float delta = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
        magnitudes.add(delta);
        lastX = sample.getAccelX();
        lastY = sample.getAccelY();
        lastZ = sample.getAccelZ();
        if (cumX.size() == 0) {
            cumX.add(0f);
            cumY.add(0f);
            cumZ.add(0f);
        } else {
            float px = sample.getGyroX() * timeStep + cumX.get(cumX.size() - 1);
            float py = sample.getGyroZ() * timeStep + cumY.get(cumY.size() - 1);
            // cumY integrates gyro Z and cumZ gyro Y; the first sample seeds all three at 0.
            float pz = sample.getGyroY() * timeStep + cumZ.get(cumZ.size() - 1);
            cumX.add(px);
            cumY.add(py);
            cumZ.add(pz);
        }
        index += 1;
    }

    @Override
    protected void advanceFrame() {
        updateRecoilWindow();
        framesSinceShot++;
        totalFrames++;
        // Keeps at most 500 samples, five buffers, enough for the 400-sample trace; one oldest
        // entry is dropped from every list per frame.
        if (index > 500) {
            cumX.remove(0);
            cumY.remove(0);
            cumZ.remove(0);
            timestamps.remove(0);
            xs.remove(0);
            ys.remove(0);
            zs.remove(0);
            magnitudes.remove(0);
            index--;
        }
    }

    @Override
    public void onPacket(byte[] bytes) {
        if (AppConstants.PACKETS_DISABLED)
            return;

        // Layout: type byte, subtype byte, little-endian shorts; the sequence is the last two
        // bytes, read from byte 18 for every type.
        if (bytes.length != 20)
            return;

        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte packet_type = buffer.get();
        try {
            byte sub_packet_type = buffer.get();
            if (packet_type == 65 /* A */) {
                // An A packet starts a new chain: one whole sample from bytes 2-13, then accel X
                // and Y of the next sample from bytes 14-17.
                pendingValues = new ArrayList<>();
                timeStep = .01f;
                Sample sample = new Sample();
                sample.setType("A");
                sample.setAccelX(buffer.getShort());
                sample.setAccelY(buffer.getShort());
                sample.setAccelZ(buffer.getShort());
                sample.setGyroX(buffer.getShort());
                sample.setGyroY(buffer.getShort());
                sample.setGyroZ(buffer.getShort());
                onSensorData(sample);
                pendingValues.add((float) buffer.getShort());
                pendingValues.add((float) buffer.getShort());
            } else if (packet_type == 66 /* B */) {
                if (sub_packet_type == 1) {
                    // Subtype 1 selects a 2000 dps gyro range, any other 500.
                    dpsRange = 2000f;
                } else {
                    dpsRange = 500f;
                }
                // With the two A values present the sample completes with accel Z and the three
                // gyro rates; otherwise those four shorts are read only to move past them.
                if (pendingValues.size() == 2) {
                    Sample sample = new Sample();
                    sample.setType("B");
                    sample.setAccelX(pendingValues.get(0));
                    sample.setAccelY(pendingValues.get(1));
                    sample.setAccelZ(buffer.getShort());
                    sample.setGyroX(buffer.getShort());
                    sample.setGyroY(buffer.getShort());
                    sample.setGyroZ(buffer.getShort());
                    onSensorData(sample);
                } else {
                    short dx = buffer.getShort();
                    short dy = buffer.getShort();
                    short dz = buffer.getShort();
                    short avg = buffer.getShort();
                }

                // Bytes 10-17 hold accel X, Y, Z and gyro X of the next sample.
                pendingValues = new ArrayList<>();
                pendingValues.add((float) buffer.getShort());
                pendingValues.add((float) buffer.getShort());
                pendingValues.add((float) buffer.getShort());
                pendingValues.add((float) buffer.getShort());
            } else if (packet_type == 67 /* C */) {
                // Completes the carried sample with gyro Y and Z, or skips those two shorts when
                // the chain broke; the remaining six shorts form one more whole sample.
                if (pendingValues.size() == 4) {
                    Sample sample = new Sample();
                    sample.setType("C");
                    sample.setAccelX(pendingValues.get(0));
                    sample.setAccelY(pendingValues.get(1));
                    sample.setAccelZ(pendingValues.get(2));
                    sample.setGyroX(pendingValues.get(3));
                    sample.setGyroY(buffer.getShort());
                    sample.setGyroZ(buffer.getShort());
                    onSensorData(sample);
                } else {
                    short dx = buffer.getShort();
                    short dy = buffer.getShort();
                }

                pendingValues = new ArrayList<>();
                Sample sample = new Sample();
                sample.setType("C");
                sample.setAccelX(buffer.getShort());
                sample.setAccelY(buffer.getShort());
                sample.setAccelZ(buffer.getShort());
                sample.setGyroX(buffer.getShort());
                sample.setGyroY(buffer.getShort());
                sample.setGyroZ(buffer.getShort());
                onSensorData(sample);
            } else if (packet_type == 68 /* D */) {
                // Bytes 2-15 are read as UTF-8 text and stored as the serial number.
                byte[] result = new byte[14];
                for (int i = 2; i < 16; i++) {
                    result[i - 2] = bytes[i];
                }
                String version = new String(result, Charset.forName("UTF-8"));
                AppSettings.getDebugLog().setSerialNumber(version);
            }
            // An absolute read, so the sequence is recorded for every 20-byte packet, unknown
            // types included.
            short sequence = buffer.getShort(18);
            PacketCounter.getInstance().recordSequence(sequence);
        } catch (BufferUnderflowException e) {
            Log.i("chase", "DataPipeV1: Buffer Underflow");
        }
    }

    @Override
    public void resetAll() {
        super.resetAll();
        // Drops carried values so a new stream does not join them to its first packet.
        pendingValues = new ArrayList<>();
    }
}

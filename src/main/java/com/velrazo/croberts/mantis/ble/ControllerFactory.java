/*
 * Turns 76-byte orientation packets from the device into motion samples and keeps a sliding
 * history from which shots get their traces. onPacket unpacks twelve samples per packet, each with
 * a magnitude, two gyro rates and its group's yaw and pitch, and hands them to the inherited
 * onSensorData. onSample appends each sample to parallel lists and integrates the gyro rates into
 * cumX and cumY. advanceFrame first lets updateShotWindows copy trace slices into shots whose
 * post-shot wait has just elapsed, then trims the oldest entry once the history outgrows its
 * window. One shared instance is used, and its rates are rewritten on every getInstance call.
 */
package com.velrazo.croberts.mantis.ble;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.TroubleshootingActivity;
import com.velrazo.croberts.mantis.archerytrace.ArcheryShot;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.DeviceInfo;
import com.velrazo.croberts.mantis.heatmap.Drill;
import com.velrazo.croberts.mantis.heatmap.HolsterPoint;
import com.velrazo.croberts.mantis.heatmap.Recordable;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.Logger;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class ControllerFactory extends DataPipe {

    private static ControllerFactory sharedInstance;
    private String tag = "DataPipeH";

    /**
     * Orientation history kept index-aligned with cumX, cumY and the other sample lists: onSample
     * appends to each of them and advanceFrame trims each of them, so one index addresses the same
     * sample in all.
     */
    protected ArrayList<Float> yawValues = new ArrayList<>();
    protected ArrayList<Float> pitchValues = new ArrayList<>();

    /**
     * Count of E packets since the last H packet; reaching 20 restarts the stream.
     */
    private int errorCount = 0;
    /**
     * Flags and sequence byte of the latest H packet, copied into each holster point.
     */
    private int flags;
    private short packetIndex;

    /**
     * Creates the shared instance on first use; buffer size, ranges and time step are rewritten on
     * every call, so changes made to them elsewhere last only until the next call.
     */
    public static ControllerFactory getInstance() {
        if (sharedInstance == null)
            sharedInstance = new ControllerFactory();

        sharedInstance.bufferSize = 400;
        sharedInstance.dpsRange = 2000f;
        sharedInstance.gRange = 16f;
        sharedInstance.timeStep = .0025f;
        return sharedInstance;
    }

    /**
     * Runs once per frame before totalFrames advances; a shot matches only on the single frame
     * where totalFrames minus its wait equals its rawIndex.
     */
    private void updateShotWindows() {
        if (settings.isBullseyeMode()) {
            // Bullseye traces keep beepCount buffers before the shot and roundCount buffers after
            // it.
            int prebuff = settings.getBeepCount();
            int postbuff = settings.getRoundCount();
            int shotWindow = prebuff + postbuff;
            for (Shot s : dataController.currentSession.getShots()) {
                // A shot qualifies when roundCount buffers of frames have passed since its
                // rawIndex and more than that many samples are held; shots with a positive
                // downsample_rate are skipped.
                if (s.rawIndex == totalFrames - bufferSize * postbuff) {
                    if (s.rawIndex == totalFrames - bufferSize * postbuff &&
                            index > (bufferSize * postbuff) &&
                            s.extras.optInt("downsample_rate") <= 0) {
                        Logger.logInfo(tag, "BULLSEYE START " + s.rawIndex + " == " + (totalFrames - bufferSize * postbuff) + " && " + index + " > " + (bufferSize * postbuff));
                        // Example at bufferSize 400 with 2 beeps and 1 round: the slice is the
                        // last 1200 samples and the shot sits at 800 in it.
                        int start = index - bufferSize * shotWindow;
                        int shotIndex = bufferSize * prebuff;
                        // With too little history the slice starts at 0 and the shot is placed
                        // roundCount buffers before the slice end, at index - 400 for one round.
                        if (start < 0) {
                            start = 0;
                            shotIndex = index - bufferSize * postbuff;
                            Logger.logInfo(tag, "BULLSEYE " + start + " to " + index + " [CHANGED TO 0]  shot_index = " + shotIndex);
                        } else {
                            Logger.logInfo(tag, "BULLSEYE " + start + " to " + index);
                        }
                        ArrayList<Float> pitches = new ArrayList<>(cumX.subList(start, index));
                        ArrayList<Float> yaws = new ArrayList<>(cumY.subList(start, index));
                        // Absolute pitches are copied from yawValues and cants from pitchValues,
                        // over the same range as the traces.
                        ArrayList<Float> absolutePitches = new ArrayList<>(yawValues.subList(start, index));
                        ArrayList<Float> cants = new ArrayList<>(pitchValues.subList(start, index));
                        s.pitches = pitches;
                        s.yaws = yaws;
                        s.shotIndex = shotIndex;
                        // Hold starts 0.75 buffer (300 samples at 400) and pull 0.15 buffer (60)
                        // before the shot.
                        s.holdIndex = shotIndex - (int) (bufferSize * .75);
                        s.pullIndex = shotIndex - (int) (bufferSize * .15);
                        if (AppConstants.usesAbsolutePitch()) {
                            s.absolutePitches = absolutePitches;
                            s.cants = cants;
                            s.reset();
                        } else if (AppSettings.getDebugLog().isCantMode()) {
                            // -1, -1 makes fillExtras read the slice's pitch values, which
                            // shotIndex addresses, without appending to them.
                            fillExtras(s, cants, -1, -1);
                        }
                        Intent intent = new Intent("updateForRecoil");
                        LocalBroadcastManager.getInstance(DataController.getInstance().context).sendBroadcast(intent);
                    }
                }
            }
        } else {
            for (Shot s : dataController.currentSession.getShots()) {
                // Outside bullseye mode the trace is taken 20 frames after the shot and spans 0.75
                // buffer plus 20 samples, 320 at bufferSize 400; absolute pitches and cants as in
                // bullseye mode.
                if (s.rawIndex == (totalFrames - 20)) {
                    int start = index - (int) (bufferSize * .75);
                    start -= 20;
                    // With too little history the slice starts at 0, and shotIndex moves to 20
                    // samples before its end.
                    if (start < 0) {
                        start = 0;
                        s.shotIndex = index - 20;
                    }
                    ArrayList<Float> pitches = new ArrayList<>(cumX.subList(start, index));
                    ArrayList<Float> yaws = new ArrayList<>(cumY.subList(start, index));
                    s.pitches = pitches;
                    s.yaws = yaws;
                    if (AppConstants.usesAbsolutePitch()) {
                        s.absolutePitches = new ArrayList<>(yawValues.subList(start, index));
                        s.cants = new ArrayList<>(pitchValues.subList(start, index));
                    }
                    Intent intent = new Intent("updateForRecoil");
                    LocalBroadcastManager.getInstance(DataController.getInstance().context).sendBroadcast(intent);
                }
            }
        }
        Drill drill = DataController.getInstance().getDrill();
        if (drill != null) {
            if (drill.isRunning() && dataController.lastShot != null) {
                // The last shot records its frame once three buffers of frames, 1200 at
                // bufferSize 400, have passed its rawIndex.
                if (dataController.lastShot.rawIndex == (totalFrames - (bufferSize * 3))) {
                    ((Recordable)dataController.lastShot).recordFrame(index, bufferSize);
                }
            }
        }
    }

    // Packed value: low 9 bits are a signed mantissa, the bits above are a shift
    float unpack(short packed) {
        // Values from onPacket are 12-bit, so shift runs 0 to 7 and value is the low 9 bits,
        // sign-extended at bit 8 to -256..255.
        byte shift = (byte) (packed >>> 9);
        short value = (short) (packed & 511);
        if ((value & 256) > 0) {
            value -= 512;
        }
        // A nonzero shift toggles bit 8 and is decremented, so mantissa 5 becomes 261.
        if (shift > 0) {
            value = (short) (value ^ (1 << 8));
            shift--;
        }
        // Precedence makes this 256 >>> (9 - shift): 0 for shift 0, then 0.5 for shift 1 and 1.5
        // for shift 2 after the subtraction. Example: shift field 3, mantissa 5 gives value 261,
        // shift 2, c 1.5, result (261 << 2) + 1.5 = 1045.5.
        float c = (1 << 8) >>> 9 - shift;
        if (c > 0) {
            c -= .5;
        }
        return (value << shift) + (c);
    }

    /**
     * Sets s.clicker to a sample distance back from k. It finds the largest magnitude in the two
     * buffers before k, stopping 6 samples short, then looks up to 20 samples before that peak for
     * the first magnitude above 0.2; each step keeps the index one before the sample found.
     * Example: k 1000, bufferSize 400 scans 200..993, a peak at 950 gives 949, a first value over
     * 0.2 at 935 gives 934, clicker 66. With no positive magnitude the index stays 0 and clicker
     * equals k.
     */
    public void findClicker(ArcheryShot s, int k) {
        int start = Math.max(k - bufferSize * 2, 0);
        int clickEnd = k - 6;

        float max = 0;
        int maxIndex = 0;

        for (int i = start; i < clickEnd; i++) {
            if (magnitudes.get(i) > max) {
                max = magnitudes.get(i);
                maxIndex = i - 1;
            }
        }

        int windowSize = 20;
        start = Math.max(maxIndex - windowSize, 0);

        for (int i = start; i < maxIndex; i++) {
            if (magnitudes.get(i) > .2) {
                maxIndex = i - 1;
                break;
            }
        }
        s.clicker = k - maxIndex;
    }

    @Override
    protected void onSample(Sample sample) {
        if (cumX.size() == 0) {
            cumX.add(0f);
            cumY.add(0f);
        } else {
            // Running sum: gyroX 400 at timeStep .0025 adds 1.0 to the previous cumX. The first
            // sample is seeded at 0 whatever its gyro value.
            float px = (sample.getGyroX() * timeStep) + cumX.get(cumX.size() - 1);
            float py = (sample.getGyroZ() * timeStep) + cumY.get(cumY.size() - 1);
            cumX.add(px);
            cumY.add(py);
        }
        // The gyroY list receives the Z rate, the same axis integrated into cumY; timestamps are
        // wall-clock time when the sample is handled.
        frameIds.add(sample.getFlags());
        magnitudes.add(sample.getMagnitude());
        yawValues.add(sample.getYaw());
        pitchValues.add(sample.getPitch());
        gyroX.add(sample.getGyroX());
        gyroY.add(sample.getGyroZ());
        long time = System.currentTimeMillis();
        timestamps.add(time);
        // index rises with each appended sample and falls with each trimmed one, so it serves as
        // the end bound of every subList slice.
        index++;
    }

    @Override
    public void reset() {
        super.reset();
        yawValues.clear();
        pitchValues.clear();
        frameIds.clear();
    }

    @Override
    public void advanceFrame() {
        // Shot windows are checked before totalFrames is incremented, so updateShotWindows
        // compares rawIndex against the count from before this frame.
        updateShotWindows();
        int beeps = settings.getBeepCount();
        int shots = settings.getRoundCount();
        framesSinceShot++;
        totalFrames++;
        // The limit is the bullseye window plus two spare buffers: 2 beeps and 1 round at
        // bufferSize 400 allow 2000 samples while the slice needs 1200. One oldest sample is
        // dropped per call from every list together, keeping their indices aligned.
        int maxWindow = (beeps + shots + 2) * bufferSize;
        if (index > maxWindow) {
            timestamps.remove(0);
            magnitudes.remove(0);
            gyroX.remove(0);
            gyroY.remove(0);
            frameIds.remove(0);
            yawValues.remove(0);
            pitchValues.remove(0);
            cumX.remove(0);
            cumY.remove(0);
            index--;
        }
    }

    @Override
    protected void recordShot(Shot s, int k) {
        // In absolute-pitch mode the shot must be an ArcheryShot for this cast and gets its
        // clicker distance from sample k.
        if (AppConstants.usesAbsolutePitch())
            findClicker((ArcheryShot) s, k);

        // The shot held as lastShot records its frame at the current index before the new shot
        // goes to super.recordShot.
        if (dataController.lastShot != null && dataController.lastShot instanceof Recordable) {
            ((Recordable) dataController.lastShot).recordFrame(index, bufferSize);
        }
        super.recordShot(s, k);
    }

    @Override
    protected boolean isGangster(int k) {
        // Decided by the analyzer from the whole yaw and pitch history at sample k.
        return analyzer.matches(yawValues, pitchValues, k);
    }

    @Override
    protected HolsterPoint makeHolsterPoint() {
        HolsterPoint hp = super.makeHolsterPoint();
        if (hp != null) {
            // Takes the newest orientation sample; with no samples yet, yaw and pitch stay as
            // super.makeHolsterPoint returned them.
            int index = yawValues.size() - 1;
            if (index >= 0) {
                if (yawValues != null && index < yawValues.size())
                    hp.yaw = yawValues.get(index);
                if (pitchValues != null && index < pitchValues.size())
                    hp.pitch = pitchValues.get(index);
            }
            // Sequence and flags come from the most recent H packet; flags only when the device
            // reports orientation.
            hp.sequence = packetIndex;

            if (BleDevice.getInstance().hasOrientation()) {
                hp.flags = flags;
            }
        }
        return hp;
    }

    @Override
    public void onPacket(byte[] bytes) {
        if (AppConstants.PACKETS_DISABLED)
            return;

        // Packets of any other length are dropped. Layout: byte 0 type, byte 1 sequence, six
        // 12-byte groups in bytes 2 to 73, flags at byte 74.
        if (bytes.length != 76)
            return;
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte packet_type = buffer.get();
        try {
            if (packet_type == 72 || packet_type == 73) {
                //PARSE H
                flags = buffer.get(74);
                // Masked to 0..255 because get returns a signed byte.
                flags = flags & 255;
                // The sequence is a signed byte widened to short, so it runs -128..127.
                packetIndex = buffer.get();
                PacketCounter.getInstance().recordSequence(packetIndex);
                TroubleshootingActivity activity = TroubleshootingActivity.current;
                if (activity != null) {
                    activity.lastPacketIndex = packetIndex;
                }
                // Each group holds three 3-byte motion triples followed by one 3-byte angle
                // triple.
                for (int k = 0; k < 6; k++) {
                    ByteBuffer hshorts = ByteBuffer.allocate(50);
                    // Every 3 bytes hold two 12-bit values, written big-endian into hshorts: bytes
                    // AB CD EF give shorts 0x0ABC and 0x0DEF, both in 0..4095.
                    for (int i = 0; i < 3; i++) {
                        byte byte0 = buffer.get();
                        byte byte1 = buffer.get();
                        byte byte2 = buffer.get();
                        hshorts.put((byte) ((byte0 >>> 4) & 0x0F));
                        hshorts.put((byte) (((byte0 << 4) | ((byte1 >>> 4) & 0x0F))));
                        hshorts.put((byte) (byte1 & 0x0F));
                        hshorts.put(byte2);
                    }
                    ByteBuffer angleData = ByteBuffer.allocate(20);
                    byte byte0 = buffer.get();
                    byte byte1 = buffer.get();
                    byte byte2 = buffer.get();
                    angleData.put((byte) ((byte0 >>> 4) & 0x0F));
                    angleData.put((byte) (((byte0 << 4) | (byte1 >>> 4) & 0x0F)));
                    angleData.put((byte) (byte1 & 0x0F));
                    angleData.put(byte2);
                    ((Buffer) angleData).flip();

                    // Yaw spans 180 degrees from revision 4 on and 360 before.
                    int maxYaw = 180;
                    if (DeviceInfo.getInstance().getRevision() < 4) {
                        maxYaw = 360;
                    }

                    // Raw 0..4095 maps to 0..maxYaw and 0..360; values past half range wrap
                    // negative and then both signs flip. Example at revision 4: yaw raw 3000 gives
                    // 131.9, wraps to -48.1, ends 48.1; pitch raw 3000 gives 263.7, wraps to
                    // -96.3, ends 96.3.
                    float yaw = (angleData.getShort() / 4095f) * maxYaw;
                    float pitch = (angleData.getShort() / 4095f) * 360f;
                    if (yaw > (maxYaw / 2)) {
                        yaw -= maxYaw;
                    }

                    yaw *= -1f;

                    if (pitch > 180) {
                        pitch -= 360;
                    }

                    pitch *= -1;


                    boolean isTop = settings.isMountTop();
                    boolean isBackwards = settings.isMountBackwards();
                    boolean isBottom = settings.isMountBottom();

                    // Flipped or inverted devices get no mount offset; otherwise yaw moves up 15
                    // for top-forward and bottom-backward mounts, down 15 for bottom-forward and
                    // top-backward, and stays unchanged for other mounts.
                    if (BleDevice.getInstance().isFlipped() || BleDevice.getInstance().isInverted()) {

                    } else {
                        if (isTop && !isBackwards) {
                            yaw += 15;
                        } else if (isBottom && !isBackwards) {
                            yaw -= 15;
                        } else if (isBottom) {
                            yaw += 15;
                        } else if (isTop) {
                            yaw -= 15;
                        }
                    }

                    ((Buffer) hshorts).flip();
                    // Six shorts per group make two samples of magnitude, gyro X and gyro Z,
                    // twelve per packet; both share the group's yaw and pitch.
                    int samplesPerFrame = 2;
                    for (int i = 0; i < samplesPerFrame; i++) {
                        short packedMagnitude = hshorts.getShort();
                        short packedGyroX = hshorts.getShort();
                        short packedGyroZ = hshorts.getShort();
                        float magnitude = unpack(packedMagnitude);
                        float gx = unpack(packedGyroX);
                        float gz = unpack(packedGyroZ);

                        Sample sample = new Sample();
                        sample.setType("H");
                        sample.setMagnitude(Math.abs(magnitude));
                        sample.setGyroX(gx);
                        sample.setGyroZ(gz);
                        sample.setYaw(yaw);
                        sample.setPitch(pitch);
                        sample.setIndex(packetIndex);
                        sample.setFlags(flags);

                        onSensorData(sample);
                    }
                }
                // An H packet resets the E count, so only 20 E packets in a row trigger recovery.
                errorCount = 0;
            } else if (packet_type == 69) { // E packet
                errorCount++;
                // At 20 E packets the stream is stopped and the H stream restarted, and the count
                // starts over.
                if (errorCount == 20) {
                    AppSettings.getDebugLog().appendLog("E packets in H Pipe");
                    Analytics.logEvent("E_PACKETS_IN_H_PIPE", BluetoothRegulator.getInstance().commandQueue.createDiagnosticsBundle());
                    BluetoothRegulator.getInstance().stopStreaming("Wrong packet recovery");
                    BluetoothRegulator.getInstance().startHPacketStream();
                    errorCount = 0;
                }
            } else {
                Logger.logInfo(tag, "Unknown packet");
            }
        } catch (BufferUnderflowException e) {
            setStopReason("H Buffer Underflow");
            Log.i("chase", "DataPipeV2: Buffer Underflow");
        }
    }

    @Override
    protected void fillExtras(Shot s, ArrayList<Float> extras, int start, int end) {
        // Appends pitchValues from start to end to extras unless either bound is -1, then averages
        // the cant just before the shot.
        if (start != -1 && end != -1)
            extras.addAll(pitchValues.subList(start, end));

        // Scans every second sample of the 32 before shotIndex, 16 reads, skipping indices outside
        // extras. The first read becomes the reference, later reads within 3 of it are summed, and
        // the first larger deviation after a match ends the scan; deviations before any match are
        // passed over.
        int begin = s.shotIndex - 32;
        int last = s.shotIndex;

        Float reference = null;
        float total = 0;
        float count = 0;
        Float avg = null;
        float endPeriod = 0;

        for (int i = begin; i < last; i = i + 2) {
            if (i >= 0) {
                if (i < extras.size()) {
                    float value = extras.get(i);
                    Log.i(tag, "CANT: " + value);
                    if (reference != null) {
                        if (Math.abs(reference - value) < 3) {
                            total += extras.get(i);
                            count++;
                        } else {
                            if (count > endPeriod) {
                                break;
                            }
                        }
                    } else {
                        reference = value;
                    }
                }
            }
        }

        // Without a match s.cants is left untouched.
        if (count == 0) {
            return;
        }

        // The reference itself is not in the average. Example: reads 10, 11, 12, 20 give reference
        // 10, total 23 over 2, a stop at 20, cant 11.5.
        avg = total / count;

        s.cants = new ArrayList<>();
        s.cants.add(avg);
    }

    @Override
    public void resetAll() {
        super.resetAll();
        // The H stream is restarted after the shared reset.
        BluetoothRegulator.getInstance().startHPacketStream();
    }

    @Override
    public void stopRecording() {
        // During a running drill, a last shot with no pending frame either records one now, if its
        // shotIndex lies within the last half buffer (200 samples at 400), or is added to the
        // session as it is.
        if (dataController.lastShot != null) {
            Drill drill = DataController.getInstance().getDrill();
            if (drill.isRunning()) {
                Recordable r = (Recordable) dataController.lastShot;
                if (r.pending == null) {
                    if (dataController.lastShot.shotIndex > index - (.5 * bufferSize)) {
                        r.recordFrame(index, bufferSize);
                    } else {
                        dataController.currentSession.addShot(dataController.lastShot);
                    }
                }
            }
        }
        super.stopRecording();
    }
}

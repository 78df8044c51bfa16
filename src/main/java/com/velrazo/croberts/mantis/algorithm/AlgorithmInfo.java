package com.velrazo.croberts.mantis.algorithm;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.heatmap.AppSettings;

import java.util.ArrayList;

/**
 * A shot detection algorithm and its tuning. Type "H" serves standard drills, "E" the holster
 * draw, and the "V1" algorithm the V1 packet devices. A non-empty mode detects shots by the peak
 * of the motion; an empty mode looks for a spike, then checks gyro, packets and settling.
 * Magnitudes are in g, gyro rates in degrees per second, pitch and yaw in degrees.
 */
public class AlgorithmInfo {
    private static final AlgorithmInfo H = new AlgorithmInfo(1, "H", "peak", "H1");
    private static final AlgorithmInfo E = new AlgorithmInfo(1, "E", "", "E1");
    private static final AlgorithmInfo V1 = new AlgorithmInfo(1, "H", "", "V1");

    public int id;
    /** "H" or "E". */
    public String type;
    public String mode;
    public String algCode;
    public String code;
    public String params = "";

    public float minScore = 0;
    /** Seconds after a shot before another can be detected. */
    public float detectionDelay = 0.5f;
    /** Frames a spike is looked for back from the newest frame. */
    public int frameCount = 10;
    /** Frames of the stylistic hold check; 0 turns it off. */
    public int gangsterWindow = 0;
    public float pitchThreshold = 45;
    public float rollThreshold = 45;

    public float spikeThreshold = 2.0f;
    public float gyroQuietLimit = 100f;
    /** Degrees per sample that mark the start of the release. */
    public float releaseStep = 0.05f;
    public int sampleRate = 100;

    private AlgorithmInfo(int id, String type, String mode, String algCode) {
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.algCode = algCode;
        this.code = algCode;
    }

    /**
     * The algorithm for a packet mode: "E" packets get the holster draw one, the rest "H".
     */
    public static AlgorithmInfo forMode(String modeName) {
        if ("V1".equals(modeName)) {
            return V1;
        }
        return AlgorithmRepository.getInstance().getAlgorithm("E".equals(modeName) ? "E" : "H");
    }

    /**
     * Every algorithm, of either type.
     */
    public static ArrayList<AlgorithmInfo> getAll() {
        ArrayList<AlgorithmInfo> all = new ArrayList<>();
        all.add(H);
        all.add(E);
        all.add(V1);
        return all;
    }

    public static AlgorithmInfo forType(String type) {
        return "E".equals(type) ? E : H;
    }

    public static AlgorithmInfo forVersion(String version) {
        return forMode(version);
    }

    /**
     * The algorithm of the current packet mode.
     */
    public static AlgorithmInfo getCurrent() {
        return forMode(DataController.getInstance().getModeName());
    }

    /**
     * Called when a recording starts.
     */
    public void initialize() {
    }

    public boolean isDelayOk(int framesSinceShot) {
        return framesSinceShot >= detectionDelay * sampleRate;
    }

    /**
     * The index of the largest magnitude among the frames that have frameCount frames after them,
     * within the last buffer; -1 when it is below spikeThreshold.
     */
    public int findPeak(ArrayList<Float> magnitudes) {
        int end = magnitudes.size() - frameCount;
        int start = Math.max(0, end - frameCount);
        int best = -1;
        float max = spikeThreshold;
        for (int i = start; i < end; i++) {
            if (magnitudes.get(i) >= max) {
                max = magnitudes.get(i);
                best = i;
            }
        }
        return best;
    }

    /**
     * The index of the release: the first frame, in the frameCount frames up to idx (twice as
     * many at a high sample rate), where pitch or yaw moves by more than releaseStep. idx when
     * none does.
     */
    public int scoreShot(ArrayList<Float> cumX, ArrayList<Float> cumY, int idx, boolean highRate) {
        int window = highRate ? frameCount * 2 : frameCount;
        int start = Math.max(1, idx - window);
        for (int i = start; i <= idx && i < cumX.size() && i < cumY.size(); i++) {
            float dx = Math.abs(cumX.get(i) - cumX.get(i - 1));
            float dy = Math.abs(cumY.get(i) - cumY.get(i - 1));
            if (dx > releaseStep || dy > releaseStep) {
                return i;
            }
        }
        return idx;
    }

    public boolean hasSpike(ArrayList<Float> magnitudes, int i) {
        return i >= 0 && i < magnitudes.size() && magnitudes.get(i) >= spikeThreshold;
    }

    /**
     * The index of the largest magnitude in the frameCount frames from i.
     */
    public int spikeIndex(ArrayList<Float> magnitudes, int i) {
        int best = i;
        for (int k = i; k < i + frameCount && k < magnitudes.size(); k++) {
            if (magnitudes.get(k) > magnitudes.get(best)) {
                best = k;
            }
        }
        return best;
    }

    /**
     * The bow was held still before the shot: gyro rates stay under gyroQuietLimit in the
     * frameCount frames before j.
     */
    public boolean isGyroQuiet(ArrayList<Float> gyroX, ArrayList<Float> gyroY, int j) {
        int start = Math.max(0, j - frameCount);
        for (int k = start; k < j - 1 && k < gyroX.size() && k < gyroY.size(); k++) {
            if (Math.abs(gyroX.get(k)) > gyroQuietLimit || Math.abs(gyroY.get(k)) > gyroQuietLimit) {
                return false;
            }
        }
        return true;
    }

    /**
     * No packet was dropped around j: frame ids run on by one (wrapping at 256) over frameCount
     * frames on each side.
     */
    public boolean netOk(ArrayList<Float> magnitudes, ArrayList<Integer> frameIds, int j) {
        int start = Math.max(1, j - frameCount);
        int end = Math.min(frameIds.size(), j + frameCount);
        for (int k = start; k < end; k++) {
            if (((frameIds.get(k) - frameIds.get(k - 1)) & 0xff) > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * A shot is a short spike: the magnitude is back under spikeThreshold in the second half of
     * the frameCount frames after index. The check can be turned off in the settings.
     */
    public boolean donnaOk(ArrayList<Float> magnitudes, int index) {
        if (AppSettings.getDebugLog().isDonnaDisabled()) {
            return true;
        }
        for (int k = index + frameCount / 2; k < index + frameCount && k < magnitudes.size(); k++) {
            if (k >= 0 && magnitudes.get(k) >= spikeThreshold) {
                return false;
            }
        }
        return true;
    }

    /**
     * The device was held tilted over the gangsterWindow frames before i, judged from gravity in
     * the accelerometer values.
     */
    public boolean isGangster(ArrayList<Float> xs, ArrayList<Float> ys, ArrayList<Float> zs, int i) {
        if (gangsterWindow <= 0 || i - gangsterWindow < 0 || i > xs.size()) {
            return false;
        }
        double pitch = 0;
        double roll = 0;
        for (int k = i - gangsterWindow; k < i; k++) {
            float x = xs.get(k), y = ys.get(k), z = zs.get(k);
            pitch += Math.toDegrees(Math.atan2(x, Math.sqrt(y * y + z * z)));
            roll += Math.toDegrees(Math.atan2(y, z));
        }
        pitch /= gangsterWindow;
        roll /= gangsterWindow;
        return Math.abs(pitch) > pitchThreshold || Math.abs(roll) > rollThreshold;
    }

    /**
     * The same check on orientation values: mean pitch over pitchThreshold or mean yaw over
     * rollThreshold in the gangsterWindow frames before k.
     */
    public boolean matches(ArrayList<Float> yawValues, ArrayList<Float> pitchValues, int k) {
        if (gangsterWindow <= 0 || k - gangsterWindow < 0 || k > yawValues.size() || k > pitchValues.size()) {
            return false;
        }
        double yaw = 0;
        double pitch = 0;
        for (int i = k - gangsterWindow; i < k; i++) {
            yaw += yawValues.get(i);
            pitch += pitchValues.get(i);
        }
        return Math.abs(pitch / gangsterWindow) > pitchThreshold || Math.abs(yaw / gangsterWindow) > rollThreshold;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AlgorithmInfo)) return false;
        AlgorithmInfo other = (AlgorithmInfo) o;
        return type.equals(other.type) && code.equals(other.code);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + code.hashCode();
    }
}

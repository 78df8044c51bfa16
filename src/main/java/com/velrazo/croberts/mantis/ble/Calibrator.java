/*
 * Estimates gyro zero offsets in software by feeding each sample's X and Z gyro readings into two
 * running averages. The tight track allows 0.4 of drift and the loose track allows 0.8, and either
 * one restarts from the current sample when a reading strays. The loose track runs only until
 * calibration. When the tight track holds 250 steady samples, or the loose one 650, its average
 * becomes the offset subtracted in place from the gyro values of later samples, and
 * finishCalibration tells the listener and may stop or switch the stream. Progress reports come
 * from whichever track is further along, scaled so each reaches 100 at its target, and the one
 * instance from getInstance holds all this state until reset or restart.
 */
package com.velrazo.croberts.mantis.ble;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.EventLogger;
import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.Locale;

public class Calibrator {
    /**
     * When false, the 250-sample track never sets offsets or finishes calibration, so only the
     * 650-sample track can.
     */
    public boolean autoCalibrate = true;
    private String TAG = "Calibrator";
    /**
     * Count and sums of the tight track. After each calibration the count drops to 25 and the sums
     * to a tenth, so this track keeps refining the offsets even after calibrated is set.
     */
    private float sampleCount = 0;
    private float sumX = 0, sumY = 0, sumZ = 0;
    /**
     * Loose track with a target of 650. It only updates while not calibrated and restarts from the
     * current sample when it completes.
     */
    private float archerSampleCount = 0;
    private float archerSumX = 0, archerSumY = 0, archerSumZ = 0;
    /**
     * Subtracted from each sample that gets past the early returns in addSample; all three stay 0
     * until a track completes.
     */
    private float offsetX = 0, offsetY = 0, offsetZ = 0;
    /**
     * Text record of raw sample rows and marks, read through getLog; rows stop being added once
     * calibrated.
     */
    private StringBuilder log = new StringBuilder();
    private boolean calibrated = false;
    private static Calibrator instance;
    private CalibratorListener listener;

    public static Calibrator getInstance() {
        if (instance == null)
            instance = new Calibrator();
        return instance;
    }

    private void logSample(Sample sample) {
        if (calibrated)
            return;
        try {
            // H rows hold magnitude, gyro X and Z, yaw, pitch and index, while every other type
            // holds all three accel and gyro axes plus the index.
            if (sample.getType().equals("H"))
                log.append(String.format(Locale.US, "%f, %f, %f, %f, %f, %d\n", sample.getMagnitude(), sample.getGyroX(), sample.getGyroZ(), sample.getYaw(), sample.getPitch(), sample.getIndex()));
            else
                log.append(String.format(Locale.US, "%f, %f, %f, %f, %f, %f, %d\n", sample.getAccelX(), sample.getAccelY(), sample.getAccelZ(), sample.getGyroX(), sample.getGyroY(), sample.getGyroZ(), sample.getIndex()));
        } catch (OutOfMemoryError oome) {
            //Clear out old info
            log = new StringBuilder();
            //Alert about error
            log.append("Starting Over Due to Out of Memory Error.\n");
        }
    }

    private void notifyProgress(int percentage) {
        // Once calibrated, nothing is reported, so later refinements of the tight track send no
        // progress.
        if (calibrated) return;
        if (listener == null) return;
        listener.onProgress(percentage);
    }

    /**
     * Only the first call notifies the listener and logs. If the device is connected, streaming is
     * left alone. If recording is on but isHolsterDraw() is false, streaming is also unchanged.
     */
    public void finishCalibration() {
        if (!calibrated) {
            calibrated = true;
            if (listener != null)
                listener.onCalibrated();
            AppSettings.getDebugLog().appendLog("Software Calibrated");
            if (BleDevice.getInstance().isConnected())
                return;

            if (!DataController.getInstance().recording) {
                BluetoothRegulator.getInstance().stopStreaming("Calibrated");
            } else if (DataController.getInstance().getDrill().isHolsterDraw()) {
                BluetoothRegulator.getInstance().stopStreaming("Calibrated");
                BluetoothRegulator.getInstance().startEPacketStream();
            }
        }
        calibrated = true;


    }

    /**
     * While AppConstants.APP_CALIBRATED is set, samples pass through with no offset, and the
     * listener hears onCalibrated once.
     */
    public void addSample(Sample sample) {
        // With the flag set, both tracks and the offsets are skipped, and setting calibrated keeps
        // later calls from firing onCalibrated again.
        if (AppConstants.APP_CALIBRATED) {
            if (!calibrated) {
                Logger.logInfo(TAG, "App has calibrated");
                if (listener != null)
                    listener.onCalibrated();
            }
            calibrated = true;
            return;
        }

        // H and E samples are ignored until the hardware reports calibration, so they get no
        // offset at all.
        if ((sample.getType().equals("H") || sample.getType().equals("E")) && !BluetoothRegulator.getInstance().isHardwareCalibrated()) {
            return;
        }


        logSample(sample);

        float x = sample.getGyroX();
        float y = sample.getGyroY();
        float z = sample.getGyroZ();
        // Divides by at least 1, so the average of the empty first track is 0; the count still
        // matches the number of samples summed.
        float rollingAverageX = sumX / Math.max(sampleCount, 1);
        float rollingAverageZ = sumZ / Math.max(sampleCount, 1);

        // A sample whose X or Z is more than 0.4 from the tight average restarts the track from
        // that sample alone; Y is summed but never tested.
        float threshold = 0.4f;
        // Reset if this sample varied too much from the rolling average
        if (x > rollingAverageX + threshold || x < rollingAverageX - threshold ||
                z > rollingAverageZ + threshold || z < rollingAverageZ - threshold) {
            sumX = x;
            sumY = y;
            sumZ = z;
            sampleCount = 1;
            // Like the rows, marks are only logged until calibration.
            if (!calibrated)
                log("# Resetting");
        } else {
            sumX += x;
            sumY += y;
            sumZ += z;
            sampleCount++;
            // Every fourth sample, the tight track reports if it is ahead of the loose one. 250 /
            // 2.5 and 650 / 6.5 both equal 100, so 100 tight samples report 40.
            if (sampleCount % 4 == 0)
                if (sampleCount / 2.5f > archerSampleCount / 6.5f)
                    notifyProgress((int) (sampleCount / 2.5f));
        }


        float rollingAverageArcherX = archerSumX / Math.max(archerSampleCount, 1);
        float rollingAverageArcherZ = archerSumZ / Math.max(archerSampleCount, 1);

        float archerThreshold = 0.8f;
        // The loose track runs only before calibration, and its restart reports 0 even when the
        // tight track is further along.
        if (!calibrated) {
            if (x > rollingAverageArcherX + archerThreshold || x < rollingAverageArcherX - archerThreshold ||
                    z > rollingAverageArcherZ + archerThreshold || z < rollingAverageArcherZ - archerThreshold) {
                archerSumX = x;
                archerSumY = y;
                archerSumZ = z;
                archerSampleCount = 1;
                log("# Resetting");
                notifyProgress(0);
            } else {
                archerSumX += x;
                archerSumY += y;
                archerSumZ += z;
                archerSampleCount++;
                if (archerSampleCount % 4 == 0)
                    if (archerSampleCount / 6.5f > sampleCount / 2.5f)
                        notifyProgress((int) (archerSampleCount / 6.5f));
            }
        }


        // With exactly 250 samples, dividing the sums by 10 and setting the count to 25 keeps the
        // same average, so the track recalibrates after every further 225 steady samples.
        if (sampleCount >= 250) {
            if (autoCalibrate) {
                offsetX = sumX / sampleCount;
                offsetY = sumY / sampleCount;
                offsetZ = sumZ / sampleCount;
                // Dont completely reset sampleCount
                sampleCount = 25;
                // Scale the sums down along with the count
                sumX = sumX / 10;
                sumY = sumY / 10;
                sumZ = sumZ / 10;
                if (!calibrated)
                    log("# Calibrated!");
                EventLogger.getInstance().logEvent("Software Calibrated");
                finishCalibration();
            }
        }

        // The loose track's average replaces the offsets, and the track restarts from the current
        // sample.
        if (archerSampleCount >= 650) {
            offsetX = archerSumX / archerSampleCount;
            offsetY = archerSumY / archerSampleCount;
            offsetZ = archerSumZ / archerSampleCount;
            archerSumX = x;
            archerSumY = y;
            archerSumZ = z;
            archerSampleCount = 1;
            log("# Archery Calibrated!");
            finishCalibration();
        }
        // The sample is changed in place, so callers read the corrected gyro values from the same
        // object.
        sample.setGyroX(sample.getGyroX() - offsetX);
        sample.setGyroY(sample.getGyroY() - offsetY);
        sample.setGyroZ(sample.getGyroZ() - offsetZ);
    }

    public String getLog() {
        return log.toString();
    }

    public boolean isCalibrated() {
        // True if either the build flag or the software calibration says so.
        return AppConstants.APP_CALIBRATED || calibrated;
    }

    public void log(String msg) {
        log.append(msg + "\n");
    }

    public void restart() {
        // Also clears the hardware calibration, which reset alone leaves as it is.
        BluetoothRegulator.getInstance().resetCalibration();
        reset();
    }

    /**
     * Clears both tracks, the offsets and the log, and makes the next addSample start collecting
     * again.
     */
    public void reset() {
        sampleCount = 0;
        sumX = 0;
        sumY = 0;
        sumZ = 0;
        archerSampleCount = 0;
        archerSumX = 0;
        archerSumY = 0;
        archerSumZ = 0;
        offsetX = 0;
        offsetY = 0;
        offsetZ = 0;
        log = new StringBuilder();
        log("# Reset Calibrator");
        AppSettings.getDebugLog().appendLog("Reset Software calibrator");
        calibrated = false;
        if (listener != null)
            listener.onReset();
    }

    public void setListener(CalibratorListener listener) {
        this.listener = listener;
    }

    /**
     * onCalibrated fires at most once between resets, whether from addSample or finishCalibration,
     * since both set calibrated.
     */
    public interface CalibratorListener {

        public void onReset();

        public void onProgress(int percent);

        public void onCalibrated();
    }
}

package com.velrazo.croberts.mantis.ble;

import android.content.Context;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the recorded samples, and the marks set when the pipe is paused or resumed, to a text
 * file while sending data is turned on in the settings (SEND_DATA_ENABLED). The file goes to
 * <cacheDir>/MantisxLogFiles, the folder ReportSender keeps its log files in, named
 * sample_data_MM_dd_hh_mm_ss.txt. A file is opened by the first line after close(), and
 * DataPipe.resetAll closes it, so each recording gets its own file.
 */
public class FileLogger {
    private static final String TAG = "FileLogger";
    private static FileLogger instance;
    private BufferedWriter writer;

    public static FileLogger getInstance() {
        if (instance == null) {
            instance = new FileLogger();
        }
        return instance;
    }

    /**
     * H rows hold magnitude, gyro X, gyro Z, yaw, pitch, sequence and flags; other rows hold accel
     * X, Y, Z, gyro X, Y, Z and sequence (the column orders of Calibrator's log).
     */
    public void logSample(Sample sample) {
        if (sample.getType().equals("H"))
            write(String.format(Locale.US, "%f, %f, %f, %f, %f, %d, %d\n", sample.getMagnitude(), sample.getGyroX(), sample.getGyroZ(), sample.getYaw(), sample.getPitch(), sample.getIndex(), sample.getFlags()));
        else
            write(String.format(Locale.US, "%f, %f, %f, %f, %f, %f, %d\n", sample.getAccelX(), sample.getAccelY(), sample.getAccelZ(), sample.getGyroX(), sample.getGyroY(), sample.getGyroZ(), sample.getIndex()));
    }

    public void logMark(String mark) {
        write(mark + "\n");
    }

    public synchronized void close() {
        if (writer == null)
            return;
        try {
            writer.close();
        } catch (IOException e) {
            Logger.logError(TAG, "" + e, e);
        }
        writer = null;
    }

    private synchronized void write(String text) {
        if (writer == null && !open())
            return;
        try {
            writer.write(text);
        } catch (IOException e) {
            Logger.logError(TAG, "" + e, e);
            close();
        }
    }

    private boolean open() {
        if (!AppPreferences.getBoolean("SEND_DATA_ENABLED", false))
            return false;
        Context context = DataController.getInstance().context;
        if (context == null)
            return false;
        File root = new File(context.getCacheDir(), "MantisxLogFiles");
        if (!root.exists() && !root.mkdir())
            return false;
        String date = new SimpleDateFormat("MM_dd_hh_mm_ss", Locale.US).format(new Date());
        try {
            writer = new BufferedWriter(new FileWriter(new File(root, "sample_data_" + date + ".txt")));
            return true;
        } catch (IOException e) {
            Logger.logError(TAG, "" + e, e);
            return false;
        }
    }
}

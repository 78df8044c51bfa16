/*
 * Assembles a diagnostic report about the current session and device link, then either posts it to
 * the server or saves it as a text file in the app cache. A caller sets userEmail (prefilled from
 * preferences) and any leading message, calls buildReport, then calls sendReport. A failed send
 * falls back to saveLogFile, and the static helpers list and read those saved files later.
 * message, reportData and userEmail are public state shared between these steps, so sendReport
 * sends whatever buildReport last produced.
 */
package com.velrazo.croberts.mantis.util;

import android.app.Activity;
import android.text.format.DateUtils;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.ble.BluetoothRegulator;
import com.velrazo.croberts.mantis.ble.DataPipe;
import com.velrazo.croberts.mantis.heatmap.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ReportSender {
    private String TAG = "DebugEmail";

    /**
     * Prefilled by the constructor from the "last_user_email" preference and written into both the
     * report header and the request.
     */
    public String userEmail = "";
    /**
     * Empty until buildReport runs; sendReport and saveLogFile send or write it as is.
     */
    public String reportData = "";
    public String message = "";

    public ReportSender() {
        userEmail = AppPreferences.getString("last_user_email", "");
    }

    public static boolean hasLogFiles(Activity activity) {
        File[] files = getLogFiles(activity);
        return files.length > 0;
    }

    /**
     * Saved reports wait in the log folder until DataSharing.sendPendingData sends them.
     */
    public static boolean hasPendingReports(Activity activity) {
        return hasLogFiles(activity);
    }

    /**
     * Returns an empty array when write permission is missing or the folder was never created, so
     * hasLogFiles is false in both cases; the folder is the one saveLogFile writes to.
     */
    public static File[] getLogFiles(Activity activity) {
        if (!PermissionHelper.hasWriteStoragePermission(activity)) return new File[0];
        File root = new File(activity.getCacheDir(), "MantisxLogFiles");
        if (!root.exists()) return new File[0];
        Logger.logInfo("SendData", "ROOT: " + root.getAbsolutePath());

        return root.listFiles();
    }

    /**
     * Every line, including the last, is followed by "\n", so a file without a trailing newline
     * gains one. The reader is closed even when reading throws.
     */
    public static String readFile(File file) throws IOException {
        BufferedReader reader = new BufferedReader(
                new FileReader(file.getAbsolutePath()));
        try {
            StringBuilder stringBuilder = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                stringBuilder.append(line).append("\n");
                line = reader.readLine();
            }
            return stringBuilder.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Needs a current session and drill on DataController. The header lines start with "#" and are
     * followed by the AppSettings dump. Because message is appended to, calling this twice repeats
     * the header in both message and reportData.
     */
    public void buildReport(String appErrorLog) {
        DataController dataController = DataController.getInstance();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("# Shots Detected: " + dataController.currentSession.getShots().size() + "\n");
        stringBuilder.append("# Drill: " + DataController.getInstance().getDrill().getDrillName() + "\n");
        // A missing or empty note still writes an empty "# Notes:" line, so the header layout
        // stays fixed.
        if (dataController.currentSession.notes == null || dataController.currentSession.notes.isEmpty()) {
            stringBuilder.append("# Notes:\n");
        } else {
            stringBuilder.append("# Notes: " + dataController.currentSession.notes + "\n");
        }
        stringBuilder.append("# Reply to: " + userEmail + "\n");
        if (AppPreferences.getBoolean("has_emailed_data_before", false)) {
            stringBuilder.append("# Has Emailed Previously\n");
        }
        stringBuilder.append(AppSettings.getDebugLog().toString());
        message += stringBuilder.toString();
        String dumpText = DataPipe.getInstance().getLog();
        String lastCommand = "# " + BluetoothRegulator.getInstance().getLastCommand();

        // The order is header, the caller's error log, the DataPipe log, then the last Bluetooth
        // command, with dashed separator lines between the parts.
        reportData = message + "\n" + appErrorLog + "\n" +
                "\n#------------------\n\n" +
                dumpText + "\n" +
                "\n#------------------\n\n" +
                lastCommand;
    }

    /**
     * Returns null on success and a user-facing message otherwise, so callers can show the result
     * directly.
     */
    public String saveLogFile(Activity activity) {
        if (!PermissionHelper.hasWriteStoragePermission(activity)) {
            return "Please enable the storage permission for the Targetly app";
        }

        try {
            File root = new File(activity.getCacheDir(), "MantisxLogFiles");

            if (!root.exists()) {
                if (root.mkdir()) Logger.logInfo(TAG, "CREATED DIRECTORY");
                else {
                    Logger.logInfo(TAG, "NOT ABLE TO CREATE DIRECTORY");

                    return "Unable to save files";
                }
            } else {
                Logger.logInfo(TAG, "DIRECTORY ALREADY EXISTS");

            }

            // Before writing, deletes every saved file last modified more than five days ago,
            // which keeps the folder from growing without limit.
            Date fiveDaysAgo = new Date(new Date().getTime() - 5 * DateUtils.DAY_IN_MILLIS);
            for (File file : root.listFiles()) {
                if (file.lastModified() < fiveDaysAgo.getTime()) {
                    file.delete();
                }
            }

            // The name holds month, day, 12-hour hour, minute and second, so a save within the
            // same second reuses that name and its content is replaced.
            String date = new SimpleDateFormat("MM_dd_hh_mm_ss", Locale.US).format(new Date());
            String fname = "log_data_" + date + ".txt";
            File file = new File(root, fname);
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file);
                 OutputStreamWriter out = new OutputStreamWriter(fos)) {
                out.append(reportData);
            }
            Logger.logInfo(TAG, "SAVED!");
        } catch (Exception e) {
            Logger.logError(TAG, "" + e, e);

            return "There was a problem saving the file to your phone. Please email support@targetly.example.";
        }

        return null;
    }

    public interface ReportCallback {
        void onSuccess();

        void onFailure(String error);
    }

    /**
     * Sends the email, message and full report as one JSON body to "report-data/". Any reply
     * without success set to true saves the report locally before passing the server's "error"
     * text to the callback.
     */
    public void sendReport(final Activity activity, final ReportCallback callback) {
        JSONObject dataParam = new JSONObject();
        try {
            dataParam.put("email", userEmail);
            dataParam.put("message", message);
            dataParam.put("data", reportData);
        } catch (Exception e) {
            Logger.logError(TAG, "" + e, e);
        }

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.callback = new ServerRequest.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // optBoolean yields false when the key is missing, so the error objects from
                // ServerRequest, which carry only "error", take the failure branch.
                if (response.optBoolean("success")) {
                    if (callback != null) callback.onSuccess();
                } else {
                    // failed to send data
                    saveLogFile(activity);
                    if (callback != null) callback.onFailure(response.optString("error"));
                }
            }
        };
        apiRequest.post("report-data/", dataParam);
    }
}

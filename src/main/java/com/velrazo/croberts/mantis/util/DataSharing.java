package com.velrazo.croberts.mantis.util;

import android.content.Context;

import com.velrazo.croberts.mantis.DataController;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Sharing data with support. Reports that could not be sent, and the sample logs written while
 * sending data is on, wait as files in the cache folder MantisxLogFiles; sendPendingData posts
 * each one to report-data/ and deletes it once the server has it.
 */
public class DataSharing {
    private static final String TAG = "DataSharing";

    /**
     * Set by the settings screen when the user turns sending data on or off.
     */
    public static boolean enabled = false;

    /**
     * On while the troubleshooter is open.
     */
    public static boolean sharingEnabled = false;

    /**
     * A file that fails to send stays for the next call.
     */
    public static void sendPendingData() {
        Context context = DataController.getInstance().context;
        if (context == null) return;
        File root = new File(context.getCacheDir(), "MantisxLogFiles");
        File[] files = root.listFiles();
        if (files == null) return;

        for (final File file : files) {
            JSONObject data = new JSONObject();
            try {
                data.put("email", AppPreferences.getString("last_user_email", ""));
                data.put("message", "# Pending data: " + file.getName());
                data.put("data", ReportSender.readFile(file));
            } catch (IOException e) {
                Logger.logError(TAG, "" + e, e);
                continue;
            } catch (Exception e) {
                Logger.logError(TAG, "" + e, e);
            }

            ApiRequest request = new ApiRequest();
            request.callback = new ServerRequest.ResponseCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.optBoolean("success")) {
                        file.delete();
                    } else {
                        Logger.logInfo(TAG, "Not sent: " + file.getName() + " " + response.optString("error"));
                    }
                }
            };
            request.post("report-data/", data);
        }
    }
}

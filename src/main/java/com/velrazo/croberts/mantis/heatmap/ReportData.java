/*
 * Builds a support report. The setters store the user's message, reply address, extra text and app
 * state on one shared instance, and sendReport combines them with device logs and either posts
 * them to the report-data endpoint or hands them to email. The setters must run before
 * getMessageBody or sendReport, because a null message makes getMessageBody throw; a null email or
 * extra text is written out as "null".
 */
package com.velrazo.croberts.mantis.heatmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velrazo.croberts.mantis.activities.ReportDataActivity;
import com.velrazo.croberts.mantis.ble.DataPipe;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ServerRequest;

import org.json.JSONObject;

public class ReportData {
    private static final ReportData INSTANCE = new ReportData();
    private String messageText;
    private String email;
    private String extraText;
    private String appState;
    private String tag = "Troubleshoot";

    public static ReportData getInstance() {
        return INSTANCE;
    }

    public String getLogData() {
        // The app state comes first, then the data pipe log, then the debug log with each line
        // prefixed by "# "; log lines a and b become "\n# a\n# b".
        String logData = appState + "\n\n#***********\n\n# " + DataPipe.getInstance().getLog();

        logData += "\n\n#***********\n\n# ";

        String[] lines = AppSettings.getDebugLog().getLogText().split("\n");
        for (String line : lines) {
            logData += "\n# " + line;
        }
        return logData;
    }

    public String getMessageBody() {
        // Each message line gets a "# " prefix, so "hi\nthere" becomes "# hi\n# there".
        String messageBodyToUse = "# " + messageText.replace("\n", "\n# ");
        messageBodyToUse += "\n\n# Reply to: " + email;
        messageBodyToUse += "\n" + AppSettings.getDebugLog().buildConfigSummary();
        messageBodyToUse += "\n" + extraText;
        return messageBodyToUse;
    }

    public Intent createIntent(Context context) {
        Intent intent = new Intent(context, ReportDataActivity.class);
        return intent;
    }

    public void sendReport(final Activity activity, final ReportCallback callback, final boolean emailOnFailure) {
        final JSONObject data = new JSONObject();
        // One specific account code skips the server and goes straight to email.
        if (Account.getInstance().getAccountCode() == 39157) {
            DisplayUtil.sendEmail(activity, getMessageBody(), getLogData(), email);
            return;
        }
        try {
            data.put("email", email);
            data.put("message", getMessageBody());
            // The message body appears again at the head of the data field, so the server gets it
            // both alone and alongside the logs.
            data.put("data", getMessageBody() + "\n\n" + getLogData() + "\n\n" + AppSettings.getDebugLog().buildSupportReport());
        } catch (Exception e) {
            // A JSON failure is only logged; the request is still posted with whatever fields were
            // set.
            Logger.logError(tag, "" + e, e);
        }

        ApiRequest req = new ApiRequest();
        req.callback = new ServerRequest.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // Both a successful post and a fallback email set has_emailed_data_before; a
                // failure without emailOnFailure leaves it unchanged. A missing error string
                // reaches onError as an empty string.
                if (response.optBoolean("success")) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    AppPreferences.getPreferences().edit().putBoolean("has_emailed_data_before", true).apply();
                } else {
                    if (emailOnFailure) {
                        DisplayUtil.sendEmail(activity, getMessageBody(), getLogData(), email);
                        AppPreferences.getPreferences().edit().putBoolean("has_emailed_data_before", true).apply();
                    }
                    if (callback != null) {
                        callback.onError(response.optString("error"));
                    }
                }
            }
        };
        req.post("report-data/", data);
    }

    public void setAppState(String appState) {
        this.appState = appState;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public interface ReportCallback {
        void onSuccess();

        void onError(String errorMessage);
    }
}

/*
 * Submits one session's result to a leaderboard server together with a display name and note. The
 * caller fills displayName, note and session, then calls submit, which builds a JSON body from
 * those fields and the active account's name. The server's "code" decides whether the optional
 * callback gets onSuccess or onFailure with the server's "message".
 */
package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.ServerRequest;

import org.json.JSONObject;

public class Leaderboard {
    public static final String LEADERBOARD_URL_KEY = "leaderboard_url";

    public String displayName;
    public String note;
    public Session session;

    public interface LeaderboardCallback {
        void onSuccess();
        void onFailure(String message);
    }

    public String sanitize(String s) {
        StringBuilder sb = new StringBuilder();

        try {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (Character.isLetterOrDigit(c) || Character.isSpaceChar(c)
                        || Character.isWhitespace(c)) {
                    sb.append(c);
                } else {
                    String escaped = String.valueOf(c);
                    if (c < 0 || c > 255) {
                        escaped = "\\u" + Integer.toHexString(c);
                    }
                    sb.append(escaped);
                }
            }

            Logger.logInfo("Leaderboard", sb.toString());
        } catch (Exception e) {
            Logger.logError("Leaderboard", e + "", e);
        }

        return sb.toString();
    }

    /**
     * Requires an active account and a non-null session. If building the JSON throws, the error is
     * logged and whatever fields were already added are still posted.
     */
    public void submit(final LeaderboardCallback callback) {
        Account account = Account.getActive();

        JSONObject request = new JSONObject();
        try {
            request.put("b", account.getName());
            request.put("a", "add");
            request.put("n", sanitize(displayName));
            request.put("s", session.averageScore);
            request.put("t", sanitize(note));
            request.put("drill_id", session.drillId);
            request.put("time", session.getTimeSeconds());
            request.put("shot_count", session.getShots().size());
        } catch (Exception e) {
            Logger.logError("Leaderboard", e + "", e);
        }

        ApiRequest r = new ApiRequest();
        // The leaderboard has its own server, the "leaderboard_url" preference when set.
        r.url = AppPreferences.getString(LEADERBOARD_URL_KEY, "https://server.example/lead/");
        r.callback = new ServerRequest.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // Anything other than code "200", including a missing code, is reported as a
                // failure. Both outcomes are dropped silently when callback is null.
                if (response.optString("code").equals("200")) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(response.optString("message"));
                    }
                }
            }
        };

        r.post("api.jsp", request);
    }
}

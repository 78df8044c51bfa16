/*
 * Holds one user's profile and course progress, and keeps it in preferences as JSON through
 * toJson, fromJson and save. getCurrent caches the account the AccountLibrary has selected;
 * clearCurrent and unselect drop that cache so the next call reads the selection again. login
 * posts credentials to the server, then on the main thread imports the returned user, hands it the
 * unowned sessions and selects it. sync uploads this account's unsynced sessions and merges the
 * server's reply into the local sessions, groups and followers. getDailyScore reads the local
 * "sessions" table for the current account.
 */
package com.velrazo.croberts.mantis.heatmap;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.social.GroupRepository;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.ServerRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of the app: the guest, or an account kept in the AccountLibrary. Each account is stored
 * under "<pk>_account" and the selection under "selected_user_pk".
 * <p>
 * Sign-in (login/) and sync (sync/) go to the server at ServerRequest's address.
 */
public class Account {
    /**
     * Cached selection; null means the next getCurrent asks the AccountLibrary again.
     */
    private static Account current;
    /**
     * Built lazily by getDefault and then kept for the life of the process.
     */
    private static Account guest;

    /**
     * Notified at the end of each successful sync, after the sync callback has run.
     */
    public static UiListener uiListener;

    public interface UiListener {
        void onSyncComplete();
    }

    public interface LoginCallback {
        void onSuccess();

        void onError(String error);
    }

    /**
     * Callers use two sets of names for the same two outcomes; each pair reaches the other.
     */
    public interface AccountSyncCallback {
        default void onSuccess() {
            onSyncSuccess();
        }

        default void onError(String error) {
            onSyncError(error);
        }

        /**
         * sync only calls onSuccess and onError, so an implementer may override either those or
         * these; left alone, these defaults do nothing.
         */
        default void onSyncSuccess() {
        }

        default void onSyncError(String error) {
        }
    }

    /**
     * 0 together with a null organization marks the guest, and it is the prefix of the preference
     * key in save, so the guest is stored as "0_account".
     */
    private int userPk = 0;
    private String secretKey;
    private String photoUrl;
    /**
     * Milliseconds from the device clock, set only after a successful sync and sent back to the
     * server on the next one.
     */
    private long lastSyncTime = 0;
    private int accountCode = 0;
    /**
     * Set when sync starts and cleared only when a response arrives.
     */
    private boolean syncing = false;

    public String name;
    public String username;
    public String organization;
    public String organizationId;

    /**
     * 0 means no course has been started; courseTarget counts from 0 and CourseManager shows it
     * plus one.
     */
    public int currentCourse = 0;
    public int courseLevel = 0;
    public int courseTarget = 0;
    public int challengeNumber = 0;
    /**
     * Null means every session of the account counts toward the course; stored as epoch
     * milliseconds.
     */
    public Date challengeStartDate;

    public boolean basicMarksmanshipComplete;
    public boolean advancedMarksmanshipComplete;
    public boolean eliteMarksmanshipComplete;
    public boolean gecko45Complete;
    public boolean basicCombatComplete;
    public boolean advancedCombatComplete;
    public boolean eliteCombatComplete;

    /**
     * The selected account, or the guest when none is selected. Never null.
     */
    public static Account getCurrent() {
        if (current == null) {
            current = AccountLibrary.getInstance().getSelectedAccount();
        }
        return current;
    }

    /**
     * The guest account, used when no account is selected.
     */
    public static Account getDefault() {
        if (guest == null) {
            guest = new Account();
            // Falls back to the literal "Guest" while DataController has no context, since the
            // string resource can't be read yet.
            guest.name = DataController.getInstance().context == null ? "Guest"
                    : DataController.getInstance().context.getString(R.string.guest_account);
        }
        return guest;
    }

    public static Account getInstance() {
        return getCurrent();
    }

    public static Account getActive() {
        return getCurrent();
    }

    public static void clearCurrent() {
        current = null;
    }

    /**
     * Null for a null object.
     */
    public static Account fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Account a = new Account();
        // optInt, optLong and optBoolean give 0 or false for missing keys, and optString with a
        // null fallback keeps missing text null, so a round trip through toJson keeps null fields
        // null.
        a.userPk = json.optInt("user_pk");
        a.secretKey = json.optString("user_secret_key", null);
        a.name = json.optString("name", null);
        a.username = json.optString("username", null);
        a.organization = json.optString("organization", null);
        a.organizationId = json.optString("organization_id", null);
        a.photoUrl = json.optString("photo_url", null);
        a.lastSyncTime = json.optLong("last_sync_time");
        a.accountCode = json.optInt("account_code");
        a.currentCourse = json.optInt("current_course");
        a.courseLevel = json.optInt("course_level");
        a.courseTarget = json.optInt("course_target");
        a.challengeNumber = json.optInt("challenge_number");
        // Checked first so that a missing date stays null instead of becoming new Date(0).
        if (json.has("challenge_start_date")) {
            a.challengeStartDate = new Date(json.optLong("challenge_start_date"));
        }
        a.basicMarksmanshipComplete = json.optBoolean("basic_marksmanship_complete");
        a.advancedMarksmanshipComplete = json.optBoolean("advanced_marksmanship_complete");
        a.eliteMarksmanshipComplete = json.optBoolean("elite_marksmanship_complete");
        a.gecko45Complete = json.optBoolean("gecko45_complete");
        a.basicCombatComplete = json.optBoolean("basic_combat_complete");
        a.advancedCombatComplete = json.optBoolean("advanced_combat_complete");
        a.eliteCombatComplete = json.optBoolean("elite_combat_complete");
        return a;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is put as null, so null strings are left out and
            // fromJson reads them back as null.
            json.put("user_pk", userPk);
            json.put("user_secret_key", secretKey);
            json.put("name", name);
            json.put("username", username);
            json.put("organization", organization);
            json.put("organization_id", organizationId);
            json.put("photo_url", photoUrl);
            json.put("last_sync_time", lastSyncTime);
            json.put("account_code", accountCode);
            json.put("current_course", currentCourse);
            json.put("course_level", courseLevel);
            json.put("course_target", courseTarget);
            json.put("challenge_number", challengeNumber);
            // Left out when null, which pairs with the has check in fromJson.
            if (challengeStartDate != null) {
                json.put("challenge_start_date", challengeStartDate.getTime());
            }
            json.put("basic_marksmanship_complete", basicMarksmanshipComplete);
            json.put("advanced_marksmanship_complete", advancedMarksmanshipComplete);
            json.put("elite_marksmanship_complete", eliteMarksmanshipComplete);
            json.put("gecko45_complete", gecko45Complete);
            json.put("basic_combat_complete", basicCombatComplete);
            json.put("advanced_combat_complete", advancedCombatComplete);
            json.put("elite_combat_complete", eliteCombatComplete);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Identifies this installation when no account does; made once and stored.
     */
    public static String getUuid() {
        // A random UUID is made on the first call only; later calls return the stored one until
        // preferences are cleared.
        String uuid = AppPreferences.getString("device_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            AppPreferences.putString("device_uuid", uuid);
        }
        return uuid;
    }

    /**
     * Posts the credentials to login/. A refusal passes the server's "error" text on. Otherwise
     * the account in "user" joins the library with its new key, takes over the sessions that have
     * no owner (the guest's, when they were kept) and becomes current. The callback runs on the
     * main thread.
     */
    public static void login(Context context, String username, String password, final LoginCallback callback) {
        // put throws only for a null key or a non-finite number, so with these string values the
        // catch is not expected to run.
        JSONObject data = new JSONObject();
        try {
            data.put("secret_key", "YOUR_SECRET_KEY");
            data.put("username", username);
            data.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Read now because the response is handled later; shown when a failed reply carries no
        // "error" text.
        final String serverError = context.getString(R.string.server_connection_error);
        // The response arrives off the main thread, so all handling and the callback are posted to
        // the main looper.
        final Handler main = new Handler(Looper.getMainLooper());
        ApiRequest request = new ApiRequest();
        request.callback = new ServerRequest.ResponseCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject user = response.optJSONObject("user");
                        // A reply without a "user" object is a failure even when it has no
                        // "error".
                        if (response.has("error") || user == null) {
                            if (callback != null) {
                                callback.onError(response.optString("error", serverError));
                            }
                            return;
                        }

                        AccountLibrary library = AccountLibrary.getInstance();
                        // The order matters for persistence: the key is set before save writes
                        // "<pk>_account", and the library's list is saved last, after the
                        // selection has changed.
                        Account a = library.importAccount(user);
                        a.setCredentials(user.optString("user_secret_key"));
                        a.save();
                        Session.assignUser(a);
                        library.selectAccount(a);
                        library.saveAccounts();

                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
            }
        };
        request.post("login/", data);
    }

    /**
     * Logs the current account out of the library and falls back to the guest.
     */
    public static void logout() {
        // For the guest only the cache is dropped, and the next getCurrent reads the library's
        // selection again.
        Account a = getCurrent();
        if (!a.isGuest()) {
            AccountLibrary.getInstance().logout(a);
        }
        clearCurrent();
    }

    /**
     * The best session average of the current account on the day of the given date, 0 without
     * sessions.
     */
    public static float getDailyScore(Date day) {
        // The day is cut to local midnight and a half-open range of 86400 seconds is built. For
        // example, 14:30 on some day gives [midnight, next midnight). The seconds match the
        // time_stamp unit of "sessions".
        Calendar start = Calendar.getInstance();
        start.setTime(day);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        long startSeconds = start.getTimeInMillis() / 1000;
        long endSeconds = startSeconds + 24 * 60 * 60;

        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        Cursor c = db.rawQuery("SELECT max(average_score) FROM sessions WHERE user_pk = ? AND time_stamp >= ? AND time_stamp < ?",
                new String[]{String.valueOf(getCurrent().getUserPk()), String.valueOf(startSeconds), String.valueOf(endSeconds)});
        // max over no rows still returns one row holding NULL, and getFloat reads that as 0, so a
        // day without sessions gives 0.
        float score = 0;
        if (c.moveToFirst()) {
            score = c.getFloat(0);
        }
        c.close();
        return score;
    }

    public int getUserPk() {
        return userPk;
    }

    public void setUserPk(int userPk) {
        this.userPk = userPk;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * A null key signs the account out of the server.
     */
    public void setCredentials(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getName() {
        return name;
    }

    /**
     * The guest has neither a user pk nor an organization.
     */
    public boolean isGuest() {
        // For example, userPk 0 with organization null is the guest, while userPk 0 with any
        // organization set is not.
        return userPk <= 0 && organization == null;
    }

    public boolean isAnonymous() {
        return isGuest();
    }

    public boolean isSyncing() {
        return syncing;
    }

    public boolean hasPhoto() {
        return photoUrl != null && !photoUrl.isEmpty();
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public int getAccountCode() {
        return accountCode;
    }

    public void save() {
        // The key is built from userPk, so saving after changing userPk writes a new entry and
        // leaves the old one in place.
        AppPreferences.putJsonObject(userPk + "_account", toJson());
    }

    public void makeCurrent() {
        current = this;
        // Stores the pk so the selection can be read back later; making the guest current stores
        // 0.
        AppPreferences.putInt("selected_user_pk", userPk);
    }

    public void unselect() {
        // The cache is cleared only when it holds this account, but the stored selection is reset
        // to 0 in every case.
        if (current == this) {
            current = null;
        }
        AppPreferences.putInt("selected_user_pk", 0);
    }

    /**
     * Sends this account's sessions that have no server key to sync/. The reply holds every
     * session the server keeps for the account: the sent ones get their keys, then all are
     * imported (replacing local copies), and the groups and followers are taken over. Callbacks
     * run on OkHttp's thread.
     */
    public void sync(final AccountSyncCallback callback) {
        syncing = true;

        final ArrayList<Session> sent = new ArrayList<>();
        JSONArray sessionsJson = new JSONArray();
        // Only sessions owned by this account are sent; unsynced sessions of other users wait for
        // their own sync.
        for (Session s : Session.loadUnsynced()) {
            if (s.userPk == userPk) {
                sent.add(s);
                sessionsJson.put(s.toJson());
            }
        }

        JSONObject data = new JSONObject();
        try {
            data.put("secret_key", "YOUR_SECRET_KEY");
            data.put("user_pk", userPk);
            data.put("user_secret_key", secretKey);
            data.put("last_sync_time", lastSyncTime);
            data.put("sessions", sessionsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest request = new ApiRequest();
        request.callback = new ServerRequest.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                syncing = false;
                // A missing "sessions" array counts as a failure; when "error" is absent too, the
                // callback gets an empty string.
                JSONArray held = response.optJSONArray("sessions");
                if (response.has("error") || held == null) {
                    if (callback != null) {
                        callback.onError(response.optString("error"));
                    }
                    return;
                }

                SQLiteDatabase db = Database.getInstance().getWritableDatabase();
                // Each held session is compared by stamp with every sent one. For example, a sent
                // session with stamp "a" gets the pk of the held entry whose stamp is "a", and a
                // held entry with no matching stamp changes nothing here. The pks are written
                // before importSessions runs.
                for (int i = 0; i < held.length(); i++) {
                    JSONObject sessionJson = held.optJSONObject(i);
                    if (sessionJson == null) continue;
                    for (Session s : sent) {
                        if (s.stamp != null && s.stamp.equals(sessionJson.optString("stamp"))) {
                            s.setPk(db, sessionJson.optInt("pk"));
                        }
                    }
                }
                Session.importSessions(held);
                GroupRepository.getInstance().load(response);

                // Updated only on success and saved at once, so the next sync sends this time.
                lastSyncTime = System.currentTimeMillis();
                save();
                if (callback != null) {
                    callback.onSuccess();
                }
                // Runs after the callback, on the same thread.
                if (uiListener != null) {
                    uiListener.onSyncComplete();
                }
            }
        };
        request.post("sync/", data);
    }

    @Override
    public boolean equals(Object o) {
        // Two accounts are equal when they have the same pk and name, so two guests with the same
        // name are equal.
        if (!(o instanceof Account)) {
            return false;
        }
        Account other = (Account) o;
        if (userPk != other.userPk) {
            return false;
        }
        return name == null ? other.name == null : name.equals(other.name);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal accounts always hash alike.
        return 31 * userPk + (name == null ? 0 : name.hashCode());
    }
}

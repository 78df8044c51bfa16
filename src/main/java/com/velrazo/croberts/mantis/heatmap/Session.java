/*
 * Stores shooting sessions and their shots in the local SQLite tables sessions and shots, converts
 * them to and from JSON for the server and for a draft kept in preferences, and posts deletions
 * and shot fetches through ApiRequest. Static finders run a query and turn each row into the
 * subclass that createForGunType picks from its gun_type, then fill it with loadFromCursor.
 * Imports and drafts do the same with loadFromJson. Each instance keeps live and deleted shots in
 * two lists that getShots fills lazily from the database, plus a cached count used when no shots
 * are in memory. The local sessionId ties a row to its shot rows, pk is the key used with the
 * server (0 marking unsynced sessions), and stamp identifies a session when deletions are queued.
 */
package com.velrazo.croberts.mantis.heatmap;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.algorithm.AlgorithmInfo;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.ble.BleDevice;
import com.velrazo.croberts.mantis.archerytrace.ArcheryController;
import com.velrazo.croberts.mantis.archerytrace.ArcherySession;
import com.velrazo.croberts.mantis.heatmap.scoring.ScoredSession;
import com.velrazo.croberts.mantis.heatmap.subuser.Subuser;
import com.velrazo.croberts.mantis.heatmap.subuser.SubuserManager;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ServerRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Session {

    private static String TAG = "Session";
    /**
     * Static, so it is shared by every session in the process. insertShots and the JSON error path
     * of importSessions log their analytics event only while this is false. It is set after the
     * first failure and never reset here.
     */
    private static boolean dbErrorReported = false;

    /**
     * Key exchanged with the server: fetchShots sends it as session_pk. 0 means not yet synced,
     * which is what loadUnsynced selects and what removeShot and resetPk set it back to.
     */
    public int pk = 0;
    /**
     * Local row id in the sessions table, set by save from the insert result or by loadFromCursor;
     * shot rows refer to it through session_id. 0 means no row yet, and loadShots and
     * countShotsInDb then skip their query.
     */
    public int sessionId;
    /**
     * -1 means no firearm; toValues leaves the firearm_id column out in that case, and getFirearm
     * treats any value below 1 as none.
     */
    public int firearmId = -1;
    public String notes = "";
    public boolean enabled = true;
    /**
     * loadFromJson stores NaN here when the JSON has no manual_score, which is why toJson checks
     * for NaN before writing it.
     */
    public double manualScore = 0;

    public String organizationId;

    public int gunType;
    public JSONObject extras = new JSONObject();

    /**
     * Shots removed by the user are kept here rather than dropped, so save and toJson can still
     * write them with the deleted flag set.
     */
    protected ArrayList<Shot> deletedShots = new ArrayList<>();
    protected ArrayList<Shot> shots = new ArrayList<>();

    public boolean deleted = false;
    public boolean dirty = false;
    /** Set while the session is recorded in the troubleshooter. */
    public boolean troubleShooting = false;
    /**
     * When set, fetchShots still replaces the in-memory shots and reports success but skips
     * rewriting the shots table.
     */
    public boolean detached = false;

    /**
     * Random for each new instance, then overwritten by loadFromCursor or loadFromJson;
     * syncDeletions queues it so the server can identify a session by stamp.
     */
    public String stamp = UUID.randomUUID().toString();

    public Date timeStamp;

    public float averageScore;
    public int fireType;
    public int drillId;
    public int dailyId;
    public String drillName;
    public int scoreBars;
    public int timeBars;
    /**
     * Count read from the shot_count column or from JSON, used by getShotCount only when no shots
     * are in memory; a value of 0 makes getShotCount query the shots table.
     */
    private int shotCountCache;
    private String timeDisplay;
    private String problem;
    private String subuser = null;
    /**
     * Removes every session of the account together with its shots. Shots go first because their
     * delete finds session ids through a subquery on sessions; after the sessions rows are gone
     * that subquery would match nothing.
     */
    public static void deleteForUser(Account account) {
        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        String where = " WHERE user_pk=" + account.getUserPk();

        String idsSQL = "SELECT id FROM sessions" + where;

        db.execSQL("DELETE FROM shots WHERE session_id IN ("+ idsSQL +")");
        db.execSQL("DELETE FROM sessions" + where );
    }

    /**
     * Counts the session's shot rows, deleted ones included, since the query has no deleted
     * filter.
     */
    private int countShotsInDb() {
        if (sessionId == 0) return 0;

        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        Cursor c = db.query("shots", null, "session_id="+sessionId, null, null, null, null);
        int shotCount = c.getCount();

        c.close();

        return shotCount;
    }

    /**
     * Reads every shot row of the session, live and deleted, building each through Shot.create(-1)
     * and loadFromCursor; getShots later splits them by their deleted flag.
     */
    private ArrayList<Shot> loadShots() {
        ArrayList<Shot> shots = new ArrayList<>();
        if (sessionId == 0) return shots;

        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        Cursor c = db.query("shots", null, "session_id="+sessionId, null, null, null, null);
        if (c.isClosed()) {
            // Cursor came back closed; wait briefly and query again
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The retry is a fresh recursive call, so it repeats for as long as the query keeps
            // returning a closed cursor.
            return loadShots();
        }
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                Shot shot = Shot.create(-1);
                shot.loadFromCursor(c);
                shots.add(shot);
                c.moveToNext();
            }
        }
        c.close();

        return shots;
    }

    /**
     * Reads the tags preference array and drops empty entries, so a blank tag stored by addTags
     * never shows up. Returns an empty list when the preference is absent.
     */
    public static ArrayList<String> loadTags() {
        ArrayList<String> result = new ArrayList<>();
        JSONArray jsonArray = AppPreferences.getJsonArray("tags");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                String s = jsonArray.optString(i);
                if (s != null && s.length() != 0) {
                    result.add(s);
                }
            }
        }

        return result;
    }

    /**
     * Counts rows whose user_pk is 0; in SQL, rows whose user_pk is NULL do not match, unlike in
     * assignUser, which takes both.
     */
    public static int countSessions() {
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        String[] columns = {"id"};
        Cursor c = db.query("sessions", columns, "user_pk = 0", null, null, null, null, null);
        int count = c.getCount();
        c.close();

        return count;
    }

    /**
     * Sessions whose pk is still 0, meaning the server has not assigned one yet.
     */
    public static ArrayList<Session> loadUnsynced() {
        ArrayList<String> wheres = new ArrayList<>();
        wheres.add("pk = 0");

        return Session.queryOne(DisplayUtil.buildWhere(wheres));
    }

    private boolean hasDrillName() {
        return drillName != null && drillName.length() > 0;
    }

    /**
     * Picks the subclass for a gun type. In archery mode every type gives an ArcherySession.
     * Otherwise -1 is read as 4, 0 and 1 give ReviewSession, archery gun types give
     * ArcherySession, 3 gives ScoredSession, and anything else gives ReviewSession. The factory
     * does not set the gunType field, so callers assign it themselves afterward.
     */
    public static Session createForGunType(int gunType) {
        if (AppConstants.ARCHERY_MODE) {
            return new ArcherySession();
        } else if (gunType == -1) {
            gunType = 4;
        }
        if (gunType == 0 || gunType == 1) {
            return new ReviewSession();
        } else if (ArcheryController.isArcheryGunType(gunType)) {
            return new ArcherySession();
        } else if (gunType == 3) {
            return new ScoredSession();
        } else {
            return new ReviewSession();
        }
    }

    /**
     * Sends the queued deletions, adding the given session first when there is one. That session's
     * rows are removed locally and its stamp is appended and saved to preferences before the
     * request, so it stays queued if the post fails. Both queues are emptied only when the reply
     * has success equal to "true". The pk queue is only read and cleared by this method. Passing
     * null just retries whatever is already queued.
     */
    public static void syncDeletions(final Session deletedSession) {
        JSONArray pks = AppPreferences.getJsonArray("sessions_to_delete");
        JSONArray stamps = AppPreferences.getJsonArray("session_stamps_to_delete");

        if (pks == null) {
            pks = new JSONArray();
        }
        if (stamps == null) {
            stamps = new JSONArray();
        }
        if (deletedSession != null) {
            deletedSession.markDeleted();
            stamps.put(deletedSession.stamp);
            AppPreferences.putJsonArray("session_stamps_to_delete", stamps);
        }

        // With both queues empty there is nothing to send, so no request is made.
        if (pks.length() == 0 && stamps.length() == 0) return;

        final Account account = Account.getCurrent();

        JSONObject data = new JSONObject();
        try {
            data.put("secret_key", "YOUR_SECRET_KEY");
            data.put("session_pks", pks);
            data.put("session_stamps", stamps);
            // Guests are identified by the device uuid; signed-in users by their pk and user
            // secret key.
            if (account == null) {
                data.put("uuid", Account.getUuid());
            } else {
                data.put("user_pk", account.getUserPk());
                data.put("user_secret_key", account.getSecretKey());
            }
        } catch (Exception e) {
            Logger.logError(TAG, ""+ e, e);
        }

        ApiRequest serverRequest = new ApiRequest();
        serverRequest.callback = new ServerRequest.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                String success = response.optString("success");
                if ("true".equals(success)) {
                    AppPreferences.putJsonArray("sessions_to_delete", new JSONArray());
                    AppPreferences.putJsonArray("session_stamps_to_delete", new JSONArray());
                }
            }
        };

        serverRequest.post("delete-sessions/", data);
    }

    /**
     * Drops the draft written by saveTempSession, so loadTempSession returns null afterward.
     */
    public static void clearTempSession() {
        AppPreferences.putString("TEMP_LOCAL_UNSAVED_SESSION", null);
    }

    /**
     * Removes the first equal tag from the caller's list and writes the whole list back as the tag
     * preference.
     */
    public static void removeTag(String tag, ArrayList<String> tags) {
        tags.remove(tag);
        AppPreferences.putString("tags", new JSONArray(tags).toString());
    }

    /**
     * Writes server shot summaries for one session row in a single transaction. Entries that are
     * not objects are skipped, and an absent or empty extras becomes "{}". A summary without a
     * numeric score or angle throws, which rolls back every shot of this call; the analytics event
     * is logged only on the first such failure.
     */
    private static void insertShots(SQLiteDatabase db, JSONArray shots, int sessionId) {
        db.beginTransaction();
        try {
            for (int j = 0; j < shots.length(); j++) {
                JSONObject shotData = shots.optJSONObject(j);
                if (shotData == null) continue;

                String extrasData = shotData.optString("extras");
                if (extrasData.equals("")) extrasData = "{}";

                ContentValues data = new ContentValues();
                data.put("session_id", sessionId);
                data.put("score", shotData.getDouble("score"));
                data.put("angle", shotData.getDouble("angle"));
                data.put("extras", extrasData);
                data.put("deleted", false);

                db.insert("shots", null, data);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (!dbErrorReported) {
                Analytics.logEvent("DB_SAVE_ERROR");
            }
            dbErrorReported = true;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Keeps an unsaved session as JSON in preferences. A null session, or one with no shots,
     * leaves any earlier draft untouched. Calling getShots here may load shots from the database
     * when the list is empty.
     */
    public static void saveTempSession(Session session) {
        if (session != null && session.getShots().size() != 0) {
            JSONObject sessionJson = session.toJson();
            AppPreferences.putString("TEMP_LOCAL_UNSAVED_SESSION", sessionJson.toString());
        }
    }

    /**
     * Replaces local copies of server sessions. deleteRemoved first removes rows, and their shots,
     * whose pk matches an incoming session, so a repeated import does not duplicate them. Each
     * JSON entry becomes a subclass by gun_type and is filled by loadFromJson. Entries carrying
     * shot_summaries are inserted at once, because their shots need the new row id. The rest are
     * collected and inserted together in one transaction at the end. A JSONException skips only
     * that entry.
     */
    static void importSessions(JSONArray sessions) {
        if (sessions == null) {
            return;
        }
        SQLiteDatabase db = Database.getInstance().getWritableDatabase();

        deleteRemoved(db, sessions);

        ArrayList<ContentValues> toInsert = new ArrayList<>();

        for (int i = 0; i < sessions.length(); i++) {
            try {
                JSONObject sessionData = sessions.optJSONObject(i);
                if (sessionData == null) continue;

                int gunType = sessionData.optInt("gun_type");
                Session session = Session.createForGunType(gunType);
                session.gunType = gunType;

                // gunType is set before loadFromJson because each shot it builds is created for
                // this type.
                session.loadFromJson(sessionData);

                if (AppConstants.supportsFirearms()) {
                    // getJSONObject throws when the key is absent or not an object, and the catch
                    // below then skips this whole session.
                    JSONObject jsonObject = sessionData.getJSONObject("firearm");
                    if (jsonObject != null && !jsonObject.equals("null")) {
                        Firearm firearm = new Firearm(jsonObject);
                        // A firearm is saved, or matched to a stored one by saveOrFind, only when
                        // both make and model are filled; the session then points at its id.
                        if (firearm.make.length() > 0 && firearm.model.length() > 0) {
                            firearm.gunType = gunType;
                            firearm.arsenal = true;
                            firearm.saveOrFind();

                            session.firearmId = firearm.id;
                            session.firearm = firearm;
                        }
                    }
                }

                ContentValues values = session.toContentValues();
                JSONArray shots = sessionData.optJSONArray("shot_summaries");
                if (shots != null) {
                    // insert returns the new local id, which the shot rows need as their
                    // session_id.
                    int sessionId = (int) db.insert("sessions", null, values);
                    insertShots(db, shots, sessionId);
                } else {
                    toInsert.add(values);
                }
            } catch (JSONException e) {
                Logger.logError("Session", ""+ e, e);

                Bundle params = new Bundle();
                params.putString("error", e.toString());
                params.putInt("i", i);
                params.putInt("length", sessions.length());
                params.putString("sessions", sessions.toString());
                if (!dbErrorReported) {
                    Analytics.logEventWithParams("JSON_EXC_WITH_SESSIONS2", params);
                }
                dbErrorReported = true;
            }
        }

        // Sessions without shot summaries are written in one transaction, so a single failing
        // insert is reported and rolls back the whole batch.
        db.beginTransaction();
        try {
            for (ContentValues values : toInsert) {
                db.insert("sessions", null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Analytics.logEvent("DB_SAVE_ERROR");
        } finally {
            db.endTransaction();
        }
    }

    private void setShotCount(int shotCountCache) {
        this.shotCountCache = shotCountCache;
    }

    /**
     * Adds each line of the text as a tag, trimmed, when it is shorter than 20 characters and not
     * already in the list. Tags are inserted at the front, so later lines end up first: "a\nb" on
     * [c] gives [b, a, c]. The list is then saved as the tag preference. An empty input writes
     * nothing: splitting "" still yields one entry, so only the length check stops it.
     */
    public static void addTags(String newTagText, ArrayList<String> tagsInput) {
        String[] newTags = newTagText.split("\n");
        ArrayList<String> newTagsList = new ArrayList<>(Arrays.asList(newTags));
        if (newTagText.length() > 0 && newTagsList.size() != 0) {
            for (String tag : newTagsList) {
                tag = tag.trim();
                if (tag.length() < 20 && !tagsInput.contains(tag)) {
                    tagsInput.add(0, tag);
                }
            }
            AppPreferences.putString("tags", new JSONArray(tagsInput).toString());
        }
    }

    private void setTimeDisplay(String timeDisplay) {
        this.timeDisplay = timeDisplay;
    }

    /**
     * Gives every session row without an owner (user_pk NULL or 0) to the account.
     */
    public static void assignUser(Account account) {
        SQLiteDatabase db = Database.getInstance().getWritableDatabase();

        ContentValues data = new ContentValues();
        data.put("user_pk", account.getUserPk());

        db.update("sessions", data, "(user_pk IS NULL OR user_pk=0)", null);
    }

    /**
     * Builds a comma-separated list of the incoming pks, falling back to "id" when "pk" is absent,
     * then deletes the matching sessions and their shots. Shots go first because their filter
     * finds session ids through the sessions table.
     */
    private static void deleteRemoved(SQLiteDatabase db, JSONArray sessionsJson) {
        StringBuilder pks = new StringBuilder();
        for (int i = 0; i < sessionsJson.length(); i++) {
            JSONObject sessionData = sessionsJson.optJSONObject(i);
            if (sessionData != null) {
                if (i > 0) pks.append(",");
                int pk = sessionData.optInt("pk", sessionData.optInt("id"));
                pks.append(pk);
            }
        }

        db.delete("shots", "session_id in ( select id from sessions where sessions.pk IN (" + pks.toString() + "))", null);
        db.delete("sessions", "pk IN (" + pks + ")", null);
    }

    /**
     * Highest average score for a drill since the given time, with no user filter, unlike
     * getBestScore. start is turned into epoch seconds because time_stamp is stored in seconds.
     * getInt truncates, so an average of 87.6 comes back as 87.
     */
    public static int maxScoreSince(int id, Date start) {
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        Cursor c = db.rawQuery("SELECT max(average_score) FROM sessions WHERE drill_id = " + id + " AND time_stamp >= " + Long.toString(start.getTime() / 1000), null);

        int highScore = 0;

        if (c.moveToFirst()) {
            highScore = c.getInt(0);
        }

        c.close();

        return highScore;
    }


    /**
     * The best average of the current account's sessions of a drill, with the given firearm when
     * there is one. 0 when no session matches.
     */
    public static float getBestScore(int drillId, Firearm firearm) {
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        String sql = "SELECT max(average_score) FROM sessions WHERE drill_id = ? AND user_pk = ?";
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(drillId));
        args.add(String.valueOf(Account.getCurrent().getUserPk()));
        if (firearm != null) {
            sql += " AND firearm_id = ?";
            args.add(String.valueOf(firearm.id));
        }
        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        float best = 0;
        if (c.moveToFirst()) {
            best = c.getFloat(0);
        }
        c.close();
        return best;
    }

    /**
     * Newest session of any user by time_stamp, or null when the table has no rows.
     */
    @SuppressWarnings("unused")
	public static Session getLatest() {
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        Cursor c = db.query("sessions", null, null, null, null, null, "time_stamp DESC", "1");

        Session lastSession = null;

        if (c.moveToFirst()) {
            int gunType = c.getInt(c.getColumnIndex("gun_type"));
            Session session = Session.createForGunType(gunType);
            session.gunType = gunType;
            session.loadFromCursor(c);
            lastSession = session;
        }
        c.close();

        return lastSession;
    }

    /**
     * Up to three newest sessions of the current account, newest first.
     */
    @SuppressWarnings("unused")
    public static ArrayList<Session> getRecent() {
        ArrayList<Session> recentSessions = new ArrayList<>();
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();

        Cursor c = db.query("sessions", null, "user_pk=?", new String[]{String.valueOf(Account.getCurrent().getUserPk())}, null, null, "time_stamp DESC", "3");

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                int gunType = c.getInt(c.getColumnIndex("gun_type"));
                Session session = Session.createForGunType(gunType);
                session.gunType = gunType;

                session.loadFromCursor(c);
                recentSessions.add(session);

                c.moveToNext();
            }
        }
        c.close();

        return recentSessions;
    }

    /**
     * Rebuilds the draft written by saveTempSession, choosing the subclass from its gun_type.
     * Returns null when no draft is stored or its JSON cannot be parsed.
     */
    public static Session loadTempSession() {
        String s = AppPreferences.getString("TEMP_LOCAL_UNSAVED_SESSION", null);
        if (s == null) return null;
        try {
            JSONObject sessionData = new JSONObject(s);

            int gunType = sessionData.optInt("gun_type");
            Session loadedSession = Session.createForGunType(gunType);
            loadedSession.gunType = gunType;
            loadedSession.loadFromJson(sessionData);
            return loadedSession;
        } catch (JSONException e) {
            Logger.logError(TAG, "" + e, e);
        }

        return null;
    }

    /**
     * Full row for an insert: toValues plus the columns that updateDb never touches (stamp, drill,
     * time display, subuser, owner). timeStamp must be set here, unlike in toValues, which skips a
     * null one. For a non-guest account with a pk, that pk replaces the row's user_pk. Without a
     * pk but with an organization, organization_id is set instead. Guests keep whatever toValues
     * set.
     */
    private ContentValues toContentValues() {
        ContentValues values = toValues();
        values.put("stamp", stamp);
        values.put("drill_id", drillId);
        values.put("time_display", getTimeDisplay());
        values.put("time_stamp", timeStamp.getTime() / 1000);
        values.put("subuser", subuser);

        Account account = Account.getCurrent();
        if (!account.isGuest()) {
            if (account.getUserPk() > 0) {
                values.put("user_pk", account.getUserPk());
            } else if (account.organization != null) {
                values.put("organization_id", account.organizationId);
            }
        }

        // A drillId of 0 or less is open training and is stored under that fixed name, whatever
        // drillName holds.
        if (drillId > 0) {
            values.put("drill_name", drillName);
        } else {
            values.put("drill_name", "Open Training");
        }

        return values;
    }

    /**
     * Looks up by local id. Ids of 0 or below return null without a query, and a result is
     * returned only for a single match.
     */
    public static Session findById(int sessionId) {
        if (sessionId <= 0) return null;
        ArrayList<String> wheres = new ArrayList<>();
        wheres.add("id="+sessionId);

        ArrayList<Session> sessions = Session.queryOne(DisplayUtil.buildWhere(wheres));
        if (sessions.size() == 1) {
            return sessions.get(0);
        }

        return null;
    }

    /**
     * The where string is used as is, with no bound arguments, order or limit; despite the name it
     * can return several sessions.
     */
    protected static ArrayList<Session> queryOne(String whereCriteria) {
        return queryWhere(whereCriteria, null, null, null);
    }

    /**
     * Runs a query on sessions and turns each row into the subclass for its gun_type, filled by
     * loadFromCursor. gun_type is assigned here because loadFromCursor does not read it. Shots are
     * not loaded; getShots fetches them on demand.
     */
    public static ArrayList<Session> queryWhere(String whereCriteria, String[] wheres, String sortBy, String limit) {
        ArrayList<Session> results = new ArrayList<>();
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();

        Cursor c = db.query("sessions", null, whereCriteria, wheres, null, null, sortBy, limit);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                int gunType = c.getInt(c.getColumnIndex("gun_type"));
                Session session = Session.createForGunType(gunType);
                session.gunType = gunType;

                session.loadFromCursor(c);
                results.add(session);

                c.moveToNext();
            }
        }
        c.close();

        return results;
    }

    /**
     * Loads shots from the database only while the in-memory list is empty, splitting the rows
     * into live shots and deletedShots by their deleted flag. A session whose live list stays
     * empty queries again on each call. The returned list is the session's own, so changes to it
     * change the session.
     */
    public ArrayList<Shot> getShots() {
        if (shots.size() == 0) {
            ArrayList<Shot> dbShots = loadShots();
            shots.clear();
            deletedShots.clear();
            for (Shot s : dbShots) {
                if (s.deleted) {
                    deletedShots.add(s);
                } else {
                    shots.add(s);
                }
            }
        }

        return shots;
    }

/**
 * Strips "s" from the display text and parses the rest, for example "12.5s" or "12,5s" to
 * 12.5. A null or unparsable display is logged and gives 0.
 */
double getTimeSeconds() {
	double timeSeconds = 0d;
	try {
		timeSeconds = Double.valueOf(timeDisplay.replace("s", "").replace(',', '.'));
	} catch (Exception e) {
		Logger.logError(TAG, ""+ e, e);
	}
	return timeSeconds;
}

    public String getTimeDisplay() {
        return timeDisplay;
    }

    /**
     * Asks the server for this session's shots by pk. On success the shots list is replaced only
     * when the reply has at least one shot, and the callback runs before anything is written.
     * Unless the session is detached, its shot rows are then deleted and the live shots reinserted
     * under sessionId in one transaction; the deleted list is not written back. An error field in
     * the reply, or a reply without a session object, goes to onError instead.
     */
    public void fetchShots(final Account.AccountSyncCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("secret_key", "YOUR_SECRET_KEY");
            data.put("user_pk", Account.getCurrent().getUserPk());
            data.put("session_pk", pk);
            data.put("user_secret_key", Account.getCurrent().getSecretKey());

        } catch (Exception e) {
            Logger.logError(TAG, ""+ e, e);
        }

        ApiRequest serverRequest = new ApiRequest();

        serverRequest.callback = new ServerRequest.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.has("error")) {
                        if (callback != null) {
                            callback.onError(response.getString("error"));
                        }
                    } else {
                        JSONObject results = response.getJSONObject("session");
                        JSONArray shotArray = results.optJSONArray("shots");
                        if (shotArray != null && shotArray.length() > 0) {
                            ArrayList<Shot> newShots = new ArrayList<>();
                            for (int i = 0; i < shotArray.length(); i++) {
                                JSONObject jsonShot = shotArray.optJSONObject(i);
                                if (jsonShot != null) {
                                    Shot shot = Shot.create(gunType);
                                    shot.fromJson(jsonShot);
                                    newShots.add(shot);
                                }
                            }

                            shots = newShots;
                        }

                        callback.onSuccess();

                        if (detached) return;

                        Logger.logInfo(TAG, "Now... Save shots in the background...");
                        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
                        // Existing rows are removed first so the reinsert does not duplicate them;
                        // this delete runs outside the transaction below.
                        db.delete("shots", "session_id="+sessionId, null);

                        db.beginTransaction();
                        try {
                            for (Shot shot : shots) {
                                shot.insertInto(db, sessionId);
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError("Error parsing shots");
                }
            }
        };
        serverRequest.post("get-session/", data);
    }

    /**
     * True when there are no shots or when any shot has no pitch data.
     */
    public boolean needsScoring() {
        ArrayList<Shot> shots = getShots();
        if (shots.size() == 0) return true;

        for (Shot shot : shots) {
            if (shot.pitches == null || shot.pitches.size() == 0) return true;
        }

        return false;
    }

    /**
     * Fills a session from the current algorithm, the log's gun type and handedness, the selected
     * subuser and the current drill. computeAverage runs over whatever shots were already added.
     * pk is cleared so the session counts as unsynced. With a drill, its timed or untimed seconds
     * set the time display, and a daily drill also applies its own settings through applyTo.
     */
    public void initFrom(DebugLog log) {
        fireType = AlgorithmInfo.getCurrent().id;

        gunType = log.getGunType();
        rightHanded = log.isRightHanded();

        Firearm firearm = getFirearm();
        if (firearm != null) {
            firearmId = firearm.id;
        }

        Subuser subuser = SubuserManager.getInstance().getCurrentSubuser();
        if (subuser != null && !subuser.isNone()) {
            setSubuser(subuser.guid);
        }

        // userPk comes from the stored preference and defaults to 0.
        userPk = AppPreferences.getInt("user_pk", 0);

        computeAverage();

        timeStamp = new Date();
        pk = 0;

        Drill drill = DataController.getInstance().getDrill();
        if (drill != null) {
            drillId = drill.id;
            drillName = drill.getName();
            if (drill.dailyId > 0) {
                dailyId = drill.dailyId;
                drill.applyTo(this);
            }

            if (drill.timed) {
                setTimeSeconds(drill.timedSeconds);
            } else {
                setTimeSeconds(drill.untimedSeconds);
            }
        }
    }

    public boolean rightHanded;

    public int userPk = 0;

    /**
     * Marks the instance deleted and removes its rows by local id, shots first. The server is told
     * only through syncDeletions.
     */
    public void markDeleted() {
        deleted = true;
        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        db.execSQL("DELETE FROM shots WHERE session_id=" + sessionId);
        db.delete("sessions", "id=" + sessionId, null);
    }

    /**
     * Inserts this session as a new row on the caller's database and adopts the returned row id.
     * It then writes live shots with deleted false and removed shots with deleted true. It inserts
     * on every call, so calling it twice makes two rows.
     */
    public void save(SQLiteDatabase db) {
        if (!hasDrillName()) {
            drillName = "Open Training";
        }
        sessionId = (int) db.insert("sessions", null, toContentValues());
        for(Shot shot : getShots()) {
            shot.deleted = false;
            shot.insertInto(db, sessionId);
        }
        for(Shot shot : deletedShots) {
            shot.deleted = true;
            shot.insertInto(db, sessionId);
        }
    }

    /**
     * An empty subuser is stored as null; loadFromJson assigns the field directly and does not go
     * through here.
     */
    public void setSubuser(String subuser) {
        this.subuser = subuser;
        if (subuser != null && subuser.isEmpty()) {
            this.subuser = null;
        }
    }

    /**
     * Formats the time display with precision set by size: 123.4 becomes "123", 12.34 becomes
     * "12.3" and 3.456 becomes "3.46". Each is passed into the number_of_seconds string resource.
     * The default locale decides the decimal separator, and getTimeSeconds accepts either form.
     */
    public void setTimeSeconds(double seconds) {
        if (seconds >= 100) {
            long rounding = Math.round(seconds);
            timeDisplay = DataController.getInstance().context.getString(R.string.number_of_seconds, String.format(Locale.getDefault(), "%.0f", rounding*1d));
            return;
        } else if (seconds >= 10) {
            long rounding = Math.round(seconds * 10);
            double newValue = rounding;
            newValue /= 10d;
            timeDisplay = DataController.getInstance().context.getString(R.string.number_of_seconds, String.format(Locale.getDefault(), "%.1f", newValue));
            return;
        } else {
            long rounding = Math.round(seconds * 100);
            double newValue = rounding;
            newValue /= 100d;
            timeDisplay = DataController.getInstance().context.getString(R.string.number_of_seconds, String.format(Locale.getDefault(), "%.2f", newValue));
        }
    }

    /**
     * Appends to the live list only; the database and the cached count are not updated, though
     * getShotCount prefers the list once it has entries.
     */
    public void addShot(Shot shot) {
        shots.add(shot);
    }

    /**
     * Sets the server key in memory and on this session's row, matched by local id.
     */
    public void setPk(SQLiteDatabase db, int pk) {
        this.pk = pk;

        ContentValues data = new ContentValues();
        data.put("pk", this.pk);
        db.update("sessions", data, "id=" + sessionId, null);
    }

    /**
     * Builds the upload body. Live shots carry deleted false and removed ones deleted true. A null
     * timeStamp is set to now and kept on the instance. The firearm is sent as its JSON or, when
     * there is none, as an object with empty make, model and caliber. Any JSONException is logged,
     * and the partly filled object is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray shotsJson = new JSONArray();
            for (Shot shot : getShots()) {
                JSONObject shotJson = shot.toJson();
                shotJson.put("deleted", false);
                shotsJson.put(shotJson);
            }
            JSONArray deletedShotsJson = new JSONArray();
            for (Shot shot : deletedShots) {
                JSONObject shotJson = shot.toJson();
                shotJson.put("deleted", true);
                deletedShotsJson.put(shotJson);
            }

            String serialNumber = AppSettings.getDebugLog().getSerialNumber();
            if (serialNumber != null && !serialNumber.isEmpty()) {
                json.put("serial_number", serialNumber);
            }

            if (subuser != null) {
                json.put("subuser", subuser);
            }

            if (organizationId != null) {
                json.put("organization_id", organizationId);
            }
            json.put("stamp", stamp);
            json.put("model", BleDevice.getInstance().getModelName());
            json.put("shots", shotsJson);
            json.put("deleted_shots", deletedShotsJson);
            json.put("average_score", averageScore);
            // JSONObject.put rejects NaN, which is what loadFromJson leaves when manual_score was
            // absent.
            if (!Double.isNaN(manualScore)) {
                json.put("manual_score", manualScore);
            }
            json.put("problem", problem);
            json.put("extras", extras);
            // user_id is added only for a positive userPk, while user_pk is sent in every case, 0
            // included.
            if (userPk > 0) {
                json.put("user_id", userPk);
            }
            json.put("user_pk", userPk);

            json.put("right_handed", rightHanded);
            json.put("pk", pk);
            json.put("fire_type", fireType);
            json.put("gun_type", gunType);
            json.put("notes", notes);
            json.put("drill_id", drillId);
            if (dailyId > 0) {
                json.put("daily_id", dailyId);
            }
            json.put("score_bars", scoreBars);
            json.put("time_bars", timeBars);
            json.put("shot_count", getShotCount());

            if (timeStamp == null) {
                timeStamp = Calendar.getInstance().getTime();
            }
            json.put("time_stamp", timeStamp.getTime() / 1000);
            if ((drillId > 0)) {
                json.put("drill_name", drillName);
            } else {
                json.put("drill_name", "Open Training");
            }

            Drill drill = getDrill();
            // time_display is sent only for drills that show or keep time.
            if (drill != null && (drill.showTime || drill.timed)) {
                json.put("time_display", timeDisplay);
            }

            Firearm firearm = getFirearm();
            if (firearm != null) {
                json.put("firearm", firearm.toJson());
            } else {
                JSONObject emptyFirearm = new JSONObject();
                emptyFirearm.put("make", "");
                emptyFirearm.put("model", "");
                emptyFirearm.put("caliber", "");
                json.put("firearm", emptyFirearm);
            }

        } catch (JSONException e) {
            Logger.logError(TAG, ""+ e, e);
        }
        return json;
    }

    /**
     * Mean shot score over getShotCount: scores 80, 90 and 100 give 90. getShotCount counts the
     * live list when it has entries, so the divisor matches the summed shots then.
     */
    public void computeAverage() {
        float score = 0;
        for (Shot shot : getShots()) {
            score += shot.score;
        }

        averageScore = score / getShotCount();
    }

    /**
     * Marks the session unsynced again, writing to the row only when pk actually changes.
     */
    public void resetPk() {
        if (pk == 0) return;
        pk = 0;
        updateDb();
    }

    /**
     * Sums splits and averages them only when the drill shows time. For example, splits 0.5, 0.7
     * and 0.6 give 1.8 total or 0.6 average. Without a drill they are summed.
     */
    public void computeAverageTime() {
        ArrayList<Shot> shots = getShots();
        float totalSplit = 0;
        for (Shot shot : shots) {
            totalSplit += shot.split;
        }

        Drill drill = getDrill();
        if (drill != null && drill.showTime) {
            totalSplit = totalSplit / shots.size();
        }

        setTimeSeconds(totalSplit);
    }

    /**
     * Updates this session's row with toValues only, so stamp, drill_id, drill_name, time_display,
     * subuser and organization_id keep their stored values.
     */
    public void updateDb() {
        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        db.update("sessions", toValues(), "id=" + sessionId, null);
    }

    /**
     * An unsaved session, with id 0, reports true without looking at shots.
     */
    public boolean hasMultipleShots() {
        if (sessionId == 0) return true;

        return getShots().size() > 1;
    }

    /**
     * Loaded once by drillId and cached; a later change to drillId does not reload it.
     */
    private Drill drill;
    public Drill getDrill() {
        if (drill == null) {
            drill = Drill.find(drillId);
        }
        return drill;
    }

    /**
     * Cached after the first lookup. Ids below 1 mean none and give null without a lookup.
     */
    private Firearm firearm;
    public Firearm getFirearm() {
        if (firearmId < 1) {
            return null;
        } else if (firearm == null) {
            firearm = Firearm.find(firearmId);
        }
        return firearm;
    }

    /**
     * Fills fields from a sessions row. time_stamp is stored in seconds and becomes milliseconds.
     * gun_type, score_bars and time_bars are not read here. Stored notes with the text "null"
     * become empty, and unparsable extras leave the current extras in place.
     */
    public void loadFromCursor(Cursor c) {
        sessionId = c.getInt(c.getColumnIndex("id"));

        setSubuser(c.getString(c.getColumnIndex("subuser")));
        // A failure while reading organization_id is logged, and the rest of the row still loads.
        try {
            organizationId = c.getString(c.getColumnIndex("organization_id"));
        } catch (IllegalStateException e) {
            Logger.logError(TAG, ""+ e, e);
        }
        averageScore = c.getFloat(c.getColumnIndex("average_score"));
        manualScore = c.getFloat(c.getColumnIndex("manual_score"));
        rightHanded = (c.getInt(c.getColumnIndex("right_handed")) == 1);
        pk = c.getInt(c.getColumnIndex("pk"));
        fireType = c.getInt(c.getColumnIndex("fire_type"));
        userPk = c.getInt(c.getColumnIndex("user_pk"));
        firearmId = c.getInt(c.getColumnIndex("firearm_id"));

        stamp = c.getString(c.getColumnIndex("stamp"));

        drillId = c.getInt(c.getColumnIndex("drill_id"));
        dailyId = c.getInt(c.getColumnIndex("daily_id"));
        notes = c.getString(c.getColumnIndex("notes"));
        setTimeDisplay(c.getString(c.getColumnIndex("time_display")));

        setShotCount(c.getInt(c.getColumnIndex("shot_count")));

        timeStamp = new Date(1000 * c.getLong(c.getColumnIndex("time_stamp")));

        // Only drill sessions take the stored name; the rest are named open training.
        if (drillId > 0) {
            drillName = c.getString(c.getColumnIndex("drill_name"));
        } else {
            drillName = "Open Training";
        }

        if (notes == null || notes.equals("null")) {
            notes = "";
        }

        String extrasData = c.getString(c.getColumnIndex("extras"));
        if (extrasData != null && !extrasData.isEmpty()) {
            try {
                extras = new JSONObject(extrasData);
            } catch (Exception e) {
                Logger.logError("Shot", ""+ e, e);
            }
        }
    }

    /**
     * Fills fields from server or draft JSON. "shots" is preferred over "shot_summaries", and each
     * shot entry gets right_handed and gun_type written into it before parsing, so gunType must be
     * set before the call. The shot list is replaced only when an array is present. stamp,
     * average_score and fire_type are required and throw when absent.
     */
    public void loadFromJson(JSONObject data) throws JSONException {
        rightHanded = data.optBoolean("right_handed");

        JSONArray shotsJson = data.optJSONArray("shots");
        if (shotsJson == null) {
            shotsJson = data.optJSONArray("shot_summaries");
        }

        if (shotsJson != null) {
            ArrayList<Shot> shots = new ArrayList<>();
            for (int i =0; i < shotsJson.length(); i++) {
                JSONObject shotJson = shotsJson.optJSONObject(i);

                if (shotJson == null) continue;

                shotJson.put("right_handed", rightHanded);
                shotJson.put("gun_type", gunType);
                Shot shot = Shot.create(gunType);
                shot.fromJson(shotJson);

                shots.add(shot);
            }
            this.shots = shots;
        }

        stamp = data.getString("stamp");

        userPk = data.optInt("user_pk");

        // Server JSON may name the key pk or id; when it has neither, pk is left unchanged.
        if (data.has("pk")) {
            pk = data.optInt("pk");
            Log.i(TAG, "DBMANAGER: "+pk);
        } else if (data.has("id")) {
            pk = data.optInt("id");
            Log.i(TAG, "SELECT * "+pk);
        }

        averageScore = (float) data.getDouble("average_score");

        // optDouble yields NaN when the key is absent, which toJson then leaves out.
        manualScore = (float) data.optDouble("manual_score");

        fireType = data.getInt("fire_type");
        drillId = data.optInt("drill_id");
        dailyId = data.optInt("daily_id");

        drillName = data.optString("drill_name");

        notes = data.optString("notes");

        scoreBars = data.optInt("score_bars");
        timeBars = data.optInt("time_bars");

        setTimeDisplay(data.optString("time_display"));

        setShotCount(data.optInt("shot_count"));

        timeStamp = new Date(1000 * data.optLong("time_stamp"));

        subuser = data.optString("subuser", null);
        organizationId = data.optString("organization_id", null);

        // optString returns the text of a nested object as well as of a string, so both forms
        // parse here. When extras is absent, optJSONObject gives null and the reset below supplies
        // an empty object.
        String extrasData = data.optString("extras");
        if (extrasData.length() > 0) {
            try {
                extras = new JSONObject(extrasData);
            } catch (JSONException e) {
                Log.e(TAG, "Server null...");
            }
        } else {
            extras = data.optJSONObject("extras");
        }

        if (extras == null) {
            extras = new JSONObject();
        }
    }

   /**
    * Moves a live shot to deletedShots and updates its row. The deleted flag is set even when the
    * shot is not in the list, but the rest happens only for a listed shot. Summary fields and pk
    * are cleared, so the session needs a new summary and a new sync. Removing the last shot
    * deletes the whole session through syncDeletions. Otherwise the averages are recomputed and
    * the row is updated when one exists.
    */
   public void removeShot(Shot shot) {
       if (shot == null) return;

       shot.deleted = true;
       int i = shots.indexOf(shot);

       if (i < 0) {
           return;
       }

       shots.remove(shot);
       deletedShots.add(shot);
       shotCountCache--;
       shot.updateDb();

       // The shot that followed the removed one takes over its split time
       Drill drill = getDrill();
       // With splits 0.5, 0.7 and 0.6, removing the middle shot leaves the last one with 1.3. This
       // happens only outside an enabled drill and when another shot follows the removed one.
       if ((drill == null || !drill.enabled) && i < shots.size()) {
           Shot shotAfter = shots.get(i);
           shotAfter.split += shot.split;
           shotAfter.updateDb();
       }

       problem = null;
       scoreBars = 0;
       timeBars = 0;
       pk = 0;

       if (shots.size() == 0) {
           Session.syncDeletions(this);
       } else {
           computeAverage();
           computeAverageTime();
           if (sessionId > 0) {
               updateDb();
           }
       }
   }

    /**
     * Removes the shot and, if asked to and DataController has a current drill, records it there
     * as a miss, then asks for a refresh.
     */
    public void deleteShot(Shot shot, boolean markAsMiss) {
        removeShot(shot);
        Drill drill = DataController.getInstance().getDrill();
        if (markAsMiss && drill != null) {
            drill.recordMiss(shot);
        }
        DataController.getInstance().notifyRefresh();
    }

    /**
     * Columns shared by inserts and updates. user_pk is left out for a userPk of 0 or below,
     * firearm_id for -1, and time_stamp when it is null, so an update keeps the stored values in
     * those cases.
     */
    protected ContentValues toValues() {
        ContentValues data = new ContentValues();
        data.put("manual_score", manualScore);
        data.put("average_score", averageScore);
        data.put("right_handed", rightHanded);
        data.put("pk", pk);
        data.put("fire_type", fireType);
        data.put("gun_type", gunType);
        data.put("score_bars", scoreBars);
        data.put("time_bars", timeBars);
        data.put("shot_count", getShotCount());
        if (timeStamp != null) {
            data.put("time_stamp", timeStamp.getTime() / 1000);
        }
        if (userPk > 0) {
            data.put("user_pk", userPk);
        }
        data.put("extras", extras.toString());
        data.put("notes", notes);
        if (firearmId != -1) data.put("firearm_id", firearmId);

        return data;
    }

    /**
     * Display text. A subuser, unless empty or the text "null", goes first in brackets, and
     * newlines in the notes become bullet separators: subuser "x" with notes "a\nb" gives "[x] a
     * •  b".
     */
    public StringBuilder getNotesText() {
        StringBuilder builder = new StringBuilder();
        if (subuser != null && !subuser.isEmpty() && !subuser.equals("null")) {
            builder.append("["+ subuser +"] ");
        }
        if (notes != null && !notes.isEmpty()) {
            builder.append(notes.replace("\n", "  \u2022  "));
        }

        return builder;
    }

    /**
     * Last live shot, or null when there is none.
     */
    public Shot getLastShot() {
        ArrayList<Shot> shots = getShots();
        if (shots.size() > 0) {
            return shots.get(shots.size() - 1);
        }

        return null;
    }

    @Override
    public String toString() {
        return sessionId +" score: "+ averageScore;
    }

    /**
     * Returns the stored problem when one is set. Otherwise it picks the problem type seen most
     * often among live shots, and a tie goes to the type whose shot scores sum lower. Type 1 is
     * left out by zeroing its count. For example, type 3 twice with scores 40 and 50 and type 5
     * twice with 30 and 20 give type 5. When no type is counted, the result is the GREAT_SHOT
     * string. Each problemType must be between 0 and 13.
     */
    public String getSummary() {
        if (problem != null) return problem;
        ArrayList<Integer> problemCounts = new ArrayList<>();
        ArrayList<Double> problemMagnitudes = new ArrayList<>();

        for (int i = 0; i < 14; i++) {
            problemCounts.add(0);
            problemMagnitudes.add(0d);
        }

        int mostCommonProblem;

        for (Shot shot : getShots()) {
            problemCounts.set(shot.problemType, problemCounts.get(shot.problemType) + 1);
            problemMagnitudes.set(shot.problemType, problemMagnitudes.get(shot.problemType) + shot.score);
        }
        problemCounts.set(1, 0);

        int mostCommonProblemCount = 0;
        double mostCommonProblemMagnitude = 0;
        mostCommonProblem = -1;
        for (int i = 0; i < problemCounts.size(); i++) {
            if (problemCounts.get(i) > mostCommonProblemCount) {
                mostCommonProblemCount = problemCounts.get(i);
                mostCommonProblemMagnitude = problemMagnitudes.get(i);

                mostCommonProblem = i;
            } else if (problemCounts.get(i) == mostCommonProblemCount && problemMagnitudes.get(i) < mostCommonProblemMagnitude) {
                mostCommonProblemCount = problemCounts.get(i);
                mostCommonProblemMagnitude = problemMagnitudes.get(i);

                mostCommonProblem = i;
            }
        }

        String commonProblem = ShotLabels.getLabel(mostCommonProblem, rightHanded,  gunType);

        if (mostCommonProblem == -1) {
            commonProblem = DataController.getInstance().context.getString(R.string.GREAT_SHOT);
        }
        return commonProblem;
    }

    /**
     * Returns the live list size when the list has entries, else the cached count, else the number
     * of shot rows in the database, which is then cached. A database count of 0 is stored but
     * still triggers a query on the next call.
     */
    public int getShotCount() {
        if (this.shots != null && this.shots.size() > 0) {
            return this.shots.size();
        }

        if (shotCountCache != 0) {
            return shotCountCache;
        }
        setShotCount(countShotsInDb());
        return shotCountCache;
    }
}

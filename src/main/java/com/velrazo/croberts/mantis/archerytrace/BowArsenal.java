/*
 * Keeps the app's list of bows, merged from two sources: a JSON array saved in preferences under
 * LOCAL_BOWS, and the bows named in recorded sessions in the SQLite database. Bows are matched by
 * getKey, and a key is kept once, with local entries taking precedence. addBow and the two remove
 * methods change the in-memory list and the preference array together. The remove methods also
 * clear the bow link on session rows and post a "remove-bow" request to the server. getInstance
 * loads the list once, and reset reloads it.
 */
package com.velrazo.croberts.mantis.archerytrace;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrazo.croberts.mantis.heatmap.Database;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ServerRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BowArsenal {

    public static Bow selectedBow = null;

    private static BowArsenal instance;
    /**
     * The first call creates the instance and runs reset, which fills the bow list. Callers
     * therefore never see an unloaded arsenal.
     */
    public static BowArsenal getInstance() {
        if (instance == null) {
            instance = new BowArsenal();
            instance.reset();
        }
        return instance;
    }

    private String tag = "BowArsenal";
    /**
     * Null means not loaded yet. loadBows does nothing while the list is non-null, which is why
     * reset sets it to null before loading again.
     */
    private ArrayList<Bow> bows = null;
    private void loadBows() {
        if (bows != null) {
            return;
        }

        bows = new ArrayList<>();

        // A missing or unparseable preference string is read as an empty array, so a damaged store
        // gives no local bows rather than an error.
        String localStr = AppPreferences.getString("LOCAL_BOWS", "[]");
        Logger.logInfo(tag, "Local str: " + localStr);
        JSONArray localArray;
        try {
            localArray = new JSONArray(localStr);
        } catch (JSONException e) {
            localArray = new JSONArray();
        }

        Logger.logInfo(tag, "local bows: " + localArray.length());
        for (int i=0; i < localArray.length(); i++) {
            Bow setup = Bow.fromJson(localArray.optJSONObject(i));
            // Local bows are added first, and each is checked against those already added. If two
            // entries share a key, the earliest local one is kept, and a database bow with the
            // same key is skipped later.
            if (setup != null && isUnique(setup)) {
                bows.add(setup);
            }
        }

        // Database bows go into a separate list and are merged only after the cursor is closed.
        // Each bow's sortOrder is set to the number of sessions recorded with it.
        ArrayList<Bow> dbBows = new ArrayList<>();
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        String tab = "sessions";
        String[] columns = { "count(id) AS session_count", "extras" };
        String groupBy = "lower(bow_id)";
        String orderBy = "time_stamp DESC";
        // This returns one row per bow id, ignoring case, with that group's session count. The
        // extras column comes from one row of the group. Sessions whose bow was removed have no
        // bow id and are left out.
        Cursor cursor = db.query(tab, columns, "bow_id IS NOT NULL", null, groupBy, null, orderBy, null);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                String extras = cursor.getString(cursor.getColumnIndex("extras"));
                Bow setup = Bow.fromBowJson(extras);
                if (setup != null) {
                    int sessionCount = cursor.getInt(cursor.getColumnIndex("session_count"));
                    setup.sortOrder = sessionCount;
                    dbBows.add(setup);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        Logger.logInfo(tag, "db_bows: " + dbBows.size());

        // A database bow is added only if no bow with its key is already in the list. For example,
        // if key k was saved locally, the session-derived bow with key k is dropped.
        for (Bow setup : dbBows) {
            if (isUnique(setup)) {
                bows.add(setup);
            }
        }
    }

    /**
     * Compares keys, not serialized names, and returns null rather than -1 when nothing matches.
     */
    private Integer indexOfBow(Bow bow) {
        for (int i=0; i < bows.size(); i++) {
            if (bows.get(i).getKey().equals(bow.getKey())) {
                Logger.logInfo(tag, "FOUND: " + bow.serialize() + " at " + i);
                return i;
            }
        }
        Logger.logInfo(tag, "DID NOT FIND: " + bow.serialize());
        return null;
    }

    /**
     * Static and independent of the in-memory list. It runs the same grouped session query as
     * loadBows and returns every parsed bow with its session count in sortOrder, without merging
     * local bows.
     */
    public static ArrayList<Bow> loadUniqueSetups() {
        ArrayList<Bow> dbBows = new ArrayList<>();
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        String tab = "sessions";
        String[] columns = { "count(id) AS session_count", "extras" };
        String groupBy = "lower(bow_id)";
        String orderBy = "time_stamp DESC";
        Cursor cursor = db.query(tab, columns, "bow_id IS NOT NULL", null, groupBy, null, orderBy, null);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                String extras = cursor.getString(cursor.getColumnIndex("extras"));
                Bow setup = Bow.fromBowJson(extras);
                if (setup != null) {
                    int sessionCount = cursor.getInt(cursor.getColumnIndex("session_count"));
                    setup.sortOrder = sessionCount;
                    dbBows.add(setup);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();

        Logger.logInfo("BowArsenal", dbBows.size() + " unique set ups");

        return dbBows;
    }

    /**
     * If a bow with the same key is already in the list, it is removed and every local entry with
     * that key is deleted. The new bow is then appended to both the list and the local array, so a
     * replaced bow moves to the end.
     */
    public void addBow(Bow bow) {
        Logger.logInfo(tag, "ADDING: " + bow.serialize());
        Integer existingPlace = indexOfBow(bow);
        if (existingPlace != null) {
            Logger.logInfo(tag, "Already exists at " + existingPlace + " in " + bows.size() + " bows");
            // Calling intValue selects List.remove(int), which removes by position. Passing the
            // Integer itself would pick remove(Object) and look for an equal element instead.
            bows.remove(existingPlace.intValue());
            Logger.logInfo(tag, "Now at " + bows.size() + " bows");
            saveLocal(bow, false);
        }
        bows.add(bow);
        Logger.logInfo(tag, "Adding bows " + bows.size());
        saveLocal(bow, true);
    }

    /**
     * Returns the arsenal's own list, so a caller's changes to it change the arsenal.
     */
    public ArrayList<Bow> getBows() {
        return bows;
    }

    /**
     * Matches the full serialized form of the bow, which is a stricter test than the key used by
     * findByMakeModel.
     */
    public Bow findByName(String name) {
        for (Bow setup : bows) {
            String setupStr = setup.serialize();
            if (setupStr.equals(name)) {
                return setup;
            }
        }
        return null;
    }

    public Bow findByMakeModel(String makeModel) {
        for (Bow setup : bows) {
            if (setup.getKey().equals(makeModel)) {
                Logger.logInfo(tag, makeModel + " found in " + bows.size() + " bows");
                return setup;
            }
        }
        return null;
    }

    /**
     * True when no bow in the loaded list has this bow's key. The list must already be loaded.
     */
    public boolean isUnique(Bow setup) {
        return findByMakeModel(setup.getKey()) == null;
    }

    public void removeByName(Bow bow) {
        // remove bow locally
        Logger.logInfo(tag, "REMOVING " + bow.serialize());
        // The loop breaks right after removing an element. Continuing a for-each over an ArrayList
        // after removing from it would throw ConcurrentModificationException.
        for (Bow test : bows) {
            String name = bow.serialize();
            if (test.serialize().equals(name)) {

                // remove it by serialized name
                bows.remove(test);

                // remove local bow
                saveLocal(bow, false);

                break;
            }
        }

        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        String tab = "sessions";
        ContentValues data = new ContentValues();
        // Session rows are kept but lose their bow link. Ids are compared lowercased on both sides.
        data.putNull("bow_id");
        String where = "lower(bow_id)=?";
        String[] args = { bow.serialize().toLowerCase() };
        db.update(tab, data, where, args);

        // The server is given the serialized bow id. The response is only logged, and a server
        // error does not undo the local removal.
        JSONObject request = new JSONObject();
        try {
            request.put("bow_id", bow.serialize());
        } catch (JSONException e) {
            Logger.logError(tag, "" + e, e);
        }

        ApiRequest api = new ApiRequest();
        api.callback = new ServerRequest.ResponseCallback() {
            @Override
            public void onResponse(JSONObject json) {
                String err = json.optString("error");
                if (!err.isEmpty()) {
                    Logger.logInfo(tag, "ERROR: " + err);
                } else {
                    Logger.logInfo(tag, "json: " + json);
                }
            }
        };
        api.post("remove-bow", request);
    }

    // remove by make and model
    public void removeByMakeModel(Bow bow) {
        // remove bow locally
        Logger.logInfo(tag, "REMOVING " + bow.getKey());
        for (Bow test : bows) {
            String name = bow.getKey();
            if (test.getKey().equals(name)) {

                // remove it by make and model
                bows.remove(test);

                // remove local bow
                saveLocal(bow, false);

                break;
            }
        }

        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        String tab = "sessions";
        ContentValues data = new ContentValues();
        data.putNull("bow_id");
        String where = "lower(bow_id) LIKE ?";
        // The trailing % makes LIKE match any bow_id that starts with the key. For example, the
        // key "abc" also matches "abc-2".
        String[] args = { bow.getKey() + "%" };
        db.update(tab, data, where, args);

        JSONObject request = new JSONObject();
        try {
            request.put("make_model", bow.getKey());
        } catch (JSONException e) {
            Logger.logError(tag, "" + e, e);
        }

        ApiRequest api = new ApiRequest();
        api.callback = new ServerRequest.ResponseCallback() {
            @Override
            public void onResponse(JSONObject json) {
                String err = json.optString("error");
                if (!err.isEmpty()) {
                    Logger.logInfo(tag, "ERROR: " + err);
                } else {
                    Logger.logInfo(tag, "json: " + json);
                }
            }
        };
        api.post("remove-bow", request);

    }

    /**
     * Forces a full reload from preferences and the database, discarding anything added only in
     * memory.
     */
    public void reset() {
        Logger.logInfo(tag, "Resetting the arsenal");
        bows = null;
        loadBows();
    }

    // add a bow to or remove it from the locally stored bows
    public void saveLocal(Bow bow, boolean add) {
        String localStr = AppPreferences.getString("LOCAL_BOWS", "[]");
        JSONArray localArray;
        try {
            localArray = new JSONArray(localStr);
        } catch (JSONException e) {
            localArray = new JSONArray();
        }

        if (add) {
            // push bow to local bows
            localArray.put(bow.toJson());
        } else {
            // pull from local bows by key
            JSONArray newArray = new JSONArray();
            for (int i=0; i < localArray.length(); i++) {
                Bow test = Bow.fromJson(localArray.optJSONObject(i));
                if (test != null) {
                    if (!test.getKey().equals(bow.getKey())) {
                        Logger.logInfo(tag, "REMAIN " + bow.getKey());
                        newArray.put(test.toJson());
                    } else {
                        Logger.logInfo(tag, "REMOVE " + bow.getKey());
                    }
                }
            }
            localArray = newArray;
        }

        Logger.logInfo(tag, "SAVING " + localArray.toString());
        AppPreferences.putString("LOCAL_BOWS", localArray.toString());
    }

}

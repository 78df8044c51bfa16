/*
 * Holds one detected shot: its pitch, yaw, absolute-pitch and cant traces, plus the score, angle,
 * hold and pull spreads and the problem class derived from them. process() turns the raw traces
 * into those values in a fixed order: it shifts the traces onto a pre-release baseline, scores the
 * final offset, applies the keep filter, measures hold and pull spread, and then sets the angle
 * and problem type. Shots are stored in SQLite through toContentValues and loadFromCursor, with
 * traces kept as JSON array strings, and they travel as JSON through toJson and fromJson. The
 * free-form extras object also carries the land point.
 */
package com.velrazo.croberts.mantis.heatmap;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velrazo.croberts.mantis.ble.BleDevice;
import com.velrazo.croberts.mantis.archerytrace.ArcherySession;
import com.velrazo.croberts.mantis.archerytrace.ArcheryController;
import com.velrazo.croberts.mantis.archerytrace.ArcheryShot;
import com.velrazo.croberts.mantis.bow.target.TargetFace;
import com.velrazo.croberts.mantis.model.variant.VariantShot;
import com.velrazo.croberts.mantis.settings.ScoreSettings;
import com.velrazo.croberts.mantis.util.ApiRequest;
import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;
import com.velrazo.croberts.mantis.util.ServerRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Shot {

    public int shotIndex;
    public Date timeStamp;
    public int pullIndex;
    public int holdIndex;
    /** The pipe's frame count at detection; a restored shot has none, and matches no frame count. */
    public int rawIndex = Integer.MIN_VALUE;
    public float score;
    public float angle;
    public float split;
    public boolean bullseye = false;

    public ArrayList<Float> pitches;
    public ArrayList<Float> yaws;
    public ArrayList<Float> absolutePitches;
    public ArrayList<Float> cants;
    public float triggerHold;
    public float triggerPull;
    public int sampleRate;

    public int dbId;

    public int problemType;

    /**
     * Shared by every shot; while it is set, shouldKeep keeps every shot whatever its score.
     */
    private static boolean debugMode;

    public boolean deleted = false;

    /**
     * Starts as an empty object so that getLandPoint, toContentValues and toJson can use it before
     * any load; loadFromCursor, fromJson and saveLandPoint replace it or add to it.
     */
    public JSONObject extras = new JSONObject();

    public String problemString;

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * -1 is treated as mode 4. The archery gun type check runs before the mode 3 check, so it wins
     * if both match.
     */
    public static Shot create(int gunMode) {
        if (gunMode == -1) {
            gunMode = 4;
        }
        if (ArcheryController.isArcheryGunType(gunMode)) {
            return new ArcheryShot();
        } else if (gunMode == 3) {
            return new VariantShot();
        } else {
            return new BasicShot();
        }

    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    /**
     * Mean over the half-open range [from, to). Example: from=80, to=90 averages 10 samples.
     */
    protected float average(ArrayList<Float> list, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += list.get(i);
        }
        return (float) (sum / (to - from));
    }

    /**
     * Each trace column is parsed on its own. If one fails to parse, the error is logged and that
     * list keeps the values added before the failure, so the other columns still load.
     */
    protected void loadFromCursor(Cursor c) {
        dbId = c.getInt(c.getColumnIndex("id"));
        problemType = c.getInt(c.getColumnIndex("problem_type"));
        problemString = c.getString(c.getColumnIndex("problem_string"));
        score = c.getFloat(c.getColumnIndex("score"));
        angle = c.getFloat(c.getColumnIndex("angle"));
        split = c.getFloat(c.getColumnIndex("split"));
        // Booleans are stored as integers, and only 1 reads as true.
        bullseye = c.getInt(c.getColumnIndex("bullseye")) == 1;
        shotIndex = c.getInt(c.getColumnIndex("shot_index"));
        pullIndex = c.getInt(c.getColumnIndex("pull_index"));
        holdIndex = c.getInt(c.getColumnIndex("hold_index"));
        triggerPull = c.getFloat(c.getColumnIndex("trigger_pull"));
        triggerHold = c.getFloat(c.getColumnIndex("trigger_hold"));
        deleted = c.getInt(c.getColumnIndex("deleted")) == 1;

        sampleRate = c.getInt(c.getColumnIndex("sample_rate"));
        // Milliseconds since the epoch, the same form toContentValues writes with getTime().
        timeStamp = new Date(c.getLong(c.getColumnIndex("time_stamp")));

        String pitchJson = c.getString(c.getColumnIndex("pitch"));
        String yawJson = c.getString(c.getColumnIndex("yaw"));
        String extrasJson = c.getString(c.getColumnIndex("extras"));

        // Fresh lists are made here so that reloading a shot replaces its traces instead of
        // appending to them.
        pitches = new ArrayList<>();
        yaws = new ArrayList<>();

        absolutePitches = new ArrayList<>();
        cants = new ArrayList<>();

        if (pitchJson != null) {
            try {
                JSONArray pitchArray = new JSONArray(pitchJson);
                for (int i = 0; i < pitchArray.length(); i++) {
                    pitches.add((float) pitchArray.getDouble(i));
                }
            } catch (Exception e) {
                Logger.logError("Shot", "" + e, e);
            }

        }

        if (yawJson != null) {
            try {
                JSONArray yawArray = new JSONArray(yawJson);
                for (int i = 0; i < yawArray.length(); i++) {
                    yaws.add((float) yawArray.getDouble(i));
                }
            } catch (Exception e) {
                Logger.logError("Shot", "" + e, e);
            }
        }

        String absolutePitchJson = c.getString(c.getColumnIndex("absolute_pitch"));
        if (absolutePitchJson != null) {
            try {
                JSONArray absolutePitchArray = new JSONArray(absolutePitchJson);
                for (int i = 0; i < absolutePitchArray.length(); i++) {
                    absolutePitches.add((float) absolutePitchArray.getDouble(i));
                }
            } catch (Exception e) {
                Logger.logError("Shot", "" + e, e);
            }
        }

        String cantJson = c.getString(c.getColumnIndex("cant"));
        if (cantJson != null) {
            try {
                JSONArray cantArray = new JSONArray(cantJson);
                for (int i = 0; i < cantArray.length(); i++) {
                    cants.add((float) cantArray.getDouble(i));
                }
            } catch (Exception e) {
                Logger.logError("Shot", "" + e, e);
            }
        }

        try {
            // A null or empty column leaves extras as it was, which on a new shot is the empty
            // default.
            if (extrasJson != null && !extrasJson.isEmpty()) {
                extras = new JSONObject(extrasJson);
            }
        } catch (Exception e) {
            Logger.logError("Shot", "" + e, e);
        }
    }

    public void fromJson(JSONObject jsonObject) {
        // optDouble gives NaN for a missing key, so angle and score can be NaN here.
        angle = (float) jsonObject.optDouble("angle");
        score = (float) jsonObject.optDouble("score");

        boolean isRightHanded = jsonObject.optBoolean("right_handed");
        int gunMode = jsonObject.optInt("gun_type");

        // The problem type is recomputed from score and angle, not read from the JSON. A NaN score
        // fails the < 95 test and falls to type 1.
        if (score < 95) {
            problemType = BasicShot.problemTypeFor(isRightHanded, angle, gunMode);
        } else {
            problemType = 1;
        }

        // A non-empty string is parsed as JSON. If parsing fails, the earlier extras are kept. An
        // empty string falls back to a nested object, which optJSONObject returns as null when the
        // key is absent.
        String extrasJsonString = jsonObject.optString("extras");
        if (extrasJsonString.length() > 0) {
            try {
                extras = new JSONObject(extrasJsonString);
            } catch (JSONException e) {
                Log.e("Shot", "Server null...");
            }
        } else {
            extras =  jsonObject.optJSONObject("extras");
        }

        if (extras == null) {
            extras = new JSONObject();
        }

        pitches = DisplayUtil.toFloatList(jsonObject.optJSONArray("pitch"));
        // Without pitch data it returns here, so angle, score, problemType and extras are set but
        // every later field keeps its earlier value.
        if (pitches == null || pitches.size() == 0) {
            return;
        }

        problemString = jsonObject.optString("problem");
        split = (float) jsonObject.optDouble("split");
        triggerHold = (float) jsonObject.optDouble("trigger_hold");
        triggerPull = (float) jsonObject.optDouble("trigger_pull");
        shotIndex = jsonObject.optInt("shot_index");
        pullIndex = jsonObject.optInt("pull_index");
        holdIndex = jsonObject.optInt("hold_index");
        bullseye = jsonObject.optBoolean("bullseye");
        timeStamp = new Date(jsonObject.optLong("time_stamp"));
        sampleRate = jsonObject.optInt("sample_rate");
        // A missing or zero sample rate becomes 100 samples per second.
        if (sampleRate == 0) {
            sampleRate = 100;
        }
        yaws = DisplayUtil.toFloatList(jsonObject.optJSONArray("yaw"));

        absolutePitches = DisplayUtil.toFloatList(jsonObject.optJSONArray("absolute_pitch"));
        // In JSON the cant trace travels under "absolute_roll", the same key toJson writes, while
        // the database column is "cant".
        cants = DisplayUtil.toFloatList(jsonObject.optJSONArray("absolute_roll"));
    }

    /**
     * Angles are in degrees, split into 45° sectors centred on 0, 45, 90 and so on. For example,
     * angle 100 falls below 112.5 and gives type 2, and angle 10 gives type 4.
     */
    protected void classifyProblem(int gunMode, boolean isRightHanded) {
        if (score >= 95) {
            problemType = 1;
        } else {
            if (angle < 22.5) {
                problemType = 4;
            } else if (angle < 67.5) {
                problemType = 6;
            } else if (angle < 112.5) {
                problemType = 2;
            } else if (angle < 157.5) {
                problemType = 10;
            } else if (angle < 202.5) {
                problemType = 5;
            } else if (angle < 225 && isRightHanded && gunMode == 0) {
                problemType = 12;
            } else if (angle < 247.5 && isRightHanded && gunMode == 0) {
                problemType = 13;
            } else if (angle < 247.5) {
                problemType = 11;
            } else if (angle < 292.5) {
                problemType = 3;
            } else if (angle < 315 && !isRightHanded && gunMode == 0) {
                problemType = 9;
            } else if (angle < 337.5 && !isRightHanded && gunMode == 0) {
                problemType = 8;
            } else if (angle < 337.5) {
                problemType = 7;
            } else {
                // Angles of 337.5 and above wrap around to the same class as those below 22.5.
                problemType = 4;
            }
        }

        problemString = ShotLabels.getLabel(problemType, isRightHanded, gunMode);
    }

    /**
     * Neither id nor session_id is written, so updateDb can reuse these values without touching
     * the row key. A null timeStamp leaves time_stamp out of the row.
     */
    protected ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        JSONArray finalPitchArray = new JSONArray(pitches);
        JSONArray finalYawArray = new JSONArray(yaws);
        JSONArray finalAbsolutePitchArray = new JSONArray(absolutePitches);
        JSONArray finalCantArray = new JSONArray(cants);

        cv.put("score", score);
        cv.put("angle", angle);
        cv.put("split", split);
        cv.put("shot_index", shotIndex);
        cv.put("pull_index", pullIndex);
        cv.put("hold_index", holdIndex);
        cv.put("trigger_hold", triggerHold);
        cv.put("trigger_pull", triggerPull);
        cv.put("pitch", finalPitchArray.toString());
        cv.put("yaw", finalYawArray.toString());
        cv.put("absolute_pitch", finalAbsolutePitchArray.toString());
        cv.put("cant", finalCantArray.toString());
        cv.put("extras", extras.toString());
        cv.put("bullseye", bullseye);
        cv.put("sample_rate", sampleRate);
        cv.put("deleted", deleted);
        cv.put("problem_type", problemType);
        cv.put("problem_string", problemString);
        if (timeStamp != null) {
            cv.put("time_stamp", timeStamp.getTime());
        }

        return cv;
    }

    public Point2 getLandPoint() {
        // A point at exactly (0, 0) is read as "no land point", so the method returns null for it.
        double x = extras.optDouble("land_point_x", 0);
        double y = extras.optDouble("land_point_y", 0);

        if (!(x == 0 && y == 0)) {
            Point2 p = new Point2((float) x, (float) y);
            p.normalized = getNormalizedPoint();
            return p;
        } else {
            return null;
        }
    }

    /**
     * As with the land point, (0, 0) counts as unset.
     */
    protected Point2 getNormalizedPoint() {
        double normalizedX = extras.optDouble("normalized_x", 0);
        double normalizedY = extras.optDouble("normalized_y", 0);
        if (!(normalizedX == 0 && normalizedY == 0)) {
            return new Point2((float)normalizedX, (float)normalizedY);
        } else {
            return null;
        }
    }

    public ContentValues toContentValuesForSession(int sessionId) {
        ContentValues cv = toContentValues();
        cv.put("session_id", sessionId);

        return cv;
    }

    public void upload() {
        // Does nothing unless the simulator is active.
        AppSettings appSettings = AppSettings.getInstance();
        if (!appSettings.isSimulatorActive()) {
            return;
        }

        JSONObject json = new JSONObject();

        try {
            json.put("shot", toJson());
            json.put("app_uuid", appSettings.getAppUuid());
            json.put("simulator_code", appSettings.getSimulatorCode());
        } catch (Exception e) {
            // If building the JSON fails, it logs the error and still posts whatever fields were
            // already put.
            Logger.logError("Shot", "" + e, e);
            EventLogger.getInstance().log("Error compiling JSON");
        }

        EventLogger.getInstance().log("Posting");

        ApiRequest r = new ApiRequest();
        // The response is only logged; nothing on the shot changes.
        r.callback = new ServerRequest.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.logInfo("Shot", "Returning from API: " + response.toString());
                EventLogger.getInstance().log(response.toString());
            }
        };

        r.post(appSettings.getSimulatorEndpoint(), json);
    }

    /**
     * Any one override keeps the shot. Otherwise the score must be strictly above minScore: with
     * minScore 50, a score of exactly 50 is dropped.
     */
    protected boolean shouldKeep() {
        if (AppConstants.KEEP_ALL_SHOTS) {
            return true;
        }

        if (BleDevice.getInstance().shouldKeepAllShots()) {
            return true;
        }

        if (AppConstants.isScoreFilterDisabled() || AppConstants.isScoreFilterSkipped()) {
            return true;
        }

        if (isDebugMode()) {
            return true;
        }

        return score > ScoreSettings.getInstance().minScore;
    }

    /**
     * Needs pitches and yaws of equal length, since the shift loop indexes yaws by pitches.size(),
     * and needs shotIndex at least 0.75 × sampleRate so every window stays in range. At 100 Hz the
     * baseline is [shotIndex-20, shotIndex-10), the hold window is [shotIndex-75, shotIndex-15)
     * and the pull window is [shotIndex-15, shotIndex).
     */
    public boolean process(int gunMode, boolean isRightHanded) {
        int releaseTimeSamples = (int) (sampleRate * 0.2);
        int transitionTimeSamples = (int) (sampleRate * 0.1);

        float pitchOffset = average(pitches, shotIndex - releaseTimeSamples, shotIndex - transitionTimeSamples);
        float yawOffset = average(yaws, shotIndex - releaseTimeSamples, shotIndex - transitionTimeSamples);

        // The shot position is the sample just before shotIndex. It is read before the traces are
        // shifted, so it is shifted by hand below.
        float shotPitch = pitches.get(shotIndex - 1);
        float shotYaw = yaws.get(shotIndex - 1);

        // Shifts both traces in place so they are relative to the baseline. absolutePitches and
        // cants are left unchanged.
        for (int i = 0; i < pitches.size(); i++) {
            pitches.set(i, pitches.get(i) - pitchOffset);
            yaws.set(i, yaws.get(i) - yawOffset);
        }

        shotPitch -= pitchOffset;
        shotYaw -= yawOffset;

        // Keeps the division inside atan finite when yaw is exactly zero.
        if (shotYaw == 0) {
            shotYaw = 0.000001f;
        }

        double theta = Math.atan(shotPitch/shotYaw);

        float r = (float) Math.pow((Math.pow(shotYaw, 2) + Math.pow(shotPitch, 2)), 0.5);

        if (gunMode == 1) {
            // In mode 1 the radial offset counts double, so the same wobble scores lower.
            r = r * 2;
        }

        // Each unit of offset costs 80 points: r = 0.5 scores 60, and r = 1.25 scores 0.
        float scoreIntoFiveRings = r * 80;

        score = 100 - scoreIntoFiveRings;

        // Compress very low scores
        if (score < 10) {
            // Scores below 10 map to (score + 50) / 6. That is continuous at 10 (60/6 = 10): 0
            // becomes about 8.33, and -50 becomes 0.
            float shiftedScore = score + 50;
            score = shiftedScore / 6;
        }

        // A rejected shot returns before its hold, pull and angle are computed, so those fields
        // keep their earlier values. KEEP_REJECTED_SHOTS overrides the rejection.
        if (!(shouldKeep() || AppConstants.KEEP_REJECTED_SHOTS)) {
            Logger.logInfo("Shot", "WE ARE THROWING OUT THIS SHOT!");
            return false;
        }

        holdIndex = shotIndex - (int) (sampleRate * 0.75);
        pullIndex = shotIndex - (int) (sampleRate * 0.15);

        List<Float> holdPitches = pitches.subList(holdIndex, pullIndex);
        List<Float> holdYaws = yaws.subList(holdIndex, pullIndex);

        float maxPitchHold = Collections.max(holdPitches);
        float minPitchHold = Collections.min(holdPitches);
        float maxYawHold = Collections.max(holdYaws);
        float minYawHold = Collections.min(holdYaws);

        float xDistHold = (maxPitchHold - minPitchHold);
        float yDistHold = (maxYawHold - minYawHold);

        // Half the diagonal of the bounding box of the hold window. For example, a pitch range of
        // 0.2 and a yaw range of 0.3 give sqrt(0.04 + 0.09) / 2, about 0.18.
        triggerHold = (float) Math.sqrt(xDistHold*xDistHold + yDistHold*yDistHold) / 2;

        List<Float> pullPitches = pitches.subList(pullIndex, shotIndex);
        List<Float> pullYaws = yaws.subList(pullIndex, shotIndex);

        float maxPitchPull = Collections.max(pullPitches);
        float minPitchPull = Collections.min(pullPitches);
        float maxYawPull = Collections.max(pullYaws);
        float minYawPull = Collections.min(pullYaws);

        float xDistPull = (maxPitchPull - minPitchPull);
        float yDistPull = (maxYawPull - minYawPull);

        triggerPull = (float) Math.sqrt(xDistPull*xDistPull + yDistPull*yDistPull) / 2;

        //conditional operations to change the theta
        if ((shotPitch > 0 && shotYaw < 0) || (shotPitch <= 0 && shotYaw < 0)) {
            theta += Math.PI;
        }
        else if (shotPitch < 0 && shotYaw > 0) {
            theta += (Math.PI*2);
        }

        theta = (float) Math.toDegrees(theta);

        angle = (float) theta;
        classifyProblem(gunMode, isRightHanded);

        return true;
    }

    void insertInto(SQLiteDatabase db, int sessionId) {
        // SQLiteDatabase.insert returns -1 when the insert fails, and that value is stored as
        // dbId.
        dbId = (int) db.insert("shots", null, toContentValuesForSession(sessionId));
    }

    /**
     * p is measured from the target centre. When the session is archery and builds a target face,
     * it also stores coordinates from 0 to 1 across the face: x = 10 on a face 40 wide gives 10/40
     * + 0.5 = 0.75. The extras are then written to the database and the session is told through
     * resetPk().
     */
    public void saveLandPoint(Session session, Point2 p, String targetGuid) {
        Logger.logInfo("Shot", "Saving " + p.x + ", " +p.y + " as the land point");
        TargetFace targetFace = null;
        if (session instanceof ArcherySession) {
            targetFace = ((ArcherySession)session).buildTargetSpec();
        }

        try {
            if (targetFace != null) {
                float normalizedX = (p.x / targetFace.getSize().width) + 0.5f;
                float normalizedY = (p.y / targetFace.getSize().height) + 0.5f;

                extras.put("normalized_x", normalizedX);
                extras.put("normalized_y", normalizedY);
            }
            extras.put("land_point_x", p.x);
            extras.put("land_point_y", p.y);

            if (targetGuid != null) {
                extras.put("target_guid", targetGuid);
            }
        } catch (Exception e) {
            Logger.logError("Shot", "" + e, e);
        }

        updateDb();
        session.resetPk();
    }

    /**
     * Uses the same keys that fromJson reads. A null timeStamp throws on the last put, which is
     * caught, so every field before it is still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {

            JSONArray finalPitchArray = new JSONArray(pitches);
            JSONArray finalYawArray = new JSONArray(yaws);
            JSONArray finalAbsolutePitchArray = new JSONArray(absolutePitches);
            JSONArray finalCantArray = new JSONArray(cants);

            json.put("problem", problemString);
            json.put("score", score);
            json.put("angle", angle);
            json.put("split", split);
            json.put("pitch", finalPitchArray);
            json.put("yaw", finalYawArray);
            json.put("absolute_pitch", finalAbsolutePitchArray);
            json.put("absolute_roll", finalCantArray);
            json.put("extras", extras);
            json.put("trigger_hold", triggerHold);
            json.put("trigger_pull", triggerPull);
            json.put("shot_index", shotIndex);
            json.put("hold_index", holdIndex);
            json.put("pull_index", pullIndex);
            json.put("bullseye", bullseye);
            json.put("sample_rate", sampleRate);
            json.put("time_stamp", timeStamp.getTime());



        } catch (Exception e) {
            Log.i("alex", "Shot: There was an exception" + e.toString());
        }
        return json;
    }

    public void reset() {

    }

    public void updateDb() {
        // A dbId of 0 means the shot has no database row yet, so there is nothing to update.
        if (dbId == 0) {
            return;
        }

        Database.getInstance().getWritableDatabase().update("shots", toContentValues(), "id=" + dbId, null);
    }

    @Override
    public String toString() {
        if (problemString != null) {
            return problemString + " " + score;
        } else {
            return  "" + score;
        }
    }
}

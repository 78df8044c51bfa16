/*
 * Session subclass that stores archery target and bow details. initFrom copies the current
 * ArcherySettings into the JSON extras and records the selected bow both as bowId and as a bow
 * JSON object. The getters read target type, size, distance and cant back out of extras with
 * defaults. bowId also travels through the bow_id database column and through JSON export and
 * import, and buildTargetSpec turns the stored target values into a TargetFace.
 */
package com.velrazo.croberts.mantis.archerytrace;

import android.content.ContentValues;
import android.database.Cursor;

import com.velrazo.croberts.mantis.heatmap.DebugLog;
import com.velrazo.croberts.mantis.heatmap.Dimensions;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.bow.target.TargetFace;
import com.velrazo.croberts.mantis.bow.target.TargetFactory;
import com.velrazo.croberts.mantis.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ArcherySession extends Session {

    private String logTag = "ArcherySession";

    /**
     * Serialized form of the selected bow; while null it is left out of the JSON, the database
     * values and the notes text.
     */
    public String bowId = null;

    @Override
    public void initFrom(DebugLog log) {
        super.initFrom(log);

        String targetType = ArcherySettings.getInstance().targetType;
        int targetWidth = ArcherySettings.getInstance().targetWidth;
        int targetHeight = ArcherySettings.getInstance().targetHeight;
        int distance = ArcherySettings.getInstance().targetDistance;
        double cant = ArcherySettings.getInstance().getCantAdjust();
        Bow bow = ArcherySettings.getInstance().getSelectedSetup();

        // Only a non-null type, positive sizes and distance, and non-zero cant are stored, so for
        // unset values the opt getters below return their defaults. A JSON failure is logged and
        // skips the remaining puts, leaving extras partly filled.
        try {
            if(targetType != null) extras.put("target_type", targetType);
            if(targetHeight > 0) extras.put("target_height", targetHeight);
            if(targetWidth > 0) extras.put("target_width", targetWidth);
            if(distance > 0) extras.put("distance", distance);
            if(cant != 0) extras.put("cant_adjust", cant);
            if(bow != null) {
                bowId = bow.serialize();
                extras.put("bow", bow.toJson());
            }
        } catch (JSONException e) {
            Logger.logError(logTag, e + "", e);
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        try {
            if(bowId != null) json.put("bow_id", bowId);
        } catch(JSONException e) {
            Logger.logError(logTag, e + "", e);
        }

        return json;
    }

    @Override
    public void computeAverage() {
        float sum = 0;
        float count = 0;

        for(Shot shot : getShots()) {
            float score = shot.score;
            if(score > 0) {
                sum += score;
                count++;
            }
        }

        averageScore = count > 0 ? sum / count : 0;
    }

    public double getCantAdjust() {
        return extras.optDouble("cant_adjust", 0.00);
    }

    @Override
    public void loadFromCursor(Cursor cur) {
        super.loadFromCursor(cur);

        // Reads the bow_id column that ArcheryDbHelper adds.
        this.bowId = cur.getString(cur.getColumnIndex("bow_id"));
    }

    public int getDistance() {
        return extras.optInt("distance");
    }

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        super.loadFromJson(json);

        // A missing bow_id leaves bowId null.
        this.bowId = json.optString("bow_id", null);
    }

    /**
     * Starts from the face named by target_type and applies the stored distance through
     * setMaxScore only when it is positive. A size override is applied only when both width and
     * height are positive; example: width 80 with height 0 keeps the face's own size.
     */
    public TargetFace buildTargetSpec() {
        int distance = getDistance();
        int width = getTargetWidth();
        int height = getTargetHeight();

        TargetFace tgtSpec = TargetFactory.forName(getTargetType());
        if (distance > 0)
            tgtSpec.setMaxScore(distance);
        if (height > 0 && width > 0)
            tgtSpec.setSizeOverride(new Dimensions(width, height));

        return tgtSpec;
    }

    public int getTargetHeight() {
        return extras.optInt("target_height");
    }

    public String getTargetType() {
        return extras.optString("target_type");
    }

    public int getTargetWidth() {
        return extras.optInt("target_width");
    }

    @Override
    protected ContentValues toValues() {
        ContentValues values = super.toValues();
        if(bowId != null) values.put("bow_id", bowId);

        return values;
    }

    /**
     * Appends the bow description and pk only when a bow id exists and the stored bow JSON yields
     * a Bow.
     */
    @Override
    public StringBuilder getNotesText() {
        StringBuilder extraInfo = super.getNotesText();
        if(this.bowId != null) {
            Bow bow = Bow.fromJson(extras.optJSONObject("bow"));
            if(bow != null) extraInfo.append(" " + (bow.toString() + " " + pk));
        }
        return extraInfo;
    }
}

/*
 * Models a firearm that moves between JSON (toString and the two JSON constructors) and rows of
 * the firearms table (read by find, written by insert, saveOrFind and setArsenal). saveOrFind
 * reuses an existing row with the same make, model and caliber or inserts a new one, so id holds a
 * row id after it runs unless the insert fails. An id of -1 marks an object with no known row.
 */
package com.velrazo.croberts.mantis.heatmap;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velrazo.croberts.mantis.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Firearm {
    public int id = -1;
    public String make = "";
    public String model = "";
    public String caliber = "";
    public int gunType;
    public boolean arsenal;

    public Firearm() {
    }

    /**
     * The literal "ALL" leaves every field at its default, so id stays -1.
     */
    public Firearm(String json) {
        if (json.equals("ALL")) {
            return;
        }
        try {
            // Make, model and caliber are required: if one is missing, getString throws and it and
            // the fields after it keep their defaults. Id, gun type and arsenal fall back to -1, 0
            // and false when absent.
            JSONObject obj = new JSONObject(json);
            make = obj.getString("make");
            model = obj.getString("model");
            caliber = obj.getString("caliber");
            id = obj.optInt("id", -1);
            gunType = obj.optInt("gun_type");
            arsenal = obj.optBoolean("arsenal");
        } catch (JSONException ex) {
            Log.i("chase", "Firearm: to object from string didn't work", ex);
        }
    }

    public Firearm(JSONObject obj) {
        try {
            make = obj.getString("make");
            model = obj.getString("model");
            caliber = obj.getString("caliber");
            id = obj.optInt("id", -1);
            gunType = obj.optInt("gun_type");
            arsenal = obj.optBoolean("arsenal");
        } catch (JSONException ex) {
            Log.i("chase", "Firearm: from json didn't work", ex);
        }
    }

    /**
     * Returns null when no row has this id or the cursor throws IllegalStateException; arsenal is
     * not read here and stays false.
     */
    public static Firearm find(int id) {
        Firearm f = null;
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        Cursor cursor = db.query("firearms", null, "id=" + id, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                f = new Firearm();
                f.id = cursor.getInt(cursor.getColumnIndex("id"));
                f.make = cursor.getString(cursor.getColumnIndex("make"));
                f.model = cursor.getString(cursor.getColumnIndex("model"));
                f.caliber = cursor.getString(cursor.getColumnIndex("caliber"));
                f.gunType = cursor.getInt(cursor.getColumnIndex("gun_type"));
                cursor.getString(cursor.getColumnIndex("extra"));
            }
        } catch (IllegalStateException ex) {
            Logger.logError("Firearm", "" + ex, ex);
        }

        cursor.close();

        return f;
    }

    public void setArsenal(boolean arsenal) {
        SQLiteDatabase db = Database.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("arsenal", arsenal);
        db.update("firearms", values, "id=" + this.id, null);
    }

    /**
     * For example, make M, model X and caliber 9mm give "M X, 9mm"; an empty or null caliber drops
     * the comma part.
     */
    public String getDisplayName() {
        String s = make + " " + model;
        if (caliber != null && caliber.length() > 0) {
            s += ", " + caliber;
        }
        return s;
    }

    /**
     * Double quotes are stripped before the lookup so the match uses the same form insert stores;
     * a model of 10"/22 is looked up as 10/22. A match marks that row as in the arsenal; otherwise
     * a new user-added row is inserted with this object's own arsenal value.
     */
    public void saveOrFind() {
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();
        make = make.replaceAll("\"", "");
        model = model.replaceAll("\"", "");
        caliber = caliber.replaceAll("\"", "");
        String query = "make=? AND model=?";
        query += " AND caliber=?";

        Cursor cursor = db.query("firearms", new String[] { "id" }, query, new String[] { make, model, caliber }, null, null, null);
        if (cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndex("id"));
            setArsenal(true);
        } else {
            insert(db, true);
        }

        cursor.close();
    }

    public void insert(SQLiteDatabase db, boolean userAdded) {
        ContentValues values = new ContentValues();
        make = make.replaceAll("\"", "");
        model = model.replaceAll("\"", "");
        caliber = caliber.replaceAll("\"", "");
        values.put("make", make);
        values.put("model", model);
        values.put("caliber", caliber);
        values.put("user_added", userAdded);
        values.put("gun_type", gunType);
        values.put("arsenal", arsenal);
        // SQLiteDatabase.insert returns -1 on failure, so id goes back to -1 if the row was not
        // written.
        id = (int) db.insert("firearms", null, values);
    }

    JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("make", make);
            obj.put("model", model);
            obj.put("caliber", caliber);
            obj.put("id", id);
            obj.put("gun_type", gunType);
            obj.put("arsenal", arsenal);
        } catch (JSONException ex) {
            Log.i("chase", "Firearm: toJsonObjDidn't work - ", ex);
        }
        return obj;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}

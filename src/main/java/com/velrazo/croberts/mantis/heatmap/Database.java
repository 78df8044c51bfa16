package com.velrazo.croberts.mantis.heatmap;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archerytrace.ArcheryDbHelper;

import java.util.ArrayList;

/**
 * The local SQLite store behind every query: "sessions", their "shots" (keyed by session_id) and
 * "firearms". Subclasses add session columns and tables through the hooks below.
 */
public abstract class Database extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "sessions.db";
    private static final int DATABASE_VERSION = 1;

    private static Database instance;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Built on first use with the app context, which must be set by then.
     */
    public static synchronized Database getInstance() {
        if (instance == null) {
            instance = new ArcheryDbHelper(DataController.getInstance().context);
        }
        return instance;
    }

    /**
     * Column definitions of "sessions" after the id, as "name TYPE". time_stamp is in seconds.
     */
    protected ArrayList<String> getSessionColumns() {
        ArrayList<String> columns = new ArrayList<>();
        columns.add("pk INTEGER DEFAULT 0");
        columns.add("stamp TEXT");
        columns.add("user_pk INTEGER DEFAULT 0");
        columns.add("organization_id TEXT");
        columns.add("subuser TEXT");
        columns.add("gun_type INTEGER");
        columns.add("fire_type INTEGER");
        columns.add("right_handed INTEGER");
        columns.add("average_score REAL");
        columns.add("manual_score REAL");
        columns.add("score_bars INTEGER");
        columns.add("time_bars INTEGER");
        columns.add("shot_count INTEGER");
        columns.add("time_stamp INTEGER");
        columns.add("time_display TEXT");
        columns.add("drill_id INTEGER");
        columns.add("drill_name TEXT");
        columns.add("daily_id INTEGER");
        columns.add("notes TEXT");
        columns.add("extras TEXT");
        columns.add("firearm_id INTEGER");
        return columns;
    }

    /**
     * Extra tables of a subclass, created after the common ones.
     */
    protected abstract void createTables(SQLiteDatabase db);

    /**
     * Changes to "sessions" from one version to the next. Version 1 has none.
     */
    protected void upgradeSessions(SQLiteDatabase db) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sessions = new StringBuilder("CREATE TABLE sessions (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : getSessionColumns()) {
            sessions.append(", ").append(column);
        }
        sessions.append(")");
        db.execSQL(sessions.toString());

        // time_stamp is in milliseconds here. pitch, yaw, absolute_pitch and cant hold JSON arrays.
        db.execSQL("CREATE TABLE shots (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER, "
                + "score REAL, angle REAL, split REAL, trigger_hold REAL, trigger_pull REAL, "
                + "shot_index INTEGER, pull_index INTEGER, hold_index INTEGER, sample_rate INTEGER, "
                + "pitch TEXT, yaw TEXT, absolute_pitch TEXT, cant TEXT, extras TEXT, "
                + "bullseye INTEGER, deleted INTEGER DEFAULT 0, time_stamp INTEGER, "
                + "problem_type INTEGER, problem_string TEXT)");

        db.execSQL("CREATE TABLE firearms (id INTEGER PRIMARY KEY AUTOINCREMENT, make TEXT, model TEXT, "
                + "caliber TEXT, gun_type INTEGER, arsenal INTEGER, user_added INTEGER, extra TEXT)");

        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeSessions(db);
    }
}

/*
 * Extends the shared heatmap Database so the sessions table carries a bow_id TEXT column. The
 * column is added to the list the base class asks for and is also added through ALTER TABLE during
 * an upgrade.
 */
package com.velrazo.croberts.mantis.archerytrace;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velrazo.croberts.mantis.heatmap.Database;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class ArcheryDbHelper extends Database {

    public ArcheryDbHelper(Context context) {
        super(context);
    }

    /**
     * Creates no extra tables here.
     */
    @Override
    protected void createTables(SQLiteDatabase db) {
    }

    @Override
    protected ArrayList<String> getSessionColumns() {
        ArrayList<String> sessionColumns = super.getSessionColumns();
        sessionColumns.add("bow_id TEXT");
        return sessionColumns;
    }

    @Override
    protected void upgradeSessions(SQLiteDatabase db) {
        super.upgradeSessions(db);
        // If the column already exists, the ALTER fails with SQLException; that is logged and
        // swallowed so the upgrade continues.
        try {
            db.execSQL("ALTER TABLE sessions ADD COLUMN bow_id TEXT");
        } catch (SQLException e) {
            Logger.logError("ArcheryDBManager", e + "", e);
        }
    }
}

/*
 * Holds the review screen's session filters (drill, note keywords, handedness, fire type, gun type
 * and subuser) and persists each one to preferences as soon as a setter runs. loadPreferences
 * reads them all back and then calls the subclass's onChanged hook. buildQuery turns the filters
 * into SQL conditions scoped to the current account. The values -1, 3, 99 and 2 mean "no filter"
 * for drill, handedness, fire type and gun type.
 */
package com.velrazo.croberts.mantis.heatmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.subuser.Subuser;
import com.velrazo.croberts.mantis.heatmap.subuser.SubuserManager;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public abstract class SessionFilter {
    /**
     * Shared by every filter instance. When it is not -1, it overrides the stored drill in
     * loadPreferences, and any setDrillId sets it back to -1.
     */
    public static int cachedDrill = -1;
    protected String tag = "Filter";
    protected int drillId = -1;
    protected String searchNote = "";
    protected int handedness = 3;
    protected int fireType = 99;
    protected int gunType = 2;
    protected String subuserGuid;
    protected Firearm firearm;

    /**
     * The returned BowFilter has already run onChanged once during loading.
     */
    public static BowFilter fromPreferences() {
        BowFilter filter = new BowFilter();
        filter.loadPreferences();

        return filter;
    }

    public int getDrillId() {
        return drillId;
    }

    public int getFireType() {
        return fireType;
    }

    public Firearm getFirearm() {
        return firearm;
    }

    public int getGunType() {
        return gunType;
    }

    public int getHandedness() {
        return handedness;
    }

    /**
     * Counts rows in sessions matching only the note keywords, with no account or other filter.
     * Splitting on single spaces means "a  b" yields an empty word, whose LIKE '%%' matches any
     * non-null note.
     */
    public long countSessions() {
        SQLiteDatabase db = Database.getInstance().getReadableDatabase();

        ArrayList<String> conditions = new ArrayList<>();
        if (!searchNote.isEmpty()) {
            String[] notes = searchNote.split(" ");
            for (String note : notes) {
                String searchKeyword = DatabaseUtils.sqlEscapeString(note);
                // sqlEscapeString always adds quotes and doubles inner ones, so O'Neil becomes
                // 'O''Neil' and is stripped to O''Neil. That remains a valid fragment inside the
                // LIKE literal.
                if (searchKeyword.contains("'")) {
                    // Strip the surrounding quotes added by sqlEscapeString.
                    searchKeyword = searchKeyword.substring(1,
                            searchKeyword.length() - 1);
                }

                String where = "notes LIKE '%" + searchKeyword + "%'";
                conditions.add(where);
            }
        }

        String where = DisplayUtil.buildWhere(conditions);
        Log.i("devlog", where);
        return DatabaseUtils.queryNumEntries(db, "sessions", where, null);
    }

    public String getSearchNote() {
        return searchNote;
    }

    /**
     * Only fire types 1–3 and handedness 1–2 get labels, so a value such as fire type 4 adds
     * nothing; drill and gun type are never described.
     */
    protected ArrayList<String> describeFilters(Context context) {
        ArrayList<String> strings = new ArrayList<>();

        if (fireType != 99) {
            if (fireType == 1) {
                strings.add(context.getString(R.string.live_fire));
            } else if (fireType == 2) {
                strings.add(context.getString(R.string.dry_fire));
            } else if (fireType == 3) {
                strings.add(context.getString(R.string.co2));
            }
        }

        if (handedness != 3) {
            if (handedness == 1) {
                strings.add(context.getString(R.string.right_handed));
            } else if (handedness == 2) {
                strings.add(context.getString(R.string.left_handed));
            }
        }

        if (!searchNote.isEmpty()) {
            strings.add(searchNote);
        }

        return strings;
    }

    protected abstract void onChanged();

    public Subuser getSubuser() {
        return SubuserManager.getInstance().findByGuid(subuserGuid);
    }

    protected QueryBuilder query() {
        return buildQuery(false);
    }

    /**
     * The first condition scopes rows to the current account. A guest matches rows with no pk, an
     * account with pk 0 or less binds its name to organization_id, and otherwise the pk is
     * inlined.
     */
    protected QueryBuilder buildQuery(boolean isCourse) {
        QueryBuilder query = new QueryBuilder();

        Account a = Account.getCurrent();
        if (a.isGuest()) {
            query.conditions.add("(user_pk IS NULL or user_pk=0)");
        } else if (a.getUserPk() <= 0) {
            query.conditions.add("organization_id=?");
            query.arguments.add(a.getName());
        } else {
            query.conditions.add("user_pk=" + a.getUserPk());
        }

        if (gunType != 2) {
            query.conditions.add("gun_type=" + gunType);
        }
        if (handedness != 3) {
            // Handedness 1 maps to right_handed=1; every other non-3 value, such as 2, maps to 0.
            query.conditions.add("right_handed="
                    + (handedness == 1 ? 1 : 0));
        }
        if (fireType != 99) {
            query.conditions.add("fire_type=" + fireType);
        }
        if (!searchNote.isEmpty()) {
            String[] notes = searchNote.split(" ");
            for (String note : notes) {
                String searchKeyword = DatabaseUtils.sqlEscapeString(note);
                if (searchKeyword.contains("'")) {
                    // Strip the surrounding quotes added by sqlEscapeString.
                    searchKeyword = searchKeyword.substring(1,
                            searchKeyword.length() - 1);
                }

                String where = "notes LIKE '%" + searchKeyword + "%'";
                query.conditions.add(where);
            }
        }

        Subuser subuser = SubuserManager.getInstance().findByGuid(subuserGuid);
        // A primary subuser matches rows with NULL subuser, and others match their quoted guid. An
        // unknown or null guid adds no subuser condition.
        if (subuser != null) {
            if (subuser.isPrimary()) {
                Logger.logInfo(tag, "subuser account");
                query.conditions.add("subuser IS NULL");
            } else {
                Logger.logInfo(tag, "subuser: " + subuser.guid);
                String quotedGuid = DatabaseUtils.sqlEscapeString(subuser.guid);
                query.conditions.add("subuser=" + quotedGuid);
            }
        }

        return query;
    }

    protected void loadPreferences() {
        SharedPreferences preferences = AppPreferences.getPreferences();

        // The defaults equal the "no filter" values, so a fresh install filters by account only.
        drillId = cachedDrill == -1 ? preferences.getInt("FILTER_DRILL", -1)
                : cachedDrill;
        searchNote = preferences.getString("REVIEW_SEARCH_NOTE", "");
        handedness = preferences.getInt("FILTER_HANDEDNESS1", 3);
        fireType = preferences.getInt("FILTER_FIRE_TYPE1", 99);
        gunType = preferences.getInt("FILTER_GUN_TYPE1", 2);
        subuserGuid = preferences.getString("FILTER_SUBUSER_GUID", null);

        onChanged();
    }

    public boolean hasMultipleFilters() {
        QueryBuilder query = query();
        // Each note word adds its own condition, so a one-word note search alone makes this true.
        int queryCount = query.conditions.size();

        Logger.logInfo(tag, query().toString());

        // The first condition always selects the account.
        return queryCount > 1;
    }

    /**
     * setFireType is called with false because the drill is already cleared just above. onChanged
     * runs twice here, since setGunType calls it too.
     */
    public void reset() {
        setDrillId(-1);
        setSearchNote("");
        setHandedness(3);
        setFireType(99, false);
        setGunType(2);
        setSubuser(null);

        onChanged();
    }

    public void setDrillId(int drillId) {
        cachedDrill = -1;
        this.drillId = drillId;
        AppPreferences.putInt("FILTER_DRILL", drillId);
    }

    /**
     * Unlike setGunType, this does not call onChanged, so the caller must trigger the refresh.
     */
    public void setFireType(int fireType, boolean resetDrill) {
        if (resetDrill) {
            setDrillId(-1);
        }
        this.fireType = fireType;
        AppPreferences.putInt("FILTER_FIRE_TYPE1", fireType);
    }

    public void setGunType(int gunType) {
        // Clear the drill filter when the drill doesn't support this gun type.
        Drill drill = Drill.find(getDrillId());
        if (drill != null) {
            if (gunType == 0
                    && !drill.archeryEnabled) {
                setDrillId(-1);
            } else if (gunType == 1
                    && !drill.rifleEnabled) {
                setDrillId(-1);
            }
        }

        this.gunType = gunType;
        AppPreferences
                .putInt("FILTER_GUN_TYPE1", gunType);
        onChanged();
    }

    public void setHandedness(int handedness) {
        this.handedness = handedness;
        AppPreferences
                .putInt("FILTER_HANDEDNESS1", handedness);
    }

    public void setSearchNote(String searchNote) {
        this.searchNote = searchNote;
        AppPreferences.putString("REVIEW_SEARCH_NOTE", searchNote);
    }

    public void setSubuser(Subuser s) {
        // Storing null removes the subuser filter on the next load.
        subuserGuid = s == null ? null : s.guid;
        AppPreferences.putString("FILTER_SUBUSER_GUID", subuserGuid);
    }

    /**
     * The labels are joined with " / ", for example the live-fire label, the right-handed label
     * and note "wind" become "<live fire> / <right handed> / wind". The subuser name is then
     * prefixed, and the account name is prefixed outermost for non-guests: "<account>: <subuser>:
     * …".
     */
    public String getSummary(Context context) {
        ArrayList<String> filters = describeFilters(context);
        StringBuilder summary = new StringBuilder();

        for (int i = 0; i < filters.size(); i++) {
            if (i > 0) {
                summary.append(" / ");
            }
            summary.append(filters.get(i));
        }

        if (summary.length() == 0) {
            summary.append(context.getString(R.string.showing_all_sessions));
        }

        Subuser subuser = SubuserManager.getInstance().findByGuid(subuserGuid);
        if (subuser != null) {
            summary.insert(0, subuser.getName() + ": ");
        }

        Account account = Account.getCurrent();
        if (!account.isGuest()) {
            summary.insert(0, account.getName() + ": ");
        }

        return summary.toString();
    }
}

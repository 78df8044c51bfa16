/*
 * Loads a filtered snapshot of recorded sessions from the local SQLite database, along with
 * summary statistics. load fetches up to 500 sessions newest first and the shots of the first 51
 * of them, grouped by session id. It also gathers session counts, shot totals and shot-weighted
 * average scores for all time, for the last seven days and for today. Each statistic starts from a
 * fresh QueryBuilder from the bow filter, adds an optional time condition, and runs its own query.
 */
package com.velrazo.croberts.mantis.heatmap;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONObject;

public class SessionHistory {
    private static boolean DEBUG = false;
    private ArrayList<Session> sessions;
    private Hashtable<Integer, ArrayList<Shot>> shotsBySession;
    public int totalSessions;
    public int totalShots;

    public double averageScore;

    public int weekSessions;
    public int weekShots;

    public double weekAverageScore;

    public int todaySessions;
    public int todayShots;

    public double todayAverageScore;

    public static SessionHistory load(BowFilter bowFilter) {
        SessionHistory history;

        logDelay(1);

        ArrayList<Session> sessions = loadSessions(bowFilter);

        logDelay(2);

        Hashtable<Integer, ArrayList<Shot>> shotsBySession = loadShotsBySession(sessions);

        logDelay(3);

        history = new SessionHistory();

        history.setSessions(sessions);

        logDelay(4);

        history.setShotsBySession(shotsBySession);

        logDelay(5);

        // A null day count means no time condition; 7 covers today and the six days before it, and
        // 1 covers today only.
        history.totalSessions = countSessions(bowFilter, null);

        logDelay(6);

        history.totalShots = countShots(bowFilter, null);

        logDelay(7);

        history.averageScore = averageScore(bowFilter, null);

        logDelay(8);

        history.weekSessions = countSessions(bowFilter, 7);

        logDelay(9);

        history.weekShots = countShots(bowFilter, 7);

        logDelay(10);

        history.weekAverageScore = averageScore(bowFilter, 7);

        logDelay(11);

        history.todaySessions = countSessions(bowFilter, 1);

        logDelay(12);

        history.todayShots = countShots(bowFilter, 1);

        logDelay(13);

        history.todayAverageScore = averageScore(bowFilter, 1);

        logDelay(14);

        return history;
    }


    /**
     * Weights each session's average_score by its shot_count, so a 10-shot session at 80 and a
     * 30-shot session at 60 give (800 + 1800) / 40 = 65.
     */
    public static double averageScore(BowFilter bowFilter, Integer days) {
        SQLiteDatabase database = Database.getInstance().getReadableDatabase();

        QueryBuilder queryBuilder = bowFilter.query();

        // A day count of 0 is treated like null and adds no time condition.
        if (days != null && days != 0) {
            queryBuilder.conditions.add("time_stamp > " + startOfDaysAgo(days));
        }

        String conditions = queryBuilder.toString();

        String query = "SELECT SUM(average_score * shot_count) / SUM(shot_count) FROM sessions"
                + (conditions.isEmpty() ? "" : " WHERE " + conditions);

        Cursor cursor = database.rawQuery(query, queryBuilder.getArguments());

        double average = 0.0;

        if (cursor.moveToFirst()) {
            average = cursor.getDouble(0);
        }

        cursor.close();

        return average;
    }

    public static int countAllSessions() {
        BowFilter filter = SessionFilter.fromPreferences();

        return countSessions(filter, null);
    }

    public static int countSessions(BowFilter filter, Integer days) {
        SQLiteDatabase database = Database.getInstance().getReadableDatabase();
        String columns[] = new String[]{"id"};
        QueryBuilder queryBuilder = filter.query();

        if (days != null && days != 0) {
            queryBuilder.conditions.add("time_stamp > " + startOfDaysAgo(days));
        }

        // Counts matching rows by selecting only id and reading the cursor's row count.
        Cursor cursor = database.query("sessions", columns, queryBuilder.toString(),
                queryBuilder.getArguments(), null, null, null, null);

        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public static ArrayList<Session> loadSessions(BowFilter bowFilter) {
        QueryBuilder queryBuilder = bowFilter.query();
        // Returns sessions newest first, at most 500 rows.
        return Session.queryWhere(queryBuilder.toString(), queryBuilder.getArguments(),
                "time_stamp DESC", "500");
    }

    public static int countShots(BowFilter bowFilter, Integer days) {
        SQLiteDatabase database = Database.getInstance().getReadableDatabase();
        QueryBuilder queryBuilder = bowFilter.query();

        if (days != null && days != 0) {
            queryBuilder.conditions.add("time_stamp > " + startOfDaysAgo(days));
        }

        String conditions = queryBuilder.toString();
        String query = "SELECT SUM(shot_count) FROM sessions"
                + (conditions.length() > 0 ? " WHERE " + conditions : conditions);
        Cursor cursor = database.rawQuery(query, queryBuilder.getArguments());

        int sum = 0;
        if (cursor.moveToFirst()) {
            sum = cursor.getInt(0);
        }

        cursor.close();

        return sum;
    }

    /**
     * Groups the shots of the listed sessions by session id and skips rows marked deleted. Only
     * the first 51 sessions are included, because index reaches 51 before the loop breaks.
     */
    public static Hashtable<Integer, ArrayList<Shot>> loadShotsBySession(ArrayList<Session> sessionsIn) {

        Hashtable<Integer, ArrayList<Shot>> sessionsTable = new Hashtable<>();
        StringBuilder ids = new StringBuilder();

        int index = 0;
        int sessionId;
        for (Session session : sessionsIn) {
            // Builds a comma-separated id list for the IN clause; the ids go straight into the SQL
            // text rather than as bound arguments.
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(session.sessionId);
            index += 1;

            if (index > 50) {
                break;
            }
        }

        String columns[] = null;
        // With extras on, a shot's data comes only from the JSON column; otherwise angle and score
        // are read from their own columns.
        if (AppConstants.useExtras()) {
            columns = new String[]{"session_id", "extras"};
        }
        else {
            columns = new String[]{"session_id", "angle", "score"};
        }

        Cursor cursor = Database.getInstance().getReadableDatabase().query("shots", columns,
                "deleted = 0 AND session_id IN (" + ids.toString() + ")", null, null, null, null, null);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                sessionId = cursor.getInt(cursor.getColumnIndex("session_id"));
                ArrayList<Shot> sessionShots = sessionsTable.get(sessionId);

                // A list is created the first time a session id appears, so sessions with no shots
                // get no entry.
                if (sessionShots == null) {
                    sessionShots = new ArrayList();
                    sessionsTable.put(sessionId, sessionShots);
                }

                Shot newShot = Shot.create(-1);
                if (!AppConstants.useExtras()) {
                    newShot.angle = cursor.getFloat(cursor.getColumnIndex("angle"));
                    newShot.score = cursor.getFloat(cursor.getColumnIndex("score"));
                }

                // Any exception while reading or parsing extras is logged, and the shot is kept
                // without extras.
                try {
                    String extrasJson = cursor.getString(cursor.getColumnIndex("extras"));

                    if (extrasJson != null && !extrasJson.isEmpty()) {
                        newShot.extras = new JSONObject(extrasJson);
                    }
                }
                catch (Exception e) {
                    Logger.logInfo("AccountHistory", "Server null...");
                }

                // Shots keep the cursor's row order within each session.
                sessionShots.add(newShot);
                cursor.moveToNext();
            }
        }

        cursor.close();

        return sessionsTable;
    }

    public ArrayList<Session> getSessions() {
        return this.sessions;
    }

    public Hashtable<Integer, ArrayList<Shot>> getShotsBySession() {
        return this.shotsBySession;
    }

    public void setSessions(ArrayList<Session> sessions) {
        this.sessions = sessions;
    }

    public void setShotsBySession(Hashtable<Integer, ArrayList<Shot>> shotsBySession) {
        this.shotsBySession = shotsBySession;
    }

    /**
     * Logs progress markers only when DEBUG is true.
     */
    private static void logDelay(int index) {
        if (DEBUG) {
            Log.i("chase", "whats the delay - " + index);
        }
    }

    /**
     * Moves back days − 1 calendar days and truncates to the start of that day, in seconds. For 1
     * this is the start of today; for 7 it is the start of the day six days ago.
     */
    private static long startOfDaysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -(days - 1));
        return startOfDay(calendar.getTimeInMillis() / 1000);
    }

    /**
     * Zeroes AM_PM, HOUR, MINUTE and SECOND. Milliseconds stay set but are dropped by the division
     * by 1000, so the result is whole seconds at local midnight.
     */
    private static long startOfDay(long input) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(1000 * input);
        calendar.set(Calendar.AM_PM, 0);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

}

package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.util.AppPreferences;

import java.util.ArrayList;

/**
 * The training courses of the current account. The course, its level and target are kept on the
 * Account; the step within the current target is stored under "course_state":
 * 0 none, 1 started, 2 shooting, 3 reviewing, 4 finishing.
 */
public class CourseManager {
    private static CourseManager instance;

    public static boolean introComplete = false;

    public static CourseManager getInstance() {
        if (instance == null) {
            instance = new CourseManager();
        }
        return instance;
    }

    public static int getState() {
        return AppPreferences.getInt("course_state", 0);
    }

    private static void setState(int state) {
        AppPreferences.putInt("course_state", state);
    }

    /**
     * A course is active once one has been started on the current account.
     */
    public static boolean isActive() {
        return Account.getCurrent().currentCourse > 0;
    }

    public static boolean isEnabled() {
        return isActive();
    }

    /**
     * While a target's drill is being shot.
     */
    public static boolean isDrillActive() {
        return isActive() && getState() > 0 && getState() < 3;
    }

    public static int getCourseId() {
        return Account.getCurrent().currentCourse;
    }

    /**
     * The current target of the course, from 1.
     */
    public static int getTargetNumber() {
        return Account.getCurrent().courseTarget + 1;
    }

    public static String getCourseName(int course) {
        return DataController.getInstance().context.getString(R.string.course_name, course);
    }

    public static Firearm getFirearm() {
        return AppSettings.getDebugLog().getSelectedFirearm();
    }

    /**
     * The current account's sessions since the course challenge started, newest first.
     */
    public static ArrayList<Session> getSessions() {
        Account account = Account.getCurrent();
        long start = account.challengeStartDate == null ? 0 : account.challengeStartDate.getTime() / 1000;
        return Session.queryWhere("user_pk=? AND time_stamp>=?",
                new String[]{String.valueOf(account.getUserPk()), String.valueOf(start)}, "time_stamp DESC", null);
    }

    /**
     * Moves on to the next course, at its first target.
     */
    public static void startNextCourse() {
        Account account = Account.getCurrent();
        account.currentCourse++;
        account.courseTarget = 0;
        account.challengeNumber = 0;
        account.challengeStartDate = new java.util.Date();
        account.save();
        setState(1);
    }

    /**
     * Completes the current target and moves to the next one.
     */
    public static void finish() {
        Account account = Account.getCurrent();
        account.courseTarget++;
        account.save();
        setState(0);
    }

    /**
     * Leaves any course, for example when the user signs in as someone else.
     */
    public static void clear() {
        Account account = Account.getCurrent();
        account.currentCourse = 0;
        account.courseLevel = 0;
        account.courseTarget = 0;
        account.challengeNumber = 0;
        account.challengeStartDate = null;
        account.save();
        setState(0);
        introComplete = false;
    }

    public boolean isRunning() {
        return isActive() && getState() > 0;
    }

    public boolean isInCourse() {
        return isActive();
    }
}

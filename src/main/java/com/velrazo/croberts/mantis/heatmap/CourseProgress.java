package com.velrazo.croberts.mantis.heatmap;

/**
 * How far the current account is through the courses, 1 to COURSE_COUNT.
 */
public class CourseProgress {
    public static final int COURSE_COUNT = 10;
    private static CourseProgress instance;

    public static CourseProgress getInstance() {
        if (instance == null) {
            instance = new CourseProgress();
        }
        return instance;
    }

    /**
     * True once the account has reached the last course.
     */
    public boolean isComplete() {
        return Account.getCurrent().currentCourse >= COURSE_COUNT;
    }
}

/*
 * Static logging entry points taking a tag and a message; logDebug and log forward to other
 * methods here, and getSimpleClassName strips the package from an object's class name.
 */
package com.velrazo.croberts.mantis.util;

public class Logger {

    public static void logDebug(String tag, String message) {
        // Debug messages go through logWithThrowable with no exception attached.
        logWithThrowable(tag, message, null);
    }

    public static void logError(String tag, String message, Exception exception) {

    }

    public static void logInfo(String tag, String message) {

    }

    public static void log(String tag, String message) {
        logInfo(tag, message);
    }

    public static void logWarning(String tag, String message) {

    }

    public static void logWithThrowable(String tag, String message, Exception exception) {

    }
    
    /**
     * Never returns null: a null object gives "NULL_OBJECT". A name such as "a.b.Shot" gives
     * "Shot", while a name with no dot, or whose only dot comes first, is returned whole.
     */
    public static String getSimpleClassName(Object thisObject) {
        String fullName;
        if (thisObject == null) {
            fullName = "NULL_OBJECT";
        } else if (thisObject.getClass() == null) {
            fullName = "NULL_CLASS";
        } else {
            fullName= thisObject.getClass().getName();
            if (fullName == null) {
                fullName = "NULL_NAME";
            }
        }
        int index = fullName.lastIndexOf(".");
        if (index > 0) return fullName.substring(index + 1);

        return fullName;
    }
}

/*
 * Reads a user-entered unlock code from preferences and compares it, trimmed and lowercased,
 * against fixed codes; the admin codes are a subset of those that unlock.
 */
package com.velrazo.croberts.mantis.util;

public class UnlockCode {
    public static String getUnlockCode() {
        return AppPreferences.getString(
                "UNLOCK_CODE", "").trim();
    }

    public static boolean isUnlocked() {
        // Case and surrounding spaces are ignored when matching.
        String unlockCode = getUnlockCode().toLowerCase();
        return unlockCode.equals("parris1234") ||
                unlockCode.equals("benning1234") || unlockCode.equals("uk1234");
    }

    public static boolean isAdminCode() {
        String unlockCode = getUnlockCode().toLowerCase();
        return unlockCode.equals("parris1234") ||
                unlockCode.equals("benning1234");
    }
}

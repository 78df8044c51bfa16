/*
 * Wraps Android runtime permission requests and state checks for storage, Bluetooth and
 * notifications. requestPermission limits unforced prompts by saving the request time as a string
 * in AppPreferences under the permission's own name. wasRequestedRecently reads that string back
 * through DisplayUtil. The has and is checks only query current state and never prompt.
 */
package com.velrazo.croberts.mantis.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.velrazo.croberts.mantis.DataController;

import java.util.Date;

public class PermissionHelper {
    public static String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static String[] BLUETOOTH_ENABLE_ACTIONS = {BluetoothAdapter.ACTION_REQUEST_ENABLE};

    public static void requestPermission(Activity activity, int resultId, String permission, boolean force) {
        // Unless forced, ask at most once a day and remember when we asked
        if (!force) {
            if (wasRequestedRecently(permission)) return;

            try {
                // Saved before the request is shown, so the one-day window counts from the ask
                // even if the user never answers; a failure to save is logged and the request
                // still goes ahead.
                AppPreferences.putString(permission, DisplayUtil.formatDate(new Date()));
            } catch (Exception e) {
                Logger.logError("AppPermissions", "" + e, e);
            }
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, resultId);
    }

    private static boolean wasRequestedRecently(String permission) {
        String lastRequestDateStr = AppPreferences.getString(permission, null);
        if (lastRequestDateStr != null) {
            try {
                Date lastRequestDate = DisplayUtil.parseDate(lastRequestDateStr);
                // True only when the saved time is less than 24 hours before now: a request saved
                // 23 hours ago blocks this one, and one saved 25 hours ago does not.
                if (lastRequestDate.getTime() > (System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)) {
                    return true;
                }
            } catch (Exception e) {
                Logger.logError("AppPermissions", "" + e, e);
            }
        }
        return false;
    }

    public static boolean isBluetoothEnabled(Activity activity) {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter().isEnabled();
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean hasReadStoragePermission() {
        // Uses the context held by DataController rather than an activity, so it can be called
        // without an activity but needs that context to be set.
        return ContextCompat.checkSelfPermission(DataController.getInstance().context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}

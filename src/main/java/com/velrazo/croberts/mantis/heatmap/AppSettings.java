/*
 * Holds the app's user settings (gun and fire type, mount, handedness, audio feedback, simulator
 * options) in fields and writes each change through to AppPreferences. A single shared instance is
 * created lazily by getDebugLog, which also calls loadPreferences once, the first time
 * AppPreferences returns a preferences object; until then, fields keep the constructor defaults.
 * Setters for gun type, fire type, mount location and mount direction first restart any recording
 * session through syncSettingsToSession. Mount changes on a calibrated sensor also restart the
 * Calibrator. buildSupportReport and buildConfigSummary combine these fields with device, account,
 * history and algorithm state into plain text, and appendLog keeps a timestamped in-memory log
 * that getLogText returns.
 */
package com.velrazo.croberts.mantis.heatmap;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.algorithm.AlgorithmInfo;
import com.velrazo.croberts.mantis.ble.BleDevice;
import com.velrazo.croberts.mantis.ble.BluetoothRegulator;
import com.velrazo.croberts.mantis.ble.Calibrator;
import com.velrazo.croberts.mantis.heatmap.social.Group;
import com.velrazo.croberts.mantis.heatmap.social.GroupRepository;
import com.velrazo.croberts.mantis.heatmap.social.Member;
import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.jaredrummler.android.device.DeviceName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

// class to hold settings
public abstract class AppSettings {
    /**
     * Gun type code: 0 is pistol, 1 rifle and 4 recurve, per the is-methods below. Outside archery
     * builds, the support report labels any value other than 0 as "Rifle".
     */
    protected int gunType;
    private boolean simulatorMode;

    /**
     * Set only by the constructor in this class; loadPreferences does not read roundCount or
     * beepCount, so both keep their constructor values after a load.
     */
    public int roundCount;
    public int beepCount;

    protected boolean bullseyeMode = false;
    protected boolean cantMode = false;
    /**
     * Compared against the AppConstants MOUNT_* values by the isMount methods; the reports print
     * nothing after "Mount Location: " for any other value.
     */
    protected int mountLocation = AppConstants.MOUNT_BOTTOM;

    private String serialNumber;
    /**
     * Filled by loadSelectedFirearm from the pistol or rifle preference key, chosen by gunType;
     * null means no firearm is selected.
     */
    private Firearm selectedFirearm;
    private String simulatorCode;
    private String simulatorEndpoint;
    private boolean rightHanded;
    /**
     * Fire type code: 1 is live, 2 dry and 3 CO2. The support report prints any other value as
     * "Live".
     */
    private int fireType;
    private boolean mountBackwards;
    private String algorithm;
    /**
     * Audio feedback code: 1 is chime and 2 speech; any other value is reported as "OFF".
     */
    private int audioFeedback;
    private int chimeThreshold;
    /**
     * The reports show each buzzer delay as a range from the value to the value plus 3, so the
     * default of 2 prints as "2-5" and the reload default of 8 as "8-11".
     */
    private int beepDelay;
    private int reloadBeepDelay;
    private boolean traceAutozoom;
    private boolean highSensitivity;
    private boolean lightTheme;
    private boolean donnaDisabledOverride;
    private String appUuid; // used for the endpoint simulator, unique identifier for this installation of the app
    private int shotsPerDayGoal;
    private int frameRate;
    private boolean mountLocationEnabled;

    /**
     * Receives the lines written by appendLog and is returned whole by getLogText.
     */
    private StringBuilder logBuffer;
    /**
     * The one shared instance, created by getDebugLog and also returned by getInstance.
     */
    private static DebugLog debugLog;
    /**
     * Static, so the stored preferences are loaded into the shared instance at most once, however
     * many times getDebugLog is called.
     */
    private static boolean preferencesLoaded = false;



    /**
     * Sets the defaults that stay in effect until loadPreferences copies in the stored values.
     */
    public AppSettings() {
        AppPreferences.getBoolean("combined_arms_enabled", false);
        audioFeedback = 0;
        chimeThreshold = 75;
        gunType = 0;
        rightHanded = true;
        fireType = 1;
        mountBackwards = false;
        mountLocation = AppConstants.MOUNT_BOTTOM;
        bullseyeMode = false;
        cantMode = false;
        highSensitivity = false;
        donnaDisabledOverride = false;
        traceAutozoom = false;
        lightTheme = false;
        beepCount = 3;
        roundCount = 1;
        beepDelay = 2;
        reloadBeepDelay = 8;
        shotsPerDayGoal = 50;

        // The simulator starts off with an empty endpoint, so isSimulatorActive returns false
        // until both are set.
        simulatorMode = false;
        simulatorCode = "CODE";
        simulatorEndpoint = "";
        logBuffer = new StringBuilder();

    }


    // while recording, stop and start a new session that keeps the current drill
    private void syncSettingsToSession() {
        // Does nothing when no recording is in progress, so the settings setters can call this
        // unconditionally.
        if (DataController.getInstance().recording == true) {
            DataController dataController = DataController.getInstance();
            // Recording is stopped before the reset so the old session is closed first.
            dataController.stopRecording();
            // The old session is captured before resetSession, because the reset replaces
            // currentSession with a new object.
            Session oldSession = dataController.currentSession;
            dataController.resetSession();
            Session newSession = dataController.currentSession;
            // Copying the drill id and name lets the new session continue the same drill under the
            // changed settings.
            newSession.drillId = oldSession.drillId;
            newSession.drillName = oldSession.drillName;
        }
    }


    /**
     * Creates the shared instance on first use. The load step is tried on every call until
     * AppPreferences can return preferences, so early calls get constructor defaults and a later
     * call loads the stored values.
     */
    public static DebugLog getDebugLog() {
        if (debugLog == null) {
            debugLog = new DebugLog();
        }
        // The stored settings are read once, as soon as preferences can be read.
        if (!preferencesLoaded && AppPreferences.getPreferences() != null) {
            preferencesLoaded = true;
            debugLog.loadPreferences();
        }
        return debugLog;
    }

    /**
     * Returns the same object as getDebugLog, so callers reaching it either way share state and
     * trigger the same one-time load.
     */
    public static AppSettings getInstance() {
        return getDebugLog();
    }


    /**
     * A gunType of 0 reads SELECTED_PISTOL; every other gun type, recurve included, reads
     * SELECTED_RIFLE. It depends on gunType already being set, which is why setGunType and
     * loadPreferences call it after assigning that field.
     */
    private void loadSelectedFirearm() {
        String selectedFirearmString;
        if (isPistol())
            selectedFirearmString = AppPreferences.getString("SELECTED_PISTOL", null);
        else {
            selectedFirearmString = AppPreferences.getString("SELECTED_RIFLE", null);
        }

        // A missing key clears any previous selection instead of keeping the firearm chosen for
        // the other gun type.
        if (selectedFirearmString == null) {
            this.selectedFirearm = null;
        } else {
            Firearm firearm = new Firearm(selectedFirearmString);
            this.selectedFirearm = firearm;
        }
    }


    public boolean isMountBottom() {
        return mountLocation == AppConstants.MOUNT_BOTTOM;
    }

    public boolean isBullseyeMode() {
        return bullseyeMode;
    }

    public boolean isChimeFeedback() {
        return audioFeedback == 1;
    }


    public boolean isCo2Fire() {
        return fireType == 3;
    }

    public boolean isCantMode() {
        // The stored cant flag only counts while the BLE device reports it is calibrated;
        // otherwise this returns false and the report shows "Cant: Off".
        return cantMode && BleDevice.getInstance().isCalibrated();
    }

    public boolean isDonnaDisabled() {
        if (donnaDisabledOverride == true) {
            return true;
        }
        return false;
    }

    public boolean isDryFire() {
        return fireType == 2;
    }


    public boolean isHighSensitivity() {
        // High sensitivity is forced on whenever the selected firearm matches isNltOrSirt, even if
        // the stored flag is false.
        if ((highSensitivity) || isNltOrSirt() == true) {
            return true;
        }
        return false;
    }

    public boolean isHolsterTroubleshooting() {
        // Read from preferences on every call rather than cached; any stored value above 0 turns
        // it on, and the default 0 leaves it off.
        if (AppPreferences.getInt("HolsterTroubleshooting", 0) > 0) {
            return true;
        }
        return false;
    }


    public boolean isMountLeft() {
        return mountLocation == AppConstants.MOUNT_LEFT;
    }

    public boolean isLightTheme() {
        return lightTheme;
    }

    public boolean isLiveFire() {
        return fireType == 1;
    }

    public boolean isPistol() {
        return gunType == 0;
    }

    public boolean isRecurve() {
        return gunType == 4;
    }

    public boolean isRifle() {
        return gunType == 1;
    }

    public boolean isRightHanded() {
        return rightHanded;
    }


    public boolean isMountRight() {
        return mountLocation == AppConstants.MOUNT_RIGHT;
    }


    public boolean isSimulatorAvailable() {
        // Requires both the user's simulator flag and the build-wide AppConstants switch.
        return simulatorMode && AppConstants.SIMULATOR_ENABLED;
    }


    /**
     * Beyond isSimulatorAvailable's two conditions, this also needs an endpoint longer than 7
     * characters. Values stored through setSimulatorEndpoint are either empty or at least 10
     * characters long.
     */
    public boolean isSimulatorActive() {
        if (!simulatorMode || !AppConstants.SIMULATOR_ENABLED) {
            return false;
        }
        if (simulatorEndpoint != null && simulatorEndpoint.length() > 7) {
            return true;
        }
        return false;
    }


    public boolean isNltOrSirt() {
        // Builds one lowercase string from the model, make and caliber, in that order, and
        // searches it. For example, model "SIRT 110" with a null make gives "sirt 110", which
        // contains "sirt". A null model returns false whatever the make is, and the "nlt" test
        // compares the raw make exactly, without lowercasing.
        Firearm firearm = getSelectedFirearm();
        if (firearm != null && firearm.model != null) {
            String searchString = firearm.model.toLowerCase();
            if (firearm.make != null) {
                searchString += firearm.make.toLowerCase();
            }
            if (firearm.caliber != null) {
                searchString += firearm.caliber.toLowerCase();
            }
            if (searchString.contains("sirt") || searchString.contains("next level training") || "nlt".equals(firearm.make)) {
                return true;
            }
        }

        return false;
    }

    public boolean isMountTop() {
        return mountLocation == AppConstants.MOUNT_TOP;
    }



    /**
     * Restarts any recording session before anything else, whether or not the value changes.
     */
    public void setMountBackwards(boolean backwards) {
        syncSettingsToSession();

        if (mountBackwards != backwards) {
            // On a real change with a calibrated sensor, the field is assigned before the restart
            // so the new direction is already in place when Calibrator restarts. Without
            // calibration the value is only stored.
            if (BleDevice.getInstance().isCalibrated()) {
                mountBackwards = backwards;
                getDebugLog().appendLog("Set Backwards Mount");
                Calibrator.getInstance().restart();
            }
        }

        // Always assigned and persisted, including when the value is unchanged or the sensor is
        // uncalibrated.
        mountBackwards = backwards;
        AppPreferences.putBoolean("backwards", backwards);
    }

    /**
     * Gun and fire type go through their setters, each of which may restart a recording session.
     * The mount fields are written directly, which skips the recalibration that setMountBackwards
     * and setMountLocation would trigger.
     */
    public void resetMountSettings() {
        setGunType(0);
        setFireType(2);
        mountBackwards = false;
        AppPreferences.putBoolean("backwards", false);
        mountLocation = AppConstants.MOUNT_BOTTOM;
        AppPreferences.putInt("MOUNT_LOCATION", mountLocation);
    }

    public void setDonnaDisabledOverride(boolean donnaDisabled) {
        donnaDisabledOverride = donnaDisabled;
        AppPreferences.putBoolean("donna_disabled_override", donnaDisabled);
    }


    /**
     * Reloads the selected firearm afterwards because the preference key it reads depends on
     * gunType.
     */
    public void setGunType(int gunType) {
        syncSettingsToSession();

        this.gunType = gunType;
        AppPreferences.putInt("GUN_TYPE", gunType);
        loadSelectedFirearm();
    }

    public void setLightTheme(boolean lightTheme) {
        this.lightTheme = lightTheme;
        AppPreferences.putBoolean("light_theme", lightTheme);
    }


    public void setMountLocation(int mountLocation) {
        syncSettingsToSession();

        // recalibrate when the mount location changes on a calibrated device
        if (this.mountLocation != mountLocation) {
            if (BleDevice.getInstance().isCalibrated()) {
                // Assigned before the restart, matching setMountBackwards, so the new location is
                // in place when calibration begins again.
                this.mountLocation = mountLocation;
                getDebugLog().appendLog("Set Mount Location");
                Calibrator.getInstance().restart();
            }
        }

        this.mountLocation = mountLocation;
        AppPreferences.putInt("MOUNT_LOCATION", mountLocation);
    }



    /**
     * Logs only when both the old and new modes are non-null and differ, so the first assignment
     * from null is not logged. The mode is not persisted.
     */
    public void setAlgorithm(String mode, String source) {
        if (mode != null && algorithm != null) {
            if (!mode.equals(algorithm)) {
                getDebugLog().appendLog("Alg set to: " + mode + " [src:" + source + "]");
            }
        }
        this.algorithm = mode;
    }

    public void appendLog(String logLine) {
        Date date = new Date();
        // A new formatter is built on each call. It writes month/day and 12-hour time with no
        // AM/PM marker, then " - ", the line, and a newline.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd hh:mm:ss", Locale.US);
        logBuffer.append(sdf.format(date) + " - ");
        logBuffer.append(logLine);
        logBuffer.append("\n");
    }


    public void setRightHanded(boolean rightHanded) {
        this.rightHanded = rightHanded;
        AppPreferences.putBoolean("rightHanded", rightHanded);
    }


    /**
     * Restarts any recording session before the fire type changes, so shots under the old and new
     * types land in different sessions.
     */
    public void setFireType(int fireType) {
        syncSettingsToSession();
        this.fireType = fireType;

        AppPreferences.putInt("fire_type", fireType);

    }


    /**
     * Builds the multi-section text report from system, device, account, course, history, group
     * and settings state. Each section reads live singletons at call time, so the result reflects
     * the moment it is built.
     */
    public String buildSupportReport() {
        StringBuilder builder = new StringBuilder();
        builder.append("~~~~~~~~~~~~~\nAPP & SYSTEM INFO\n~~~~~~~~~~~~~\n\n");
        builder.append("Platform: " + "Android" + "\n");
        builder.append("OS Version: " + Build.VERSION.SDK_INT + " (Android " + Build.VERSION.RELEASE + ")" + "\n");
        builder.append("Device Name: " + DeviceName.getDeviceName() + "\n");
        if (AppConstants.isArchery() == true) {
            builder.append("App Version: " + "Archery " + "1.3.1" + "\n");
        } else if (AppConstants.isShotgun() == true) {
            builder.append("App Version: " + "Shotgun " + "1.3.1" + "\n");
        } else {
            builder.append("App Version: " + "Pistol/Rifle " + "1.3.1" + "\n");
        }
        builder.append("\n~~~~~~~~~~~~~\nVIREO DEVICE INFO\n~~~~~~~~~~~~~\n");
        BleDevice bleDevice = BleDevice.getInstance();
        builder.append("\nModel: " + bleDevice.getModel());
        String packetType;
        // The packet type is "V1" for devices using V1 packets; otherwise it is the
        // DataController's current mode name.
        if (bleDevice.usesV1Packets()) {
            packetType = "V1";
        } else {
            packetType = DataController.getInstance().getModeName();
        }
        builder.append("\nPacket Type: " + packetType);
        builder.append("\nFirmware Rev: " + DeviceInfo.getInstance().getRevision());
        builder.append("\nHardware: " + getSerialNumber());
        // Shows -1 when no battery percentage has ever been stored.
        builder.append("\nLast Known Battery: " + AppPreferences.getInt("battery_percentage", -1));
        String connectedString = "Disconnected";
        if (BluetoothRegulator.getInstance().isConnected()) {
            connectedString = "Connected";
        }
        builder.append("\nBluetooth Connected: " + connectedString);
        builder.append("\n\n~~~~~~~~~~~~~\nUSER ACCOUNT INFO\n~~~~~~~~~~~~~\n");
        Account account = Account.getCurrent();
        builder.append("\nUsername: " + account.username);
        // Guest accounts omit the user key lines.
        if (account.isGuest() == false) {
            builder.append("\nUser PK: " + account.getUserPk());
            builder.append("\n# https://train.vireo.example/admin/accounts/user/"+ account.getUserPk() + "/");
        }
        builder.append("\nLast Synced: " + new Date(account.getLastSyncTime()));
        builder.append("\n\n~~~~~~~~~~~~~\nAPP INFO\n~~~~~~~~~~~~~\n");


        builder.append("\n\n*****\nCOURSES\n*****\n");
        if (CourseManager.isActive()) {
            builder.append("\nCurrent Course: " + CourseManager.getCourseName(account.currentCourse));
            builder.append("\nCurrent Challenge Number: " + account.challengeNumber);
            builder.append("\nChallenge Start Date: " + account.challengeStartDate);
        } else {
            builder.append("\nCourses not Active");
        }

        builder.append("\nCompleted Courses:");
        if (account.basicMarksmanshipComplete == true) {
            builder.append("\n    " + "Basic Marksmanship");
        }
        if (account.advancedMarksmanshipComplete == true) {
            builder.append("\n    " + "Advanced Marksmanship");
        }
        if (account.eliteMarksmanshipComplete == true) {
            builder.append("\n    " + "Elite Marksmanship");
        }
        if (account.gecko45Complete == true) {
            builder.append("\n    " + "Gecko45");
        }
        if (account.basicCombatComplete == true) {
            builder.append("\n    " + "Basic Combat");
        }
        if (account.advancedCombatComplete == true) {
            builder.append("\n    " + "Advanced Combat");
        }
        if (account.eliteCombatComplete == true) {
            builder.append("\n    " + "Elite Combat");
        }

        builder.append("\n\n*****\nHISTORY\n*****\n");

        builder.append("\nHistory Filters:");
        SessionFilter filter = SessionFilter.fromPreferences();

        String filterString = "";
        if (filter.getSearchNote() != null && filter.getSearchNote().length() > 0) {
            filterString += "\n    Note: " + filter.getSearchNote();
        }

        // Each filter value is compared against its "no filter" sentinel: gun type 2, fire type
        // 99, a negative drill id and handedness 3. Only the ones that differ are listed.
        if (filter.getGunType() != 2) {
            filterString += "\n    GunType: " + filter.getGunType();
        }

        if (filter.getFireType() != 99) {
            filterString += "\n    FireType :" + filter.getFireType();
        }

        if (filter.getDrillId() >= 0) {
            Drill drill = Drill.find(filter.getDrillId());
            filterString += "\n    Drill: " + drill.name;
        }

        if (filter.getFirearm() != null) {
            filterString += "\n    Firearm: " + filter.getFirearm().make + " " + filter.getFirearm().model;
        }

        if (filter.getHandedness() != 3) {
            String filterHand = "Left";
            // Handedness 1 prints "Right"; any other value that is not 3 prints "Left".
            if (filter.getHandedness() == 1) {
                filterHand = "Right";
            }
            filterString += "\n    Handedness: " + filterHand;
        }
        // When no filter line was added, the placeholder line is printed instead.
        if (filterString.isEmpty()) {
            filterString = "\n     No Filters Set";
        }

        builder.append(filterString);

        builder.append("\n");

        builder.append("\nTotal Sessions on Phone: " + SessionHistory.countSessions(new BowFilter(), null));
        builder.append("\nTotal Shots on Phone: " + SessionHistory.countShots(new BowFilter(), null));

        builder.append("\n\nLast 3 sessions:");


        for (Session s : Session.getRecent()) {
            builder.append("\n    Session ID: " + s.sessionId);
            builder.append("\n    Drill: " + s.drillName);
            builder.append("\n    Date: " + s.timeStamp);
            builder.append("\n    Shot Count: " + s.getShotCount());
            builder.append("\n    Ave Score: " + s.averageScore);
            builder.append("\n    Time: " + s.getTimeDisplay());
            builder.append("\n    ----");
        }

        builder.append("\n\n*****\nGROUPS\n*****\n");

        builder.append("\nGroups:");
        for (Group group : GroupRepository.getInstance().getGroups()) {
            builder.append("\n     " + group.getName());
        }

        builder.append("\nFollowing:");
        for (Member member : GroupRepository.getInstance().getFollowing()) {
            builder.append("\n     " + member.getName());
        }

        builder.append("\nFollowers:");
        for (Member member : GroupRepository.getInstance().getFollowers()) {
            builder.append("\n     " + member.getName());
        }


        builder.append("\n\n*****\nSETTINGS\n*****\n");

        // Archery builds label only gunType 4 as Recurve and everything else as Compound; shotgun
        // builds ignore gunType entirely.
        if (AppConstants.isArchery()) {
            if (gunType == 4) {
                builder.append("\nGun Type: Recurve");
                builder.append("\nFire Type: " + "Archery");
            } else {
                builder.append("\nGun Type: Compound");
            }
        } else if (AppConstants.isShotgun()) {
            builder.append("\nGun Type: Shotgun");
        } else {
            builder.append("\nGun Type: " + (isPistol() ? "Pistol" : "Rifle"));
        }

        if (isCo2Fire()) {
            builder.append("\nFire Type: " + "CO2");
        } else if (isDryFire()) {
            builder.append("\nFire Type: " + "Dry");
        } else {
            builder.append("\nFire Type: " + "Live");
        }

        if (selectedFirearm != null) {
            builder.append("\nFirearm: " + selectedFirearm.make + " " + selectedFirearm.model);
        } else {
            builder.append("\nFirearm: " + "Not Selected");
        }

        builder.append("\nHand: " + (isRightHanded() ? "Right" : "Left"));

        AlgorithmInfo longGunAlgorithm = null;

        // Without a secondary connection, the current algorithm is reported. With one, the "H"
        // type algorithm is reported here and the "E" type follows below as the HDA block.
        if (BleDevice.getInstance().hasSecondaryConnection() == false) {
            longGunAlgorithm = (AlgorithmInfo.getCurrent());
        } else {
            longGunAlgorithm = AlgorithmInfo.forType("H");
        }
        builder.append("\nShot Detection Mode: " + longGunAlgorithm.mode);
        builder.append("\nAlgCode: " + longGunAlgorithm.algCode);
        // Params are shown only when longer than one character, so null, empty and
        // single-character values are skipped.
        if (longGunAlgorithm.params != null && longGunAlgorithm.params.length() > 1) {
            builder.append("\nAlg Params: " + longGunAlgorithm.params);
        }
        // The window and both thresholds are listed only when the window is positive.
        if (longGunAlgorithm.gangsterWindow > 0) {
            builder.append("\nGangster Window: " + longGunAlgorithm.gangsterWindow);
            builder.append("\nPitch Thresh: " + longGunAlgorithm.pitchThreshold);
            builder.append("\nRoll Thresh: " + longGunAlgorithm.rollThreshold);
        }
        builder.append("\nMin Score: " + longGunAlgorithm.minScore);
        builder.append("\nDetection Delay: " + longGunAlgorithm.detectionDelay + " seconds");
        builder.append("\nType: " + (longGunAlgorithm.type == "E" ? "Holster Draw" : "Standard Drills"));


        // holster draw algorithm is only reported with a secondary connection
        if (BleDevice.getInstance().hasSecondaryConnection() == true) {
            AlgorithmInfo hdaAlgorithm = AlgorithmInfo.forType("E");
            builder.append("\nHDA Detection Mode: " + hdaAlgorithm.mode);
            builder.append("\nHDA AlgCode: " + hdaAlgorithm.algCode);
            if (hdaAlgorithm.params != null && hdaAlgorithm.params.length() > 1) {
                builder.append("\nHDA Alg Params: " + hdaAlgorithm.params);
            }
            if (hdaAlgorithm.gangsterWindow > 0) {
                builder.append("\nGangster Window: " + hdaAlgorithm.gangsterWindow);
                builder.append("\nPitch Thresh: " + hdaAlgorithm.pitchThreshold);
                builder.append("\nRoll Thresh: " + hdaAlgorithm.rollThreshold);
            }
            builder.append("\nMin Score: " + hdaAlgorithm.minScore);
            builder.append("\nDetection Delay: " + hdaAlgorithm.detectionDelay + " seconds");
        }
        // Mount and audio lines come from the same is-methods the rest of the app calls, so they
        // match what those methods return rather than the raw fields.
        builder.append(isMountBackwards() ? "\nMount Position: Backward" : "\nMount Position: Forward");
        builder.append("\nMount Location: ");
        if (isMountBottom() == true) {
            builder.append("Bottom");
        } else if (isMountTop() == true) {
            builder.append("Top");
        } else if (isMountRight() == true) {
            builder.append("Right");
        } else if (isMountLeft() == true) {
            builder.append("Left");
        }

        if (isChimeFeedback() == true) {
            builder.append("\nAudio Feedback: " + "Chime " + getChimeThreshold());
        } else if (isSpeechFeedback() == true) {
            builder.append("\nAudio Feedback: " + "Speech");
        } else {
            builder.append("\nAudio Feedback: " + "OFF");
        }

        // For example, a beepDelay of 2 prints "2-5".
        builder.append("\nBuzzer Delay: " + beepDelay + "-" + (beepDelay + 3));

        builder.append("\nReload Buzzer Delay: " + reloadBeepDelay + "-" + (reloadBeepDelay + 3));


        builder.append("\nTrace View Autozoom " + (isTraceAutozoom() ? "On" : "Off"));
        builder.append("\nBullseye Mode: " + (isBullseyeMode() ? "On" : "Off"));
        builder.append("\nCant: " + (isCantMode() ? "On" : "Off"));
        builder.append("\nTheme: " + (isLightTheme() ? "Light" : "Reglar"));

        builder.append("\nLast Synced: " + new Date(account.getLastSyncTime()));
        builder.append("\nBluetooth: " + (BluetoothRegulator.getInstance().isConnected() == false ? "Not Connected" : "Connected"));


        return builder.toString();
    }


    public boolean isSpeechFeedback() {
        return audioFeedback == 2;
    }

    public boolean isTraceAutozoom() {
        return traceAutozoom;
    }

    public boolean isMountBackwards() {
        return mountBackwards;
    }



    /**
     * Builds a shorter, '#'-prefixed summary set up for archery: the bow type comes from isRecurve
     * and the fire type is always "Archery". It always uses AlgorithmInfo.getCurrent, whatever the
     * secondary connection state, and prints params whenever they are non-null.
     */
    public String buildConfigSummary() {
        String packetType;
        String summary;
        summary = "# Platform: " + "Android";
        summary += "\n" + "# Bow Type: " + (isRecurve() ? "Recurve" : "Compound");
        summary += "\n" + "# Fire Type: " + "Archery";
        summary += isMountBackwards() ? "\n# Mount Position: Backward" : "\n# Mount Position: Forward";
        summary += "\n# Mount Location: ";

        if (isMountBottom() == true) {
            summary += "Bottom";
        } else if (isMountTop() == true) {
            summary += "Top";
        } else if (isMountRight() == true) {
            summary += "Right";
        } else if (isMountLeft() == true) {
            summary += "Left";
        }

        AlgorithmInfo longGunAlgorithm = (AlgorithmInfo.getCurrent());
        summary += "\n# Min Score: " + longGunAlgorithm.minScore;
        summary += "\n# Shot Delay: " + longGunAlgorithm.detectionDelay + " seconds";

        summary += "\n# Alg: " + longGunAlgorithm.mode;
        summary += "\n# AlgCode: " + longGunAlgorithm.algCode;
        if (longGunAlgorithm.params != null) {
            summary += "\n# Alg Params: " + longGunAlgorithm.params;
        }
        summary += "\n# App Version: " + "1.3.1";
        summary += "\n# Model: " + BleDevice.getInstance().getModel();
        // Uses the same packet-type rule as buildSupportReport.
        if (BleDevice.getInstance().usesV1Packets()) {
            packetType = "V1";
        } else {
            packetType = DataController.getInstance().getModeName();
        }
        summary += "\n# Packet Type: " + packetType;
        summary += "\n# Hardware: " + getSerialNumber();

        // Gangster window details are added only when the current algorithm's window is positive.
        if (AlgorithmInfo.getCurrent().gangsterWindow > 0) {
            summary += "\n# GangsterWindow: " + AlgorithmInfo.getCurrent().gangsterWindow;
            summary += "\n# PitchThresh: " + AlgorithmInfo.getCurrent().pitchThreshold;
            summary += "\n# RollThresh: " + AlgorithmInfo.getCurrent().rollThreshold;
        }

        // Guest accounts omit the user key lines, as in buildSupportReport.
        if (Account.getCurrent().isGuest() == false) {
            summary += "\n# User PK: " + Account.getCurrent().getUserPk();
            summary += "\n# https://train.vireo.example/admin/accounts/user/"+ Account.getCurrent().getUserPk() + "/";
        }
        return summary;
    }


    public int getChimeThreshold() {
        return chimeThreshold;
    }

    public Firearm getSelectedFirearm() {
        return selectedFirearm;
    }


    public String getLogText() {
        return logBuffer.toString();
    }

    public int getGunType() {
        return gunType;
    }


    public int getFireType() {
        return fireType;
    }

    public int getMountLocation() {
        return mountLocation;
    }

    /**
     * Set to 2 on connecting a sensor that streams H packets at the high rate.
     */
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * Set on connecting a sensor that takes the mount location (6E40000D).
     */
    public void enableMountLocation() {
        mountLocationEnabled = true;
    }

    public String getAppUuid() {
        // Generated on first request and written to the same key loadPreferences reads, so the
        // identifier stays the same across launches once stored.
        if (appUuid == null) {
            appUuid = UUID.randomUUID().toString();
            AppPreferences.putString("simulator_app_uuid", appUuid);
        }
        return appUuid;
    }

    public int getBeepCount() {
        return beepCount;
    }

    public String getSerialNumber() {
        // A value set in this run wins; otherwise the stored serial number is read, and "" is
        // returned when none is stored.
        return serialNumber == null ? AppPreferences.getString("serial_number", "") : serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        AppPreferences.putString("serial_number", serialNumber);
    }

    /**
     * Unlike setMountLocation, this only stores the value: no session restart and no
     * recalibration.
     */
    public void storeMountLocation(int mountLocation) {
        this.mountLocation = mountLocation;
        AppPreferences.putInt("MOUNT_LOCATION", mountLocation );
    }


    public int getRoundCount() {
        return roundCount;
    }

    public String getSimulatorCode() {
        return simulatorCode;
    }

    public void setSimulatorCode(String simulatorCode) {
        this.simulatorCode = simulatorCode;
        AppPreferences.putString("simulator_code", simulatorCode);

    }

    public String getSimulatorEndpoint() {
        return simulatorEndpoint;
    }

    public void setSimulatorEndpoint(String simulatorEndpoint) {
        // Any value shorter than 10 characters is stored as "", so an 8-character endpoint clears
        // the setting and isSimulatorActive returns false.
        if (simulatorEndpoint.length() < 10) {
            simulatorEndpoint = "";
        }
        this.simulatorEndpoint = simulatorEndpoint;
        AppPreferences.putString("simulator_endpoint", simulatorEndpoint);
    }


    public void setSimulatorMode(boolean simulatorMode) {
        this.simulatorMode = simulatorMode;
        Log.i("sam", "setsimmode " + simulatorMode);
        AppPreferences.putBoolean("simulator_mode", simulatorMode);
    }


    public int getShotsPerDayGoal() {
        return shotsPerDayGoal;
    }

    /**
     * Copies stored values straight from SharedPreferences, overwriting the constructor defaults.
     * The simulator endpoint and code default to null here, not "". roundCount, beepCount and the
     * serial number are not read. The firearm is loaded last because its key depends on the
     * gunType just read.
     */
    public void loadPreferences() {
        SharedPreferences prefs = AppPreferences.getPreferences();

        rightHanded = prefs.getBoolean("rightHanded", true);
        fireType = prefs.getInt("fire_type", 1);
        mountBackwards = prefs.getBoolean("backwards", false);
        mountLocation = prefs.getInt("MOUNT_LOCATION", AppConstants.MOUNT_BOTTOM);
        gunType = prefs.getInt("GUN_TYPE", 0);
        bullseyeMode = prefs.getBoolean("BULLSEYE", false);
        cantMode = prefs.getBoolean("CANT_MODE", false);

        highSensitivity = prefs.getBoolean("HIGH_SENSITIVITY", false);
        lightTheme = prefs.getBoolean("light_theme", false);
        traceAutozoom = prefs.getBoolean("trace_autozoom", false);
        audioFeedback = prefs.getInt("AUDIO_FEEDBACK", 0);
        chimeThreshold = prefs.getInt("CHIME_THRESHOLD", 0);
        donnaDisabledOverride = prefs.getBoolean("donna_disabled_override", false);
        simulatorMode = prefs.getBoolean("simulator_mode", false);
        // A null result leaves appUuid unset, so getAppUuid generates and stores a new one on its
        // next call.
        appUuid = prefs.getString("simulator_app_uuid", null);

        simulatorEndpoint = prefs.getString("simulator_endpoint", null);
        simulatorCode = prefs.getString("simulator_code", null);
        beepDelay = prefs.getInt("beep_delay", 2);
        reloadBeepDelay = prefs.getInt("reload_beep_delay", 8);
        shotsPerDayGoal = prefs.getInt("shots_per_day_goal", 50);

        loadSelectedFirearm();
    }

    /**
     * Always false in this class; being public and non-final, it can be overridden by subclasses.
     */
    public boolean isCustomized() {
        return false;
    }
}

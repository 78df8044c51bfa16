package com.velrazo.croberts.mantis.fragments;

import static com.velrazo.croberts.mantis.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.TestApp;
import com.velrazo.croberts.mantis.activities.AdvancedSettingsActivity;
import com.velrazo.croberts.mantis.activities.ArcheryArsenalActivity;
import com.velrazo.croberts.mantis.activities.ArcheryEditTargetActivity;
import com.velrazo.croberts.mantis.activities.ArcherySelectArsenalActivity;
import com.velrazo.croberts.mantis.activities.ArcheryTroubleShooterActivity;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.archerytrace.ArcherySettings;
import com.velrazo.croberts.mantis.archerytrace.Bow;
import com.velrazo.croberts.mantis.archerytrace.BowArsenal;
import com.velrazo.croberts.mantis.ble.BluetoothRegulator;
import com.velrazo.croberts.mantis.bow.target.TargetFace;
import com.velrazo.croberts.mantis.bow.target.TargetFactory;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.stubs.StandInSensor;
import com.velrazo.croberts.mantis.stubs.StandInSensor.Motion;
import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.DataSharing;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.ServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The Settings tab from the app's start: its selectors, the sensor rows, the dialogs and the
 * screens it opens for bows, target, advanced settings and the troubleshooter.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Child index of the Settings tab as selectTab counts it; index 0 is the tab that
     * reopenSettings and TrainTabTest switch back to as the Train tab.
     */
    static final int SETTINGS_TAB = 2;

    /**
     * Set once in setUp; the Robolectric application whose strings and preferences all the
     * assertions read.
     */
    private Application app;
    /**
     * Replaced by startConnected and startSettings, so after activity.finish() a test can start
     * again and keep using the same field.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
        // Set before any activity is built, so DataController's context is the Application of this
        // test run.
        DataController.getInstance().context = app;
        // A stored unsaved session would make the next MainActivity offer it back in a dialog, as
        // TrainTabTest shows; that dialog would then be the latest dialog the tests read.
        Session.clearTempSession();
        // Sharing starts off so that the feedback test can watch ten taps turn it on.
        DataSharing.enabled = false;
        // Reflection writes null into BowArsenal's static instance field, so no arsenal object
        // filled by an earlier test stays in that field.
        Field arsenal = BowArsenal.class.getDeclaredField("instance");
        arsenal.setAccessible(true);
        arsenal.set(null, null);
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is absent from the current layout, for example when another tab is showing.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the text at android.R.id.message, where an AlertDialog puts a set message; a null
     * dialog or one without that view fails here with NullPointerException.
     */
    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a tab in the app's tab bar. */
    static void selectTab(MainActivity activity, int index) {
        // getChildAt counts attached children, so the index only matches a tab's adapter position
        // while every tab up to it is on screen.
        RecyclerView tabBar = activity.findViewById(R.id.tab_bar);
        tabBar.getChildAt(index).performClick();
        // The idle call lets the tab switch be processed before the caller reads views from the
        // new tab.
        idle(100);
    }

    /** Taps a segment of one of the segmented selectors. */
    static void tapSegment(Activity activity, int listId, int index) {
        // Under Robolectric the list may have no size. Measuring at an exact width of 1000 with
        // unbounded height, then laying it out, binds the rows. Otherwise
        // findViewHolderForAdapterPosition returns null for the position, and the chained call
        // throws.
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        // Gives the click's follow-up work a short idle before the caller checks the stored
        // setting.
        idle(10);
    }

    static boolean isSegmentSelected(Activity activity, int listId, int index) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        // Uses the same layout step as tapSegment, then reads the row's selected state as the
        // adapter bound it.
        return list.findViewHolderForAdapterPosition(index).itemView.isSelected();
    }

    /** The activity the last tap started, built and shown as the system would. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
        // only starts made after this one, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, and the new activity gets
        // the captured intent with all its extras.
        T next = Robolectric.buildActivity(type, intent).setup().get();
        idle(100);
        return next;
    }

    /** Starts the app, connects the stand-in sensor on the Train tab and opens Settings. */
    private StandInSensor startConnected() {
        StandInSensor sensor = new StandInSensor(app, "MantisX2", "00:11:22:33:44:55", "X2", -50);
        // The sensor holds steady from the start, so its motion does not change during connecting.
        sensor.move(Motion.hold(3, -2));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        // Three advertisements 100 ms apart, then 1500 ms for the connect screen to list the
        // sensor. Row 0 is tapped without checking its name; TrainTabTest.connect does check it.
        for (int i = 0; i < 3; i++) {
            sensor.advertise();
            idle(100);
        }
        idle(1500);
        ((LinearLayout) activity.findViewById(R.id.device_list)).getChildAt(0).performClick();
        idle(2000);
        // Connection is asserted before switching tabs, so a failed connect fails here rather than
        // inside the Settings checks.
        assertTrue(BluetoothRegulator.getInstance().isConnected());
        selectTab(activity, SETTINGS_TAB);
        return sensor;
    }

    /**
     * Settings with no sensor connected, as the feedback, bow, target, advanced and first
     * troubleshooter checks need.
     */
    private void startSettings() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        selectTab(activity, SETTINGS_TAB);
    }

    /** Leaves the Settings tab and comes back, as the user does after a change elsewhere. */
    private void reopenSettings() {
        // Leaving the tab and coming back makes the tab show the current stored values.
        selectTab(activity, 0);
        selectTab(activity, SETTINGS_TAB);
    }

    @Test
    public void selectorsAreSavedShownAgainAndTheMountIsSentToTheSensor() {
        StandInSensor sensor = startConnected();
        assertEquals(app.getString(R.string.estimated_battery, 89), text(activity, R.id.label_battery));
        assertEquals("Mantis: " + sensor.serialNumber, text(activity, R.id.text_serialNumber));

        // Gun segment 0 stores gun type 4, hand segment 0 left-handed, direction segment 1 mounted
        // backwards, and position segment 2 the left mount, as checked below.
        tapSegment(activity, R.id.gun_settings, 0);
        tapSegment(activity, R.id.hand_settings, 0);
        tapSegment(activity, R.id.direction_settings, 1);
        tapSegment(activity, R.id.position_settings, 2);
        AppSettings settings = AppSettings.getInstance();
        assertEquals(4, settings.getGunType());
        assertFalse(settings.isRightHanded());
        assertTrue(settings.isMountBackwards());
        assertEquals(AppConstants.MOUNT_LEFT, settings.getMountLocation());

        // the sensor gets the location in bits 1-2 and the backwards flag in bit 0
        idle(500);
        // Each tap may send its own write, so only the last is checked. Location 2 with the
        // backwards flag gives (2 << 1) | 1 = 4 | 1 = 5.
        List<Integer> writes = sensor.writesTo(StandInSensor.MOUNT_LOCATION);
        assertEquals(Integer.valueOf((2 << 1) | 1), writes.get(writes.size() - 1));

        // The selectors are rebuilt from stored values and must show the same four segments;
        // GUN_TYPE in AppPreferences holds 4.
        reopenSettings();
        assertTrue(isSegmentSelected(activity, R.id.gun_settings, 0));
        assertTrue(isSegmentSelected(activity, R.id.hand_settings, 0));
        assertTrue(isSegmentSelected(activity, R.id.direction_settings, 1));
        assertTrue(isSegmentSelected(activity, R.id.position_settings, 2));
        assertEquals(4, AppPreferences.getInt("GUN_TYPE", 0));

        // the info dialogs, then disconnecting greys the sensor row
        activity.findViewById(R.id.button_position_explain).performClick();
        assertEquals(app.getString(R.string.mountPositionInfoArchery), message(ShadowDialog.getLatestDialog()));
        activity.findViewById(R.id.button_bluetooth).performClick();
        // Gives the disconnect started by the Bluetooth button 1000 ms to finish before the check.
        idle(1000);
        assertFalse(BluetoothRegulator.getInstance().isConnected());
    }

    @Test
    public void feedbackMailCarriesTheSettingsAndTenTapsTurnOnSendingData() {
        startSettings();
        activity.findViewById(R.id.button_feedback).performClick();
        // The feedback button starts a chooser, and the mail intent rides inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // The mail body ends with AppSettings' text, so any change to AppSettings.toString shows
        // up in this check.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(AppSettings.getInstance().toString()));
        assertEquals("feedback@sensorapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        View sendData = activity.findViewById(R.id.view_send_data);
        // The send-data row stays hidden until it is unlocked through the app version label.
        assertEquals(View.GONE, sendData.getVisibility());
        // Nine taps open no dialog; the assert at the next step holds only because nothing in this
        // test has shown a dialog before.
        for (int i = 0; i < 9; i++) {
            activity.findViewById(R.id.text_appVersion).performClick();
        }
        assertEquals(null, ShadowDialog.getLatestDialog());
        // The tenth tap opens the email dialog.
        activity.findViewById(R.id.text_appVersion).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_email)).setText("robin@sherwood.example");
        // Sending makes the send-data row visible, turns sharing on and saves the typed address
        // under last_user_email.
        dialog.findViewById(R.id.button_send).performClick();
        assertEquals(View.VISIBLE, sendData.getVisibility());
        assertTrue(DataSharing.enabled);
        assertEquals("robin@sherwood.example", AppPreferences.getString("last_user_email", ""));

        // ten more taps turn sending off again
        for (int i = 0; i < 10; i++) {
            activity.findViewById(R.id.text_appVersion).performClick();
        }
        assertEquals(View.GONE, sendData.getVisibility());
        assertFalse(DataSharing.enabled);
    }

    /** Types into the EditText of a row of a list, laid out as the screen shows it. */
    static void type(Activity activity, int listId, int row, int inputId, String value) {
        // Same layout step as tapSegment. The text is set on the row's EditText in place, as
        // typing would leave it.
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        ((EditText) list.findViewHolderForAdapterPosition(row).itemView.findViewById(inputId)).setText(value);
    }

    static View row(Activity activity, int listId, int row) {
        // Returns the laid-out row view, so a test can click a button inside it.
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    @Test
    public void bowSetupsAreAddedEditedSelectedAndDeleted() throws Exception {
        ServerStandIn server = new ServerStandIn().start(0);
        AppPreferences.putString(ServerRequest.SERVER_URL_KEY, server.url());
        startSettings();
        // With no bow saved, the setup button reads add_setup.
        assertEquals(app.getString(R.string.add_setup), text(activity, R.id.button_bow_setup));
        activity.findViewById(R.id.button_bow_setup).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The controller is kept so that pause().resume() can later refresh the select list after
        // each edit.
        ActivityController<ArcherySelectArsenalActivity> selectController =
                Robolectric.buildActivity(ArcherySelectArsenalActivity.class, intent).setup();
        ArcherySelectArsenalActivity select = selectController.get();

        // the fragment's list carries the id of its <fragment> tag; its add row opens the editor,
        // here for a new compound, its metric measurements switched on last
        row(select, R.id.fragment_bows, 0).findViewById(R.id.button_add).performClick();
        ArcheryArsenalActivity editor = started(select, ArcheryArsenalActivity.class);
        // In a new bow's editor, row 0 picks the type and rows 1 to 3 take name, make and model.
        // Row 8 has two inputs, and row 7 is left empty.
        row(editor, R.id.list_specs, 0).findViewById(R.id.button_compound).performClick();
        type(editor, R.id.list_specs, 1, R.id.input_value1, "Target rig");
        type(editor, R.id.list_specs, 2, R.id.input_value1, "Hoyt");
        // Saving without a model leaves the editor open.
        editor.findViewById(R.id.button_save).performClick();
        assertFalse(editor.isFinishing());   // no model yet
        type(editor, R.id.list_specs, 3, R.id.input_value1, "RX-7");
        type(editor, R.id.list_specs, 4, R.id.input_value1, "2.5");   // D loop length
        type(editor, R.id.list_specs, 5, R.id.input_value1, "18");    // holding weight
        type(editor, R.id.list_specs, 6, R.id.input_value1, "4.25");  // peep height
        type(editor, R.id.list_specs, 8, R.id.input_value1, "30");   // front stabilizer length
        type(editor, R.id.list_specs, 8, R.id.input_value2, "12");   // and weight
        ((CompoundButton) editor.findViewById(R.id.switch_metric)).setChecked(true);
        idle(10);   // the list is drawn again with the new units
        editor.findViewById(R.id.button_save).performClick();
        assertTrue(editor.isFinishing());

        Bow bow = BowArsenal.getInstance().getBows().get(0);
        assertEquals("Target rig", bow.name);
        // The name is not part of the serialized form. Numbers are written as floats, so 18
        // becomes 18.0 and every empty numeric field is 0.0.
        assertEquals("5__Hoyt__RX-7__2.5__18.0__4.25__0.0__0.0__30.0__12.0__0.0__0.0__0.0__0.0", bow.serialize());
        assertTrue(bow.isMetric());
        // A newly saved bow becomes the selected setup, and the settings button then shows its
        // display name.
        assertEquals(bow.getKey(), ArcherySettings.getInstance().getSelectedSetup().getKey());
        reopenSettings();
        assertEquals(bow.getDisplayName(app, false), text(activity, R.id.button_bow_setup));

        // back on the list: the bow's edit button opens it again without the type header
        selectController.pause().resume();
        idle(10);
        row(select, R.id.fragment_bows, 2).findViewById(R.id.button_edit).performClick();
        editor = started(select, ArcheryArsenalActivity.class);
        // The edit view has no type header, so the model moves up from row 3 to row 2.
        type(editor, R.id.list_specs, 2, R.id.input_value1, "RX-8");
        editor.findViewById(R.id.button_save).performClick();
        // it replaces its old entry, in the list, in what the next start loads and on the server
        bow = BowArsenal.getInstance().getBows().get(0);
        assertEquals("RX-8", bow.model);
        assertEquals(1, BowArsenal.getInstance().getBows().size());
        // Saved bows are kept in LOCAL_BOWS as a JSON array; a length of 1 shows the edit replaced
        // the entry rather than adding one.
        assertEquals(1, new JSONArray(AppPreferences.getString("LOCAL_BOWS", "[]")).length());
        TestApp.waitFor(() -> server.removedBows.size() == 1);
        assertEquals("5__Hoyt__RX-7", server.removedBows.get(0).getString("make_model"));

        // "none" clears the pick; a long press deletes the bow once confirmed
        selectController.pause().resume();
        idle(10);
        row(select, R.id.fragment_bows, 1).findViewById(R.id.button_select).performClick();
        assertEquals(null, ArcherySettings.getInstance().getSelectedSetup());
        int session = server.addSession(server.addUser("robin", "arrows123", "Robin Hood"),
                new JSONObject().put("bow_id", bow.serialize()));
        // A long press on the bow's select button asks for confirmation; its positive button
        // deletes the bow.
        row(select, R.id.fragment_bows, 2).findViewById(R.id.button_select).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(0, BowArsenal.getInstance().getBows().size());
        // the server unlinks the bow's sessions too
        TestApp.waitFor(() -> !server.sessions.get(session).has("bow_id"));
        // Only reached when every assertion above passes.
        server.stop();
    }

    @Test
    public void targetFaceDistanceAndSizeAreShownOnTheSettingsRow() {
        startSettings();
        activity.findViewById(R.id.button_target).performClick();
        ArcheryEditTargetActivity edit = started(activity, ArcheryEditTargetActivity.class);
        RecyclerView list = edit.findViewById(R.id.list_metrics);

        // every face the factory offers is listed; the second one is picked
        edit.findViewById(R.id.button_target).performClick();
        List<TargetFace> faces = TargetFactory.getAll();
        assertEquals(faces.size(), list.getAdapter().getItemCount());
        tapSegment(edit, R.id.list_metrics, 1);
        assertEquals(faces.get(1).getName(), ArcherySettings.getInstance().targetType);

        edit.findViewById(R.id.button_distance).performClick();
        tapSegment(edit, R.id.list_metrics, 3);   // 18 m
        edit.findViewById(R.id.button_size).performClick();
        tapSegment(edit, R.id.list_metrics, 6);   // 48 cm
        // The editor is finished before Settings is reopened, which then shows the chosen size and
        // distance.
        edit.finish();

        reopenSettings();
        assertEquals("48cm", text(activity, R.id.label_target));
        assertEquals("at 18m distance", text(activity, R.id.label_distance));
    }

    @Test
    public void advancedSwitchesAreSavedAndTakeEffect() {
        startSettings();
        activity.findViewById(R.id.button_advanced).performClick();
        AdvancedSettingsActivity advanced = started(activity, AdvancedSettingsActivity.class);
        // Target trace starts enabled; target-trace segment 0 turns it off and clicker segment 1
        // turns the clicker on.
        assertTrue(ArcherySettings.getInstance().isTargetTraceEnabled());
        tapSegment(advanced, R.id.target_trace_settings, 0);
        tapSegment(advanced, R.id.clicker_settings, 1);
        assertFalse(ArcherySettings.getInstance().isTargetTraceEnabled());
        assertTrue(ArcherySettings.getInstance().isClickerEnabled());
        // the clicker only counts for a recurve
        AppSettings.getInstance().setGunType(4);
        assertTrue(ArcherySettings.getInstance().isRecurveClickerEnabled());
        // With gun type 5, the recurve clicker check fails even though the clicker is enabled.
        AppSettings.getInstance().setGunType(5);
        assertFalse(ArcherySettings.getInstance().isRecurveClickerEnabled());

        advanced.findViewById(R.id.button_explain_clicker).performClick();
        assertEquals(app.getString(R.string.explain_clicker), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void troubleshooterNeedsASensorAndCountsArrowsUntilSettingsEndsIt() {
        startSettings();
        activity.findViewById(R.id.button_troubleshooting).performClick();
        // With no sensor connected, the troubleshooter button shows a dialog and starts nothing.
        assertEquals(app.getString(R.string.troubleshoot_connect), message(ShadowDialog.getLatestDialog()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Finished so that startConnected can build a fresh MainActivity into the activity field.
        activity.finish();

        startConnected();
        activity.findViewById(R.id.button_troubleshooting).performClick();
        ArcheryTroubleShooterActivity shooter = started(activity, ArcheryTroubleShooterActivity.class);
        // The troubleshooter hosts the mount helper fragment, and opening it starts a recording
        // session flagged as troubleshooting, with sharing on.
        assertNotNull(shooter.getSupportFragmentManager().findFragmentByTag("mount_helper"));
        DataController dc = DataController.getInstance();
        assertTrue(dc.recording);
        assertTrue(dc.currentSession.troubleShooting);
        assertTrue(DataSharing.sharingEnabled);

        // an arrow as the pipe hands it on: into the session, then the recoil broadcast
        Shot shot = Shot.create(0);
        shot.rawIndex = 1000000;
        dc.addShot(shot);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("updateForRecoil"));
        idle(10);
        // The shot count label reads the one injected arrow.
        assertEquals("1", text(shooter, R.id.label_shots));

        // back on Settings the troubleshooting session is ended
        shooter.finish();
        idle(10);
        // Coming back to Settings ends the troubleshooting session: recording stops, the flag
        // clears and its shots are dropped.
        reopenSettings();
        assertFalse(dc.recording);
        assertFalse(dc.currentSession.troubleShooting);
        assertEquals(0, dc.currentSession.getShots().size());
    }
}

/*
 * Robolectric tests for the screens reached from MainActivity's Settings tab: sub-users, sign-in
 * with account switching and removal, a sync left while still running, the diagnostic report and
 * the instructions. setUp gives each test a clean start. It resets TestApp, binds DataController
 * to the application, clears the temp session, nulls the AccountLibrary and SubuserManager
 * singletons by reflection and clears the current account. It then stores a ServerStandIn URL
 * under ServerRequest.SERVER_URL_KEY before building MainActivity and selecting Settings. Tests
 * click buttons, take the screen each click started through SettingsTest.started, and check
 * singletons, preferences or what the server received. tearDown stops the server and clears the
 * account again.
 */
package com.velrazo.croberts.mantis.fragments;

import static com.velrazo.croberts.mantis.TestApp.idle;
import static com.velrazo.croberts.mantis.TestApp.waitFor;
import static com.velrazo.croberts.mantis.fragments.SettingsTest.message;
import static com.velrazo.croberts.mantis.fragments.SettingsTest.selectTab;
import static com.velrazo.croberts.mantis.fragments.SettingsTest.started;
import static com.velrazo.croberts.mantis.fragments.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.TestApp;
import com.velrazo.croberts.mantis.activities.AccountLibraryActivity;
import com.velrazo.croberts.mantis.activities.AddSubusersActivity;
import com.velrazo.croberts.mantis.activities.InstructionsActivity;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.activities.SendDataActivity;
import com.velrazo.croberts.mantis.activities.SignupActivity;
import com.velrazo.croberts.mantis.activities.groups.ManageProfileActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Account;
import com.velrazo.croberts.mantis.heatmap.AccountLibrary;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.heatmap.subuser.SubuserManager;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.ReportSender;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * The screens the Settings tab opens for shooters, accounts, sign-in and the diagnostic report,
 * with the server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private Application app;
    /**
     * Built in setUp and shared by each test; every test begins on its Settings tab.
     */
    private MainActivity activity;
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
        DataController.getInstance().context = app;
        Session.clearTempSession();
        // Nulling each class's static instance field keeps a test from reusing the singleton an
        // earlier test left behind.
        for (Class<?> c : new Class<?>[]{AccountLibrary.class, SubuserManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Account.clearCurrent();
        server = new ServerStandIn().start(0);
        // Stored before the activity is built, so any request it makes goes to this test's server.
        AppPreferences.putString(ServerRequest.SERVER_URL_KEY, server.url());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles 100 ms so startup work settles before Settings is opened.
        idle(100);
        selectTab(activity, SettingsTest.SETTINGS_TAB);
    }

    @After
    public void tearDown() {
        server.stop();
        Account.clearCurrent();
    }

    private void reopenSettings() {
        // Switching to tab 0 and back rebuilds the Settings screen, so it shows changes made in
        // other activities.
        selectTab(activity, 0);
        selectTab(activity, SettingsTest.SETTINGS_TAB);
    }

    @Test
    public void subusersAreAddedAndPicked() {
        activity.findViewById(R.id.button_subuser).performClick();
        AddSubusersActivity subusers = started(activity, AddSubusersActivity.class);
        ((EditText) subusers.findViewById(R.id.input_name)).setText("Marian");
        subusers.findViewById(R.id.button_add).performClick();
        // Adding a sub-user also makes that sub-user the current one.
        assertEquals("Marian", SubuserManager.getInstance().getCurrentSubuser().getName());

        reopenSettings();
        assertEquals(app.getString(R.string.settings_subuser, "Marian"), text(activity, R.id.label_subuser));

        // the first row is the account holder, which clears the pick
        ((LinearLayout) subusers.findViewById(R.id.list_subusers)).getChildAt(0).performClick();
        // The account-holder row sets the current sub-user back to null.
        assertEquals(null, SubuserManager.getInstance().getCurrentSubuser());
    }

    @Test
    public void signInValidatesTheFormThenSignsInAndTheAccountCanBeSwitchedAndRemoved() throws Exception {
        server.addUser("robin", "arrows123", "Robin Locksley");
        activity.findViewById(R.id.button_login).performClick();
        SignupActivity signup = started(activity, SignupActivity.class);
        ((EditText) signup.findViewById(R.id.text_username)).setText("robin");
        ((EditText) signup.findViewById(R.id.text_password1)).setText("arrow");
        // A 5-character password is rejected before any request, with the too-short message.
        signup.findViewById(R.id.button_submit).performClick();
        assertEquals(app.getString(R.string.password_too_short), message(ShadowDialog.getLatestDialog()));

        ((EditText) signup.findViewById(R.id.text_password1)).setText("arrows12");
        // 8 characters pass the length check but the server refuses them. The answer comes back
        // asynchronously, hence the waitFor.
        signup.findViewById(R.id.button_submit).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && "Wrong username or password.".equals(message(ShadowDialog.getLatestDialog())));

        ((EditText) signup.findViewById(R.id.text_password1)).setText("arrows123");
        signup.findViewById(R.id.button_submit).performClick();
        // A correct password signs in and closes the sign-up screen, which waitFor detects.
        waitFor(signup::isFinishing);
        assertEquals("Robin Locksley", Account.getCurrent().getName());

        reopenSettings();
        assertEquals("Robin Locksley", text(activity, R.id.user_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.option_logout).getVisibility());
        activity.findViewById(R.id.manage_profile).performClick();
        ManageProfileActivity profile = started(activity, ManageProfileActivity.class);
        assertEquals("Robin Locksley", text(profile, R.id.user_name));

        activity.findViewById(R.id.button_change_accounts).performClick();
        AccountLibraryActivity library = started(activity, AccountLibraryActivity.class);
        LinearLayout list = library.findViewById(R.id.list_accounts);
        // The library holds the single signed-in account. Removing it leaves a guest as the
        // current account.
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.button_remove).performClick();
        assertEquals(0, list.getChildCount());
        assertTrue(Account.getCurrent().isGuest());
    }

    @Test
    public void leavingSettingsWhileASyncIsUnderWayLeavesTheAppRunning() throws Exception {
        server.addUser("robin", "arrows123", "Robin Locksley");
        assertEquals("signed in", TestApp.login("robin", "arrows123"));
        reopenSettings();
        activity.findViewById(R.id.button_sync).performClick();
        // the answer arrives as the user switches to History, before the screen takes it
        for (int i = 0; i < 500 && Account.getCurrent().isSyncing(); i++) Thread.sleep(10);
        Thread.sleep(100);
        activity.onTabSelected(1);
        activity.getSupportFragmentManager().executePendingTransactions();
        idle(100);
        assertTrue(Account.getCurrent().getLastSyncTime() > 0);
    }

    @Test
    public void reportIsKeptAsAFileThenSentAndSettingsOffersItMeanwhile() throws Exception {
        // The permission is granted so the report can be written as a file.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With no pending report, the send-data row is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.view_send_data).getVisibility());

        SendDataActivity send = Robolectric.buildActivity(SendDataActivity.class).setup().get();
        ((EditText) send.findViewById(R.id.input_email)).setText("robin@sherwood.example");
        // Keep writes the report as exactly one log file and sends nothing.
        send.findViewById(R.id.button_keep).performClick();
        assertEquals(1, ReportSender.getLogFiles(send).length);

        // a pending report shows the send-data row, which opens the same screen
        reopenSettings();
        View row = activity.findViewById(R.id.view_send_data);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        send = started(activity, SendDataActivity.class);
        // The reopened screen fills in the email entered the first time.
        assertEquals("robin@sherwood.example", ((EditText) send.findViewById(R.id.input_email)).getText().toString());
        send.findViewById(R.id.button_send).performClick();
        // Waits until the server has received exactly one report, then checks its data text.
        waitFor(() -> server.reportCount() == 1);
        assertTrue(server.reports.get(0).getString("data").contains("# Reply to: robin@sherwood.example"));
        // no sensor has connected yet: the report names the drill the app starts with
        assertTrue(server.reports.get(0).getString("data").contains("# Drill: Open Training"));
    }

    @Test
    public void instructionsOpen() {
        activity.findViewById(R.id.button_instructions).performClick();
        InstructionsActivity instructions = started(activity, InstructionsActivity.class);
        // The screen must show the full instructions string from resources.
        assertEquals(app.getString(R.string.instructions_text), text(instructions, R.id.label_instructions));
    }
}

/*
 * Runs the app's server jobs against a ServerStandIn on a free loopback port and checks both what
 * that server received and what the local database holds. setUp points the server and leaderboard
 * URLs stored in preferences at it. Sessions are recorded through DataController as the training
 * screen does. Background jobs report through callbacks into AtomicReferences, which
 * TestApp.waitFor polls. Account, account library, group repository, bow arsenal and database are
 * static, so tearDown stops the server and resets each of them.
 */
package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.TestApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.ReportDataActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.archerytrace.Bow;
import com.velrazo.croberts.mantis.archerytrace.BowArsenal;
import com.velrazo.croberts.mantis.heatmap.social.GroupRepository;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.DataSharing;
import com.velrazo.croberts.mantis.util.ImageUploader;
import com.velrazo.croberts.mantis.util.ReportSender;
import com.velrazo.croberts.mantis.util.ServerRequest;
import com.velrazo.croberts.mantis.util.ServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;
import static com.velrazo.croberts.mantis.TestApp.login;
import static com.velrazo.croberts.mantis.TestApp.waitFor;

/**
 * The app's server jobs against the server stand-in on loopback: sign-in, account sync,
 * deletions, reports, bow removal, leaderboard and image upload.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private Application context;
    private DataController dc;
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        dc = DataController.getInstance();
        dc.context = context;
        dc.setDrill(null);
        dc.resetSession();
        // Port 0 lets the system pick a free port, and url() reports the one chosen.
        server = new ServerStandIn().start(0);
        AppPreferences.putString(ServerRequest.SERVER_URL_KEY, server.url());
        // Both URLs must point at the local server before any request is made, since requests read
        // them from preferences.
        AppPreferences.putString(Leaderboard.LEADERBOARD_URL_KEY, server.leaderboardUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        dc.resetSession();
        Account.clearCurrent();
        resetStatic(AccountLibrary.class, "instance");
        resetStatic(GroupRepository.class, "instance");
        resetStatic(BowArsenal.class, "instance");
        TestApp.closeDatabase();
    }

    private static void resetStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Nulling a static instance field makes the next getInstance rebuild that singleton from
        // stored data.
        f.set(null, null);
    }

    private static Shot detectedShot(float pitch, float yaw) {
        return TestApp.detectedShot(pitch, yaw);
    }

    /** Records two shots and saves the session as the train screen does; returns its stamp. */
    private String recordSession(float pitch) {
        dc.addShot(detectedShot(pitch, 0f));
        dc.addShot(detectedShot(pitch, 0f));
        // The stamp is read before save and reset, because the reset replaces the current session.
        String stamp = dc.currentSession.stamp;
        dc.saveSession();
        dc.resetSession();
        return stamp;
    }

    private int ownerOf(String stamp) {
        Cursor c = Database.getInstance().getReadableDatabase()
                .rawQuery("SELECT user_pk FROM sessions WHERE stamp = ?", new String[]{stamp});
        // moveToFirst fails the test if no stored session has this stamp.
        assertTrue(c.moveToFirst());
        int pk = c.getInt(0);
        c.close();
        return pk;
    }

    @Test
    public void signInRefusesWrongPasswordThenSignsInAndKeepsTheGuestSessions() throws Exception {
        ServerStandIn.User robin = server.addUser("robin", "arrows123", "Robin Hood");
        String guestStamp = recordSession(0.5f);

        // A password one character short is refused with the server's message, and the account
        // stays a guest.
        assertEquals("Wrong username or password.", login("robin", "arrows12"));
        assertTrue(Account.getCurrent().isGuest());

        assertEquals("signed in", login("robin", "arrows123"));
        Account current = Account.getCurrent();
        assertEquals(robin.pk, current.getUserPk());
        assertEquals(robin.secretKey, current.getSecretKey());
        assertEquals("Robin Hood", current.getName());
        // Signing in moves the session recorded as a guest to the signed-in user's pk.
        assertEquals(robin.pk, ownerOf(guestStamp));

        // The account stays current after the app restarts.
        Account.clearCurrent();
        // Clearing the current account and the library acts as an app restart, so the next
        // getCurrent reloads the stored account.
        resetStatic(AccountLibrary.class, "instance");
        assertEquals(robin.pk, Account.getCurrent().getUserPk());
        assertEquals(robin.secretKey, Account.getCurrent().getSecretKey());
    }

    @Test
    public void syncSendsNewSessionsAndImportsTheAccountsSessionsWhoseShotsComeOnDemand() throws Exception {
        ServerStandIn.User robin = server.addUser("robin", "arrows123", "Robin Hood");
        ServerStandIn.User tuck = server.addUser("tuck", "friar1234", "Friar Tuck");
        // These relations give the account a follower and a group, which sync is expected to
        // import.
        tuck.following.add(robin);
        robin.groups.add("Sherwood Archers");
        login("robin", "arrows123");

        // A session recorded on another phone, which the server already holds.
        dc.addShot(detectedShot(0.1f, 0f));
        dc.addShot(detectedShot(0f, -0.5f));
        dc.addShot(detectedShot(0.5f, 0f));
        JSONObject elsewhere = dc.currentSession.toJson();
        // The JSON gets its own stamp and is registered only on the server; the reset below drops
        // it locally, so it can only come back through sync.
        elsewhere.put("stamp", "recorded-elsewhere");
        int elsewherePk = server.addSession(robin, elsewhere);
        dc.resetSession();
        String localStamp = recordSession(0.5f);

        final AtomicReference<String> outcome = new AtomicReference<>();
        Account.getCurrent().sync(new Account.AccountSyncCallback() {
            @Override
            public void onSuccess() {
                outcome.set("synced");
            }

            @Override
            public void onError(String error) {
                outcome.set(error);
            }
        });
        waitFor(() -> outcome.get() != null);
        assertEquals("synced", outcome.get());

        // The server already held one session and receives the local one, giving 2; nothing is
        // left unsynced afterwards.
        assertEquals(2, server.sessions.size());
        assertTrue(Session.loadUnsynced().isEmpty());
        ArrayList<Session> local = Session.queryWhere("stamp = ?", new String[]{localStamp}, null, null);
        assertEquals(1, local.size());
        // After sync the local session carries the server's pk, which keys that server's session
        // map.
        assertEquals(localStamp, server.sessions.get(local.get(0).pk).getString("stamp"));

        ArrayList<Session> imported = Session.queryWhere("stamp = ?", new String[]{"recorded-elsewhere"}, null, null);
        assertEquals(1, imported.size());
        final Session session = imported.get(0);
        // The imported session takes its pk and owner from the server, with three shots and the
        // server's average score.
        assertEquals(elsewherePk, session.pk);
        assertEquals(robin.pk, session.userPk);
        assertEquals(3, session.getShotCount());
        assertEquals((float) elsewhere.getDouble("average_score"), session.averageScore, 0.01f);
        assertEquals("Sherwood Archers", GroupRepository.getInstance().getGroups().get(0).getName());
        assertEquals("Friar Tuck", GroupRepository.getInstance().getFollowers().get(0).getName());

        // The import holds score summaries; opening the session fetches the full shots.
        outcome.set(null);
        session.fetchShots(new Account.AccountSyncCallback() {
            @Override
            public void onSuccess() {
                outcome.set("fetched");
            }

            @Override
            public void onError(String error) {
                outcome.set(error);
            }
        });
        // The wait covers both the callback and the stored first shot holding its full series of
        // 120 pitch samples.
        waitFor(() -> "fetched".equals(outcome.get()) && Session.findById(session.sessionId).getShots().get(0).pitches.size() == 120);
        Session reloaded = Session.findById(session.sessionId);
        assertEquals(3, reloaded.getShots().size());
        assertEquals(elsewhere.getJSONArray("shots").getJSONObject(1).getDouble("score"), reloaded.getShots().get(1).score, 0.01);
    }

    @Test
    public void deletedSessionIsSentAndTheQueueClearedOnSuccess() throws Exception {
        server.addUser("robin", "arrows123", "Robin Hood");
        login("robin", "arrows123");
        String stamp = recordSession(0.5f);
        String kept = recordSession(0.1f);
        final AtomicReference<String> outcome = new AtomicReference<>();
        Account.getCurrent().sync(new Account.AccountSyncCallback() {
            @Override
            public void onSuccess() {
                outcome.set("synced");
            }
        });
        waitFor(() -> outcome.get() != null);
        assertEquals(2, server.sessions.size());

        Session session = Session.queryWhere("stamp = ?", new String[]{stamp}, null, null).get(0);
        // syncDeletions removes the session locally at once and queues its stamp under
        // "session_stamps_to_delete" for the server.
        Session.syncDeletions(session);
        assertTrue(Session.queryWhere("stamp = ?", new String[]{stamp}, null, null).isEmpty());
        assertEquals(1, AppPreferences.getJsonArray("session_stamps_to_delete").length());

        // The queue drops the stamp only after the server accepts the deletion, leaving only the
        // other session on the server.
        waitFor(() -> AppPreferences.getJsonArray("session_stamps_to_delete").length() == 0);
        assertEquals(1, server.sessions.size());
        assertEquals(kept, server.sessions.values().iterator().next().getString("stamp"));
    }

    @Test
    public void reportFormSendsTheReportWithTheLogs() throws Exception {
        ReportDataActivity activity = Robolectric.buildActivity(ReportDataActivity.class,
                ReportData.getInstance().createIntent(context)).setup().get();
        ((EditText) activity.findViewById(R.id.text_report_email)).setText("robin@sherwood.example");
        ((EditText) activity.findViewById(R.id.text_report_message)).setText("Shots are not detected\nafter the update");
        activity.findViewById(R.id.button_report_send).performClick();

        waitFor(() -> activity.isFinishing());
        JSONObject report = server.reports.get(0);
        assertEquals("robin@sherwood.example", report.getString("email"));
        // Each message line is sent prefixed with "# ", and the report data starts with that
        // message.
        assertTrue(report.getString("message").startsWith("# Shots are not detected\n# after the update"));
        assertTrue(report.getString("data").startsWith(report.getString("message")));
        // The email is remembered under "last_user_email" for the next report.
        assertEquals("robin@sherwood.example", AppPreferences.getString("last_user_email", null));
    }

    @Test
    public void reportIsSavedInTheCacheWhileTheServerIsDownAndSentLater() throws Exception {
        // The storage permission lets the report be written to the log cache when sending fails.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int closedPort;
        // The socket is closed before use, so its port is free with nothing listening and the
        // connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AppPreferences.putString(ServerRequest.SERVER_URL_KEY, "http://127.0.0.1:" + closedPort + "/");

        dc.setDrill(Drill.find(0));
        ReportSender sender = new ReportSender();
        sender.userEmail = "robin@sherwood.example";
        sender.buildReport("app error log");
        final AtomicReference<String> failure = new AtomicReference<>();
        sender.sendReport(activity, new ReportSender.ReportCallback() {
            @Override
            public void onSuccess() {
                failure.set("sent");
            }

            @Override
            public void onFailure(String error) {
                failure.set(error);
            }
        });
        waitFor(() -> failure.get() != null);
        // The failure reports R.string.io_error and leaves exactly one cached log file that starts
        // with the report data.
        assertEquals(context.getString(R.string.io_error), failure.get());
        File[] saved = ReportSender.getLogFiles(activity);
        assertEquals(1, saved.length);
        assertTrue(ReportSender.readFile(saved[0]).startsWith(sender.reportData));

        // With the server back, the pending report goes out and its file is removed.
        AppPreferences.putString(ServerRequest.SERVER_URL_KEY, server.url());
        // sendPendingData sends each cached report and deletes its file once the server takes it.
        DataSharing.sendPendingData();
        waitFor(() -> ReportSender.getLogFiles(activity).length == 0);
        assertEquals(1, server.reportCount());
        assertTrue(server.reports.get(0).getString("data").startsWith(sender.reportData));
    }

    @Test
    public void removingBowsSendsTheBowIdOrTheMakeAndModel() throws Exception {
        Bow hoyt = new Bow();
        hoyt.make = "Hoyt";
        hoyt.model = "Xceed";
        hoyt.setBowType(4);
        Bow mathews = new Bow();
        mathews.make = "Mathews";
        mathews.model = "Phase4";
        mathews.setBowType(4);
        BowArsenal arsenal = BowArsenal.getInstance();
        arsenal.addBow(hoyt);
        arsenal.addBow(mathews);
        ServerStandIn.User robin = server.addUser("robin", "arrows123", "Robin Hood");
        // The server session refers to this bow by its serialized id, so removing the bow must
        // clear that reference.
        int pk = server.addSession(robin, new JSONObject().put("stamp", "s1").put("bow_id", hoyt.serialize()));

        // removeByName sends the bow id and removeByMakeModel sends the make_model key; the two
        // can reach the server in either order, hence the lookup below.
        arsenal.removeByName(hoyt);
        arsenal.removeByMakeModel(mathews);
        waitFor(() -> server.removedBows.size() == 2);
        assertTrue(arsenal.getBows().isEmpty());
        JSONObject byId = server.removedBows.get(0).has("bow_id") ? server.removedBows.get(0) : server.removedBows.get(1);
        JSONObject byKey = byId == server.removedBows.get(0) ? server.removedBows.get(1) : server.removedBows.get(0);
        assertEquals(hoyt.serialize(), byId.getString("bow_id"));
        assertEquals(mathews.getKey(), byKey.getString("make_model"));
        // Removing the bow also strips bow_id from the server session that used it.
        assertFalse(server.sessions.get(pk).has("bow_id"));
    }

    @Test
    public void leaderboardTakesSignedInScoresRankedBestFirstAndRefusesGuests() throws Exception {
        final AtomicReference<String> outcome = new AtomicReference<>();
        Leaderboard.LeaderboardCallback callback = new Leaderboard.LeaderboardCallback() {
            @Override
            public void onSuccess() {
                outcome.set("posted");
            }

            @Override
            public void onFailure(String message) {
                outcome.set(message);
            }
        };
        dc.addShot(detectedShot(0.5f, 0f));
        Leaderboard guestEntry = new Leaderboard();
        guestEntry.displayName = "Nobody";
        guestEntry.note = "";
        guestEntry.session = dc.currentSession;
        guestEntry.submit(callback);
        waitFor(() -> outcome.get() != null);
        // A guest entry is refused with a sign-in message.
        assertEquals("Sign in to post a score.", outcome.get());

        server.addUser("robin", "arrows123", "Robin Hood");
        login("robin", "arrows123");
        // The average is computed now, while this session is still current, so it has a score to
        // post.
        dc.currentSession.computeAverage();
        Session weaker = dc.currentSession;
        dc.resetSession();
        // A smaller pitch offset than the first session; the board below ranks this session first.
        dc.addShot(detectedShot(0.05f, 0f));
        dc.currentSession.computeAverage();
        Session better = dc.currentSession;

        for (Session s : new Session[]{weaker, better}) {
            outcome.set(null);
            Leaderboard entry = new Leaderboard();
            entry.displayName = "Robin";
            entry.note = "windy day";
            entry.session = s;
            entry.submit(callback);
            waitFor(() -> outcome.get() != null);
            assertEquals("posted", outcome.get());
        }
        // The board is kept per drill; each entry uses short keys: "s" is the score, "b" the
        // account's name rather than displayName, and "t" the note.
        java.util.List<JSONObject> board = server.board(better.drillId);
        assertEquals(2, board.size());
        assertEquals(better.averageScore, board.get(0).getDouble("s"), 0.01);
        assertEquals(weaker.averageScore, board.get(1).getDouble("s"), 0.01);
        assertEquals("Robin Hood", board.get(0).getString("b"));
        assertEquals("windy day", board.get(0).getString("t"));
        assertEquals(1, board.get(0).getInt("shot_count"));
    }

    @Test
    public void imageUploadPostsTheJpegWithTheAccountAsMultipartForm() throws Exception {
        ServerStandIn.User robin = server.addUser("robin", "arrows123", "Robin Hood");
        login("robin", "arrows123");
        Bitmap image = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff3366cc);

        ImageUploader uploader = new ImageUploader();
        uploader.setImage(image);
        uploader.setImageName("photo");
        final AtomicReference<JSONObject> reply = new AtomicReference<>();
        // The callback receives the server's JSON reply.
        uploader.callback = reply::set;
        // The path is relative to the server URL, so the server sees "/upload-photo/".
        uploader.upload("upload-photo/", new JSONObject());
        waitFor(() -> reply.get() != null);

        assertTrue(reply.get().toString(), reply.get().optBoolean("success"));
        assertEquals("/upload-photo/", server.uploadPaths.get(0));
        ServerStandIn.Part photo = server.uploads.get(0).get("photo");
        assertEquals("image/jpeg", photo.contentType);
        assertTrue(photo.fileName.endsWith(".jpg"));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Compressing the same bitmap as JPEG at quality 85 gives the bytes the upload is expected
        // to carry.
        image.compress(Bitmap.CompressFormat.JPEG, 85, expected);
        assertArrayEquals(expected.toByteArray(), photo.data);
        // The user_pk form field carries the signed-in account's pk as text.
        assertEquals(String.valueOf(robin.pk), new String(server.uploads.get(0).get("user_pk").data));
    }
}

/*
 * Robolectric tests of how a session is scored, summarised, timed, tagged and stored, all driven
 * through the shared DataController singleton. Shots come from detectedShot and are added either
 * through dc, which feeds the current session, or straight to a session. The tests then save the
 * session to history or to the temporary preferences store and read it back. setUp and tearDown
 * clear the drill and session around every test, and tearDown also closes the database, so each
 * test starts from an empty store. The tests rely on that order because the singleton and its
 * storage outlive a single test.
 */
package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.archerytrace.ArcherySession;
import com.velrazo.croberts.mantis.archerytrace.ArcherySettings;
import com.velrazo.croberts.mantis.archerytrace.Bow;
import com.velrazo.croberts.mantis.archerytrace.BowArsenal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {

    private Context context;
    private DataController dc;

    /**
     * The context is bound to the singleton first, and the drill is cleared before resetSession.
     * That makes the fresh session open training, which later tests expect: drillName "Open
     * Training" and summed splits.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dc = DataController.getInstance();
        dc.context = context;
        dc.setDrill(null);
        dc.resetSession();
    }

    @After
    public void tearDown() throws Exception {
        dc.setDrill(null);
        dc.resetSession();
        // The store is a singleton bound to this test's files; drop it so no other test sees it.
        TestApp.closeDatabase();
    }

    /**
     * A shot as the sensor pipeline makes it: samples flat at 0 except the one before the shot,
     * which moves by (pitch, yaw), then process() scores and classifies it.
     */
    private static Shot detectedShot(float pitch, float yaw, float split) {
        Shot shot = TestApp.detectedShot(pitch, yaw);
        shot.split = split;
        return shot;
    }

    /**
     * Expected summaries are read from the app's own string resources, so the asserts follow the
     * shown text rather than a literal.
     */
    private String label(int id) {
        return context.getString(id);
    }

    @Test
    public void savedSessionComesBackFromHistoryWithShotsBowAndSummary() {
        // The debug log's gun type is read here and written back at the end of the test, so the
        // value other tests see is unchanged.
        int gunType = AppSettings.getDebugLog().getGunType();
        Bow bow = new Bow();
        bow.make = "Hoyt";
        bow.model = "Xceed";
        bow.setBowType(4);
        BowArsenal.getInstance().addBow(bow);
        ArcherySettings.getInstance().setSelectedSetup(bow);
        // The session is reset after the bow is selected, so the new session carries that bow, as
        // the bowId assert on the loaded session checks.
        dc.resetSession();

        Shot up = detectedShot(0.5f, 0f, 1f);      // score 60, moving up
        Shot left = detectedShot(0f, -0.5f, 2f);   // score 60, moving left
        Shot right = detectedShot(0f, 0.3f, 3f);   // score 76, moving right
        dc.addShot(up);
        dc.addShot(left);
        // A second left shot makes left the most common problem among the live shots (left, left,
        // up) once the right shot is removed.
        dc.addShot(detectedShot(0f, -0.5f, 2f));
        dc.addShot(right);
        // After removal three live shots remain (up, left, left), all scoring 60. The right shot,
        // scoring 76, becomes the one deleted row.
        dc.currentSession.removeShot(right);       // deleted in the session, kept as a deleted row
        String summary = dc.currentSession.getSummary();
        assertEquals(label(R.string.problem_left), summary);
        String stamp = dc.currentSession.stamp;
        dc.saveSession();

        // History is filtered by this bow, and the loop below picks the session by stamp because
        // other stored sessions may also match.
        BowFilter filter = SessionFilter.fromPreferences();
        filter.setBowSetup(bow);
        ArrayList<Session> found = SessionHistory.loadSessions(filter);
        Session loaded = null;
        for (Session s : found) {
            if (stamp.equals(s.stamp)) loaded = s;
        }
        assertNotNull(loaded);
        assertTrue(loaded instanceof ArcherySession);
        assertEquals(bow.serialize(), ((ArcherySession) loaded).bowId);
        // The average is (60 + 60 + 60) / 3 = 60. The deleted 76 does not count toward it.
        assertEquals(60f, loaded.averageScore, 0.01f);
        assertEquals(3, loaded.getShotCount());
        assertEquals("Open Training", loaded.drillName);

        ArrayList<Shot> shots = loaded.getShots();
        assertEquals(3, shots.size());
        assertEquals(60f, shots.get(0).score, 0.01f);
        assertEquals(1f, shots.get(0).split, 0.001f);
        assertEquals(up.timeStamp, shots.get(0).timeStamp);
        // Each stored shot keeps its 120 pitch samples, not just its score.
        assertEquals(120, shots.get(0).pitches.size());
        assertEquals(1, loaded.deletedShots.size());
        assertEquals(76f, loaded.deletedShots.get(0).score, 0.01f);
        // The problem of each shot is stored, so the review screen shows the same summary.
        assertEquals(up.problemString, shots.get(0).problemString);
        assertEquals(summary, loaded.getSummary());

        // The selected setup, the filter's bow and the gun type are put back so later tests see
        // the defaults.
        ArcherySettings.getInstance().setSelectedSetup(null);
        filter.setBowSetup(null);
        AppSettings.getDebugLog().setGunType(gunType);
    }

    @Test
    public void unsavedSessionIsKeptInPreferencesAndRestored() {
        // The temporary store must start empty, which relies on tearDown clearing state between
        // tests.
        assertNull(Session.loadTempSession());
        dc.addShot(detectedShot(0.5f, 0f, 1f));
        dc.addShot(detectedShot(0f, -0.5f, 2f));
        Session recorded = dc.currentSession;
        Session.saveTempSession(recorded);

        Session restored = Session.loadTempSession();
        assertTrue(restored instanceof ArcherySession);
        assertEquals(recorded.stamp, restored.stamp);
        // The times are compared in whole seconds, so a stored time that keeps only seconds still
        // matches.
        assertEquals(recorded.timeStamp.getTime() / 1000, restored.timeStamp.getTime() / 1000);
        assertEquals(2, restored.getShots().size());
        // The second shot is the left one (pitch 0, yaw -0.5), scored 60 with a split of 2.
        assertEquals(60f, restored.getShots().get(1).score, 0.01f);
        assertEquals(2f, restored.getShots().get(1).split, 0.001f);
        assertEquals(recorded.getSummary(), restored.getSummary());

        // A session without live shots leaves the stored one in place; clearing removes it.
        dc.resetSession();
        Session.saveTempSession(dc.currentSession);
        assertEquals(recorded.stamp, Session.loadTempSession().stamp);
        Session.clearTempSession();
        assertNull(Session.loadTempSession());
    }

    @Test
    public void summaryPicksMostCommonProblemThenSmallerScoreAndGreatShotWhenNone() {
        Session session = dc.currentSession;
        session.addShot(detectedShot(0.1f, 0f, 0f));   // up, 92
        session.addShot(detectedShot(0.1f, 0f, 0f));   // up, 92
        session.addShot(detectedShot(0f, -0.5f, 0f));  // left, 60
        session.addShot(detectedShot(0f, -0.5f, 0f));  // left, 60
        // This is a tie of two up shots (92) against two left shots (60). Left wins because its
        // score is smaller.
        assertEquals(label(R.string.problem_left), session.getSummary());
        session.addShot(detectedShot(0.1f, 0f, 0f));
        // A third up shot makes up the most common problem, so it wins regardless of score.
        assertEquals(label(R.string.problem_up), session.getSummary());

        // The session is built for gun type 4, and its only shot scores 96 and has no problem, so
        // the summary is the great-shot text.
        Session great = Session.createForGunType(4);
        great.addShot(detectedShot(0.05f, 0f, 0f));     // score 96: great shot
        assertEquals(label(R.string.GREAT_SHOT), great.getSummary());
    }

    @Test
    public void timeDisplayPrecisionFallsAsValueGrowsAndParsesBack() {
        Session session = dc.currentSession;
        // Precision falls as the value grows: 123.4 shows as "123", 12.34 as "12.3" and 1.234 as
        // "1.23". getTimeSeconds returns the shown value, so 12.34 reads back as 12.3.
        session.setTimeSeconds(123.4);
        assertEquals(context.getString(R.string.number_of_seconds, "123"), session.getTimeDisplay());
        session.setTimeSeconds(12.34);
        assertEquals(context.getString(R.string.number_of_seconds, "12.3"), session.getTimeDisplay());
        assertEquals(12.3, session.getTimeSeconds(), 1e-9);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);   // shown with a decimal comma
        session.setTimeSeconds(12.34);
        Locale.setDefault(locale);
        // A value set under the German default still reads back as 12.3 after the default locale
        // is restored.
        assertEquals(12.3, session.getTimeSeconds(), 1e-9);
        session.setTimeSeconds(1.234);
        assertEquals(context.getString(R.string.number_of_seconds, "1.23"), session.getTimeDisplay());

        // Open training does not show time, so the splits are summed, not averaged.
        session.addShot(detectedShot(0.5f, 0f, 0.5f));
        session.addShot(detectedShot(0.5f, 0f, 0.7f));
        session.addShot(detectedShot(0.5f, 0f, 0.6f));
        session.computeAverageTime();
        // The splits are summed: 0.5 + 0.7 + 0.6 = 1.8.
        assertEquals(1.8, session.getTimeSeconds(), 1e-9);

        // So are those of a saved drill missing from the libraries when a shot is removed.
        dc.setDrill(new Drill(1, "drill 1"));
        dc.resetSession();
        Shot first = detectedShot(0.5f, 0f, 0.5f);
        dc.addShot(first);
        dc.addShot(detectedShot(0.5f, 0f, 0.7f));
        session = dc.currentSession;
        dc.saveSession();
        session.removeShot(first);
        // The expected 1.2 is 0.5 + 0.7, the sum of both splits recorded before the removal.
        assertEquals(1.2, session.getTimeSeconds(), 1e-9);
    }

    @Test
    public void tagsAreTrimmedDedupedLimitedAndStored() {
        ArrayList<String> tags = Session.loadTags();
        assertTrue(tags.isEmpty());
        // The stored tags come out as "wind" then "indoor". " indoor " is trimmed, the over-long
        // line and the second "indoor" are dropped, and the trailing empty line adds nothing.
        Session.addTags(" indoor \nthis tag is far too long\nwind\nindoor\n", tags);
        assertEquals(Arrays.asList("wind", "indoor"), tags);
        // addTags writes the list to storage as well as changing it in place, as this reload
        // shows.
        assertEquals(tags, Session.loadTags());
        // An empty string adds no tag, so after removing "indoor" only "wind" is stored.
        Session.addTags("", tags);
        Session.removeTag("indoor", tags);
        assertEquals(Arrays.asList("wind"), Session.loadTags());
    }

    @Test
    public void notesTextShowsSubuserAndBulletedNotes() {
        Session session = dc.currentSession;
        session.notes = "windy\nshort range";
        // A subuser given as the text "null" adds no prefix. Other names are shown in brackets
        // before the notes, whose lines are joined with a spaced bullet.
        session.setSubuser("null");
        assertEquals("windy  \u2022  short range", session.getNotesText().toString());
        session.setSubuser("Kid");
        assertEquals("[Kid] windy  \u2022  short range", session.getNotesText().toString());
    }
}

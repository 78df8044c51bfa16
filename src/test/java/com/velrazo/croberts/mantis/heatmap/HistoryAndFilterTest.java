/*
 * Tests the history data path: sessions are recorded through DataController under a given note,
 * gun type, handedness, bow setup, account or subuser, then read back through
 * SessionFilter.fromPreferences and SessionHistory. Filter choices are kept in preferences, so
 * each setter call can go through its own new filter and a later fromPreferences sees all of them
 * together. The database helper, current account and subuser list are static, so they are reset
 * before and after every test.
 */
package com.velrazo.croberts.mantis.heatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archerytrace.ArcherySettings;
import com.velrazo.croberts.mantis.archerytrace.Bow;
import com.velrazo.croberts.mantis.archerytrace.BowArsenal;
import com.velrazo.croberts.mantis.heatmap.subuser.SubuserManager;
import com.velrazo.croberts.mantis.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class HistoryAndFilterTest {
    /**
     * Milliseconds in one day, used to backdate stored sessions.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        DataController.getInstance().context = context;
        resetStatics();
        AppSettings.getDebugLog().setGunType(4);
        // Gun type 4 and right-handed are the defaults here; each recorded session takes whatever
        // settings apply when it is recorded.
        AppSettings.getDebugLog().setRightHanded(true);
        DataController.getInstance().resetSession();
    }

    @After
    public void tearDown() throws Exception {
        resetStatics();
    }

    // The database helper, the current account and the subuser list are singletons bound to the
    // previous test's app; each test starts from a fresh one.
    private static void resetStatics() throws Exception {
        Field db = Database.class.getDeclaredField("instance");
        db.setAccessible(true);
        // Nulling the static instance makes the next Database.getInstance build a helper for the
        // current test's application.
        db.set(null, null);
        Account.clearCurrent();
        SubuserManager.reload();
    }

    @Test
    public void filterFromPreferencesNarrowsHistoryAndDescribesItself() {
        Bow bow = new Bow();
        bow.make = "Hoyt";
        bow.model = "Formula";
        BowArsenal.getInstance().addBow(bow);
        // The bow is added and selected so that the session recorded next carries it as its setup.
        ArcherySettings.getInstance().setSelectedSetup(bow);
        // Two shots of 80 and 60 give an average of 70, which the bow-filtered history checks
        // below.
        Session withBow = record("windy morning", 80, 60);
        ArcherySettings.getInstance().setSelectedSetup(null);
        AppSettings.getDebugLog().setGunType(4);
        Session noBow = record("windy evening", 40);
        AppSettings.getDebugLog().setGunType(5);
        // The gun type 5 session and the left-handed session both say "windy" but are meant to be
        // excluded by the gun type and handedness choices.
        record("windy range", 90);
        AppSettings.getDebugLog().setGunType(4);
        AppSettings.getDebugLog().setRightHanded(false);
        record("windy left", 10);

        // FilterActivity writes each choice through a fresh filter; the history screen reads one
        SessionFilter.fromPreferences().setGunType(4);
        SessionFilter.fromPreferences().setHandedness(1);
        SessionFilter.fromPreferences().setSearchNote("windy");
        BowFilter filter = SessionFilter.fromPreferences();
        // The summary joins the active choices with " / " as handedness, note text and gun type
        // label, with type 4 shown as "Recurve".
        assertEquals("Right Handed / windy / Recurve", filter.getSummary(context));
        assertTrue(filter.hasMultipleFilters());
        // the matched-sessions count applies the note words only
        assertEquals(4, filter.countSessions());
        // loadSessions applies every choice: of the four "windy" sessions, only the two with gun
        // type 4 recorded right-handed remain.
        ArrayList<Integer> matched = ids(SessionHistory.loadSessions(filter));
        assertEquals(2, matched.size());
        assertTrue(matched.contains(withBow.sessionId) && matched.contains(noBow.sessionId));

        SessionFilter.fromPreferences().setBowSetup(bow);
        filter = SessionFilter.fromPreferences();
        // The bow setup choice adds its own part to the summary: the bow type in brackets, then
        // make and model.
        assertEquals("Right Handed / windy / Recurve / [Recurve] Hoyt Formula",
                filter.getSummary(context));
        SessionHistory history = SessionHistory.load(filter);
        assertEquals(1, history.totalSessions);
        assertEquals(2, history.totalShots);
        // Only the session with the bow is left: two shots, (80 + 60) / 2 = 70.
        assertEquals(70.0, history.averageScore, 1e-4);

        // reset clears the stored choices, so a new filter shows everything and counts all four
        // sessions.
        filter.reset();
        filter = SessionFilter.fromPreferences();
        assertEquals("Showing all sessions", filter.getSummary(context));
        assertFalse(filter.hasMultipleFilters());
        assertEquals(4, SessionHistory.countSessions(filter, null));
    }

    @Test
    public void everySearchWordMustMatchAndQuotesAreEscaped() {
        Session match = record("windy at six o'clock", 50);
        record("windy at noon", 50);
        record("calm at six o'clock", 50);

        // Word order does not matter, but every word must appear in the notes; only the first
        // session has both, and its apostrophe must survive the query.
        SessionFilter.fromPreferences().setSearchNote("o'clock windy");
        BowFilter filter = SessionFilter.fromPreferences();
        assertEquals(1, filter.countSessions());
        assertEquals(match.sessionId, (int) ids(SessionHistory.loadSessions(filter)).get(0));
        assertEquals(1, SessionHistory.countSessions(filter, null));
    }

    @Test
    public void accountAndSubuserSelectTheirOwnSessions() {
        // The subuser list is stored as JSON under "subusers" and only takes effect after reload.
        AppPreferences.putString("subusers", "[{\"guid\":\"g1\",\"name\":\"Ann\"}]");
        SubuserManager.reload();
        // Sessions record under the subuser whose guid is current when they are saved; the guid is
        // cleared again before the next one.
        AppPreferences.putString("current_subuser_guid", "g1");
        Session ann = record("", 50);
        AppPreferences.putString("current_subuser_guid", null);
        record("", 60);

        Account alice = new Account();
        alice.name = "Alice";
        alice.setUserPk(7);
        // Once the account is current with user pk 7, the sessions recorded after it belong to
        // that account.
        alice.makeCurrent();
        Session own = record("", 70);

        BowFilter filter = SessionFilter.fromPreferences();
        // With an account current, its name prefixes the summary.
        assertEquals("Alice: Showing all sessions", filter.getSummary(context));
        assertEquals(own.sessionId, (int) ids(SessionHistory.loadSessions(filter)).get(0));
        // countAllSessions counts only the current owner's sessions: 1 for the account, and 2
        // after clearing it (the subuser's session and the 60 one).
        assertEquals(1, SessionHistory.countAllSessions());

        Account.clearCurrent();
        assertEquals(2, SessionHistory.countAllSessions());
        // The subuser choice narrows the list to that subuser's one session, and its name prefixes
        // the summary.
        SessionFilter.fromPreferences().setSubuser(SubuserManager.getInstance().findByGuid("g1"));
        filter = SessionFilter.fromPreferences();
        assertEquals("Ann: Showing all sessions", filter.getSummary(context));
        ArrayList<Integer> matched = ids(SessionHistory.loadSessions(filter));
        assertEquals(1, matched.size());
        assertEquals(ann.sessionId, (int) matched.get(0));
    }

    @Test
    public void historyTotalsWeekTodayAndShotsBySession() {
        Session today = record("", 80, 60);
        // Three days back falls within the week and thirty days back falls outside it.
        Session lastWeek = storeOld(3, 40, 40, 40, 40);
        Session lastMonth = storeOld(30, 90);

        SessionHistory history = SessionHistory.load(SessionFilter.fromPreferences());

        assertEquals(3, history.totalSessions);
        assertEquals(7, history.totalShots);
        // Worked totals: today 80 + 60 = 140, last week 4 × 40 = 160, last month 90, so 390 / 7;
        // the week is 300 / 6 = 50 and today is 140 / 2 = 70.
        assertEquals((140 + 160 + 90) / 7.0, history.averageScore, 1e-4);
        assertEquals(2, history.weekSessions);
        assertEquals(6, history.weekShots);
        assertEquals(50.0, history.weekAverageScore, 1e-4);
        assertEquals(1, history.todaySessions);
        assertEquals(2, history.todayShots);
        assertEquals(70.0, history.todayAverageScore, 1e-4);

        // Sessions come back newest first.
        ArrayList<Integer> order = ids(history.getSessions());
        assertEquals(today.sessionId, (int) order.get(0));
        assertEquals(lastWeek.sessionId, (int) order.get(1));
        assertEquals(lastMonth.sessionId, (int) order.get(2));
        // the deleted shot is left out
        Hashtable<Integer, ArrayList<Shot>> shots = history.getShotsBySession();
        assertEquals(2, shots.get(today.sessionId).size());
        assertEquals(4, shots.get(lastWeek.sessionId).size());
        assertEquals(1, shots.get(lastMonth.sessionId).size());
    }

    /** Records a session the way the live screens do: shots into DataController, then save. */
    private static Session record(String notes, float... scores) {
        DataController controller = DataController.getInstance();
        controller.resetSession();
        for (float score : scores) {
            // The shot is created for whatever gun type is set at recording time.
            Shot shot = Shot.create(AppSettings.getDebugLog().getGunType());
            shot.score = score;
            controller.addShot(shot);
        }
        Session session = controller.currentSession;
        // The notes are set before saving, so the stored session is the one the note search looks
        // at.
        session.notes = notes;
        controller.saveSession();
        return session;
    }

    /** Stores a session recorded daysAgo days back, with an extra deleted shot. */
    private static Session storeOld(int daysAgo, float... scores) {
        Session session = Session.createForGunType(4);
        session.gunType = 4;
        for (float score : scores) {
            Shot shot = Shot.create(4);
            shot.score = score;
            session.addShot(shot);
        }
        Shot removed = Shot.create(4);
        removed.score = 99;
        // The shot scoring 99 is kept only in deletedShots; counting it would break the worked
        // averages, for example the week would no longer come to 50.
        session.deletedShots.add(removed);
        session.computeAverage();
        // daysAgo is widened to long by the multiplication with DAY, so thirty days of
        // milliseconds do not overflow an int.
        session.timeStamp = new Date(System.currentTimeMillis() - daysAgo * DAY);
        // The session is written straight to the database without going through DataController, so
        // its backdated time stamp is kept.
        session.save(Database.getInstance().getWritableDatabase());
        return session;
    }

    private static ArrayList<Integer> ids(ArrayList<Session> sessions) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Session s : sessions) {
            ids.add(s.sessionId);
        }
        return ids;
    }
}

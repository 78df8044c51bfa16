/*
 * Drives drill picking, course progress, algorithm selection and shot delivery through
 * DataController and the real screens. saveSession builds sessions the way a recording does: it
 * resets DataController's current session, feeds it shots, computes the average and saves it, so
 * the course achievements judge them as recorded sessions. The drill, the current session,
 * CourseManager, NavigationHandler's shot listener and the database are shared static state. For
 * that reason setUp clears the drill and the session, and tearDown also clears the course and the
 * listener and closes the database.
 */
package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.activities.AlgorithmOptionsActivity;
import com.velrazo.croberts.mantis.activities.AlgorithmSelectionActivity;
import com.velrazo.croberts.mantis.activities.DrillLibrariesActivity;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.algorithm.AlgorithmInfo;
import com.velrazo.croberts.mantis.algorithm.AlgorithmRepository;
import com.velrazo.croberts.mantis.archery.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DrillsAndCoursesTest {
    private DataController dc;

    @Before
    public void setUp() {
        dc = DataController.getInstance();
        dc.context = RuntimeEnvironment.getApplication();
        dc.setDrill(null);
        // Each test's first shots go into an empty session with no drill left over from the
        // previous test.
        dc.resetSession();
    }

    @After
    public void tearDown() throws Exception {
        // Course state outlives a test; clearing it also drops the account's course level back to
        // 0, as the intro test shows.
        CourseManager.clear();
        NavigationHandler.getInstance().shotListener = null;
        dc.setDrill(null);
        dc.resetSession();
        // Closing the database makes the next test open a new one for its own application.
        TestApp.closeDatabase();
    }

    /**
     * List views create no child views until they are measured and laid out, so without this fixed
     * 1000x1000 pass getChildAt and findViewHolderForAdapterPosition would find nothing.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 1000);
    }

    /** Saves a session of the drill, as the app does at the end of a recording, and returns it. */
    private Session saveSession(Drill drill, int shots, float score, float split) {
        dc.setDrill(drill);
        // The reset after setDrill starts a new session on every call, so shots from an earlier
        // call never pile into this one.
        dc.resetSession();
        for (int i = 0; i < shots; i++) {
            // The shot is created for the session's gun type, so it matches the session it joins.
            Shot shot = Shot.create(dc.currentSession.gunType);
            shot.score = score;
            shot.split = split;
            shot.timeStamp = new Date();
            dc.addShot(shot);
        }
        Session saved = dc.currentSession;
        // The average is computed before saving, so the stored session and the course check carry
        // it; for example, ten shots of 92 average 92.
        saved.computeAverage();
        // Saving is the step after which course progress changes, as the course-level asserts in
        // the intro test show.
        dc.saveSession();
        return saved;
    }

    @Test
    public void pickingADrillFromTheLibrariesSetsItForTraining() {
        // setup() runs the full lifecycle, so the options menu exists when its item is selected.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_drills));
        // Robolectric records the intent instead of launching it, so the next screen is built by
        // hand from that same intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DrillLibrariesActivity.class.getName(), started.getComponent().getClassName());

        DrillLibrariesActivity activity = Robolectric.buildActivity(DrillLibrariesActivity.class, started).setup().get();
        RecyclerView tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.libraries);
        // The libraries screen shows one tab and one pager page for each library.
        assertEquals(Library.getAll().size(), tabs.getAdapter().getItemCount());
        assertEquals(Library.getAll().size(), pager.getAdapter().getCount());

        ListView drills = activity.findViewById(R.id.drills);
        layout(drills);
        // Clicking the first row makes drill 0 the training drill and closes the screen.
        drills.performItemClick(drills.getChildAt(0), 0, 0);
        assertSame(Drill.find(0), dc.getDrill());
        assertTrue(activity.isFinishing());

        // The library lists its drills by ascending rank.
        Drill first = new Drill(5, "a");
        first.rank = 1;
        Drill second = new Drill(6, "b");
        second.rank = 2;
        // The drills are handed over in the order rank 2, rank 1, and getDrills returns them as
        // rank 1, rank 2.
        Library library = new Library("x", new ArrayList<>(Arrays.asList(second, first)));
        assertEquals(Arrays.asList(first, second), library.getDrills());
    }

    @Test
    public void finishingTheIntroMovesTheAccountToCourseLevelOne() {
        Account account = Account.getCurrent();

        // No course has started yet; four shots are not enough for the first target.
        saveSession(Drill.find(0), 4, 80, 0);
        assertEquals(0, account.courseLevel);

        saveSession(Drill.find(0), 5, 80, 0);
        assertEquals(1, account.courseLevel);
        assertTrue(CourseManager.introComplete);
        assertEquals(1, CourseManager.getCourseId());
        assertEquals(1, CourseManager.getTargetNumber());
        assertTrue(CourseManager.getInstance().isRunning());

        // Target 1 of advanced combat needs two drill-1 sessions of 10 shots averaging 90.
        Drill drill1 = new Drill(1, "drill 1");
        saveSession(drill1, 10, 95, 0);
        // The 50-average session is below 90 and does not count, so one of the two needed sessions
        // gives 0.5; the 92 session makes two of two, giving 1.
        saveSession(drill1, 10, 50, 0);
        assertEquals(0.5f, AdvancedCombatAchievement.getInstance().getProgress(dc.currentSession), 0.001f);
        saveSession(drill1, 10, 92, 0);
        assertEquals(1f, AdvancedCombatAchievement.getInstance().getProgress(dc.currentSession), 0.001f);

        // finish moves the target from 1 to 2, and clear resets both the account's level and the
        // course state to 0.
        CourseManager.finish();
        assertEquals(2, CourseManager.getTargetNumber());
        CourseManager.clear();
        assertEquals(0, account.courseLevel);
        assertEquals(0, CourseManager.getState());
    }

    @Test
    public void courseStepsCountAccurateSessionsAverageTimesAndTakeTheLongestRun() throws Exception {
        Account account = Account.getCurrent();
        // Target 5 of advanced combat counts drill-34 sessions of 10 shots whose hits are
        // accurate; saved shots record no hit.
        Drill drill34 = new Drill(34, "drill 34");
        saveSession(drill34, 10, 90, 0);
        saveSession(drill34, 10, 90, 0);
        // courseTarget counts from zero: 4 selects target 5, and 8 further down selects target 9.
        account.courseTarget = 4;
        assertEquals(0f, AdvancedCombatAchievement.getInstance().getProgress(dc.currentSession), 0.001f);

        // Target 9 of advanced marksmanship: ten shots of 0.5 s average under 0.6 s.
        account.courseTarget = 8;
        AdvancedMarksmanshipAchievement marksmanship = AdvancedMarksmanshipAchievement.getInstance();
        marksmanship.getProgress(dc.currentSession);
        // One session of ten shots with 0.5 s splits is scored here as 0.5.
        assertEquals(0.5f, marksmanship.getProgress(saveSession(new Drill(3, "drill 3"), 10, 95, 0.5f)), 0.001f);

        // Course step 3 of Gecko 45: five fast shots over 85, then a slow one, give 1.
        Drill drill36 = new Drill(36, "drill 36");
        // With maxSplit 1, a 0.5 s split counts as fast and the 2 s split given to the sixth shot
        // counts as slow.
        drill36.maxSplit = 1;
        Session session = saveSession(drill36, 6, 90, 0.5f);
        // The split is changed after saving, so only this in-memory session carries the slow shot.
        session.getShots().get(5).split = 2;
        Field drill = Session.class.getDeclaredField("drill");
        drill.setAccessible(true);
        // The private drill field is set directly, so the Gecko 45 check reads drill36 and its
        // maxSplit from this session.
        drill.set(session, drill36);
        // currentCourse 3 selects course step 3, the step described above.
        account.currentCourse = 3;
        assertEquals(1f, Gecko45Achievement.getInstance().getProgress(session), 0.001f);
    }

    @Test
    public void selectingAnAlgorithmEnablesItAndOpensItsOptions() {
        ActivityController<AlgorithmSelectionActivity> controller =
                Robolectric.buildActivity(AlgorithmSelectionActivity.class).setup();
        AlgorithmSelectionActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.list_algorithms);
        layout(list);
        // The list holds exactly the algorithms of type "H" from the repository.
        assertEquals(AlgorithmRepository.getInstance().getAlgorithmsByType("H").size(), list.getAdapter().getItemCount());
        View current = list.findViewHolderForAdapterPosition(0).itemView;
        // Row 0 is the current algorithm, shown by its visible selected view.
        assertEquals(View.VISIBLE, current.findViewById(R.id.selected).getVisibility());

        // The options button opens the options screen and passes the row's algorithm code as the
        // "alg_code" extra.
        current.findViewById(R.id.button_options).performClick();
        Intent options = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlgorithmOptionsActivity.class.getName(), options.getComponent().getClassName());
        assertEquals("H1", options.getStringExtra("alg_code"));

        View other = list.findViewHolderForAdapterPosition(1).itemView;
        other.performClick();
        assertEquals("V1", AlgorithmInfo.getCurrent().code);
        // A second layout pass rebinds the rows, so the selected mark moves from row 0 to row 1.
        layout(list);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.selected).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.selected).getVisibility());
        // Without a connected device the screen closes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachDetectedShotReachesTheShotListener() {
        final ArrayList<Shot> received = new ArrayList<>();
        // Setting the listener field directly is enough: addShot passes each shot to it, and a
        // single shot gives a one-element list.
        NavigationHandler.getInstance().shotListener = received::add;
        Shot shot = Shot.create(dc.currentSession.gunType);
        dc.addShot(shot);
        assertEquals(Arrays.asList(shot), received);
    }
}

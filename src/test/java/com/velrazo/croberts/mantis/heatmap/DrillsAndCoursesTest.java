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
        dc.setSettings(null);
        dc.resetSession();
    }

    @After
    public void tearDown() throws Exception {
        CourseManager.clear();
        NavigationHandler.getInstance().shotListener = null;
        dc.setSettings(null);
        dc.resetSession();
        TestApp.closeDatabase();
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 1000);
    }

    /** Saves a session of the drill, as the app does at the end of a recording. */
    private void saveSession(Drill drill, int shots, float score) {
        dc.setSettings(drill);
        dc.resetSession();
        for (int i = 0; i < shots; i++) {
            Shot shot = Shot.create(dc.currentSession.gunType);
            shot.score = score;
            shot.timeStamp = new Date();
            dc.setSession(shot);
        }
        dc.currentSession.computeAverage();
        dc.saveSession();
    }

    @Test
    public void pickingADrillFromTheLibrariesSetsItForTraining() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_drills));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DrillLibrariesActivity.class.getName(), started.getComponent().getClassName());

        DrillLibrariesActivity activity = Robolectric.buildActivity(DrillLibrariesActivity.class, started).setup().get();
        RecyclerView tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.libraries);
        assertEquals(Library.getAll().size(), tabs.getAdapter().getItemCount());
        assertEquals(Library.getAll().size(), pager.getAdapter().getCount());

        ListView drills = activity.findViewById(R.id.drills);
        layout(drills);
        drills.performItemClick(drills.getChildAt(0), 0, 0);
        assertSame(Drill.find(0), dc.getSettings());
        assertTrue(activity.isFinishing());

        // The library lists its drills by ascending rank.
        Drill first = new Drill(5, "a");
        first.rank = 1;
        Drill second = new Drill(6, "b");
        second.rank = 2;
        Library library = new Library("x", new ArrayList<>(Arrays.asList(second, first)));
        assertEquals(Arrays.asList(first, second), library.getDrills());
    }

    @Test
    public void finishingTheIntroMovesTheAccountToCourseLevelOne() {
        Account account = Account.getCurrent();

        // No course has started yet; four shots are not enough for the first target.
        saveSession(Drill.find(0), 4, 80);
        assertEquals(0, account.courseLevel);

        saveSession(Drill.find(0), 5, 80);
        assertEquals(1, account.courseLevel);
        assertTrue(CourseManager.introComplete);
        assertEquals(1, CourseManager.getCourseId());
        assertEquals(1, CourseManager.getTargetNumber());
        assertTrue(CourseManager.getInstance().isRunning());

        // Target 1 of advanced combat needs two drill-1 sessions of 10 shots averaging 90.
        Drill drill1 = new Drill(1, "drill 1");
        saveSession(drill1, 10, 95);
        saveSession(drill1, 10, 50);
        assertEquals(0.5f, AdvancedCombatAchievement.getInstance().getProgress(dc.currentSession), 0.001f);
        saveSession(drill1, 10, 92);
        assertEquals(1f, AdvancedCombatAchievement.getInstance().getProgress(dc.currentSession), 0.001f);

        CourseManager.finish();
        assertEquals(2, CourseManager.getTargetNumber());
        CourseManager.clear();
        assertEquals(0, account.courseLevel);
        assertEquals(0, CourseManager.getState());
    }

    @Test
    public void selectingAnAlgorithmEnablesItAndOpensItsOptions() {
        ActivityController<AlgorithmSelectionActivity> controller =
                Robolectric.buildActivity(AlgorithmSelectionActivity.class).setup();
        AlgorithmSelectionActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.list_algorithms);
        layout(list);
        assertEquals(AlgorithmRepository.getInstance().getAlgorithmsByType("H").size(), list.getAdapter().getItemCount());
        View current = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, current.findViewById(R.id.selected).getVisibility());

        current.findViewById(R.id.button_options).performClick();
        Intent options = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlgorithmOptionsActivity.class.getName(), options.getComponent().getClassName());
        assertEquals("H1", options.getStringExtra("alg_code"));

        View other = list.findViewHolderForAdapterPosition(1).itemView;
        other.performClick();
        assertEquals("V1", AlgorithmInfo.getCurrent().code);
        layout(list);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.selected).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.selected).getVisibility());
        // Without a connected device the screen closes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachDetectedShotReachesTheShotListener() {
        final ArrayList<Shot> received = new ArrayList<>();
        NavigationHandler.getInstance().shotListener = received::add;
        Shot shot = Shot.create(dc.currentSession.gunType);
        dc.setSession(shot);
        assertEquals(Arrays.asList(shot), received);
    }
}

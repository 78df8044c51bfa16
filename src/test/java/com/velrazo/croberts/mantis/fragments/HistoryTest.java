/*
 * Robolectric tests drive MainActivity's History tab and the FilterActivity and
 * ReviewSessionActivity screens it opens, against sessions saved through the DataController
 * singleton. They check list counts, labels, stored preferences and saved shots. Before each test,
 * TestApp.reset clears shared state and DataController is bound to the test application. Sessions
 * come from synthetic shots passed to DataController, or from StandInSensor connected through a
 * fresh MainActivity, whose disconnect saves the session. Helpers give lists a fixed size so
 * RecyclerView creates row views, and build the next screen from the intent the last click
 * started. The swipe test also signs in against a local ServerStandIn and undoes the account state
 * in its finally block.
 */
package com.velrazo.croberts.mantis.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.velrazo.croberts.mantis.TestApp.login;
import static com.velrazo.croberts.mantis.TestApp.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.TestApp;
import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.archerytrace.ArcheryController;
import com.velrazo.croberts.mantis.archerytrace.ArcheryShot;
import com.velrazo.croberts.mantis.ble.BluetoothRegulator;
import com.velrazo.croberts.mantis.stubs.StandInSensor;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.Shot;

import android.app.Dialog;
import android.content.Intent;

import com.velrazo.croberts.mantis.activities.FilterActivity;
import com.velrazo.croberts.mantis.activities.ReviewSessionActivity;
import com.velrazo.croberts.mantis.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void setUp() throws Exception {
        // Clears state shared across tests. The context is then put on the DataController
        // singleton so record() can save sessions before any activity exists.
        TestApp.reset();
        DataController.getInstance().context = RuntimeEnvironment.getApplication();
    }

    /** A shot as the sensor pipeline makes it (see SessionStoreTest), moved by (pitch, yaw) before the shot. */
    private static Shot shot(float pitch, float yaw) {
        // Overwrites the shot's timestamp with the current time, so every shot carries the moment
        // the test built it.
        Shot shot = TestApp.detectedShot(pitch, yaw);
        shot.timeStamp = new Date();
        return shot;
    }

    /** Records one session of the given shots through the app's own session code. */
    private static void record(Shot... shots) {
        // A null note leaves the session's notes as resetSession set them.
        record(null, shots);
    }

    private static void record(String notes, Shot... shots) {
        DataController dc = DataController.getInstance();
        // Starting a new session on each call keeps shots from an earlier record() out of this
        // one, so each call saves exactly one session.
        dc.resetSession();
        for (Shot s : shots) dc.addShot(s);
        // Notes are set after the shots and before the save, so they are stored with the session.
        if (notes != null) dc.currentSession.notes = notes;
        dc.saveSession();
    }

    private static MainActivity openHistory() {
        // A new activity is built on each call, so the tab lists every session saved up to now.
        // Index 1 is the History tab in these tests. Idling the main looper runs posted fragment
        // work before anything is asserted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onTabSelected(1);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static RecyclerView layout(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.history_list);
        // Robolectric does no layout of its own. Measuring at 480x4000 px gives the small lists
        // here a child view for every row, so getChildAt(i) can be used to reach rows from the
        // top.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static String text(View root, int id) {
        // Fails with a ClassCastException if the view under that id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void historyShowsNoDataThenStatisticsAboveOneRowPerSession() {
        // Opened before any session exists, so the noData view must be visible.
        MainActivity empty = openHistory();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noData).getVisibility());

        record(shot(0.5f, 0f), shot(0f, -0.5f));
        record(shot(0f, 0.3f));
        MainActivity activity = openHistory();
        assertEquals(View.GONE, activity.findViewById(R.id.noData).getVisibility());
        RecyclerView list = layout(activity);
        // 3 items: one statistics row on top plus one row for each of the 2 sessions.
        assertEquals(3, list.getAdapter().getItemCount());
        View stats = list.getChildAt(0);
        assertEquals("2", text(stats, R.id.label_total_sessions));
        // 3 shots in total: 2 in the first session plus 1 in the second.
        assertEquals("3", text(stats, R.id.label_total_shots));
    }

    private static <T extends android.app.Activity> T startNext(android.app.Activity from, Class<T> type) {
        // Takes the intent the click asked Robolectric to start. Checking its class name makes the
        // test fail at once if the click opened another screen, and building the activity from
        // that intent hands its extras to it.
        Intent next = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static String filterSummary(ActivityController<MainActivity> main) {
        // Both activities live side by side here, so a pause and resume cycle is what makes the
        // main screen pick up the filter set in FilterActivity. The looper is idled so that
        // refresh lands before the label is read.
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        return text(main.get().findViewById(R.id.button_filter), R.id.text_filter);
    }

    @Test
    public void filterScreenNarrowsListAndSummaryAndAllClearsIt() {
        // Gun type is read when a session is saved. The first two sessions go in under type 4 and
        // the third under type 5.
        AppSettings.getDebugLog().setGunType(4);
        record("windy morning", shot(0.5f, 0f));
        record("calm", shot(0f, 0.3f));
        AppSettings.getDebugLog().setGunType(5);
        record("windy evening", shot(0f, -0.5f));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().onTabSelected(1);
        ShadowLooper.idleMainLooper();
        // 4 items: the statistics row plus 3 sessions.
        assertEquals(4, layout(main.get()).getAdapter().getItemCount());
        main.get().findViewById(R.id.button_filter).performClick();
        FilterActivity filter = startNext(main.get(), FilterActivity.class);

        RecyclerView bows = filter.findViewById(R.id.list_bows);
        layoutList(bows);
        bows.getChildAt(0).performClick();                       // recurve
        ((TextView) filter.findViewById(R.id.notes_field)).setText("windy");
        // The notes text "windy" matches the morning and evening sessions, and the bow pick keeps
        // only one of them. That leaves the statistics row plus 1 session row, and the statistics
        // count 1 session.
        assertEquals("windy / Recurve", filterSummary(main));
        RecyclerView list = layout(main.get());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("1", text(list.getChildAt(0), R.id.label_total_sessions));

        RecyclerView hands = filter.findViewById(R.id.list_hands);
        layoutList(hands);
        hands.getChildAt(0).performClick();                      // left handed: none recorded
        assertEquals("Left Handed / windy / Recurve", filterSummary(main));
        // A count of 1 means only the statistics row is left, because the handedness pick matches
        // no recorded session.
        assertEquals(1, layout(main.get()).getAdapter().getItemCount());

        // Reset drops every filter, so the summary text and the full count of 4 come back.
        filter.findViewById(R.id.button_reset).performClick();
        assertEquals("Showing all sessions", filterSummary(main));
        assertEquals(4, layout(main.get()).getAdapter().getItemCount());
    }

    private static void layoutList(RecyclerView list) {
        // An 800 px height is enough for the filter option lists to create their first rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void reviewShowsSpiderModesCantsCoachAndHelp() {
        // All three shots go into a single session, so the Cant page later lists 3 arrows.
        record(shot(0.5f, 0f), shot(0f, -0.5f), shot(0f, 0.3f));
        MainActivity main = openHistory();
        RecyclerView list = layout(main);
        // Child 0 is the statistics row, so child 1 is the first session.
        list.getChildAt(1).performClick();
        ReviewSessionActivity review = startNext(main, ReviewSessionActivity.class);
        ShadowLooper.idleMainLooper();

        // the help explains the page by itself the first time only
        Dialog help = ShadowDialog.getLatestDialog();
        assertNotNull(help);
        assertEquals(review.getString(R.string.help_spider), text(help.getWindow().getDecorView(), android.R.id.message));
        help.dismiss();

        review.findViewById(R.id.button_one).performClick();
        // Each mode button stores its name under DEFAULT_HOLD_DIAGNOSIS, so the choice is kept in
        // AppPreferences.
        assertEquals("ONE", AppPreferences.getString("DEFAULT_HOLD_DIAGNOSIS", null));
        review.findViewById(R.id.button_list).performClick();
        assertEquals("LIST", AppPreferences.getString("DEFAULT_HOLD_DIAGNOSIS", null));
        review.findViewById(R.id.button_coach).performClick();
        Dialog coach = ShadowDialog.getLatestDialog();
        // The coach button must open a new dialog, not bring back the help one.
        assertTrue(coach != help && coach.isShowing());
        review.findViewById(R.id.button_all).performClick();
        assertEquals("ALL", AppPreferences.getString("DEFAULT_HOLD_DIAGNOSIS", null));

        // Tab 2 is the Cant page, with one row for each arrow in the session.
        review.onTabSelected(2);
        RecyclerView cants = review.findViewById(R.id.cants);
        layoutList(cants);
        assertEquals(3, cants.getAdapter().getItemCount());
    }

    private static void drag(View view, float x, float y) {
        // Down, move and up are sent at one point, 10 ms apart, so views that read the touch
        // position get a full gesture rather than just a click.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens the first session's review from the History tab on the given page, drawn. */
    private ReviewSessionActivity openReviewPage(int page) {
        // Each test starts from reset state, so this is the first opening and the help dialog is
        // shown. Dismissing it lets later dialog lookups find only dialogs the test caused.
        MainActivity main = openHistory();
        layout(main).getChildAt(1).performClick();
        ReviewSessionActivity review = startNext(main, ReviewSessionActivity.class);
        ShadowDialog.getLatestDialog().dismiss();
        review.onTabSelected(page);
        draw(review);
        return review;
    }

    /** Records arrows with the stand-in sensor from the app's start; the disconnect saves the session. */
    private static void recordWithTheSensor(int arrows) {
        StandInSensor sensor = new StandInSensor(RuntimeEnvironment.getApplication(), "MantisX2", "00:11:22:33:44:55", "X2", -50);
        sensor.move(StandInSensor.Motion.hold(3, -2));
        // The sensor is connected through a freshly started main screen, as a user would do at app
        // start.
        TestApp.connect(Robolectric.buildActivity(MainActivity.class).setup().get(), sensor);
        // After each release, 4 s of idling gives the app time to detect and record that arrow
        // before the next one.
        for (int i = 0; i < arrows; i++) {
            sensor.move(TestApp.release());
            TestApp.idle(4000);
        }
        BluetoothRegulator.getInstance().disconnect();
        // Idles 1 s so the save started by the disconnect finishes before History is opened.
        TestApp.idle(1000);
    }

    /** Lays the review out and draws it, as the screen does. */
    private static void draw(ReviewSessionActivity review) {
        // Measures the whole window at 600x900 px, then draws it into a bitmap. This runs the
        // views' layout and drawing code, which sets values the tests read afterwards, such as the
        // spider view's centre and radius.
        View root = review.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 600, 900);
        ShadowLooper.idleMainLooper();
        root.draw(new Canvas(Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void spiderPageDrawsTheRecordedCantOfSensorArrows() {
        recordWithTheSensor(2);
        ReviewSessionActivity review = openReviewPage(0);
        for (ArcheryShot end : ArcheryController.getInstance().getEnds()) {
            // Every arrow's computed cant must lie within 0.5 of 3.
            assertEquals(3, end.computeCant().get("cant"), 0.5);
        }

        // a tap on the rings is measured from their drawn centre: just right of straight above it
        // reads as the bottom side, not bottom left
        com.velrazo.croberts.mantis.customviews.archery.ArcherySpiderView spider = review.findViewById(R.id.view_spider);
        // With radius r, the tap lands 0.1r right of the centre and 0.5r above it, since screen y
        // grows downward.
        drag(spider, spider.center.x + 0.1f * spider.radius, spider.center.y - 0.5f * spider.radius);
        String advice = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
        // The advice dialog must hold a paragraph headed by the bottom-side string.
        assertTrue(advice, advice.contains("\n\n" + review.getString(R.string.bottom) + ": "));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void placingTheSelectedArrowScoresAndSavesItUnlessLocked() {
        recordWithTheSensor(2);
        ReviewSessionActivity review = openReviewPage(1);
        View root = review.getWindow().getDecorView();
        // With two arrows recorded, the Target page starts on arrow #2 before any pick.
        assertEquals("#2 " + review.getString(R.string.score), text(root, R.id.label_shot));

        // the arrow picked on the Cant page is the one the Target page places
        review.onTabSelected(2);
        draw(review);
        ((RecyclerView) review.findViewById(R.id.cants)).getChildAt(0).performClick();
        review.onTabSelected(1);
        draw(review);
        assertEquals("#1 " + review.getString(R.string.score), text(root, R.id.label_shot));
        ArcheryController controller = ArcheryController.getInstance();
        ArcheryShot end = controller.getEnd(0);
        View coordinate = review.findViewById(R.id.view_coordinate);
        // The centre is taken in the view's own coordinates, because drag() sends events straight
        // to this view.
        float cx = coordinate.getWidth() / 2f, cy = coordinate.getHeight() / 2f;

        // a stored session opens locked: the arrow does not move
        drag(coordinate, cx, cy);
        // While locked, the drag leaves the arrow without a land point.
        assertEquals(null, end.getLandPoint());

        // Unlocks the session so later drags place the arrow.
        review.findViewById(R.id.button_lock).performClick();
        drag(coordinate, cx, cy);
        // The -1 default tells a missing score apart from a real score of 0.
        int centre = end.extras.optInt("target_score", -1);
        // The second drag goes a third of the view's width right of centre. It must score lower
        // than the centre but still be a valid score of 0 or more.
        drag(coordinate, cx + coordinate.getWidth() / 3f, cy);
        int outer = end.extras.optInt("target_score", -1);
        assertTrue("centre " + centre + " outer " + outer, centre > outer && outer >= 0);
        assertEquals("" + outer, text(root, R.id.label_score));
        assertNotNull(end.getLandPoint());
        // Reloads the session from storage, so the check covers the saved score and not only the
        // copy in memory.
        com.velrazo.croberts.mantis.heatmap.Session stored =
                com.velrazo.croberts.mantis.heatmap.Session.findById(controller.getSession().sessionId);
        assertEquals(outer, stored.getShots().get(0).extras.optInt("target_score", -1));
    }

    @Test
    public void swipingARowRemovesItAfterTheDelayUnlessUndoneAndSendsTheDeletion() throws Exception {
        com.velrazo.croberts.mantis.util.ServerStandIn server = new com.velrazo.croberts.mantis.util.ServerStandIn().start(0);
        try {
            // The server URL is stored before sign-in so every request goes to this server.
            AppPreferences.putString(com.velrazo.croberts.mantis.util.ServerRequest.SERVER_URL_KEY, server.url());
            server.addUser("robin", "arrows123", "Robin Hood");
            assertEquals("signed in", login("robin", "arrows123"));
            record(shot(0.5f, 0f));
            record(shot(0f, 0.3f));
            final java.util.concurrent.atomic.AtomicReference<String> outcome = new java.util.concurrent.atomic.AtomicReference<>();
            com.velrazo.croberts.mantis.heatmap.Account.getCurrent().sync(
                    new com.velrazo.croberts.mantis.heatmap.Account.AccountSyncCallback() {
                        @Override
                        public void onSuccess() {
                            outcome.set("synced");
                        }
                    });
            // Waits until the sync reports success. The server must then hold both sessions, so
            // the later deletion has something to remove.
            waitFor(() -> outcome.get() != null);
            assertEquals(2, server.sessions.size());

            MainActivity main = openHistory();
            RecyclerView list = layout(main);
            ItemTouchHelper.Callback swipe = null;
            // ItemTouchHelper adds itself to the list as an item decoration. Its callback is
            // private, so it is read through the mCallback field by reflection. If no helper is
            // found, swipe stays null and the next line throws.
            for (int i = 0; i < list.getItemDecorationCount(); i++) {
                if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                    java.lang.reflect.Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                    f.setAccessible(true);
                    swipe = (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(i));
                }
            }
            // getMovementFlags keeps the swipe directions in bits 8 to 15. A result of 0 there
            // means the statistics row at position 0 cannot be swiped.
            assertEquals(0, swipe.getMovementFlags(list, list.findViewHolderForAdapterPosition(0)) & 0xff00);

            // a swipe marks the row, a second swipe or a tap within the delay undoes it
            swipe.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
            // Lays the list out again so the view holders show the adapter's change.
            layout(main);
            View row = list.findViewHolderForAdapterPosition(1).itemView;
            assertEquals(View.VISIBLE, row.findViewById(R.id.label_undo).getVisibility());
            swipe.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
            layout(main);
            assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.label_undo).getVisibility());
            // A swipe to the right marks the row too. The tap that follows undoes the mark instead
            // of opening the review, which the null started activity confirms.
            swipe.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.RIGHT);
            layout(main);
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            // Six seconds is longer than the delay, so an undone row must still be there
            // afterwards.
            ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
            layout(main);
            assertEquals(3, list.getAdapter().getItemCount());
            assertEquals(null, org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());

            // left alone, the row goes after the delay and the server is told
            swipe.onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT);
            // The row is still there after 4 s and gone after 6 s, so the delay falls between the
            // two.
            ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals(3, list.getAdapter().getItemCount());
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals(2, list.getAdapter().getItemCount());
            // Only one session is left in storage.
            assertEquals(1, com.velrazo.croberts.mantis.heatmap.SessionHistory.countAllSessions());
            // the queue clears when the server confirms
            waitFor(() -> server.sessions.size() == 1
                    && AppPreferences.getJsonArray("session_stamps_to_delete").length() == 0);
        } finally {
            // The server is stopped, the account cleared and the AccountLibrary singleton nulled,
            // so a later test does not start signed in.
            server.stop();
            com.velrazo.croberts.mantis.heatmap.Account.clearCurrent();
            java.lang.reflect.Field library = com.velrazo.croberts.mantis.heatmap.AccountLibrary.class.getDeclaredField("instance");
            library.setAccessible(true);
            library.set(null, null);
        }
    }

    /** A shot drawn from well below, aimed a little off, then held before the release. */
    private static Shot aimedShot(float aim) {
        // The same gun type is used to create the shot and to process it.
        int gunType = AppSettings.getDebugLog().getGunType();
        Shot shot = Shot.create(gunType);
        // At 100 samples per second, the 120 samples last 1.2 s. Pitch is -20 for samples 0 to 39,
        // the aim value for 40 to 69 and 0 from 70 on. Release is at sample 100, after the hold.
        shot.sampleRate = 100;
        shot.shotIndex = 100;
        shot.pitches = new ArrayList<>();
        shot.yaws = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            shot.pitches.add(i < 40 ? -20f : i < 70 ? aim : 0f);
            shot.yaws.add(0f);
        }
        // process must accept the shot, or the session would be recorded without it.
        assertTrue(shot.process(gunType, true));
        return shot;
    }

    @Test
    public void comparePageGetsTheSessionsTracesAndChartsTheSelectedEnd() {
        // The three arrows are aimed at 3, -3 and 2.5.
        record(aimedShot(3f), aimedShot(-3f), aimedShot(2.5f));
        ReviewSessionActivity review = openReviewPage(3);

        com.velrazo.croberts.mantis.archerytrace.ArcheryController controller =
                com.velrazo.croberts.mantis.archerytrace.ArcheryController.getInstance();
        com.velrazo.croberts.mantis.customviews.archery.ArcheryCompareView compare = review.findViewById(R.id.view_compare);
        com.velrazo.croberts.mantis.customviews.archery.ArcheryChartView chart = review.findViewById(R.id.view_chart);
        ArrayList<Object> traced = new ArrayList<>();
        // The compare view must trace the controller's ends in the same order, one group per end.
        for (com.velrazo.croberts.mantis.archerytrace.SingleShotTrace t : compare.compareData.groups) traced.add(t.series);
        assertEquals(new ArrayList<Object>(controller.getEnds()), traced);
        assertTrue(compare.compareData.groups.get(2).colorSections.size() > 0);
        // Before any pick, the last end (index 2) is selected in both the compare and chart views.
        assertEquals(controller.getEnds().get(2), compare.selectedTrace);
        assertEquals(controller.getEnds().get(2), chart.chartData.series);
        assertTrue(chart.chartData.scaledShots.size() > 0);

        // Setting the selection on the controller alone moves both views to end 0, with no touch
        // on them.
        controller.setSelectedEnd(controller.getEnds().get(0));
        assertEquals(controller.getEnds().get(0), compare.selectedTrace);
        assertEquals(controller.getEnds().get(0), chart.chartData.series);
    }
}

/*
 * A Robolectric test of MainActivity's first screen and its options menu. After a reset, the
 * activity is set up, its main looper is run, and the test checks the tab bar, the connect screen
 * inside the Train fragment, and back handling. It then toggles the firearm menu entry twice to
 * see the select tab added and removed, ending with gun type 5.
 */
package com.velrazo.croberts.mantis.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.TestApp;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.fragments.TrainTabFragment;
import com.velrazo.croberts.mantis.heatmap.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensTheTrainTabBehindTheConnectScreen() throws Exception {
        TestApp.reset();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        RecyclerView tabBar = activity.findViewById(R.id.tab_bar);
        // The tab bar is a RecyclerView with three entries; its first child view carries the title
        // Train.
        assertEquals(3, tabBar.getAdapter().getItemCount());
        TextView title = tabBar.getChildAt(0).findViewById(R.id.name);
        assertEquals("Train", title.getText().toString());

        // The cast fails unless a TrainTabFragment occupies tab_content at start.
        TrainTabFragment train = (TrainTabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tab_content);
        assertTrue(train.isConnectVisible());
        TextView status = activity.findViewById(R.id.status);
        // The status text shows the scanning string while the connect screen is up.
        assertEquals(activity.getString(R.string.scanning), status.getText().toString());

        // the connect screen swallows back
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // the menu's firearm screens entry adds the select tab; unchecked, the tab goes and a bow is set
        RoboMenu menu = new RoboMenu(activity);
        // The menu is filled through the activity's own onCreateOptionsMenu, so findItem can
        // return the firearm entry.
        activity.onCreateOptionsMenu(menu);
        // The first selection must add the "select" tab spec and the second must remove it; the
        // looper is idled each time so posted tab changes have run before the check.
        for (boolean selectTab : new boolean[]{true, false}) {
            activity.onOptionsItemSelected(menu.findItem(R.id.menu_firearms));
            ShadowLooper.idleMainLooper();
            assertEquals(selectTab, shadowOf((TabHost) activity.findViewById(R.id.tab_host)).getSpecByTag("select") != null);
        }
        // After the entry is unchecked, the gun type left in the settings is 5.
        assertEquals(5, AppSettings.getDebugLog().getGunType());
    }
}

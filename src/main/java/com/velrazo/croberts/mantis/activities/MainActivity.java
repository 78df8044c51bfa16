/*
 * Starts the app. Before the activity's own setup it gives DataController the application context,
 * touches Database and the settings so they exist, and initialises the image loader once per
 * process. It then builds a three-column tab bar through TabAdapter, acting as its TabProvider,
 * and swaps a new Train, History or Settings fragment into tab_content whenever the tab changes.
 * The menu opens the drill libraries and algorithm selection and toggles the gun type, which
 * rebuilds the Train tab. Back is offered to a TrainManagerFragment before the activity handles
 * it, and NavigationHandler closes the app through onExit.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.adapter.TabAdapter;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.fragments.HistoryFragment;
import com.velrazo.croberts.mantis.fragments.SettingsFragment;
import com.velrazo.croberts.mantis.fragments.TrainTabFragment;
import com.velrazo.croberts.mantis.fragments.screens.TrainManagerFragment;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.Database;
import com.velrazo.croberts.mantis.heatmap.NavigationHandler;

/**
 * The app's start: sets up the data hub, the database and the settings, then shows the top-level
 * screens as tabs. The back key goes to the training tab first.
 */
public class MainActivity extends BaseActivity implements TabAdapter.TabProvider, NavigationHandler.BackListener {

    /**
     * The order here maps indexes 0, 1 and 2 to the cases in onTabSelected. The array's length
     * also sets the tab count and the number of grid columns.
     */
    private static final int[] TAB_TITLES = {R.string.tab_train, R.string.tab_history, R.string.tab_settings};

    private TabAdapter tabAdapter;
    /**
     * -1 matches no tab, so the first onTabSelected(0) always installs a fragment.
     */
    private int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of everything else in onCreate, so the hub already has a context when Database
        // and the settings are first created on the next lines.
        DataController.getInstance().context = getApplicationContext();
        // Called only for its side effect of creating the database singleton; the result is not
        // kept.
        Database.getInstance();
        AppSettings.getDebugLog();
        // the account photos on the Settings tab are loaded through the image loader
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registering here lets NavigationHandler end the app by calling onExit.
        NavigationHandler.getInstance().backListener = this;

        tabAdapter = new TabAdapter();
        tabAdapter.setListener(this);
        // One tab per entry in TAB_TITLES; the adapter fetches each title from getTitle.
        tabAdapter.setTabCount(TAB_TITLES.length);
        RecyclerView tabBar = findViewById(R.id.tab_bar);
        tabBar.setLayoutManager(new GridLayoutManager(this, TAB_TITLES.length));
        tabBar.setAdapter(tabAdapter);

        // The app opens on the Train tab.
        onTabSelected(0);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public String getTitle(int index) {
        return getString(TAB_TITLES[index]);
    }

    @Override
    public Drawable getIcon(int index) {
        // No icon is supplied for any tab, so the bar relies on getTitle alone.
        return null;
    }

    @Override
    public void onTabSelected(int index) {
        // The highlight is updated even on a repeated tap. Picking the tab already shown returns
        // on the next line and keeps its fragment instead of rebuilding it.
        tabAdapter.setSelectedTab(index);
        if (index == currentTab) return;
        currentTab = index;

        Fragment fragment;
        switch (index) {
            case 1:
                fragment = new HistoryFragment();
                break;
            case 2:
                fragment = new SettingsFragment();
                break;
            // Any index other than 1 or 2, including 0, gives the Train tab.
            default:
                fragment = new TrainTabFragment();
                break;
        }
        // replace drops the previous tab's fragment. commit is asynchronous, so the new fragment
        // attaches on a later pass of the main thread.
        getSupportFragmentManager().beginTransaction().replace(R.id.tab_content, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.menu_drills, 0, R.string.drill_libraries);
        menu.add(0, R.id.menu_algorithms, 0, R.string.algorithms);
        // The check mark is read from the settings each time the menu is created, so it starts out
        // matching the stored gun type.
        menu.add(0, R.id.menu_firearms, 0, R.string.firearm_screens).setCheckable(true).setChecked(AppSettings.getDebugLog().isRifle());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_drills) {
            startActivity(new Intent(this, DrillLibrariesActivity.class));
        } else if (item.getItemId() == R.id.menu_algorithms) {
            startActivity(new Intent(this, AlgorithmSelectionActivity.class));
        } else if (item.getItemId() == R.id.menu_firearms) {
            // rifle (1) adds the Train tab's select tab; unchecked, a compound bow (5), which the Settings
            // tab shows for any gun type but recurve, takes it away
            item.setChecked(!item.isChecked());
            AppSettings.getDebugLog().setGunType(item.isChecked() ? 1 : 5);
            // Clearing currentTab makes onTabSelected(0) build a fresh Train fragment even if
            // Train is already showing, so it is rebuilt after the gun type changes.
            currentTab = -1;
            onTabSelected(0);
        }
        // Every item still reaches the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tab_content);
        // goBack returning true means the training screens used the key themselves, so the
        // activity does nothing more.
        if (fragment instanceof TrainManagerFragment && ((TrainManagerFragment) fragment).goBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onExit() {
        // Called by NavigationHandler through the BackListener registered in onCreate.
        finish();
    }
}

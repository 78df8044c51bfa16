/*
 * Reviews one stored session. It loads the Session whose id arrives in the "session" extra and
 * closes if there is none. Otherwise it hands the session to the ArcheryController singleton
 * before any page exists. A four-column tab bar built through TabAdapter, with this activity as
 * TabProvider, picks which page fragment fills review_content. Reselecting the current tab keeps
 * its page.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.adapter.TabAdapter;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.archerytrace.ArcheryController;
import com.velrazo.croberts.mantis.fragments.archery.ArcheryCompareFragment;
import com.velrazo.croberts.mantis.fragments.archery.ArcheryPitchCantFragment;
import com.velrazo.croberts.mantis.fragments.archery.ArcheryPlacementFragment;
import com.velrazo.croberts.mantis.fragments.archery.ArcherySpiderFragment;
import com.velrazo.croberts.mantis.heatmap.Session;

/**
 * Reviews one stored session (extra "session" = its id): the session goes to the
 * ArcheryController, whose pages show it as tabs: the spider of the hold, the arrows on the
 * target, the cant of each end, and the ends' traces compared and charted.
 */
public class ReviewSessionActivity extends BaseActivity implements TabAdapter.TabProvider {

    /**
     * The order here maps indexes 0 to 3 to the cases in onTabSelected. The array's length also
     * sets the tab count and the number of grid columns.
     */
    private static final int[] PAGE_TITLES = {R.string.review_spider, R.string.review_target, R.string.review_cant, R.string.review_compare};

    private TabAdapter tabAdapter;
    /**
     * -1 matches no page, so the first onTabSelected(0) always installs one.
     */
    private int currentPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_session);
        // The action bar may be absent here, so the up arrow is enabled only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A missing extra gives -1, which is expected to find no session and close the screen.
        Session session = Session.findById(getIntent().getIntExtra("session", -1));
        if (session == null) {
            finish();
            return;
        }
        // Set before onTabSelected(0) below creates the first page, so the controller already
        // holds this session when any page is made.
        ArcheryController.getInstance().setSession(session);

        tabAdapter = new TabAdapter();
        tabAdapter.setListener(this);
        tabAdapter.setTabCount(PAGE_TITLES.length);
        RecyclerView tabBar = findViewById(R.id.review_tabs);
        tabBar.setLayoutManager(new GridLayoutManager(this, PAGE_TITLES.length));
        tabBar.setAdapter(tabAdapter);

        onTabSelected(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Returning true here stops the superclass from also handling the up arrow.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public String getTitle(int index) {
        return getString(PAGE_TITLES[index]);
    }

    @Override
    public Drawable getIcon(int index) {
        return null;
    }

    @Override
    public void onTabSelected(int index) {
        tabAdapter.setSelectedTab(index);
        // The highlight always moves, but the current page is kept instead of being rebuilt.
        if (index == currentPage) return;
        currentPage = index;

        Fragment page;
        switch (index) {
            case 1:
                page = new ArcheryPlacementFragment();
                break;
            case 2:
                page = new ArcheryPitchCantFragment();
                break;
            case 3:
                page = new ArcheryCompareFragment();
                break;
            // Index 0, and any index outside 1 to 3, gives the spider page.
            default:
                page = new ArcherySpiderFragment();
                break;
        }
        // commitNow runs the replacement at once, so the new page is attached before this method
        // returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.review_content, page).commitNow();
    }
}

/*
 * Lets the user pick the subuser that sessions are filtered by, through an embedded
 * SubuserFragment set to offer an "all" entry and no "new" entry. The current filter subuser is
 * marked as selected on each resume, and a selection is written straight into the filter read from
 * preferences.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.fragments.SubuserFragment;
import com.velrazo.croberts.mantis.heatmap.BowFilter;
import com.velrazo.croberts.mantis.heatmap.SessionFilter;
import com.velrazo.croberts.mantis.heatmap.subuser.Subuser;

public class FilterSubusersActivity extends BaseActivity implements SubuserFragment.SubuserListener {

    private SubuserFragment subuserFragment;
    /**
     * Reloaded in onResume, so the marked selection matches the stored filter each time the screen
     * returns.
     */
    private BowFilter filterState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_filter_subuser);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        subuserFragment = (SubuserFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_subuser);

        // The fragment is configured only when the layout supplied it.
        if (subuserFragment != null) {
            subuserFragment.setListener(this);
            subuserFragment.setShowAllOption(true);
            subuserFragment.setShowNewOption(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        filterState = SessionFilter.fromPreferences();
        subuserFragment.setSelectedSubuser(filterState.getSubuser());
    }

    @Override
    public void onSubuserUpdated(final Subuser subuser) {

    }

    @Override
    public void onSubuserSelected(Subuser subuser) {
        // Writes through a fresh fromPreferences call rather than through filterState.
        SessionFilter.fromPreferences().setSubuser(subuser);
    }
}

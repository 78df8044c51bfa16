/*
 * Lets the user pick the bow setup used by the session filter. On each resume, the unique setups
 * from BowArsenal go to the embedded ArcheryBowSetupFragment along with the current filter
 * selection and its "all" option enabled, and this activity registers as its listener. Pausing
 * unregisters it. A selection is written to the filter and mirrored into the fragment's highlight.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.fragments.ArcheryBowSetupFragment;
import com.velrazo.croberts.mantis.heatmap.SessionFilter;
import com.velrazo.croberts.mantis.archerytrace.Bow;
import com.velrazo.croberts.mantis.archerytrace.BowArsenal;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class FilterBowSetupActivity extends AppCompatActivity implements ArcheryBowSetupFragment.BowSelectListener {

    private String tag = FilterBowSetupActivity.class.getSimpleName();
    private ArcheryBowSetupFragment bowsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_filter_bow_setup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        bowsFragment = (ArcheryBowSetupFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_bows);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the listener stops selections from reaching this activity while it is paused.
        bowsFragment.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        BowArsenal.getInstance();
        // Reloaded on every resume rather than once in onCreate, so the list reflects BowArsenal
        // each time the screen returns.
        final ArrayList<Bow> bows = BowArsenal.loadUniqueSetups();
        Logger.logInfo(tag, "bows " + bows.size() + " being past to fragment");

        // Set before setBows, which also receives the filter's current setup as the selection.
        bowsFragment.showAllBows = true;
        bowsFragment.setBows(bows, SessionFilter.fromPreferences().getBowSetup());
        bowsFragment.listener = this;
    }

    @Override
    public void onBowSelected(Bow bow) {
        // The filter is written first, then the highlight, so the stored setup and the shown one
        // match.
        SessionFilter.fromPreferences().setBowSetup(bow);
        bowsFragment.setSelectedBow(bow);
    }
}

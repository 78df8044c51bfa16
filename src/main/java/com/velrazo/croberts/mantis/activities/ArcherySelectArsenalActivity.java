/*
 * Lists the bows from BowArsenal in a fragment and saves the bow the user picks as the selected
 * setup in ArcherySettings. The fragment comes from the layout and is looked up in onCreate. On
 * each resume the activity hands it the current bows and selection and becomes its listener, and
 * on pause it stops listening, so picks are handled only while the screen is in the foreground.
 */
package com.velrazo.croberts.mantis.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.fragments.ArcheryBowSetupFragment;
import com.velrazo.croberts.mantis.archerytrace.ArcherySettings;
import com.velrazo.croberts.mantis.archerytrace.Bow;
import com.velrazo.croberts.mantis.archerytrace.BowArsenal;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class ArcherySelectArsenalActivity
        extends BaseActivity
        implements ArcheryBowSetupFragment.BowSelectListener {
    private ArcheryBowSetupFragment bowSetupFragment;
    private String tag = "ArcherySelectArsenalActivity";

    @Override
    public void onBowSelected(Bow bow) {
        ArcherySettings settings = ArcherySettings.getInstance();
        settings.setSelectedSetup(bow);
        bowSetupFragment.setSelectedBow(bow);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_archery_select_arsenal);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The fragment is declared in the layout, so it exists once setContentView has run.
        bowSetupFragment = (ArcheryBowSetupFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_bows);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the screen; super is still called.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared on pause and set again in onResume after the bows are loaded.
        bowSetupFragment.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        BowArsenal arsenal = BowArsenal.getInstance();
        ArrayList<Bow> bows = arsenal.getBows();

        Logger.logInfo(tag, "bows " + bows.size() + " being past to fragment");
        ArcherySettings settings = ArcherySettings.getInstance();
        Bow selectedBow = settings.getSelectedSetup();
        // The list and the selected bow are re-read on every resume, so bows edited elsewhere show
        // up.
        bowSetupFragment.setBows(bows, selectedBow);
        bowSetupFragment.listener = this;
    }
}

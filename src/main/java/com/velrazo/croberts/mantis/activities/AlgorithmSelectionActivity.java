/*
 * Lists the algorithms for one packet type, with the currently enabled algorithm moved to the top,
 * and opens an options screen for a chosen one. The packet type comes from a preference that the
 * options launch writes and onCreate reads and then clears, so coming back from options keeps the
 * type while a fresh launch falls back to the data controller's mode name. A two-tab toggle
 * between types H and E appears only when a device is connected and the debug settings report
 * pistol. The adapter's selection listener is attached only between onResume and onPause, and each
 * resume reloads the list.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.adapter.AlgorithmListAdapter;
import com.velrazo.croberts.mantis.adapter.TabAdapter;
import com.velrazo.croberts.mantis.algorithm.AlgorithmInfo;
import com.velrazo.croberts.mantis.algorithm.AlgorithmRepository;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.ble.BleDevice;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.util.AppPreferences;

import java.util.ArrayList;

/**
 * List of all algorithms and which one is currently enabled
 */

public class AlgorithmSelectionActivity extends BaseActivity implements AlgorithmListAdapter.SelectionListener {

    private RecyclerView algorithmView;
    private AlgorithmListAdapter algorithmAdapter = new AlgorithmListAdapter();

    // Draw and regular drills
    private RecyclerView packetTypeView;
    private TabAdapter packetTypeAdapter;
    private String packetType;

    /**
     * Reload the list of algorithms based on the current packet type selection
     */
    private void reloadAlgorithms() {
        // Get all algorithms with this packet type
        AlgorithmRepository algorithmRepository = AlgorithmRepository.getInstance();
        ArrayList<AlgorithmInfo> algorithms = AlgorithmRepository.getInstance().getAlgorithmsByType(packetType);

        // Prepend the enabled one
        AlgorithmInfo enabledAlgorithm = algorithmRepository.getAlgorithm(packetType);
        // Removing before inserting keeps the enabled entry from appearing twice, e.g. [A, B, C]
        // with B enabled becomes [A, C] and then [B, A, C]; if it was not in the list, remove
        // changes nothing and it is still placed first.
        algorithms.remove(enabledAlgorithm);
        algorithms.add(0, enabledAlgorithm);

        // The adapter gets the whole new list and is told everything changed, with no per-item
        // updates.
        algorithmAdapter.setAlgorithms(algorithms);
        algorithmAdapter.notifyDataSetChanged();
    }
    @Override
    public void openAlgorithmOptions(AlgorithmInfo algorithmInfo) {
        // Storing the type lets onCreate restore the same tab when this screen is built again; the
        // options screen learns which algorithm to open only from its code under the alg_code
        // extra.
        Log.i("chase", "Start algorithm options activity");
        // Save the packet type
        AppPreferences.putString("packet_type_options_selection", packetType);
        // Open the specified algorithm options
        Intent intent = new Intent(this, AlgorithmOptionsActivity.class);
        intent.putExtra("alg_code", algorithmInfo.code);
        startActivity(intent);
    }

    /**
     * Finishes only when the BLE device reports no connection; the algorithm passed in plays no
     * part in the decision.
     */
    @Override
    public void finishIfUnavailable(AlgorithmInfo algorithmInfo) {
        // Finish when no device is connected
        if (!BleDevice.getInstance().isConnected()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_algorithm_selection);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Get the currently selected packet type
        packetType = AppPreferences.getString("packet_type_options_selection", DataController.getInstance().getModeName());

        // Reset it (it will be reinserted if we open an algorithm options screen)
        AppPreferences.putString("packet_type_options_selection", null);

        // Draw and regular drills
        packetTypeView = findViewById(R.id.packet_type_toggle);

        // The toggle needs both a live connection and a pistol setting; otherwise it is hidden
        // with GONE and packetType stays as read from preferences above.
        if (BleDevice.getInstance().isConnected() && AppSettings.getDebugLog().isPistol()) {
            packetTypeView.setLayoutManager(new GridLayoutManager(this, 2));

            packetTypeAdapter = new TabAdapter();
            packetTypeAdapter.setTabCount(2);
            packetTypeAdapter.setListener(new TabAdapter.TabProvider() {
                @Override
                public String getTitle(int index) {
                    if (index == 1) {
                        return getString(R.string.holster_draw_analysis);
                    } else {
                        return getString(R.string.regular_drills);
                    }
                }

                @Override
                public Drawable getIcon(int index) {
                    return null;
                }

                @Override
                public Context getContext() {
                    return AlgorithmSelectionActivity.this;
                }

                @Override
                public void onTabSelected(int tabIndex) {
                    // Tab 1 selects type E and tab 0 type H; the list is reloaded before the tab
                    // is highlighted.
                    if (tabIndex == 1) {
                        packetType = "E";
                    } else {
                        packetType = "H";
                    }
                    reloadAlgorithms();
                    packetTypeAdapter.setSelectedTab(tabIndex);
                }
            });
            packetTypeView.setAdapter(packetTypeAdapter);
            // Initial tab: H maps to tab 0, and any other stored value, not only E, maps to tab 1.
            packetTypeAdapter.setSelectedTab(packetType.equals("H") ? 0 : 1);
        } else {
            packetTypeView.setVisibility(View.GONE);
        }

        // Draw and regular algorithms
        algorithmView = findViewById(R.id.list_algorithms);
        // A one-column grid, so the algorithms show as a single vertical list.
        algorithmView.setLayoutManager(new GridLayoutManager(this, 1));
        algorithmView.setAdapter(algorithmAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching while paused keeps adapter callbacks from reaching this activity when it is
        // not in front; onResume attaches it again.
        algorithmAdapter.setSelectionListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        algorithmAdapter.setSelectionListener(this);
        // Reloading on resume rather than only once picks up whatever algorithm the repository
        // reports as enabled after a return from the options screen.
        reloadAlgorithms();
    }
}

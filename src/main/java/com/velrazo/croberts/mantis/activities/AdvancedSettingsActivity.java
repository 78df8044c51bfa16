/*
 * Shows two on/off selectors, one for target trace and one for the clicker, each backed by the
 * shared ArcherySettings singleton. A tap on a segment writes the setting and then redraws that
 * selector from what the settings report, so the highlight follows stored state rather than the
 * raw tap. onResume runs the same sync for both selectors, which is how they get their first
 * highlight, since onCreate selects nothing. Two explain buttons open a dialog with a text for
 * each setting.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.adapter.DialogHelper;
import com.velrazo.croberts.mantis.adapter.SegmentedSelector;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.archerytrace.ArcherySettings;
import com.velrazo.croberts.mantis.util.Logger;

public class AdvancedSettingsActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView targetTraceView;
    private RecyclerView clickerView;

    private String logTag = "AdvancedSettingsActivity";

    private SegmentedSelector targetTraceAdapter;
    private SegmentedSelector clickerAdapter;

    /**
     * Maps the stored clicker flag onto the selector: segment 1 when enabled, segment 0 when not,
     * so a refresh only ever highlights one of the first two of the four segments.
     */
    private void refreshClickerToggle() {
        if (ArcherySettings.getInstance().isClickerEnabled()) {
            clickerAdapter.setSelectedSegment(1);
        } else {
            clickerAdapter.setSelectedSegment(0);
        }
    }

    /**
     * Reads the enabled flag, while the tap handler below writes the disabled flag, so tapping
     * segment 0 passes true there and this refresh then highlights whichever segment the enabled
     * reading selects.
     */
    private void refreshTraceToggle() {
        if (ArcherySettings.getInstance().isTargetTraceEnabled()) {
            targetTraceAdapter.setSelectedSegment(1);
        } else {
            targetTraceAdapter.setSelectedSegment(0);
        }
    }

    /**
     * Returns early while the activity is finishing, so no dialog is attached to a window that is
     * going away; otherwise shows the message with only a done button, the remaining arguments
     * left null.
     */
    private void showExplanation(String title, String message) {
        if (isFinishing()) {
            return;
        }
        DialogHelper.showDialog(getLayoutInflater(),
                this,
                title,
                message,
                null,
                getString(R.string.done),
                null,
                null);
    }

    @Override
    public void onClick(View v) {
        // Only the two explain buttons are routed here, and any other id does nothing. The target
        // trace text is shown with an empty title, the clicker text under a recurve-only title.
        switch (v.getId()) {
            case R.id.button_explain_target_trace:
                showExplanation("", getString(R.string.explain_target_in_trace));
                break;
            case R.id.button_explain_clicker:
                showExplanation(getString(R.string.recurve_only), getString(R.string.explain_clicker));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_advanced_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        targetTraceAdapter = new SegmentedSelector();
        // Four segments, titled by getTitle below: index 0 reads OFF and indexes 1 to 3 all read
        // ON.
        targetTraceAdapter.setSegmentCount(4);
        targetTraceAdapter.setSpanCount(2);
        targetTraceAdapter.setListener(new SegmentedSelector.SegmentListener() {
            @Override
            public String getTitle(int index) {
                if (index == 0) {
                    return getString(R.string.off).toUpperCase();
                } else {
                    return getString(R.string.on).toUpperCase();
                }
            }

            @Override
            public Drawable getIcon(int index) {
                return null;
            }

            @Override
            public Context getContext() {
                return AdvancedSettingsActivity.this;
            }

            @Override
            public void onSegmentSelected(int segment) {
                Logger.logInfo(logTag, "CLICKED");
                // Segment 0 disables trace and any other segment does not, e.g. tapping segment 3
                // stores false here and the refresh then shows segment 1 if the trace reads as
                // enabled.
                ArcherySettings.getInstance().setTargetTraceDisabled(segment == 0);
                refreshTraceToggle();
            }
        });
        clickerAdapter = new SegmentedSelector();
        clickerAdapter.setSegmentCount(4);
        clickerAdapter.setSpanCount(2);
        clickerAdapter.setListener(new SegmentedSelector.SegmentListener() {
            @Override
            public String getTitle(int index) {
                if (index == 0) {
                    return getString(R.string.off).toUpperCase();
                } else {
                    return getString(R.string.on).toUpperCase();
                }
            }

            @Override
            public Drawable getIcon(int index) {
                return null;
            }

            @Override
            public Context getContext() {
                return AdvancedSettingsActivity.this;
            }

            @Override
            public void onSegmentSelected(int segment) {
                // Index 0 is the only segment titled OFF, and every other index enables the
                // clicker. The selector is re-synced from settings right after.
                ArcherySettings.getInstance().setClickerEnabled(segment != 0);
                refreshClickerToggle();
            }
        });

        // Both buttons share the activity as their listener, and onClick tells them apart by view
        // id.
        findViewById(R.id.button_explain_target_trace).setOnClickListener(this);
        findViewById(R.id.button_explain_clicker).setOnClickListener(this);

        // Target trace toggle
        targetTraceView = findViewById(R.id.target_trace_settings);

        // Clicker toggle
        clickerView = findViewById(R.id.clicker_settings);
        // Two grid columns, matching the span count of 2 set on each selector above.
        clickerView.setLayoutManager(new GridLayoutManager(this, 2));
        clickerView.setAdapter(clickerAdapter);

        targetTraceView.setLayoutManager(new GridLayoutManager(this, 2));
        targetTraceView.setAdapter(targetTraceAdapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the screen, but the item is still passed to the superclass and its
        // result returned.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Syncing on every resume sets the initial highlight and picks up settings changed while
        // this screen was not in front.
        refreshTraceToggle();
        refreshClickerToggle();
    }
}

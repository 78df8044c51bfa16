/*
 * Edits the session filter through a bow-type selector, a handedness selector, a notes search
 * field, and links to the subuser and bow-setup pickers. The filter object is reloaded from
 * preferences in onResume, and refreshAll redraws every control from it, so changes made on the
 * picker screens show on return. Selector callbacks write into filterState and then redraw their
 * own selector from a fresh SessionFilter.fromPreferences read. The reset button is styled active
 * only when the filter reports multiple filters, and only then does a tap reset it.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.adapter.SegmentedSelector;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.BowFilter;
import com.velrazo.croberts.mantis.heatmap.SessionFilter;
import com.velrazo.croberts.mantis.archerytrace.Bow;
import com.velrazo.croberts.mantis.heatmap.subuser.Subuser;
import com.velrazo.croberts.mantis.util.AppPreferences;

public class FilterActivity extends BaseActivity implements View.OnClickListener {

    private EditText notesField;
    private TextView subuserLabel;
    private TextView resetButton;
    private TextView bowSetupLabel;

    private SegmentedSelector bowsAdapter, handsAdapter;
    private TextView notesSubtitle;
    private ImageView clearButton;

    /**
     * Assigned in onResume, not onCreate. The listeners set up in onCreate use it, so they rely on
     * onResume having run before any user input.
     */
    private BowFilter filterState;

    private void openBowSetup() {
        Intent intent = new Intent(this, FilterBowSetupActivity.class);
        startActivity(intent);
    }

    /**
     * Resets only when hasMultipleFilters is true; otherwise the tap does nothing, matching the
     * dimmed button style.
     */
    private void resetFilter() {
        if (filterState.hasMultipleFilters()) {
            filterState.reset();
            refreshAll();
        }
    }

    private void openSubusers() {
        Intent intent = new Intent(this, FilterSubusersActivity.class);
        startActivity(intent);
    }

    private void updateBowSetupLabel() {
        // A null setup means no setup filter, shown as the "show all" text in the dim colour; a
        // chosen setup is shown by its display name in the highlight colour.
        Bow bow = SessionFilter.fromPreferences().getBowSetup();
        if (bow == null) {
            bowSetupLabel.setTextColor(getResources().getColor(R.color.whiteSlight));
            bowSetupLabel.setText(R.string.show_all_bow_setups);

        } else {
            bowSetupLabel.setTextColor(getResources().getColor(R.color.mantisRed));
            bowSetupLabel.setText(bow.getDisplayName(this, true));
        }
    }

    private void updateBowsTab() {
        // Maps the stored gun type to a segment: 4 selects segment 0, 5 selects segment 1, and any
        // other value, including the 2 written by the "all" segment, selects segment 2.
        final int gunType = SessionFilter.fromPreferences().getGunType();
        if (gunType == 4) {
            bowsAdapter.selectSegment(0);

        } else if (gunType == 5) {
            bowsAdapter.selectSegment(1);

        } else {
            bowsAdapter.selectSegment(2);
        }
    }

    /**
     * Setting the notes text fires the watcher, which finds it equal to the stored note and skips
     * setNotes; updateNotesVisibility then draws the clear button and count directly.
     */
    private void refreshAll() {
        updateResetButton();
        notesField.setText(filterState.getSearchNote());
        updateNotesVisibility();

        updateBowsTab();
        updateHandsTab();
        updateSubuserLabel();
        updateBowSetupLabel();
    }

    private void setNotes(final String text) {
        filterState.setSearchNote(text);
        updateNotesVisibility();
    }

    private void updateNotesVisibility() {
        // An empty note hides the clear button and the match count. A non-empty note shows both
        // and formats countSessions() into num_matched_sessions, so the count is recomputed on
        // every note change.
        if (filterState.getSearchNote().isEmpty()) {
            clearButton.setVisibility(View.GONE);
            notesSubtitle.setVisibility(View.GONE);

        } else {
            clearButton.setVisibility(View.VISIBLE);
            notesSubtitle.setVisibility(View.VISIBLE);

            String message = String.format(getResources().getString(R.string.num_matched_sessions), filterState.countSessions());
            notesSubtitle.setText(message);
        }
    }

    private void updateResetButton() {
        final boolean hasMultipleFilters = filterState.hasMultipleFilters();
        if (hasMultipleFilters) {
            resetButton.setAlpha(1f);
            resetButton.setBackgroundColor(getResources().getColor(R.color.mantisRed));
        } else {
            resetButton.setAlpha(.5f);
            resetButton.setBackgroundColor(getResources().getColor(R.color.cellGray));
        }
    }

    private void updateHandsTab() {
        // Inverse of the hands selector's mapping: stored 2 selects segment 0, 1 selects segment
        // 1, and anything else (3 from "all") selects segment 2.
        final int handedness = SessionFilter.fromPreferences().getHandedness();

        if (handedness == 2) {
            handsAdapter.selectSegment(0);
        } else if (handedness == 1) {
            handsAdapter.selectSegment(1);
        } else {
            handsAdapter.selectSegment(2);
        }
    }

    private void updateSubuserLabel() {
        // Same rule as the bow-setup label: null shows the "show all" text, otherwise the
        // subuser's name in the highlight colour.
        final Subuser subuser = SessionFilter.fromPreferences().getSubuser();
        if (subuser == null) {
            subuserLabel.setTextColor(getResources().getColor(R.color.whiteSlight));
            subuserLabel.setText(R.string.show_all_users);

        } else {
            subuserLabel.setTextColor(getResources().getColor(R.color.mantisRed));
            subuserLabel.setText(subuser.getDisplayName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_filter);
        setTitle(R.string.filter_sessions);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Flag stored in preferences as soon as this screen is opened.
        AppPreferences.putBoolean("KNOWS_FILTER_ACTIVITY", true);

        bowsAdapter = new SegmentedSelector();
        // The label callback below gives positions 0 and 1 their own text and every other position
        // the "all" text.
        bowsAdapter.setSegmentCount(4);
        bowsAdapter.setColumns(3);
        bowsAdapter.setListener(new SegmentedSelector.SegmentListener() {
            @Override
            public String getLabel(int pos) {
                if (pos == 0) {
                    return getString(R.string.recurve);

                } else if (pos == 1) {
                    return getString(R.string.compound);
                }
                return getString(R.string.all);
            }

            @Override
            public Drawable getIcon(int pos) {
                return null;
            }

            @Override
            public Context getContext() {
                return FilterActivity.this;
            }

            @Override
            public void onSegmentSelected(int position) {
                // Segment 0 writes gun type 4, segment 1 writes 5, and any other segment writes 2;
                // updateBowsTab turns these back into segments 0, 1 and 2.
                final int gunType;
                if (position == 0) {
                    gunType = 4;

                } else if (position == 1) {
                    gunType = 5;

                } else {
                    gunType = 2;
                }

                // The value is written first, so the reset-button style and the redrawn tabs both
                // read it.
                filterState.setGunType(gunType);
                updateResetButton();

                updateBowsTab();
            }
        });

        handsAdapter = new SegmentedSelector();
        handsAdapter.setSegmentCount(1);
        handsAdapter.setColumns(3);
        handsAdapter.setListener(new SegmentedSelector.SegmentListener() {
            @Override
            public String getLabel(int pos) {
                if (pos == 0) {
                    return FilterActivity.this.getString(R.string.left);

                } else if (pos == 1) {
                    return FilterActivity.this.getString(R.string.right);

                } else {
                    return FilterActivity.this.getString(R.string.all);
                }
            }

            @Override
            public Drawable getIcon(int pos) {
                if (pos == 0) {
                    // Only the left and right segments carry icons; every other position gets
                    // null.
                    return ContextCompat.getDrawable(FilterActivity.this, R.drawable.hand_left_1);

                } else if (pos == 1) {
                    return ContextCompat.getDrawable(FilterActivity.this, R.drawable.hand_right_1);
                } else {
                    return null;
                }
            }

            @Override
            public Context getContext() {
                return FilterActivity.this;
            }

            @Override
            public void onSegmentSelected(int position) {
                // Position 0 writes 2, position 1 writes 1, and any other position keeps the
                // default 3.
                int handedness = 3;

                if (position == 0) {
                    handedness = 2;

                } else if (position == 1) {
                    handedness = 1;
                }

                filterState.setHandedness(handedness);
                updateResetButton();

                updateHandsTab();
            }
        });

        notesField = findViewById(R.id.notes_field);
        notesSubtitle = findViewById(R.id.notes_subtitle);
        clearButton = findViewById(R.id.clear_btn);
        subuserLabel = findViewById(R.id.button_subuser);
        resetButton = findViewById(R.id.button_reset);
        bowSetupLabel = findViewById(R.id.button_bow_setup);
        resetButton.setOnClickListener(this);

        RecyclerView list = findViewById(R.id.list_bows);
        RecyclerView hands = findViewById(R.id.list_hands);
        list.setLayoutManager(new GridLayoutManager(this, 3));
        hands.setLayoutManager(new GridLayoutManager(this, 3));
        list.setAdapter(bowsAdapter);
        hands.setAdapter(handsAdapter);

        notesField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateResetButton();
                
                if (notesField == null) {
                    return;
                }

                final String notesText = notesField.getText().toString();
                // Stores the note only when it differs, so a setText with the already-stored
                // value, as in refreshAll, neither stores it again nor recounts sessions.
                if (!filterState.getSearchNote().equals(notesText)) {
                    setNotes(notesField.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        bowSetupLabel.setOnClickListener(this);
        subuserLabel.setOnClickListener(this);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher, which stores the empty note. setNotes then
                // runs again with the same empty text, hiding the clear button and subtitle.
                notesField.setText("");
                setNotes(notesField.getText().toString());
            }
        });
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
        // Reloaded each time the screen returns, so edits made on the subuser or bow-setup screens
        // are picked up before redrawing.
        filterState = SessionFilter.fromPreferences();
        refreshAll();
    }

    @Override
    public void onClick(final View view) {
        // The reset button and both picker labels share this listener; the clear button has its
        // own.
        switch (view.getId()) {
            case R.id.button_reset:
                resetFilter();
                break;

            case R.id.button_subuser:
                openSubusers();
                break;

            case R.id.button_bow_setup:
                openBowSetup();
                break;
        }
    }
}

/*
 * Shows a grid of choices for one of three target settings (distance, target size, or target face)
 * and writes the tapped choice into the ArcherySettings singleton. Three tab buttons pick which
 * set of choices the loaders put into the shared items list, and the inner adapter reads that
 * list. After every tap, currentTarget is rebuilt from the settings and all rows are rebound, so
 * each cell can check itself against currentTarget to show whether it is selected. The grid width
 * is unknown until the first layout pass, so the first load waits for a layout listener; after
 * that, onResume reloads the distance tab.
 */
package com.velrazo.croberts.mantis.activities;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.customviews.archery.ArcheryTargetPreview;
import com.velrazo.croberts.mantis.archerytrace.ArcherySettings;
import com.velrazo.croberts.mantis.bow.target.TargetFace;
import com.velrazo.croberts.mantis.bow.target.TargetFactory;
import com.velrazo.croberts.mantis.util.DisplayUtil;

import java.util.ArrayList;

/** Lets the user pick the target face, the shooting distance and the target size */
public class ArcheryEditTargetActivity
        extends BaseActivity
        implements View.OnClickListener {
    /**
     * Tab buttons: the one whose choices are shown gets the cellGray background and the other two
     * become transparent.
     */
    private TextView distanceButton, sizeButton, targetButton;
    /**
     * Applied only to distance and size cells in bindMetric: the filled drawable marks the current
     * choice and the bordered one marks all the others.
     */
    private Drawable unselectedBackground, selectedBackground;

    /**
     * Width of metricsList in pixels; it stays 0 until the first global layout, and the column
     * counts are derived from it.
     */
    private int listWidth;
    private RecyclerView metricsList;
    private MetricAdapter adapter = new MetricAdapter();
    /**
     * Shared by all three loaders and the adapter: each loader clears the list, refills it, and
     * then notifies the adapter.
     */
    public ArrayList<MetricItem> items = new ArrayList<>();
    /**
     * Built from ArcherySettings in onResume and after every tap; the view holders compare each
     * row against it to decide which row is selected.
     */
    private TargetFace currentTarget;

    private void loadDistanceMetrics() {
        // Integer division into 110 dp cells, so the list must be at least 110 dp wide for one
        // column. For example, 1080 px at 3x density gives 110 dp = 330 px, and 1080 / 330 = 3
        // columns.
        int columnCount = listWidth / DisplayUtil.dpToPx(110.0F);
        metricsList.setLayoutManager(new GridLayoutManager(this, columnCount));

        //style
        sizeButton.setBackgroundColor(Color.TRANSPARENT);
        targetButton.setBackgroundColor(Color.TRANSPARENT);
        distanceButton.setBackgroundColor(getResources().getColor(R.color.cellGray));

        //data
        items.clear();
        ArrayList<Integer> distances = new ArrayList<>();
        // 0 is shown as the "unknown" string; the other values are metres, labelled with "m".
        distances.add(0);
        distances.add(10);
        distances.add(15);
        distances.add(18);
        distances.add(20);
        distances.add(25);
        distances.add(30);
        distances.add(35);
        distances.add(40);
        distances.add(45);
        distances.add(50);
        distances.add(55);
        distances.add(60);
        distances.add(70);
        distances.add(90);
        // Each item has isDistance set and no target, so getItemViewType gives the metric type and
        // a tap goes to setTargetDistance.
        for(int distance : distances) {
            MetricItem item = new MetricItem();
            item.isDistance = true;
            item.value = distance;
            items.add(item);
        }

        //update
        adapter.notifyDataSetChanged();
    }

    private void loadSizeMetrics() {
        // Same column rule as the distance grid.
        int columnCount = listWidth / DisplayUtil.dpToPx(110.0F);
        metricsList.setLayoutManager(new GridLayoutManager(this, columnCount));

        //data
        items.clear();

        //style
        sizeButton.setBackgroundColor(getResources().getColor(R.color.cellGray));
        targetButton.setBackgroundColor(Color.TRANSPARENT);
        distanceButton.setBackgroundColor(Color.TRANSPARENT);

        ArrayList<Integer> sizes = new ArrayList<>();
        // 0 means no size override and is shown as "unknown"; the other values are centimetres,
        // labelled with "cm".
        sizes.add(0);
        sizes.add(18);
        sizes.add(20);
        sizes.add(30);
        sizes.add(35);
        sizes.add(40);
        sizes.add(48);
        sizes.add(50);
        sizes.add(60);
        sizes.add(80);
        sizes.add(92);
        sizes.add(96);
        sizes.add(122);
        // isDistance stays false, so a tap on these cells calls setTargetSize.
        for(int size : sizes) {
            MetricItem item = new MetricItem();
            item.value = size;
            items.add(item);
        }

        //update
        adapter.notifyDataSetChanged();
    }

    private void loadTargetMetrics() {
        //format
        metricsList.setLayoutManager(new GridLayoutManager(this, 1));

        //data
        items.clear();

        //style
        sizeButton.setBackgroundColor(Color.TRANSPARENT);
        targetButton.setBackgroundColor(getResources().getColor(R.color.cellGray));
        distanceButton.setBackgroundColor(Color.TRANSPARENT);

        // Setting item.target is what makes getItemViewType pick the target row layout.
        for(TargetFace target : TargetFactory.getAll()) {
            MetricItem item = new MetricItem();
            item.target = target;
            items.add(item);
        }

        //update
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the tapped button's id; any other id does nothing.
        switch(view.getId()) {
            case R.id.button_distance: loadDistanceMetrics(); break;
            case R.id.button_size: loadSizeMetrics(); break;
            case R.id.button_target: loadTargetMetrics(); break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_archery_edit_target);

        unselectedBackground = ContextCompat.getDrawable(this, R.drawable.border_cellgray);
        selectedBackground = ContextCompat.getDrawable(this, R.drawable.fill_cellgray);

        // Assumes the theme supplies an action bar; the up arrow is handled in
        // onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        distanceButton = findViewById(R.id.button_distance);
        targetButton = findViewById(R.id.button_target);
        sizeButton = findViewById(R.id.button_size);

        distanceButton.setOnClickListener(this);
        targetButton.setOnClickListener(this);
        sizeButton.setOnClickListener(this);

        metricsList = findViewById(R.id.list_metrics);
        metricsList.setAdapter(adapter);
        // The list width is 0 in onCreate, so the first load waits for layout. The listener
        // removes itself so it runs only once, and it opens the distance tab by default.
        ViewTreeObserver viewTreeObserver = metricsList.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    metricsList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    listWidth = metricsList.getWidth();
                    loadDistanceMetrics();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the screen; super is still called and its result is returned.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on each resume so changes made elsewhere show up. The reload happens only once
        // the width is known; before that, the layout listener does the first load, always on the
        // distance tab.
        currentTarget = ArcherySettings.getInstance().buildTarget();

        if(listWidth > 0)
            loadDistanceMetrics();
    }

    /**
     * A row is either a target face (target set) or a number (value, with isDistance telling
     * distance from size).
     */
    private class MetricItem {
        public TargetFace target = null;
        public boolean isDistance = false;
        public int value = 0;
    }

    public class MetricAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View-type ids returned by getItemViewType and matched in onCreateViewHolder.
         */
        private int viewTypeTarget = 0;
        private int viewTypeMetric = 1;

        public class TargetViewHolder extends RecyclerView.ViewHolder {
            private ArcheryTargetPreview targetPreview;
            private View selectedMarker;
            private TextView valueLabel;

            public TargetViewHolder(View itemView) {
                super(itemView);

                targetPreview = itemView.findViewById(R.id.view_target);
                selectedMarker = itemView.findViewById(R.id.view_selected);
                valueLabel = itemView.findViewById(R.id.label_value);
            }

            public void bindTarget(final TargetFace target) {
                // A face counts as selected when its name matches the face built from the current
                // settings.
                boolean isSelected = currentTarget.matchesName(target.getName());

                //label
                valueLabel.setText(target.getName());

                //target preview
                targetPreview.setVisibility(View.VISIBLE);
                // The preview is set and reset on every bind because a recycled holder may still
                // hold another face.
                targetPreview.setTarget(target);
                targetPreview.resetRadius();

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Saves the face by name, rebuilds currentTarget, and rebinds every row so
                        // the marker moves to this row.
                        ArcherySettings.getInstance().setTargetType(target.getName());
                        currentTarget = ArcherySettings.getInstance().buildTarget();
                        adapter.notifyDataSetChanged();
                    }
                });

                // INVISIBLE rather than GONE, so the row keeps its layout whether or not it is
                // selected.
                if(isSelected)
                    selectedMarker.setVisibility(View.VISIBLE);
                else
                    selectedMarker.setVisibility(View.INVISIBLE);
            }
        }

        public class MetricViewHolder extends RecyclerView.ViewHolder {
            private TextView valueLabel;

            public MetricViewHolder(View itemView) {
                super(itemView);

                valueLabel = itemView.findViewById(R.id.label_value);
            }

            public void bindMetric(final MetricItem item) {
                // A 0 distance is selected when the target has no max score, and a 0 size when
                // there is no size override. Otherwise a distance matches getSpotScale and a size
                // matches the override width; for example, an override width of 40 selects the
                // "40cm" cell.
                boolean isSelected = false;
                valueLabel.setVisibility(View.VISIBLE);

                if(item.value == 0) {
                    valueLabel.setText(R.string.unknown);

                    if (item.isDistance)
                        isSelected = !currentTarget.hasMaxScore() && item.value == 0;
                    else
                        isSelected = !currentTarget.hasSizeOverride();
                } else {
                    if(item.isDistance) {
                        isSelected = currentTarget.hasMaxScore() && currentTarget.getSpotScale() == item.value;
                        valueLabel.setText(item.value + "m");
                    } else {
                        isSelected = currentTarget.hasSizeOverride() && currentTarget.getSizeOverride().width == item.value;
                        valueLabel.setText(item.value + "cm");
                    }
                }

                if(item.isDistance) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Stored as value × 100, so 18 m becomes 1800 and the 0 "unknown"
                            // choice stores 0.
                            ArcherySettings.getInstance().setTargetDistance(item.value * 100);
                            currentTarget = ArcherySettings.getInstance().buildTarget();
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The size is passed through unchanged, for example 122.
                            ArcherySettings.getInstance().setTargetSize(item.value);
                            currentTarget = ArcherySettings.getInstance().buildTarget();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                // Both branches set a background because recycled cells keep the previous one.
                if(isSelected)
                    itemView.setBackground(selectedBackground);
                else
                    itemView.setBackground(unselectedBackground);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A non-null target means a target row; anything else uses the metric layout.
            boolean isTarget = items.get(position).target != null;
            if(isTarget)
                return viewTypeTarget;
            else
                return viewTypeMetric;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast relies on onCreateViewHolder having built the holder class that matches the
            // same view type.
            if(getItemViewType(position) == viewTypeTarget) {
                ((TargetViewHolder)holder).bindTarget(items.get(position).target);
            } else {
                ((MetricViewHolder)holder).bindMetric(items.get(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Target rows and metric cells use separate layouts, inflated unattached so the grid
            // sets their layout params.
            if(viewType == viewTypeTarget) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archery_target, parent, false);
                return new TargetViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archery_metric, parent, false);
                return new MetricViewHolder(view);
            }
        }
    }
}

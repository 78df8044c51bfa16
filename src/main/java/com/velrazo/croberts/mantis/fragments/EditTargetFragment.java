/*
 * Edits one target of a session: two sliders set its distance in centimetres or yards, a
 * horizontal list picks which shot the placement view shows, and a grid picks the target face.
 * setTarget must run after onCreateView, because it drives the sliders, the placement view and the
 * shot adapter, and it needs a non-null session. Each slider move goes through updateDistance,
 * which writes straight into the current target. Submit checks that the distance is above zero,
 * then hands the target to the session through ReviewSession.updateTarget and broadcasts the
 * change and a refresh through ListenerHub.
 */
package com.velrazo.croberts.mantis.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.adapter.DialogHelper;
import com.velrazo.croberts.mantis.adapter.ShotCountAdapter;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.customviews.ShotPlacementView;
import com.velrazo.croberts.mantis.heatmap.ListenerHub;
import com.velrazo.croberts.mantis.heatmap.ReviewSession;
import com.velrazo.croberts.mantis.heatmap.Recordable;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.heatmap.Target;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.IdGenerator;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Acts as the click listener for its own buttons through the inherited onClick, and as the
 * listener for both the shot list adapter and the placement view.
 */
public class EditTargetFragment extends ShotFeedbackFragment implements ShotCountAdapter.ShotCountListener, ShotPlacementView.ShotPlacementListener {


    private String TAG = "EditTargetFragment";

    public boolean hasChanges;

    private SeekBar     bigSlider;
    private SeekBar     smallSlider;
    private ShotCountAdapter shotAdapter;
    private TextView yardsButton;
    private RecyclerView           metricsList;
    private TextView               distanceLabel;
    private RecyclerView           shotsList;
    private ShotPlacementView      placementView;
    private TextView               metersButton;

    private Drawable    borderDrawable;
    private Drawable    fillDrawable;

    private View placementContainer;
    private View addContainerView;

    /**
     * One entry per non-hidden target, rebuilt in every onCreateView; MetricsAdapter reads this
     * list directly for its count and rows.
     */
    public ArrayList<TargetEntry> entries = new ArrayList<>();
    /**
     * Created with the fragment so onCreateView can attach it without first building it.
     */
    private MetricsAdapter       metricsAdapter = new MetricsAdapter();

    /**
     * Starts as a fresh Target so slider callbacks have something to write into before setTarget
     * runs; setTarget and a tap in the target grid both replace it.
     */
    public Target target = Target.createNew();
    /**
     * Stays null until setTarget; bindShot skips its view updates while it is null.
     */
    private Session session = null;

    /**
     * Set true only when setTarget receives null, and then passed as the animate flag for the unit
     * switch.
     */
    boolean isNewTarget = false;

    /**
     * Pairs a Target with the selected flag it had when the picker rows were built; the grid's
     * highlight row follows this copy, not later changes on the Target.
     */
    private class TargetEntry {
        public Target target = null;
        public boolean selected = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_edit_target, container, false);

        // Hidden targets are left out of the picker, and each entry copies the target's selected
        // flag only at this point. A new view starts the rows again.
        entries.clear();
        for (Target t : Target.getAll()) {
            if (!t.hidden) {
                TargetEntry e = new TargetEntry();
                e.target = t;
                e.selected = t.selected;
                entries.add(e);
            }
        }

        shotAdapter = new ShotCountAdapter(getContext());
        shotAdapter.setListener(this);

        metersButton        = v.findViewById(R.id.button_meters);
        yardsButton         = v.findViewById(R.id.button_yards);
        shotsList           = v.findViewById(R.id.list_shots);
        // Shots are laid out in one horizontal row.
        shotsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        shotsList.setAdapter(shotAdapter);
        placementView        = v.findViewById(R.id.view_placement);
        placementContainer   = v.findViewById(R.id.view_placement_container);
        placementView.listener = this;
        addContainerView    = v.findViewById(R.id.view_add_container);
        bigSlider           = v.findViewById(R.id.slider_big);
        smallSlider         = v.findViewById(R.id.slider_small);
        distanceLabel       = v.findViewById(R.id.label_distance);

        v.findViewById(R.id.button_explain).setOnClickListener(this);

        // Both sliders call updateDistance on every change, including the setProgress calls made
        // by showMetersDistance and showYardsDistance, so the stored distance follows the sliders
        // at all times.
        bigSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateDistance();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        smallSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateDistance();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        v.findViewById(R.id.button_submit).setOnClickListener(this);
        v.findViewById(R.id.button_cancel).setOnClickListener(this);

        metersButton.setOnClickListener(this);
        yardsButton.setOnClickListener(this);

        // Loaded once here and shared by every grid cell as its background.
        borderDrawable = ContextCompat.getDrawable(getContext(), R.drawable.border_cellgray);
        fillDrawable = ContextCompat.getDrawable(getContext(), R.drawable.fill_mantisred);

        metricsList = v.findViewById(R.id.list_metrics);
        // The grid gets its layout manager only from updateGridColumns, and a RecyclerView without
        // one lays out no rows.
        metricsList.setAdapter(metricsAdapter);

        return v;
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first, then this method handles the ids it knows.
        super.onClick(v);

        int id = v.getId();

        if (id == R.id.button_submit) {
            // Nothing is saved when the distance is zero or below; validateDistance shows the
            // toast.
            if (validateDistance()) {
                saveTarget();
                ListenerHub.getInstance().notifyRefresh();
            }
        }

        else if (id == R.id.button_cancel) {
            // Cancel skips updateTarget and notifyObjectChanged, but slider moves have already
            // been written to the in-memory target.
            ListenerHub.getInstance().notifyRefresh();
        }

        else if (id == R.id.button_meters) {
            // The stored preference is only read back by setTarget when it creates a new target.
            AppPreferences.putString("DISTANCE_TYPE", "cm");
            showMetersDistance(true);
        }

        else if (id == R.id.button_yards) {
            AppPreferences.putString("DISTANCE_TYPE", "yards");
            showYardsDistance(true);
        }

        else if (id == R.id.button_explain) {
            showHelp();
        }
    }

    public void showHelp() {
        DialogHelper.showDialog(
                getLayoutInflater(),
                getContext(),
                "Select either a shot or your hold at the bottom.  Drag across the target to place them.  If the shot is underlined, that means it was placed with the selected target.  Group size is automatically calculated",
                null,
                null,
                "Okay",
                null,
                null
        );
    }

    /**
     * Returns false when the stored distance is zero or below, for example with the big slider at
     * progress 0 to 9 and the small slider at 0 to 4, which both round down to 0.
     */
    public boolean validateDistance() {
        if (target.getDistance() <= 0) {
            DisplayUtil.showToast("Please select a distance");
            return false;
        }
        return true;
    }

    /**
     * updateDistance runs first so the stored distance matches the sliders even if no slider
     * callback fired. The cast requires the session given to setTarget to be a ReviewSession.
     */
    public void saveTarget() {
        updateDistance();
        Logger.logInfo(TAG, "saveTarget");

        ((ReviewSession)session).updateTarget(target);
        ListenerHub.getInstance().notifyObjectChanged(target);

    }

    public void enablePlacement() {
        placementView.placementEnabled = true;
        // refresh redraws the placement view so the new flag takes effect.
        placementView.refresh();
    }

    public void disablePlacement() {
        placementView.placementEnabled = false;
        placementView.refresh();
    }

    /**
     * Integer division snaps each slider to steps: big progress 37 gives 37 / 10 = 3, so 300;
     * small progress 47 gives 47 / 5 = 9, so 45. The distance is then 345, stored as 34500 for a
     * cm target and as 345 for a yards target.
     */
    public void updateDistance() {

        int bigAmount = (bigSlider.getProgress() / 10 ) * 100;
        int smallAmount = (smallSlider.getProgress() / 5 ) * 5;

        // The small slider adds at most 95
        if (smallAmount > 95) {
            smallAmount = 95;
        }

        int distance = bigAmount + smallAmount;

        // The label shows the unscaled number, not the stored value.
        distanceLabel.setText("" + distance);

        Logger.logInfo(TAG, "Setting distance: " + distance);
        target.setDistance(target.getUnit().equals("cm") ? distance * 100 : distance);
    }

    /**
     * The shown number is read before the unit changes, so it stays the same under the new unit:
     * 345 yards becomes 345 under cm, stored as 34500. Setting the small slider first triggers
     * updateDistance with the old big position. The final updateDistance call covers the case
     * where neither progress changed and no listener fired.
     */
    public void showMetersDistance(boolean animate) {
        // The shown distance: a cm target stores it times 100.
        float shown = target.getUnit().equals("cm") ? target.getDistance() / 100f : target.getDistance();
        // The unit is switched before the sliders move, so each updateDistance triggered below
        // scales by the new unit.
        target.setDistanceType("cm", animate);
        // Splits the shown distance back into slider positions before recomputing.
        int smallNumber = ((int)shown % 100);
        int bigNumber = ((int)(shown / 100f)) * 10;
        Logger.logInfo(TAG, target.getDistance() + " is the distance: " + smallNumber + " " + bigNumber);
        // The active unit's button gets the gray background and the other is cleared.
        metersButton.setBackgroundColor(getResources().getColor(R.color.cellGray));
        yardsButton.setBackgroundColor(0);
        smallSlider.setProgress(smallNumber);
        bigSlider.setProgress(bigNumber);
        updateDistance();
    }

    /**
     * Same steps as showMetersDistance with the unit set to yards and the button highlight
     * reversed.
     */
    public void showYardsDistance(boolean animate) {
        float shown = target.getUnit().equals("cm") ? target.getDistance() / 100f : target.getDistance();
        target.setDistanceType("yards", animate);
        // A shown 345 gives small 345 % 100 = 45 and big (int)(3.45) * 10 = 30, which
        // updateDistance turns back into 300 + 45.
        int smallNumber = ((int)shown % 100);
        int bigNumber = ((int)(shown / 100f)) * 10;
        Logger.logInfo(TAG, target.getDistance() + " is the distance: " + smallNumber + " " + bigNumber);
        metersButton.setBackgroundColor(0);
        yardsButton.setBackgroundColor(getResources().getColor(R.color.cellGray));
        smallSlider.setProgress(smallNumber);
        bigSlider.setProgress(bigNumber);
        updateDistance();
    }

    /**
     * The unit comes from the saved preference for a new target (null argument) and from the
     * target itself otherwise. The session must not be null, since its shot list is read below.
     */
    public void setTarget(Target target, Session session) {
        String distanceType = AppPreferences.getString("DISTANCE_TYPE", "cm");
        int adapterIndex = 0;


        // A new target shows the add container in place of the placement area.
        if (target == null) {
            target = Target.createNew();
            Logger.logInfo(TAG, "New Target");
            isNewTarget = true;
            addContainerView.setVisibility(View.VISIBLE);
            placementContainer.setVisibility(View.GONE);
        }
        else {
            Logger.logInfo(TAG, "Old Target");
            distanceType = target.getUnit();
            addContainerView.setVisibility(View.GONE);
            placementContainer.setVisibility(View.VISIBLE);
        }

        this.target = target;
        this.session = session;

        Logger.logInfo(TAG, "distance_type: " + distanceType);

        // The unit switch is animated only for a new target.
        if (distanceType.equals("cm")) {
            showMetersDistance(isNewTarget);
        }
        else {
            showYardsDistance(isNewTarget);
        }

        placementView.bind(target, session, true);
        Recordable recordable = target.getShot();

        // The index of the target's own shot is used, or the last shot if it is not in the
        // session; -1 survives only when the session has no shots.
        int selectedIndex = session.getShots().indexOf(recordable);

        if (selectedIndex == -1) {
            selectedIndex = session.getShots().size() - 1;
        }

        // With no shots, placement is turned on and the adapter selects position 0. Otherwise the
        // adapter position is the list index plus one, the same offset bindShot uses: with three
        // shots and no match, index 2 gives position 3.
        if (selectedIndex == -1) {
            enablePlacement();
        }
        else {
            disablePlacement();
            adapterIndex = selectedIndex + 1;
        }

        shotAdapter.setSelectedIndex(adapterIndex);
        // The adapter is given this target's guid before the shot list is handed over and redrawn.
        shotAdapter.targetGuid = target.guid;
        shotAdapter.setShots(session.getShots());
        shotAdapter.notifyDataSetChanged();
    }

    @Override
    protected void bindShot(final Shot shot, boolean exact) {


        // A shot with no "guid" gets a generated one before any view update; a rebind keeps it.
        String guid = shot.extras.optString("guid");

        try {
            if (guid.isEmpty()) {
                shot.extras.put("guid", IdGenerator.nextId());
            }
        } catch (JSONException e) {
            Logger.logError(TAG, "" + e, e);
        }

        Activity a = getActivity();

        // With no activity or no session the guid is still assigned, but the views are not
        // touched.
        if (a == null || session == null) {
            return;
        }

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                placementView.setShot((Recordable) shot);
                placementView.refresh();

                // A shot missing from the session gives indexOf -1, so position 0 is selected.
                shotAdapter.setSelectedIndex(session.getShots().indexOf(shot) + 1);
                shotAdapter.setShots(session.getShots());
                shotAdapter.notifyDataSetChanged();

            }
        });
    }

    @Override
    public void onShotSelected(Shot shot) {

        if (shot == null) {
            enablePlacement();
        }
        else {
            disablePlacement();
        }

        placementView.setShot((Recordable) shot);
        placementView.refresh();
    }

    @Override
    public void onShotDeleted(Recordable recordable) {
        // Rebinds the shot rows with this target's guid after a deletion.
        shotAdapter.targetGuid = target.guid;
        shotAdapter.notifyDataSetChanged();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK - Resizing
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public void updateGridColumns(int width) {
        int columnWidth = DisplayUtil.dpToPx(110.0F);
        int columns = width / columnWidth;


        // GridLayoutManager rejects a span below 1, so narrow widths still get one column.
        if (columns < 1) {
            columns = 1;
        }

        metricsList.setLayoutManager(new GridLayoutManager(getContext(), columns));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // MARK - Adapters
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public class MetricsAdapter extends RecyclerView.Adapter<MetricsAdapter.MetricViewHolder> {

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public void onBindViewHolder(MetricViewHolder holder, int position) {
            holder.bind(entries.get(position));
        }

        @Override
        public MetricViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_archery_metric, parent, false);
            return new MetricViewHolder(v);
        }


        public class MetricViewHolder extends RecyclerView.ViewHolder {

            private TextView valueLabel;
            private ImageView targetImage;
            private View     backgroundView;

            public MetricViewHolder(View v) {
                super(v);
                valueLabel = v.findViewById(R.id.label_value);
                targetImage = v.findViewById(R.id.view_target);
                backgroundView = v.findViewById(R.id.view_background);
            }

            public void bind(final TargetEntry entry) {

                // Targets are matched by icon resource, so every entry sharing the current
                // target's icon gets the filled background.
                boolean targetEquals = entry.target.iconRes == target.iconRes;
                targetImage.setVisibility(View.VISIBLE);
                valueLabel.setVisibility(View.GONE);

                // The background view follows the selected flag copied in onCreateView, not the
                // current target.
                if (entry.selected) {
                    backgroundView.setVisibility(View.VISIBLE);
                }
                else {
                    backgroundView.setVisibility(View.GONE);
                }

                targetImage.setImageDrawable(ContextCompat.getDrawable(getContext(), entry.target.iconRes));
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The fragment's target now points at this entry's Target object, so later
                        // distance writes and saveTarget act on it. notifyDataSetChanged rebinds
                        // every cell so the fill moves to the new match.
                        target = entry.target;
                        notifyDataSetChanged();
                    }
                });

                if (targetEquals) {
                    itemView.setBackground(fillDrawable);
                }
                else {
                    itemView.setBackground(borderDrawable);
                }
            }


        }
    }



}

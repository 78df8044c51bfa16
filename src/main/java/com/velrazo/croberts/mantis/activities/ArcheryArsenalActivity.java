/*
 * Lets the user edit one bow setup and save it to the arsenal. onCreate takes the bow from
 * BowArsenal.selectedBow, clears that static field and works on a JSON copy. onResume registers
 * the activity as the copy's change listener, syncs the metric switch and rebuilds the row list.
 * The RecyclerView adapter draws rows of three kinds: a bow type header, a single-value spec field
 * and a stabilizer length and weight pair. The text watchers write parsed input straight into the
 * copy, and the save button validates it, updates the arsenal and closes the screen.
 */
package com.velrazo.croberts.mantis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.archerytrace.ArcherySettings;
import com.velrazo.croberts.mantis.archerytrace.Bow;
import com.velrazo.croberts.mantis.archerytrace.BowArsenal;
import com.velrazo.croberts.mantis.archerytrace.BowSpec;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

/**
 * Acts both as the listener for changes on the edited bow and as the click listener, though only
 * the save button is routed here.
 */
public class ArcheryArsenalActivity extends BaseActivity implements Bow.BowChangeListener, View.OnClickListener{

    private String logTag = "ArcheryArsenalActivity";
    /**
     * Rows shown by the adapter, in display order. The adapter reads this list directly, so every
     * change to it must be followed by a notify call.
     */
    private ArrayList<RowItem> rows = new ArrayList<>();

    private Switch metricSwitch;

    /**
     * Created with the activity and attached to the list in onCreate; it reads rows and setup from
     * the enclosing activity.
     */
    private ArsenalAdapter adapter = new ArsenalAdapter();
    /**
     * Working copy being edited, null until onCreate reads the selection. The view holders write
     * typed values into its fields.
     */
    public Bow setup = null;
    /**
     * The arsenal's bow the copy was made from; its key is compared with the copy's key at save
     * time.
     */
    private Bow original;

    /**
     * Read from the is_new extra. When true, a bow type header row leads the list and shifts every
     * later row down by one.
     */
    private boolean isNew = false;

    /**
     * Keeps the compound-only rows in step with the bow type. Type 5 adds them with one full
     * refresh; any other type removes them with a notification per removed row. Runs at the end of
     * buildRows and whenever the copy reports a change.
     */
    @Override
    public void onBowChanged() {
        // 5 = compound bow type
        if (setup != null && setup.getBowType() == 5){
            Logger.logInfo(logTag, "Compound setup");
            addCompoundRows(false);
        }else{
            Logger.logInfo(logTag, "Recurve setup");
            removeCompoundRows(true);
        }
    }

    /**
     * A validation error blocks the save: it is shown as a toast and the screen stays open. On
     * success the copy is added to the arsenal, becomes the selected setup, and the activity
     * closes.
     */
    private void saveSetup(){
        Logger.logInfo(logTag, "onSavePressed");
        String error = setup.getValidationError(this);
        if (error != null) {
            DisplayUtil.showToast(error);
        }else{
            //Save setup
            if (!isNew && !original.getKey().equals(setup.getKey())) {
                BowArsenal.getInstance().removeByMakeModel(original);
            }
            BowArsenal.getInstance().addBow(setup);
            ArcherySettings.getInstance().setSelectedSetup(setup);
            finish();
        }
    }

    /**
     * Rebuilds the list from scratch: an optional header, three text specs, then four
     * stabilizer-type rows, giving 7 rows, or 8 with the header. onBowChanged then adds the
     * compound rows when the type is 5.
     */
    private void buildRows(){
        // Cleared first so that repeated onResume calls do not stack duplicate rows.
        rows.clear();

        if (isNew) {
            RowItem headerItem = new RowItem();
            headerItem.isHeader = true;
            rows.add(headerItem);
        }

        RowItem nameRow = new RowItem();
        nameRow.specKey = "NAME";
        rows.add(nameRow);

        RowItem makeRow = new RowItem();
        makeRow.specKey = "MAKE";
        rows.add(makeRow);

        RowItem modelRow = new RowItem();
        modelRow.specKey = "MODEL";
        rows.add(modelRow);

        // Stabilizer rows keep specKey at its default of NONE, so the adapter gives them the
        // stabilizer layout. BASE is bound to the bow's draw spec.
        RowItem basePostRow = new RowItem();
        basePostRow.stabilizerKey = "BASE";
        rows.add(basePostRow);

        RowItem frontPostRow = new RowItem();
        frontPostRow.stabilizerKey = "FRONT";
        setup.frontStabilizer.isSet();
        rows.add(frontPostRow);

        RowItem rearLeftPostRow = new RowItem();
        rearLeftPostRow.stabilizerKey = "REAR_LEFT";
        setup.rearLeftStabilizer.isSet();
        rows.add(rearLeftPostRow);

        RowItem rearRightPostRow = new RowItem();
        rearRightPostRow.stabilizerKey = "REAR_RIGHT";
        setup.rearRightStabilizer.isSet();
        rows.add(rearRightPostRow);

        // Adds or removes the compound rows for the current type; on a freshly built list, removal
        // finds nothing to remove.
        onBowChanged();
    }

    /**
     * Inserts the three compound rows after MODEL unless they are already present, which is
     * detected by the D_LOOP_LENGTH key. With notify true each insert is announced as it happens;
     * with notify false one full refresh follows instead.
     */
    public void addCompoundRows(boolean notify){

        for (RowItem item : rows){
            if (item.specKey != null && item.specKey.equals("D_LOOP_LENGTH")){
                return; //already set
            }
        }

        //Insert rows
        RowItem peepHeightRow = new RowItem();
        peepHeightRow.specKey = "PEEP_HEIGHT";
        // Each of the three rows is inserted right after MODEL (index 4 with the header row, 3
        // without), so each pushes the one before it down. The final order is D_LOOP_LENGTH,
        // HOLING_WEIGHT, PEEP_HEIGHT.
        int at = isNew ? 4 : 3;
        rows.add(at, peepHeightRow);
        if (notify) {
            adapter.notifyItemInserted(at);
        }

        RowItem holdingWeightRow = new RowItem();
        holdingWeightRow.specKey = "HOLING_WEIGHT";
        rows.add(at, holdingWeightRow);
        if (notify) {
            adapter.notifyItemInserted(at);
        }

        RowItem dLoopLengthRow = new RowItem();
        dLoopLengthRow.specKey = "D_LOOP_LENGTH";
        rows.add(at, dLoopLengthRow);
        if (notify) {
            adapter.notifyItemInserted(at);
        }

        // Without per-item notifications the adapter would not learn of the three new rows, so the
        // whole list is refreshed once.
        if (!notify) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes each row whose key is one of the three compound specs and announces each removal at
     * its own position.
     */
    public void removeCompoundRows(boolean notify){
        for (int i = 0; i < rows.size(); i++){
            RowItem item = rows.get(i);
            if (item.specKey != null && (item.specKey.equals("D_LOOP_LENGTH") || item.specKey.equals("HOLING_WEIGHT") ||
                    item.specKey.equals("PEEP_HEIGHT"))){
                // Removing a row shifts the later rows up, so the index is stepped back to check
                // the row that moved into slot i. Example: with MODEL, D_LOOP_LENGTH,
                // HOLING_WEIGHT at 3, 4, 5, removing index 4 moves HOLING_WEIGHT to 4, which the
                // next pass checks.
                rows.remove(i);
                adapter.notifyItemRemoved(i);
                i--; //decrease index to compensate
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the save button is given this listener, in onCreate.
        switch (v.getId()) {
            case R.id.button_save:
                saveSetup();
                break;
        }
    }

    /**
     * Reads the flag and the selection, copies the bow, and wires the switch and the save button.
     * The rows are built later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_archery_arsenal);

        //Set up back button on action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RecyclerView listView = findViewById(R.id.list_specs);
        // A grid with a span of one lays the rows out as a single vertical list.
        listView.setLayoutManager(new GridLayoutManager(this, 1));
        listView.setAdapter(adapter);

        Intent intent = getIntent();
        if (intent != null){
            // When the extra is absent, the screen edits an existing bow.
            isNew = intent.getBooleanExtra("is_new", false);
        }

        // The bow to edit arrives through a static field rather than through the intent.
        setup = BowArsenal.selectedBow;

        // Without a selection there is nothing to edit. Returning here keeps the rest of onCreate
        // from touching a null bow.
        if (setup == null){
            finish();
            return;
        }
        // The setup is edited as a copy; saving puts it in the place of the arsenal's bow.
        original = setup;
        setup = Bow.fromJson(original.toJson());

        // Cleared after reading, so each selection is used by one opening of the screen.
        BowArsenal.selectedBow = null;

        metricSwitch = findViewById(R.id.switch_metric);
        metricSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Stores the choice both as the global preference and on the copy, then refreshes
                // every row so the unit labels are redrawn.
                ArcherySettings.getInstance().setMetricBow(isChecked);
                setup.setMetric(isChecked);
                adapter.notifyDataSetChanged();
            }
        });

        View saveBtn = findViewById(R.id.button_save);
        saveBtn.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow only closes the screen. Edits are written to the arsenal only by saveSetup,
        // so anything not saved stays out of it.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity with the copy so that it can call onBowChanged.
        setup.changeListener = this;

        if (isNew){
            // A new bow takes the global metric preference, while an existing bow keeps its own
            // setting.
            setup.setMetric(ArcherySettings.getInstance().isMetricBow());
        }
        // If this changes the switch state, its listener fires, which also writes the bow's unit
        // choice to the global preference and refreshes the list.
        metricSwitch.setChecked(setup.isMetric());
        // Rows are rebuilt on every resume, after the listener and the units are in place, because
        // binding reads the unit labels from the copy.
        buildRows();
    }

    /**
     * One list entry, marked by a header flag, a stabilizer key or a spec key; the adapter picks
     * the view type from these fields.
     */
    private class RowItem{
        public boolean isHeader = false;
        public String stabilizerKey = null;
        public String specKey = "NONE"; //"NONE" for header and stabilizer rows
    }

    /**
     * Maps rows to three view types, 1 for the header, 2 for a spec field and 3 for a stabilizer
     * pair. The holders read from and write to the activity's setup directly.
     */
    public class ArsenalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The header flag is checked first. Any spec key other than NONE is then a spec row,
            // and everything else, including a null key, gets the stabilizer type.
            RowItem row = rows.get(position);
            if (row.isHeader){
                return 1;
            }else if(row.specKey != null && !row.specKey.equals("NONE")){
                return 2; //generic spec
            }
            return 3; //stabilizer
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The type is recomputed from the row, so each cast below matches the holder that
            // onCreateViewHolder made for that type.
            int viewType = getItemViewType(position);
            RowItem row = rows.get(position);
            if (viewType == 1){
                ((BowTypeViewHolder)viewHolder).bind();
            }else if(viewType == 2){
                String specKey = row.specKey;
                ((SpecViewHolder)viewHolder).bind(specKey);
            }else if(viewType == 3){
                ((StabilizerViewHolder)viewHolder).bind(row);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (viewType == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_arsenal_bow_type, parent, false);
                return new BowTypeViewHolder(view);
            }else if (viewType == 2) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_arsenal_spec, parent, false);
                return new SpecViewHolder(view);
            }else{
                //stabilizer row
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_arsenal_stabilizer, parent, false);
                return new StabilizerViewHolder(view);
            }
        }

        /**
         * Shows one labelled value field. A recycled holder is rebound to whichever spec key its
         * new position has.
         */
        public class SpecViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private TextView unitView;
            private EditText valueInput;
            /**
             * Kept so the previous watcher can be detached on rebind; otherwise typing would also
             * write into the spec the holder showed before.
             */
            private TextWatcher watcher;

            public SpecViewHolder(@NonNull View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.label_title);
                unitView = itemView.findViewById(R.id.label_unit);
                valueInput = itemView.findViewById(R.id.input_value1);

            }

            public void bind(final String specKey){
                // Detached before setText below, so filling in the field does not fire the old
                // watcher. The new watcher is attached only after the text is set.
                valueInput.removeTextChangedListener(watcher);
                // Decimal number input is the default; the three text specs switch it to plain
                // text.
                valueInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                Logger.logInfo(logTag, "spec: " + specKey);

                String valueText = "";
                unitView.setVisibility(View.GONE);
                switch (specKey){
                    case "NAME":
                        valueInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        titleView.setText(R.string.name);
                        valueText = setup.name;
                        break;
                    case "MAKE":
                        valueInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        titleView.setText(R.string.make);
                        valueText = setup.make;
                        break;
                    case "MODEL":
                        valueInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        titleView.setText(R.string.model);
                        valueText = setup.model + "";
                        break;
                    case "HOLING_WEIGHT":
                        unitView.setVisibility(View.VISIBLE);
                        // Holding weight uses the label for the default unit index, while peep
                        // height and loop length use the label for the metric index.
                        unitView.setText(setup.getUnitLabel(Bow.defaultUnitIndex));
                        titleView.setText(R.string.holding_weight);
                        valueText = setup.holdingWeight + "";
                        break;
                    case "PEEP_HEIGHT":
                        unitView.setVisibility(View.VISIBLE);
                        unitView.setText(setup.getUnitLabel(Bow.unitIndexMetric));
                        titleView.setText(R.string.peep_height);
                        valueText = setup.peepHeight + "";
                        break;
                    case "D_LOOP_LENGTH":
                        unitView.setVisibility(View.VISIBLE);
                        unitView.setText(setup.getUnitLabel(Bow.unitIndexMetric));
                        titleView.setText(R.string.d_loop_length);
                        valueText = setup.loopLength + "";
                        break;
                }

                // A zero number prints as "0.0", so zero is treated as unset and leaves the field
                // empty. The null check covers a name or make that was never set.
                valueInput.setText(valueText != null && !valueText.equals("0.0") ? valueText : "");

                // The watcher captures this bind's key, so each keystroke updates only the field
                // that is bound here.
                valueInput.addTextChangedListener(watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        Logger.logInfo(logTag, charSequence.toString());

                        // Text specs are stored exactly as typed, even when empty, and return
                        // before any number parsing.
                        switch (specKey){
                            case "NAME":
                                setup.name = charSequence.toString();
                                return;
                            case "MAKE":
                                setup.make  = charSequence.toString();
                                return;
                            case "MODEL":
                                setup.model  = charSequence.toString();
                                return;
                        }

                        // Empty or malformed text throws in valueOf. The error is logged and value
                        // stays null, so the stored number keeps its last parsed value. Example:
                        // erasing a typed "2" leaves the value at 2.0.
                        Double value = null;
                        try{
                            value = Double.valueOf(charSequence.toString());
                        }catch (Exception e){
                            Logger.logError(logTag, e + "",e);
                        }

                        if (value != null){

                            if (specKey.equals("HOLING_WEIGHT")){
                                setup.holdingWeight = value;
                            }else if (specKey.equals("PEEP_HEIGHT")){
                                setup.peepHeight = value;
                            }else if (specKey.equals("D_LOOP_LENGTH")){
                                setup.loopLength = value;
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            }
        }

        /**
         * Shows a length field and a weight field for one stabilizer-type spec. Each field has its
         * own watcher that writes into the matching spec of the copy.
         */
        public class StabilizerViewHolder extends RecyclerView.ViewHolder {

            private TextView titleView;
            private EditText lengthInput;
            private EditText weightInput;
            private TextView lengthUnitView;
            private TextView weightUnitView;
            private TextWatcher lengthWatcher, weightWatcher;

            public StabilizerViewHolder(@NonNull View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.label_title);
                lengthInput = itemView.findViewById(R.id.input_value1);
                weightInput = itemView.findViewById(R.id.input_value2);
                lengthUnitView = itemView.findViewById(R.id.label_length_unit);
                weightUnitView = itemView.findViewById(R.id.label_weight_unit);
            }

            public void bind(RowItem item){
                final String key = item.stabilizerKey;
                // Both old watchers are detached before the texts are refilled, for the same
                // reason as in the spec holder.
                lengthInput.removeTextChangedListener(lengthWatcher);
                weightInput.removeTextChangedListener(weightWatcher);

                Logger.logInfo(logTag, "stabilizer: " + key);

                // Length uses the label for the metric unit index and weight the label for the
                // default unit index.
                lengthUnitView.setText(setup.getUnitLabel(Bow.unitIndexMetric));
                weightUnitView.setText(setup.getUnitLabel(Bow.defaultUnitIndex));

                BowSpec spec = null;
                switch (key){
                    case "FRONT":
                        titleView.setText(R.string.front_stabilizer);
                        spec = setup.frontStabilizer;
                        break;
                    case "REAR_LEFT":
                        titleView.setText(R.string.rear_left_stabilizer);
                        spec = setup.rearLeftStabilizer;
                        break;
                    case "BASE":
                        // The BASE row is titled as draw and edits the bow's draw spec.
                        titleView.setText(R.string.draw);
                        spec = setup.draw;
                        break;
                    case "REAR_RIGHT":
                        titleView.setText(R.string.rear_right_stabilizer);
                        spec = setup.rearRightStabilizer;
                        break;
                }

                // For a key outside the four cases, spec stays null and the fields keep whatever
                // text the recycled view already held.
                if (spec != null) {
                    String lengthVal = "";
                    String weightVal = "";

                    // Zero counts as unset and leaves the field empty. A non-zero value is
                    // appended as a double, so 30 shows as "30.0".
                    if (spec.length != 0) {
                        lengthVal += spec.length;
                    }

                    if (spec.weight != 0) {
                        weightVal += spec.weight;
                    }

                    lengthInput.setText(lengthVal);
                    weightInput.setText(weightVal);
                }

                lengthInput.addTextChangedListener(lengthWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        Logger.logInfo(logTag, charSequence.toString());

                        // Empty text is passed to valueOf here, so clearing the field logs the
                        // parse exception and leaves the stored length unchanged.
                        Double value = null;
                        try{
                            value = Double.valueOf(charSequence.toString());
                        }catch (Exception e){
                            Logger.logError(logTag, e + "",e);
                        }

                        if (value != null){
                            switch (key){
                                case "FRONT":
                                    setup.frontStabilizer.length = value;
                                    break;
                                case "REAR_LEFT":
                                    setup.rearLeftStabilizer.length = value;
                                    break;
                                case "BASE":
                                    setup.draw.length = value;
                                    break;
                                case "REAR_RIGHT":
                                    setup.rearRightStabilizer.length = value;
                                    break;
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

                weightInput.addTextChangedListener(weightWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        Logger.logInfo(logTag, charSequence.toString());

                        Double value = null;
                        String valueStr = charSequence.toString();
                        // Empty text is skipped before parsing, so clearing the weight logs no
                        // error; the stored weight keeps its last value.
                        if (!valueStr.isEmpty()) {
                            try {
                                value = Double.valueOf(valueStr);
                            } catch (Exception e) {
                                Logger.logError(logTag, e + "", e);
                            }
                        }

                        if (value != null){
                            switch (key){
                                case "FRONT":
                                    setup.frontStabilizer.weight = value;
                                    break;
                                case "REAR_LEFT":
                                    setup.rearLeftStabilizer.weight = value;
                                    break;
                                case "BASE":
                                    setup.draw.weight = value;
                                    break;
                                case "REAR_RIGHT":
                                    setup.rearRightStabilizer.weight = value;
                                    break;
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            }

        }


        /**
         * Header row with recurve and compound buttons; the current type's button is highlighted
         * in red.
         */
        public class BowTypeViewHolder extends RecyclerView.ViewHolder {

            private TextView recurveButton;
            private TextView compoundButton;

            public BowTypeViewHolder(@NonNull View itemView) {
                super(itemView);

                recurveButton = itemView.findViewById(R.id.button_recurve);
                compoundButton = itemView.findViewById(R.id.button_compound);
            }

            private void updateHighlight(){
                // Both buttons are reset to gray first so that only one ends up highlighted. Any
                // type other than 4 highlights compound.
                recurveButton.setBackgroundColor(getResources().getColor(R.color.cellGray));
                compoundButton.setBackgroundColor(getResources().getColor(R.color.cellGray));
                // 4 = recurve bow type
                if (setup.getBowType() == 4){
                    recurveButton.setBackgroundColor(getResources().getColor(R.color.mantisRed));
                }else{
                    compoundButton.setBackgroundColor(getResources().getColor(R.color.mantisRed));
                }
            }

            public void bind(){
                updateHighlight();

                recurveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This handler only sets the type and redraws the highlight. Any change to
                        // the rows comes through onBowChanged, since the activity is the copy's
                        // registered listener.
                        setup.setBowType(4);
                        updateHighlight();
                    }
                });

                compoundButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setup.setBowType(5);
                        updateHighlight();
                    }
                });


            }
        }
    }
}

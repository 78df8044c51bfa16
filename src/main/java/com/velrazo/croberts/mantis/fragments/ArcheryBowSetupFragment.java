/*
 * Shows the bow setups as a one-column list whose entries live in rows, rebuilt from bows by
 * rebuildRows on resume, on setBows and after a delete. BowAdapter draws each row as an add
 * button, a selectable bow, or a spec line belonging to a bow. Tapping a bow reports it to the
 * listener and toggles its spec lines beneath it. A long press asks to delete it, and the edit and
 * add buttons open ArcheryArsenalActivity with the bow handed over through BowArsenal.selectedBow.
 * selectedBow only decides which row is highlighted.
 */
package com.velrazo.croberts.mantis.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.activities.ArcheryArsenalActivity;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.SessionFilter;
import com.velrazo.croberts.mantis.archerytrace.ArcherySettings;
import com.velrazo.croberts.mantis.archerytrace.Bow;
import com.velrazo.croberts.mantis.archerytrace.BowArsenal;
import com.velrazo.croberts.mantis.archerytrace.BowSpec;
import com.velrazo.croberts.mantis.adapter.DialogHelper;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class ArcheryBowSetupFragment extends Fragment {
  private String logTag = "ArcheryBowSetupFragment";
  /**
   * Replaced wholesale by rebuildRows, or by a filtered copy in refreshBowRows. The adapter reads
   * it by position, so every change here is followed by notifyDataSetChanged.
   */
  private ArrayList<BowRow> rows = new ArrayList<>();
  /**
   * When true, the list has one leading row meaning all setups, no add row and no edit buttons.
   * When false, it has an add row plus a "none selected" row. It is read at rebuild and bind time,
   * so set it before rows are rebuilt.
   */
  public boolean showAllBows = false;

  /**
   * One list entry, whose kind follows from its fields in this order: isAddRow marks the add
   * button, a non-null label marks a spec line under bow, and anything else is a bow row. A bow
   * row with a null bow is the none or all-setups entry. Spec lines carry either a BowSpec or,
   * when spec is null, a plain numeric value.
   */
  private class BowRow {
    public boolean isAddRow = false;
    public BowSpec spec = null;
    public String label = null;
    public double value = 0;
    public Bow bow = null;
  }

  public class BowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public int getItemCount() {
      return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
      // The label test must come before the fallback, because spec rows also have bow set. The
      // codes 0, 1 and 2 must match the branches in onCreateViewHolder and onBindViewHolder.
      BowRow row = rows.get(position);
      if (row.isAddRow) {
        return 0;
      }
      if (row.label != null) {
        return 1;
      }
      return 2;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      if (viewType == 0) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bow_add, parent, false);
        return new AddViewHolder(view);
      }
      else if (viewType == 1) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bow_spec, parent, false);
        return new SpecViewHolder(view);
      }
      else {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bow, parent, false);
        return new BowViewHolder(view);
      }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      int viewType = getItemViewType(position);
      if (viewType == 0) {
        AddViewHolder viewHolder = (AddViewHolder)holder;
        viewHolder.bind();
      }
      else if (viewType == 1) {
        SpecViewHolder viewHolder = (SpecViewHolder)holder;
        viewHolder.bind(rows.get(position), position);
      }
      else {
        BowViewHolder viewHolder = (BowViewHolder)holder;
        viewHolder.bind(rows.get(position), position);
      }
    }

    public class BowViewHolder extends RecyclerView.ViewHolder {
      public TextView selectButton;
      public View editButton;

      public BowViewHolder(@NonNull View itemView) {
        super(itemView);

        selectButton = itemView.findViewById(R.id.button_select);
        editButton = itemView.findViewById(R.id.button_edit);
      }

      public void bind(BowRow row, int index) {
        // Edit is offered only for a real bow, and only outside all-setups mode.
        if (showAllBows || row.bow == null) {
          editButton.setVisibility(View.GONE);
        }
        else {
          editButton.setVisibility(View.VISIBLE);
        }

        if (row.bow == null) {
          if (showAllBows) {
            selectButton.setText(R.string.all_bow_setups);
          }
          else {
            selectButton.setText(R.string.none_selected);
          }

          // The null row is highlighted exactly when nothing is selected.
          if (selectedBow == null) {
            selectButton.setBackgroundColor(getResources().getColor(R.color.mantisRed));
          }
          else {
            selectButton.setBackgroundColor(getResources().getColor(R.color.cellGray));
          }
        }
        else {
          String name = row.bow.getDisplayName(getContext(), true);
          selectButton.setText(name);
          // Bows are compared by serialized form rather than by reference, so an equal copy of the
          // selected bow still highlights its row.
          if (selectedBow != null && selectedBow.serialize().equals(row.bow.serialize())) {
            selectButton.setBackgroundColor(getResources().getColor(R.color.mantisRed));
          }
          else {
            selectButton.setBackgroundColor(getResources().getColor(R.color.cellGray));
          }
        }

        selectButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // row.bow is null for the none or all-setups row, so tapping it reports null to the
            // listener; refreshBowRows then returns without touching the rows.
            selectBow(row.bow);
          }
        });

        // Returning true consumes the long press, so the click listener does not also run when
        // the finger lifts.
        selectButton.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            confirmDeleteBow(row.bow);
            return true;
          }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            editBow(row.bow);
          }
        });
      }
    }

    public class AddViewHolder extends RecyclerView.ViewHolder {
      private TextView addButton;

      public AddViewHolder(@NonNull View itemView) {
        super(itemView);

        addButton = itemView.findViewById(R.id.button_add);
      }

      public void bind() {
        addButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            startNewBow();
          }
        });
      }
    }

    public class SpecViewHolder extends RecyclerView.ViewHolder {
      private TextView labelTitle;
      private TextView valueLeft;
      private TextView valueRight;

      public SpecViewHolder(@NonNull View itemView) {
        super(itemView);

        labelTitle = itemView.findViewById(R.id.label_title);
        valueLeft = itemView.findViewById(R.id.label_value1);
        valueRight = itemView.findViewById(R.id.label_value2);
      }

      public void bind(BowRow row, int index) {
        labelTitle.setText(row.label);

        // Spec lines show two BowSpec fields with L: and R: prefixes. Numeric lines show the
        // double as concatenated, so a peepHeight of 9 reads "9.0". They clear the right field
        // because holders are reused.
        if (row.spec != null) {
          valueLeft.setText("L:" + row.spec.length);
          valueRight.setText("R:" + row.spec.weight);
        }
        else {
          valueLeft.setText("" + row.value);
          valueRight.setText("");
        }
      }
    }
  }
  /**
   * Drives highlighting only. setBows and setSelectedBow set it and deleteBow clears it; tapping a
   * row here never changes it.
   */
  private Bow selectedBow = null;
  public ArrayList<Bow> bows = new ArrayList<>();
  private BowAdapter adapter = new BowAdapter();

  public interface BowSelectListener {
    void onBowSelected(Bow bow);
  }
  /**
   * Called on every tap of a bow or of the null row; may stay null.
   */
  public BowSelectListener listener = null;

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState
  ) {
    View view = inflater.inflate(R.layout.fragment_archery_bow_setup, container, false);
    RecyclerView listBows = view.findViewById(R.id.list_bows);
    // A grid with a span count of 1 lays out as a plain single-column list.
    listBows.setLayoutManager(new GridLayoutManager(getContext(), 1));
    listBows.setAdapter(adapter);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Rebuilding also collapses any expanded spec lines, for example after coming back from
    // ArcheryArsenalActivity.
    rebuildRows();
  }

  private void deleteBow(Bow bow) {
    // The selected setup comes from ArcherySettings. In "all setups" mode a bow is matched by
    // serialized form and removed by name. Otherwise it is matched by key and removed by make and
    // model. Both paths clear the session filter's bow and reload the list; the field selectedBow,
    // the highlighted bow, is cleared with the filter's bow or the deleted selected setup.
    Bow selectedSetup = ArcherySettings.getInstance().getSelectedSetup();

    if (showAllBows) {
      if (selectedSetup != null && selectedSetup.serialize().equals(bow.serialize())) {
        ArcherySettings.getInstance().setSelectedSetup(null);
      }
      BowArsenal.getInstance().removeByName(bow);
      SessionFilter.fromPreferences().setBowSetup(null);
      this.selectedBow = null;
      bows = BowArsenal.loadUniqueSetups();
    }
    else {
      if (selectedSetup != null && selectedSetup.getKey().equals(bow.getKey())) {
        ArcherySettings.getInstance().setSelectedSetup(null);
        this.selectedBow = null;
      }
      BowArsenal.getInstance().removeByMakeModel(bow);
      SessionFilter.fromPreferences().setBowSetup(null);
      bows = BowArsenal.getInstance().getBows();
    }

    // Rows are rebuilt from the reloaded bows list, so any expanded spec lines are dropped as
    // well.
    rebuildRows();
  }

  /**
   * Toggles the spec lines of bow directly under its own row.
   */
  private void refreshBowRows(Bow bow) {
    if (bow == null) {
      return;
    }
    ArrayList<BowRow> newRows = new ArrayList<>();

    int index = 0;
    boolean foundBow = false;
    // Copies every row except the spec lines of this bow. If any were dropped, the bow was
    // expanded, and the filtered list alone is the collapsed result. Spec rows always carry their
    // bow, so row.bow is non-null whenever label is set.
    for (BowRow row : rows) {
      if (row.label != null && bow.serialize().equals(row.bow.serialize())) {
        foundBow = true;
      }
      else {
        newRows.add(row);
      }
    }

    rows = newRows;

    if (foundBow) { // The bow's spec rows were showing; removing them collapses the bow
      adapter.notifyDataSetChanged();
      return;
    }

    // Finds the bow's own row; spec == null skips BowSpec lines, and this bow has no other lines
    // left. If nothing matches, index stays 0 and the lines go after the first row.
    for (int i = 0; i < rows.size(); i++) {
      BowRow row = rows.get(i);
      if (row.spec == null && row.bow != null && bow.serialize().equals(row.bow.serialize())) {
        index = i;
        break;
      }
    }

    // Each line is inserted at index + 1, so later inserts land above earlier ones and the list
    // reads in reverse of the code order. For a type 5 bow with everything set, the rows under the
    // bow read: D-loop length, holding weight, peep height, draw, front, rear left, rear right.
    // Only specs whose isSet() is true and only positive values get a line.
    if (bow.rearRightStabilizer.isSet()) {
      BowRow newRow = new BowRow();
      newRow.bow = bow;
      newRow.label = getString(R.string.rear_right);
      newRow.spec = bow.rearRightStabilizer;
      rows.add(index + 1, newRow);
    }

    if (bow.rearLeftStabilizer.isSet()) {
      BowRow newRow = new BowRow();
      newRow.bow = bow;
      newRow.label = getString(R.string.rear_left);
      newRow.spec = bow.rearLeftStabilizer;
      rows.add(index + 1, newRow);
    }

    if (bow.frontStabilizer.isSet()) {
      BowRow newRow = new BowRow();
      newRow.bow = bow;
      newRow.label = getString(R.string.front);
      newRow.spec = bow.frontStabilizer;
      rows.add(index + 1, newRow);
    }

    if (bow.draw.isSet()) {
      BowRow newRow = new BowRow();
      newRow.bow = bow;
      newRow.label = getString(R.string.draw);
      newRow.spec = bow.draw;
      rows.add(index + 1, newRow);
    }

    // The three numeric lines exist only for bow type 5.
    if (bow.getBowType() == 5) {
      if (bow.peepHeight > 0) {
        BowRow newRow = new BowRow();
        newRow.bow = bow;
        newRow.label = getString(R.string.peep_height);
        newRow.spec = null;
        newRow.value = bow.peepHeight;
        rows.add(index + 1, newRow);
      }

      if (bow.holdingWeight > 0) {
        BowRow newRow = new BowRow();
        newRow.bow = bow;
        newRow.label = getString(R.string.holding_weight);
        newRow.spec = null;
        newRow.value = bow.holdingWeight;
        rows.add(index + 1, newRow);
      }

      if (bow.loopLength > 0) {
        BowRow newRow = new BowRow();
        newRow.bow = bow;
        newRow.label = getString(R.string.d_loop_length);
        newRow.spec = null;
        newRow.value = bow.loopLength;
        rows.add(index + 1, newRow);
      }
    }

    adapter.notifyDataSetChanged();
  }

  /**
   * Creates an empty bow typed from the AppSettings gun type and stores it in the static
   * BowArsenal.selectedBow before starting the activity. The intent carries only the is_new flag.
   * editBow hands over an existing bow the same way, without the flag.
   */
  private void startNewBow() {
    Intent intent = new Intent(getActivity(), ArcheryArsenalActivity.class);
    intent.putExtra("is_new", true);
    Bow bow = new Bow();
    BowArsenal.selectedBow = bow;
    bow.setBowType(AppSettings.getDebugLog().getGunType());
    startActivity(intent);
  }
  private void editBow(Bow bow) {
    Intent intent = new Intent(getActivity(), ArcheryArsenalActivity.class);
    BowArsenal.selectedBow = bow;
    startActivity(intent);
  }
  private void confirmDeleteBow(Bow bow) {
    // Null for the none and all-setups rows, which cannot be deleted.
    if (bow == null) {
      return;
    }
    // The long press never deletes directly; deleteBow runs only from the Runnable passed last to
    // the dialog helper.
    DialogHelper.showConfirmDialog(getFragmentManager(), getContext(), getString(R.string.confirm_delete_bow), null, getString(R.string.NO), getString(R.string.YES), null, new Runnable() {
      @Override
      public void run() {
        deleteBow(bow);
      }
    });
  }

  private void selectBow(Bow bow) {
    Logger.logInfo(logTag, "onSelectPressed");
    if (listener != null) {
      listener.onBowSelected(bow);
    }
    // The listener is told first, then the spec lines are toggled. selectedBow is not updated
    // here, so the highlight moves only when the owner calls setSelectedBow or setBows.
    refreshBowRows(bow);
  }

  private void rebuildRows() {
    // Expanded spec lines are discarded, and the list becomes the leading fixed rows followed by
    // one row per bow in bows order. For example, three bows outside all-setups mode give five
    // rows: add, none selected, then the three bows.
    rows.clear();

    if (showAllBows) {
      BowRow row = new BowRow();
      row.bow = null;
      rows.add(row);
    }
    else {
      BowRow row = new BowRow();
      row.isAddRow = true;
      rows.add(row);

      row = new BowRow();
      row.bow = null;
      rows.add(row);
    }

    Logger.logInfo(logTag, "Number of bows: " + bows.size());
    for (Bow bow : bows) {
      BowRow row = new BowRow();
      row.bow = bow;
      rows.add(row);
    }

    adapter.notifyDataSetChanged();
  }

  /**
   * Replaces the bow list and the highlight together, then rebuilds the rows. setSelectedBow below
   * only redraws with the new highlight and keeps the current rows and expansions.
   */
  public void setBows(ArrayList<Bow> bows, Bow currentBow) {
    this.selectedBow = currentBow;
    this.bows = bows;
    rebuildRows();
  }

  public void setSelectedBow(Bow bow) {
    this.selectedBow = bow;
    adapter.notifyDataSetChanged();
  }
}

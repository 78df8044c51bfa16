/*
 * Shows SubuserManager's subusers as a selectable list, optionally headed by a null row that
 * stands for all users, and marks the selected row with a border. reload rebuilds the rows after a
 * fresh SubuserManager.reload(); it runs when the view is created and whenever the all-users
 * option changes. A tap updates the selection and tells the listener, passing null for the
 * all-users row.
 */
package com.velrazo.croberts.mantis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.subuser.Subuser;
import com.velrazo.croberts.mantis.heatmap.subuser.SubuserManager;

import java.util.ArrayList;

/**
 * Lists the device's subusers to pick one; optionally an "all users" row first (selects null).
 */
public class SubuserFragment extends Fragment {

    public interface SubuserListener {
        void onSubuserUpdated(Subuser subuser);
        void onSubuserSelected(Subuser subuser);
    }

    private SubuserListener listener;
    private boolean showAllOption = false;
    private boolean showNewOption = false;
    private Subuser selected;
    /**
     * Row data for the adapter; a null entry stands for the all-users row and sits at index 0 when
     * shown.
     */
    private final ArrayList<Subuser> rows = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subuser, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Subuser subuser = rows.get(position);
            TextView name = holder.itemView.findViewById(R.id.label_name);
            name.setText(subuser == null ? getString(R.string.show_all_users) : subuser.getDisplayName());
            // The all-users row is marked when nothing is selected, and a subuser row when its
            // guid equals the selected one's, so a different object for the same subuser still
            // matches.
            boolean isSelected = subuser == null ? selected == null
                    : selected != null && subuser.guid.equals(selected.guid);
            holder.itemView.setBackgroundResource(isSelected ? R.drawable.border_selected_button : R.drawable.border_unselected_button);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is updated before the listener runs, so the list already shows
                    // the new choice.
                    setSelectedSubuser(subuser);
                    if (listener != null) listener.onSubuserSelected(subuser);
                }
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    };

    public void setListener(SubuserListener listener) {
        this.listener = listener;
    }

    public void setShowAllOption(boolean show) {
        showAllOption = show;
        reload();
    }

    /** Adding subusers belongs to the settings; this list has no "new" row. */
    public void setShowNewOption(boolean show) {
        showNewOption = show;
    }

    public void setSelectedSubuser(Subuser subuser) {
        selected = subuser;
        // Every row is rebound because the border of the previously selected row must change too.
        adapter.notifyDataSetChanged();
    }

    private void reload() {
        // Clearing first keeps repeated reloads from stacking duplicate rows.
        rows.clear();
        if (showAllOption) rows.add(null);
        SubuserManager.reload();
        rows.addAll(SubuserManager.getInstance().getSubusers());
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subuser, container, false);
        RecyclerView list = view.findViewById(R.id.list_subusers);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        // Loads the rows once the list is attached; an earlier setShowAllOption will already have
        // filled them, and this reloads them.
        reload();
        return view;
    }
}

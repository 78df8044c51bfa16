/*
 * Shows the current session's shots in a five-column grid with the last one selected, and redraws
 * the whole list whenever DataController reports a refresh, reset or new shot while the fragment
 * is resumed.
 */
package com.velrazo.croberts.mantis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.adapter.ShotListAdapter;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Shot;

/**
 * First page of the holster screens: the numbered shots of the current round, the newest selected.
 */
public class HolsterListFragment extends Fragment implements DataController.DataListener {
    protected RecyclerView shotList;
    private ShotListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_holster_list, container, false);
        shotList = view.findViewById(R.id.list_shots);
        adapter = new ShotListAdapter(getContext());
        shotList.setLayoutManager(new GridLayoutManager(getContext(), 5));
        shotList.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        DataController.getInstance().listeners.add(this);
        // Listening stops on pause, so refreshing here picks up shots recorded in the meantime.
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        DataController.getInstance().listeners.remove(this);
    }

    @Override
    public void onRefresh() {
        adapter.setShots(DataController.getInstance().currentSession.getShots());
        // Selects the newest shot; with an empty session the index is -1 if the adapter counts
        // zero items.
        adapter.setSelectedIndex(adapter.getItemCount() - 1);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onReset() {
        onRefresh();
    }

    @Override
    public void onSessionUpdated(Shot shot) {
        // The shot argument is not used; the list is read again from the current session.
        onRefresh();
    }
}

package com.velrazo.croberts.mantis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velrazo.croberts.mantis.archery.R;

/**
 * First page of the holster screens: the shots of the current round.
 */
public class HolsterListFragment extends Fragment {
    protected RecyclerView shotList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_holster_list, container, false);
        shotList = view.findViewById(R.id.list_shots);
        return view;
    }
}

/*
 * Lists a library's drill names in a single-choice list and checks the drill DataController
 * currently holds; tapping a drill makes it the controller's drill and finishes the hosting
 * activity. setLibrary may come before or after the view exists, because onCreateView calls
 * refresh and refresh waits for both.
 */
package com.velrazo.croberts.mantis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Drill;
import com.velrazo.croberts.mantis.heatmap.Library;

import java.util.ArrayList;

/**
 * The drills of one library, in rank order, with the drill set for training checked. Picking a
 * drill sets it for training and closes the libraries.
 */
public class LibraryFragment extends Fragment {
    private Library library;
    private ListView list;

    public void setLibrary(Library library) {
        this.library = library;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library, container, false);
        list = view.findViewById(R.id.drills);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions match library.getDrills() because refresh builds the names in that
                // list's order.
                DataController.getInstance().setDrill(library.getDrills().get(position));
                getActivity().finish();
            }
        });
        refresh();
        return view;
    }

    public void refresh() {
        // Until both the library and the list view exist there is nothing to show; a later call
        // fills the list.
        if (list == null || library == null) return;
        ArrayList<String> names = new ArrayList<>();
        for (Drill drill : library.getDrills()) {
            names.add(drill.getName());
        }
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, names));
        // indexOf returns -1 when the current drill is not in this library, and then no row is
        // checked.
        int current = library.getDrills().indexOf(DataController.getInstance().getDrill());
        if (current >= 0) {
            list.setItemChecked(current, true);
        }
    }
}

package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A named set of drills, listed in rank order. The server libraries are not reached in this
 * build, so there is one library holding the local drills.
 */
public class Library {
    private final String name;
    private final ArrayList<Drill> drills;

    public Library(String name, ArrayList<Drill> drills) {
        this.name = name;
        this.drills = new ArrayList<>(drills);
        Collections.sort(this.drills, new RankComparator());
    }

    /**
     * Never empty.
     */
    public static ArrayList<Library> getAll() {
        ArrayList<Library> all = new ArrayList<>();
        all.add(new Library(DataController.getInstance().context.getString(R.string.local_drills), Drill.getAll()));
        return all;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Drill> getDrills() {
        return drills;
    }
}

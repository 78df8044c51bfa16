/*
 * A named list of ShotGroupItem entries. clone() builds a new group with the same name and a clone
 * of each item, so adding to the copy's list leaves the original's list unchanged.
 */
package com.velrazo.croberts.mantis.heatmap;

import java.util.ArrayList;

public class ShotGroup {

    private ArrayList<ShotGroupItem> shots = new ArrayList<>();

    private String name;

    public ShotGroup(String name) {
        this.name = name;
    }

    public void addShot(ShotGroupItem shot) {
        shots.add(shot);
    }

    @Override
    public ShotGroup clone() {
        ShotGroup newGroup = new ShotGroup(name);
        for (ShotGroupItem s: shots) {
            newGroup.addShot(s.clone());
        }
        return newGroup;
    }

    public String getName() {
        return name;
    }
}

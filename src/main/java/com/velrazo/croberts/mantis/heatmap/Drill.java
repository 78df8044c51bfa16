package com.velrazo.croberts.mantis.heatmap;

import android.util.SparseArray;

import org.json.JSONObject;

/**
 * A training drill. The drill libraries come from the server, which this build does not reach, so
 * the local drills are id 0, open training, and id 9, the holster draw.
 */
public class Drill {
    private static final SparseArray<Drill> drills = new SparseArray<>();

    static {
        Drill openTraining = new Drill(0, "Open Training");
        openTraining.archeryEnabled = true;
        openTraining.rifleEnabled = true;
        // the live heat map runs a hold of the drill's time
        openTraining.settings = new JSONObject(java.util.Collections.singletonMap("hold_analysis", true));
        drills.put(openTraining.id, openTraining);
        Drill holster = new Drill(9, "Holster Draw");
        holster.rifleEnabled = true;
        holster.holsterActive = true;
        drills.put(holster.id, holster);
    }

    public int id;
    public String name;
    public int rank;
    public int type = 0;
    public int dailyId = 0;
    /** Drill options such as "default_time" and "hold_analysis". */
    public JSONObject settings = new JSONObject();

    public boolean enabled = true;
    public boolean holsterActive = false;
    public boolean timed = false;
    public boolean showTime = false;
    public boolean archeryEnabled = false;
    public boolean rifleEnabled = false;

    public double timedSeconds;
    public double untimedSeconds;
    public float parTime;
    public float maxSplit;

    /** Shots the user deleted and marked as misses. */
    public int misses = 0;

    public Drill(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Null when no drill has this id.
     */
    public static Drill find(int id) {
        return drills.get(id);
    }

    /**
     * Every known drill, in id order.
     */
    public static java.util.ArrayList<Drill> getAll() {
        java.util.ArrayList<Drill> all = new java.util.ArrayList<>();
        for (int i = 0; i < drills.size(); i++) {
            all.add(drills.valueAt(i));
        }
        return all;
    }

    public String getName() {
        return name;
    }

    public String getDrillName() {
        return name;
    }

    public boolean isHoldAnalysis() {
        return settings.optBoolean("hold_analysis");
    }

    /**
     * A timed drill runs its clock while recording.
     */
    public boolean isRunning() {
        return timed;
    }

    /**
     * True for a holster-draw drill, whose samples also go to the holster timer.
     */
    public boolean isHolsterDraw() {
        return holsterActive;
    }

    /**
     * Marks the session as a run of this drill of the day.
     */
    public void applyTo(Session session) {
        session.drillId = id;
        session.drillName = name;
        session.dailyId = dailyId;
    }

    public void recordMiss(Shot shot) {
        misses++;
    }
}

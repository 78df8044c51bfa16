package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.util.IdGenerator;

import java.util.ArrayList;

/**
 * A target on the review screen, passed with the review events of ListenerHub: its face (icon),
 * distance in its unit ("cm" or "yards"), and the hold and shot placed on it.
 */
public class Target {
    /** The faces a target can take, in picker order; the first is the default. */
    private static final int[] FACES = {R.drawable.target_bullseye, R.drawable.target_silhouette, R.drawable.target_square};

    public String guid = IdGenerator.nextId();
    public int iconRes = FACES[0];
    public boolean hidden;
    public boolean selected;
    /** where the hold was placed, as fractions of the face (0.5, 0.5 is its centre); -1 when not placed */
    public float holdX = -1, holdY = -1;

    private float distance;
    private String unit = "cm";
    private Recordable shot;

    public static Target createNew() {
        return new Target();
    }

    /** One target of each face; the default face comes selected. */
    public static ArrayList<Target> getAll() {
        ArrayList<Target> all = new ArrayList<>();
        for (int face : FACES) {
            Target t = new Target();
            t.iconRes = face;
            t.selected = face == FACES[0];
            all.add(t);
        }
        return all;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getUnit() {
        return unit;
    }

    public void setDistanceType(String unit, boolean animate) {
        this.unit = unit;
    }

    public Recordable getShot() {
        return shot;
    }

    /** The shot placed with this target; its extras carry the target's guid. */
    public void setShot(Recordable shot) {
        this.shot = shot;
    }
}

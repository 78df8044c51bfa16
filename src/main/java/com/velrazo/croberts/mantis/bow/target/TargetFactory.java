/*
 * Builds the catalog of target faces and looks one up by name. getAll creates new instances on
 * every call: 25 faces, or 30 on API 21 and above, where the 3D faces are added. forName returns
 * the first face in that order whose matchesName accepts the name. A null, empty or unknown name
 * gives the default face.
 */
package com.velrazo.croberts.mantis.bow.target;

import android.os.Build;

import java.util.ArrayList;

public class TargetFactory {

    public static TargetFace defaultTarget() {
        return new WaFullTarget();
    }

    /**
     * Null and empty names are handled here before matchesName runs. Each lookup builds the whole
     * catalog again, so the returned face is a new object with no arrows.
     */
    public static TargetFace forName(String name) {
        if (name == null || name.isEmpty()) {
            return defaultTarget();
        }

        for (TargetFace face : getAll()) {
            if (face.matchesName(name)) {
                return face;
            }
        }

        return defaultTarget();
    }

    /**
     * List order decides which face wins when more than one accepts a name.
     */
    public static ArrayList<TargetFace> getAll() {
        ArrayList<TargetFace> allFaces = new ArrayList<>();

        allFaces.add(new WaFullTarget());
        allFaces.add(new WaSixRing());
        allFaces.add(new WaFiveRing(null));
        allFaces.add(new WaThreeRing(null));
        allFaces.add(new WaVerticalThreeSpot());
        allFaces.add(new VegasTarget());
        allFaces.add(new WaThreeRingTriSpot());

        allFaces.add(new WaDanageTarget("WA Danage 3 Spot"));
        allFaces.add(new WaDanageTarget("WA Danage 6 Spot"));

        allFaces.add(new NfaaIndoorFace());
        allFaces.add(new NfaaIndoorSpotFace(null));
        allFaces.add(new NfaaIndoor5SpotFace());

        allFaces.add(new HitOrMissFace());

        allFaces.add(new BeursaultFace());
        allFaces.add(new ScaTarget());
        allFaces.add(new WorcesterTarget());

        allFaces.add(new BlowpipeFace());

        allFaces.add(new WaField(null));
        allFaces.add(new WaFieldThreeSpot());
        allFaces.add(new NfaaFieldFace("NFAA Field"));
        allFaces.add(new NfaaFieldFace("NFAA Expert Field"));
        allFaces.add(new NfaaHunterFace());

        allFaces.add(new AnimalTarget("NFAS Field"));
        allFaces.add(new AnimalTarget("IFAA Animal"));
        allFaces.add(new AnimalTarget("NFAA Animal"));

        // The 3D faces are listed only from API level 21, so on older devices their names fall
        // back to the default face.
        if (Build.VERSION.SDK_INT >= 21) {
            allFaces.add(new ThreeDTarget("3D ASA"));
            allFaces.add(new ThreeDTarget("3D ASA 14"));
            allFaces.add(new ThreeDTarget("3D IBO"));
            allFaces.add(new ThreeDTarget("3D NFAS"));
            allFaces.add(new ThreeDTarget("3D Dair"));
        }

        return allFaces;
    }

}

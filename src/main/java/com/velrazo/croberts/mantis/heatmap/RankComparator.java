package com.velrazo.croberts.mantis.heatmap;

import java.util.Comparator;

/**
 * Orders drills by ascending rank; equal ranks compare as 0.
 */
public class RankComparator implements Comparator<Drill> {
    @Override
    public int compare(Drill v1, Drill v2) {
        if (v1.rank < v2.rank) {
            return -1;
        } else if (v1.rank > v2.rank) {
            return 1;
        } else {
            return 0;
        }
    }
}

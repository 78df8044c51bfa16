/*
 * Orders drills by ascending rank; equal ranks compare as 0, so a stable sort keeps their existing
 * order.
 */
package com.velrazo.croberts.mantis.heatmap;

import java.util.Comparator;

public class RankComparator implements Comparator<Drill> {
    @Override
    public int compare(Drill first, Drill second) {
        if (first.rank < second.rank) {
            return -1;
        } else if (first.rank > second.rank) {
            return 1;
        } else {
            return 0;
        }
    }
}

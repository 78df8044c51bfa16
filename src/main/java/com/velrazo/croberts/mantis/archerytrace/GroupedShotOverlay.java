/*
 * Overlay that draws every end of a session as its own SingleShotTrace group. loadShots resets the
 * overlay, calls addGroup for each shot and then refreshes. addGroup restores the shot, copies a
 * mode-dependent slice of its arrow points into a group, computes the group and registers its
 * bounds with the overlay's list and chart. The groups also serve as the overlay's point series by
 * index.
 */
package com.velrazo.croberts.mantis.archerytrace;

import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.heatmap.geometry.Bounds;
import com.velrazo.croberts.mantis.heatmap.series.PointSeries;

import java.util.ArrayList;

// show session arrows as groups
public class GroupedShotOverlay extends BaseArcheryTrace {

    /**
     * Selects the slice addGroup takes: "AIM", "FOLLOW_THROUGH", or any other value for the whole
     * trace up to release.
     */
    public String mode = "SET_UP";
    public ArrayList<SingleShotTrace> groups = new ArrayList();
    // how far the groups sit off the centre, in data units; null for centred
    public Float offCenterX, offCenterY;

    @Override
    public Point2 getAnchorPoint() {
        return null;
    }

    @Override
    public void reset() {
        super.reset();
        groups.clear();
    }

    @Override
    public PointSeries getSeries(int index) {
        return groups.get(index);
    }

    @Override
    public int getSeriesCount() {
        return groups.size();
    }

    /**
     * A shot whose release index is 0 produces no group and adds no bounds.
     */
    public void addGroup(ArcheryShot shot) {
        shot.restore();
        SingleShotTrace group = new SingleShotTrace();
        Integer endIdx = shot.releaseIndex();
        if(endIdx != 0) {
            // Walks back from the release and stops at the first point that is not aiming, coming
            // to target or holding, so only the final aiming run is kept, added in reverse time
            // order.
            if (mode.equals("AIM")) {
                // load from end backwards
                for (int wIdx = endIdx; wIdx >= 0; wIdx--) {
                    if (wIdx >= 0 && wIdx < shot.arrows.size()) {
                        ArrowPoint p = shot.arrows.get(wIdx);
                        if (p.aiming || p.isComingToTarget || p.isHold)
                            group.addShot(p, true);
                        else
                            break;
                    }
                }
            } else if (mode.equals("FOLLOW_THROUGH")) {
                Integer holdIdx = shot.holdIndex();
                // A hold index of 0 means no hold was found, and the window then starts 150 points
                // before release. The window ends 25 points past release and skips indices outside
                // the list; example: release 100 with no hold covers 0 to 124.
                if(holdIdx == 0) {
                    holdIdx = endIdx - 150;
                }
                group.followThrough = true;
                group.holdOnly = true;
                for (int wIdx = holdIdx; wIdx < endIdx + 25; wIdx++)
                    if (wIdx >= 0 && wIdx < shot.arrows.size())
                        group.addShot(shot.arrows.get(wIdx), false);
            } else {
                // The default mode uses unconnected points with limit 90 and covers every point
                // from the release back to the first.
                group.connected = false;
                group.limit = 90.0f;
                // load from end backwards
                for (int wIdx = endIdx; wIdx >= 0; wIdx--) {
                    if (wIdx >= 0 && wIdx < shot.arrows.size())
                        group.addShot(shot.arrows.get(wIdx), true);
                }
            }

            // compute must run after all points are added and before the chart bounds are read.
            group.series = shot;
            groups.add(group);
            group.compute();
            Bounds bounds = group.chart.getBounds();
            boundsList.add(bounds);
            chart.addBounds(bounds);
        }
    }

    public void loadShots(ArrayList<ArcheryShot> shots) {
        reset();

        for(int i = 0; i < shots.size(); i++) {
            addGroup(shots.get(i));
        }

        refresh();
    }

}

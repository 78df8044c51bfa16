/*
 * Single-shot overlay that plots one axis of a shot's trace against a running point count.
 * loadShot resets the overlay and picks a mode-dependent range of non-interpolated points.
 * addPoint clones each point, sets x to its place in the plotted sequence and y to the point's
 * centerX or centerY, and adds the clone to both the shot list and the chart. maxMagnitude then
 * gives the largest absolute y for scaling, and scoredCount holds how many points were plotted.
 */
package com.velrazo.croberts.mantis.archerytrace;

import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.heatmap.series.PointSeries;

import java.util.ArrayList;

/**
 * Draws the trace points of a single shot.
 */
public class ShotOverlay extends BaseArcheryTrace {

    public String mode = "SET_UP";

    /**
     * True plots centerX, false plots centerY.
     */
    public boolean primaryAxis = true;
    /**
     * Set to 0 by loadShot and incremented once per plotted point; it keeps its previous value
     * when loadShot gets a null shot.
     */
    public int scoredCount = 1;

    public void addPoint(ArrowPoint p, int wIdx) {
        // Drawing the clone leaves the shot's own point unchanged and gives it the phase colour
        // from ArrowPoint.clone.
        ArrowPoint drawPoint = p.clone();
        drawPoint.x = wIdx;
        if(primaryAxis) {
            drawPoint.y = p.centerX;
        } else {
            drawPoint.y = p.centerY;
        }
        shots.add(drawPoint);
        chart.addPoint(drawPoint);
    }

    @Override
    public Point2 getAnchorPoint() {
        return null;
    }

    @Override
    public PointSeries getSeries(int index) {
        return null;
    }

    @Override
    public int getSeriesCount() {
        return 0;
    }

    /**
     * The maximum starts at 0, so the result is at least 0.01 even with no points; in
     * follow-through mode, points after release are ignored. Example: y values 0.004 and -0.003
     * give 0.01, while 0.2 and -0.5 give 0.5.
     */
    public float maxMagnitude() {
        Float fMax = 0.0f;
        for(ArrowPoint p : shots) {
            if(p.isAfterRelease && mode.equals("FOLLOW_THROUGH"))
                continue;

            if(fMax == null) {
                fMax = p.y;
            } else {
                float abs = Math.abs(p.y);
                if(abs > fMax)
                    fMax = abs;
            }
        }

        if(fMax != null && fMax < 0.01)
            fMax = 0.01f;

        return fMax != null ? fMax.floatValue(): 0.01f;
    }

    public void loadShot(ArcheryShot shot) {
        reset();
        if(shot == null) return;

        scoredCount = 0;
        series = shot;
        // Nothing is plotted when the shot has no release index.
        Integer endIdx = shot.releaseIndex();
        if(endIdx != null) {
            if (mode.equals("AIM")) {
                // The walk stops at the first point that is neither coming to target nor holding.
                // Inserting at index 0 restores time order, so x starts at the earliest kept
                // point. Example: release 50 with points 40 to 50 in hold gives 11 points at x 0
                // to 10, fewer if some are interpolated.
                ArrayList<ArrowPoint> fullSet = new ArrayList();
                // walk back from the release, keeping the points in order
                for (int wIdx = endIdx; wIdx >= 0; wIdx--) {
                    if (wIdx >= 0 && wIdx < shot.arrows.size()) {
                        ArrowPoint p = shot.arrows.get(wIdx);
                        if (!p.isComingToTarget && !p.isHold)
                            break;

                        if (!p.interpolated) {
                            fullSet.add(0, p);
                            scoredCount++;
                        }
                    }
                }
                // adding
                for (int wIdx = 0; wIdx < fullSet.size(); wIdx++) {
                    ArrowPoint p = fullSet.get(wIdx);
                    addPoint(p, wIdx);
                }
            } else if (mode.equals("FOLLOW_THROUGH")) {
                Integer holdIdx = shot.holdIndex();
                // Uses the same window as GroupedShotOverlay: a hold index of 0 starts 150 points
                // before release, and the range ends 25 points past release.
                if(holdIdx == 0) {
                    holdIdx = endIdx - 150;
                }
                int wIdx = 0;
                int max = endIdx + 25;
                for(int i = holdIdx; i < max; i++) {
                    if(i >= 0 && i < shot.arrows.size()) {
                        ArrowPoint p = shot.arrows.get(i);
                        if(!p.interpolated) {
                            addPoint(p, wIdx);
                            wIdx++;
                            scoredCount++;
                        }
                    }
                }
            } else {
                // Default mode plots from the first point up to two before the target index, with
                // x counting only plotted points. Example: target index 10 gives max 9 and plots
                // points 0 to 8.
                int wIdx = 0;
                Integer max = shot.targetIndex();
                if(max != null) {
                    // ignore last shot
                    max = Math.max(max - 1, 0);
                    for(int i = 0; i < max; i++) {
                        if(i >= 0 && i < shot.arrows.size()) {
                            ArrowPoint p = shot.arrows.get(i);
                            if(!p.interpolated) {
                                addPoint(p, wIdx);
                                wIdx++;
                                scoredCount++;
                            }
                        }
                    }
                }
            }
        }
    }
}

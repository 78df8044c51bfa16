package com.velrazo.croberts.mantis.archerytrace;

import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.heatmap.geometry.Bounds;
import com.velrazo.croberts.mantis.heatmap.series.PointSeries;

import java.util.ArrayList;

// Trace built from a sequence of shots
public class ShotSeriesTrace extends BaseArcheryTrace {

    public ArrayList<SingleShotTrace> traces = new ArrayList<SingleShotTrace>();
    public int holdTime = 50;
    public int offset = 0;

    @Override
    public void reset() {

        super.reset();

        this.traces.clear();
        this.traceBounds.clear();

        this.displayBounds = new Bounds();
    }

    @Override
    public PointSeries getItem( int idx ) {
        return this.traces.get( idx );
    }

    @Override
    public int getCount() {
        return this.traces.size();
    }

    @Override
    public Point2 getPoint() {
        return null;
    }

    /**
     * Builds one trace per shot by walking backward from release + offset toward index 0. Points
     * are unshifted, so the trace stays in time order.
     */
    public void addTrace( ArcheryShot series, int idx ) {

        series.restore();

        SingleShotTrace t = new SingleShotTrace();

        series.computeProblems( holdTime );

        int release =  series.releaseIndex();

        if( release > 0 ) {

            // The counter starts at offset + holdTime and only non-filler points count down.
            // With offset 0 and holdTime 50, the walk stops after the 51st non-filler point.
            // When release is 0 or less, an empty trace is still added.
            for (int remaining = offset + holdTime, i = (release + offset); i >= 0; --i) {

                if (i >= 0 && i < series.arrows.size()) {

                    ArrowPoint shot = series.arrows.get(i);

                    if( !shot.interpolated ) {
                        remaining -= 1;
                    }

                    t.addShot(shot, true);

                    if( remaining < 0 ) {
                        break;
                    }
                }
            }
        }
        t.series = series;

        this.traces.add( t );

        // finish runs only after every point has been added, so the bounds copied below are final.
        t.finish();

        Bounds tmp = t.bounds.copy();
        this.traceBounds.add( tmp );

        // The overall bounds grow by the union of all traces. traceBounds keeps one entry per
        // trace, in the same order as traces.
        this.bounds.include( tmp );
    }
}

/*
 * Builds the trace of one shot from an ArcheryShot. loadSeries feeds its points to addShot,
 * starting from the release. addShot sorts each point into a phase path and sets its display
 * color. It also counts hold and coming-to-target points in heatCount and widens the bounds used
 * for scaling. The trace has no child series, and its single point is the release shot, which
 * getPoint returns.
 */
package com.velrazo.croberts.mantis.archerytrace;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.heatmap.series.PointSeries;

// Trace of a single shot
public class SingleShotTrace extends BaseArcheryTrace {

    public int heatCount = 0;
    public boolean holdOnly = false;
    /**
     * Extent, in raw units, at which the bounds stop growing on an axis; see addShot.
     */
    public float limit = 25.0f;
    public Point2 releaseShot;
    public float midX, midY;
    // moves the trace on screen by this many units; null for none
    public Point2 offset;
    public boolean showMasked = false;

    /** Where the trace's start marker goes: the draw. */
    public Integer startIndex() {
        return getDrawIndex();
    }

    /** Where the rise marker goes: the release. */
    public Integer risingIndex() {
        return getReleaseIndex();
    }

    @Override
    public void reset() {

        super.reset();

        this.heatCount = 0;
        this.releaseShot = null;
    }

    @Override
    public PointSeries getItem(int idx) {
        return null;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Point2 getPoint(){
        return this.releaseShot;
    }

    /**
     * Release and after-release points go to followThroughPath, and the release point also seeds
     * the hold, coming-to-target and draw paths. Before release, the first matching flag decides
     * the path: hold, then coming to target, then draw, then setup. Only hold and coming-to-target
     * points add to heatCount.
     */
    public void addShot( ArrowPoint point, boolean unshift ) {

        boolean needsX = false;
        boolean needsY = false;

        if( point.isRelease ) {
            this.releaseShot = point;
        }

        // The release point is treated as after release even when its own after-release flag is
        // off.
        if( point.isAfterRelease || point.isRelease ) {

            this.followThroughPath.add( point.x, point.y );

            // Sharing the release point lets each earlier phase path end at the release.
            if( point.isRelease ) {
                this.holdPath.add( point.x, point.y );
                this.comingToTargetPath.add( point.x, point.y );
                this.drawPath.add( point.x, point.y );
            }
            if( point.isFollowThrough ) {
                point.color = R.color.whiteSlight;
            }
            else {
                point.color = R.color.heat_red;
            }
        }else{
            if( point.isHold ) {
                this.heatCount++;
                this.holdPath.add( point.x, point.y );
                point.color = R.color.heat_orange;
            }else if( point.isComingToTarget ) {
                this.heatCount++;
                this.comingToTargetPath.add( point.x, point.y );
                point.color = R.color.heat_yellow;
            }else if( point.isDraw ) {
                // Draw points get a path but keep the color they arrived with.
                this.drawPath.add( point.x, point.y );
            }
            else if( point.isSetup ) {
                this.setupPath.add( point.x, point.y );
                point.color = R.color.heat_teal;
            }
        }

        // loadSeries walks backward from the release and inserts at the front, so shots still ends
        // up in time order.
        if( unshift ) {
            this.shots.add( 0, point );
        }else{
            this.shots.add( point );
        }

        if( !this.bounds.isEmpty() ) {
            // Once an axis reaches limit it stops growing, and after-release points widen it only
            // when holdOnly is set. The check comes before the include, so one point can push past
            // limit: width 24 with limit 25 and a point 10 beyond the edge gives width 34, and x
            // is frozen after that.
            needsX = (this.bounds.getWidth() < this.limit) && ((this.holdOnly) || !point.isAfterRelease );
            needsY = (this.bounds.getHeight() < this.limit) && ((this.holdOnly) || !point.isAfterRelease );
        }else{
            needsX = true;
            needsY = true;
        }

        if( needsX ) {
            this.bounds.includeX( point.x );

            // A margin of 5 on each side leaves room for the release marker.
            if( point.isRelease && !this.suppressMarkers ) {
                this.bounds.includeX( point.x - 5 );
                this.bounds.includeX( point.x + 5 );
            }
        }
        if( needsY ) {
            this.bounds.includeY( point.y );

            if( point.isRelease && !this.suppressMarkers ) {
                this.bounds.includeY( point.y - 5 );
                this.bounds.includeY( point.y + 5 );
            }
        }
    }

    public void loadSeries( ArcheryShot series ) {

        // Resetting first clears the cached phase indexes and paths, so reloading replaces the
        // previous shot.
        this.reset();

        this.series = series;

        if( series == null ) {
            return;
        }

        series.restore();

        if( series.arrows.size() == 0 ) {
            return;
        }

        Integer release = series.releaseIndex();
        if( release != null ) {

            // With holdOnly set, neither the release nor anything before it is loaded; only points
            // after the release are.
            if( !this.holdOnly ) {
                // up from the release
                for( int i = release; i >= 0; --i ) {
                    // Points nearest the release arrive first and fill the bounds first, so early
                    // setup and draw points stop widening them once limit is reached.
                    if( i >= 0 && i < series.arrows.size() ) {
                        this.addShot( series.arrows.get(i), true );
                    }
                }
            }

            // down from the release
            for( int i = release + 1; i < series.arrows.size(); ++i ) {
                this.addShot( series.arrows.get(i), false );
            }
        }
    }
}

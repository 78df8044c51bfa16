/*
 * Holds one archery shot as a list of ArrowPoints and turns it into colored screen paths. The
 * phase lookups find the draw, coming-to-target, hold, release and hit positions by scanning the
 * shots' flags. Each search starts from the previous phase's result and is cached until reset.
 * buildPaths maps every shot through the series' offset, scale and origin and splits the trace
 * into ColorSections wherever the color changes. It fills the gap between neighbouring shots with
 * Catmull-Rom curve points, and applyTransform runs it and publishes the sections. Subclasses such
 * as SingleShotTrace fill the shots and the phase Bounds.
 */
package com.velrazo.croberts.mantis.archerytrace;

import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.heatmap.geometry.Bounds;
import com.velrazo.croberts.mantis.heatmap.series.PointSeries;
import com.velrazo.croberts.mantis.model.holster.ColorSection;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public abstract class BaseArcheryTrace extends PointSeries {

    /**
     * Raw points in time order; scaledShots holds their screen-space copies and is rebuilt on each
     * buildPaths.
     */
    public ArrayList<ArrowPoint> shots = new ArrayList<ArrowPoint>();
    public ArrayList<ArrowPoint> scaledShots = new ArrayList<ArrowPoint>();
    public Bounds scaledPath = new Bounds();
    public ArcheryShot series;

    /**
     * Per-phase extents of the raw points, filled by subclasses as shots are added.
     */
    public Bounds followThroughPath  = new Bounds();
    public Bounds holdPath           = new Bounds();
    public Bounds comingToTargetPath = new Bounds();
    public Bounds drawPath           = new Bounds();
    public Bounds setupPath          = new Bounds();
    public boolean scaleEnabled = true;
    /**
     * When true, SingleShotTrace leaves out the margin of 5 it adds around the release point.
     */
    public boolean suppressMarkers = false;

    /**
     * Cached phase positions, where null means not yet searched; once set they stay until reset,
     * so shots added later are not rescanned.
     */
    private Integer releaseIndex = null;
    private Integer holdIndex = null;
    private Integer comingIndex = null;
    private Integer drawIndex   = null;
    private Integer hitIndex    = null;

    /**
     * Works on a clone so the raw shot keeps its coordinates, and the negated y scale flips the y
     * axis; with originX 10, scaleX 2 and offsetX 100, x 15 maps to 100 + 2 * 5 = 110.
     */
    private ArrowPoint scaledShotAt( int idx ) {

        ArrowPoint original = this.shots.get(idx);
        ArrowPoint shot = original.clone();

        shot.x = offsetX + (scaleX * (original.x - originX));
        shot.y = offsetY + (-scaleY * (original.y - originY));

        return shot;
    }

    @Override
    public void reset() {

        super.reset();

        // Fresh lists rather than clear(), so a list taken from this trace before reset keeps its
        // old contents.
        this.scaledShots = new ArrayList<ArrowPoint>();
        this.shots = new ArrayList<ArrowPoint>();

        this.followThroughPath  = new Bounds();
        this.holdPath           = new Bounds();
        this.comingToTargetPath = new Bounds();
        this.drawPath           = new Bounds();
        this.setupPath          = new Bounds();

        // Clearing the caches makes the next getter call search the new shots.
        this.releaseIndex = null;
        this.holdIndex    = null;
        this.comingIndex  = null;
        this.drawIndex    = null;
        this.hitIndex     = null;
    }

    /**
     * The phases form a chain, each search starting where the previous one was found. Draw is the
     * first draw point, coming the first coming-to-target point from draw, hold the first hold point
     * from coming, release the first release point from hold, and hit the first arrow-hit point from
     * release. A miss caches 0, so the later searches in the chain restart from the beginning.
     */
    public Integer getComingIndex() {

        if( this.comingIndex == null ) {

            for( int i = this.getDrawIndex(); i < this.shots.size(); ++i ) {

                if( this.shots.get(i).isComingToTarget) {
                    Logger.logInfo( "BaseArcheryTrace",  "is_coming_to_target at " + i + " in " + this.shots.size());
                    this.comingIndex = i;
                    break;
                }
            }
        }

        // A cached 0 from a miss or an empty list cannot be told apart from a real match at index
        // 0.
        if( this.comingIndex == null ) {
            this.comingIndex = 0;
        }

        return this.comingIndex;
    }

    public Integer getHitIndex() {

        if( this.hitIndex == null ) {

            Logger.logInfo( "BaseArcheryTrace",  "find arrow hit in " + this.shots.size());

            // The release search starts at hold, which starts at coming, which starts at draw, so
            // one call here can fill all five caches.
            for( int i = this.getReleaseIndex(); i < this.shots.size(); ++i ) {

                if( this.shots.get(i).isArrowHit) {
                    Logger.logInfo( "BaseArcheryTrace",  "arrow hit at " + i + " in " + this.shots.size());
                    this.hitIndex = i;
                    break;
                }
            }
        }

        if( this.hitIndex == null ) {
            Logger.logInfo( "BaseArcheryTrace",  "did not find arrow hit in " + this.shots.size());
            this.hitIndex = 0;
        }

        return this.hitIndex;
    }

    public Integer getDrawIndex() {

        if( this.drawIndex == null ) {

            for( int i = 0; i < this.shots.size(); ++i ) {

                if( this.shots.get(i).isDraw) {
                    Logger.logInfo( "BaseArcheryTrace",  "is_draw at " + i + " in " + this.shots.size());
                    this.drawIndex = i;
                    break;
                }
            }
        }

        if( this.drawIndex == null ) {
            this.drawIndex = 0;
        }

        return this.drawIndex;
    }

    /**
     * Out-of-range indexes, including the 0 a phase getter returns for an empty list, give null
     * instead of throwing.
     */
    public ArrowPoint getShot( int idx ) {

        if( idx >= 0 && idx < this.shots.size() ) {
            return this.shots.get( idx );
        }else{
            return null;
        }
    }

    public Integer getReleaseIndex() {

        if( this.releaseIndex == null ) {

            for( int i = this.getHoldIndex(); i < this.shots.size(); ++i ) {

                if( this.shots.get(i).isRelease ) {
                    this.releaseIndex = i;
                    break;
                }
            }
        }

        if( this.releaseIndex == null ) {
            Logger.logInfo( "BaseArcheryTrace",  "did not find release in " + this.shots.size());
            this.releaseIndex = 0;
        }

        return this.releaseIndex;
    }

    public Integer getHoldIndex() {

        if( this.holdIndex == null ) {

            for( int i = this.getComingIndex(); i < this.shots.size(); ++i ) {

                if( this.shots.get(i).isHold) {
                    Logger.logInfo( "BaseArcheryTrace",  "is_hold at " + i + " in " + this.shots.size());
                    this.holdIndex = i;
                    break;
                }
            }
        }

        if( this.holdIndex == null ) {
            this.holdIndex = 0;
        }

        return this.holdIndex;
    }

    /** Places the shots on screen with the current offset and scale; the views draw the sections. */
    public void applyTransform() {
        // buildPaths replaces colorSections, so it must run before the new list is handed to
        // sections.
        buildPaths();
        sections = colorSections;
    }

    public void buildPaths() {

        this.scaledShots = new ArrayList<ArrowPoint>();
        this.colorSections = new ArrayList<ColorSection>();

        ColorSection colorSeries = null;

        this.scaledPath = new Bounds();

        // With empty bounds, scaledShots and colorSections stay empty and no scaling happens.
        if( this.bounds.isEmpty() ) {
            Logger.logInfo( "Trace", "There are no points to scale" );
            return;
        }

        ArrowPoint shot;
        int color;
        int shotCount = this.shots.size();

        for( int i = 0; i < shotCount; ++i ) {

            shot = this.scaledShotAt( i );

            this.scaledPath.addPoint( shot );

            this.scaledShots.add( shot );

            // The first shot opens the first section with its own color, after-release flag and
            // style.
            if( i == 0 ) {

                color = shot.color;

                colorSeries = new ColorSection( color );
                colorSeries.isAfterRelease = shot.isAfterRelease;
                colorSeries.style = shot.style;
                colorSeries.add( shot );
            } else if (i < (shotCount - 2)) {

                // Cubic interpolation
                ArrowPoint shotPrev = this.scaledShotAt(i - 1);
                // The curve between shot and shotNext needs a point on each side, so only shots
                // with two successors are smoothed; with 5 shots, indexes 1 and 2 are smoothed and
                // 3 and 4 fall to the plain branch below.
                ArrowPoint shotNext = this.scaledShotAt(i + 1);
                ArrowPoint shotLast = this.scaledShotAt(i + 2);

                // A section takes its color from the shot it runs to; a change closes the current
                // section and opens a new one at this shot, so both sections share that point.
                color = shotNext.color;

                if( colorSeries.color != color ) {

                    this.colorSections.add( colorSeries );

                    colorSeries = new ColorSection( color );
                    colorSeries.add( shot );

                    colorSeries.isAfterRelease = shotNext.isAfterRelease;
                    colorSeries.style = shotNext.style;
                }

                // Catmull-Rom coefficients, a to c for x and d to f for y, taken from the four
                // points around the segment.
                double a = ( shotNext.x - shotPrev.x );
                double b = ( 2 * shotPrev.x - 5 * shot.x + 4 * shotNext.x - shotLast.x );
                double c = ( 3 * shot.x - shotPrev.x - 3 * shotNext.x + shotLast.x );

                double d = ( shotNext.y - shotPrev.y );
                double e = ( 2 * shotPrev.y - 5 * shot.y + 4 * shotNext.y - shotLast.y );
                double f = ( 3 * shot.y - shotPrev.y - 3 * shotNext.y + shotLast.y );

                // six steps of 1/6 between this shot and the next
                for (int j = 0; j < 6; ++j) {
                    // mu runs 0, 1/6 up to 5/6; at mu 0 the formula gives the shot itself, and mu
                    // 1 would give shotNext, which is added after the loop instead.
                    float mu = j * 0.16666667f;
                    float muM2 = mu * mu;
                    float muM3 = mu * mu * mu;

                    Point2 pt = new Point2(
                        (float) (0.5 * (2 * shot.x + a * mu + b * muM2 + c * muM3)),
                        (float) (0.5 * (2 * shot.y + d * mu + e * muM2 + f * muM3))
                    );

                    colorSeries.addPoint( pt, false );
                }

                colorSeries.add( shotNext );
            }else {
                // Shots too near the end to be smoothed are appended as they are.
                if( colorSeries != null ) {
                    colorSeries.add( shot );
                }
            }
        }

        // The last open section is never added inside the loop, so it is added here.
        if( colorSeries != null ) {
            this.colorSections.add( colorSeries );
        }
    }
}

/*
 * Builds a heat map and hold scores from one shot's yaw/pitch samples. loadShot clears all state
 * and stores each sample as a point, keeping running sums and point bounds. rebuildShots then maps
 * the points through offset, scale and translate into screen-space shots with their own bounds.
 * updateScores measures the point path and writes score and moa, reading the time value from the
 * HeatMapController singleton. buildHeatGrid bins the shots into square cells and sorts the cells
 * into five colour buckets by comparing each cell's count with the mean count of occupied cells;
 * colorFor reads that mean through the shared average field.
 */
package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.geometry.Bounds;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds one loaded shot as raw points plus their transformed copies (shots), the bounds of each
 * and the scores derived from them. Fields are public and reset together in reset().
 */
public class HeatMap {

    private String tag = "HeatMap";
    public Shot shot = null;
    /**
     * Both lists are filled by inserting at index 0, so points holds the last sample first, and
     * shots, rebuilt from points, ends up in sample order.
     */
    public ArrayList<Point2> shots = new ArrayList<>();
    public ArrayList<Point2> points = new ArrayList<>();
    public Bounds shotBounds = new Bounds();
    public Bounds pointBounds = new Bounds();

    /**
     * Largest single-cell count seen by buildHeatGrid; it only grows across builds until reset.
     */
    private int maxCount = 0;
    /**
     * Mean count over occupied cells. buildHeatGrid sets it and colorFor reads it, so colorFor
     * only grades meaningfully after a grid build.
     */
    public float average;
    /**
     * These fields are applied by rebuildShots; reset returns them to the identity mapping (offset
     * 0, scale 1, translate 0).
     */
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;
    public float translateX = 0.0f;
    public float translateY = 0.0f;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;

    /**
     * Running sums of raw point coordinates, used by updateScores to find the centroid.
     */
    public float sumX = 0.0f;
    public float sumY = 0.0f;

    /**
     * score comes from updatePathScore and moa from updateBoxSize. reset does not clear them, so
     * they keep the previous result until updateScores runs again.
     */
    public double score = 0.0;
    public double moa = 0.0;
      
    public HeatMap() {
        super();
    }

    public void addPoint(Point2 point) {
        // Prepending leaves the first sample loaded at the end of the list; updateScores relies on
        // this to find the start point.
        points.add(0, point);
        pointBounds.include(point);
        sumX += point.x;
        sumY += point.y;
    }
    
    public void addShot(Point2 point) {
        shots.add(0, point);

        shotBounds.include(point);
    }

    /**
     * Takes the larger side of the point bounds, subtracts a fixed allowance, clamps at zero and
     * divides by a fixed unit to get moa. For example, a 0.05 by 0.03 box gives maxSize 0.05 −
     * 0.020285 ≈ 0.0297 and moa ≈ 1.78.
     */
    public void updateBoxSize() {
        float x = pointBounds.width();
        float y = pointBounds.height();

        float maxSize = Math.max(x, y) - 0.020285234f;

        // A box smaller than the allowance counts as zero rather than as a negative size.
        if (maxSize < 0.0f) {
            maxSize = 0.0f;
        }

        moa = maxSize / 0.016666668f;
        Logger.logInfo(tag, "Max box size: " + maxSize + " MOA: " + moa);
    }

    /**
     * Walks points from the last sample back to the first and sums three distances: consecutive
     * steps (path length), each point's distance to the first sample, and each point's distance to
     * the centroid. It then scores them and updates moa.
     */
    public void updateScores() {

        Point2 first = null;
        
        if (points.size() > 0) {
            // Because points are prepended, the last index holds the first sample.
            first = points.get(points.size() - 1);
        }

        // Centroid of all raw points, taken from the running sums.
        Point2 center = new Point2(sumX / points.size(), sumY / points.size());
        
        double startDistance = 0.0;
        double pathLength = 0.0;
        double centerDistance = 0.0;
        
        Point2 last = null;
        
        for(int x = 0; x < points.size(); x++) {
            Point2 point = points.get(x);
            
            // The first visited point has no predecessor, so n points give n − 1 path steps.
            if (last != null) {
                pathLength += DisplayUtil.distance(last, point);
            }
            
            startDistance += DisplayUtil.distance(first, point);
            
            centerDistance += DisplayUtil.distance(point, center);
            
            last = point;
        }

        // Of the three scores, only updatePathScore writes a field (score). The other two are only
        // logged.
        updateStartScore(startDistance);
        updatePathScore(pathLength);
        updateCenterScore(centerDistance);
        updateBoxSize();
    }
    
    /**
     * Scores a summed distance on 0..100. It subtracts a base, divides by a scale, and clamps;
     * both base and scale are proportional to the controller's time value. The result is only
     * logged.
     */
    public void updateStartScore(double distance) {
        
        float base = 1.6195f * HeatMapController.getInstance().defaultTime;
        float scale = 425.0f * HeatMapController.getInstance().defaultTime;

        Logger.logInfo(tag, "my distance: " + distance + " over " + HeatMapController.getInstance().defaultTime);
        
        distance -= base;
        
        double myScore = 100.0 - (distance / scale) * 100.0;
        
        if (myScore > 100.0) {
            myScore = 100.0;
        }
        
        if (myScore < 0.0) {
            myScore = 0.0;
        }
        
        Logger.logInfo(tag, "my score1: " + myScore);
    }
    
    /**
     * Uses the same formula as the other scores with a smaller base and scale, and is the only
     * score stored. With time 10, base is 1.76 and scale is 90, so a path length of 46.76 gives
     * 100 − 45/90·100 = 50.
     */
    public void updatePathScore(double distance) {
        
        float base = 0.176f * HeatMapController.getInstance().defaultTime;
        float scale = 9.0f * HeatMapController.getInstance().defaultTime;

        Logger.logInfo(tag, "my distance: " + distance + " over " + HeatMapController.getInstance().defaultTime);
        
        distance -= base;
        
        double myScore = 100.0 - (distance / scale) * 100.0;
        
        // Distances below the base would score above 100 and large ones below 0, so both ends are
        // clamped.
        if (myScore > 100.0) {
            myScore = 100.0;
        }
        
        if (myScore < 0.0) {
            myScore = 0.0;
        }
        
        Logger.logInfo(tag, "my score2: " + myScore);
        
        score = myScore;
    }
    
    /**
     * Uses the same base and scale as updateStartScore, applied to the summed distances from the
     * centroid; the result is only logged.
     */
    public void updateCenterScore(double distance) {
        
        float base = 1.6195f * HeatMapController.getInstance().defaultTime;
        float scale = 425.0f * HeatMapController.getInstance().defaultTime;

        Logger.logInfo(tag, "my distance: " + distance + " over " + HeatMapController.getInstance().defaultTime);
        
        distance -= base;
        
        double myScore = 100.0 - (distance / scale) * 100.0;
        
        if (myScore > 100.0) {
            myScore = 100.0;
        }
        
        if (myScore < 0.0) {
            myScore = 0.0;
        }
        
        Logger.logInfo(tag, "my score3: " + myScore);
    }

    public void reset() {
        shot = null;
        offsetX = 0.0f;
        offsetY = 0.0f;
        translateX = 0.0f;
        translateY = 0.0f;
        scaleX = 1.0f;
        scaleY = 1.0f;
        maxCount = 0;
        average = 0.0f;
        sumX = 0.0f;
        sumY = 0.0f;
        // New list and bounds objects replace the old ones, so any caller still holding the
        // previous references keeps the old data.
        shots = new ArrayList<>();
        points = new ArrayList<>();
        shotBounds = new Bounds();
        pointBounds = new Bounds();
    }

    /**
     * Returns five lists of cells in the order green, lime, yellow, orange, red, or an empty outer
     * list when the shots have no bounds. The grid is indexed column first, and cell (i, j) is
     * anchored at minX + i·cellSize, minY + j·cellSize.
     */
    public ArrayList<ArrayList<HeatCell>> buildHeatGrid(final int columns,
                                                        final int rows,
                                                        final float cellSize) {

        ArrayList<ArrayList<HeatCell>> heatGrid = new ArrayList<>();

        if (shotBounds.isEmpty()) {
            return heatGrid;
        }

        float y;
        float x = shotBounds.minX;
        for (int i = 0; i < columns; ++i) {
            y = shotBounds.minY;
            ArrayList<HeatCell> column = new ArrayList<>();
            for (int j = 0; j < rows; ++j) {
                HeatCell heatCell = new HeatCell();
                heatCell.point = new Point2(x, y);
                y += cellSize;
                column.add(heatCell);
            }
            x += cellSize;
            heatGrid.add(column);
        }

        for (Point2 point : shots) {
            // Null entries in shots are skipped rather than counted.
            if (point == null) {
                continue;
            }
            // The cast truncates, so a shot at minX + 2.7·cellSize lands in column 2. columns and
            // rows must cover the shot bounds for these indexes to exist.
            int c = (int) ((point.x - shotBounds.minX) / cellSize);
            int r = (int) ((point.y - shotBounds.minY) / cellSize);
            heatGrid.get(c).get(r).count++;
            maxCount = Math.max(heatGrid.get(c).get(r).count, maxCount);
        }

        ArrayList<ArrayList<HeatCell>> colorList = new ArrayList<>();

        ArrayList<HeatCell> green = new ArrayList<>();
        ArrayList<HeatCell> lime = new ArrayList<>();
        ArrayList<HeatCell> yellow = new ArrayList<>();
        ArrayList<HeatCell> orange = new ArrayList<>();
        ArrayList<HeatCell> red = new ArrayList<>();
        
        // Compute the average
        float count = 0.0f;
        float total = 0.0f;

        // Only cells with at least one shot enter the mean, so empty cells do not dilute it; for
        // example, counts 1, 3 and 8 give an average of 4.
        for (ArrayList<HeatCell> column : heatGrid) {
            for (HeatCell cell : column) {
                if (cell.count > 0) {
                    count += 1.0f;
                    total += cell.count;
                }
            }
        }

        // With no occupied cell the divisor stays 1, so average becomes 0 instead of NaN.
        if (count == 0) {
            count = 1.0f;
        }
        
        average = total / count;        
        
        Iterator<ArrayList<HeatCell>> columnIterator = heatGrid.iterator();

        while (columnIterator.hasNext()) {
            ArrayList<HeatCell> column = columnIterator.next();
            java.util.Iterator<HeatCell> cellIterator = column.iterator();

            // Every cell, empty ones included, lands in exactly one bucket. Empty cells always go
            // to green.
            while (cellIterator.hasNext()) {
                HeatCell cell = cellIterator.next();
                int color = colorFor(cell.count);
                
                switch(color) {
                    case R.color.heat_green:
                        green.add(cell);
                        break;
                    case R.color.heat_lime:
                        lime.add(cell);
                        break;
                    case R.color.heat_yellow:
                        yellow.add(cell);
                        break;
                    case R.color.heat_orange:
                        orange.add(cell);
                        break;
                    case R.color.heat_red:
                        red.add(cell);
                        break;
                }
            }
        }
        
        colorList.add(green);
        colorList.add(lime);
        colorList.add(yellow);
        colorList.add(orange);
        colorList.add(red);

        return colorList;
    }

    /**
     * With average 4, counts 8, 4, 2, 1 and 0 give ratios 2, 1, 0.5, 0.25 and 0, and so red,
     * orange, yellow, lime and green in turn.
     */
    public int colorFor(int count) {
        
        float difference = count / average;
        
        if (difference >= 2.0f) {
            return R.color.heat_red;
        }
        
        if (difference >= 1.0f) {
            return R.color.heat_orange;
        }
        
        if (difference >= 0.5f) {
            return R.color.heat_yellow;
        }
        
        if (difference >= 0.25f) {
            return R.color.heat_lime;
        }
        
        return R.color.heat_green;
    }

    public boolean hasShot() {
        return shot != null;
    }

    /**
     * Recomputes every shot from the raw points with the current offset, scale and translate, so
     * it must run again after any of those fields change.
     */
    public void rebuildShots() {
        shotBounds = new Bounds();
        shots = new ArrayList<>();

        for (int x = 0; x < points.size(); ++x) {
            Point2 p = points.get(x);
            float newX = (p.x - offsetX) * scaleX + translateX;
            // y is negated after offsetting, so a larger pitch gives a smaller y.
            float newY = -(p.y - offsetY) * scaleY + translateY;
            // Prepending while walking the last-sample-first points list leaves shots in sample
            // order.
            addShot(new Point2(newX, newY));
        }
    }

    /**
     * reset() runs first so sums, bounds and lists never mix two shots. pitches and yaws are
     * read as parallel lists; yaws must be at least as long as pitches.
     */
    public void loadShot(Shot shot) {
        reset();

        this.shot = shot;

        float x;
        float y;

        for (int i = 0; i < shot.pitches.size(); i++) {
            // Pitch becomes y and yaw becomes x.
            y = shot.pitches.get(i);
            x = shot.yaws.get(i);
            addPoint(new Point2(x, y));
        }
        
        if (!pointBounds.isEmpty()) {
            Logger.logInfo(tag, "Base after: " + pointBounds.width() + " x " + pointBounds.height());
        }
    }

}

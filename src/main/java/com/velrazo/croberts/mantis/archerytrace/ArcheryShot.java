/*
 * Turns the yaw and pitch traces held by the base Shot into a list of ArrowPoints and labels each
 * point as setup, draw, aim, hold, release, follow-through or arrow hit. restore() builds the
 * points and then goes one of two ways. If phase boundaries were saved in extras earlier, it
 * reapplies them. Otherwise it detects the release window and walks back to find the phases; in
 * official mode it also clips leading samples and scores steadiness per axis. The index getters
 * find each boundary lazily and cache it, each starting its search at the previous boundary (draw,
 * then target, then hold, then release, then arrow or clicker). reset() thins the raw arrays
 * before storage and records the rate in extras, which restore() checks later.
 */
package com.velrazo.croberts.mantis.archerytrace;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.core.plot.ArrowBase;
import com.velrazo.croberts.mantis.heatmap.geometry.Bounds;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.heatmap.Session;
import com.velrazo.croberts.mantis.heatmap.Shot;
import com.velrazo.croberts.mantis.util.Analytics;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;

public class ArcheryShot extends Shot {

    private String logTag = "ArcheryShot";

    /**
     * Distance in raw samples back from shotIndex to the clicker sample, so the clicker sits at
     * shotIndex - clicker; 0 means no clicker.
     */
    public int clicker;
    /**
     * Per-axis steadiness scores from axisScore, set only in official mode; only positive values
     * count toward the overall score.
     */
    public float yaw, pitch;
    public int sampleCount;
    // 1 for the first end of its session
    public int endNumber;
    /**
     * In the official clip search of restore, the backward walk stops once a setup or draw point
     * lies more than this far below the release y.
     */
    private int maxGap = 25;

    /**
     * Processed points built by restore; their indices follow the kept samples, so they differ
     * from the raw pitches/yaws indices whenever samples were thinned.
     */
    public ArrayList<ArrowPoint> arrows;
    /**
     * Form tips from FormTip.analyzeShot, replaced on each computeProblems call and searched by
     * side in hasProblem.
     */
    public ArrayList<FormTip> problems;

    /**
     * Lazily found phase boundaries; null means not searched yet or not found. The getters return
     * 0 when nothing is found but leave the field null, so the next call searches again.
     */
    private Integer cachedRelease;
    private Integer cachedHold;
    private Integer cachedTarget;
    private Integer cachedDraw;
    private Integer cachedArrow;
    private Integer cachedClicker;

    /**
     * Pairs an absolute per-sample delta with its index in arrows, so the weight can still come
     * from the position after sorting.
     */
    private class Deviation {
        private float deviation;
        private int index;

        public Deviation(float deviation, int index) {
            this.deviation = deviation;
            this.index = index;
        }
    }

    /**
     * Sorts deviations in ascending order, so the largest deltas end up at the tail of the list.
     */
    private class ScoreComparator implements Comparator<Deviation> {
        @Override
        public int compare(Deviation first, Deviation second) {
            if (first.deviation < second.deviation) {
                return -1;
            } else if (first.deviation > second.deviation) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Scores steadiness on one axis over the hold-to-release stretch: the larger and later the
     * wobble, the lower the score. Returns 0 when hold or release is missing or the stretch is
     * empty.
     */
    private float axisScore(String axis) {
        Integer holdIndex = holdIndex();
        Integer releaseIndex = releaseIndex();
        if (releaseIndex != null && holdIndex != null) {
            // Caps the stretch at the last 300 points before release, e.g. hold 100 and release
            // 500 give hold 200.
            if (releaseIndex - holdIndex > 300) {
                holdIndex = releaseIndex - 300;
            }
            ArrayList<Deviation> deviations = new ArrayList<>();
            // When both boundaries are unfound they are both 0, so this check leaves deviations
            // empty and the method returns 0.
            if (holdIndex < releaseIndex) {
                deviations = collectDeviations(holdIndex, releaseIndex, axis, 0.1f, 0);
            }
            if (deviations.size() > 0) {
                Collections.sort(deviations, new ScoreComparator());
                float totalWeights = 0;
                float scoreDiff = 0;
                int bestN = 0;
                // With more than 10 samples, only the largest quarter is used; e.g. 40 deviations
                // give bestN 30, so entries 30 to 39 count. With 10 or fewer, all count.
                if (deviations.size() > 10) {
                    bestN = (int) Math.floor(deviations.size() * 0.75);
                }
                for (int i = bestN; i < deviations.size(); i++) {
                    Deviation d = deviations.get(i);
                    // The weight rises linearly from 0 at the hold to nearly 1 just before
                    // release, so late wobble costs more. totalWeights counts entries, not
                    // weights, so the result is a weighted sum divided by the entry count.
                    float weight = (float) (d.index - holdIndex) / (releaseIndex - holdIndex);
                    scoreDiff += (d.deviation) * weight;
                    totalWeights++;
                }
                if (totalWeights > 0) {
                    // Maps the mean to a score, e.g. 0.05 gives 100 - 60 = 40. A mean of 0.1 gives
                    // -20, which becomes (50 - 20) / 6 = 5. Large means from widened limits can
                    // still end up negative.
                    float s = (float) (100 - ((scoreDiff / totalWeights)) * 1200);
                    if (s < 10) {
                        // correct this very low score...
                        s = (50f + s) / 6f;
                    }
                    return s;
                }
            }
        }
        return 0;
    }

    /**
     * Collects non-interpolated samples in [startIndex, endIndex) whose absolute delta is under
     * the limit. "pitch" reads verticalDelta and any other axis reads horizontalDelta. If nothing
     * qualifies, it retries with the limit doubled: 0.1, 0.2, 0.4 and so on, for 11 tries at most,
     * then returns an empty list.
     */
    private ArrayList<Deviation> collectDeviations(int startIndex, int endIndex, String axis, float deviationLimit, int attempt) {
        ArrayList<Deviation> deviations = new ArrayList<>();
        Logger.logInfo(logTag, axis + " under " + deviationLimit);
        if (attempt > 10) {
            Logger.logInfo(logTag, "TOO MANY ATTEMPTS");
            return deviations;
        }
        for (int i = startIndex; i < endIndex; i++) {
            ArrowPoint p = arrows.get(i);
            if (!p.interpolated) {
                float delta;
                if (axis.equals("pitch")) {
                    delta = Math.abs(p.verticalDelta);
                } else {
                    delta = Math.abs(p.horizontalDelta);
                }
                // Per-sample deltas are logged only on the second try, i.e. after the first limit
                // found nothing.
                if (attempt == 1) {
                    Logger.logInfo(logTag, axis + ": " + i + " " + delta);
                }
                if (delta < deviationLimit) {
                    deviations.add(new Deviation(delta, i));
                }
            }
        }
        if (deviations.size() == 0) {
            Logger.logInfo(logTag, "Retry...");
            return collectDeviations(startIndex, endIndex, axis, deviationLimit * 2, attempt + 1);
        }
        return deviations;
    }

    /**
     * Counts the non-interpolated points in each phase up to the first release flag. A point can
     * carry more than one flag, so hold wins over aim, aim over draw, and anything unflagged
     * counts as setup.
     */
    private void saveTimings() {
        int drawTime = 0;
        int targetTime = 0;
        int holdTime = 0;
        int setupTime = 0;
        for (ArrowPoint p : arrows) {
            if (p.isRelease) {
                break;
            }
            if (p.interpolated) {
                continue;
            }
            if (p.isHold) {
                holdTime++;
            } else if (p.isComingToTarget) {
                targetTime++;
            } else if (p.isDraw) {
                drawTime++;
            } else {
                setupTime++;
            }
        }
        // Saved boundaries make a later restore take the assignPhases path instead of detecting
        // phases again. A boundary that was not found is stored as 0.
        try {
            extras.put("archery_draw_index", drawIndex());
            extras.put("archery_target_index", targetIndex());
            extras.put("archery_hold_index", holdIndex());
            extras.put("archery_release_index", releaseIndex());
            extras.put("archery_arrow_index", arrowIndex());
            extras.put("archery_setup_time", setupTime);
            extras.put("archery_draw_time", drawTime);
            extras.put("archery_target_time", targetTime);
            extras.put("archery_hold_time", holdTime);
        } catch (JSONException e) {
            Logger.logError(logTag, e + "", e);
        }
    }

    public ArcheryShot() {
        super();
        cachedRelease = null;
        cachedHold = null;
        cachedTarget = null;
        cachedDraw = null;
        cachedArrow = null;
        cachedClicker = null;
        arrows = new ArrayList<>();
        problems = new ArrayList<>();
        yaw = 0;
        pitch = 0;
        sampleCount = 0;
        clicker = 0;
    }

    /**
     * Stops restore from appending points to arrows a second time. It is set only once pitches and
     * yaws are known to be non-empty, so an early return leaves a retry possible.
     */
    private boolean analyzed = false;

    /**
     * Removes the first addToShotIndex raw samples from every raw array and shifts shotIndex and
     * pullIndex by the same amount, so both stay valid in the trimmed arrays. The count must not
     * exceed the array sizes, or subList throws. arrows is not touched here; the caller trims it.
     */
    private void dropLeading(int addToShotIndex) {
        Logger.logInfo(logTag, "Taking off the first " + addToShotIndex + " of "
                + pitches.size() + " points");
        List slicedArray;
        slicedArray = pitches.subList(addToShotIndex, pitches.size());
        pitches = new ArrayList<>(slicedArray);
        slicedArray = yaws.subList(addToShotIndex, yaws.size());
        yaws = new ArrayList<>(slicedArray);
        // absolutePitches and cants are optional and are trimmed only when present and non-empty.
        if (absolutePitches != null && absolutePitches.size() > 0) {
            slicedArray = absolutePitches.subList(addToShotIndex, absolutePitches.size());
            absolutePitches = new ArrayList<>(slicedArray);
        }
        if (cants != null && cants.size() > 0) {
            slicedArray = cants.subList(addToShotIndex, cants.size());
            cants = new ArrayList<>(slicedArray);
        }
        shotIndex -= addToShotIndex;
        pullIndex -= addToShotIndex;
        Logger.logInfo(logTag, "now at " + pitches.size() + " points");
    }

    /**
     * Reapplies phase flags from the saved boundaries, which must all be set (they are unboxed)
     * and non-decreasing: [0, draw) setup, [draw, target) draw, [target, hold) aim, [hold,
     * release) hold, then release and follow-through, with the follow-through flag before the arrow
     * index and the arrow-hit flag at it. Only the setup, release and after-release flags are
     * cleared first.
     */
    private void assignPhases() {
        for (int i = 0; i < arrows.size(); i++) {
            ArrowPoint point = arrows.get(i);
            point.isSetup = false;
            point.isRelease = false;
            point.isAfterRelease = false;
            // Each cached boundary is unboxed here, so a null field throws. Setting isSetup first
            // means points before the draw end up with only the setup flag among those this loop
            // clears.
            if (i < cachedDraw) {
                point.isSetup = true;
            } else if (i < cachedTarget) {
                point.isDraw = true;
            } else if (i < cachedHold) {
                point.isComingToTarget = true;
            } else if (i < cachedRelease) {
                point.isHold = true;
            } else {
                // When the release and arrow indices coincide, that one point gets both the
                // release and the arrow-hit flag.
                if (i == cachedRelease) {
                    point.isRelease = true;
                } else {
                    point.isAfterRelease = true;
                    if (i < cachedArrow) {
                        point.isFollowThrough = true;
                    }
                }
                if (i == cachedArrow) {
                    point.isArrowHit = true;
                }
            }
        }
        // Recomputes form tips with a 50-real-sample lookback now that the flags are in place.
        computeProblems(50);
    }

    /**
     * Moves the release back to the start of the first steady stretch within 50 samples before the
     * last release point. It then follows the trace forward from there, for at most 60 samples,
     * until it turns sharply or reverses, and marks the end of that run as the arrow hit.
     */
    private void markReleaseWindow() {
        // restore flags only the sample at shotIndex as the release, so this normally finds that
        // point.
        Integer releaseIndex = null;
        for (int i = arrows.size() - 1; i >= 0; i--) {
            ArrowPoint p = arrows.get(i);
            if (p.isRelease) {
                releaseIndex = i;
                break;
            }
        }
        if (releaseIndex != null) {
            int i;
            Bounds b1 = new Bounds();
            Bounds b2 = new Bounds();
            Bounds b3 = new Bounds();
            Bounds b4 = new Bounds();
            Bounds b5 = new Bounds();
            // Index where the first steady window was found, which is the earliest point of that
            // window; it stays null when no window was tight enough.
            Integer safeRange = null;
            i = 0;
            // Five staggered windows walk back from the release; whenever one closes,
            // a tight spread marks where the arrow was still steady.
            for (int k = releaseIndex; k > releaseIndex - 50; k--) {
                // Skips indices off either end, e.g. when the release lies within 50 points of the
                // start.
                if (k < 0 || k >= arrows.size()) {
                    continue;
                }
                Point2 p = arrows.get(k);
                Bounds closed = null;
                b1.add(p.x, p.y);
                // Worked out: b1 closes at i = 5, b2 at 6, b3 at 7, b4 at 8, b5 at 9, then b1
                // again at 10. From i = 5 on, exactly one window closes per step. The first window
                // of each holds 6 points and later ones hold 5.
                if (i > 0) {
                    b2.add(p.x, p.y);
                    if (i % 5 == 0) {
                        closed = b1;
                        b1 = new Bounds();
                    }
                }
                if (i > 1) {
                    b3.add(p.x, p.y);
                    if ((i - 1) % 5 == 0) {
                        closed = b2;
                        b2 = new Bounds();
                    }
                }
                if (i > 2) {
                    b4.add(p.x, p.y);
                    if ((i - 2) % 5 == 0) {
                        closed = b3;
                        b3 = new Bounds();
                    }
                }
                if (i > 3) {
                    b5.add(p.x, p.y);
                    if ((i - 3) % 5 == 0) {
                        closed = b4;
                        b4 = new Bounds();
                    }
                }
                if (i > 4 && (i - 4) % 5 == 0) {
                    closed = b5;
                    b5 = new Bounds();
                }

                // A spread under 0.025 counts as steady; k is then the oldest point of that
                // window, and it becomes the new release.
                if (closed != null && closed.spread() < 0.025) {
                    safeRange = k;
                    break;
                }
                i++;
            }
            if (safeRange != null) {
                Float lastDx = null;
                Double lastAngle = null;
                Point2 lastPoint = null;
                Boolean movingRight = null;
                // If the forward walk neither turns nor reverses, the window ends at the detected
                // release index.
                int safeRangeEnd = releaseIndex;
                // Follows the trace forward from the new release for up to 60 points, looking for
                // the first sharp turn or reversal.
                for (int k = safeRange; k < safeRange + 60; k++) {
                    if (k < 0 || k >= arrows.size()) {
                        continue;
                    }
                    Point2 p = arrows.get(k);
                    if (lastPoint != null) {
                        float dx = p.x - lastPoint.x;
                        double a = DisplayUtil.angleBetween(p, lastPoint);
                        // Angles from 270 to 360 are shifted negative, so headings just either
                        // side of 0 compare as close: 350 becomes -10, only 15 away from 5.
                        if (a > 270 && a < 360) {
                            a -= 360;
                        }
                        // A sharp turn ends the release window
                        if (lastAngle != null && Math.abs(a - lastAngle) > 90) {
                            safeRangeEnd = k - 1;
                            break;
                        }

                        lastAngle = a;
                        // A direction is recorded only from the second step on, so a reversal can
                        // first be detected at the third step. Moves of 0.01 or less never count
                        // as a reversal.
                        if (lastDx != null) {
                            boolean right = dx > 0;
                            // So does a reversal of the horizontal direction
                            if (movingRight != null && movingRight != right && Math.abs(dx) > 0.01) {
                                safeRangeEnd = k - 1;
                                break;
                            }
                            movingRight = right;
                        }
                        lastDx = dx;
                    }
                    lastPoint = p;
                }

                // Relabels [safeRange, safeRangeEnd]: the first point becomes the release, the
                // later ones follow-through, and the last one the arrow hit. Points outside this
                // range keep their earlier flags.
                for (i = safeRange; i <= safeRangeEnd; i++) {
                    ArrowPoint p = arrows.get(i);
                    if (i == safeRangeEnd) {
                        p.isArrowHit = true;
                    }
                    if (i == safeRange) {
                        p.isRelease = true;
                        p.isAfterRelease = false;
                    } else {
                        p.isRelease = false;
                        p.isAfterRelease = true;
                        p.isFollowThrough = true;
                    }
                }
            }
        }
    }

    /**
     * Index of the first point flagged as draw, or 0 if there is none.
     */
    public Integer drawIndex() {
        if (cachedDraw == null) {
            for (int i = 0; i < arrows.size(); i++) {
                if (arrows.get(i).isDraw) {
                    cachedDraw = i;
                    break;
                }
            }
        }
        if (cachedDraw == null) {
            return 0;
        }
        return cachedDraw;
    }

    /**
     * Searches from targetIndex() on, so it also fills cachedDraw and cachedTarget as needed.
     */
    public Integer holdIndex() {
        if (cachedHold == null) {
            int startFrom = targetIndex();
            for (int i = startFrom; i < arrows.size(); i++) {
                if (arrows.get(i).isHold) {
                    cachedHold = i;
                    break;
                }
            }
        }
        if (cachedHold == null) {
            return 0;
        }
        return cachedHold;
    }

    /**
     * Change in verticalDelta against the last point already in arrows. restore calls it before
     * appending p, so the last point is the one before p. With a single point in arrows it returns
     * 0.
     */
    public float pitchDelta(ArrowPoint a) {
        if (arrows.size() > 1) {
            return a.verticalDelta - arrows.get(arrows.size() - 1).verticalDelta;
        } else {
            return 0;
        }
    }

    /**
     * Difference in y from the last point in arrows; restore calls it before appending p, so this
     * is the step from the previous point.
     */
    public float verticalDelta(ArrowPoint a) {
        if (arrows.size() > 0) {
            return a.y - arrows.get(arrows.size() - 1).y;
        } else {
            return 0;
        }
    }

    public Integer releaseIndex() {
        // Also searches again when a cached index falls outside the current arrows, e.g. after
        // arrows was clipped.
        if (cachedRelease == null || cachedRelease < 0 || cachedRelease >= arrows.size()) {
            int startFrom = holdIndex();
            for (int i = startFrom; i < arrows.size(); i++) {
                if (arrows.get(i).isRelease) {
                    cachedRelease = i;
                    break;
                }
            }
        }
        if (cachedRelease == null) {
            return 0;
        }
        return cachedRelease;
    }

    public Integer targetIndex() {
        if (cachedTarget == null) {
            int startFrom = drawIndex();
            for (int i = startFrom; i < arrows.size(); i++) {
                if (arrows.get(i).isComingToTarget) {
                    cachedTarget = i;
                    break;
                }
            }
        }
        if (cachedTarget == null) {
            return 0;
        }
        return cachedTarget;
    }

    public float yawDelta(ArrowPoint a) {
        if (arrows.size() > 1) {
            return a.horizontalDelta - arrows.get(arrows.size() - 1).horizontalDelta;
        } else {
            return 0;
        }
    }

    public float horizontalDelta(ArrowPoint a) {
        if (arrows.size() > 0) {
            return a.x - arrows.get(arrows.size() - 1).x;
        } else {
            return 0;
        }
    }

    /**
     * True if any current form tip has exactly this side.
     */
    public boolean hasProblem(String side) {
        for (FormTip p : problems) {
            if (p.side.equals(side)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasTargetCoords() {
        // optBoolean yields false for a missing key, so this is true only if either key holds
        // true. target_X is written by saveTargetShot.
        return extras.optBoolean("target_x") || extras.optBoolean("target_X");
    }

    /**
     * Stores the land point, then calls updateDb, then session.resetPk, in that order. Errors from
     * the put calls are logged, and the later steps still run.
     */
    public void saveLandPoint(Session session, Point2 p) {
        Logger.logInfo(logTag, "Saving " + p.x + ", " + p.y + " as the land point");
        try {
            extras.put("land_point_x", p.x);
            extras.put("land_point_y", p.y);
        } catch (Exception e) {
            Logger.logError(logTag, e + "", e);
        }
        updateDb();
        session.resetPk();
    }

    public void saveTargetShot(ArrowScore arrowScore, Point2 p) {
        // score and imageCoordinates
        try {
            extras.put("target_X", arrowScore.isInnerX);
            extras.put("target_score", arrowScore.score);
            // Without a tie-break, target_index is removed so an earlier value does not linger.
            if (arrowScore.tieBreak != null) {
                Logger.logInfo(logTag, "Shot on target " + arrowScore.tieBreak);
                extras.put("target_index", arrowScore.tieBreak);
            } else {
                Logger.logInfo(logTag, "Shot on target null");
                extras.remove("target_index");
            }

            Logger.logInfo(logTag, "SCORE POINT: " + p.x + ", " + p.y + " Saving...");
            extras.put("land_point_x", p.x);
            extras.put("land_point_y", p.y);
            // The normalized coordinates are written only when the point has them; earlier values
            // stay otherwise.
            if (p.normalized != null) {
                extras.put("normalized_x", p.normalized.x);
                extras.put("normalized_y", p.normalized.y);
            }
        } catch (JSONException e) {
            Logger.logError(logTag, e + "", e);
        }
    }

    /**
     * Thins the raw arrays before storage. A sample is kept when it is the clicker sample, lies
     * within 20 before or 50 after shotIndex, or falls on the 4-sample grid. shotIndex, holdIndex
     * and clicker are shifted to match. absolutePitches and cants must be non-null and at least as
     * long as pitches, since they are read for every kept sample.
     */
    @Override
    public void reset() {
        // Keep every 4th sample, except around the release and at the clicker
        int sampleRate = 4;
        int newShotIndex = shotIndex;
        // Example: shotIndex 102 gives delta 2, so the first 2 samples go and newShotIndex starts
        // at 100. From z = 2 to 81, only the 20 multiples of 4 stay, so 60 drops bring it to 40,
        // which is where sample 102 lands.
        int delta = newShotIndex % sampleRate;
        newShotIndex -= delta;
        int newHoldIndex = holdIndex - delta;
        int clickerSample = shotIndex - clicker;
        int newClickerSample = clickerSample - delta;
        ArrayList<Float> newPitches = new ArrayList<>();
        ArrayList<Float> newYaws = new ArrayList<>();
        ArrayList<Float> newAbsPitches = new ArrayList<>();
        ArrayList<Float> newCants = new ArrayList<>();
        for (int z = delta; z < pitches.size(); z++) {
            if ((clicker == 0 || z != clickerSample) && (z < shotIndex - 20 || z > shotIndex + 50) && (z % sampleRate != 0)) {
                if (z < shotIndex) {
                    newShotIndex--;
                }
                // Each dropped sample before an index moves that index back by one, so it keeps
                // pointing at the same sample.
                if (z < holdIndex) {
                    newHoldIndex--;
                }
                if (z < clickerSample) {
                    newClickerSample--;
                }

                continue;
            } else {
                newPitches.add(pitches.get(z));
                newYaws.add(yaws.get(z));
                newAbsPitches.add(absolutePitches.get(z));
                newCants.add(cants.get(z));
            }
        }
        pitches = newPitches;
        yaws = newYaws;
        absolutePitches = newAbsPitches;
        cants = newCants;
        shotIndex = newShotIndex;
        holdIndex = newHoldIndex;

        // Turns the clicker back into a distance from the shot, measured in the new indices.
        if (clicker > 0) {
            clicker = newShotIndex - newClickerSample;
        }
        // restore treats the presence of downsample_rate as the sign that the data was already
        // thinned.
        try {
            extras.put("archery_version", 2);
            extras.put("downsample_rate", sampleRate);
            extras.put("before_full_sample_rate", 20);
            extras.put("arfter_full_sample_rate", 50);
        } catch (JSONException e) {
            Logger.logError(logTag, e + "", e);
        }
    }

    @Override
    public Point2 getLandPoint() {
        double x = extras.optDouble("land_point_x", 0);
        double y = extras.optDouble("land_point_y", 0);
        // A stored point of exactly (0, 0) is treated as no land point.
        if (x != 0 || y != 0) {
            Point2 p = new Point2((float) x, (float) y);
            p.normalized = getNormalizedPoint();
            return p;
        }
        return null;
    }

    /**
     * Builds arrows from the raw traces and labels their phases. It runs only once per object, and
     * only when pitches and yaws are non-empty.
     */
    public void restore() {
        if (analyzed) {
            return;
        }
        // A clicker already saved in extras wins. Otherwise a positive clicker is saved when the
        // recurve clicker setting is on, and zeroed when it is off.
        if (extras.has("clicker")) {
            clicker = extras.optInt("clicker");
        } else {
            if (clicker > 0) {
                if (ArcherySettings.getInstance().isRecurveClickerEnabled()
                        && clicker > 0) {
                    try {
                        extras.put("clicker", clicker);
                    } catch (JSONException e) {
                        Logger.logError(logTag, e + "", e);
                    }
                } else {
                    clicker = 0;
                }
            }
        }
        // Raw index of the clicker sample, which is kept even off the grid and flagged as the
        // clicker.
        int clickerSample = shotIndex - clicker;
        // An empty trace logs an analytics event and returns before analyzed is set.
        if (pitches == null || pitches.size() == 0) {
            Analytics.logEvent("PITCH_NULL_1");
            return;
        }
        if (yaws == null || yaws.size() == 0) {
            Analytics.logEvent("YAW_NULL_1");
            return;
        }
        analyzed = true;
        int startOffset;
        boolean correctTime = false;
        boolean downsampled = extras.has("downsample_rate");
        int fullRateBefore = extras.optInt("before_full_sample_rate", 20);
        int fullRateAfter = extras.optInt("after_full_sample_rate", 50);
        // Downsampled data was already thinned, so every out-of-window sample is kept. Otherwise
        // the grid starts at shotIndex % 4 so the shot lands on it, e.g. shotIndex 102 gives the
        // grid 2, 6, …, 102.
        if (downsampled) {
            startOffset = 0;
        } else {
            startOffset = (shotIndex % 4);
        }
        ArrowBase lastPoint = null;
        // Saved boundaries fill the caches so assignPhases can apply them instead of detecting
        // phases.
        if (extras.has("archery_draw_index")) {
            cachedDraw = extras.optInt("archery_draw_index");
            cachedTarget = extras.optInt("archery_target_index");
            cachedHold = extras.optInt("archery_hold_index");
            cachedRelease = extras.optInt("archery_release_index");
            cachedArrow = extras.optInt("archery_arrow_index");
            correctTime = true;
        }
        boolean postRelease = false;
        for (int i = startOffset; i < pitches.size(); i++) {
            boolean interpolated = false;
            boolean isClicker = false;
            // The clicker sample is always kept and is never interpolated, even off the grid.
            if (clicker != 0 && i == clickerSample) {
                interpolated = false;
                isClicker = true;
                Logger.logInfo(logTag, "CLICKER AT " + i);
            } else if (i < shotIndex - fullRateBefore || i > shotIndex + fullRateAfter) {
                if (downsampled || (i - startOffset) % 4 == 0) {
                    interpolated = false;
                } else {
                    continue;
                }
            } else {
                // Inside the full-rate window, off-grid samples are kept but marked interpolated.
                // Scoring, timing and the problem lookback skip them, and they copy their deltas
                // from the last real point.
                interpolated = (i - startOffset) % 4 != 0;
            }

            ArrowPoint p = new ArrowPoint(yaws.get(i), pitches.get(i));
            p.interpolated = interpolated;
            p.isClicker = isClicker;
            // Every point starts as setup; the phase walk below removes the flag where it finds a
            // later phase.
            p.isSetup = true;
            if (absolutePitches != null && i < absolutePitches.size()) {
                p.absolutePitch = absolutePitches.get(i);
            }
            if (cants != null && i < cants.size()) {
                p.cant = cants.get(i);
            }
            // The release point itself does not get the after-release flag; only the points after
            // it do.
            p.isAfterRelease = postRelease;
            if (i == shotIndex) {
                p.isRelease = true;
                p.interpolated = false;
                postRelease = true;
            }

            // lastPoint advances only on real points, so a run of interpolated points shares one
            // set of deltas.
            if (p.interpolated && lastPoint != null) {
                p.verticalDelta = lastPoint.verticalDelta;
                p.pitchDelta = lastPoint.pitchDelta;
                p.horizontalDelta = lastPoint.horizontalDelta;
                p.yawDelta = lastPoint.yawDelta;
            } else {
                // Order matters: yawDelta and pitchDelta read the horizontalDelta and
                // verticalDelta just set on p.
                p.verticalDelta = verticalDelta(p);
                p.horizontalDelta = horizontalDelta(p);
                p.yawDelta = yawDelta(p);
                p.pitchDelta = pitchDelta(p);
                lastPoint = p;
            }

            if (postRelease) {
                p.color = R.color.heat_red;
            }
            arrows.add(p);
        }

        // The restored path reapplies the boundaries and returns; it does no scoring and does not
        // save timings again.
        if (correctTime) {
            assignPhases();
            return;
        }
        markReleaseWindow();

        boolean seenHold = false;
        boolean holdUnbroken = true;
        Integer drawStartPoint = null;

        // Walk back from the release: close points are the hold, then the aim, until the draw
        ArrowPoint releasePoint = null;
        // Points after the release are skipped. The release point lies at distance 0 from itself,
        // so the hold run starts at it. The hold runs back while points stay within 2. The first
        // point at 2 or more ends it for good; after that, points within 5 are aim. The first
        // point at 5 or more becomes drawStartPoint. If no point is that far, there is no draw
        // phase and no clipping.
        for (int i = arrows.size() - 1; i >= 0; i--) {
            ArrowPoint p = arrows.get(i);
            if (p.isRelease) {
                releasePoint = p;
            }
            if (p.isAfterRelease) {
                continue;
            }
            double fromRelease = DisplayUtil.distanceBetween(p, releasePoint);
            if (fromRelease < 2) {
                seenHold = true;
            } else if (seenHold) {
                holdUnbroken = false;
            }
            if (holdUnbroken && seenHold) {
                arrows.get(i).isHold = true;
                arrows.get(i).isDraw = false;
                arrows.get(i).isSetup = false;
            } else if (fromRelease < 5) {
                arrows.get(i).isComingToTarget = true;
                arrows.get(i).isDraw = false;
                arrows.get(i).isSetup = false;
            } else {
                drawStartPoint = i;
                break;
            }
        }

        if (drawStartPoint != null) {
            // Draw the furthest back point it held at...
            Integer highestIndex = null;
            float yCheckRange = 30f;
            Float greatestY = null;
            int checked = 0;
            // Walks back from drawStartPoint, marking points as setup. It stops at the first point
            // more than 30 below the release y, or after about 500 points. Along the way it keeps
            // the point with the greatest y as the start of the draw.
            for (int i = drawStartPoint; i >= 0; i--) {
                ArrowPoint p = arrows.get(i);
                arrows.get(i).isSetup = true;
                if (p.y < releasePoint.y - yCheckRange) {
                    break;
                }
                if (greatestY == null || greatestY < p.y) {
                    greatestY = p.y;
                    highestIndex = i;
                }
                if (++checked > 500) {
                    break;
                }
            }
            if (highestIndex != null) {
                // Points from that highest point up to drawStartPoint become draw. drawStartPoint
                // itself stays setup.
                for (int i = highestIndex; i < drawStartPoint; i++) {
                    arrows.get(i).isSetup = false;
                    arrows.get(i).isDraw = true;
                }
            }

            if (ArcheryController.getInstance().isOfficial) {
                Integer clippedAfterIndex = null;
                Float releaseY = null;
                Float bestDistance = null;
                // Walks back from shotIndex, used here as an index into arrows. Once the release y
                // is known, it picks the setup or draw point farthest below it, and stops as soon
                // as that gap exceeds maxGap.
                for (int i = shotIndex; i >= 0; i--) {
                    if (i < 0 || i >= arrows.size()) {
                        continue;
                    }
                    ArrowPoint point = arrows.get(i);
                    if (point.isRelease) {
                        releaseY = point.y;
                    }

                    if (releaseY == null || !(point.isSetup || point.isDraw)) {
                        continue;
                    }
                    float distance = releaseY - point.y;
                    if (bestDistance == null || distance > bestDistance) {
                        bestDistance = distance;
                        clippedAfterIndex = i;
                        if (bestDistance > maxGap) {
                            break;
                        }
                    }
                }
                if (clippedAfterIndex != null) {
                    arrows = new ArrayList<>(arrows.subList(clippedAfterIndex, arrows.size()));
                    // The raw arrays are trimmed to match. When the data was not downsampled, the
                    // arrows index is multiplied by 4 to count raw samples.
                    dropLeading(downsampled ? clippedAfterIndex : 4 * clippedAfterIndex);
                }
            }
        }
        // The overall score is the mean of the positive axis scores, e.g. yaw 40 and pitch -5 give
        // 40. If neither axis is positive, the score is 0.
        if (ArcheryController.getInstance().isOfficial) {
            yaw = axisScore("yaw");
            pitch = axisScore("pitch");
            float finalScore = 0;
            int scoredAxes = 0;
            if (yaw > 0) {
                finalScore += yaw;
                scoredAxes++;
            }
            if (pitch > 0) {
                finalScore += pitch;
                scoredAxes++;
            }

            if (scoredAxes > 0) {
                score = (finalScore / scoredAxes);
            } else {
                score = 0;
            }
            Logger.logInfo(logTag, yaw + " -- " + pitch + " calculate score = " + score);
        }

        // Saving the boundaries here lets a later restore take the assignPhases path.
        saveTimings();
        computeProblems(50);
    }

    /**
     * Compares the release point with a point about checkLimit real samples earlier to produce
     * form tips. It clears them when the release index is 0 or not found.
     */
    public void computeProblems(int checkLimit) {
        int releaseIndex = releaseIndex();
        if (releaseIndex > 0) {
            int firstIndex = 0;
            int realSamples = 0;
            // Example: with release 100, checkLimit 50 and no interpolated points, the count
            // reaches 50 at i = 51, so firstIndex is 50. An early start is clamped to 0.
            for (int i = releaseIndex; i >= 0; i--) {
                firstIndex = i - 1;
                if (!arrows.get(i).interpolated && ++realSamples >= checkLimit) {
                    break;
                }
            }
            if (firstIndex < 0) {
                firstIndex = 0;
            }
            problems = FormTip.analyzeShot(
                arrows.get(releaseIndex),
                arrows.get(firstIndex)
            );

            // The first tip is written to extras only on a 50-sample call, and only if none was
            // stored before, so later calls do not overwrite it.
            if (problems.size() > 0 && checkLimit == 50 && !extras.has("problem_degrees")) {
                FormTip p = problems.get(0);
                try {
                    extras.put("problem_degrees", p.value);
                    extras.put("problem_distance", p.scale);
                    extras.put("problem_direction", p.side);
                } catch (JSONException e) {
                    Logger.logError(logTag, e + "", e);
                }
            }
        } else {
            problems.clear();
        }
    }

    /**
     * First arrow-hit point at or after the release.
     */
    public Integer arrowIndex() {
        if (cachedArrow == null) {
            int startFrom = releaseIndex();
            for (int i = startFrom; i < arrows.size(); i++) {
                if (arrows.get(i).isArrowHit) {
                    cachedArrow = i;
                    break;
                }
            }
        }
        if (cachedArrow == null) {
            return 0;
        }
        return cachedArrow;
    }


    public Hashtable<String, Float> computeCant() {
        Hashtable<String, Float> out = new Hashtable<>();
        // Values already saved in extras are returned as they are, without computing again.
        if (extras.has("archery_cant")) {
            out.put("cant", (float) extras.optDouble("archery_cant"));
            out.put("absolute_pitch", (float) extras.optDouble("archery_absolute_pitch"));
            return out;
        }
        if (absolutePitches == null) {
            return null;
        }
        if (cants == null) {
            return null;
        }

        // Looks at every second raw sample over the 32 before shotIndex. The first in-range sample
        // is the reference and is not averaged. Later samples within 3 of its absolute pitch are
        // averaged, up to the first one that is not. If none qualify, the result is null.
        int startIndex = shotIndex - 32;
        Float firstAbsolutePitch = null;
        float avgAbs = 0, avgC = 0, count = 0;
        for (int i = startIndex; i < shotIndex; i += 2) {
            if (i < 0 || i >= absolutePitches.size()) {
                continue;
            }
            float thisAbs = absolutePitches.get(i);
            if (firstAbsolutePitch == null) {
                firstAbsolutePitch = thisAbs;
            } else {
                if (Math.abs(firstAbsolutePitch - thisAbs) < 3) {
                    avgAbs += thisAbs;
                    avgC += cants.get(i);
                    count++;
                } else {
                    break;
                }
            }
        }
        if (count == 0) {
            return null;
        }
        // The averages are saved so later calls can return them directly.
        avgC /= count;
        avgAbs /= count;
        out.put("cant", avgC);
        out.put("absolute_pitch", avgAbs);
        try {
            extras.put("archery_cant", avgC);
            extras.put("archery_absolute_pitch", avgAbs);
        } catch (JSONException e) {
            Logger.logError(logTag, e + "", e);
        }
        return out;
    }

    /**
     * First clicker point at or after the hold start.
     */
    public Integer clickerIndex() {
        if (cachedClicker == null) {
            Integer startFrom = holdIndex();
            // holdIndex() returns 0 rather than null when no hold is found, so the search then
            // starts at the first point.
            if (startFrom != null) {
                for (int i = startFrom; i < arrows.size(); i++) {
                    if (arrows.get(i).isClicker) {
                        cachedClicker = i;
                        break;
                    }
                }
            }
        }
        if (cachedClicker == null) {
            return 0;
        }
        return cachedClicker;
    }
}

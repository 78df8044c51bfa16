/*
 * Checks how faces looked up by name through TargetFactory turn a point in face units into an
 * ArrowScore. It covers ring scores, the inner-X flag, WA inner rings that depend on a shared
 * AppSettings gun type, multi-spot faces that report a tieBreak, and animal and 3D zones. Most
 * checks score one point on a face built for that call. Where a face must keep state, from onHit
 * rewriting a score or draw enabling zones, the test holds one instance. The gun-type test sets
 * the shared value back to 4 when it ends.
 */
package com.velrazo.croberts.mantis.bow.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.velrazo.croberts.mantis.archerytrace.ArrowScore;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.Point2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TargetFaceScoringTest {

    /**
     * Builds the face from its name and scores one point; Point2 takes x then y in the face's
     * units, not screen pixels.
     */
    private static ArrowScore hit(String face, double x, double y) {
        return TargetFactory.forName(face).hitTest(new Point2(x, y));
    }

    /**
     * Renders onto a 200 by 200 bitmap with the rect covering all of it; the tests never read the
     * pixels and call this only for its effect on the face.
     */
    private static void draw(TargetFace face) {
        Context context = RuntimeEnvironment.getApplication();
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        face.draw(context, canvas, new Paint(), context.getResources(), new RectF(0, 0, 200, 200));
    }

    @Test
    public void factoryCreatesEveryFaceItNamesAndFallsBackToWaFull() {
        ArrayList<TargetFace> faces = TargetFactory.getAll();
        // The factory lists 30 faces, and every listed name must resolve back to a face of the
        // same name, so a face added to getAll without a matching lookup fails here.
        assertEquals(30, faces.size());
        for (TargetFace face : faces) {
            assertEquals(face.getName(), TargetFactory.forName(face.getName()).getName());
        }
        // A lower-case key can resolve to a face with another display name, and an unknown or null
        // name falls back to WA Full instead of failing.
        assertEquals("WA 5 Ring", TargetFactory.forName("vegas_1_5_ring").getName());
        assertEquals("WA Full", TargetFactory.forName("no such face").getName());
        assertEquals("WA Full", TargetFactory.forName(null).getName());
    }

    @Test
    public void innermostRingWinsAndItsEdgeIsOutside() {
        // Worcester: rings of 1000, 800, 600, 400 and 200 units score 1 to 5 around 500, 500
        assertEquals(5, hit("Worcester", 500, 500).score);
        // 750, 500 lies 250 from the centre: inside the 600-unit ring (radius 300) but outside the
        // 400-unit one (radius 200), so it scores 3.
        assertEquals(3, hit("Worcester", 750, 500).score);
        // 600, 500 lies exactly 100 out, the radius of the 200-unit ring, and scores 4, so a point
        // on a ring's edge counts as outside it.
        assertEquals(4, hit("Worcester", 600, 500).score);
        // The corner is about 707 units out, past the outer radius of 500, so it misses.
        assertEquals(0, hit("Worcester", 0, 0).score);
    }

    @Test
    public void highlightedRingIsInnerX() {
        // Both points score 5; only the one 20 units out is in the highlighted inner ring, the one
        // 75 out is not.
        ArrowScore x = hit("NFAA Indoor", 520, 500);
        assertEquals(5, x.score);
        assertTrue(x.isInnerX);
        ArrowScore five = hit("NFAA Indoor", 575, 500);
        assertEquals(5, five.score);
        assertFalse(five.isInnerX);
        // A face without a highlighted ring does not flag isInnerX even at its centre.
        assertFalse(hit("Hit or miss", 500, 500).isInnerX);
    }

    @Test
    public void waInnerRingsFollowTheBowType() {
        // recurve: the innermost ring is X, the next one 10
        AppSettings.getDebugLog().setGunType(4);
        ArrowScore x = hit("WA Full", 510, 500);
        assertEquals(10, x.score);
        assertTrue(x.isInnerX);
        ArrowScore ten = hit("WA Full", 540, 500);
        assertEquals(10, ten.score);
        assertFalse(ten.isInnerX);
        // 451 units out still scores 1 and 500 units out scores 0, the same edge rule as on
        // Worcester.
        assertEquals(1, hit("WA Full", 500, 951).score);
        assertEquals(0, hit("WA Full", 500, 1000).score);

        // compound: only the innermost ring scores 10
        AppSettings.getDebugLog().setGunType(5);
        // Under type 5 the innermost ring keeps 10 but loses the inner-X flag, and 40 units out
        // drops from 10 to 9.
        ArrowScore inner = hit("WA Full", 510, 500);
        assertEquals(10, inner.score);
        assertFalse(inner.isInnerX);
        assertEquals(9, hit("WA Full", 540, 500).score);
        // WA 6 Ring reads the same setting: 80 units out scores 9 under type 5.
        assertEquals(9, hit("WA 6 Ring", 500 + 80, 500).score);
        // The gun type lives in shared AppSettings state, so it is put back to 4 for later tests.
        AppSettings.getDebugLog().setGunType(4);
    }

    @Test
    public void multiSpotFacesScoreTheBestSpot() {
        // Vegas 3 Spot: the top spot is 479 units wide at 253, 0, so its centre is 492.5, 239.5
        ArrowScore top = hit("Vegas 3 Spot", 492.5, 239.5);
        assertEquals(10, top.score);
        // tieBreak reports which spot was hit: 0 for the top spot here, 2 for the right one below.
        assertEquals(Integer.valueOf(0), top.tieBreak);
        // The right spot begins at 507, 441 with the same 239.5 half-width, so this point sits 100
        // units right of its centre and scores 8.
        ArrowScore right = hit("Vegas 3 Spot", 507 + 239.5 + 100, 441 + 239.5);
        assertEquals(8, right.score);
        assertEquals(Integer.valueOf(2), right.tieBreak);
        assertEquals(0, hit("Vegas 3 Spot", 0, 0).score);
    }

    @Test
    public void animalZonesScoreByArrowNumber() {
        // One instance is kept because draw changes what this face scores.
        TargetFace face = TargetFactory.forName("NFAS Field");
        ArrowScore kill = face.hitTest(new Point2(500, 500));
        assertEquals(3, kill.score);
        // onHit rewrites the score in place from the zone and arrow number: zone 3 on arrow 1
        // becomes 24, zone 1 on arrow 3 becomes 4, zone 2 on arrow 2 becomes 14.
        face.onHit(kill, 1);
        assertEquals(24, kill.score);

        ArrowScore body = face.hitTest(new Point2(200, 700));
        assertEquals(1, body.score);
        face.onHit(body, 3);
        assertEquals(4, body.score);

        // the vital zone comes from the face's picture, once it has been drawn
        assertEquals(1, face.hitTest(new Point2(400, 400)).score);
        // Before this call 400, 400 scores the body zone 1; after it the same point scores zone 2.
        draw(face);
        ArrowScore vital = face.hitTest(new Point2(400, 400));
        assertEquals(2, vital.score);
        face.onHit(vital, 2);
        assertEquals(14, vital.score);
    }

    @Test
    public void threeDZonesFollowTheFaceName() {
        // The same two points score differently by face: 12 against 10 at the first, 11 on IBO
        // against 10 on ASA at the second.
        assertEquals(12, hit("3D ASA", 637.2, 455.4).score);
        assertEquals(10, hit("3D IBO", 637.2, 455.4).score);
        assertEquals(11, hit("3D IBO", 603.45, 576.57).score);
        assertEquals(10, hit("3D ASA", 603.45, 576.57).score);

        TargetFace face = TargetFactory.forName("3D ASA");
        assertEquals(0, face.hitTest(new Point2(100, 500)).score);
        draw(face);
        // 100, 500 scored 0 before drawing and 8 after, while the far corner still misses.
        assertEquals(8, face.hitTest(new Point2(100, 500)).score);
        assertEquals(0, face.hitTest(new Point2(980, 980)).score);
    }
}

/*
 * Draws an archery shot spider view with a pitch panel at the left and, to its right, a quadrant
 * background, problem wedges, concentric rings, cant marks and the selected shot's trace. setShots
 * fills the shared lineup, and updateLayout scales and centres each non-excluded trace around the
 * ring centre. onDraw picks the trace whose series equals selectedRound and then calls
 * drawBackground, drawShots, drawPitchLines, drawRings and drawScale in that order. drawShots sets
 * greatShot before onDraw reads it, and drawPitchLines fills pitches before drawScale reads them.
 * A touch is turned into ring units and passed to shotListener.
 */
package com.velrazo.croberts.mantis.customviews.archery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Dimensions;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.archerytrace.ArcheryShot;
import com.velrazo.croberts.mantis.archerytrace.BaseArcheryTrace;
import com.velrazo.croberts.mantis.archerytrace.FormTip;
import com.velrazo.croberts.mantis.archerytrace.ShotSeriesTrace;
import com.velrazo.croberts.mantis.archerytrace.SingleShotTrace;
import com.velrazo.croberts.mantis.heatmap.geometry.Bounds;
import com.velrazo.croberts.mantis.core.plot.ArrowBase;
import com.velrazo.croberts.mantis.model.holster.ColorSection;
import com.velrazo.croberts.mantis.util.DisplayUtil;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class ArcherySpiderView extends BaseTargetView {

	/**
	 * Decoded in init and drawn over the ring centre when the selected round counts as a great
	 * shot.
	 */
	protected Bitmap checkBitmap;

	public ShotSeriesTrace lineup = new ShotSeriesTrace();
	/**
	 * Compared with equals against each trace's series, both to pick the highlighted trace and to
	 * filter shots when showAllShots is false.
	 */
	public ArcheryShot selectedRound = null;

	private String tag = "ArcherySpiderView";

	/**
	 * Pixel radius of the outer ring (maxRing * radius), set in updateLayout; while it is still 0,
	 * handleTouch rejects every touch.
	 */
	private float maxRadius = 0;
	/**
	 * Degrees added to every computed cant before it is folded and drawn.
	 */
	public float cantOffset = 0;

	/**
	 * Reset and recomputed on each drawShots pass; onDraw reads it afterwards to choose between
	 * the check bitmap and the release marker.
	 */
	private boolean greatShot = false;
	/**
	 * Only the first element is read, by drawBackground, to choose which quadrants to shade.
	 */
	public ArrayList<FormTip> hits = new ArrayList<>();

	/**
	 * Absolute pitches collected by drawPitchLines, background traces first and the selected trace
	 * last, so drawScale treats the last entry as the current reading.
	 */
	private ArrayList<Float> pitches = new ArrayList<>();

	/**
	 * getMyRect subtracts this width and centerX adds it, so the rings sit centred in the area
	 * right of the panel.
	 */
	public float panelWidth = DisplayUtil.dpToPx(50);

	public boolean showAllShots = true;

	/**
	 * Outer ring in radius units; with the 0.5 ring step in drawRings this gives rings at 0.5, 1.0
	 * and 1.5.
	 */
	private float maxRing = 1.5f;

	public ArcherySpiderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void handleTouch(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		// Shift the touch so the ring centre is the origin; x uses the ring centre right of the
		// pitch panel, as drawn.
		x = x - centerX(getMyRect());
		y = y - viewHeight / 2.0f - offsetY;

		Point2 center = new Point2(0, 0);
		Point2 touch = new Point2(x, y);
		// Example with radius 100 px, so maxRadius is 150: a touch 50 px out gives 0.5 and counts,
		// one 15 px out gives 0.15 and is dropped, as is any touch beyond 150 px. The 0.2 bound
		// matches the centre disc that drawShots paints at radius * 0.2.
		float distFromCenter = (float) DisplayUtil.distance(center, touch);

		// only touches inside the rings but outside the center circle count
		if (distFromCenter < maxRadius && distFromCenter / radius > 0.2f) {
			// y is negative upwards
			Point2 possibleShot = new Point2(x / radius, -y / radius);
			if (shotListener != null) {
				shotListener.onShots(FormTip.analyzeShot(possibleShot, center));
			}
		}
	}

	public Dimensions getMyRect() {
		/*
			Leave room for the pitch panel
		 */
		return new Dimensions(viewWidth - panelWidth, viewHeight);
	}

	@Override
	protected void init() {
		super.init();
		initialized = true;

		checkBitmap = BitmapFactory.decodeResource(this.getContext().getResources(),
				R.drawable.ic_check_white_36dp);
	}

	@Override
	public void updateLayout() {

		// positions and scales all the shot paths
		Dimensions myRect = getMyRect();

		// The bounds span 0 to 3 on both axes, the full diameter of the outer ring, so the fitted
		// radius is the pixel length of one ring unit.
		Bounds selected = new Bounds();

		selected.include(0,0);
		selected.include(maxRing * 2, maxRing * 2);

		radius = scaleToFit(myRect, selected);

		float xCenter;

		xCenter = centerX(getMyRect());

		float yCenter = viewHeight / 2.0f + offsetY;

		maxRadius = maxRing * radius;

		for(SingleShotTrace aTrace : lineup.traces){

			// Excluded traces are not positioned
			if (aTrace.config.isExcluded()){
				continue;
			}

			aTrace.centerX = xCenter;
			aTrace.centerY = yCenter;

			aTrace.scaleX = aTrace.scaleY = radius;

			// The first shot point becomes the trace origin; if it is null, the previous origin is
			// kept.
			Point2 releasePoint = aTrace.getShot(0);

			if(releasePoint != null) {
				aTrace.originX = releasePoint.x;
				aTrace.originY = releasePoint.y;
			}

			// Paths are built only after centre, scale and origin are assigned.
			aTrace.buildPaths();
		}

		invalidate();
	}

	@Override
	public void drawRings(Canvas formCanvas, Point2 rCenter, double rCircleSize){

		paint.setStrokeWidth(DisplayUtil.spToPx(1));
		paint.setColor(ContextCompat.getColor(getContext(), R.color.whiteSlight));
		paint.setStyle(Paint.Style.STROKE);

		double ringStep = 0.5;
		double maxRingDisplay = maxRing;
		// (int)(1.5 / 0.5) gives 3 rings, at 0.5, 1.0 and 1.5 times rCircleSize, with alpha rising
		// from 15% to about 25% outwards.
		int numRings = (int) (maxRingDisplay / ringStep);

		float alphaSlight = 0.15f;

		for(int i = 1; i <= numRings; i++) {
			double rCurRingMult = i * 0.5f;

			rCurRingMult *= rCircleSize;

			/* Draw rings from center ring outwards */
			paint.setAlpha((int) (255 * alphaSlight));

			formCanvas.drawCircle(rCenter.x, rCenter.y, (float) rCurRingMult, paint);

			alphaSlight += 0.05f;
		}

		// Restores full opacity so later drawing with the shared paint is not faded.
		paint.setAlpha(255);
	}

	@Override
	protected void onDraw(Canvas formCanvas) {

		// nothing to draw before the view has a size
		if (viewHeight == 0 && viewWidth == 0){
			return;
		}

		hasDrawn = true;

		float xCenter = centerX(getMyRect());
		float yCenter = viewHeight / 2.0f + offsetY;

		Point2 rCenter = new Point2(xCenter, yCenter);

		ArrayList<SingleShotTrace> bunchShots = new ArrayList<>();
		SingleShotTrace singleTrace = null;

		paint.setColor(getResources().getColor(R.color.cellGray));

		// Figure out which is selected and which are bunched...
		for (SingleShotTrace aTrace : lineup.traces) {

			// If several traces match, the last one is highlighted; all the others go to
			// bunchShots.
			if (aTrace.series.equals(selectedRound)) {
				singleTrace = aTrace;
			} else {
				bunchShots.add(aTrace);
			}
		}

		// center must be set before drawBackground and drawShots, which both draw around it.
		center = rCenter;

		drawBackground(formCanvas);
		// Besides drawing the wedges, drawShots sets greatShot, which the branch below depends on.
		drawShots(formCanvas);

		// draw our selected round as singleTrace
		if(singleTrace != null) {

			drawPitchLines(formCanvas, singleTrace, bunchShots);

			/* Draw rings from center ring outwards */
			drawRings(formCanvas, center, radius);

			if (greatShot) {
				float greatSize = DisplayUtil.dpToPx(16);
				RectF starRect = new RectF(center.x - greatSize / 2, center.y - greatSize / 2,
						center.x + greatSize / 2, center.y + greatSize / 2);

				formCanvas.drawBitmap(checkBitmap, null, starRect, paint);
			}

			/* draw target */
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			for (ColorSection aSection : singleTrace.colorSections) {
				aSection.closed = false;
				aSection.draw(formCanvas, paint, getResources());
			}

			/* Draw mantis traces scaled */
			paint.setStyle(Paint.Style.FILL);

			for (ArrowBase aPoint : singleTrace.scaledShots) {

				if (aPoint.hidden){
					continue;
				}

				aPoint.draw(formCanvas, pointSize * 0.75f, getResources(), paint);
			}

			/* draw release point */
			float releaseCircle = DisplayUtil.dpToPx(9);
			if (!greatShot) {

				int evalIndex = singleTrace.getReleaseIndex();

				if (evalIndex > 0) {
					Point2 releasePoint = singleTrace.scaledShots.get(evalIndex);

					RectF m = new RectF(releasePoint.x - releaseCircle / 2, releasePoint.y - releaseCircle / 2,
							releasePoint.x + releaseCircle / 2, releasePoint.y + releaseCircle / 2);

					formCanvas.drawBitmap(releaseBitmap, null, m, paint);
				}
			}
		}
		else{
			// With no selected trace only the rings are drawn, without cant marks or a trace.
			drawRings(formCanvas, center, radius);
		}

		/* side panel */
		drawScale(formCanvas);
	}

	public void drawPitchLines(Canvas formCanvas, SingleShotTrace selectedTrace,
								ArrayList<SingleShotTrace> background){

		pitches.clear();

		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(DisplayUtil.dpToPx(3));

		float pitchLen = DisplayUtil.dpToPx(0.05f);

		// lines in background
		for(SingleShotTrace line : background){
			if(line.series == null){
				continue;
			}

			Hashtable<String, Float> cantAndPitchInfo = line.series.computeCant();
			// computeCant supplies "cant" and "absolute_pitch"; the offset is applied before
			// folding.
			float currentCant = cantAndPitchInfo.get("cant") + cantOffset;

			float currentAbsolutePitch = cantAndPitchInfo.get("absolute_pitch");

			pitches.add(currentAbsolutePitch);

			// Cants between 135 and 180 fold to negative values, so 170 becomes (180 - 170) * -1 =
			// -10.
			if(currentCant > 135 && currentCant < 180){
				currentCant = (180 - currentCant) * -1;
			}

			float cantRadius = -currentCant;

			float radians = (float)Math.toRadians(cantRadius);

			// Places the gray mark on the outer ring at the cant angle: cant 0 puts it straight
			// above the centre, and cant 30 (cantRadius -30) gives plotX = -0.5 * maxRadius and
			// plotY ≈ 0.87 * maxRadius, up and to the left.
			float plotX = maxRadius * (float) Math.sin(radians);
			float plotY = maxRadius * (float) Math.cos(radians);

			formCanvas.save();

			formCanvas.translate(center.x + plotX, center.y - plotY);

			// Rotating by the same angle makes the short line, drawn toward negative y, point
			// outward from the ring.
			formCanvas.rotate(cantRadius);

			ColorSection pitchSection = new ColorSection(R.color.cellGray);
			pitchSection.addPoint(new Point2(0, 0));
			pitchSection.addPoint(new Point2(0, -timesRadius(pitchLen)));

			pitchSection.draw(formCanvas, paint, getResources());

			formCanvas.restore();
		}

		// Background marks are drawn first; only a selected trace with a series gets the yellow
		// marks and the text.
		if(selectedTrace.series == null){
			return;
		}

		// the main line
		Hashtable<String, Float> cantAndPitchInfo = selectedTrace.series.computeCant();
		float currentCant = cantAndPitchInfo.get("cant") + cantOffset;

		float currentAbsolutePitch = cantAndPitchInfo.get("absolute_pitch");

		pitches.add(currentAbsolutePitch);

		if(currentCant > 135 && currentCant < 180){
			currentCant = (180 - currentCant) * -1;
		}

		formCanvas.save();

		// A positive cant reads as L; zero or negative reads as R, and the sign is then dropped by
		// Math.abs.
		String direction = currentCant > 0 ? "L" : "R";

		formCanvas.translate(center.x, center.y);
		// After rotating by the negative cant, the two yellow segments sit just outside the outer
		// ring at opposite ends of a diameter tilted by the cant.
		formCanvas.rotate(-currentCant);

		ColorSection pitchSection = new ColorSection(R.color.heat_yellow);
		pitchSection.addPoint(new Point2(0, 0 + maxRadius));
		pitchSection.addPoint(new Point2(0, 0 + (radius * pitchLen) + maxRadius));

		pitchSection.draw(formCanvas, paint, getResources());

		ColorSection bottomSection = new ColorSection(R.color.heat_yellow);
		bottomSection.addPoint(new Point2(0, 0 - maxRadius));
		bottomSection.addPoint(new Point2(0, 0 - maxRadius - pitchLen * radius));

		bottomSection.draw(formCanvas, paint, getResources());

		formCanvas.restore();

		/* Draw CANT */

		float textScale = DisplayUtil.dpToPx(16);

		String currentCantReading = direction + " " +
				DisplayUtil.decimalFormat.format(Math.abs(currentCant)) + "\u00B0";

		paint.setColor(getResources().getColor(R.color.heat_yellow));
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(textScale);
		paint.setTextAlign(Paint.Align.CENTER);

		formCanvas.save();

		formCanvas.translate(center.x, center.y - maxRadius);

		// The reading, for example "L 12°", is drawn 1.5 text heights below the top of the outer
		// ring, inside it.
		formCanvas.drawText(currentCantReading, 0, textScale * 1.5f, paint);

		formCanvas.restore();
	}

	private float timesRadius(float value){
		return radius * value;
	}

	public void drawScale(Canvas formCanvas){
		float pitchLineRuler = DisplayUtil.dpToPx(10);

		float myLineWidth = DisplayUtil.dpToPx(1);

		paint.setStrokeWidth(myLineWidth);

		paint.setColor(getResources().getColor(R.color.mantisGray));
		paint.setStyle(Paint.Style.FILL);

		formCanvas.drawRect(new RectF(0,0 , panelWidth, viewHeight), paint);

		Bounds pitchBounds = new Bounds();

		pitchBounds.includeX(0);

		pitchBounds.includeY(-30);
		pitchBounds.includeY(30);

		// The ruler spans -30 to 30 degrees. With viewHeight 620 px and a 30 px pitchLineRuler,
		// yDiff = (620 - 60) / 60 ≈ 9.33 px per degree.
		float yDiff = (viewHeight - 2 * pitchLineRuler) / pitchBounds.height();

		paint.setColor(getResources().getColor(R.color.whiteSlight));

		// There are 61 ticks: i = 0 at the bottom margin, i = 60 at the top margin, and i = 30 at
		// viewHeight / 2, which is zero pitch.
		for(int i = 0; i <= 60; i++) {

			float tickCenterX = 25;

			float graphY = (viewHeight - pitchLineRuler) - (i * yDiff);

			float tickSize = DisplayUtil.spToPx(2);

			// Tick half-lengths are 15 sp at i = 30, 8 sp at i = 0, 15, 45 and 60, 5 sp at other
			// multiples of 5, and 2 sp elsewhere.
			if(i % 15 == 0 || i == 30){
				tickSize = DisplayUtil.spToPx(8);
				if(i == 30){
					tickSize = DisplayUtil.spToPx(15);
				}
			}

			else if(i % 5 == 0){
				tickSize = DisplayUtil.spToPx(5);
			}

			if(i == 30){

				Logger.logInfo(tag, "PITCH Y: " + graphY + " ZERO");

				paint.setStyle(Paint.Style.STROKE);
				formCanvas.drawCircle(DisplayUtil.dpToPx(tickCenterX), graphY,
						DisplayUtil.dpToPx(4), paint);
			}

			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			ColorSection tick = new ColorSection(R.color.whiteSlight);
			tick.addPoint(new Point2(DisplayUtil.dpToPx(tickCenterX) -
					tickSize, graphY));
			tick.addPoint(new Point2(DisplayUtil.dpToPx(tickCenterX) +
					tickSize, graphY));

			tick.draw(formCanvas, paint, getResources());
		}

		float edgeLineWidth = DisplayUtil.dpToPx(2);

		if(pitches.size() > 0) {
			// draw current pitch

			float last = pitches.get(pitches.size() - 1);

			formCanvas.save();

			// Moving the origin to mid-height lines up with tick 30, so pitch p is drawn at -p *
			// yDiff and positive pitch goes up.
			formCanvas.translate(0, viewHeight / 2.0f);

			// band covering all pitches
			Bounds pitchNumbers = new Bounds();

			for (float aPitch : pitches) {
				pitchNumbers.includeY(aPitch * yDiff);
			}

			if(pitchNumbers.hasValues()){
				// The band runs from -maxY to -minY; with pitches 5 and -3 and yDiff 10 it covers
				// y -50 to 30, from 5° above zero to 3° below.
				float bandTop = -pitchNumbers.maxY;

				RectF bounds = new RectF(0, bandTop, panelWidth, bandTop + pitchNumbers.height());
				paint.setColor(getResources().getColor(R.color.whiteSlight));
				paint.setAlpha(76);

				paint.setStyle(Paint.Style.FILL);

				formCanvas.drawRect(bounds, paint);

				paint.setAlpha(255);
			}

			float pitchTextSize = DisplayUtil.spToPx(14);

			float graphed = -last * yDiff;

			paint.setStyle(Paint.Style.FILL);

			paint.setColor(getResources().getColor(R.color.mantisGray));
			// The gray block hides the ticks behind the reading. The text baseline at graphed +
			// pitchTextSize falls inside its 1.2 * pitchTextSize height.
			formCanvas.drawRect(new RectF(0, graphed, panelWidth, graphed + (1.2f * pitchTextSize)), paint);

			paint.setStyle(Paint.Style.STROKE);

			ColorSection lastPitchPointer = new ColorSection(R.color.mantisRed);

			// A red pointer from 10 dp to 40 dp marks the last pitch, which is the selected
			// trace's pitch.
			lastPitchPointer.addPoint(new Point2(
					DisplayUtil.dpToPx(10), -last * yDiff));
			lastPitchPointer.addPoint(new Point2(DisplayUtil.dpToPx(40),
					-last * yDiff));

			lastPitchPointer.draw(formCanvas, paint, getResources());

			paint.setTextAlign(Paint.Align.CENTER);

			String pitchReading = DisplayUtil.decimalFormat.format(last) + "\u00B0";

			paint.setColor(getResources().getColor(R.color.whiteSlight));
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(pitchTextSize);

			formCanvas.drawText(pitchReading, panelWidth / 2,
					(-last * yDiff) + pitchTextSize, paint);

			formCanvas.restore();
		}

		paint.setStrokeWidth(edgeLineWidth);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		ColorSection graphClipLine = new ColorSection(R.color.cellGray);
		// One vertical line is drawn along the panel's right edge, where the ring area begins.
		graphClipLine.addPoint(new Point2(panelWidth, 0));
		graphClipLine.addPoint(new Point2(panelWidth, viewHeight));

		graphClipLine.draw(formCanvas, paint, getResources());

		ColorSection middleLine = new ColorSection(R.color.cellGray);
		// A second line is drawn at the view's left edge, offset by half the stroke so it is not
		// clipped.
		middleLine.addPoint(new Point2(edgeLineWidth / 2.0, 0.0));
		middleLine.addPoint(new Point2(edgeLineWidth / 2.0, viewHeight));

		middleLine.draw(formCanvas, paint, getResources());
	}

	public void drawBackground(Canvas formCanvas){

		ArrayList<Integer> fillQuadrants = new ArrayList<>();

		if(hits.size() > 0) {
			FormTip startingTip = hits.get(0);

			// drawArc angles start at 3 o'clock and go clockwise on screen, so quadrant 0 is
			// bottom right, 1 bottom left, 2 top left and 3 top right; a single side shades two
			// quadrants.
			if(startingTip.side.equals("Bottom Right")){
				fillQuadrants.add(0);
			}
			else if(startingTip.side.equals("Bottom Left")){
				fillQuadrants.add(1);
			}
			else if(startingTip.side.equals("Top Left")){
				fillQuadrants.add(2);
			}
			else if(startingTip.side.equals("Top Right")){
				fillQuadrants.add(3);
			}

			else if(startingTip.side.equals("Top")){
				fillQuadrants.add(2);
				fillQuadrants.add(3);
			}
			else if(startingTip.side.equals("Bottom")){
				fillQuadrants.add(0);
				fillQuadrants.add(1);
			}
			else if(startingTip.side.equals("Left")){
				fillQuadrants.add(1);
				fillQuadrants.add(2);
			}
			else if(startingTip.side.equals("Right")){
				fillQuadrants.add(0);
				fillQuadrants.add(3);
			}
		}

		formCanvas.save();
		formCanvas.translate(center.x, center.y);

		paint.setStyle(Paint.Style.FILL);

		int restartPie = 0;
		int divisions = 4;
		float degreesPerSlice = 90;

		RectF quadrantOval = new RectF(-maxRadius, -maxRadius, maxRadius, maxRadius);
		for (int i = restartPie; i < divisions; i++) {

			/* with no tip every quadrant is filled */
			if(fillQuadrants.size() > 0 && !fillQuadrants.contains(i)){
				continue;
			}

			// Even and odd quadrants alternate between two grays, giving a checkered look.
			if(i % 2 == 0) {
				paint.setColor(getResources().getColor(R.color.cellGray));
			}
			else {
				paint.setColor(getResources().getColor(R.color.lightCellGray));
			}

			float arcStart = i * degreesPerSlice;


			formCanvas.drawArc(quadrantOval, arcStart, degreesPerSlice, true, paint);
		}

		formCanvas.restore();
	}

	/**
	 * Draw the main clustering of hits here
	 * @param formCanvas
	 */
	public void drawShots(Canvas formCanvas){

		// Reset on every pass, so greatShot holds only if the selected round has a tip below 0.2
		// scale in this pass.
		greatShot = false;

		ArrayList<FormTip> finalTips = new ArrayList<>();

		Iterator<SingleShotTrace> traces = lineup.traces.iterator();

		while (traces.hasNext()) {

			BaseArcheryTrace aTrace = traces.next();

			if(aTrace.series == null){
				continue;
			}

			if ( !showAllShots && !aTrace.series.equals(selectedRound)) {
				Logger.logInfo(tag, "NOT SELECTED");
				continue;
			}

			if(aTrace.series.problems.size() == 0){
				Logger.logInfo(tag, "#" + aTrace.series.sampleCount + " HAS NO PROBLEM");
			}

			for(FormTip tip : aTrace.series.problems){

				/* Tiny/Close Detection */
				if(tip.scale < 0.2 && aTrace.series.equals(selectedRound)){
					Logger.logInfo(tag, "GREAT SHOT");
					greatShot = true;
				}

				/* Add our problems here! */
				else {

					if (aTrace.scaledShots.size() > 0) {

						/* tip is drawn at the last point of the trace */
						tip.point = aTrace.scaledShots.get(aTrace.scaledShots.size() - 1);
						finalTips.add(tip);
					}
					else {
						Logger.logInfo(tag, "NO POINTS");
					}
				}

			}

		}

		/* Dump to canvas */
		paint.setStrokeWidth(DisplayUtil.dpToPx(1));
		paint.setColor(getResources().getColor(R.color.mantisRed));
		paint.setStyle(Paint.Style.FILL);

		for(FormTip tip : finalTips){

			Point2 coordinate = tip.point;

			if(coordinate == null){
				continue;
			}

			// The 45° wedge is centred on 360 - value. For example, value 90 gives a start of
			// 247.5 and an end of 292.5, pointing straight up, so value runs counter-clockwise
			// from 3 o'clock.
			float startingDegrees = 360 - tip.value - 22.5f;
			float sweep = 45;

			// Wedge length equals the distance from the centre to the trace's end point, clamped
			// to the outer ring.
			float orbit = (float) DisplayUtil.distance(center, coordinate);

			/* Clamp to the outer ring */
			if(orbit > maxRadius){
				orbit = maxRadius;
			}

			RectF wedgeOval = new RectF(center.x - orbit, center.y - orbit, center.x + orbit,
					center.y + orbit);
			formCanvas.drawArc(wedgeOval, startingDegrees, sweep, true, paint);
		}

		paint.setColor(getResources().getColor(R.color.whiteSlight));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(DisplayUtil.dpToPx(1));

		// A second pass draws white outline arcs without radii, so every outline lies on top of
		// every red fill.
		for(FormTip tip : finalTips){

			Point2 coordinate = tip.point;

			if(coordinate == null) {
				continue;
			}

			float startingDegrees = 360 - tip.value - 22.5f;
			float sweep = 45;

			float orbit = (float) DisplayUtil.distance(center, coordinate);


			if(orbit > maxRadius){
				orbit = maxRadius;
			}

			RectF wedgeOval = new RectF(center.x - orbit, center.y - orbit, center.x + orbit, center.y + orbit);
			formCanvas.drawArc(wedgeOval, startingDegrees, sweep, false, paint);
		}

		/* center circle */
		paint.setStyle(Paint.Style.FILL);

		if(greatShot){
			paint.setColor(getResources().getColor(R.color.green));
		}
		else {
			paint.setColor(getResources().getColor(R.color.mantisGray));
		}

		// The centre disc is painted last, over the wedge tips; it is green for a great shot and
		// gray otherwise.
		formCanvas.drawCircle(center.x, center.y, (float) (radius * 0.2), paint);

	}

	/**
	 * @param bowShots: ArrayList of ArcheryShots
	 */
	public void setShots(ArrayList<ArcheryShot> bowShots){

		// Traces are rebuilt in list order, each with its index; updateLayout is not called here,
		// so traces get their positions when it next runs.
		lineup.reset();

		for(int i = 0; i < bowShots.size(); i++){
			lineup.addTrace(bowShots.get(i), i);
		}

		lineup.finishUpdate();
	}

	public float centerX(Dimensions myRect){
		// Example: viewWidth 600 and panelWidth 150 give a rect width of 450, so the centre is at
		// 225 + offsetX + 150 = 375.
		return (myRect.width / 2.0f) + offsetX + panelWidth;
	}

	@Override
	protected void onLayoutChanged() {

	}

	public interface ShotListener {
		/**
		 * Receives the result of FormTip.analyzeShot for a touch inside the rings.
		 */
		void onShots(ArrayList<FormTip> advice);
	}

	public ShotListener shotListener = null;
}

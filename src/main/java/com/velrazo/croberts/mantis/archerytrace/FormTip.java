/*
 * Turns the offset between a shot's start and end points into a list of form-correction tips.
 * analyzeShot measures the angle and distance between the points and picks a side key from the
 * angle and the absolute x and y offsets. It then gathers fixed tip texts for that side, some
 * filtered by the controller's handedness. Each tip carries its text, the angle as value, the
 * distance as scale and the side key, and getSideLabel turns a side key into localized words for
 * display.
 */
package com.velrazo.croberts.mantis.archerytrace;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.Point2;
import com.velrazo.croberts.mantis.util.DisplayUtil;

import java.util.ArrayList;

public class FormTip {

    /**
     * Distance between the analysed points.
     */
    public float scale = 0;
    public float value = 0;

    public String text = "";
    /**
     * One of the side keys that getSideLabel maps; "None" by default.
     */
    public String side = "None";
    public Point2 point = null;

    public FormTip(String text, float value, float scale, String side) {
        this.text = text;
        this.value = value;
        this.scale = scale;
        this.side = side;
    }

    /**
     * Tips for the lower sides, shared by Bottom, Bottom Left and Bottom Right.
     */
    private static ArrayList<FormTip> buildArmTips(float scale, float value, String side) {
        ArrayList<FormTip> tips = new ArrayList();
        tips.add(new FormTip("Leaning toward the target", value, scale, side));
        tips.add(new FormTip("Dropping the box arm during the release", value, scale, side));
        tips.add(new FormTip("Collapsing the bow arm ", value, scale, side));
        tips.add(new FormTip("Leaning the head forward to the string", value, scale, side));
        tips.add(new FormTip("Anchor is too far forward", value, scale, side));

        return tips;
    }

    /**
     * Tips for the upper sides, shared by Top, Top Left and Top Right.
     */
    private static ArrayList<FormTip> buildReleaseTips(float scale, float value, String side) {
        ArrayList<FormTip> tips = new ArrayList();
        tips.add(new FormTip("Tipping the bow up", value, scale, side));
        tips.add(new FormTip("Raising the bow arm up during the release", value, scale, side));
        tips.add(new FormTip("Pulling the release hand during the release", value, scale, side));
        tips.add(new FormTip("Anchor is too far back (overdrawn)", value, scale, side));
        tips.add(new FormTip("Draw arm elbow is too low", value, scale, side));

        return tips;
    }
    
    public static ArrayList<FormTip> analyzeShot(Point2 end, Point2 start) {

        // Both the angle and the distance take the end point first and the start point second.
        float deg = (float) DisplayUtil.angleBetween(end, start);
        float scale = (float) DisplayUtil.distanceBetween(end, start);
        float dx = Math.abs(end.x - start.x);
        float dy = Math.abs(end.y - start.y);

        // The left range of 90 to 270 and the right ranges of 0 to 90 and 270 to 360 share their
        // edges, so an angle of exactly 90 or 270 collects tips from both halves. An angle outside
        // 0 to 360 matches neither half and gives an empty list.
        ArrayList<FormTip> tips = new ArrayList();

        // left half
        if(deg >= 90 && deg <= 270) {
            String side;
            // Vertical movement above 0.2 picks a top or bottom side, and horizontal movement of
            // at most 0.2 drops the Left part. Example: deg 135, dy 0.5, dx 0.1 gives side Top and
            // the five release tips.
            if(dy > 0.2f) {
                if(deg >= 90 && deg <= 180) {
                    // go + Y
                    side = dx <= 0.2f ? "Top" : "Top Left";
                    for(FormTip tip : buildReleaseTips(scale, deg, side)) {
                        tips.add(tip);
                    }
                } else {
                    // go - Y
                    side = dx <= 0.2f ? "Bottom" : "Bottom Left";
                    tips.add(new FormTip("Canting (tilting the bow to the left)", deg, scale, side));
                    if(ArcheryController.getInstance().isRightHanded()) {
                        tips.add(new FormTip("The archer's string is hitting the chest (right-handed archer)", deg, scale, side));
                    }
                    for (FormTip tip : buildArmTips(scale, deg, side)) {
                        tips.add(tip);
                    }
                }
            } else {
                // A mostly horizontal offset gets the plain side and only the general tips below.
                side = "Left";
            }

            // These general tips follow any side-specific ones. Example: deg 200, dy 0.5, dx 0.5
            // for a right-handed archer gives Bottom Left with 10 tips: canting, chest, five arm
            // tips, grip, pull and head.
            tips.add(new FormTip("Gripping the bow too tightly", deg, scale, side));

            if(ArcheryController.getInstance().isRightHanded()) {
                tips.add(new FormTip("Pulling the string away from the face (right-handed archer)", deg, scale, side));
            }

            tips.add(new FormTip("Tipping the head over the bowstring while aiming.", deg, scale, side));
        }
        // right half
        if((deg >= 0 && deg <= 90) || (deg >= 270 && deg <= 360)) {
            String side;

            if(dy > 0.2f) {
                if(deg >= 0 && deg <= 90) {
                    side = dx <= 0.2f ? "Top" : "Top Right";
                    for (FormTip tip : buildReleaseTips(scale, deg, side)) {
                        tips.add(tip);
                    }
                } else {
                    side = dx <= 0.2f ? "Bottom" : "Bottom Right";

                    tips.add(new FormTip("Canting (tilting the bow to the right)", deg, scale, side));
                    // Mirrors the left half, but its handed tips are for left-handed archers, so
                    // they appear only when isRightHanded is false.
                    if(!ArcheryController.getInstance().isRightHanded()) {
                        tips.add(new FormTip("The bowstring is hitting the archer's chest (left-handed archer)", deg, scale, side));
                    }
                    for (FormTip tip : buildArmTips(scale, deg, side)) {
                        tips.add(tip);
                    }
                }
            } else {
                side = "Right";
            }

            tips.add(new FormTip("Gripping the bow too tightly", deg, scale, side));

            if(!ArcheryController.getInstance().isRightHanded()) {
                tips.add(new FormTip("Pulling the bowstring away from the face (left-handed archer)", deg, scale, side));
            }
            tips.add(new FormTip("Tipping the head over the bowstring while aiming", deg, scale, side));
        }

        return tips;
    }

    /**
     * Maps the English side keys to localized strings; any other key, including "None", returns
     * the literal "None".
     */
    public static String getSideLabel(String side) {
        String computed = "None";
        if(side.equals("Bottom Right")) {
            computed = DisplayUtil.getString(R.string.bottom) + " " + DisplayUtil.getString(R.string.right);
        } else if(side.equals("Bottom Left")) {
            computed = DisplayUtil.getString(R.string.bottom) + " " + DisplayUtil.getString(R.string.left);
        } else  if(side.equals("Top Left")) {
            computed = DisplayUtil.getString(R.string.top) + " " + DisplayUtil.getString(R.string.left);
        } else if(side.equals("Top Right")) {
            computed = DisplayUtil.getString(R.string.top) + " " + DisplayUtil.getString(R.string.right);
        } else if(side.equals("Top")) {
            computed = DisplayUtil.getString(R.string.top);
        } else if(side.equals("Bottom")) {
            computed = DisplayUtil.getString(R.string.bottom);
        } else if(side.equals("Left")) {
            computed = DisplayUtil.getString(R.string.left);
        } else if(side.equals("Right")) {
            computed = DisplayUtil.getString(R.string.right);
        }

        return computed;
    }
}

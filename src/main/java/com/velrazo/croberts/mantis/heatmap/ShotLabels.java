package com.velrazo.croberts.mantis.heatmap;

import android.content.Context;
import android.net.Uri;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.R;

/**
 * Names and explanations of the shot problems. A problem type (see Shot.classifyProblem) names
 * the direction the shot moved at release: 0 degrees is right and 90 is up. Types 8/9 and 12/13
 * split one direction in two for a pistol.
 */
public class ShotLabels {
    // Indexed by problem type 0..13; 0 has no label.
    private static final int[] LABELS = {0, R.string.GREAT_SHOT, R.string.problem_up, R.string.problem_down,
            R.string.problem_right, R.string.problem_left, R.string.problem_up_right, R.string.problem_down_right,
            R.string.problem_down_right_shallow, R.string.problem_down_right_steep, R.string.problem_up_left,
            R.string.problem_down_left, R.string.problem_down_left_shallow, R.string.problem_down_left_steep};
    // The likely cause of each problem type, 0 for none.
    private static final int[] CAUSES = {0, 0, R.string.cause_up, R.string.cause_down,
            R.string.cause_sideways, R.string.cause_sideways, R.string.cause_up, R.string.cause_down,
            R.string.cause_down, R.string.cause_down, R.string.cause_up,
            R.string.cause_down, R.string.cause_down, R.string.cause_down};
    // The vertical part of each diagonal problem type, 0 for the others.
    private static final int[] SECONDARY = {0, 0, 0, 0, 0, 0, 2, 3, 3, 3, 2, 3, 3, 3};

    private final Context context;
    private final int problemType;

    /**
     * Explains problem, the label of a problem type.
     */
    public ShotLabels(Context context, String problem, int gunType) {
        this.context = context;
        this.problemType = typeOf(context, problem);
    }

    private static int typeOf(Context context, String problem) {
        if (problem == null) return -1;
        for (int i = 1; i < LABELS.length; i++) {
            if (problem.equals(context.getString(LABELS[i]))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The label of a problem type, null for an unknown type.
     */
    public static String getLabel(int problemType, boolean rightHanded, int gunType) {
        if (problemType < 1 || problemType >= LABELS.length) {
            return null;
        }
        return DataController.getInstance().context.getString(LABELS[problemType]);
    }

    /**
     * The likely cause of a problem label, null when there is none.
     */
    public static String getLabel(Context context, String problem) {
        int type = typeOf(context, problem);
        if (type < 0 || CAUSES[type] == 0) {
            return null;
        }
        return context.getString(CAUSES[type]);
    }

    /**
     * For a diagonal problem, the label of its vertical part; null otherwise.
     */
    public static String getSecondaryProblem(Context context, String problem) {
        int type = typeOf(context, problem);
        if (type < 0 || SECONDARY[type] == 0) {
            return null;
        }
        return context.getString(LABELS[SECONDARY[type]]);
    }

    /**
     * Straight up and down problems are shown in the vertical layout.
     */
    public boolean isVerticalLayout() {
        return problemType == 2 || problemType == 3;
    }

    public boolean hasCorrections() {
        return problemType > 1 && CAUSES[problemType] != 0;
    }

    public String getTitle() {
        return problemType < 1 ? null : context.getString(LABELS[problemType]);
    }

    public String getDescription() {
        return problemType < 1 || CAUSES[problemType] == 0 ? null : context.getString(CAUSES[problemType]);
    }

    /**
     * No problem has a video in this build, so the image is shown.
     */
    public VideoInfo getVideo() {
        return null;
    }

    public int getImageResId() {
        return R.drawable.shot_problem;
    }

    /**
     * A clip in the app's raw resources.
     */
    public static class VideoInfo {
        private final int rawResId;
        private final float aspectRatio;

        public VideoInfo(int rawResId, float aspectRatio) {
            this.rawResId = rawResId;
            this.aspectRatio = aspectRatio;
        }

        /**
         * The height that keeps the clip's proportions at this width.
         */
        public int heightFor(int width) {
            return Math.round(width / aspectRatio);
        }

        public Uri uriFor(String packageName) {
            return Uri.parse("android.resource://" + packageName + "/" + rawResId);
        }
    }
}

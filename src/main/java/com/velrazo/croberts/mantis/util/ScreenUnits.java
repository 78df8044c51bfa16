package com.velrazo.croberts.mantis.util;

/**
 * Density-independent pixels to screen pixels, as DisplayUtil converts them.
 */
public class ScreenUnits {

    public static int dpToPx(float dp) {
        return DisplayUtil.dpToPx(dp);
    }

    public static float dpToPxFloat(float dp) {
        return dp * android.content.res.Resources.getSystem().getDisplayMetrics().density;
    }
}

/*
 * Applies the app's light or dark theme to views and picks theme colors, reading the choice from
 * AppSettings on each call. getGrayColor and getThemeColor return opposite colors, so in either
 * theme one yields white and the other the app gray from resources.
 */
package com.velrazo.croberts.mantis.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.heatmap.AppSettings;

public class ViewThemeUtils {

    public static void setTint(ImageView imageView, int color) {
        // MULTIPLY scales each color channel, so white parts of the image take the given color
        // fully and black parts stay black.
        imageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public static int getGrayColor() {
        if (AppSettings.getDebugLog().isLightTheme()) {
            return Color.WHITE;
        } else {
            // Resources.getColor with a Theme argument exists only from API 23, so older versions
            // fall back to the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return DataController.getInstance().context.getResources().getColor(R.color.mantisGray, null);
            } else {
                return DataController.getInstance().context.getResources().getColor(R.color.mantisGray);
            }
        }
    }

    public static void applyPopupBackground(View backgroundView) {
        // Setting a background drawable can replace the view's padding with the drawable's own, so
        // the padding is saved here and restored afterwards.
        int left = backgroundView.getPaddingLeft();
        int top = backgroundView.getPaddingTop();
        int right = backgroundView.getPaddingRight();
        int bottom = backgroundView.getPaddingBottom();
        backgroundView.setBackgroundColor(Color.TRANSPARENT);
        if (AppSettings.getDebugLog().isLightTheme()) {
            backgroundView.setBackgroundResource(R.drawable.popup_background_light);
        } else {
            backgroundView.setBackgroundResource(R.drawable.popup_background);
        }
        backgroundView.setPadding(left, top, right, bottom);
    }

    public static void setThemeImageOrBackground(View view, int lightBackgroundID) {
        // Only the light theme changes anything; in the dark theme the view keeps whatever its
        // layout set.
        if (AppSettings.getDebugLog().isLightTheme()) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(lightBackgroundID);
            } else {
                view.setBackgroundResource(lightBackgroundID);
            }
        }
    }

    public static int getThemeColor() {
        if (AppSettings.getDebugLog().isLightTheme()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return DataController.getInstance().context.getResources().getColor(R.color.mantisGray, null);
            } else {
                return DataController.getInstance().context.getResources().getColor(R.color.mantisGray);
            }
        } else {
            return Color.WHITE;
        }
    }
}

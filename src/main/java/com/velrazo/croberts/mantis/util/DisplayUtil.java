package com.velrazo.croberts.mantis.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.heatmap.Point2;

import org.json.JSONArray;

import java.text.DecimalFormat;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Screen units, geometry, resource and list helpers shared by the views and the data classes.
 */
public class DisplayUtil {

    public static final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    // one decimal, for the degree readouts
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.0");

    public static final DecimalFormat secondsFormat = new DecimalFormat("0.00");

    private static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * density());
    }

    public static float dp(float dp) {
        return dp * density();
    }

    public static int px(float dp) {
        return dpToPx(dp);
    }

    public static int toPixels(float dp) {
        return dpToPx(dp);
    }

    // follows the user's font scale as well as the screen density
    public static float toPixelsScaled(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    public static float spToPx(float sp) {
        return toPixelsScaled(sp);
    }

    public static float sp(float sp) {
        return toPixelsScaled(sp);
    }

    /**
     * The mean of the values, 0 for none.
     */
    public static float average(ArrayList<Float> values) {
        if (values.isEmpty()) return 0f;
        float sum = 0f;
        for (Float v : values) sum += v;
        return sum / values.size();
    }

    public static double distance(Point2 a, Point2 b) {
        return Math.hypot(b.x - a.x, b.y - a.y);
    }

    public static double distanceBetween(Point2 a, Point2 b) {
        return distance(a, b);
    }

    /**
     * The direction from a to b in degrees, 0 to 360, counter-clockwise from the +x axis; for
     * example, b straight above a (+y) gives 90.
     */
    public static double angleBetween(Point2 a, Point2 b) {
        double degrees = Math.toDegrees(Math.atan2(b.y - a.y, b.x - a.x));
        return degrees < 0 ? degrees + 360 : degrees;
    }

    /**
     * A date as stored text; parseDate reads it back to the millisecond.
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(date);
    }

    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(text);
    }

    public static String getString(int resId) {
        return DataController.getInstance().context.getString(resId);
    }

    // the conditions joined with AND, for a query's where clause
    public static String buildWhere(ArrayList<String> conditions) {
        return String.join(" AND ", conditions);
    }

    // null for a missing array
    public static ArrayList<Float> toFloatList(JSONArray array) {
        if (array == null) {
            return null;
        }
        ArrayList<Float> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add((float) array.optDouble(i));
        }
        return list;
    }

    public static Bitmap loadBitmap(Context context, int drawableRes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), drawableRes, options);
    }

    public static void showToast(String message) {
        Toast.makeText(DataController.getInstance().context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the user's mail app with a report to support: the message, then the logs. The user's
     * address is copied so replies reach them.
     */
    public static void sendEmail(Activity activity, String message, String logData, String userEmail) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@targetly.example"});
        if (userEmail != null && !userEmail.isEmpty()) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{userEmail});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, "Targetly report");
        intent.putExtra(Intent.EXTRA_TEXT, message + "\n\n" + logData);
        activity.startActivity(Intent.createChooser(intent, "Send report"));
    }

    /**
     * Fades the view out over half a second, then hides it.
     */
    public static void hideWithFade(final android.view.View view) {
        android.view.animation.AlphaAnimation fadeOut = new android.view.animation.AlphaAnimation(1f, 0f);
        fadeOut.setDuration(500);
        view.startAnimation(fadeOut);
        view.setVisibility(android.view.View.GONE);
    }
}

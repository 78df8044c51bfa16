/*
 * Drives a live diagnostic screen for the sensor stream. Each sample updates the pitch, roll and
 * DFM meters, and counts skipped sequence numbers in blocks of 16 for a 20-cell ticker. While
 * active is true, a sample also extends a sliding window of pitch and yaw that is drawn as a
 * trace, centred on the window mean and scaled to its spread. Buttons send configuration commands
 * through BluetoothRegulator, change the mount setting or swap the DataPipe instance, and a long
 * two-finger press switches between the meters and the firmware controls with the console. Samples
 * arrive through the EventLogger listener registered between onResume and onPause, and all drawing
 * is handed to the UI thread.
 */
package com.velrazo.croberts.mantis.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrazo.croberts.mantis.archery.R;
import com.velrazo.croberts.mantis.ble.BleDevice;
import com.velrazo.croberts.mantis.ble.BluetoothRegulator;
import com.velrazo.croberts.mantis.ble.Calibrator;
import com.velrazo.croberts.mantis.ble.ControllerFactory;
import com.velrazo.croberts.mantis.ble.DataPipe;
import com.velrazo.croberts.mantis.ble.DataPipeV2;
import com.velrazo.croberts.mantis.customviews.AbsPitchCompass;
import com.velrazo.croberts.mantis.customviews.AbsRollMeter;
import com.velrazo.croberts.mantis.customviews.DFMMeter;
import com.velrazo.croberts.mantis.customviews.LiveTraceView;
import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.heatmap.EventLogger;
import com.velrazo.croberts.mantis.heatmap.HolsterPoint;
import com.velrazo.croberts.mantis.util.AppConstants;
import com.velrazo.croberts.mantis.util.Logger;

import java.util.ArrayList;

public class LiveTraceFragment extends Fragment implements EventLogger.LiveListener, View.OnClickListener {
    private LiveTraceView traceView;
    /**
     * The lower bound for rangeHalf after any rescale, so the trace never spans less than 2 units
     * across, however still the samples are.
     */
    private static float DEFAULT_MIN_RANGE = 1.f;

    private AbsPitchCompass pitchCompass;
    private AbsRollMeter rollMeter;
    private DFMMeter dfmMeter;

    private TextView debugConsole;
    private ScrollView consoleScroller;

    /**
     * Set from outside. While false, samples still set the meter values and ticker counts, but the
     * trace, the ticker display and the meters are not redrawn.
     */
    public boolean active = false;
    /**
     * sumX and meanX track pitch, and sumY and meanY track yaw. Both sums always cover exactly the
     * samples now in xSamples and ySamples.
     */
    private float sumX = 0, sumY = 0, meanX = 0, meanY = 0;

    /**
     * Half the visible span around the mean, in sample units. It starts at 0.3, so the first
     * sample more than 0.3 from zero forces a full rescale.
     */
    private float rangeHalf = 0.3f;
    /**
     * Pixels per sample unit, always derived from traceWidth and applied to both axes.
     */
    private float scale = 1;
    /**
     * The number of window slides left before the whole window is rescanned. The rescan happens
     * when this reaches -1.
     */
    private int resetCountDown = 0;

    private View firmwareControls;

    private LinearLayout tickerContainer;
    /**
     * Skipped sequence numbers in the block of 16 now being filled.
     */
    private int tickerCount;
    private int lastSample;
    /**
     * Totals of completed blocks, oldest first, never more than 20.
     */
    private ArrayList<Integer> tickerValues = new ArrayList<>();
    ArrayList<TextView> tickerViews = new ArrayList<>();

    /**
     * Non-null only while a two-finger press is waiting for its delayed toggle.
     */
    private Handler longPressHandler;

    /**
     * The sliding window: xSamples holds pitch and ySamples holds yaw, kept the same length and in
     * arrival order.
     */
    private ArrayList<Float> xSamples = new ArrayList<>();
    private ArrayList<Float> ySamples = new ArrayList<>();

    private void flashBackground(final View v) {
        // The background is set to red at once, then animated to dark gray over 300 ms.
        v.setBackgroundColor(getResources().getColor(R.color.mantisRed));
        int colorFrom = getResources().getColor(R.color.mantisRed);
        int colorTo = Color.DKGRAY;
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(300); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                v.setBackgroundColor((int) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }

    // counts skipped sequence numbers (wrapping at 256) per block of 16 samples
    private void recordTickerSample(int sample) {
        int diff = (sample - lastSample);
        // Undoes the 256 wrap. With lastSample 254 and sample 2, the difference is -252, plus 256
        // gives 4, so 3 numbers were skipped.
        if (diff < -128) {
            diff += 256;
        }
        // A step of 1 is in order. Steps of 0, and backward steps no lower than -128, add nothing.
        if (diff > 1) {
            tickerCount += (diff-1);
        }
        // A block closes when the value divided by 16 changes, as from 15 to 16 or from 255 to 0.
        // Numbers skipped on the crossing step are counted in the block that closes.
        if (sample/16 != lastSample/16) {
            tickerValues.add(tickerCount);
            tickerCount = 0;

            // Capped at 20 to match the 20 views that buildTicker creates.
            if (tickerValues.size() > 20) {
                tickerValues.remove(0);
            }
            refreshTicker();
        }

        lastSample = sample;
    }

    @Override
    public void onLogMessage(final String line) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                debugConsole.append(line + "\n");
                // Posted so that the scroll runs after the appended text is in place and the
                // scroller reaches the new last line.
                consoleScroller.post(new Runnable() {
                    public void run() {
                        consoleScroller.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });
    }

    public void buildTicker() {
        // Removes any earlier cells first, so calling this again does not stack a second row.
        for (int i = 0; i < tickerViews.size(); i++) {
            tickerContainer.removeView(tickerViews.get(i));
        }
        tickerViews.clear();
        for (int i = 0; i < 20; i++) {
            TextView tv = new TextView(getContext());
            // Width 0 with weight 1 gives all 20 cells equal width across the container.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            tv.setLayoutParams(params);
            tv.setTextSize(12);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tv.setText(" ");
            tickerViews.add(tv);
            tickerContainer.addView(tv);
        }
    }

    public void refreshTicker() {
        if (!isActive())
            return;

        // A copy taken on the sample thread, which alone changes tickerValues, so the UI thread
        // never reads the list while a block is added or dropped.
        final ArrayList<Integer> values = new ArrayList<>(tickerValues);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // values holds at most 20 entries and buildTicker creates 20 views, so every index
                // has a view.
                for (int i = 0; i < values.size(); i++) {
                    TextView tv = tickerViews.get(i);
                    int count = values.get(i);
                    tv.setText(String.valueOf(count));
                    // 0 skipped shows dark gray, 1 or 2 shows yellow, and 3 or more shows red.
                    if (count == 0) {
                        tv.setTextColor(Color.DKGRAY);
                    }
                    else if (count < 3) {
                        tv.setTextColor(Color.YELLOW);
                    }
                    else {
                        tv.setTextColor(Color.RED);
                    }
                }

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_live_trace, container, false);
        traceView = v.findViewById(R.id.traceView);
        pitchCompass = v.findViewById(R.id.absPitchCompass);
        rollMeter = v.findViewById(R.id.absRollMeter);
        dfmMeter = v.findViewById(R.id.dfmMeter);
        debugConsole = v.findViewById(R.id.debugConsole);
        consoleScroller = v.findViewById(R.id.consoleScroller);

        tickerContainer = v.findViewById(R.id.ticker_container);

        firmwareControls = v.findViewById(R.id.firmwareControls);
        // The firmware controls and the console start hidden.
        firmwareControls.setVisibility(View.GONE);
        consoleScroller.setVisibility(View.GONE);

        v.findViewById(R.id.start).setOnClickListener(this);
        v.findViewById(R.id.stop).setOnClickListener(this);

        v.findViewById(R.id.reset_firmware).setOnClickListener(this);
        v.findViewById(R.id.reset_software).setOnClickListener(this);

        v.findViewById(R.id.bottom_mount).setOnClickListener(this);
        v.findViewById(R.id.top_mount).setOnClickListener(this);
        v.findViewById(R.id.right_mount).setOnClickListener(this);
        v.findViewById(R.id.left_mount).setOnClickListener(this);

        v.findViewById(R.id.bottom_sequence).setOnClickListener(this);
        v.findViewById(R.id.top_sequence).setOnClickListener(this);
        v.findViewById(R.id.right_sequence).setOnClickListener(this);
        v.findViewById(R.id.left_sequence).setOnClickListener(this);

        v.findViewById(R.id.e_packets).setOnClickListener(this);
        v.findViewById(R.id.h_packets).setOnClickListener(this);
        v.findViewById(R.id.i_packets).setOnClickListener(this);

        v.findViewById(R.id.start_e_packets).setOnClickListener(this);
        v.findViewById(R.id.start_h_packets).setOnClickListener(this);

        // The DFM meter is shown only when the device reports DFM. The roll and pitch meters start
        // hidden and appear after the first long press.
        if (!BleDevice.getInstance().hasDfm()) {
            dfmMeter.setVisibility(View.GONE);
        }
        rollMeter.setVisibility(View.GONE);
        pitchCompass.setVisibility(View.GONE);

        buildTicker();

        // a long two-finger press toggles the firmware controls and the debug console
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getPointerCount() == 2) {
                    // The null check schedules only one toggle per press, even though touch events
                    // keep arriving. The toggle fires 1200 ms after the second finger is detected.
                    if (longPressHandler == null) {
                        longPressHandler = new Handler();
                        longPressHandler.postDelayed(new Runnable() {
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The screen alternates between the meters and the
                                        // firmware controls with the console. Because the roll
                                        // meter starts hidden, the first toggle shows the meters.
                                        if (rollMeter.getVisibility() == View.VISIBLE) {
                                            firmwareControls.setVisibility(View.VISIBLE);
                                            consoleScroller.setVisibility(View.VISIBLE);
                                            rollMeter.setVisibility(View.GONE);
                                            pitchCompass.setVisibility(View.GONE);
                                        }
                                        else {
                                            firmwareControls.setVisibility(View.GONE);
                                            consoleScroller.setVisibility(View.GONE);
                                            rollMeter.setVisibility(View.VISIBLE);
                                            pitchCompass.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        }, 1200);
                    }
                }

                // Only ACTION_UP, when the last finger lifts, cancels a pending toggle and allows
                // the next press to schedule a new one.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (longPressHandler != null) {
                        longPressHandler.removeCallbacksAndMessages(null);
                    }
                    longPressHandler = null;
                }


                // Every touch on the root view is consumed.
                return true;
            }
        });

        return v;
    }

    @Override
    public void onClick(View v) {
        // Automatic calibration is switched off on every button press, before that button's action
        // runs.
        Calibrator.getInstance().autoCalibrate = false;
        BluetoothRegulator bluetooth = BluetoothRegulator.getInstance();
        AppSettings settings = AppSettings.getDebugLog();
        switch (v.getId()) {
            case R.id.start:
                bluetooth.enableNotifications("LiveTrace");
                break;
            case R.id.stop:
                bluetooth.stopStreaming("LiveTrace");
                break;
            case R.id.reset_firmware:
                bluetooth.writeValue(1,
                        bluetooth.calibrationChar,
                        "Reset Calibration");
                break;
            case R.id.reset_software:
                Calibrator.getInstance().reset();
                break;
            case R.id.bottom_mount:
                // The mount buttons store the location and push it to the device. The sequence
                // buttons below only set it locally, without any Bluetooth write.
                settings.storeMountLocation(AppConstants.MOUNT_BOTTOM);
                bluetooth.updateMountLocation();
                break;
            case R.id.top_mount:
                settings.storeMountLocation(AppConstants.MOUNT_TOP);
                bluetooth.updateMountLocation();
                break;
            case R.id.right_mount:
                settings.storeMountLocation(AppConstants.MOUNT_RIGHT);
                bluetooth.updateMountLocation();
                break;
            case R.id.left_mount:
                settings.storeMountLocation(AppConstants.MOUNT_LEFT);
                bluetooth.updateMountLocation();
                break;
            case R.id.bottom_sequence:
                settings.setMountLocation(AppConstants.MOUNT_BOTTOM);
                break;
            case R.id.top_sequence:
                settings.setMountLocation(AppConstants.MOUNT_TOP);
                break;
            case R.id.right_sequence:
                settings.setMountLocation(AppConstants.MOUNT_RIGHT);
                break;
            case R.id.left_sequence:
                settings.setMountLocation(AppConstants.MOUNT_LEFT);
                break;
            case R.id.e_packets:
                // The DataPipe instance is set to DataPipeV2 both before and after the two
                // characteristic writes.
                DataPipe.setInstance(DataPipeV2.getInstance2());
                bluetooth.writeValue(2, bluetooth.packetModeChar, "LiveTrace E Packets");
                bluetooth.writeValue(9, bluetooth.sampleRateChar, "LiveTrace 200 samples");
                DataPipe.setInstance(DataPipeV2.getInstance2());
                break;
            case R.id.h_packets:
                bluetooth.writeValue(5, bluetooth.packetModeChar, "LiveTrace H Packets");
                bluetooth.writeValue(4, bluetooth.sampleRateChar, "LiveTrace 400 samples");
                DataPipe.setInstance(ControllerFactory.getInstance());
                break;
            case R.id.i_packets:
                bluetooth.writeValue(6, bluetooth.packetModeChar, "LiveTrace I Packets");
                bluetooth.writeValue(4, bluetooth.sampleRateChar, "LiveTrace 400 samples");
                DataPipe.setInstance(ControllerFactory.getInstance());
                break;
            case R.id.start_e_packets:
                bluetooth.startEPacketStream();
                break;
            case R.id.start_h_packets:
                bluetooth.startHPacketStream();
                break;
        }
        // Every click flashes the pressed view, including ids that match no case.
        flashBackground(v);
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void onSampleReceived(HolsterPoint p, int windowSize) {
        // Meter values and ticker counts are updated before the active check, so they stay current
        // even while the trace is not drawn.
        pitchCompass.pitch = p.absPitch;
        rollMeter.roll = p.absRoll;
        dfmMeter.setValue(p.dfm);

        recordTickerSample(p.sequence);

        if (!active) {
            Logger.logInfo("LiveTraceFragment", "not the active view");
            return;
        }
        boolean reset = false;
        sumX += p.pitch;
        sumY += p.yaw;
        xSamples.add(p.pitch);
        ySamples.add(p.yaw);
        // Once the window exceeds windowSize, the oldest sample leaves the sums, both lists and
        // the trace, and each slide uses up one step of resetCountDown.
        if (xSamples.size() > windowSize) {
            sumX -= xSamples.get(0);
            xSamples.remove(0);
            sumY -= ySamples.get(0);
            ySamples.remove(0);
            try {
                traceView.points.remove(0);
            } catch (IndexOutOfBoundsException e) {
                // the drawn trace is out of step with the samples, redraw it completely
                reset = true;
            }
            resetCountDown--;
        }

        // A sample outside the current range recentres the trace on the new mean and sets
        // rangeHalf to 1.5 times its offset, at least 1. An offset of 2 gives rangeHalf 3 and a
        // scale of traceWidth/6, and an offset of 0.5 gives rangeHalf 1 and a scale of
        // traceWidth/2. The window is then trusted for windowSize slides.
        if (Math.abs(p.pitch - meanX) > rangeHalf ||
                Math.abs(p.yaw - meanY) > rangeHalf) {
            reset = true;
            meanX = sumX/xSamples.size();
            meanY = sumY/ySamples.size();
            rangeHalf = Math.max(Math.max(Math.abs(p.pitch - meanX), Math.abs(p.yaw - meanY))*1.5f, DEFAULT_MIN_RANGE);

            scale = traceView.traceWidth/(rangeHalf*2);
            resetCountDown = windowSize;
        }
        else if (resetCountDown == -1) {
            meanX = sumX/xSamples.size();
            meanY = sumY/ySamples.size();
            float maxRange = DEFAULT_MIN_RANGE;
            // resetCountDown ends at the index of the last sample that raised maxRange, so the
            // next rescan comes just after that sample leaves the window. If no sample raises
            // maxRange, it stays -1, the next slide makes it -2, and no rescan happens until
            // another out-of-range sample.
            for (int i = 0; i < xSamples.size(); i++) {
                if (Math.abs(xSamples.get(i) - meanX) > maxRange ||
                        Math.abs(ySamples.get(i) - meanY) > maxRange) {
                    maxRange = Math.max(Math.abs(xSamples.get(i) - meanX), Math.abs(ySamples.get(i) - meanY))*1.3f;
                    resetCountDown = i;
                }
            }
            // With rangeHalf 3, a widest offset of 1.5 gives maxRange 1.95. Since 2.145 < 3,
            // rangeHalf shrinks to 1.95 and scale keeps its old value. A widest offset of 2.5
            // gives 3.25, which redraws at traceWidth/6.5 with rangeHalf 3.25.
            if (maxRange*1.1 > rangeHalf) {
                reset = true;
                scale = traceView.traceWidth/(maxRange*2f);
                rangeHalf = maxRange;
            }
            else {
                rangeHalf = maxRange;
            }
        }

        // A full rebuild remaps every sample in the window with the new mean and scale, replacing
        // the drawn list.
        if (reset) {
            ArrayList<Point> list = new ArrayList<>();
            for (int i = 0; i < xSamples.size(); i++) {
                // Yaw maps to x and pitch to y, with pitch negated so that up is up on screen.
                // With a scale of 50, a yaw 1 above the mean lands 50 px right of traceWidth/2.
                float x = scale*(ySamples.get(i) - meanY) + traceView.traceWidth/2f;
                float y = -(scale*(xSamples.get(i) - meanX)) + traceView.traceHeight/2f;
                list.add(new Point((int) x, (int) y));
            }
            traceView.points = list;
        }
        else {
            // With the scale unchanged, only the new sample is mapped and appended.
            float x = scale*(p.yaw - meanY) + traceView.traceWidth/2f;
            float y = -(scale*(p.pitch - meanX)) + traceView.traceHeight/2f;
            traceView.points.add(new Point((int) x, (int) y));
        }

        // The point list is changed on the sample thread, and only invalidation is handed to the
        // UI thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    traceView.invalidate();
                    pitchCompass.invalidate();
                    rollMeter.invalidate();
                    dfmMeter.invalidate();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logInfo("LiveTrace", "onPause");

        // Unregisters so that paused views get no samples. onResume registers again.
        EventLogger.getInstance().listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("LiveTrace", "onResume");

        EventLogger.getInstance().listener = this;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A two-finger press still pending when the screen goes toggles nothing.
        if (longPressHandler != null) {
            longPressHandler.removeCallbacksAndMessages(null);
        }
        longPressHandler = null;
    }
}

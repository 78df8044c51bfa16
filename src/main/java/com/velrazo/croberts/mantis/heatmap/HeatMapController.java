/*
 * Holds the shared hold-analysis timing for a drill and runs the countdown that starts data
 * capture. begin picks the drill's time value from saved preferences or from the drill settings,
 * and increaseTime and decreaseTime adjust and save it. Each of these recomputes pointCount from
 * the time and the sample rate. start pauses the data pipe, then tick runs once a second through a
 * Handler, notifying listeners of each countdown level and unpausing the pipe at zero.
 */
package com.velrazo.croberts.mantis.heatmap;

import android.os.Handler;

import com.velrazo.croberts.mantis.ble.DataPipe;
import com.velrazo.croberts.mantis.util.AppPreferences;
import com.velrazo.croberts.mantis.util.Logger;

public class HeatMapController {

    /**
     * Created lazily by getInstance; HeatMap reads defaultTime from it when scoring.
     */
    private static HeatMapController instance = null;

    private Drill drill;
    public int defaultTime = 10;

    public int countdown = 10;
    private int countdownStart = 10;
    public int pointCount = 0;
    public int pointsPerSecond;

    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * controller, and tick callbacks run on that thread.
     */
    private Handler handler = new Handler();
    private String tag = "HeatMapController";

    public HeatMapController() {
        this.drill = null;
        this.defaultTime = 10;
        this.countdown = 10;
        this.pointCount = 0;
        this.pointsPerSecond = 400;
    }

    public static HeatMapController getInstance() {
        if (instance == null) {
            instance = new HeatMapController();
        }
        return instance;
    }

    /**
     * Steps up by 5 to at most 60. It needs a drill set by begin, since the saved key uses the
     * drill's id.
     */
    public void increaseTime() {
        this.defaultTime += 5;

        if (this.defaultTime > 60) {
            this.defaultTime = 60;
        }

        this.updatePointCount();

        AppPreferences.putInt("drill_" + this.drill.id + "_default_time", this.defaultTime);
    }

    /**
     * Steps down by 5 to at least 5, then saves in the same way as increaseTime.
     */
    public void decreaseTime() {
        this.defaultTime -= 5;

        if (this.defaultTime < 5) {
            this.defaultTime = 5;
        }

        this.updatePointCount();
        AppPreferences.putInt("drill_" + this.drill.id + "_default_time", this.defaultTime);
    }

    public void begin(Drill drill) {
        this.pointsPerSecond = 400;
        
        // A drill without hold analysis returns here, leaving the previous drill and time in
        // place.
        if (!drill.isHoldAnalysis()) {
            Logger.logInfo(tag, "Is not hold analysis");
            return;
        }
        
        this.drill = drill;
        
        // -1 marks that no value was saved; any non-positive value falls back to the drill
        // settings.
        int time = AppPreferences.getInt("drill_" + drill.id + "_default_time", -1);
        
        if (time <= 0) {
            this.defaultTime = drill.settings.optInt("default_time");
            Logger.logInfo(tag, "Use default: " + this.defaultTime + " " + drill.settings.toString());
        }
        else {
            this.defaultTime = time;
            Logger.logInfo(tag, "Use preset: " + this.defaultTime);
        }
        
        // optInt gives 0 when the setting is absent, so this final guard keeps the time positive.
        if (this.defaultTime <= 0) {
            this.defaultTime = 10;
            Logger.logInfo(tag, "Error correct it: " + this.defaultTime);
        }
        
        this.updatePointCount();
    }

    public void updatePointCount() {
        // With the default 400 per second and a time of 10, pointCount is 4000.
        this.pointCount = this.defaultTime * this.pointsPerSecond;
        Logger.logInfo(tag, "Number of points: " + this.pointCount);
    }

    public void start() {
        DataPipe.getInstance().manualMode = false;
        DataPipe.getInstance().setPaused(true);
        // countdown restarts from countdownStart on each start, so listeners see 10, 9, ... 0:
        // eleven levels over about ten seconds.
        this.countdown = this.countdownStart;
        tick();
    }

    private void tick() {
        Logger.logInfo(tag, this.countdown + "...");

        ListenerRegistry.getInstance().notifyLevel(this.countdown);

        if (this.countdown <= 0) {
            Logger.logInfo(tag, "GO!");
            // Unpausing here lets samples flow once the countdown ends.
            DataPipe.getInstance().setPaused(false);
            ListenerRegistry.getInstance().notifyStop();

        } else {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    countdown--;
                    tick();
                }
            }, 1000);
        }
    }

}

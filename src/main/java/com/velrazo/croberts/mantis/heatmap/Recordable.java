package com.velrazo.croberts.mantis.heatmap;

import com.velrazo.croberts.mantis.ble.DataPipe;

import java.util.ArrayList;

/**
 * A shot of a timed or holster drill. Besides the shot it keeps the trace recorded after it
 * (pending, filled by recordFrame), the split time of the draw and how well it hit its target.
 */
public class Recordable extends Shot {
    /**
     * The pitch trace from 3/4 of a buffer before the shot to the newest sample when recordFrame
     * ran; null until then.
     */
    public ArrayList<Float> pending;
    /**
     * Seconds from the draw beep to the shot.
     */
    public float splitTime;
    /**
     * 0 for a miss, up to 1 for the centre of the target.
     */
    public float accuracy;

    public boolean isHit() {
        return accuracy > 0;
    }

    /**
     * Records the trace of the current pipe around this shot. index is the pipe's newest sample;
     * the shot sits as many samples before it as frames have passed since its rawIndex.
     */
    public void recordFrame(int index, int bufferSize) {
        DataPipe pipe = DataPipe.getInstance();
        int shotPosition = index - (pipe.getTotalFrames() - rawIndex);
        int start = Math.max(shotPosition - bufferSize * 3 / 4, 0);
        pending = new ArrayList<>(pipe.getCumX().subList(start, index));
    }
}

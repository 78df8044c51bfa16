package com.velrazo.croberts.mantis.ble;

import com.velrazo.croberts.mantis.DataController;

/**
 * The device mode the data pipes run in ("H" or "V1", as DataController reports it). It is taken
 * again at every full reset of a pipe.
 */
public class ModeSelector {
    private static ModeSelector instance;
    private String mode;

    public static ModeSelector getInstance() {
        if (instance == null) {
            instance = new ModeSelector();
        }
        return instance;
    }

    public void reset() {
        mode = DataController.getInstance().getModeName();
    }
}

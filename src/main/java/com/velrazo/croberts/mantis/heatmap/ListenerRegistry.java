/*
 * A lazily created singleton that broadcasts progress start, level and stop events to each
 * ProgressListener in its private list, in list order. Each notify call is synchronous, so every
 * listener has run before it returns.
 */
package com.velrazo.croberts.mantis.heatmap;

import java.util.ArrayList;

public class ListenerRegistry {
    private static ListenerRegistry instance;
    private ArrayList<ProgressListener> listeners = new ArrayList<>();

    public static ListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ListenerRegistry();
        }
        return instance;
    }

    public void notifyLevel(int level) {
        for (ProgressListener p : listeners) {
            p.onLevel(level);
        }
    }

    public void notifyStart() {
        for (ProgressListener p : listeners) {
            p.onStart();
        }
    }

    public void notifyStop() {
        for (ProgressListener p : listeners) {
            p.onStop();
        }
    }

    public interface ProgressListener {
        void onStart();

        void onLevel(int level);

        void onStop();
    }
}

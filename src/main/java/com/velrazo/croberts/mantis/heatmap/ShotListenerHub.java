/*
 * One lazily created hub, shared process-wide, that keeps ShotListener registrations in the order
 * they were added, duplicates included; ShotListener itself declares no methods.
 */
package com.velrazo.croberts.mantis.heatmap;

import java.util.ArrayList;

public class ShotListenerHub {

    private static ShotListenerHub instance;

    private ArrayList<ShotListener> listeners = new ArrayList<>();

    public static ShotListenerHub getInstance() {
        if (instance == null) {
            instance = new ShotListenerHub();
        }

        return instance;
    }

    public void addListener(ShotListener listener) {
        listeners.add(listener);
    }

    public interface ShotListener {

    }
}

/*
 * A lazily created singleton that fans out review events, refresh requests and target changes to
 * registered listeners. Callers add and remove listeners directly on the public lists, and each
 * notify method calls them in list order on the calling thread.
 */
package com.velrazo.croberts.mantis.heatmap;

import java.util.ArrayList;

public class ListenerHub {

    private static ListenerHub instance;
    public ArrayList<EventListener> listeners = new ArrayList<>();
    public ArrayList<ObjectListener> callbacks = new ArrayList<>();

    public static ListenerHub getInstance() {
        if (instance == null) {
            instance = new ListenerHub();
        }
        return instance;
    }

    public void notifyObjectChanged(Target t) {
        // A listener that adds or removes one from the list during this loop makes the ArrayList
        // iterator throw ConcurrentModificationException.
        for (ObjectListener l : callbacks) {
            l.onObjectChanged(t);
        }
    }

    public void notifyRefresh() {
        for (EventListener l : listeners) {
            l.onRefresh();
        }
    }

    public void notifyEvent(ReviewSession session, Target target) {
        for (EventListener l : listeners) {
            l.onEvent(session, target);
        }
    }

    public interface EventListener {
        void onEvent(ReviewSession session, Target target);

        void onRefresh();
    }

    public interface ObjectListener {
        void onObjectChanged(Target target);
    }
}

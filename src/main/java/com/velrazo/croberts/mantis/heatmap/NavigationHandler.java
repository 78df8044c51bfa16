/*
 * A singleton that routes back, exit and shot events to at most one listener of each kind.
 * Assigning a listener field replaces the previous one. While a field is null the matching
 * dispatch call does nothing, so events sent then are dropped.
 */
package com.velrazo.croberts.mantis.heatmap;

public class NavigationHandler {
    private static NavigationHandler instance;
    public ShotListener shotListener = null;
    public BackListener backListener = null;

    public static NavigationHandler getInstance() {
        if (instance == null)
            instance = new NavigationHandler();
        return instance;
    }

    public void dispatchBack() {
        if (backListener != null)
            backListener.onBackPressed();
    }

    public void dispatchExit() {
        if (backListener != null)
            backListener.onExit();
    }

    public void dispatchShot(Shot shot) {
        if (shotListener != null)
            shotListener.onShot(shot);
    }

    public interface BackListener {
        void onExit();

        void onBackPressed();
    }

    public interface ShotListener {
        void onShot(Shot shot);
    }

}

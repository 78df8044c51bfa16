package com.velrazo.croberts.mantis.heatmap;

/**
 * A target on the review screen, passed with the review events of ListenerHub.
 */
public class Target {
}

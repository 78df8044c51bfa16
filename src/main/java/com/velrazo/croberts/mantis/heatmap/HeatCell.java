package com.velrazo.croberts.mantis.heatmap;

/**
 * One cell of a heat grid: its corner and how many shots fell into it.
 */
public class HeatCell {
    public Point2 point;
    public int count;
}

package com.velrazo.croberts.mantis.heatmap;

/**
 * One live reading handed to the EventLogger listener: the cumulative trace position (x, y), the
 * sensor's angles and the packet sequence and flags it came from.
 */
public class HolsterPoint {
    public float x;
    public float y;
    public float yaw;
    public float pitch;
    public float roll;
    public float absPitch;
    public float absRoll;
    public float dfm;
    public double time;
    public int sequence;
    public int flags;
}

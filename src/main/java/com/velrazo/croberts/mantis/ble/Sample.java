/*
 * Holds one sensor reading that the packet parsers fill through setters, then converts it in
 * place. scale turns raw signed 16-bit counts into g and degrees per second, and
 * applyMountOrientation remaps the axes for how the device is mounted. normalize runs both with
 * the ranges stored by setRanges; without setRanges both ranges are 0 and scaling zeros every
 * value.
 */
package com.velrazo.croberts.mantis.ble;

import com.velrazo.croberts.mantis.heatmap.AppSettings;
import com.velrazo.croberts.mantis.util.AppConstants;

public class Sample {
    private float yaw;
    private float pitch;
    private float accelX;
    private float accelY;
    private float accelZ;
    private float gyroX;
    private float gyroY;
    private float gyroZ;
    private float magnitude;
    private int index;
    private String type = "A";
    private int flags;
    private float auxA;
    private float gRange;
    private float dpsRange;

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getAccelX() {
        return accelX;
    }

    public float getAccelY() {
        return accelY;
    }

    public float getAccelZ() {
        return accelZ;
    }

    public int getFlags() {
        return flags;
    }

    public float getGyroX() {
        return gyroX;
    }

    public float getGyroY() {
        return gyroY;
    }

    public float getGyroZ() {
        return gyroZ;
    }

    public float getMagnitude() {
        return magnitude;
    }

    public int getIndex() {
        return index;
    }

    public String getType() {
        return type;
    }

    public void scale(float gRange, float dpsRange) {
        // With packets disabled the values stay as given.
        if (AppConstants.PACKETS_DISABLED)
            return;

        // Full scale maps to 32768 counts: at 2000 dps a raw 16384 becomes 1000, and at 16 g a raw
        // 2048 becomes 1.0 g. Magnitude scales as an acceleration.
        float accel_scale = gRange / 32768f;
        float gyro_scale = dpsRange / 32768f;
        magnitude *= accel_scale;
        accelX *= accel_scale;
        accelY *= accel_scale;
        accelZ *= accel_scale;
        gyroX *= gyro_scale;
        gyroY *= gyro_scale;
        gyroZ *= gyro_scale;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setAccelX(float accelX) {
        this.accelX = accelX;
    }

    public void setAccelY(float accelY) {
        this.accelY = accelY;
    }

    public void setAccelZ(float accelZ) {
        this.accelZ = accelZ;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setGyroX(float gyroX) {
        this.gyroX = gyroX;
    }

    public void setGyroY(float gyroY) {
        this.gyroY = gyroY;
    }

    public void setGyroZ(float gyroZ) {
        this.gyroZ = gyroZ;
    }

    public void setMagnitude(float magnitude) {
        this.magnitude = magnitude;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * An extra value a packet carries besides the motion data (byte 74 of an E packet).
     */
    public void setAuxA(float auxA) {
        this.auxA = auxA;
    }

    /**
     * Sets the full-scale ranges normalize converts with: accel range in g and gyro range in
     * degrees per second.
     */
    public void setRanges(float gRange, float dpsRange) {
        this.gRange = gRange;
        this.dpsRange = dpsRange;
    }

    /**
     * Converts the counts with the ranges from setRanges, then remaps the axes for the mount.
     */
    public void normalize() {
        scale(gRange, dpsRange);
        applyMountOrientation();
    }

    public void applyMountOrientation() {
        AppSettings settings = AppSettings.getDebugLog();
        // Backwards negates gyro X before any other remap, so a top backwards mount ends with gyro
        // X unchanged.
        if (settings.isMountBackwards()) {
            gyroX = -gyroX;
        }
        if (settings.isMountTop()) {
            gyroZ = -gyroZ;
            gyroX = -gyroX;
            accelZ = -accelZ;
            accelX = -accelX;
        } else if (settings.isMountLeft()) {
            float gx = gyroX;
            gyroX = -gyroZ;
            gyroZ = gx;
            float ax = accelX;
            if (settings.isMountBackwards()) {
                accelX = accelZ;
                accelZ = -ax;
            } else {
                accelX = -accelZ;
                accelZ = ax;
            }
        } else if (settings.isMountRight()) {
            float gx = gyroX;
            gyroX = gyroZ;
            gyroZ = -gx;
            float ax = accelX;
            if (settings.isMountBackwards()) {
                accelX = -accelZ;
                accelZ = ax;
            } else {
                accelX = accelZ;
                accelZ = -ax;
            }
        }
    }
}

package com.velrazo.croberts.mantis.heatmap;

/**
 * What the connected sensor reports about itself in its device information characteristics:
 * model number (2A24), serial number (2A25), firmware revision (2A26) and hardware revision
 * (2A27). Cleared on every connect and disconnect.
 */
public class DeviceInfo {
    private static DeviceInfo instance;

    private String modelNumber;
    private String serialNumber;
    private String firmwareVersion;
    private String hardwareVersion;

    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /**
     * Forgets everything read from the previous sensor.
     */
    public static void reset() {
        instance = new DeviceInfo();
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * The firmware's major revision, made of the digits before the revision string's first dot:
     * "4" gives 4, "3.5.0" gives 3. 0 while nothing has been read or that part has no digits.
     */
    public int getRevision() {
        if (firmwareVersion == null) {
            return 0;
        }
        String digits = firmwareVersion.split("\\.")[0].replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        return Integer.parseInt(digits);
    }

    /**
     * Same as getRevision.
     */
    public int getFirmwareVersion() {
        return getRevision();
    }

    /**
     * Same as getRevision.
     */
    public int getFirmwareNumber() {
        return getRevision();
    }
}

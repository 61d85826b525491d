/*
 * Holds one beacon's last parsed values behind getters only; the fields are protected, so a
 * subclass in this package such as ScannedBeacon writes them while listeners can only read. A
 * field nothing has set keeps the Java default, null or zero.
 */
package com.melrelix.beacon;

/**
 * A beacon as MinewBeaconManagerListener hands it on: what the last advertisement parsed to.
 */
public abstract class MinewBeacon {

    protected String address;
    protected String name;
    protected int rssi;
    protected String uuid;
    /**
     * Major and minor are strings; the manager test expects them as decimal text, such as 258.
     */
    protected String major;
    protected String minor;
    protected int battery;
    protected float temperature;
    protected float humidity;
    protected int txPower;

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public int getBattery() {
        return battery;
    }

    public float getTemperature() {
        return temperature;
    }

    public float getHumidity() {
        return humidity;
    }

    public int getTxPower() {
        return txPower;
    }
}

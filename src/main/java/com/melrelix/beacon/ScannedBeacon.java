/*
 * Adds a setter for each inherited field, plus a visibility flag and a last-seen time, so one
 * object can be refreshed as new records arrive while listeners keep seeing it through
 * MinewBeacon's getters.
 */
package com.melrelix.beacon;

/**
 * A beacon that MinewBeaconManager has heard: it fills the values in and tracks when it was last seen.
 */
public class ScannedBeacon extends MinewBeacon {

    /**
     * Visible and lastSeen are declared only in this subclass, so a listener holding a MinewBeacon
     * cannot read them.
     */
    private boolean visible;
    private long lastSeen;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    /**
     * Stores whatever value the caller passes; nothing here checks its unit or that it only moves
     * forward.
     */
    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }
}

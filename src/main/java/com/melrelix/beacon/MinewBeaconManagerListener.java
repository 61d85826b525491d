package com.melrelix.beacon;

import java.util.List;

public interface MinewBeaconManagerListener {

    /** Beacons heard for the first time since the last call (every 3 s). */
    void onAppearBeacons(List<MinewBeacon> beacons);

    /** Beacons that have not been heard for 10 s. */
    void onDisappearBeacons(List<MinewBeacon> beacons);

    /** Beacons heard within the last 10 s (every second). */
    void onRangeBeacons(List<MinewBeacon> beacons);
}

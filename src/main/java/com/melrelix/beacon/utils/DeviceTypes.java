package com.melrelix.beacon.utils;

public class DeviceTypes {

    /**
     * Classifies a beacon by its service data (upper-case hex, 16-bit service UUID first).
     */
    public static DeviceType getDeviceType(String serviceDataHex) {
        if (serviceDataHex.startsWith("E1FF") && serviceDataHex.startsWith("A1", 4)) {
            return DeviceType.TYPE_TEMPHUMI;
        }
        return DeviceType.TYPE_TRANSPARENT;
    }
}

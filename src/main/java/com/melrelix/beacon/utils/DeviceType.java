package com.melrelix.beacon.utils;

public enum DeviceType {
    /** Service data with the battery level in its third byte. */
    TYPE_TRANSPARENT,
    /** An E1FF ... A1 frame with temperature and humidity. */
    TYPE_TEMPHUMI
}

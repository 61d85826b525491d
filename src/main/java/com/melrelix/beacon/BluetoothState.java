/*
 * Tells apart no BLE support, adapter powered on and adapter powered off.
 */
package com.melrelix.beacon;

public enum BluetoothState {
    BluetoothStateNotSupported,
    BluetoothStatePowerOn,
    BluetoothStatePowerOff
}

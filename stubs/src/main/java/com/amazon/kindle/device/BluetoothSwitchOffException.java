// Stand-in for the e-reader framework's Bluetooth exception: the Bluetooth radio is off.
package com.amazon.kindle.device;

public class BluetoothSwitchOffException extends Exception {

    public BluetoothSwitchOffException(String msg) {
        super(msg);
    }
}

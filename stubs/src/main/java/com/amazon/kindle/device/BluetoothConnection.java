// Stand-in for the e-reader framework's Bluetooth connection: the simulated device's address and name.
package com.amazon.kindle.device;

public class BluetoothConnection {

    private final String address;
    private final String deviceName;

    public BluetoothConnection(String address, String deviceName) {
        this.address = address;
        this.deviceName = deviceName;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }
}

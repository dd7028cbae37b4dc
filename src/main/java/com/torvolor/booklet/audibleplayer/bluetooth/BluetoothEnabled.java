package com.torvolor.booklet.audibleplayer.bluetooth;

/**
 * Something whose bluetooth availability can be watched.
 */
public interface BluetoothEnabled {

	public void addBluetoothEnabledListener(BluetoothEnabledListener listener);

	public void removeBluetoothEnabledListener(BluetoothEnabledListener listener);
}

package com.torvolor.booklet.audibleplayer.bluetooth;

/**
 * A listener interface for watching bluetooth on/off changes.
 */
public interface BluetoothEnabledListener {

	/**
	 * Receives the new state; true means bluetooth is on.
	 */
	public void onBluetoothEnabledChanged(boolean enabled);
}

// Stand-in for the e-reader framework's Bluetooth listener: radio and connection changes, remote-control keys.
package com.amazon.kindle.device;

import com.amazon.ebook.util.lang.AbstractEnum;

public interface BluetoothListener {

    /** Remote-control key from the device (the stand-in sends none). */
    void onAvrcpCommand(AvrcpCommand c);

    /** Radio or connection change. */
    void onStateChange(BluetoothState s);

    final class AvrcpCommand extends AbstractEnum {
        private AvrcpCommand(String name) {
            super(name);
        }
    }

    /** IDLE = radio on, nothing happening. */
    final class BluetoothState extends AbstractEnum {
        public static final BluetoothState OFF = new BluetoothState("OFF");
        public static final BluetoothState IDLE = new BluetoothState("IDLE");
        public static final BluetoothState CONNECTING = new BluetoothState("CONNECTING");
        public static final BluetoothState CONNECTED = new BluetoothState("CONNECTED");
        public static final BluetoothState DISCONNECTED = new BluetoothState("DISCONNECTED");

        private BluetoothState(String name) {
            super(name);
        }
    }
}

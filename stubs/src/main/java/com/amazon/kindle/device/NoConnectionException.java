// Stand-in for the e-reader framework's Bluetooth exception: no audio device is connected.
package com.amazon.kindle.device;

public class NoConnectionException extends Exception {

    public NoConnectionException(String msg) {
        super(msg);
    }
}

// Stand-in for the e-reader framework's Bluetooth exception: a simulated link failure.
package com.amazon.kindle.device;

public class CommunicationException extends Exception {

    public CommunicationException(String msg) {
        super(msg);
    }
}

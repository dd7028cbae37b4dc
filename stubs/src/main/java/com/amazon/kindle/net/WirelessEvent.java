// Stand-in for the e-reader framework's wireless event: the new connection state.
package com.amazon.kindle.net;

import java.util.EventObject;

public class WirelessEvent extends EventObject {

    private final int connectionState;

    public WirelessEvent(Wireless src, int connectionState) {
        super(src);
        this.connectionState = connectionState;
    }

    /** 0 = none, 1 = WAN, 2 = Wi-Fi. */
    public int getConnectionState() {
        return connectionState;
    }
}

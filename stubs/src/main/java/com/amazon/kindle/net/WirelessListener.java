// Stand-in for the e-reader framework's wireless listener: told when the radio or connection state changes.
package com.amazon.kindle.net;

public interface WirelessListener {

    void onWirelessEvent(WirelessEvent e);
}

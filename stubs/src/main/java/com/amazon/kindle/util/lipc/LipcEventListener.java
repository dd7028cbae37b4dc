// Stand-in for the e-reader framework's inter-process bus listener: told about a target's events.
package com.amazon.kindle.util.lipc;

public interface LipcEventListener {

    void onLipcEvent(LipcEvent e);
}

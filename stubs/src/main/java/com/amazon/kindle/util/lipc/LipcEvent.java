// Stand-in for the e-reader framework's inter-process bus event: a named event from a target.
package com.amazon.kindle.util.lipc;

public class LipcEvent {

    private final String eventName;

    public LipcEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}

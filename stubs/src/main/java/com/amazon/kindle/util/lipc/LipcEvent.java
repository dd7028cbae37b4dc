// Stand-in for the e-reader framework's inter-process bus event: a named event from a target.
package com.amazon.kindle.util.lipc;

public class LipcEvent {

    private final String targetName;
    private final String eventName;

    public LipcEvent(String targetName, String eventName) {
        this.targetName = targetName;
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

    /** Stand-in only. */
    public String getTargetName() {
        return targetName;
    }
}

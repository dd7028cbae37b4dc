// Stand-in for the audio SDK's "position synced to the reader" payload, published when the player pauses or stops.
package com.amazon.audible.sdk.hushpuppy.domain;

public class PositionSyncedToReaderEvent {

    public enum TriggerEvent { PAUSE, STOP }

    private final TriggerEvent triggerEvent;
    private final String asin;
    private final int position;

    public PositionSyncedToReaderEvent(TriggerEvent triggerEvent, String asin, int position) {
        this.triggerEvent = triggerEvent;
        this.asin = asin;
        this.position = position;
    }

    public TriggerEvent getTriggerEvent() {
        return triggerEvent;
    }

    @Override
    public String toString() {
        return triggerEvent + " " + asin + " at " + position;
    }
}

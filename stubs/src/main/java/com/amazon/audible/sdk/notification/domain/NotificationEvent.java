// Stand-in for the audio SDK's notification event: a type, the title it concerns and an optional payload.
package com.amazon.audible.sdk.notification.domain;

public class NotificationEvent {

    private final EventType eventType;
    private final String asin;
    private final Object payload;

    public NotificationEvent(EventType eventType, String asin, Object payload) {
        this.eventType = eventType;
        this.asin = asin;
        this.payload = payload;
    }

    public EventType getEventType() {
        return eventType;
    }

    /** Title the event concerns; may be null. */
    public String getAsin() {
        return asin;
    }

    /** A ProgressiveFileDownloadEvent, a PositionSyncedToReaderEvent, or null. */
    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return eventType + "(" + asin + ")";
    }
}

// Stand-in for the audio SDK's last position heard (LPH) of a title on some device.
package com.amazon.audible.sdk.annotations.domain;

import java.util.Date;

public class AudibleLPH {
    private final String asin;
    private final long startPosition;
    private final String deviceName;
    private final Date creationDate;
    private final Date lastAccessDate;

    public AudibleLPH(String asin, long startPosition, String deviceName, Date creationDate, Date lastAccessDate) {
        this.asin = asin;
        this.startPosition = startPosition;
        this.deviceName = deviceName;
        this.creationDate = creationDate;
        this.lastAccessDate = lastAccessDate;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /** Last write; may be null. */
    public Date getLastAccessDate() {
        return lastAccessDate;
    }

    @Override
    public String toString() {
        return "AudibleLPH[" + asin + " @" + startPosition + " from " + deviceName + "]";
    }
}

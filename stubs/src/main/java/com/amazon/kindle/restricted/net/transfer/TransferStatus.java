// Stand-in for the e-reader framework's transfer status: an immutable snapshot of one transfer sent to listeners.
package com.amazon.kindle.restricted.net.transfer;

/**
 * Status codes: 0 FAILED, 1 QUEUED, 2 WAITING_FOR_NETWORK, 3 STARTING, 4 CONNECTING, 5 IN_PROGRESS,
 * 6 DEFERRED, 7 PAUSED, 8 COMPLETE, 9 ERROR, 1000 REMOVED.
 */
public class TransferStatus {

    private final int status;
    private final String clientData;
    private final int errorCode;
    private final long contentLength;
    private final long bytesDownloaded;
    private final int deferReason;
    private final String title;
    private final String responseBody;

    TransferStatus(Transfer t) {
        this.status = t.getStatus();
        this.clientData = t.getClientData();
        this.errorCode = 0;
        this.contentLength = t.getContentLength();
        this.bytesDownloaded = t.getBytesDownloaded();
        this.deferReason = t.getDeferReason();
        this.title = t.getTitle();
        this.responseBody = t.responseBody;
    }

    public int getStatus() {
        return status;
    }

    public String getClientData() {
        return clientData;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public long getContentLength() {
        return contentLength;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    /** 0 = none, 1 = insufficient space. */
    public int getDeferReason() {
        return deferReason;
    }

    /** The server's JSON body for status 9 (the item's downloadError in the stand-in); otherwise null. */
    public String getResponseBody() {
        return responseBody;
    }

    @Override
    public String toString() {
        return "TransferStatus[" + title + " status=" + status + " " + bytesDownloaded + "/" + contentLength
                + " deferReason=" + deferReason + " clientData=" + clientData + "]";
    }
}

// Stand-in for the audio SDK's download progress payload: which title file is being written and how much audio is on disk.
package com.amazon.audible.sdk.todo.handler;

public class ProgressiveFileDownloadEvent {

    private final String asin;
    private final String filePath;
    private final long downloadedPosition;

    public ProgressiveFileDownloadEvent(String asin, String filePath, long downloadedPosition) {
        this.asin = asin;
        this.filePath = filePath;
        this.downloadedPosition = downloadedPosition;
    }

    public String getAsin() {
        return asin;
    }

    public String getFilePath() {
        return filePath;
    }

    /** Milliseconds of audio on disk when the event was published. */
    public long getDownloadedPosition() {
        return downloadedPosition;
    }
}

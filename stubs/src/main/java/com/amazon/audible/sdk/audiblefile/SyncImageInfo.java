// Stand-in for the audio SDK's sync image entry: where an image sits in the title file and from when it applies.
package com.amazon.audible.sdk.audiblefile;

public class SyncImageInfo {

    private final int startTime;
    private final int fileOffset;
    private final int size;

    public SyncImageInfo(int startTime, int fileOffset, int size) {
        this.startTime = startTime;
        this.fileOffset = fileOffset;
        this.size = size;
    }

    /** Playback position (ms) from which the image applies. */
    public int getStartTime() {
        return startTime;
    }

    /** Absolute byte offset of the image in the title file. */
    public int getFileOffset() {
        return fileOffset;
    }

    /** Image length in bytes. */
    public int getSize() {
        return size;
    }
}

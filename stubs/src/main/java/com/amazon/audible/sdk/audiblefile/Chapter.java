// Stand-in for the audio SDK's chapter entry: start and length of one chapter in milliseconds.
package com.amazon.audible.sdk.audiblefile;

public class Chapter {

    private final int offset;
    private final int duration;

    public Chapter(int offset, int duration) {
        this.offset = offset;
        this.duration = duration;
    }

    /** Chapter start in ms. */
    public int getOffset() {
        return offset;
    }

    /** Chapter length in ms. */
    public int getDuration() {
        return duration;
    }
}

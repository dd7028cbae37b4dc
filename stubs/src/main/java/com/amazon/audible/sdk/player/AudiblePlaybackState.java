// Stand-in for the audio SDK's player states.
package com.amazon.audible.sdk.player;

public enum AudiblePlaybackState {
    /** Before open() and after reset(). */
    UNINITIALIZED,
    /** After open(), pause() or the end of the book. */
    PAUSED,
    /** While the clock runs. */
    PLAYING,
    /** A failed open, or the loaded file vanished or became unreadable. */
    ERROR
}

// Stand-in for the audio SDK's player callbacks; the stand-in player calls them in order on its "player-events" thread.
package com.amazon.audible.sdk.player;

import com.amazon.audible.sdk.audiblefile.AudibleFileMetadata;

public interface PlayerListener {

    /** A file was opened, or the source was unloaded (then getSourcePath() is already null). */
    void onSourceChanged(AudibleFileMetadata metadata);

    /** Position in ms: about every second while playing, and after each open, seek or jump. */
    void onPlayPositionChanged(int positionMillis);

    /** True once open() made the source playable; false on reset(). */
    void onPlayResourceInitialized(boolean initialized);

    /** The current 0-based chapter index changed (also sent once after open). */
    void onProgressChanged(int chapterIndex);

    /** Playback reached the end of the book; the player is already PAUSED. */
    void onPlayedThroughTheEnd(AudibleFileMetadata metadata);

    void onPlaybackRateChanged(float rate);

    void onPlayStateChanged(AudiblePlaybackState state);

    /** A new last position heard was stored for the loaded title. */
    void onLphChanged(int lphMillis);

    /** Playback failed while running; the state becomes ERROR. */
    void onError(long errorCode);

    /** The audio output was lost while playing: the player has paused. Never sent on the first connect. */
    void onOutputConnecting();

    /** The audio output is linked (on play, or seek with play). */
    void onOutputConnected();
}

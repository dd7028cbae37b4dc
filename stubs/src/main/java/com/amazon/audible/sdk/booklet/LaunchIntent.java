// Stand-in for the audio SDK's launch intents: which view the booklet opens on (toString() is the name).
package com.amazon.audible.sdk.booklet;

public enum LaunchIntent {
    DEFAULT,
    PLAYER,
    BOOKMARKS_AND_NOTES,
    CHAPTERS
}

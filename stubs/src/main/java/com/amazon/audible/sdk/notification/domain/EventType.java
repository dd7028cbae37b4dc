// Stand-in for the audio SDK's notification event types.
package com.amazon.audible.sdk.notification.domain;

public enum EventType {
    /** A chunk of a title file has been written (published by the download stand-in). */
    PROGRESSIVE_DOWNLOAD,
    /** The player has paused or stopped and synced its position for the reader. */
    POSITION_SYNCED_TO_READER,
    /** A last position heard from another device has been stored (by another writer of the annotations file). */
    REMOTE_LPH_AVAILABLE,
    /** Bookmarks were changed elsewhere (another writer changed the title's annotations file). */
    BOOKMARKS_UPDATED
}

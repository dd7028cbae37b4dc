package com.torvolor.booklet.audibleplayer;

/**
 * Carries the requested position, at which a bookmark in the same whole second already exists.
 */
public class BookmarkAlreadyExistsException extends Exception
{
    private final long bookmarkPosition;

    public BookmarkAlreadyExistsException(final String newMessage,
            final long newBookmarkPosition)
    {
        super(newMessage);
        bookmarkPosition = newBookmarkPosition;
    }

    public long getBookmarkPosition()
    {
        return bookmarkPosition;
    }
}

package com.torvolor.booklet.audibleplayer;

/**
 * Carries the position of the bookmark that already exists, so callers can refer to it.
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

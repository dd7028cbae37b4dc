/*
 * Type-safe enumeration of a row's highlight: the whole row inverted, only the overflow icon
 * pressed, or no highlight; setXorState uses these values to decide how much to repaint.
 */
package com.amazon.kindle.audibleplayer.gui;

import com.amazon.ebook.util.lang.AbstractEnum;

public class BookmarkAndNoteListRowXorState extends AbstractEnum
{

    public static final BookmarkAndNoteListRowXorState XOR_ROW = new BookmarkAndNoteListRowXorState( "xor_row" );
    public static final BookmarkAndNoteListRowXorState XOR_ICON = new BookmarkAndNoteListRowXorState( "xor_icon" );
    public static final BookmarkAndNoteListRowXorState NO_XOR = new BookmarkAndNoteListRowXorState( "no_xor" );


    protected BookmarkAndNoteListRowXorState( String name )
    {
        super( name );
    }

}

package com.amazon.kindle.audibleplayer.gui;

/**
 * Callback for a tap on a list row.
 */
public interface ListSelectionAction {

    /**
     * Called when the given row is tapped.
     */
    public void onRowSelected(ListRowComponent row);
}

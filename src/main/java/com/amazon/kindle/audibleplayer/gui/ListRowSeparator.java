package com.amazon.kindle.audibleplayer.gui;

import com.amazon.agui.swing.plaf.kindle.SeparatorBorder;

import java.awt.Color;
import java.awt.Insets;
import java.util.ResourceBundle;

/**
 * Separator line at the bottom edge of a list row, with colour and thickness from the bundle.
 */
public class ListRowSeparator extends SeparatorBorder {
    private final ResourceBundle resources;

    public ListRowSeparator(ResourceBundle resources) {
        super((Color) resources.getObject("list.row.seaprator.color"),
                ((Integer) resources.getObject("list.row.seaprator.thickness")).intValue());
        this.resources = resources;
    }

    /**
     * Left indent of the line, so that it lines up with the filled area of a bookmark row.
     */
    public int getLeftInset() {
        return ((Insets) resources.getObject("bookmarks.cell.xor.insets")).left;
    }
}

package com.amazon.kindle.audibleplayer.dialogs;

import com.amazon.agui.swing.KindleMenu;
import com.amazon.ebook.util.log.Log;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * This is a class to hold the popup menu dialog
 *
 */
public class PopupMenu extends KindleMenu {
    private static final Log LOG = Log.getLogger(PopupMenu.class.getName());
    
    private final Point anchor;
    private final int margin;

    public PopupMenu(String label, boolean modal, boolean translucent,
            final Point anchor, final int margin) {

        super(label, modal, translucent);
        this.anchor = anchor;
        this.margin = margin;
    }

    /**
     * Places the menu to the left of the anchor, leaving the margin in between.
     */
    protected int calculateXPosition(Component dialog, Rectangle desiredDialogSize, int realScreenWidth) {
        // The menu's right edge sits margin pixels left of the anchor, and x is not clamped.
        // Anchor 600, width 400, margin 20 gives x = 180.
        return anchor.x - desiredDialogSize.width - margin;
    }

    /**
     * Places the menu below the anchor, or above it when it would not fit on the screen.
     */
    protected int calculateYPosition(Component dialog, Rectangle desiredDialogSize, int realScreenHeight) {
        // The menu flips above the anchor when its bottom would pass the screen. Anchor y 700,
        // height 200, screen 800 gives y = 500.
        if ((anchor.y + desiredDialogSize.getHeight()) > realScreenHeight) {
            return anchor.y - (int)desiredDialogSize.getHeight();
        } else {
            return anchor.y;
        }
    }

    @Override
    public void closeDialog() {
        super.closeDialog();
    }
}

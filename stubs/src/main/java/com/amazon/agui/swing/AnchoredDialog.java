// Stand-in for the e-reader's framework anchored dialog: a dismissible dialog placed above (or below) its invoker.
package com.amazon.agui.swing;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

public class AnchoredDialog extends KDialog {
    /** The anchor component. */
    protected Component invoker;
    /** Screen x of the invoker's centre and screen y of its top edge, set when posted. */
    protected int xNotchPosition;
    protected int yNotchPosition;

    public AnchoredDialog(String appName, Component invoker) {
        super(appName);
        this.invoker = invoker;
        setModality("dismissible");
    }

    @Override
    public void postDialog() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::postDialog);
            return;
        }
        if (invoker != null && invoker.isShowing()) {
            Point p = invoker.getLocationOnScreen();
            xNotchPosition = p.x + invoker.getWidth() / 2;
            yNotchPosition = p.y;
        }
        super.postDialog();
    }

    /** Centred on the invoker, kept on screen. */
    @Override
    protected int calculateXPosition(Component dialog, Rectangle desired, int realScreenWidth) {
        int x = xNotchPosition - desired.width / 2;
        x = Math.min(x, realScreenWidth - APP_INSET - desired.width);
        return Math.max(x, APP_INSET);
    }

    /** Above the invoker, or below it when there is no room above. */
    @Override
    protected int calculateYPosition(Component dialog, Rectangle desired, int realScreenHeight) {
        int y = yNotchPosition - desired.height;
        if (y < APP_INSET) {
            y = yNotchPosition + (invoker != null ? invoker.getHeight() : 0);
            y = Math.min(y, realScreenHeight - APP_INSET - desired.height);
        }
        return Math.max(y, APP_INSET);
    }
}

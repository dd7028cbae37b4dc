// Stand-in for the e-reader's framework gesture recogniser: mouse clicks become "tap", "doubleTap", "tap2" and "hold" actions.
package com.amazon.agui.swing.event;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Looks the gesture up in the source component's ActionMap and runs the action if it is present
 * and enabled. A press held 600 ms or more is "hold", a second click "doubleTap" (if mapped,
 * else "tap"), a right click "tap2", any other click "tap".
 */
public class GestureDispatcher extends MouseAdapter {
    private static final long HOLD_MILLIS = 600;

    private long pressedAt;

    @Override
    public void mousePressed(MouseEvent e) {
        pressedAt = e.getWhen();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (!(e.getComponent() instanceof JComponent)) {
            return;
        }
        JComponent src = (JComponent) e.getComponent();
        if (!src.contains(e.getPoint())) {
            return;
        }
        String key;
        if (SwingUtilities.isRightMouseButton(e)) {
            key = "tap2";
        } else if (e.getWhen() - pressedAt >= HOLD_MILLIS) {
            key = "hold";
        } else if (e.getClickCount() == 2 && src.getActionMap().get("doubleTap") != null) {
            key = "doubleTap";
        } else {
            key = "tap";
        }
        Action action = src.getActionMap().get(key);
        if (action != null && action.isEnabled()) {
            action.actionPerformed(new GestureEvent(src, key, e.getPoint()));
        }
    }
}

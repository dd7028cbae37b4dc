// Stand-in for the e-reader's framework gesture event: an ActionEvent named after the gesture, with its location.
package com.amazon.agui.swing.event;

import java.awt.Point;
import java.awt.event.ActionEvent;

public class GestureEvent extends ActionEvent {
    private final Point location;

    public GestureEvent(Object src, String gesture, Point location) {
        super(src, ACTION_PERFORMED, gesture);
        this.location = location;
    }

    /** Location in the source component's coordinates. */
    public Point getLocation() {
        return new Point(location);
    }
}

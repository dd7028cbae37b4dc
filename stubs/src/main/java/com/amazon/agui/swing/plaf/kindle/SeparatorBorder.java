// Stand-in for the e-reader's framework separator border: a line along the bottom edge.
package com.amazon.agui.swing.plaf.kindle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public class SeparatorBorder extends AbstractBorder {
    private final Color color;
    private final int thickness;
    private int leftInset;
    private int rightInset;

    public SeparatorBorder(Color color, int thickness) {
        this.color = color;
        this.thickness = thickness;
    }

    /** Horizontal insets of the line. */
    public void setSeparatorInsets(int left, int right) {
        leftInset = left;
        rightInset = right;
    }

    public int getLeftInset() {
        return leftInset;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x + leftInset, y + height - thickness, width - leftInset - rightInset, thickness);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(0, 0, thickness, 0);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(0, 0, thickness, 0);
        return insets;
    }
}

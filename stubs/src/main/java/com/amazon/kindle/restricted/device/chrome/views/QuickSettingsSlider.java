// Stand-in for the e-reader's framework quick-settings slider: a vertical JSlider with a mark at the default value.
package com.amazon.kindle.restricted.device.chrome.views;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JSlider;

public class QuickSettingsSlider extends JSlider {
    private final int defaultValue;
    private final Color markerColor;

    public QuickSettingsSlider(int min, int max, int defaultValue, int value, ResourceBundle chromeResources) {
        super(VERTICAL, min, max, Math.max(min, Math.min(max, value)));
        this.defaultValue = defaultValue;
        this.markerColor = (Color) chromeResources.getObject("quicksettings.slider.default.marker.color");
        int thickness = (Integer) chromeResources.getObject("quicksettings.slider.thickness");
        setPreferredSize(new Dimension(thickness, super.getPreferredSize().height));
    }

    /** Paints a short mark at the default value. */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getMaximum() <= getMinimum()) {
            return;
        }
        Insets in = getInsets();
        int h = getHeight() - in.top - in.bottom;
        int y = in.top + (int) ((long) (getMaximum() - defaultValue) * h / (getMaximum() - getMinimum()));
        g.setColor(markerColor);
        g.fillRect(in.left, y - 1, Math.max(4, getWidth() / 5), 3);
    }
}

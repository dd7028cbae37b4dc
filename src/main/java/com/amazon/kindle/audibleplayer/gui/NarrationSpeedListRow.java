/*
 * A list row for one playback speed. The label is the speed written as a multiplier, and the float
 * speed itself is kept as the row parameter, which the accessibility label reads back.
 */
package com.amazon.kindle.audibleplayer.gui;

import com.torvolor.booklet.audibleplayer.PlayerDisplayController;

import java.text.MessageFormat;

public class NarrationSpeedListRow extends ListRowComponent {

    public NarrationSpeedListRow(
            PlayerDisplayController c,
            float speed,
            ListSelectionAction selectionAction) {
        super(c, selectionAction, formatSpeed(speed), speed);
    }
    /**
     * Chooses decimals from the truncated hundredths: 1.0 gives "1x", 1.5 gives "1.5x" and 1.25
     * gives "1.25x".
     */
    public static String formatSpeed(float sp) {
        int isp = (int)(sp*100);
        String speedText;
        if (isp%100 == 0) {
            speedText = String.format("%dx", (int)sp);
        } else if (isp%100 == 50) {
            speedText = String.format("%.1fx", sp);
        } else {
            speedText = String.format("%.2fx", sp);
        }
        return speedText;
    }

    @Override
    protected String getAccessibilityLabel() {
        String format = resources.getString("narration.speed.row.accessibility.text.format");
        // param holds the speed that the constructor boxed as a Float.
        float speed = ((Float)param).floatValue();
        return MessageFormat.format(format, new Object[] {new Float(speed)});
    }
}

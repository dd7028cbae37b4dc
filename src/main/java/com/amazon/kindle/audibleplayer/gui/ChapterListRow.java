/*
 * Draws one chapter entry in a selectable list. The inherited row draws the chapter title and the
 * check mark, and this subclass adds the chapter duration as hh:mm:ss text, placed just left of
 * the check-icon column. The duration text is built once at construction. The spoken accessibility
 * label formats the same duration again through the SDK duration formatter.
 */
package com.amazon.kindle.audibleplayer.gui;

import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.torvolor.booklet.audibleplayer.PlayerDisplayController;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.MessageFormat;

public class ChapterListRow extends ListRowComponent {
    private final String timeText;
    private final Font timeFont;
    private final int timeRightMargin;
    private final int timeWidth;
    private final int durationMillis;

    public ChapterListRow(PlayerDisplayController c, ListSelectionAction selectionAction, String title, int durationMillis, Object param, boolean enabled) {
        super(c, selectionAction, title, param);
        this.enabled = enabled;
        this.durationMillis = durationMillis;
        // The time text is fixed here and never updated, so a row with a different duration must
        // be built anew.
        timeText = formatMillis(durationMillis);
        timeFont = (Font)resources.getObject("player.bottom.panel.font");
        timeRightMargin = ((Integer)resources.getObject("chapters.cell.chapter.time.right.margin"));
        timeWidth = ((Integer)resources.getObject("chapters.cell.chapter.time.width"));
    }

    /**
     * Integer division drops the sub-second part, so 1999 ms shows as 00:00:01.
     */
    public static String formatMillis(long millis) {
        return formatSeconds(millis/1000);
    }
    /**
     * Splits whole seconds into parts. For 3725: 3725/3600 gives 1 hour, (3725-3600)/60 gives 2
     * minutes and 5 seconds remain, so the result is "01:02:05". Hours are not capped, so 360000
     * seconds prints as "100:00:00".
     */
    public static String formatSeconds(long seconds) {
        int hours = (int)(seconds / 3600);
        int minutes = (int)((seconds - hours * 3600) / 60);
        seconds = seconds - hours * 3600 - minutes * 60;
        return String.format("%02d:%02d:%02d", hours, minutes, (int)seconds);
    }
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        // The time box ends where the check icon begins. Its left edge is the width less the right
        // inset, the icon width, the margin and the time width. drawText left-aligns at that edge,
        // so the margin ends up between the text and the icon.
        Rectangle r = new Rectangle(getWidth() - rowInsets.right - getIconWidth() - timeRightMargin - timeWidth, rowInsets.top, timeRightMargin + timeWidth, getHeight() - rowInsets.top - rowInsets.bottom);
        // Inverted while pressed, matching the title drawn by the superclass.
        g.setColor(pressed ? getBackground() : getForeground());
        drawText(g, timeText, r, timeFont);
    }

    @Override
    protected String getAccessibilityLabel() {
        String format = resources.getString("chapter.row.accessibility.text.format");
        String time = AudibleSdkUtil.formatDuration(durationMillis);
        return MessageFormat.format(format, label, time);
    }
}

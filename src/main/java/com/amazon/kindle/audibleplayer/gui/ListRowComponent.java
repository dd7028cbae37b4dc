/*
 * Base for selectable list rows. A row draws a text label, a check icon at the right when selected
 * and a separator line, and reports itself as a radio-button widget. A tap, delivered through the
 * gesture dispatcher installed at construction, paints the row inverted and notifies the selection
 * action. It then schedules the un-press through runAfterDelay. Disabled rows ignore taps and use
 * gray text. Subclasses paint extra content over paintComponent and supply the spoken label.
 * initialize sets the row's preferred and maximum size from the check icon's height.
 */
package com.amazon.kindle.audibleplayer.gui;

import com.amazon.agui.swing.event.GestureDispatcher;
import com.amazon.agui.swing.plaf.kindle.SeparatorBorder;
import com.amazon.kindle.agui.util.AccessibleInterface;
import com.amazon.kindle.agui.util.AccessibleWidgetData;
import com.amazon.kindle.agui.util.MultipleAccessibilityWidgetData;
import com.amazon.kindle.agui.util.UIWidgetData;
import com.torvolor.booklet.audibleplayer.AudibleBooklet;
import com.torvolor.booklet.audibleplayer.PlayerDisplayController;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public abstract class ListRowComponent extends JComponent implements AccessibleWidgetData, MultipleAccessibilityWidgetData, UIWidgetData{

    public static final String ROW_COMPONENT_NAME = "ListRowComponentName";
    public static final String CLOSE_BUTTON_NAME = "CloseButtonName";

    /**
     * While true, the paint methods swap foreground and background.
     */
    protected boolean pressed;
    /**
     * Caps the maximum width, so a layout can stretch rows sideways but not vertically.
     */
    public static final int MAX_WIDTH = 4000;
    protected final String label;
    protected final Object param;
    private final Icon checkIcon, pressedCheckIcon;
    private final ListSelectionAction selectionAction;
    protected final Font font;
    /**
     * All zero and never changed here, though every layout sum subtracts these insets.
     */
    protected final Insets rowInsets;
    private final SeparatorBorder separatorBorder;
    private boolean selected;
    protected boolean enabled = true;
    protected final ResourceBundle resources;


    /**
     * Reads the font, check icons and separator from the booklet's resource bundle. The cast of
     * c.getBooklet() throws ClassCastException for any other booklet type.
     */
    public ListRowComponent(PlayerDisplayController c,
            ListSelectionAction selectionAction,
            String label,
            Object param) {
        resources = ((AudibleBooklet)c.getBooklet()).getResourceBundle();
        this.param = param;
        this.label = label;
        font = (Font)resources.getObject("player.download.panel.font");
        rowInsets = new Insets(0, 0, 0, 0);
        checkIcon = (ImageIcon)resources.getObject("image.check.default");
        pressedCheckIcon = (ImageIcon)resources.getObject("image.check.pressed");
        this.selectionAction = selectionAction;
        separatorBorder = new ListRowSeparator(resources);
        separatorBorder.setSeparatorInsets(0, 0);
        init();
    }

    protected int getIconWidth() {
        return checkIcon.getIconWidth();
    }

    protected int getIconHeight() {
        return checkIcon.getIconHeight();
    }

    /**
     * With zero insets, a row is exactly as tall as the check icon.
     */
    public int getRowHeight() {
        return rowInsets.top + rowInsets.bottom + getIconHeight();
    }
    /**
     * Both this setter and setEnabled repaint only when the value changes.
     */
    public void setSelected(boolean s) {
        if (selected == s) {
            return;
        }
        selected = s;
        repaint();
    }
    public boolean isSelected() {
        return selected;
    }
    /**
     * Overrides the Swing setter with a separate field and never calls super, so the component's
     * own Swing enabled state is left untouched.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        repaint();
    }
    public boolean isEnabled() {
        return enabled;
    }
    public Object getParam() {
        return param;
    }
    protected abstract String getAccessibilityLabel();
    /**
     * A preferred width of 0 leaves the width to the layout.
     */
    public void initialize() {
        setPreferredSize(new Dimension(0, getRowHeight()));
        setMaximumSize(new Dimension(MAX_WIDTH, getRowHeight()));
    }
    /**
     * Only a tap action is registered, so hold and double-tap gestures have no binding here.
     */
    private void init() {
        GestureDispatcher gestureDispatcher = new GestureDispatcher();
        addMouseListener(gestureDispatcher);
        
        ActionMap am = getActionMap();
        am.put("tap", new TapAction());
    }
    
    /**
     * On an enabled row, the pressed look is painted before onRowSelected runs. A tap on a
     * disabled row only clears the pressed state.
     */
    private class TapAction extends AbstractTapAction {
        public void actionPerformed(ActionEvent e) {
            if (ListRowComponent.this.isEnabled()) {
                ListRowComponent.this.setPressed(true);
                ListRowComponent.this.selectionAction.onRowSelected(ListRowComponent.this);
                runAfterDelay(event -> ListRowComponent.this.setPressed(false));
                
            } else {
                ListRowComponent.this.setPressed(false);
            }
        }
    }
    
    /**
     * Paints straight onto the component's graphics instead of requesting a repaint, so the change
     * shows at once. It calls the possibly overridden paintComponent, so subclass drawing is
     * included. Text antialiasing is turned off for the pressed paint. With no graphics available,
     * only the flag changes.
     */
    private void setPressed(boolean p) {
        if (pressed == p) {
            return;
        }
        pressed = p;
        Graphics g = getGraphics();
        if (g != null) {
            if (pressed) {
                ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            }
            paintComponent(g);
            if (pressed) {
                ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
            Toolkit.getDefaultToolkit().sync();
            g.dispose();
        }
    }
    /**
     * Fills the full height between the side insets, using the foreground colour when pressed and
     * the background otherwise.
     */
    public void paintBackground(Graphics g) {
        g.setColor(pressed ? getForeground() :getBackground());
        Rectangle r = getBounds();
        g.fillRect(rowInsets.left, 0, r.width - rowInsets.left - rowInsets.right, r.height);
    }
    protected int getCheckIconX() {
        return getWidth() - rowInsets.right - getIconWidth();
    }
    protected int getCheckIconY() {
        return rowInsets.top;
    }
    @Override
    public Color getForeground() {
        if (!isEnabled()) {
            return Color.GRAY;
        }
        return super.getForeground();
    }
    @Override
    public void paintComponent(Graphics g) {
        paintBackground(g);
        // The text colour is the inverse of the fill chosen by paintBackground.
        g.setColor(pressed ? getBackground() : getForeground());

        drawText(g, label, new Rectangle(rowInsets.left, rowInsets.top, getWidth() - rowInsets.left - rowInsets.right, getHeight() - rowInsets.top - rowInsets.bottom), font);
        if (selected) {
            if (pressed) {
                pressedCheckIcon.paintIcon(this, g, getCheckIconX(), getCheckIconY());
            } else {
                checkIcon.paintIcon(this, g, getCheckIconX(), getCheckIconY());
            }
        }
        // The separator is drawn last, over the text and the icon.
        separatorBorder.paintBorder(this, g, 0, 0, getWidth(), getHeight());
    }
    /**
     * Draws left-aligned at r.x and centred vertically. For a box at y 0 of height 40, a font
     * height of 20 and an ascent of 16, the baseline is 0 + (40-20)/2 + 16 = 26. The text is not
     * clipped to r.
     */
    protected void drawText(Graphics g, String text, Rectangle r, Font f) {
        FontMetrics fm = g.getFontMetrics(f);
        int x = r.x;
        int y = r.y + (r.height - fm.getHeight()) / 2 + fm.getAscent();
        g.setFont(f);
        g.drawString(text, x, y);
    }

    /**
     * The row is its own single widget; the two lookups below return this whatever name is asked
     * for.
     */
    public List getWidgetNames() {
        List<String> names = new ArrayList<String>();
        names.add(ROW_COMPONENT_NAME);
        return names;
    }

    public UIWidgetData getWidgetInfo(String name) {
        return this;
    }

    public boolean shouldEnumerateChildren() {
        return false;
    }

    public AccessibleWidgetData getAccessibilityWidgetInfo(String name) {
        return this;
    }

    public HashMap getCustomData() {
        return null;
    }

    /**
     * Reports a radio button whose selected state mirrors the check mark, with a label supplied by
     * the subclass.
     */
    public HashMap getAccessDataTable() {
        HashMap accessDataTable = new HashMap();
        accessDataTable.put("accessible", new Boolean(true));
        accessDataTable.put("aria-role", "radioButton");
        accessDataTable.put("aria-selected", selected ? AccessibleInterface.VALUE_ACCESSIBLE_TRUE : AccessibleInterface.VALUE_ACCESSIBLE_FALSE);
        accessDataTable.put("aria-label", getAccessibilityLabel());
        accessDataTable.put("parent", "JScrollPanel");
        return accessDataTable;
    }

    /**
     * Reported visible, and enabled below, even when the row is disabled.
     */
    public Boolean isWidgetVisible() {
        return new Boolean(true);
    }

    public Boolean isWidgetEnabled() {
        return new Boolean( true );
    }

    public Object getValue() {
        return null;
    }

    /**
     * getLocationOnScreen throws IllegalComponentStateException when the row is not showing.
     */
    public Integer getWidgetXPosition() {
        return getLocationOnScreen().x;
    }

    public Integer getWidgetYPosition() {
        return getLocationOnScreen().y;
    }

    public Integer getWidgetWidth() {
        return getWidth();
    }

    public Integer getWidgetHeight() {
        return getHeight();
    }
}

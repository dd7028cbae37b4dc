/*
 * Base for the player's scrollable list dialogs. It disables the player UI while open, builds a
 * titled dialog whose list a subclass fills, and turns row taps into subclass selections. Posting
 * runs postDialog, setupDialog, configureTitleBar, buildContent and then the subclass's
 * populateList. That method's completion callback lays out the scroll panel, sets the height and
 * only then calls the base postDialog, so the dialog appears with its rows in place. Subclasses
 * also supply the row count and per-row widget data, which the testing and accessibility lookups
 * reach through names of the form ListRowComponentName.index.
 */
package com.amazon.kindle.audibleplayer.dialogs;

import com.amazon.agui.swing.KDialog;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.text.StringUtil;
import com.amazon.kindle.agui.util.AccessibleUtils;
import com.amazon.kindle.agui.util.AccessibleWidgetData;
import com.amazon.kindle.agui.util.MultipleAccessibilityWidgetData;
import com.amazon.kindle.agui.util.UITestabilityUtils;
import com.amazon.kindle.agui.util.UIWidgetData;
import com.amazon.kindle.audibleplayer.gui.ListRowComponent;
import com.amazon.kindle.audibleplayer.gui.ListSelectionAction;
import com.amazon.kindle.audibleplayer.gui.widgets.WidgetizedScrollPanel;
import com.torvolor.booklet.audibleplayer.AudibleBooklet;
import com.torvolor.booklet.audibleplayer.EnablePlayerUIUpdate;
import com.torvolor.booklet.audibleplayer.PlayerDisplayController;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * This is a class to hold list dialog
 *
 */
public abstract class ListDialog extends KDialog
    implements MultipleAccessibilityWidgetData, ListSelectionAction {

    private static final Log LOG = Log.getLogger(ListDialog.class.getName());

    /**
     * Used when the index part of a widget name is not a number; its argument is the full widget
     * name.
     */
    private static final LogMessage NUMBER_FORMAT_MESSAGE = new LogMessage("NumberFormatException", new String[] { "name" });

    /**
     * Used for any other failure while resolving a widget name; its argument is the full widget
     * name.
     */
    private static final LogMessage GENERIC_ERROR_MESSAGE = new LogMessage("GenericException", new String[] { "name" });

    /*
     * Selected list row
     */
    protected ListRowComponent selectedRow;

    private final String windowId;

    /*
     * Player display controller
     */
    protected final PlayerDisplayController playerController;

    /*
     * Widget name
     */
    private final String name;

    /*
     * Window title
     */
    private final String title;

    /*
     * Scrolls panel containing list
     */
    private WidgetizedScrollPanel scrollPanel;

    /**
     * Handle to player ui enable/disable
     */
    private final EnablePlayerUIUpdate playerUIUpdate;

    /**
     * When true, tapping the row that is already selected does nothing. When false, the same row
     * is processed again.
     */
    private final boolean ignoreReselection;

    /**
     * Constructor
     *
     * @param playerController
     *            player controller
     * @param playerUIUpdate
     *            player ui enable/disable handle
     * @param windowId
     *            window id
     * @param name
     *            name
     * @param title
     *            title
     * @param ignoreReselection
     *            ignore reselection
     */
    public ListDialog(PlayerDisplayController playerController, final EnablePlayerUIUpdate playerUIUpdate,
            final String windowId, final String name, final String title, final boolean ignoreReselection) {
        this.playerController = playerController;
        this.windowId = windowId;
        this.name = name;
        this.title = title;
        this.playerUIUpdate = playerUIUpdate;
        this.ignoreReselection = ignoreReselection;

        // The player UI stays disabled from construction until closeDialog re-enables it, even if
        // the dialog is never posted.
        this.playerUIUpdate.setPlayerUIEnabled(false);
        setAppId(playerController.getBooklet().getName());
        setModality("dismissible");
        setName(windowId);
    }

    /**
     * Returns booklet
     *
     * @return {@link AudibleBooklet}
     */
    protected AudibleBooklet getBooklet() {
        return (AudibleBooklet) playerController.getBooklet();
    }

    private void setupDialog(final Runnable onFinished) {
        configureTitleBar(getBooklet().getResourceBundle(), title, name, onFinished);
    }

    @Override
    public void postDialog() {
        // The base postDialog is held back until populateList signals that the rows are built.
        setupDialog(() -> { super.postDialog(); });
    }

    private void configureTitleBar(final ResourceBundle resourceBundle, final String title, final String name, final Runnable onFinished) {
        setTitleBarEnabled(true);
        setTitle(title);
        getCloseButton().setName(name);
        buildContent(resourceBundle, onFinished);
    }

    protected abstract void populateList(final JPanel panel, final Runnable onFinished);

    private void buildContent(final ResourceBundle resourceBundle, final Runnable onFinished) {
        final Container contentPane = getContentPane();
        final JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder());
        scrollPanel = new WidgetizedScrollPanel(panel);
        scrollPanel.setBorder(BorderFactory.createEmptyBorder());
        // Layout and sizing happen in the completion callback, which both list dialogs in this
        // package run on the Swing thread after adding their rows.
        populateList(panel, () -> {
                               contentPane.setLayout(new BorderLayout());
                               contentPane.add(scrollPanel, BorderLayout.CENTER);
                               final Rectangle r = getDialogBounds();
                               // The height is read from the resource bundle, where it must be
                               // stored as an Integer; the width and position of the current
                               // bounds are kept as they are.
                               r.height = ((Integer) resourceBundle.getObject("narration.speed.and.chapters.popup.dialogs.height"))
                                      .intValue();
                               setDialogBounds(r);

                               onFinished.run();
                           });
    }

    /**
     * Returns the window id
     *
     * @return the windowId
     */

    public String getWindowId() {
        return windowId;
    }

    abstract void processSelection(Object param);

    /*
     * (non-Javadoc)
     *
     * @see com.amazon.kindle.audibleplayer.gui.ListSelectionAction#onRowSelected(com.amazon.kindle.audibleplayer.
     * gui.ListRowComponent)
     */
    @Override
    public void onRowSelected(ListRowComponent row) {
        // This is an identity comparison, so only the exact row object that is currently selected
        // gets skipped.
        if (ignoreReselection && selectedRow == row) {
            return;
        }
        processSelection(row.getParam());
    }

    /**
     * Scrolls given row
     *
     * @param rowIndex
     *            row index
     */
    protected void scrollToRow(int rowIndex) {
        // Without a selected row there is no row height to scale by, so the view stays put; this
        // also covers a list in which no row matched the current value.
        if ((scrollPanel == null) || (selectedRow == null)) {
            return;
        }

        // Assumes that every row shares the selected row's maximum height. For example, row 3 with
        // 80-pixel rows moves the view to y = 240.
        final int location = rowIndex * selectedRow.getMaximumSize().height;
        scrollPanel.getViewport().setViewPosition(new Point(0, location));
    }

    /**
     * Selects specific row
     *
     * @param row
     *            {@link ListRowComponent} to select
     */
    protected void selectRow(ListRowComponent row) {
        // Selecting the same row again does nothing, and passing null clears the selection.
        if (row == selectedRow) {
            return;
        }

        if (selectedRow != null) {
            selectedRow.setSelected(false);
        }

        if (row != null) {
            row.setSelected(true);
        }

        selectedRow = row;
    }


    protected abstract int getRowCount();

    protected abstract UIWidgetData buildWidgetInfo(final int index, final String uiName);

    protected abstract AccessibleWidgetData buildAccessibilityWidgetInfo(final int index, final String uiName);

    @Override
    public List getWidgetNames() {
        // The names are CloseButtonName followed by ListRowComponentName.0 up to the row count
        // minus one.
        final ArrayList widgetNames = new ArrayList();
        widgetNames.add("CloseButtonName");
        for (int i = 0; i < getRowCount(); ++i) {
            widgetNames.add("ListRowComponentName." + i);
        }

        return widgetNames;
    }

    public UIWidgetData getWidgetInfo(final String uiName) {
        UIWidgetData uiWidgetData = null;

        if ("CloseButtonName".equalsIgnoreCase(uiName)) {
            uiWidgetData = UITestabilityUtils.getDefaultUIWidget(getCloseButton(), uiName, getCloseButton().getText(),
                    null);
        } else {
            try {
                // The row index is the second dot-separated token, so ListRowComponentName.4 gives
                // row 4. A token that is not a number is logged as a number format error. Any
                // other failure, such as an index with no row, is logged as a generic error. Both
                // cases return null.
                final String[] tokens = StringUtil.split(uiName, '.');
                final int rowIndex = Integer.parseInt(tokens[1]);
                uiWidgetData = buildWidgetInfo(rowIndex, uiName);
            } catch (NumberFormatException nfe) {
                LOG.log(NUMBER_FORMAT_MESSAGE, new String[] { uiName }, "getWidgetInfo", nfe);
            } catch (Exception e) {
                LOG.log(GENERIC_ERROR_MESSAGE, new String[] { uiName }, "getWidgetInfo", e);
            }
        }

        return uiWidgetData;
    }

    public boolean shouldEnumerateChildren() {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.amazon.kindle.agui.util.MultipleAccessibilityWidgetData#getAccessibilityWidgetInfo(java.lang.String)
     */
    @Override
    public AccessibleWidgetData getAccessibilityWidgetInfo(final String uiName) {

        AccessibleWidgetData accessibilityWidgetData = null;

        // The plain widget lookup doubles as a check, so any name it cannot resolve returns null
        // here as well.
        final UIWidgetData uiWidgetData = getWidgetInfo(uiName);
        // sanity check for null
        if (uiWidgetData == null) {
            return null;
        }

        if ("CloseButtonName".equalsIgnoreCase(uiName)) {
            accessibilityWidgetData = UITestabilityUtils.getDefaultAccessibleWidget(uiWidgetData, null,
                    AccessibleUtils.getAccessData(getCloseButton()));
        } else {
            try {
                final String[] tokens = StringUtil.split(uiName, '.');
                final int rowIndex = Integer.parseInt(tokens[1]);
                // Only the prefix before the dot is passed on as the name, unlike getWidgetInfo,
                // which passes the whole name.
                accessibilityWidgetData = buildAccessibilityWidgetInfo(rowIndex, tokens[0]);
            } catch (NumberFormatException nfe) {
                LOG.log(NUMBER_FORMAT_MESSAGE, new String[] { uiName }, "getAccessibilityWidgetInfo", nfe);
            } catch (Exception e) {
                LOG.log(GENERIC_ERROR_MESSAGE, new String[] { uiName }, "getAccessibilityWidgetInfo", e);
            }
        }

        return accessibilityWidgetData;
    }

    /** {@inheritDoc} */
    @Override
    public void closeDialog() {
        // Re-enable the Player UI
        this.playerUIUpdate.setPlayerUIEnabled(true);
        super.closeDialog();
    }

}

package com.amazon.kindle.audibleplayer.dialogs;

import com.amazon.agui.swing.ToolTipDialog;
import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;
import com.amazon.kindle.agui.util.AccessibleUtils;
import com.torvolor.booklet.audibleplayer.AudibleBooklet;
import com.torvolor.booklet.audibleplayer.PlayerDisplayController;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextArea;

/**
 * This is a class to hold Add Bookmark Tooltip Dialog
 *
 */
public class AddBookmarkToolTipDialog extends ToolTipDialog {

    private static final String TOOLTIP_NAME = "AddBookmarkToolTip";

    /**
     * Constructor
     *
     * @param bookmark
     *         {@link AudibleBookmark}
     * @param title
     *            {@link String}
     * @param ariaLabel
     *            {@link String}
     * @param component
     *            {@link Component}
     * @param controller
     *            {@link PlayerDisplayController}
     */
    public AddBookmarkToolTipDialog( final AudibleBookmark bookmark, final String title, final String ariaLabel,
            final Component component,  final PlayerDisplayController controller) {
        super(controller.getBooklet().getName(), title, component);
        // This reads mPanel, so the panel must already exist once the super constructor returns.
        // The controller's booklet must be an AudibleBooklet for the tap action's cast to work.
        addAriaLabel(ariaLabel);
        setName(TOOLTIP_NAME);
        // Tapping the dialog opens note editing for the bookmark
        setTapAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The tooltip is closed before the booklet is asked to open note editing for the
                // bookmark.
                closeDialog();
                //Relay back to the booklet for note-taking
                ((AudibleBooklet)controller.getBooklet()).editBookmarkNote(bookmark, null);
            }
        });
    }

    @Override
    protected void initGUI() {
        super.initGUI();
        // Set panel for uitesting
        mPanel.setName(TOOLTIP_NAME);
    }

    /**
     * Sets the message as an "aria-label" on the first text area of the panel
     * and on the panel itself for accessibility.
     *
     * @param label
     *            the message to read
     */
    private void addAriaLabel(String label) {
        for (int i = 0; i < mPanel.getComponentCount(); i++) {
          Component child = mPanel.getComponent(i);

          // Only the first JTextArea gets the label. The panel itself is always labelled, even
          // when it has no text area.
          if ((child != null) && (child instanceof JTextArea)) {
              AccessibleUtils.addAccessDataEntry((JTextArea)child, "aria-label", label);
              break;
          }
        }
        AccessibleUtils.addAccessDataEntry(mPanel, "aria-label", label);
    }
}

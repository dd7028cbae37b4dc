// Stand-in for the e-reader's framework menu: a dialog with one row per action.
package com.amazon.agui.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Rows show Action.NAME and are named by the action's "lab126TestID" value (else its NAME).
 * Selecting a row closes the menu, then runs the action on the event thread.
 */
public class KindleMenu extends KDialog {
    private final List<Action> actions = new ArrayList<>();
    private final boolean translucent;

    public KindleMenu(String appName, boolean modal, boolean translucent) {
        super(appName);
        this.translucent = translucent;
        setModality(modal ? "modal" : "dismissible");
    }

    public void addAction(Action a) {
        actions.add(a);
    }

    /** Builds the rows and packs the menu, so its desired size is known. */
    public void triggerUI() {
        JPanel content = (JPanel) getContentPane();
        content.removeAll();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(getDefaultContentPaneBorder());
        for (int i = 0; i < actions.size(); i++) {
            if (i > 0) {
                JSeparator sep = new JSeparator();
                sep.setAlignmentX(Component.LEFT_ALIGNMENT);
                sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, sep.getPreferredSize().height));
                content.add(sep);
            }
            content.add(createRow(actions.get(i)));
        }
        if (translucent && getGraphicsConfiguration().getDevice()
                .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
            setOpacity(0.9f);
        }
        pack();
        setDialogBounds(getSize());
    }

    private JButton createRow(Action a) {
        Object testId = a.getValue("lab126TestID");
        JButton row = new JButton((String) a.getValue(Action.NAME));
        row.setName(String.valueOf(testId != null ? testId : a.getValue(Action.NAME)));
        row.setEnabled(a.isEnabled());
        row.setBorderPainted(false);
        row.setContentAreaFilled(false);
        row.setHorizontalAlignment(JButton.LEFT);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        row.addActionListener(e -> {
            closeDialog();
            SwingUtilities.invokeLater(() -> a.actionPerformed(
                    new ActionEvent(row, ActionEvent.ACTION_PERFORMED, (String) a.getValue(Action.ACTION_COMMAND_KEY))));
        });
        return row;
    }
}

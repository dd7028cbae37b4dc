// Stand-in for the e-reader's framework tooltip: a short text shown above an anchor that closes by itself after 5 s.
package com.amazon.agui.swing;

import com.amazon.agui.swing.event.GestureDispatcher;
import com.amazon.kindle.util.KindleResourceBundle2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ToolTipDialog extends AnchoredDialog {
    private static final int AUTO_CLOSE_MILLIS = 5000;

    /** Bordered panel whose first child is the text area. */
    protected JPanel mPanel;

    private final String text;
    private JTextArea textArea;
    private Action tapAction;

    public ToolTipDialog(String appName, String text, Component anchor) {
        super(appName, anchor);
        this.text = text;
        setTitleBarEnabled(false);
        initGUI();
    }

    /** Builds mPanel and its text area; a tap on either runs the tap action. */
    protected void initGUI() {
        textArea = new JTextArea(text);
        textArea.setEditable(false);
        textArea.setFocusable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setOpaque(false);
        mPanel = new JPanel(new BorderLayout());
        mPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(KindleColor.BLACK, 2),
                BorderFactory.createEmptyBorder(APP_INSET, APP_INSET, APP_INSET, APP_INSET)));
        mPanel.add(textArea, BorderLayout.CENTER);
        getContentPane().add(mPanel, BorderLayout.CENTER);

        Action tap = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (tapAction != null) {
                    tapAction.actionPerformed(e);
                }
            }
        };
        for (JComponent c : new JComponent[] {mPanel, textArea}) {
            c.getActionMap().put("tap", tap);
            c.addMouseListener(new GestureDispatcher());
        }
    }

    /** Action run on a tap anywhere on the tooltip. */
    public void setTapAction(Action a) {
        tapAction = a;
    }

    @Override
    public void postDialog() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::postDialog);
            return;
        }
        // Size the wrapped text to a fixed width so the packed height fits it.
        textArea.setSize(KindleResourceBundle2.pixVal(180), 1);
        ((JPanel) getContentPane()).setBorder(getDefaultContentPaneBorder());
        pack();
        setDialogBounds(getSize());
        super.postDialog();
        Timer timer = new Timer(AUTO_CLOSE_MILLIS, e -> closeDialog());
        timer.setRepeats(false);
        timer.start();
    }
}

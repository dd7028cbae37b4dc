// Stand-in for the e-reader's framework confirmation dialog: a modal message with one button per option.
package com.amazon.agui.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Content pane child 0 is the message label, child 1 the button row. The blocking showDialog
 * calls return the chosen button index, or CLOSED_OPTION (-1) when the dialog was closed.
 * Buttons are named "confirmation.button.&lt;index&gt;".
 */
public class ConfirmationDialog extends KDialog {
    public static final int CLOSED_OPTION = -1;

    private final JLabel messageLabel = new JLabel();
    private final JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private volatile int result = CLOSED_OPTION;

    public ConfirmationDialog(String appName) {
        super(appName);
        setModality("modal");
        getContentPane().add(messageLabel, BorderLayout.CENTER);
        getContentPane().add(buttonRow, BorderLayout.SOUTH);
    }

    /** Fills d with the message, title and buttons, shows it modally and blocks until it is closed. */
    public static int showDialog2(ConfirmationDialog d, String message, String title, String[] labels,
            boolean closable) {
        runAndWait(() -> {
            // Swing's HTML draws 1pt as one screen pixel (1px as 1.3), so "pt" keeps the text inside the screen.
            d.messageLabel.setText("<html><body style='width: " + (d.screenSize().width - 6 * APP_INSET) + "pt'>"
                    + escape(message) + "</body></html>");
            d.setTitle(title);
            d.setTitleBarEnabled(true);
            d.getCloseButton().setVisible(closable);
            d.buttonRow.removeAll();
            for (int i = 0; i < labels.length; i++) {
                final int index = i;
                JButton b = new JButton(labels[i]);
                b.setName("confirmation.button." + i);
                b.addActionListener(e -> {
                    d.result = index;
                    d.closeDialog();
                });
                d.buttonRow.add(b);
            }
            d.postDialog();
        });
        return d.result;
    }

    public static int showDialog(String appName, String message, String title, String[] labels, boolean closable) {
        return showDialog2(new ConfirmationDialog(appName), message, title, labels, closable);
    }

    public static int showDialog(String appName, String message, String title, String[] labels) {
        return showDialog(appName, message, title, labels, true);
    }

    /** type 0 = OK; 1 = YES, NO; 2 = OK, CANCEL; 3 = YES, NO, CANCEL; 4 = OK as a warning. */
    public static int showDialog(String appName, String message, String title, int type) {
        ResourceBundle r = ResourceBundle.getBundle(UTIL_RESOURCES);
        String ok = r.getString("ok.button.label");
        String cancel = r.getString("cancel.button.label");
        String yes = r.getString("yes.button.label");
        String no = r.getString("no.button.label");
        String[] labels;
        switch (type) {
            case 1:
                labels = new String[] {yes, no};
                break;
            case 2:
                labels = new String[] {ok, cancel};
                break;
            case 3:
                labels = new String[] {yes, no, cancel};
                break;
            default:
                labels = new String[] {ok};
        }
        ConfirmationDialog d = new ConfirmationDialog(appName);
        if (type == 4) {
            d.setBorder(BorderFactory.createLineBorder(KindleColor.BLACK, 4));
        }
        return showDialog2(d, message, title, labels, true);
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }
}

// Stand-in for the e-reader's framework text input dialog: a modal note editor with Save and Cancel.
package com.amazon.agui.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/** Components are named "input.text", "input.save" and "input.cancel" for UI tests. */
public class InputDialog extends KDialog {
    private volatile String result;

    private InputDialog(String appName) {
        super(appName);
        setModality("modal");
    }

    /**
     * Shows the editor and blocks until it is closed. Returns the text on Save (possibly ""),
     * null on Cancel or close. label may be null; labelPosition and buttonPosition are
     * SwingConstants.TOP or BOTTOM.
     */
    public static String showDialog(String appName, String title, String label, int labelAlignment,
            int labelPosition, int buttonPosition, int rows, String initialText) {
        InputDialog d = new InputDialog(appName);
        runAndWait(() -> {
            ResourceBundle r = ResourceBundle.getBundle(UTIL_RESOURCES);
            JTextArea text = new JTextArea(initialText != null ? initialText : "", rows, 0);
            text.setName("input.text");
            text.setLineWrap(true);
            text.setWrapStyleWord(true);

            JPanel middle = new JPanel(new BorderLayout());
            middle.add(new JScrollPane(text), BorderLayout.CENTER);
            if (label != null) {
                JLabel l = new JLabel(label, labelAlignment);
                middle.add(l, labelPosition == SwingConstants.BOTTOM ? BorderLayout.SOUTH : BorderLayout.NORTH);
            }

            JButton save = new JButton(r.getString("save.button.label"));
            save.setName("input.save");
            save.addActionListener(e -> {
                d.result = text.getText();
                d.closeDialog();
            });
            JButton cancel = new JButton(r.getString("cancel.button.label"));
            cancel.setName("input.cancel");
            cancel.addActionListener(e -> d.closeDialog());
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(cancel);
            buttons.add(save);

            d.getContentPane().add(middle, BorderLayout.CENTER);
            d.getContentPane().add(buttons, buttonPosition == SwingConstants.TOP ? BorderLayout.NORTH : BorderLayout.SOUTH);
            d.setTitle(title);
            d.setTitleBarEnabled(true);
            d.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    text.requestFocusInWindow();
                }
            });
            d.postDialog();
        });
        return d.result;
    }
}

// Stand-in for the e-reader's framework: the device frame (header bar above a view holder) and its key flags.
package com.amazon.agui.swing;

import com.amazon.kindle.booklet.ChromeHeaderBar;
import com.amazon.kindle.control.AbstractDisplayController;
import com.amazon.kindle.control.DCBooklet;
import com.amazon.kindle.control.DisplayController;
import com.amazon.kindle.util.KindleResourceBundle2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class KindleFrameFactory
{
    public static final String WHISPER_TOUCH = "standin.whisperTouch";
    public static final String WHISPER_TOUCH_NEXT = "standin.whisperTouch.next";
    public static final String WHISPER_TOUCH_PREVIOUS = "standin.whisperTouch.previous";
    private static final String HEADER = "standin.header";
    private static final String VIEW_HOLDER = "standin.viewHolder";

    private static final Map<String, JFrame> frames = new HashMap<String, JFrame>();

    public static void setWhisperTouchSupport(JFrame frame, boolean on)
    {
        frame.getRootPane().putClientProperty(WHISPER_TOUCH, Boolean.valueOf(on));
    }

    /** PageDown. */
    public static void enableWhisperTouchNextButton(JFrame frame, boolean on)
    {
        frame.getRootPane().putClientProperty(WHISPER_TOUCH_NEXT, Boolean.valueOf(on));
    }

    /** PageUp. */
    public static void enableWhisperTouchPreviousButton(JFrame frame, boolean on)
    {
        frame.getRootPane().putClientProperty(WHISPER_TOUCH_PREVIOUS, Boolean.valueOf(on));
    }

    // ---- stand-in only ----

    /** Builds and shows the undecorated device frame at (0,0). Call on the EDT. */
    public static JFrame createDeviceFrame(String appName)
    {
        final JFrame frame = new JFrame(appName);
        frame.setUndecorated(true);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        final ChromeHeaderBar header = new ChromeHeaderBar();
        JPanel viewHolder = new JPanel(new BorderLayout());
        viewHolder.setName("device.viewholder");
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(header, BorderLayout.NORTH);
        frame.getContentPane().add(viewHolder, BorderLayout.CENTER);
        JRootPane root = frame.getRootPane();
        root.putClientProperty(HEADER, header);
        root.putClientProperty(VIEW_HOLDER, viewHolder);
        bindPageKey(root, KeyEvent.VK_PAGE_DOWN, header, true);
        bindPageKey(root, KeyEvent.VK_PAGE_UP, header, false);
        frame.setBounds(0, 0, KindleResourceBundle2.pixVal(257.28f), KindleResourceBundle2.pixVal(347.52f));
        synchronized (frames) {
            frames.put(appName, frame);
        }
        frame.setVisible(true);
        return frame;
    }

    /** The device frame of the app, or null. */
    public static JFrame getFrame(String appName)
    {
        synchronized (frames) {
            return frames.get(appName);
        }
    }

    public static ChromeHeaderBar getHeaderBar(JFrame frame)
    {
        return frame != null ? (ChromeHeaderBar) frame.getRootPane().getClientProperty(HEADER) : null;
    }

    /** The CENTER panel (BorderLayout) that holds the current view. */
    public static JPanel getViewHolder(JFrame frame)
    {
        return frame != null ? (JPanel) frame.getRootPane().getClientProperty(VIEW_HOLDER) : null;
    }

    private static void bindPageKey(JRootPane root, int keyCode, final ChromeHeaderBar header, final boolean next)
    {
        String name = next ? "standin.nextPage" : "standin.previousPage";
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(keyCode, 0), name);
        root.getActionMap().put(name, new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                DCBooklet booklet = header.getBooklet();
                DisplayController current = booklet != null ? booklet.getCurrentDisplayController() : null;
                if (current instanceof AbstractDisplayController) {
                    if (next) {
                        ((AbstractDisplayController) current).nextPage();
                    } else {
                        ((AbstractDisplayController) current).previousPage();
                    }
                }
            }
        });
    }
}

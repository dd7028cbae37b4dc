// Stand-in for the e-reader's framework: forwards PageUp/PageDown of a frame to its registered receiver.
package com.amazon.agui.swing.event;

import com.amazon.agui.swing.KindleFrameFactory;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class GlobalKeyEventDispatcher implements KeyEventDispatcher
{
    private static GlobalKeyEventDispatcher instance;

    private final Map<JFrame, WhispherKeyEventDispatcher> listeners = new HashMap<JFrame, WhispherKeyEventDispatcher>();

    /** Spelling kept as the framework has it. */
    public static synchronized GlobalKeyEventDispatcher getinstance()
    {
        if (instance == null) {
            instance = new GlobalKeyEventDispatcher();
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(instance);
        }
        return instance;
    }

    public synchronized void addKeyEventListner(JFrame frame, WhispherKeyEventDispatcher listener)
    {
        listeners.put(frame, listener);
    }

    public synchronized void removeKeyEventListner(JFrame frame)
    {
        listeners.remove(frame);
    }

    public boolean dispatchKeyEvent(KeyEvent e)
    {
        int code = e.getKeyCode();
        if (code != KeyEvent.VK_PAGE_DOWN && code != KeyEvent.VK_PAGE_UP || e.getComponent() == null) {
            return false;
        }
        Window window = SwingUtilities.getWindowAncestor(e.getComponent());
        if (window == null && e.getComponent() instanceof Window) {
            window = (Window) e.getComponent();
        }
        WhispherKeyEventDispatcher listener;
        synchronized (this) {
            listener = listeners.get(window);
        }
        if (listener == null) {
            return false;
        }
        JFrame frame = (JFrame) window;
        String button = code == KeyEvent.VK_PAGE_DOWN
            ? KindleFrameFactory.WHISPER_TOUCH_NEXT : KindleFrameFactory.WHISPER_TOUCH_PREVIOUS;
        if (isOn(frame, KindleFrameFactory.WHISPER_TOUCH) && isOn(frame, button)) {
            listener.dispatchKeyEvent(new WhisperTouchEvent(e));
        }
        return false;
    }

    private static boolean isOn(JFrame frame, String property)
    {
        return Boolean.TRUE.equals(frame.getRootPane().getClientProperty(property));
    }
}

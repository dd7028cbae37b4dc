// Stand-in for the e-reader's framework: receiver of the page keys of one device frame.
package com.amazon.agui.swing.event;

public interface WhispherKeyEventDispatcher
{
    void dispatchKeyEvent(WhisperTouchEvent e);
}

// Stand-in for the e-reader's framework: a page key event passed to a frame's page-key receiver.
package com.amazon.agui.swing.event;

import java.awt.event.KeyEvent;

public class WhisperTouchEvent extends KeyEvent
{
    public WhisperTouchEvent(KeyEvent src)
    {
        super(src.getComponent(), src.getID(), src.getWhen(), src.getModifiersEx(), src.getKeyCode(),
            src.getKeyChar(), src.getKeyLocation());
    }
}

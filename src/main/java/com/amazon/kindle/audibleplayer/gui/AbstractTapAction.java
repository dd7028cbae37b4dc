package com.amazon.kindle.audibleplayer.gui;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Timer;

/**
 * Base class for actions that need to provide a visual delay after a tap
 */
public abstract class AbstractTapAction extends AbstractAction
{
	/**
	 * The time to wait after a tap event
	 */
	public static final int TAP_DELAY_MS = 400;  

	/**
	 * Run the provided actionListener after a period of time
	 * 
	 * @param actionListener the action listener to run 
	 */
	protected void runAfterDelay(ActionListener actionListener)
	{
        final Timer timer = new Timer(TAP_DELAY_MS, actionListener);
        // Fires once only; without this the listener would run again every 400 ms until the timer
        // is stopped.
        timer.setRepeats(false);
        timer.start();		
	}
}

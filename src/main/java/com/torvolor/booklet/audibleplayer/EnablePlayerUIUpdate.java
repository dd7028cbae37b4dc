/*
 * Switches the player UI on or off in one call.
 */
package com.torvolor.booklet.audibleplayer;

public interface EnablePlayerUIUpdate {

	public void setPlayerUIEnabled(boolean bEnabled);
}

/*
 * Launches the sample title and checks that the header and chapter labels of the player screen
 * appear.
 */
package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LaunchTest
{
    @Test
    public void launcherShowsThePlayerScreenForTheSampleTitle() throws Exception
    {
        StandIn.launchSample();

        // Polled, since the header is filled in after the launch returns.
        StandIn.waitFor("the title in the header", () -> StandIn.TITLE.equals(StandIn.headerTitle()));
        assertNotNull(StandIn.label(l -> "Chapter 1 of 3".equals(l.getText())));
        assertNotNull(StandIn.label(l -> l.getText() != null && l.getText().endsWith("left in chapter")));
    }
}

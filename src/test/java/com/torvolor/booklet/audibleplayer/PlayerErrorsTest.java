/*
 * Checks the three ways the player ends in an error message: a damaged file while playing, the
 * file deleted while playing, and a launch path that is not an aax file and gives no asin. The
 * last two must be dismissed with the first confirmation button, after which the library is shown.
 */
package com.torvolor.booklet.audibleplayer;

import java.io.File;
import java.io.RandomAccessFile;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Test;

/** A player error, the loaded file vanishing and a start with neither a title file nor an asin. */
public class PlayerErrorsTest
{
    @After
    public void closeAll() throws Exception
    {
        StandIn.closeAll();
    }

    private static void waitForMessage(String text) throws Exception
    {
        // The message may be embedded in longer text, so labels are matched by containment.
        StandIn.waitFor(text, () -> StandIn.label(l -> l.getText() != null && l.getText().contains(text)) != null);
    }

    private static void okThenLibrary() throws Exception
    {
        StandIn.click((AbstractButton) StandIn.named("confirmation.button.0"));
        StandIn.waitFor("the library", () -> PlayerPlaybackTest.label("Switched to com.torvolor.booklet.home") != null);
    }

    private static void play(AudibleBooklet booklet) throws Exception
    {
        StandIn.click(PlayerPlaybackTest.iconButton(booklet, "play.button.image"));
        StandIn.waitFor("playing", () -> booklet.getAudioPlayer().isPlaying());
    }

    @Test
    public void playerErrorShowsTheErrorDialogWithItsCode() throws Exception
    {
        AudibleBooklet booklet = StandIn.launchSample();
        play(booklet);
        // Overwriting the first bytes of the playing file makes the player fail, and the dialog
        // shows code 2.
        try (RandomAccessFile f = new RandomAccessFile(StandIn.samplePath(), "rw")) {
            f.writeBytes("DAMAGED!");
        }
        waitForMessage("ERROR CODE 2.");
    }

    @Test
    public void vanishedTitleFileShowsTheMessageThenTheLibrary() throws Exception
    {
        AudibleBooklet booklet = StandIn.launchSample();
        play(booklet);
        new File(StandIn.samplePath()).delete();
        waitForMessage("The title no longer exists.");
        okThenLibrary();
    }

    @Test
    public void pathNotEndingInAaxWithoutAsinShowsTheMessageThenTheLibrary() throws Exception
    {
        File home = StandIn.newHome();
        // The path is an ebook text file: no aax suffix and no asin, so the title cannot be
        // resolved.
        StandIn.launch(new File(home, "ebooks/B0EBOOK01.txt").getPath());
        waitForMessage("The title no longer exists.");
        okThenLibrary();
    }
}

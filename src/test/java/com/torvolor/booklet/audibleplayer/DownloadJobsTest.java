/*
 * Tests the download of the archived sample title started from an asin URL: the disabled state
 * before it starts, progress through to the downloaded state, cancelling from the cover, and
 * progressive playback that enables chapters as data arrives. startArchived resets the home,
 * launches START and waits for the download button. cover, progress, chapters and row look up the
 * widgets the tests poll. tapCancel taps the cover's cancel icon and waits for the confirmation
 * dialog. DownloadDialogsTest and DeviceWidgetQueriesTest call startArchived, cover or progress as
 * well.
 */
package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.kindle.audibleplayer.detail.AudibleDetailViewFactory;
import com.amazon.kindle.audibleplayer.gui.ChapterListRow;
import com.amazon.kindle.audibleplayer.gui.JImage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.Test;

/** The download jobs, each from the README's asin start of the archived sample title. */
public class DownloadJobsTest
{
    /**
     * The title is percent-encoded in the URL; %20 decodes to a space, giving "The Archived Tale"
     * in the header.
     */
    static final String START = "?asin=" + StandIn.ARCHIVED_ASIN + "&title=The%20Archived%20Tale";

    static File startArchived() throws Exception
    {
        // reset returns the new home directory, which callers use to check files under it.
        File home = StandIn.reset();
        StandIn.launch(START);
        StandIn.waitFor("the download button", () -> StandIn.button("Tap to download") != null);
        return home;
    }

    static JImage cover()
    {
        return StandIn.find(JImage.class, i -> true);
    }

    static JLabel progress()
    {
        // Matches text like "3/24MB (12%)"; it gives null once no such label shows, which the
        // tests read as the download having ended.
        return StandIn.label(l -> l.getText() != null && l.getText().matches("\\d+/24MB \\(\\d+%\\)"));
    }

    static AbstractButton chapters()
    {
        return StandIn.button("Chapters");
    }

    /** Taps the cover's cancel icon (bottom right) the way the gesture dispatcher sees a click. */
    static void tapCancel() throws Exception
    {
        JImage c = cover();
        // Two pixels in from the bottom-right corner lands on the cancel icon.
        StandIn.tap(c, c.getWidth() - 2, c.getHeight() - 2);
        StandIn.waitFor("the cancel dialog", () -> StandIn.named("confirmation.button.1") != null);
    }

    @Test
    public void asinStartOfAnArchivedTitleOffersTapToDownloadWithControlsDisabled() throws Exception
    {
        startArchived();
        StandIn.waitFor("the launch title in the header", () -> "The Archived Tale".equals(StandIn.headerTitle()));
        assertFalse(chapters().isEnabled());
        assertFalse(cover().isCancelVisible());
    }

    @Test
    public void downloadShowsProgressPlaysEarlyAndEndsInTheDownloadedState() throws Exception
    {
        File home = startArchived();
        // A CopyOnWriteArrayList lets the listeners add texts while the test thread reads the
        // list.
        List<Object> texts = new CopyOnWriteArrayList<>();
        for (java.awt.Component c : cover().getComponents()) {
            if (c instanceof JLabel) {
                // Records every text the cover labels show, so the first one can be checked after
                // later progress texts have replaced it.
                c.addPropertyChangeListener("text", e -> texts.add(e.getNewValue()));
            }
        }
        StandIn.click(StandIn.button("Tap to download"));
        StandIn.waitFor("progress and the cancel icon", () -> progress() != null && cover().isCancelVisible());
        assertEquals("Preparing to download...", texts.get(0));
        // Chapters are enabled while progress still shows, so playback can begin before the
        // download ends.
        StandIn.waitFor("controls enabled while the rest arrives", () -> chapters().isEnabled() && progress() != null);
        // The download ends when the transfer reports status 8, the progress text is gone and the
        // cancel icon is hidden.
        StandIn.waitFor("the downloaded state", () -> AudibleDetailViewFactory.findTransfer(StandIn.ARCHIVED_ASIN).getStatus() == 8
                && progress() == null && !cover().isCancelVisible());
        assertTrue(chapters().isEnabled());
        // The file in downloads must match the cloud source in length.
        assertEquals(new File(home, "cloud/B0SAMPLE02.aax").length(), new File(home, "downloads/B0SAMPLE02.aax").length());
    }

    @Test
    public void cancelIconAsksFirstThenCancelsTheTransferAndGoesBack() throws Exception
    {
        File home = startArchived();
        StandIn.click(StandIn.button("Tap to download"));
        StandIn.waitFor("progress", () -> progress() != null && cover().isCancelVisible());
        tapCancel();
        // Option 1 keeps the download going, and the transfer remains.
        StandIn.click((AbstractButton) StandIn.named("confirmation.button.1"));
        StandIn.waitFor("the download going on", () -> StandIn.named("confirmation.button.1") == null && progress() != null);
        assertNotNull(AudibleDetailViewFactory.findTransfer(StandIn.ARCHIVED_ASIN));

        tapCancel();
        // Option 0 cancels: the transfer is removed and the app goes back.
        StandIn.click((AbstractButton) StandIn.named("confirmation.button.0"));
        StandIn.waitFor("back to the previous app", () -> StandIn.label(l -> "Went back to the previous app".equals(l.getText())) != null);
        assertNull(AudibleDetailViewFactory.findTransfer(StandIn.ARCHIVED_ASIN));
        // Polled, because the partial file may still exist when the label first appears.
        StandIn.waitFor("the partial file removed", () -> !new File(home, "downloads/B0SAMPLE02.aax").exists());
    }

    @Test
    public void progressiveDownloadEnablesChapterRowsAndSeeksToTheLastPositionHeard() throws Exception
    {
        File home = StandIn.reset();
        new File(home, "annotations").mkdirs();
        // Stores a last position heard of 500000 before launch, so the player seeks there once
        // enough has arrived.
        Files.write(new File(home, "annotations/B0SAMPLE02.properties").toPath(),
                "lph.LOCAL_LPH.position=500000\nlph.LOCAL_LPH.device=d\nlph.LOCAL_LPH.created=1\n".getBytes());
        StandIn.launch(START);
        StandIn.waitFor("the download button", () -> StandIn.button("Tap to download") != null);
        StandIn.click(StandIn.button("Tap to download"));
        StandIn.waitFor("playable once the buffer passes the last position", () -> chapters().isEnabled());
        StandIn.waitFor("the seek to chapter 2", () -> StandIn.label(l -> "Chapter 2 of 3".equals(l.getText())) != null);
        assertTrue(AudibleAudioPlayer.getInstance().getPosition() >= 500000);

        StandIn.click(chapters());
        // row's index is zero-based: row(1) is chapter 2 and row(2) is chapter 3, which is not yet
        // downloaded.
        StandIn.waitFor("chapters 1 and 2 enabled, 3 not yet", () -> row(1).isEnabled() && !row(2).isEnabled());
        StandIn.waitFor("chapter 3 enabled as it arrives", () -> row(2).isEnabled());
    }

    static ChapterListRow row(int index)
    {
        // Compares the row's param with the autoboxed index through equals.
        return StandIn.find(ChapterListRow.class, r -> r.getParam().equals(index));
    }
}

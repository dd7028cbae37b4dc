/*
 * Checks how the player writes and uses LOCAL_LPH and REMOTE_LPH entries in the annotations
 * repository for the sample title. A local entry is expected after a pause and at the end of the
 * title, and a relaunch must resume at it. Remote entries are simulated by appending to the
 * title's annotations file; the player then prompts, seeks, refuses or drops them, and answer()
 * drives the dialogs by label text and button name.
 */
package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.player.AudibleAudioPlayer;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The last position heard: stored on pause and at the end, resumed at start, and remote positions. */
public class BookmarksLphTest
{
    private static final AudibleAnnotationsRepository REPO = AudibleAnnotationsRepository.getInstance();

    @After
    public void close() throws Exception
    {
        StandIn.closeAll();
    }

    @Test
    public void pausingAndTheEndStoreTheLocalPositionAndTheNextStartResumesThere() throws Exception
    {
        AudibleAudioPlayer player = StandIn.launchSample().getAudioPlayer();
        player.seek(65000, true, true, false);
        StandIn.waitFor("playing", () -> player.getPosition() > 65000);
        player.pause();
        int pausedAt = player.getPosition();
        // The stored LOCAL_LPH must equal the exact position read right after the pause.
        StandIn.waitFor("the pause stored", () -> lph(AnnotationType.LOCAL_LPH) == pausedAt);

        StandIn.closeAll();
        AudibleBooklet booklet = StandIn.launch(StandIn.samplePath());
        // The relaunch must restore both the player position and the bookmarks controller's copy.
        StandIn.waitFor("the start resumed there", () -> booklet.getBookmarksController() != null
                && player.getPosition() == pausedAt && booklet.getBookmarksController().getLph() == pausedAt);

        // Seeking to 1199500 lets playback reach the end, where a removal prompt appears;
        // declining with button 0 must still leave LOCAL_LPH at 1200000.
        player.seek(1199500, true, true, false);
        answer("Would you like to remove this Audible book", 0);
        assertEquals(1200000, lph(AnnotationType.LOCAL_LPH));
    }

    @Test
    public void remotePositionPromptOkSeeksThereAndDropsIt() throws Exception
    {
        AudibleAudioPlayer player = StandIn.launchSample().getAudioPlayer();
        player.seek(65000, false, true, false);
        writeRemote(425000);
        // The prompt shows the current 65000 as 00:01:05 and the remote 425000 as 00:07:05; OK
        // seeks there and removes the remote entry.
        answer("You are currently at location 00:01:05. Your last heard location is 00:07:05 from", 1);
        StandIn.waitFor("the seek", () -> player.getPosition() == 425000);
        StandIn.waitFor("the remote position dropped", () -> remote() == null);
    }

    @Test
    public void remotePositionInTheSameSecondIsDroppedSilentlyAndCancelKeepsThePosition() throws Exception
    {
        AudibleBooklet booklet = StandIn.launchSample();
        AudibleAudioPlayer player = booklet.getAudioPlayer();
        player.seek(65000, false, true, false);
        // 65999 falls in the same whole second as 65000, both 00:01:05, so the remote entry is
        // dropped with no prompt.
        writeRemote(65999);
        StandIn.waitFor("the remote position dropped", () -> remote() == null);
        assertNull(StandIn.named("confirmation.button.1"));

        writeRemote(425000);
        answer("Your last heard location is 00:07:05", 0);
        StandIn.waitFor("the remote position dropped", () -> remote() == null);
        assertEquals(65000, player.getPosition());
    }

    @Test
    public void remotePositionPastTheBufferedPartIsNotYetAvailable() throws Exception
    {
        StandIn.newHome();
        StandIn.bufferSample(600000);
        AudibleAudioPlayer player = StandIn.launch(StandIn.samplePath()).getAudioPlayer();
        StandIn.waitFor("the player screen", () -> StandIn.button("Add Bookmark") != null);
        writeRemote(900000);
        // 900000 is 00:15:00, past the 600000 ms buffered, so accepting leads to a second dialog
        // and the position stays at 0.
        answer("Your last heard location is 00:15:00", 1);
        answer("Position is not yet downloaded", 0);
        assertEquals(0, player.getPosition());
    }

    /** Another device's last position, written into the title's annotations file as a cloud sync would. */
    private static void writeRemote(long position) throws Exception
    {
        // Each call appends, so a later remote position follows an earlier one in the file.
        StandIn.edit("annotations/" + StandIn.ASIN + ".properties", text -> text + "lph.REMOTE_LPH.position=" + position
                + "\nlph.REMOTE_LPH.device=Phone\nlph.REMOTE_LPH.created=1700000000000\n");
    }

    /** Waits for the dialog with that text and taps its button (in the prompt 0 is Cancel, 1 is OK). */
    private static void answer(String text, int button) throws Exception
    {
        String name = "confirmation.button." + button;
        StandIn.waitFor("the dialog: " + text, () -> button(text, name) != null);
        StandIn.click(button(text, name));
    }

    private static AbstractButton button(String text, String name)
    {
        JLabel label = StandIn.label(l -> l.getText() != null && l.getText().contains(text));
        // Requiring the button to share the label's window keeps a same-named button in another
        // dialog from being clicked.
        return label == null ? null : StandIn.find(AbstractButton.class, b -> name.equals(b.getName())
                && SwingUtilities.getWindowAncestor(b) == SwingUtilities.getWindowAncestor(label));
    }

    private static long lph(AnnotationType type)
    {
        AudibleLPH lph = REPO.getLph(StandIn.ASIN, type);
        // -1 marks that no entry of this type exists.
        return lph == null ? -1 : lph.getStartPosition();
    }

    private static AudibleLPH remote()
    {
        return REPO.getLph(StandIn.ASIN, AnnotationType.REMOTE_LPH);
    }
}

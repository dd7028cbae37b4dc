/*
 * Tests the widget queries a screen reader or harness makes on the player view, the cover image,
 * three dialogs and the bookmarks list, along with two branches the booklet takes when the screen
 * reader is on. query runs on the event thread and walks every name a target lists. For each name
 * it asserts that the UI data and the accessibility data exist, carry position, size and state,
 * and agree on value, and that each given bad name answers null from both lookups. It returns the
 * UI data by name for further checks. open and close drive the dialogs from their buttons, and
 * reset also clears the screen-reader property that one test sets.
 */
package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.agui.swing.KDialog;
import com.amazon.kindle.agui.util.AccessibleWidgetData;
import com.amazon.kindle.agui.util.MultipleAccessibilityWidgetData;
import com.amazon.kindle.agui.util.UIWidgetData;
import com.amazon.kindle.audibleplayer.dialogs.ChaptersDialog;
import com.amazon.kindle.audibleplayer.dialogs.NarrationSpeedDialog;
import com.amazon.kindle.audibleplayer.dialogs.VolumeDialog;
import com.amazon.kindle.audibleplayer.gui.BookmarkAndNoteListRow;
import com.amazon.kindle.audibleplayer.gui.JImage;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The queries a screen reader or UI-test harness makes on the booklet's widgets. */
public class DeviceWidgetQueriesTest
{
    /** Every listed widget answers with its name, place, size, text and state; odd names answer null. */
    private static Map<String, UIWidgetData> query(MultipleAccessibilityWidgetData target, String... badNames)
        throws Exception
    {
        Map<String, UIWidgetData> found = new HashMap<>();
        // A failed assert inside the runnable is rethrown by invokeAndWait as an
        // InvocationTargetException, so the test still fails.
        SwingUtilities.invokeAndWait(() -> {
            for (Object name : target.getWidgetNames()) {
                UIWidgetData w = target.getWidgetInfo((String) name);
                AccessibleWidgetData a = target.getAccessibilityWidgetInfo((String) name);
                // The target's class and the widget name label each failure, for example
                // "PlayerView bluetoothDeviceButton".
                String where = target.getClass().getSimpleName() + " " + name;
                assertNotNull(where, w);
                assertNotNull(where, a);
                assertNotNull(where, w.getWidgetXPosition());
                assertNotNull(where, w.getWidgetYPosition());
                assertNotNull(where, w.getWidgetWidth());
                assertNotNull(where, w.getWidgetHeight());
                assertNotNull(where, w.isWidgetEnabled());
                assertNotNull(where, w.isWidgetVisible());
                // The two views of one widget must report the same value.
                assertEquals(where, w.getValue(), a.getValue());
                found.put((String) name, w);
            }
            // Names outside the list, such as a bare prefix, a non-numeric index or an
            // out-of-range index, must give null from both lookups.
            for (String bad : badNames) {
                assertNull(bad, target.getWidgetInfo(bad));
                assertNull(bad, target.getAccessibilityWidgetInfo(bad));
            }
        });
        return found;
    }

    private static <T extends Component> T open(String button, Class<T> type) throws Exception
    {
        AbstractButton b = StandIn.button(button);
        // Queued so that a blocking dialog cannot hold the test thread; the first component of the
        // type is returned once it appears.
        SwingUtilities.invokeLater(b::doClick);
        StandIn.waitFor(type.getSimpleName(), () -> StandIn.find(type, c -> true) != null);
        return StandIn.find(type, c -> true);
    }

    private static void close(Class<? extends KDialog> type) throws Exception
    {
        // invokeAndWait returns only after closeDialog has run on the event thread.
        SwingUtilities.invokeAndWait(StandIn.find(type, d -> true)::closeDialog);
    }

    @After
    public void reset() throws Exception
    {
        StandIn.closeAll();
        // Without this, later tests in the same JVM would still run with the screen reader on.
        System.clearProperty("kindle.screenreader");
    }

    /** The booklet's own screen-reader branches: any tap on a downloading cover cancels; a lost output shows no dialog. */
    @Test
    public void withTheScreenReaderOnAnyCoverTapAsksToCancelAndALostOutputOnlyPauses() throws Exception
    {
        System.setProperty("kindle.screenreader", "true");
        DownloadJobsTest.startArchived();
        StandIn.click(StandIn.button("Tap to download"));
        StandIn.waitFor("the cancel icon", () -> DownloadJobsTest.cover().isCancelVisible());
        // The tap at (2, 2) is near the top-left, away from the bottom-right cancel icon that
        // tapCancel uses, yet it still opens the cancel dialog.
        StandIn.tap(DownloadJobsTest.cover(), 2, 2);
        StandIn.waitFor("the cancel dialog", () -> StandIn.named("confirmation.button.1") != null);
        StandIn.closeAll();

        ByteArrayOutputStream log = StandIn.captureLog();
        StandIn.launchSample();
        StandIn.click(StandIn.playButton());
        StandIn.waitFor("playback", () -> StandIn.booklet().getAudioPlayer().isPlaying());
        // Appending an empty standin.bt.device during playback loses the output; with the screen
        // reader on, the log line appears, playback pauses and no "audio device" dialog shows.
        StandIn.edit("device.properties", text -> text + "standin.bt.device=\n");
        StandIn.waitFor("the output lost", () -> log.toString().contains("not showing BT connection lost dialog"));
        StandIn.idle();
        assertFalse(StandIn.booklet().getAudioPlayer().isPlaying());
        assertNull(StandIn.label(l -> l.getText() != null && l.getText().contains("audio device")));
    }

    @Test
    public void widgetsOfThePlayerDialogsBookmarksAndCoverDescribeThemselves() throws Exception
    {
        StandIn.launchSample();
        PlayerView player = StandIn.find(PlayerView.class, v -> true);
        // Both "noSuchWidget" and the empty name must answer null.
        Map<String, UIWidgetData> w = query(player, "noSuchWidget", "");
        UIWidgetData bt = w.get("bluetoothDeviceButton");
        assertEquals("Connected to Stand-in Speaker", bt.getValue());
        assertTrue(bt.isWidgetEnabled() && bt.isWidgetVisible() && bt.getWidgetWidth() > 0 && bt.getWidgetXPosition() >= 0);
        assertEquals("Speed: 1", w.get("narrationSpeedButton").getValue());
        // The download button is listed but reported as not visible for the launched sample.
        assertEquals(Boolean.FALSE, w.get("downloadButton").isWidgetVisible());
        assertTrue(query(StandIn.find(JImage.class, c -> true), "noSuchWidget").containsKey("AudibleCoverArt"));

        // "ListRowComponentName.x" (not a number) and ".99" (out of range) must give null.
        query(open("Speed", NarrationSpeedDialog.class), "ListRowComponentName.x", "ListRowComponentName.99", "noSuchWidget");
        close(NarrationSpeedDialog.class);
        // The dialog lists exactly 4 names, and neither the bare row name nor index 3 is one of
        // them.
        Map<String, UIWidgetData> chapters = query(open("Chapters", ChaptersDialog.class), "ListRowComponentName.3",
            "ListRowComponentName");
        assertEquals(4, chapters.size());
        close(ChaptersDialog.class);
        Map<String, UIWidgetData> volume = query(open("Volume", VolumeDialog.class), "noSuchWidget");
        assertTrue(volume.keySet().containsAll(java.util.Arrays.asList("maxButton", "volumeSlider", "minButton")));
        close(VolumeDialog.class);

        // Adding a bookmark first gives the list a row 0 to query.
        StandIn.click(StandIn.button("Add Bookmark"));
        StandIn.click((AbstractButton) StandIn.named("chrome.menu"));
        StandIn.click(StandIn.button("Bookmarks & Notes"));
        StandIn.waitFor("a bookmark row", () -> StandIn.find(BookmarkAndNoteListRow.class, r -> true) != null);
        // "Main.x", "Main.5" past the single row, and bare "Main" answer null, while Main.0 and
        // Overflow.0 are listed.
        Map<String, UIWidgetData> bookmarks = query(StandIn.find(BookmarksAndNotesView.class, v -> true), "Main.x",
            "Main.5", "Main", "noSuchWidget");
        assertTrue(bookmarks.keySet().containsAll(java.util.Arrays.asList("Main.0", "Overflow.0")));
        query(StandIn.find(BookmarkAndNoteListRow.class, r -> true), "noSuchWidget");
    }
}

/*
 * Drives the booklet end to end through StandIn helpers: each test launches the player on the
 * sample title or on a title known only by asin, acts through buttons, menu entries, taps and
 * root-pane actions, then waits until the Swing tree or the annotations repository reaches the
 * expected state. Bookmarks are seeded with store() through the annotations manager and read back
 * with stored() from the repository, so both what the view shows and what was saved are checked.
 * The view is inspected through its accessibility labels and through the BookmarkAndNoteListRow
 * components found in the tree.
 */
package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.audible.sdk.annotations.AudibleAnnotationsManager;
import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.kindle.audibleplayer.gui.BookmarkAndNoteListRow;
import com.amazon.kindle.restricted.runtime.Framework;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.LongStream;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The bookmark jobs of the player and the Bookmarks & Notes view, run from the launcher. */
public class BookmarksJobsTest
{
    /**
     * Shared creation and modification date of every seeded bookmark; row labels format it with a
     * LONG date and SHORT time, so expected strings are built from this value instead of being
     * written out.
     */
    private static final Date CREATED = new Date(1700000000000L);

    @After
    public void close() throws Exception
    {
        StandIn.closeAll();
    }

    @Test
    public void addBookmarkStoresThePositionShowsTheTooltipAndRefusesASecondInTheSameSecond() throws Exception
    {
        AudibleBooklet booklet = StandIn.launchSample();
        // 65400 ms is 65 whole seconds, so the tooltip shows 00:01:05 with the fraction dropped,
        // while the stored start position keeps the full 65400.
        booklet.getAudioPlayer().seek(65400, false, true, false);
        StandIn.click(StandIn.button("Add Bookmark"));
        StandIn.waitFor("the tooltip", () -> StandIn.find(JTextArea.class,
                t -> "00:01:05\t\tADD NOTE\nChapter 1".equals(t.getText())) != null);
        StandIn.waitFor("the bookmark on disk", () -> stored().size() == 1);
        assertEquals(65400, stored().get(0).getStartPosition());

        // A second add at the unchanged position must be refused with a dialog instead of storing
        // a duplicate, and the controller's cached list must stay at one entry.
        StandIn.press(StandIn.button("Add Bookmark"));
        StandIn.waitFor("the already-exists dialog", () -> StandIn.label(l -> l.getText() != null
                && l.getText().contains("Bookmark at this position already exists.")) != null);
        // The dialog window is reached through its first button; its left edge must be on screen
        // and it must be no wider than the foreground frame.
        Window dialog = SwingUtilities.getWindowAncestor(StandIn.named("confirmation.button.0"));
        assertTrue("the dialog fits the screen", dialog.getX() >= 0
                && dialog.getWidth() <= Framework.getForegroundFrame().getWidth());
        StandIn.click((AbstractButton) StandIn.named("confirmation.button.0"));
        assertEquals(1, cached(booklet).size());

        // Relaunching from the file path shows the bookmark comes back from storage rather than
        // from the previous session's cache.
        StandIn.closeAll();
        booklet = StandIn.launch(StandIn.samplePath());
        StandIn.waitFor("the player again", () -> StandIn.button("Add Bookmark") != null);
        assertEquals(65400, cached(booklet).get(0).getStartPosition());
    }

    @Test
    public void noteFromTheTooltipPausesWhileOpenThenSavesAndResumesTwoSecondsEarlier() throws Exception
    {
        ByteArrayOutputStream log = StandIn.captureLog();
        AudibleBooklet booklet = StandIn.launchSample();
        AudibleAudioPlayer player = booklet.getAudioPlayer();
        player.seek(65000, true, true, false);
        StandIn.click(StandIn.button("Add Bookmark"));
        StandIn.waitFor("the tooltip", () -> tooltip() != null);
        // Tapping the tooltip near its top-left corner opens the note input; opening it must pause
        // playback, and the paused position becomes the reference for the resume check.
        StandIn.tap(tooltip(), 5, 5);
        StandIn.waitFor("the note input", () -> StandIn.named("input.text") != null);
        StandIn.waitFor("playback paused", () -> !player.isPlaying());
        int pausedAt = player.getPosition();

        SwingUtilities.invokeAndWait(() -> ((JTextArea) StandIn.named("input.text")).setText("Harbor"));
        StandIn.click((AbstractButton) StandIn.named("input.save"));
        StandIn.waitFor("the note on disk", () -> "Harbor".equals(stored().get(0).getNote()));
        // Saving must resume playback and store a LOCAL_LPH two seconds before the pause: paused
        // at 66000, it must read 64000.
        StandIn.waitFor("playback resumed 2 s earlier", () -> player.isPlaying() && lph() == pausedAt - 2000);
        // The save is also reported through a metric call that appears in the captured log.
        assertTrue(log.toString().contains("reportNoteSaved"));
    }

    @Test
    public void menuOpensTheViewOnlyWithAFileAndShowsSortedRowsThatPageByOneViewHeight() throws Exception
    {
        // A title with no file must leave the Bookmarks & Notes menu entry disabled.
        StandIn.newHome();
        StandIn.launch("?asin=" + StandIn.ARCHIVED_ASIN + "&title=The%20Archived%20Tale");
        assertFalse(StandIn.menuItem("bookmarks.and.notes").isEnabled());
        StandIn.closeAll();

        // Seeds 25 bookmarks 45 s apart, from 1085000 down to 5000, in reverse order so the view
        // has to sort them; only i == 1, at 50000, gets a note.
        for (int i = 24; i >= 0; i--) {
            store(i * 45000 + 5000, i == 1 ? "A note" : null);
        }
        StandIn.launch(StandIn.samplePath());
        StandIn.waitFor("the player screen", () -> StandIn.button("Add Bookmark") != null);
        StandIn.click(StandIn.menuItem("bookmarks.and.notes"));
        // Waits until all 25 rows exist and the scroll range exceeds one view height, so there is
        // more than one page to move through.
        StandIn.waitFor("25 rows laid out", () -> rows() == 25 && StandIn.find(JScrollBar.class,
                b -> b.getMaximum() - b.getVisibleAmount() > view().getHeight()) != null);
        assertEquals("Bookmarks & Notes", StandIn.headerTitle());
        String date = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(CREATED);
        // Row 0 is the bookmark at 5000; row 8 is at 8 * 45000 + 5000 = 365000 and is labelled 5
        // seconds into chapter 2, so the sample's chapter 2 starts at 360000.
        assertEquals("Bookmark 1 of 25. 5 seconds in chapter 1. Created or modified on " + date + ".", rowText(0));
        assertEquals("Bookmark 2 of 25. 50 seconds in chapter 1. Created or modified on " + date + ". Note: A note",
                rowText(1));
        assertEquals("Bookmark 9 of 25. 5 seconds in chapter 2. Created or modified on " + date + ".", rowText(8));
        // The noted row at 50000 must be taller than the plain row at 5000, which itself must
        // already have a non-zero height.
        StandIn.waitFor("a taller note row", () -> row(50000).getHeight() > row(5000).getHeight()
                && row(5000).getHeight() > 0);

        // Each page action must move the vertical scroll bar by exactly one view height, in either
        // direction.
        JScrollBar bar = StandIn.find(JScrollBar.class, b -> b.getOrientation() == JScrollBar.VERTICAL);
        pageKey("standin.nextPage");
        StandIn.waitFor("one page down", () -> bar.getValue() == view().getHeight());
        pageKey("standin.previousPage");
        StandIn.waitFor("back at the top", () -> bar.getValue() == 0);
        // The bar must stop at maximum minus visible amount and stay there instead of going
        // further.
        for (int i = 0; i < 10; i++) {
            pageKey("standin.nextPage"); // more presses than pages
        }
        StandIn.waitFor("the last page, kept", () -> bar.getValue() == bar.getMaximum() - bar.getVisibleAmount());
    }

    @Test
    public void tappingARowSeeksThereAndABookmarkPastTheBufferedPartCannotPlay() throws Exception
    {
        StandIn.newHome();
        // Only the first 600000 ms of the sample are buffered, so the bookmark at 900000 lies past
        // the playable part.
        StandIn.bufferSample(600000);
        store(65000, null);
        store(900000, null);
        // The launch_intent parameter opens the title straight into the Bookmarks & Notes view.
        AudibleBooklet booklet = StandIn.launch(StandIn.samplePath() + "?launch_intent=BOOKMARKS_AND_NOTES");
        StandIn.waitFor("2 rows", () -> rows() == 2);
        // Tapping 10 px in from the left edge seeks to the bookmark and starts playback, after
        // which LOCAL_LPH reads 65000.
        tapRow(65000, 10);
        StandIn.waitFor("the seek", () -> booklet.getAudioPlayer().isPlaying() && lph() == 65000);

        tapRow(900000, 10);
        StandIn.waitFor("the cannot-play dialog", () -> StandIn.label(l -> l.getText() != null
                && l.getText().contains("Bookmark is not yet downloaded.")) != null);
        StandIn.click((AbstractButton) StandIn.named("confirmation.button.0"));
    }

    @Test
    public void rowMenuEditsTheNotePrefilledAndDeleteRemovesTheRowAndTheBookmark() throws Exception
    {
        ByteArrayOutputStream log = StandIn.captureLog();
        StandIn.newHome();
        store(5000, null);
        store(65000, "Old");
        StandIn.launch(StandIn.samplePath() + "?launch_intent=BOOKMARKS_AND_NOTES");
        StandIn.waitFor("2 rows", () -> rows() == 2);

        // Editing pre-fills the input with the stored note; cancel and an unchanged save each
        // report their own metric.
        rowMenu(65000, "edit.note.text");
        StandIn.waitFor("the prefilled input", () -> StandIn.find(JTextArea.class,
                t -> "input.text".equals(t.getName()) && "Old".equals(t.getText())) != null);
        StandIn.click((AbstractButton) StandIn.named("input.cancel"));
        StandIn.waitFor("the cancel metric", () -> log.toString().contains("reportNoteCancelled"));
        rowMenu(65000, "edit.note.text");
        StandIn.waitFor("the input", () -> StandIn.named("input.save") != null);
        StandIn.click((AbstractButton) StandIn.named("input.save"));
        StandIn.waitFor("the unchanged metric", () -> log.toString().contains("reportNoteUnchanged"));
        // An unchanged save must leave the bookmark's date at CREATED.
        assertEquals(CREATED, stored().get(1).getDate());

        // The plain row's height is taken before the note is added so the growth can be measured.
        int plainHeight = row(5000).getHeight();
        rowMenu(5000, "add.note.text");
        StandIn.waitFor("the input", () -> StandIn.named("input.text") != null);
        SwingUtilities.invokeAndWait(() -> ((JTextArea) StandIn.named("input.text")).setText("New"));
        StandIn.click((AbstractButton) StandIn.named("input.save"));
        StandIn.waitFor("a taller row", () -> row(5000).getHeight() > plainHeight);
        StandIn.waitFor("the new note on disk", () -> "New".equals(stored().get(0).getNote()));

        // Deleting the 5000 bookmark leaves the 65000 one as row 0, renumbered 1 of 1 and labelled
        // 1 minute 5 seconds.
        rowMenu(5000, "delete.text");
        StandIn.waitFor("one row", () -> rows() == 1);
        assertTrue(rowText(0).startsWith("Bookmark 1 of 1. 1 minute 5 seconds in chapter 1."));
        StandIn.waitFor("the bookmark gone from disk", () -> stored().size() == 1);
        assertEquals(65000, stored().get(0).getStartPosition());
    }

    @Test
    public void launchIntentShowsTheEmptyViewBackToListeningKeepsThePositionAndTheViewShowsALaterBookmark()
            throws Exception
    {
        StandIn.newHome();
        AudibleBooklet booklet = StandIn.launch(StandIn.samplePath() + "?launch_intent=BOOKMARKS_AND_NOTES");
        StandIn.waitFor("the no-bookmarks label", () -> StandIn.label(l ->
                "You haven't added any bookmarks yet.".equals(l.getText())) != null);
        // 425000 ms is past the 360000 start of chapter 2, so going back to listening must show
        // Chapter 2 of 3 and keep that exact position.
        booklet.getAudioPlayer().seek(425000, false, true, false);

        StandIn.click(StandIn.menuItem("back.to.listening"));
        StandIn.waitFor("the player at chapter 2", () -> StandIn.label(l -> "Chapter 2 of 3".equals(l.getText())) != null);
        assertEquals(StandIn.TITLE, StandIn.headerTitle());
        assertEquals(425000, booklet.getAudioPlayer().getPosition());

        // The view was first shown empty; after a bookmark is added from the player, reopening it
        // must show the new row.
        StandIn.click(StandIn.button("Add Bookmark"));
        StandIn.waitFor("the bookmark on disk", () -> stored().size() == 1);
        StandIn.click(StandIn.menuItem("bookmarks.and.notes"));
        StandIn.waitFor("the new row", () -> rows() == 1);
    }

    @Test
    public void bookmarksAddedElsewhereShowInTheOpenView() throws Exception
    {
        StandIn.newHome();
        store(65000, null);
        StandIn.launch(StandIn.samplePath() + "?launch_intent=BOOKMARKS_AND_NOTES");
        StandIn.waitFor("one row", () -> rows() == 1);
        // Appends two bookmark entries straight to the title's annotations file while the view is
        // open; the view must show them without a relaunch.
        StandIn.edit("annotations/" + StandIn.ASIN + ".properties", text -> text
                + "bookmark.1.position=5000\nbookmark.1.created=1700000000000\nbookmark.1.modified=1700000000000\n"
                + "bookmark.2.position=425000\nbookmark.2.note=From the phone\nbookmark.2.created=1700000000000\n"
                + "bookmark.2.modified=1700000000000\n");
        // Sorted by position the rows are 5000, 65000 and 425000, so the noted 425000 bookmark is
        // row 2; every row must also be laid out.
        StandIn.waitFor("three rows laid out", () -> rowText(2).endsWith("Note: From the phone")
                && LongStream.of(5000, 65000, 425000).allMatch(p -> row(p) != null && row(p).getHeight() > 0));
    }

    /**
     * Reads straight from the repository for the sample asin, not from the controller's cache.
     */
    private static List<AudibleBookmark> stored()
    {
        return AudibleAnnotationsRepository.getInstance().getBookmarks(StandIn.ASIN);
    }

    private static void store(long position, String note)
    {
        // Both dates are set to CREATED so row labels have a known date.
        AudibleAnnotationsManager.getInstance().addBookmark(
                new AudibleBookmark(StandIn.ASIN, position, note, CREATED, CREATED), false);
    }

    private static long lph()
    {
        // Start position of the repository's LOCAL_LPH entry for the sample asin.
        return AudibleAnnotationsRepository.getInstance().getLph(StandIn.ASIN, AnnotationType.LOCAL_LPH)
                .getStartPosition();
    }

    /** The controller's bookmarks, as its cache hands them to the view. */
    private static List<AudibleBookmark> cached(AudibleBooklet booklet)
    {
        List<AudibleBookmark> list = new ArrayList<>();
        // The callback adds the bookmarks into the local list that is returned once loadBookmarks
        // comes back.
        booklet.getBookmarksController().loadBookmarks(list::addAll, false);
        return list;
    }

    private static JPanel tooltip()
    {
        return StandIn.find(JPanel.class, p -> "AddBookmarkToolTip".equals(p.getName()));
    }

    private static BookmarksAndNotesView view()
    {
        return StandIn.find(BookmarksAndNotesView.class, v -> true);
    }

    private static int rows()
    {
        // Two widget names per row plus one more: 51 names count as 25 rows; -1 means the view is
        // not shown yet.
        return view() == null ? -1 : (view().getWidgetNames().size() - 1) / 2;
    }

    /** The row's text as the view gives it to a screen reader: chapter, time in chapter, date and note. */
    private static String rowText(int index)
    {
        // Rows are keyed Main.0, Main.1 and so on in the view's accessibility table.
        return (String) view().getAccessibilityWidgetInfo("Main." + index).getAccessDataTable().get("aria-label");
    }

    private static BookmarkAndNoteListRow row(long position)
    {
        return StandIn.find(BookmarkAndNoteListRow.class, r -> r.getBookmark().getStartPosition() == position);
    }

    /** Taps the row at x (from the right edge if negative) once it is laid out. */
    private static void tapRow(long position, int x) throws Exception
    {
        StandIn.waitFor("the row laid out", () -> row(position).getWidth() > 0);
        BookmarkAndNoteListRow row = row(position);
        // A negative x counts from the right edge, so -3 on a 400 px row taps at 397.
        StandIn.tap(row, x < 0 ? row.getWidth() + x : x, 5);
    }

    /** Taps the row's menu icon and picks the entry. */
    private static void rowMenu(long position, String entry) throws Exception
    {
        // Three pixels in from the right edge is where the row's menu icon is tapped.
        tapRow(position, -3);
        StandIn.waitFor("the row menu", () -> StandIn.named(entry) != null);
        StandIn.click((AbstractButton) StandIn.named(entry));
    }

    private static void pageKey(String action) throws Exception
    {
        // Runs the named root-pane action on the event thread and waits for it; no key event
        // exists, so null is passed.
        SwingUtilities.invokeAndWait(() -> Framework.getForegroundFrame().getRootPane().getActionMap().get(action)
                .actionPerformed(null));
    }
}

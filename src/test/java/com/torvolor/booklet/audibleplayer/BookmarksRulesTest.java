package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.audible.sdk.annotations.AudibleAnnotationsManager;
import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.audible.sdk.util.AudibleSdkUtil;

import java.util.Date;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of bookmarks and last positions, on one launch with 25 bookmarks in the view. */
public class BookmarksRulesTest
{
    private static AudibleBooklet booklet;
    private static BookmarksAndNotesView view;

    @BeforeClass
    public static void openTheViewOn25Bookmarks() throws Exception
    {
        StandIn.newHome();
        for (int i = 0; i < 25; i++) {
            AudibleAnnotationsManager.getInstance().addBookmark(
                    new AudibleBookmark(StandIn.ASIN, i * 45000 + 5000, null, new Date(), new Date()), false);
        }
        booklet = StandIn.launch(StandIn.samplePath() + "?launch_intent=BOOKMARKS_AND_NOTES");
        StandIn.waitFor("25 rows laid out", () -> (view = StandIn.find(BookmarksAndNotesView.class, v -> true)) != null
                && view.getWidgetNames().size() == 51 && bar().getMaximum() > view.getHeight());
    }

    @Test
    public void isSameSecondComparesWholeSeconds()
    {
        assertFalse(BookmarksAndLphController.isSameSecond(999, 1000));
        assertTrue(BookmarksAndLphController.isSameSecond(1000, 1999));
        assertFalse(BookmarksAndLphController.isSameSecond(1999, 2000));
        assertTrue(BookmarksAndLphController.isSameSecond(0, 999));
    }

    @Test
    public void addBookmarkRefusesOnlyAnotherInTheSameWholeSecond() throws Exception
    {
        BookmarksAndLphController controller = booklet.getBookmarksController();
        assertEquals(4999, controller.addBookmark(4999).getStartPosition());
        assertEquals(6000, controller.addBookmark(6000).getStartPosition());
        for (long taken : new long[] { 5999, 4000, 6999 }) {
            try {
                controller.addBookmark(taken);
                fail("a second bookmark in the second of " + taken);
            } catch (BookmarkAlreadyExistsException expected) {
                // refused
            }
        }
    }

    @Test
    public void resolveLphPositionTakesTheNewerOrTheOnlyOne()
    {
        AudibleLPH older = new AudibleLPH(StandIn.ASIN, 1000, "a", new Date(1000), new Date(2000));
        AudibleLPH newer = new AudibleLPH(StandIn.ASIN, 5000, "b", new Date(1500), new Date(3000));
        AudibleLPH neverAccessed = new AudibleLPH(StandIn.ASIN, 7000, "c", new Date(4000), null);
        assertEquals(5000, AudibleSdkUtil.resolveLphPosition(StandIn.ASIN, older, newer));
        assertEquals(5000, AudibleSdkUtil.resolveLphPosition(StandIn.ASIN, newer, older));
        assertEquals(7000, AudibleSdkUtil.resolveLphPosition(StandIn.ASIN, newer, neverAccessed));
        assertEquals(1000, AudibleSdkUtil.resolveLphPosition(StandIn.ASIN, older, null));
        assertEquals(5000, AudibleSdkUtil.resolveLphPosition(StandIn.ASIN, null, newer));
        assertEquals(0, AudibleSdkUtil.resolveLphPosition(StandIn.ASIN, null, null));
    }

    @Test
    public void getWidgetInfoReadsTheRowIndexAndGivesNullForMalformedNames()
    {
        assertNotNull(view.getWidgetInfo("audible.bookmarks.and.notes.view"));
        assertEquals("Main", view.getWidgetInfo("Main.0").getName());
        assertEquals("Overflow", view.getWidgetInfo("Overflow.24").getName());
        for (String bad : new String[] { "Main.x", "Main.25", "Main", "Other.0" }) {
            assertNull(bad, view.getWidgetInfo(bad));
        }
    }

    @Test
    public void pagesMoveOneViewHeightAndClampAtTheTopAndTheEnd() throws Exception
    {
        JScrollBar bar = bar();
        int page = view.getHeight();
        int end = bar.getMaximum() - bar.getVisibleAmount();
        assertTrue("the second page is cut short", end > page && end < 2 * page);
        int[] values = new int[6];
        SwingUtilities.invokeAndWait(() -> {
            view.previousPage();
            values[0] = bar.getValue();
            for (int i = 1; i <= 3; i++) {
                view.nextPage();
                values[i] = bar.getValue();
            }
            view.previousPage();
            values[4] = bar.getValue();
            view.previousPage();
            values[5] = bar.getValue();
        });
        assertArrayEquals(new int[] { 0, page, end, end, end - page, 0 }, values);
    }

    private static JScrollBar bar()
    {
        return StandIn.find(JScrollBar.class, b -> b.getOrientation() == JScrollBar.VERTICAL);
    }
}

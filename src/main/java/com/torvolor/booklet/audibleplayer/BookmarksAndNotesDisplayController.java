package com.torvolor.booklet.audibleplayer;

import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.audibleplayer.gui.BookmarkAndNoteListRow;
import com.amazon.kindle.control.DisplayController;

import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * Presents a list of bookmarks and notes.
 */
public class BookmarksAndNotesDisplayController extends AbstractAudibleDisplayController {
    /**
     * Cached log
     */
    private static final Log LOG = Log.getLogger(BookmarksAndNotesDisplayController.class.getName());
    /**
     * Bookmarks and Notes display controller id
     */
    public static final String CONTROLLER_ID = "AUDIBLE_PLAYER_BOOKMARKS_AND_NOTES";
    /**
     * Bookmarks and Notes user interface
     */
    private BookmarksAndNotesView bookmarksAndNotesView;

    /**
     * Creates a bookmarks and notes display controller unique to the given book.
     * @param booklet owner of the bookmarks and notes display controller
     *
     * @return unique bookmarks and notes controller
     */
    public static synchronized BookmarksAndNotesDisplayController getInstance(final AudibleBooklet booklet) {
        // Static synchronized, so two callers cannot each create a controller for the same
        // booklet. One instance per booklet is kept under CONTROLLER_ID.
        DisplayController controller = booklet.findDisplayController(CONTROLLER_ID);
        if (controller == null) {
            controller = new BookmarksAndNotesDisplayController(booklet);
            booklet.putDisplayController(CONTROLLER_ID, controller);
        }
        return (BookmarksAndNotesDisplayController)controller;
    }

    /**
     * Constructor. Only called via getInstance
     *
     * @param booklet the booklet
     */
    private BookmarksAndNotesDisplayController(final AudibleBooklet booklet) {
        super(booklet, CONTROLLER_ID);
    }

    @Override
    public void load() {
        super.load();
        // A new view is created on every load and replaces any earlier one.
        bookmarksAndNotesView = new BookmarksAndNotesView(this);
        getBooklet().setWindowTitle(getTitle());
    }

    @Override
    public void unload() {
        // Unload may run before load, when no view exists yet.
        if (bookmarksAndNotesView != null) {
            bookmarksAndNotesView.unregisterLoadListener();
        }
        super.unload();
        // Clears the title that load set.
        getBooklet().setWindowTitle(null);
    }

    /**
     * @return the localized title text for the display
     */
    public String getTitle() {
        return getBooklet().getResourceBundle().getString("bookmarks.and.notes");
    }

    public JPanel getView() {
        return bookmarksAndNotesView;
    }

    /**
     * Navigates to the next page.
     */
    public void nextPage() {
        LOG.info("nextPage");
        bookmarksAndNotesView.nextPage();
    }

    /**
     * Navigates to the previous page.
     */
    public void previousPage() {
        LOG.info("prevPage");
        bookmarksAndNotesView.previousPage();
    }
    
    /**
     * Adds "Back to listening" option to menu.
     */
    @Override
    public List<Action> getPrimaryActions() {
        // Extends the list from the superclass rather than building a new one.
        List<Action> actions = super.getPrimaryActions();
        actions.add(PlayerMenuItemFactory.createBackToListeningAction(getBooklet()));
        return actions;
    }

    /**
     * Edits a Bookmark note and updates the display
     *
     * @param row the BookmarkAndNoteListRow with a displayed Bookmark
     */
    public void showNote(final BookmarkAndNoteListRow row) {
        // Captured before the edit so the callback can tell whether the note went from empty to
        // set or back.
        final boolean noteEmptyBeforeEdit = StringUtils.isNullOrEmpty(row.getBookmark().getNote());
        getBooklet().editBookmarkNote(row.getBookmark(), new Runnable() {
            public void run() {
                boolean noteEmptyAfterEdit = StringUtils.isNullOrEmpty(row.getBookmark().getNote());

                if (noteEmptyBeforeEdit == noteEmptyAfterEdit) {
                    // if the note status doesn't change due to edit just change the note
                    row.revalidate();
                    row.repaint();
                } else {
                    // This will cause a layout change so we have to rebuild the list
                    bookmarksAndNotesView.onRowUpdated(row);
                }
            }
        });
    }

    /**
     * Removes the specified row from the list view
     */
    public void removeRow(final BookmarkAndNoteListRow row) {
        // Only the view changes here; the bookmark itself is not removed by this call.
        bookmarksAndNotesView.onRowDeleted(row);
    }
}

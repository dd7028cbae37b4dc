/*
 * Shows the bookmark list for the current book as a vertical stack of rows, or a centered "no
 * bookmarks" label when there are none. The constructor hands UI building and listener
 * registration to the booklet's loadFile callback. Both the initial load and later controller
 * notifications arrive through addBookmarkRows. That method fills rowsPanel, lazily wraps it in
 * scrollPanel, then lets updateContent pick which single child fills the view. Row edits and
 * deletions come back through onRowUpdated and onRowDeleted. Widget names of the form "Main.i" and
 * "Overflow.i" are resolved against the row at index i for test and accessibility lookups.
 */
package com.torvolor.booklet.audibleplayer;

import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;
import com.amazon.audible.sdk.metrics.BookletMetrics;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.text.StringUtil;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.agui.util.AccessibleUtils;
import com.amazon.kindle.agui.util.AccessibleWidgetData;
import com.amazon.kindle.agui.util.MultipleAccessibilityWidgetData;
import com.amazon.kindle.agui.util.UITestabilityUtils;
import com.amazon.kindle.agui.util.UIWidgetData;
import com.amazon.kindle.apps.util.ScreenReaderUtils;
import com.amazon.kindle.audibleplayer.gui.BookmarkAndNoteListRow;
import com.amazon.kindle.audibleplayer.gui.widgets.PanelWidgetData;
import com.amazon.kindle.audibleplayer.gui.widgets.WidgetizedScrollPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * The top level container view containing bookmarks and notes listing.
 */
public class BookmarksAndNotesView extends JPanel implements
		MultipleAccessibilityWidgetData,
		BookmarksAndLphController.LoadBookmarksListener {

	/**
	 * Shared by every instance; the two LogMessage templates below take the requested widget name
	 * as their single "name" argument.
	 */
	private static final Log LOG = Log.getLogger(BookmarksAndNotesView.class.getName());
	// Display controller
	private final BookmarksAndNotesDisplayController displayController;

	// Main view name
	private static final String VIEW_WIDGET_NAME = "audible.bookmarks.and.notes.view";

	// Common Log Messages
	private static final LogMessage numberFormatLogMessage = new LogMessage(
			"NumberFormatException", new String[] { "name" });
	/**
	 * Used for every lookup failure other than a non-numeric row index, which has its own template
	 * and metric.
	 */
	private static final LogMessage exceptionLogMessage = new LogMessage(
			"Exception", new String[] { "name" });

	/**
	 * Reported by getWidgetNames only when rowsPanel is empty, and matched case-insensitively in
	 * the lookups.
	 */
	private static final String NO_BOOKMARKS_WIDGET_NAME = "NoBookmarks";

	// No bookmarks label
	private JLabel noBookmarksLabel;

	// Scroll panel
	private WidgetizedScrollPanel scrollPanel;
	/**
	 * Holds only BookmarkAndNoteListRow children, so a child's index is its row position and the
	 * number in its widget names. It stays null until buildUi runs inside the loadFile callback,
	 * so paging and widget lookups must not run before then.
	 */
	private JPanel rowsPanel;

	/**
	 * Read once from the resource bundle and used both as the screen-reader view title and in the
	 * panel widget data.
	 */
	private final String title;

	/**
	 * Creates the view.
	 * 
	 * @param displayController
	 *            the owning display controller
	 */
	public BookmarksAndNotesView(
			BookmarksAndNotesDisplayController displayController) {
		super();
		this.displayController = displayController;
		ResourceBundle resource = getBooklet().getResourceBundle();
		// The title is set before loadFile so the view has its screen-reader title even before the
		// list is built.
		this.title = resource.getString("bookmarks.and.notes.view.title");
		ScreenReaderUtils.setViewTitle(this, this.title);
		setName(VIEW_WIDGET_NAME);
		// buildUi must run before registerLoadListener because bookmarksLoaded clears rowsPanel,
		// which buildUi creates.
		getBooklet().loadFile(() -> {
			buildUi(resource);
			registerLoadListener();
		});
	}

	private AudibleBooklet getBooklet() {
		return (AudibleBooklet) this.displayController.getParentBooklet();
	}

	private BookmarksAndLphController getBookmarksController() {
		return getBooklet().getBookmarksController();
	}

	/**
	 * The controller may be absent, in which case the view never gets pushed updates and shows
	 * only the initial load.
	 */
	private void registerLoadListener() {
		if (getBookmarksController() != null) {
			getBookmarksController().addLoadBookmarksListener(this);
		}
	}

	/**
	 * Counterpart to registerLoadListener with the same null check on the controller; it is a
	 * no-op when no controller is present.
	 */
	public void unregisterLoadListener() {
		if (getBookmarksController() != null) {
			getBookmarksController().removeLoadBookmarksListener(this);
		}
	}

	/**
	 * The label is built up front and kept; updateContent only swaps it in and out, so its text
	 * and font are read once.
	 */
	private void createNoBookmarksLabel(ResourceBundle resources) {
		this.noBookmarksLabel = new JLabel(resources.getString("no.bookmarks"));
		this.noBookmarksLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		this.noBookmarksLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
		this.noBookmarksLabel
				.setHorizontalAlignment(SwingConstants.CENTER);
		this.noBookmarksLabel.setVerticalAlignment(SwingConstants.CENTER);
		this.noBookmarksLabel.setFont((Font) resources
				.getObject("player.large.font"));
	}

	/**
	 * Appends rows and never clears; callers empty rowsPanel first when they want a replacement.
	 * Each row gets its index and the list size, e.g. three bookmarks give (0,3), (1,3), (2,3). A
	 * null list adds nothing but still builds the scroll panel and updates the content, which then
	 * shows the empty label.
	 */
	private void addBookmarkRows(List<AudibleBookmark> bookmarks) {
		if (bookmarks != null) {
			for (int index = 0; index < bookmarks.size(); index++) {
				AudibleBookmark bookmark = bookmarks.get(index);
				BookmarkAndNoteListRow row = new BookmarkAndNoteListRow(
						this.displayController, bookmark);

				// Set the row position
				row.setRowPosition(index, bookmarks.size());

				// Update the row size
				row.updatePreferredSize();

				// Add the row
				this.rowsPanel.add(row);
			}
		}

		// Create the scroll panel if it is null
		if (this.scrollPanel == null) {
			// Created once and kept, wrapping rowsPanel; refreshPanels dereferences it, so nothing
			// may refresh before the first load arrives here.
			this.scrollPanel = new WidgetizedScrollPanel(this.rowsPanel);
			this.scrollPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		}

		// Now update the content
		updateContent();
		// Runs after updateContent so the newly attached scroll panel or label is laid out
		// together with the new rows.
		refreshPanels();

	}

	/**
	 * Load the bookmarks through the bookmarks controller.
	 * 
	 * @param forceDownload
	 *            passed on to the controller; when <code>true</code> the
	 *            current rows are removed first.
	 */
	private void reloadBookmarks(boolean forceDownload) {
		// With false the existing rows stay and loaded rows are appended, which is fine on the
		// first build because rowsPanel is still empty.
		if (forceDownload) {
			// Remove all rows
			this.rowsPanel.removeAll();
		}
		// A separate one-shot listener, so the result goes straight to addBookmarkRows without the
		// removeAll done by this view's own bookmarksLoaded.
		BookmarksAndLphController.LoadBookmarksListener listener = new BookmarksAndLphController.LoadBookmarksListener() {
			@Override
			public void bookmarksLoaded(List<AudibleBookmark> bookmarksloaded) {
				addBookmarkRows(bookmarksloaded);
			}
		};
		getBookmarksController().loadBookmarks(listener, forceDownload);
	}

	/**
	 * Build the userinterface.
	 * 
	 * @param resource
	 *            resources for texts and fonts
	 */
	private void buildUi(ResourceBundle resource) {
		// The view holds one child at a time in the CENTER slot, either the scroll panel or the
		// empty label.
		setLayout(new BorderLayout());

		// Emit metrics for the view.
		BookletMetrics.reportBookmarksViewShown(getBooklet().getAsin());

		// Create the no bookmarks label
		createNoBookmarksLabel(resource);

		// Create rows panel
		this.rowsPanel = new JPanel();
		// The label and rowsPanel must exist before reloadBookmarks, since the load result adds
		// rows and may attach the label.
		this.rowsPanel.setLayout(new BoxLayout(this.rowsPanel,
				BoxLayout.Y_AXIS));

		// Reload bookmarks
		reloadBookmarks(false);
	}

	/**
	 * Checks only direct children and compares by identity, so a wrapped or equal-but-different
	 * component does not count.
	 */
	private static boolean containsComponent(JPanel instance,
			Component component) {
		Component[] components = instance.getComponents();
		if (components == null || components.length == 0) {
			return false;
		}

		for (Component current : components) {
			if (current == component) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Update the contents of the view. Depending on the row count, show one of
	 * the components (no bookmarks or scrollpanel).
	 */
	private void updateContent() {
		// toAdd stays null when the right component is already shown, so repeated calls in the
		// same state do not rebuild the view.
		JComponent toAdd = null; // Component to add
		int rowCount = this.rowsPanel.getComponentCount();

		// Depending on the row count add a component
		if (rowCount > 0) {
			// For example, deleting the last row drops rowCount to 0; the label is not attached,
			// so the scroll panel is swapped out for it.
			if (!containsComponent(this, this.scrollPanel)) {
				toAdd = this.scrollPanel;
			}
		} else {
			if (!containsComponent(this, this.noBookmarksLabel)) {
				toAdd = this.noBookmarksLabel;
			}
		}

		// Update the ui if needed.
		if (toAdd != null) {
			// removeAll drops whichever component was shown before, keeping exactly one child.
			removeAll();
			add(toAdd, BorderLayout.CENTER);
			revalidate();
			repaint();
		}
	}

	/**
	 * Update the ui.
	 */
	private void refreshPanels() {
		// Both panels are revalidated because row sizes change inside rowsPanel while the scroll
		// panel's viewport must pick up the new extent.
		this.rowsPanel.revalidate();
		this.rowsPanel.repaint();
		this.scrollPanel.revalidate();
		this.scrollPanel.repaint();
	}

	/**
	 * Update the row position on deletion.
	 */
	private void updateRowPositions() {
		// After a removal the remaining rows are renumbered against the new count; deleting the
		// middle of three gives (0,2) and (1,2).
		int rowCount = this.rowsPanel.getComponentCount();
		for (int index = 0; index < rowCount; index++) {
			Component component = this.rowsPanel.getComponent(index);
			if (component != null && component instanceof BookmarkAndNoteListRow) {
				BookmarkAndNoteListRow row = (BookmarkAndNoteListRow) component;
				row.setRowPosition(index, this.rowsPanel.getComponentCount());
			}
		}
	}

	/**
	 * Update layout of a changed row.
	 * 
	 * @param row
	 *            Changed row instance.
	 */
	public void onRowUpdated(final BookmarkAndNoteListRow row) {

		// Update the row size.
		row.updatePreferredSize();

		// Refresh the panels.
		refreshPanels();
	}

	/**
	 * Update layout and contents of row on delete.
	 * 
	 * @param row
	 *            Deleted row instance.
	 */
	public void onRowDeleted(final BookmarkAndNoteListRow row) {

		// The bookmark is captured before removal because the worker thread needs it after the row
		// has left the panel.
		final AudibleBookmark bookmark = row.getBookmark();

		// Remove the row
		this.rowsPanel.remove(row);

		// Update the content
		updateContent();

		// Update the panels
		refreshPanels();

		// Update the row positions.
		updateRowPositions();

		// Remove the bookmark on a worker thread
		Runnable runnable = new Runnable() {

			// The row is already gone from the UI at this point, so the view does not wait on this
			// call or reflect whether it succeeds.
			@Override
			public void run() {
				getBookmarksController().removeBookmark(bookmark);
			}

		};
		// The controller removal runs on a pooled thread so the caller is not held up by it.
		ThreadPool.getInstance().execute(runnable, "deleteBookmark-Thread");
	}

	/**
	 * Get the view height.
	 */
	private int getViewHeight() {
		// One page is taken to be the view's full current height.
		return getHeight();
	}

	/**
	 * Move to the previous page of screen.
	 */
	public void previousPage() {
		// With no rows the scroll panel may still be null, so paging stops here.
		if (this.rowsPanel.getComponentCount() <= 0) {
			return;
		}

		int currentPosition = this.scrollPanel.getVerticalScrollBar()
				.getValue();
		if (currentPosition == 0) {
			return;
		}

		// Steps back one view height and floors at 0. With height 300, value 500 gives 200; values
		// 250 and 300 give 0, since 300 is not greater than 300.
		int newValue = 0;
		if (currentPosition > getViewHeight()) {
			newValue = currentPosition - getViewHeight();
		}
		this.scrollPanel.getVerticalScrollBar().setValue(newValue);
	}

	/**
	 * Move to the next page of screen.
	 */
	public void nextPage() {
		if (this.rowsPanel.getComponentCount() <= 0) {
			return;
		}
		int currentPosition = this.scrollPanel.getVerticalScrollBar()
				.getValue();
		int maxLength = this.scrollPanel.getVerticalScrollBar().getMaximum();
		if (currentPosition == maxLength) {
			return;
		}

		// Steps forward one view height when that stays below the maximum, otherwise jumps to
		// maximum minus 1. With height 300 and maximum 1000, value 0 gives 300 and value 800 gives
		// 999.
		int newValue = maxLength - 1;
		if (currentPosition + getViewHeight() < maxLength) {
			newValue = currentPosition + getViewHeight();
		}
		this.scrollPanel.getVerticalScrollBar().setValue(newValue);
	}

	/**
	 * Create a panel widget data.
	 */
	private PanelWidgetData createPanelWidgetData() {
		return new PanelWidgetData(this, "view-metadata", this.title);
	}

	/**
	 * Pushed by the controller: the list replaces the current rows instead of being appended.
	 */
	@Override
	public void bookmarksLoaded(List<AudibleBookmark> bookmarks) {
		this.rowsPanel.removeAll();
		addBookmarkRows(bookmarks);
	}

	@Override
	public List getWidgetNames() {
		// Two rows give [view name, Main.0, Overflow.0, Main.1, Overflow.1]; an empty list gives
		// [view name, NoBookmarks].
		List list = new ArrayList();
		list.add(VIEW_WIDGET_NAME);
		int rowCount = this.rowsPanel.getComponentCount();
		if (rowCount > 0) {
			for (int index = 0; index < rowCount; index++) {
				// Main
				list.add("Main." + index);
				// Overflow
				list.add("Overflow." + index);
			}

		} else {
			// No bookmarks widget name..
			list.add(NO_BOOKMARKS_WIDGET_NAME);
		}
		return list;
	}

	public UIWidgetData getWidgetInfo(String viewportWidgetName) {
		UIWidgetData widgetdata = null;
		// Fixed names match case-insensitively; any other name is split on '.', the part after the
		// dot is parsed as a row index, and the part before it is passed to that row.
		if (VIEW_WIDGET_NAME.equalsIgnoreCase(viewportWidgetName)) {
			widgetdata = createPanelWidgetData();
		} else if (NO_BOOKMARKS_WIDGET_NAME.equalsIgnoreCase(viewportWidgetName)) {
			widgetdata = UITestabilityUtils.getDefaultUIWidget(
					this.noBookmarksLabel, viewportWidgetName,
					this.noBookmarksLabel.getText(), null);
		} else {
			try {
				String[] splitString = StringUtil.split(viewportWidgetName, '.');
				int position = Integer.parseInt(splitString[1]);
				BookmarkAndNoteListRow row = (BookmarkAndNoteListRow) this.rowsPanel
						.getComponent(position);
				widgetdata = row.getWidgetInfo(splitString[0]);
			} catch (NumberFormatException exception) {
				LOG.log(numberFormatLogMessage,
						new String[] { viewportWidgetName }, "getWidgetInfo",
						exception);
				// A non-numeric index such as "Main.x" is logged and reported, and the method
				// returns null.
				BookletMetrics.reportWidgetIndexInvalid(getBooklet().getAsin(), viewportWidgetName);
			} catch (Exception exception) {
				LOG.log(exceptionLogMessage, new String[] { viewportWidgetName },
						"getWidgetInfo", exception);
				// Other failures, such as an index past the last row, are logged and reported
				// under a separate metric, and the method also returns null.
				BookletMetrics.reportWidgetLookupError(getBooklet().getAsin(), viewportWidgetName);
			}
		}
		return widgetdata;
	}

	public boolean shouldEnumerateChildren() {
		return true;
	}

	@Override
	public AccessibleWidgetData getAccessibilityWidgetInfo(
			String viewportWidgetName) {
		AccessibleWidgetData accessibledata = null;
		// A name that getWidgetInfo cannot resolve yields null here, so the row branch below runs
		// only for indices the first lookup accepted.
		UIWidgetData widgetData = getWidgetInfo(viewportWidgetName);
		if (widgetData == null) {
			return null;
		}
		if (VIEW_WIDGET_NAME.equalsIgnoreCase(viewportWidgetName)) {
			// PanelWidgetData serves as both the widget data and the accessibility data for the
			// view itself.
			accessibledata = createPanelWidgetData();
		} else if (NO_BOOKMARKS_WIDGET_NAME.equalsIgnoreCase(viewportWidgetName)) {
			accessibledata = UITestabilityUtils.getDefaultAccessibleWidget(
					widgetData, null,
					AccessibleUtils.getAccessData(this.noBookmarksLabel));
		} else {
			try {
				// The name is parsed a second time; the first lookup checked it but kept none of
				// the parts.
				String[] splitString = StringUtil.split(viewportWidgetName, '.');
				int position = Integer.parseInt(splitString[1]);
				BookmarkAndNoteListRow row = (BookmarkAndNoteListRow) this.rowsPanel
						.getComponent(position);
				accessibledata = row.getAccessibilityWidgetInfo(splitString[0]);
			} catch (NumberFormatException exception) {
				LOG.log(numberFormatLogMessage,
						new String[] { viewportWidgetName },
						"getAccessibilityWidgetInfo", exception);
				BookletMetrics.reportWidgetIndexInvalid(getBooklet().getAsin(), viewportWidgetName);
			} catch (Exception exception) {
				LOG.log(exceptionLogMessage, new String[] { viewportWidgetName },
						"getAccessibilityWidgetInfo", exception);
				BookletMetrics.reportWidgetLookupError(getBooklet().getAsin(), viewportWidgetName);
			}
		}
		return accessibledata;
	}

}

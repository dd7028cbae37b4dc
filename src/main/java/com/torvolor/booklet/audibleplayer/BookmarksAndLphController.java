package com.torvolor.booklet.audibleplayer;

import com.amazon.agui.swing.ConfirmationDialog;
import com.amazon.audible.sdk.annotations.AudibleAnnotationsManager;
import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.metrics.BookletMetrics;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.domain.NotificationListener;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.text.StringUtil;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.agui.util.AccessibleUtils;
import com.amazon.kindle.audibleplayer.dialogs.ChaptersDialog;
import com.amazon.kindle.audibleplayer.gui.ChapterListRow;
import com.amazon.kindle.device.BluetoothSwitchOffException;
import com.amazon.kindle.device.CommunicationException;
import com.amazon.kindle.device.NoConnectionException;
import com.amazon.kindle.media.AudioException;
import com.amazon.kindle.restricted.runtime.Framework;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Controller for managing bookmarks and LPH.
 * 
 */
public class BookmarksAndLphController implements NotificationListener
{
    /** Logger */
    private static final Log LOG = Log.getLogger(BookmarksAndLphController.class.getName());

    /**
     * Field names for the structured bookmark log; logBookmarkError fills them in this order:
     * method, ASIN, bookmark position.
     */
    private static final LogMessage annotationLogMessage = new LogMessage("AnnotationManager", new String[] {"method", "asin", "bookmark_pos"});
    
    /**
     * parent booklet
     */
    private final AudibleBooklet booklet;
    /**
     * Keeps register and unregister to one call each; unregisterNotificationListener returns early
     * while this is false.
     */
    private boolean registered;

    /**
     * Listeners for when bookmarks getting reloaded from server.
     */
    private final List<LoadBookmarksListener> listeners = new ArrayList<LoadBookmarksListener>();
    /**
     * cache added bookmarks for this book
     */
    private List<AudibleBookmark> bookmarks;
    /**
     * Guards every read and write of the bookmarks field, and also serializes the background calls
     * to annotationsManager with cache access.
     */
    private final Object bookmarksLock = new Object();
    private final AudibleAnnotationsManager annotationsManager;
    private final AudibleAnnotationsRepository annotationsRepository;
    /**
     * to know when play position update is in progress
     */
    private final AtomicBoolean promptShowing = new AtomicBoolean(false);
    /**
     * Start position resolved at book open, read when the LPH prompt is skipped; starts at 0, and
     * resetLphPosition sets it to -1.
     */
    private final AtomicLong pendingLphPosition = new AtomicLong(0);

    /**
     * Constructor.
     * @param booklet parent
     * @param audibleAnnotationsManager bookmarks SDK object
     * @param audibleAnnotationsRepository bookmarks SDK object
     */
    public BookmarksAndLphController(final AudibleBooklet booklet,
            final AudibleAnnotationsManager audibleAnnotationsManager,
            final AudibleAnnotationsRepository audibleAnnotationsRepository)
    {
        // All three collaborators are used right away by the calls below, so null is rejected
        // before any field is set.
        if (null == booklet)
        {
            throw new IllegalArgumentException("booklet cannot be null");
        }
        if (null == audibleAnnotationsManager)
        {
            throw new IllegalArgumentException("audibleAnnotationsManager cannot be null");
        }
        if (null == audibleAnnotationsRepository)
        {
            throw new IllegalArgumentException("audibleAnnotationsRepository cannot be null");
        }
        this.booklet = booklet;
        this.annotationsManager = audibleAnnotationsManager;
        this.annotationsRepository = audibleAnnotationsRepository;
        // The cache is filled on the constructing thread before the listener is registered, so
        // events handled later find the bookmarks field non-null.
        fetchBookmarks();
        // True means the book is being opened: the local position is resolved and the prompt may
        // be skipped.
        checkLphAndStartPlaying(true);
        registerNotificationListener();
    }

    /**
     * Unregister for Audible Remote notifications
     */
    public void unregisterNotificationListener()
    {
        // Unregistering twice is a no-op. If the service is missing this throws and the flag stays
        // true.
        if (!registered)
        {
            return;
        }
        AudibleNotificationService notificationService = (AudibleNotificationService) Framework
        .getService(AudibleNotificationService.class);
        if (notificationService == null)
        {
            LOG.error("AudibleNotificationService not registered");
            throw new RuntimeException("AudibleNotificationService not registered");
        }
        // Must list the same event types that registerNotificationListener registered.
        notificationService.unsubscribe(this, new EventType[] {EventType.REMOTE_LPH_AVAILABLE, EventType.BOOKMARKS_UPDATED});
        registered = false;
    }

    /**
     * Adds a load bookmarks listener. Does nothing if the listener is already added.
     *
     * @param listener the listener to add
     */
    public void addLoadBookmarksListener(final LoadBookmarksListener listener)
    {
        synchronized (listeners)
        {
            // Duplicates are judged by equals, so one listener is never notified twice.
            if (!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes a load bookmarks listener. Does nothing if the listener isn't registered.
     *
     * @param listener the listener to remove
     */
    public void removeLoadBookmarksListener(final LoadBookmarksListener listener)
    {
        synchronized (listeners)
        {
            if (listeners.contains(listener))
            {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Reload bookmarks from server.
     */
    public void reloadBookmarks()
    {
        // Forwards a fresh load to every registered listener; delivery happens on the UI thread
        // via loadBookmarks.
        loadBookmarks(new LoadBookmarksListener()
        {
            @Override
            public void bookmarksLoaded(List<AudibleBookmark> bookmarks)
            {
                notifyBookmarksLoaded(bookmarks);
            }
        }, true);
    }

    @Override
    public void onEvent(final NotificationEvent event)
    {
        // Events for other books are ignored. Both branches start background work, so the metric
        // is logged before that work finishes.
        if (event.getEventType() == EventType.BOOKMARKS_UPDATED)
        {
            if (!isEventForThisBook(event))
            {
                return;
            }
            LOG.info("onEvent: EventType.BOOKMARKS_UPDATED");
            reloadBookmarks();
            // log bookmarks updated event
            BookletMetrics.logBookmarksUpdated(booklet.getAsin());
        }
        else if (event.getEventType() == EventType.REMOTE_LPH_AVAILABLE)
        {
            if (!isEventForThisBook(event))
            {
                return;
            }
            LOG.info("onEvent: EventType.REMOTE_LPH_AVAILABLE");
            checkLphAndStartPlaying(false);
            // log lph received event
            BookletMetrics.logLphReceived(booklet.getAsin());
        }
    }

    /**
     * Loads bookmarks from the server for the book.
     *
     * @param listener the load bookmarks listener
     * @param isReload true if reloading bookmarks that have already been loaded
     */
    public void loadBookmarks(final LoadBookmarksListener listener, final boolean isReload)
    {
        // return cached bookmarks unless reloading
        synchronized (bookmarksLock)
        {
            // The cached path calls the listener at once on the caller's thread while
            // bookmarksLock is held. The reload path calls it later via invokeLater.
            if (bookmarks != null)
            {
                if (!isReload)
                {
                    // The synchronized wrapper is a view backed by the cached list, not a copy,
                    // and it locks on itself rather than on bookmarksLock.
                    listener.bookmarksLoaded(Collections.synchronizedList(bookmarks));
                    return;
                }
                else
                {
                    // clear the list and re-fetch
                    bookmarks.clear();
                }
            }
        }
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run()
            {
                fetchBookmarks();
                final List<AudibleBookmark> bookmarksToReturn;
                synchronized (bookmarksLock)
                {
                    if (bookmarks != null)
                    {
                        bookmarksToReturn = Collections.synchronizedList(bookmarks);
                    }
                    else
                    {
                        bookmarksToReturn = null;
                    }
                }
                
                // run on UI thread to avoid any threading issues in subclasses of the listener.
                SwingUtilities.invokeLater( new Runnable() {
                    public void run()
                    {
                        listener.bookmarksLoaded(bookmarksToReturn);
                    }
                });
            }
        }, "getBookmarks-Thread");
    }

    /**
     * @param playPos1 first play position in millis.
     * @param playPos2 second play position in millis.
     * @return true if playPos1 and playPos2 are numerically equal when converted to seconds.
     */
    public static boolean isSameSecond(final long playPos1, final long playPos2)
    {
        // Integer division buckets positions by whole second. For example, 1000 and 1999 ms both
        // give 1 and count as the same, but 999 and 1000 ms give 0 and 1 and differ. Negative
        // values down to -999 share bucket 0.
        final long sec1 = playPos1 / 1000L;
        final long sec2 = playPos2 / 1000L;
        return sec1 == sec2;
    }

    /**
     * Creates a bookmark at the given position.
     * @param pos play position in millis
     *
     * @return newly created bookmark
     * @throws BookmarkAlreadyExistsException if a bookmark with position in the same whole second as the given pos
     * already exists.
     */
    public AudibleBookmark addBookmark(final long pos) throws BookmarkAlreadyExistsException
    {
        // A bookmark added from here has no note.
        return createBookmark(pos, null);
    }

    /**
     * Removes a bookmark from the server for the book.
     *
     * @param bookmark the bookmark to remove
     */
    public void removeBookmark(final AudibleBookmark bookmark)
    {
        // The cache is updated synchronously so the UI sees the removal at once. remove uses
        // equals and does nothing if the bookmark is absent.
        synchronized (bookmarksLock)
        {
            if (bookmarks == null)
            {
                fetchBookmarks();
            }
            bookmarks.remove(bookmark);
        }
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    synchronized (bookmarksLock)
                    {
                        // Holding the lock keeps this server call from overlapping other
                        // annotation calls and cache changes.
                        annotationsManager.deleteBookmark(bookmark, true);
                    }
                }
                catch(final Exception e)
                {
                    // A failed delete is only logged; the bookmark stays removed from the cache.
                    logBookmarkError("AudibleAnnotationsManager.deleteBookmark", bookmark, e);
                }
            }
        }, "deleteBookmark-Thread");
        sortBookmarks();
    }

    /**
     * Sets the note associated with the given bookmark and saves it.
     *
     * @param bookmark the bookmark
     * @param note the note
     */
    public void setBookmarkNote(final AudibleBookmark bookmark, final String note)
    {
        // The note changes on the object even when saveBookmark skips persisting because bookmarks
        // were never loaded.
        bookmark.setNote(note);
        saveBookmark(bookmark);
    }

    /**
     * Notifies load bookmarks listeners with the loaded bookmarks.
     *
     * @param loadedBookmarks the bookmarks that have been loaded
     */
    private void notifyBookmarksLoaded(final List<AudibleBookmark> loadedBookmarks)
    {
        // A listener must not add or remove listeners from inside its callback. This thread
        // already holds the lock, so such a change would alter the list during iteration.
        synchronized (listeners)
        {
            for (LoadBookmarksListener listener : listeners)
            {
                listener.bookmarksLoaded(loadedBookmarks);
            }
        }
    }
    
    /**
     * Remove remote lph.
     */
    private void removeRemoteLph()
    {
        try
        {
            // Errors are logged, not rethrown, so the prompt flow that calls this keeps going.
            annotationsRepository.removeLph(booklet.getAsin(), AnnotationType.REMOTE_LPH);
        }
        catch (Exception e)
        {
            LOG.error("removeRemoteLph: asin - " + booklet.getAsin(), e);
        }
    }

    /**
     * Show prompt asking user what to do with two LPH's present
     * 
     * @param localLph local lph
     * @param wasPlaying true if book was in playing state when onLphUpdated was received.
     * @param playPosPrompt message to display on lph prompt
     * @param playPosPromptA11y message to display on lph prompt, if a11y mode is enabled.
     * @param remoteLph remote lph
     */
    private void showLphPrompt(final boolean initLph, final AudibleLPH localLph, 
            final boolean wasPlaying, final String playPosPrompt, final String playPosPromptA11y,
            final AudibleLPH remoteLph)
    {
        // The dialog runs on the UI thread. The chosen action is handed back to the thread pool so
        // player and repository calls stay off the UI thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                if (initLph)
                {
                    // In case we see the prompt when close / open the book
                    BookletMetrics.logLphPromptOnOpen(booklet.getAsin());
                }
                else 
                {
                	BookletMetrics.logLphPromptOnUpdate(booklet.getAsin());
                }
                // do not show the prompt, if the intent is just to check if LPH exists, 
                // and play from there.
                boolean showPromptDialog = true;
                int userSelection;
                // local cancel button label
                final String cancelBtn;
                // local ok button label
                final String okBtn;
                // When the book is opened with no usable local position (no local LPH, or a start
                // position of 0 or less), the OK action runs silently. It then seeks to
                // getLph instead of the remote LPH.
                if (initLph && (localLph == null || localLph.getStartPosition() <= 0))
                {
                    // select the ok option without showing the dialog
                    userSelection = 1;
                    showPromptDialog = false;
                }
                else
                {
                    LOG.info("Show lph prompt");
                    // Use the kindle resource bundle
                    ResourceBundle rsBundle = ResourceBundle.getBundle("com.amazon.kindle.control.resources.UtilResources");
                    cancelBtn = rsBundle.getString("cancel.button.label");
                    okBtn = rsBundle.getString("ok.button.label");
                    final ConfirmationDialog confDialog = new ConfirmationDialog(booklet.getName());
                    if (confDialog.getContentPane() != null && confDialog.getContentPane().getComponent(0) != null
                            && confDialog.getContentPane().getComponent(0) instanceof JLabel)
                    {
                        JLabel label = (JLabel)confDialog.getContentPane().getComponent(0);
                        AccessibleUtils.addAccessDataEntry(label, "aria-role", "label");
                        AccessibleUtils.addAccessDataEntry(label, "aria-label", playPosPromptA11y);
                    }
                    // Create an array containing the valid selections.
                    final String [] options = {cancelBtn,okBtn};

                    userSelection = ConfirmationDialog.showDialog2(confDialog, playPosPrompt,
                            booklet.getResourceBundle().getString("lph.playpositionupdate.title"), 
                            options, false);
                }
                final boolean bShowPromptDialog = showPromptDialog;
                final int userSel = userSelection;
                ThreadPool.getInstance().execute(new Runnable() {
                    public void run()
                    {
                        if (userSel == 1)
                        {
                            AudibleLPH storedRemoteLph = annotationsRepository.getLph(
                                    booklet.getAsin(), AnnotationType.REMOTE_LPH);
                            // The stored remote LPH is re-read because it may have changed while
                            // the dialog was open. The captured one is used only if none is stored
                            // now.
                            final long lphPos = (storedRemoteLph == null) ? remoteLph.getStartPosition() : 
                                    storedRemoteLph.getStartPosition();
                            long seekPos = lphPos;
                            if (!bShowPromptDialog)
                            {
                                // On the silent path the seek target is the pending position,
                                // which is 0 before any resolve and -1 after a reset.
                                seekPos = getLph();
                            }
                            // if this position is not yet downloaded, do not remove LPH
                            long maxPosMillis = booklet.getAudioPlayer().getBufferInfo().getMaxBufferedMillis();
                            // A seek happens only if seekPos plus the tolerance lies within the
                            // buffered range. Otherwise the remote LPH is kept for a later
                            // attempt, and nothing is shown on the silent path.
                            if (seekPos + ChaptersDialog.CHAPTER_TOLERANCE_MILLIS > maxPosMillis )
                            {
                                if (bShowPromptDialog)
                                {
                                    LOG.warning("showLphPromptOnUiThread: position " + seekPos + 
                                            " is not yet downloaded. Max buffered time - " + maxPosMillis);
                                    BookletMetrics.logLphNotYetAvailable(booklet.getAsin());
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            ConfirmationDialog.showDialog(booklet.getName(), 
                                                    booklet.getResourceBundle().getString("lph.playposition.not.yet.available.message"), 
                                                    booklet.getResourceBundle().getString("lph.playpositionupdate.title"), 
                                                    0);
                                        }
                                    });
                                }
                                // The flag is cleared on this early exit too, or no later LPH
                                // event could ever prompt; playback is not started on this path.
                                promptShowing.set(false);
                                return;
                            }
                            removeRemoteLph();
                            try
                            {
                                if (initLph)
                                {
                                    LOG.info("showLphPromptOnUiThread: seeking to initial position " + seekPos); 
                                }
                            // The cast to int wraps positions beyond Integer.MAX_VALUE
                            // milliseconds, about 24.8 days.
                            booklet.getAudioPlayer().seek((int)seekPos, wasPlaying, true, true);
                            }
                            catch (IndexOutOfBoundsException e)
                            {
                                LOG.error("onLphUpdated: exception in seek. posLph - " + lphPos, e);
                            }
                            catch (AudioException e)
                            {
                                LOG.error("onLphUpdated: exception in seek. posLph - " + lphPos, e);
                            }
                            catch (NoConnectionException e)
                            {
                                LOG.warning("onLphUpdated: not connected to BT");
                            }
                            catch (BluetoothSwitchOffException e)
                            {
                                LOG.warning("onLphUpdated: not connected to BT");
                            }
                            catch (CommunicationException e) {
                              LOG.warning("onLphUpdated: not connected to BT");
                            }
                            // log lphOK event
                            BookletMetrics.logLphOk(booklet.getAsin());
                        }
                        else
                        {
                            // The remote LPH is discarded on cancel as well, so the same position
                            // does not prompt again.
                            removeRemoteLph();
                            BookletMetrics.logLphCancel(booklet.getAsin());
                            if (wasPlaying)
                            {
                                // resume play
                                try
                                {
                                booklet.getAudioPlayer().play();
                                }
                                catch (AudioException e)
                                {
                                    LOG.error("onLphUpdated: cancel lph prompt. resuming play.", e);
                                }
                                catch (NoConnectionException e)
                                {
                                    LOG.warning("onLphUpdated: cancel lph prompt. resuming play. not connected to BT");
                                }
                                catch (BluetoothSwitchOffException e)
                                {
                                    LOG.warning("onLphUpdated: cancel lph prompt. resuming play. not connected to BT");
                                }
                                catch (CommunicationException e) {
                                  LOG.warning("onLphUpdated: cancel lph prompt. resuming play. not connected to BT");
                                }
                            }
                        }
                        // If nothing was playing before the prompt, playback starts after either
                        // choice.
                        if (!wasPlaying)
                        {
                            try
                            {
                                booklet.startPlayIfNeeded();
                            }
                            catch (AudioException e)
                            {
                                LOG.error("onLphUpdated", e);
                            }
                            catch (NoConnectionException e)
                            {
                                LOG.warning("onLphUpdated: not connected to BT");
                            }
                            catch (BluetoothSwitchOffException e)
                            {
                                LOG.warning("onLphUpdated: not connected to BT");
                            }
                            catch (CommunicationException e) {
                              LOG.warning("onLphUpdated: not connected to BT");
                            }
                        }
                        // Cleared only after the chosen action has run, so no second prompt can
                        // overlap the player work.
                        promptShowing.set(false);
                    }
                }, "showLphPromptOnUiThread");
            }
        });
    }

    private void updatePendingLphPosition(AudibleLPH remoteLph)
    {
        AudibleLPH localLph = annotationsRepository.getLph(
                booklet.getAsin(), AnnotationType.LOCAL_LPH);
        final long newPosition = AudibleSdkUtil.resolveLphPosition(booklet.getAsin(),
                localLph, remoteLph);
        // Stored for the silent start path of showLphPrompt, which reads it through
        // getLph.
        pendingLphPosition.set(newPosition);
    }

    public long getLph() {
        return pendingLphPosition.get();
    }

    public void resetLphPosition() {
        pendingLphPosition.set(-1);
    }

    public void refreshLph() {
        updatePendingLphPosition(annotationsRepository.getLph(booklet.getAsin(), AnnotationType.REMOTE_LPH));
    }

    /**
     * Check LPH and start play picking the resume position based on LPH.
     * Display a prompt if necessary. If LPH exists and close to current streaming
     * position, update will not happen.
     * @param initLph Whether to initialize the LPH or not.
     */
    private void checkLphAndStartPlaying(final boolean initLph)
    {
        // Runs on the pool because it reads the repository and drives the player; the constructor
        // calls this too.
        ThreadPool.getInstance().execute(new Runnable() {
            public void run()
            {
                // play position in millis
                final int playPos = booklet.getAudioPlayer().getPosition();
                // remote LPH
                AudibleLPH remoteLph = annotationsRepository.getLph(
                        booklet.getAsin(), AnnotationType.REMOTE_LPH);
                // The local position is resolved only when the book is opened, not on remote
                // updates.
                if (initLph) {
                    updatePendingLphPosition(remoteLph);
                }
                // With no remote LPH there is nothing to offer, so playback just starts.
                if (remoteLph == null)
                {
                    try
                    {
                        booklet.startPlayIfNeeded();
                    }
                    catch (AudioException e)
                    {
                        LOG.error("onLphUpdated", e);
                    }
                    catch (NoConnectionException e)
                    {
                        LOG.warning("onLphUpdated: not connected to BT");
                    }
                    catch (BluetoothSwitchOffException e)
                    {
                        LOG.warning("onLphUpdated: not connected to BT");
                    }
                    catch (CommunicationException e)
                    {
                        LOG.warning("onLphUpdated: not connected to BT");
                    }
                    return;
                }
                
                final long posLph = remoteLph.getStartPosition();

                // if lph is equal to current streaming position, continue to stream and remove LPH
                if (isSameSecond(posLph, playPos))
                {
                    annotationsRepository.removeLph(booklet.getAsin(), AnnotationType.REMOTE_LPH);
                    try
                    {
                        booklet.startPlayIfNeeded();
                    }
                    catch (AudioException e)
                    {
                        LOG.error("onLphUpdated", e);
                    }
                    catch (NoConnectionException e)
                    {
                        LOG.warning("onLphUpdated: not connected to BT");
                    }
                    catch (BluetoothSwitchOffException e)
                    {
                        LOG.warning("onLphUpdated: not connected to BT");
                    }
                    catch (CommunicationException e)
                    {
                        LOG.warning("onLphUpdated: not connected to BT");
                    }
                    // log lphSynced event
                    BookletMetrics.logLphSynced(booklet.getAsin());
                    return;
                }

                // Only one prompt at a time. A caller that finds the flag set just starts
                // playback; the flag is cleared at the end of the prompt action.
                if (promptShowing.getAndSet(true))
                {
                    try
                    {
                        booklet.startPlayIfNeeded();
                    }
                    catch (AudioException e)
                    {
                        LOG.error("onLphUpdated.checkPlayerAndStartPlaying", e);
                    }
                    catch (NoConnectionException e)
                    {
                        LOG.error("onLphUpdated", e);
                    }
                    catch (BluetoothSwitchOffException e)
                    {
                        LOG.error("onLphUpdated", e);
                    }
                    catch (CommunicationException e)
                    {
                        LOG.error("onLphUpdated", e);
                    }
                    // prompt already on display, just return
                    return;
                }
                // Playback is paused while the user decides; wasPlaying lets the seek or resume
                // restore the previous state.
                final boolean wasPlaying = booklet.getAudioPlayer().isPlaying();
                if (wasPlaying)
                {
                    try
                    {
                    booklet.getAudioPlayer().pause();
                    }
                    catch (AudioException e)
                    {
                        LOG.error("onLphUpdated", e);
                    }
                }
                
                // Create the message to be displayed on the play position prompt.
                String deviceName = remoteLph.getDeviceName();
                // Falls back to the creation date when the last access date is missing.
                Date lastAccessDate = remoteLph.getLastAccessDate();
                if (lastAccessDate == null)
                {
                	lastAccessDate = remoteLph.getCreationDate();
                }
                final String playPosPrompt;
                final String playPosPromptA11y;
                // Without a device name the shorter message takes {0} current and {1} remote
                // position. The full message also takes {2} device name and {3} date.
                if (StringUtil.isNullOrEmpty(deviceName))
                {
                    String message = booklet.getResourceBundle().getString("lph.playpositionupdate.nosourcemessage");
                    playPosPrompt = MessageFormat.format(message, ChapterListRow.formatMillis(playPos),
                            ChapterListRow.formatMillis(posLph));
                    playPosPromptA11y = MessageFormat.format(message, 
                            AudibleSdkUtil.formatTimeForAccessibility(playPos),
                            AudibleSdkUtil.formatTimeForAccessibility(posLph));
                }
                else
                {
                    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG,
                            DateFormat.SHORT);
                    String message = booklet.getResourceBundle().getString("lph.playpositionupdate.message");
                    playPosPrompt = MessageFormat.format(message, ChapterListRow.formatMillis(playPos),
                                    ChapterListRow.formatMillis(posLph), deviceName,
                                    format.format(lastAccessDate));
                    playPosPromptA11y = MessageFormat.format(message, 
                            AudibleSdkUtil.formatTimeForAccessibility(playPos),
                            AudibleSdkUtil.formatTimeForAccessibility(posLph), deviceName,
                            format.format(lastAccessDate));
                }
                // The local LPH is read at this point and decides only whether an opening prompt
                // can be skipped.
                showLphPrompt(initLph, annotationsRepository.getLph(
                        booklet.getAsin(), AnnotationType.LOCAL_LPH), wasPlaying, 
                        playPosPrompt, playPosPromptA11y, remoteLph);
            }
        }, "onLphUpdated-Thread");
    }

    /**
     * @param event notification event
     * @return true if event book asin and book asin equal.
     */
    private boolean isEventForThisBook(final NotificationEvent event)
    {
        // A null event ASIN simply does not match.
        return booklet.getAsin().equals(event.getAsin());
    }

    /**
     * Logs information about a bookmark.
     * @param method method name - used in message format and log title 
     * @param bookmark bookmark if any around which to log the error
     * @param e exception raised
     */
    private void logBookmarkError(final String method, final AudibleBookmark bookmark,
            final Exception e)
    {
        // -1 is logged when there is no bookmark; positions are truncated to int for the log.
        final int pos = (bookmark == null) ? -1 : (int)bookmark.getStartPosition();
        LOG.log(annotationLogMessage, new String[] { method, booklet.getAsin(), Integer.toString(pos)},
                method + " raised exception. bookmark - " + bookmark, e);
    }

    /**
     * sort cached bookmarks by start position.
     */
    private void sortBookmarks()
    {
        synchronized (bookmarksLock)
        {
            if (bookmarks != null)
            {
                if (!bookmarks.isEmpty())
                {
                    // Ascending by start position; Collections.sort is stable, so bookmarks in the
                    // same millisecond keep their order.
                    Collections.sort(bookmarks, new Comparator<AudibleBookmark>() {
                        public int compare(AudibleBookmark first, AudibleBookmark second) {
                            return Long.compare(first.getStartPosition(), second.getStartPosition());
                        }
                    });
                }
            }
        }
    }

    /**
     * Saves an updated bookmark if the bookmarks have been loaded.
     *
     * @param bookmark the bookmark to save
     */
    private void saveBookmark(final AudibleBookmark bookmark)
    {
        synchronized (bookmarksLock)
        {
            // Nothing is persisted until the bookmarks have been loaded at least once.
            if (bookmarks == null)
            {
                return;
            }
        }
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    synchronized (bookmarksLock)
                    {
                        annotationsManager.updateBookmarkNote(bookmark, true);
                    }
                }
                catch(final Exception e)
                {
                    logBookmarkError("AudibleAnnotationsRepository.updateBookmarkNote", bookmark, e);
                }
            }
        }, "savebookmark-Thread");
    }

    /**
     * Creates a bookmark at position without checking the server to see if the bookmark exists.
     *
     * @param pos the position for the new bookmark
     * @param note the note for the new bookmark
     *
     * @return newly created bookmark
     * @throws BookmarkAlreadyExistsException if a bookmark with position in the same whole second as the given pos
     * already exists.
     */
    private AudibleBookmark createBookmark(final long pos, final String note)
            throws BookmarkAlreadyExistsException
    {
        final AudibleBookmark newBookmark;
        // The duplicate check and the add share one lock hold, so two callers cannot both add a
        // bookmark in the same second. The nested calls re-enter the same lock.
        synchronized (bookmarksLock)
        {
            if (bookmarks == null)
            {
                fetchBookmarks();
            }

            if (findBookmarkAt(pos) != null)
            {
                throw new BookmarkAlreadyExistsException("Bookmark already exists at thsi position", pos);
            }
            final Date now = new Date();
            // The same Date is passed twice, so both timestamps start equal.
            newBookmark = new AudibleBookmark(booklet.getAsin(), pos, note, now, now);
            bookmarks.add(newBookmark);
        }
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    synchronized (bookmarksLock)
                    {
                        annotationsManager.addBookmark(newBookmark, true);
                    }
                }
                catch(final Exception e)
                {
                    logBookmarkError("AudibleAnnotationsRepository.addBookmark", newBookmark, e);
                }
            }
        }, "addBookmark-Thread");
        // Sorting runs right after the server call is queued; that call may run before or after
        // the sort.
        sortBookmarks();
        return newBookmark;
    }

    /**
     * Register for Audible Remote notifications
     */
    private void registerNotificationListener()
    {
        // Registering twice is a no-op; if the service is missing this throws and the flag stays
        // false.
        if (registered)
        {
            return;
        }
        AudibleNotificationService notificationService = (AudibleNotificationService) Framework
        .getService(AudibleNotificationService.class);
        if (notificationService == null)
        {
            LOG.error("AudibleNotificationService not registered");
            throw new RuntimeException("AudibleNotificationService not registered");
        }
        notificationService.subscribe(this, new EventType[] {EventType.REMOTE_LPH_AVAILABLE, EventType.BOOKMARKS_UPDATED});
        registered = true;
    }

    /**
     * Returns a bookmark in the same whole second as a given position.
     *
     * @param pos the position
     * @return a bookmark if any with the same position to given position.
     */
    private AudibleBookmark findBookmarkAt(final long pos)
    {
        synchronized (bookmarksLock)
        {
            if (bookmarks == null)
            {
                fetchBookmarks();
            }

            // Linear scan that returns the first bookmark in the same whole second as pos.
            for (AudibleBookmark curr : bookmarks)
            {
                if (isSameSecond(curr.getStartPosition(), pos))
                {
                    return curr;
                }
            }
            return null;
        }
    }

    /**
     * Fetches the bookmarks from the server for the book and caches them.
     */
    private void fetchBookmarks()
    {
        synchronized (bookmarksLock)
        {
            try
            {
                // If getBookmarks throws, the assignment does not happen and the previous list is
                // kept. The nested sort re-enters bookmarksLock.
                bookmarks = annotationsRepository.getBookmarks(booklet.getAsin());
                sortBookmarks();
            }
            catch (Exception e)
            {
                LOG.error("loadBookmarks: AudibleAnnotationsRepository.getBookmarks raised exception. "
                         + "asin - " + booklet.getAsin(), e);
            }
            // After this method the bookmarks field is never null: an empty list stands in for a
            // null result or a failure on the first fetch.
            if (bookmarks == null)
            {
                bookmarks = new ArrayList<AudibleBookmark>();
            }
        }
    }

    /**
     * Listener for receiving notifications regarding the loading of Bookmarks.
     */
    public interface LoadBookmarksListener
    {
        /**
         * Called when bookmarks have finished loading for a book.
         *
         * @param bookmarks the loaded bookmarks; null if bookmarks couldn't be loaded.
         */
        void bookmarksLoaded(List<AudibleBookmark> bookmarks);
    }
}

/*
 * Shows the book's chapters as a selectable list, enables only the chapters that the buffered or
 * downloaded audio has reached, and seeks playback when a row is chosen. populateList reads player
 * and metadata values on a pool thread, then builds the rows on the Swing thread. After that the
 * dialog listens to the audio player for chapter changes and, when page numbers are not hidden, to
 * progressive download notifications. Download events widen the enabled range through onEvent,
 * player callbacks move the selection or close the dialog, and closeDialog removes both listeners.
 * The rows list, lastEnabledIndex and closed are shared between these paths.
 */
package com.amazon.kindle.audibleplayer.dialogs;

import com.amazon.audible.sdk.audiblefile.AudibleFileMetadata;
import com.amazon.audible.sdk.audiblefile.Chapter;
import com.amazon.audible.sdk.metrics.BookletMetrics;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.domain.NotificationListener;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.audible.sdk.player.AudiblePlaybackState;
import com.amazon.audible.sdk.player.PlayerListener;
import com.amazon.audible.sdk.todo.handler.ProgressiveFileDownloadEvent;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.agui.util.AccessibleWidgetData;
import com.amazon.kindle.agui.util.UIWidgetData;
import com.amazon.kindle.audibleplayer.gui.ChapterListRow;
import com.amazon.kindle.device.BluetoothSwitchOffException;
import com.amazon.kindle.device.CommunicationException;
import com.amazon.kindle.device.NoConnectionException;
import com.amazon.kindle.media.AudioException;
import com.torvolor.booklet.audibleplayer.AudibleBooklet;
import com.torvolor.booklet.audibleplayer.EnablePlayerUIUpdate;
import com.torvolor.booklet.audibleplayer.PlayerDisplayController;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This is a class to hold chapter dialog
 *
 */
public class ChaptersDialog extends ListDialog implements NotificationListener, PlayerListener {

    private static final Log LOG = Log.getLogger(ChaptersDialog.class.getName());

    // When checking if a chapter is available, allow a little slop
    public static final int CHAPTER_TOLERANCE_MILLIS = (int) TimeUnit.SECONDS.toMillis(1);

    /**
     * Log template for a chapter index that falls outside the row list; its two arguments are the
     * index and the current row count.
     */
    private static final LogMessage INVALID_INDEX_MESSAGE = new LogMessage("InvalidChapterIndex", new String[] {"index","chapters_count"});
    /*
     * Notification service for progressive download events
     */
    private AudibleNotificationService notificationService;

    /*
     * Highest value chapter that is enabled or downloaded (i.e, clickable)
     */
    private int lastEnabledIndex;

    /*
     * Set by closeDialog, so a list task that runs after the close registers no listeners
     */
    private volatile boolean closed;

    private static final String BUTTON_LABEL_KEY = "chapters.button.label";

    private static final String KEY_WINDOWID = "ChaptersDialog";

    /**
     * Holds one row per chapter in chapter order, so a chapter index is also a row index. Only
     * populateList fills it, and it stays empty until that method's Swing task runs.
     */
    private final ArrayList<ChapterListRow> rows = new ArrayList<ChapterListRow>();

    /**
     * Constructor
     *
     * @param controller
     *            {@link PlayerDisplayController}
     * @param uiUpdater
     *            {@link EnablePlayerUIUpdate}
     */
    public ChaptersDialog(PlayerDisplayController controller, EnablePlayerUIUpdate uiUpdater) {
        // Passing false for reselection means that tapping the chapter already selected still runs
        // processSelection and seeks to its start again.
        super(controller, uiUpdater, KEY_WINDOWID, BUTTON_LABEL_KEY,
                ((AudibleBooklet) controller.getBooklet()).getResourceBundle().getString("chapters.button.text"),
                false);
    }

    /**
     * Fills the panel with one row per chapter
     *
     * @param panel
     *            panel to add the rows to
     * @param onFinished
     *            run on the UI thread once the rows are added
     */
    @Override
    protected void populateList(final JPanel panel, final Runnable onFinished) {
        // Player and metadata reads happen on a pool thread, away from the Swing thread; the Swing
        // task below uses only the values captured here.
        ThreadPool.getInstance().execute(() -> {
                final ResourceBundle resourceBundle = getBooklet().getResourceBundle();
                final Chapter[] chapters = getBooklet().getFileMetadata().getChapters();
                final long bufferedPosition = getBooklet().getBufferedDuration();
                final int chapterIndex = getBooklet().getAudioPlayer().getChapterIndex();
                final boolean bHidePageNumbers = getBooklet().getFileMetadata().isHidePageNumbers();
                SwingUtilities.invokeLater(() -> {
                        // The dialog may have been closed while the pool task ran. Returning here
                        // keeps a closed dialog from adding rows and from registering listeners
                        // that closeDialog has already removed.
                        if (closed) {
                            return;
                        }
                        // Reset so that the loop leaves the highest enabled index here, or 0 when
                        // no chapter is enabled yet.
                        lastEnabledIndex = 0;
                        for (int i = 0; i < chapters.length; i++) {
                            final Chapter chapter = chapters[i];
                            // Chapter numbers in titles are 1-based, so index 0 is shown as
                            // chapter 1.
                            final String title = MessageFormat.format(resourceBundle
                                    .getString("chapter.text.format"), (i + 1));
                            // A chapter counts as available only when its offset plus one second
                            // lies strictly before the buffered position. With offset 60000, a
                            // buffered position of 61500 enables it, but 61000 does not.
                            final boolean bEnabled = (chapter.getOffset() + CHAPTER_TOLERANCE_MILLIS) < bufferedPosition;
                            if (bEnabled) {
                                lastEnabledIndex = i;
                            }
                            ChapterListRow row;
                            row = new ChapterListRow(playerController, ChaptersDialog.this,
                                    title, chapter.getDuration(), i, bEnabled);
                            // The chapter now playing becomes the selected row, and scrollToRow
                            // later depends on that row to know the row height.
                            if (i == chapterIndex) {
                                selectRow(row);
                            }
                            // make sure everything is set
                            row.initialize();
                            panel.add(row);
                            rows.add(row);
                        }
                        // register to chapter changes ...
                        getBooklet().getAudioPlayer().addListener(ChaptersDialog.this);

                        // Download notifications are subscribed only when page numbers are not
                        // hidden. Otherwise notificationService stays null, and registerListener
                        // and unregisterListener return at once.
                        if (!bHidePageNumbers) {
                            notificationService = (AudibleNotificationService) getBooklet().getBookletContext()
                                    .getService(AudibleNotificationService.class);
                            registerListener();
                        }
                        // Posted as a separate Swing task so the scroll runs after onFinished
                        // below has placed the scroll panel in the content pane.
                        SwingUtilities.invokeLater(() -> {
                            scrollToRow(chapterIndex);
                        });
                        // Lays out the content and lets the base class finish posting the dialog,
                        // now that every row exists.
                        onFinished.run();
                    });
                }, "ChaptersDialog.populateList");
    }

    /**
     * Seeks the currently playing file to the selected chapter.
     *
     * @param param
     *            chapter index
     */
    @Override
    protected void processSelection(Object param) {
        // The row parameter must be an Integer chapter index; any other type throws here, on the
        // calling thread, before any work is queued.
        final int chapterIndex = ((Integer)param).intValue();
        LOG.info("processSelection: chapterIndex - " + chapterIndex);
        // The work is queued through the Swing thread and then moved to a pool thread, so the
        // connection wait and the seek do not block the UI.
        SwingUtilities.invokeLater(() -> {
                ThreadPool.getInstance().execute(() -> {
                        try {
                        boolean bAcquiredBt;
                        try {
                            // Failures of ensureConnection are handled here and only skip the
                            // seek. The outer handlers get the same exception types only from
                            // later calls.
                            getBooklet().getBtService().ensureConnection(2);
                            bAcquiredBt = true;
                        } catch (CommunicationException e) {
                            LOG.error("processSelection: chapterIndex - " + chapterIndex, e);
                            bAcquiredBt = false;
                        } catch (BluetoothSwitchOffException e) {
                            LOG.error("processSelection: chapterIndex - " + chapterIndex, e);
                            bAcquiredBt = false;
                        } catch (NoConnectionException e) {
                            LOG.error("processSelection: chapterIndex - " + chapterIndex, e);
                            bAcquiredBt = false;
                        }

                        // always re-enable
                        setEnabled(true);
                        // When the connection attempt failed, the seek, the selection update and
                        // the metric are all skipped, and only the error logged above remains.
                        if (bAcquiredBt) {
                                // Seeks only while audio is playing or the booklet reports that it
                                // can play; otherwise the request is only logged.
                                if (getBooklet().getAudioPlayer().isPlaying() || getBooklet().canPlay()) {
                                    final Chapter chapter = getBooklet().getFileMetadata()
                                                                      .getChapter(chapterIndex);
                                    getBooklet().getAudioPlayer().seek(chapter.getOffset() + 1, true,
                                                              true,
                                                              true
                                                              );
                                    // Row selection is Swing state, so it is updated back on the
                                    // Swing thread once the seek call has returned.
                                    SwingUtilities.invokeLater(() -> {
                                            selectChapter(chapterIndex);
                                        });
                                    BookletMetrics.recordChapterSelected(getBooklet().getAsin());
                                } else {
                                    LOG.info("processSelection: chapterIndex - " + chapterIndex
                                            + "; getAudibleBooklet().isPlayEnabled() returned false. Not executing seek");
                                }
                        }
                        } catch (NoConnectionException e) {
                            LOG.warning("processSelection: not connected to BT", e);
                            BookletMetrics.recordChapterSelectNoConnection(getBooklet().getAsin(),chapterIndex,rows.size());
                        } catch (BluetoothSwitchOffException e) {
                            LOG.warning("processSelection: not connected to BT", e);
                            BookletMetrics.recordChapterSelectBluetoothOff(getBooklet().getAsin(),chapterIndex,rows.size());
                        } catch (CommunicationException e) {
                            LOG.warning("processSelection: not connected to BT", e);
                            BookletMetrics.recordChapterSelectCommunicationError(getBooklet().getAsin(),chapterIndex,rows.size());
                        } catch (AudioException e) {
                            LOG.log(INVALID_INDEX_MESSAGE, new String[]{Integer.toString(chapterIndex),Integer.toString(rows.size())}, "processSelection",e);
                            // Audio errors are recorded and also passed to the booklet's player
                            // error handling with their error code.
                            BookletMetrics.recordChapterSelectAudioError(getBooklet().getAsin(),chapterIndex,rows.size());
                            getBooklet().handlePlayerError(e.getErrorCode());
                        } catch (Exception e) {
                            // Any other exception is logged with the invalid-index message, the
                            // index and the row count, and recorded as a generic selection error.
                            LOG.log(INVALID_INDEX_MESSAGE, new String[]{Integer.toString(chapterIndex),Integer.toString(rows.size())}, "processSelection",e);
                            BookletMetrics.recordChapterSelectError(getBooklet().getAsin(),chapterIndex,rows.size());
                        } finally {
                            // releaseBt runs on every path, including the one where
                            // ensureConnection failed and the seek was skipped.
                            getBooklet().releaseBt();
                        }
                    }, "chapters.processSelection");
            });
    }

    private void selectChapter(final int chapterIndex) {
        // Indexes outside the built rows are logged instead of selected, for example any index
        // that arrives before populateList has added the rows.
        if ((chapterIndex >= 0) && (chapterIndex < rows.size())) {
            selectRow(rows.get(chapterIndex));
        } else {
            LOG.logMessage(INVALID_INDEX_MESSAGE, new String[]{Integer.toString(chapterIndex),Integer.toString(rows.size())},"selectChapter");
        }
    }

    /**
     * Method to register as listener for progressive download events
     */
    private void registerListener() {
        // Null when the subscription was skipped because page numbers are hidden, or after
        // unregisterListener has already run.
        if (notificationService == null) {
            return;
        }
        notificationService.subscribe(this, new EventType[] {EventType.PROGRESSIVE_DOWNLOAD});
    }

    /**
     * Method to unregister as listener for progressive download events
     */
    private void unregisterListener() {
        if (notificationService == null) {
            return;
        }
        notificationService.unsubscribe(this, new EventType[] {EventType.PROGRESSIVE_DOWNLOAD});
        // Cleared so that a second close does not unsubscribe again.
        notificationService = null;
    }

    /**
     * Unregisters event listeners
     */
    @Override
    public void closeDialog() {
        // Set first so that a populateList task still queued on the Swing thread returns without
        // adding rows or registering listeners.
        closed = true;
        unregisterListener();
        getBooklet().getAudioPlayer().removeListener(this);
        // The base class re-enables the player UI before it closes the dialog.
        super.closeDialog();
    }

    public void onSourceChanged(AudibleFileMetadata metadata) {
        // A new source makes this chapter list stale, so the dialog closes.
        closeDialog();
    }

    public void onPlayPositionChanged(int seekCompleteOffsetInMs) {
        // no-op
    }

    public void onPlayResourceInitialized(boolean isPlaying) {
        // no-op
    }

    public void onProgressChanged(int chapterIndex) {
        LOG.info("onChapterChanged(" + chapterIndex + ")");
        // The player reports chapter changes here. The matching row becomes selected, or the index
        // is logged when no row matches it.
        selectChapter(chapterIndex);
    }

    public void onPlayedThroughTheEnd(AudibleFileMetadata metadata) {
        // Playback has reached the end of the book, so the dialog closes.
        closeDialog();
    }

    public void onPlayStateChanged(AudiblePlaybackState state) {
    }

    public void onPlaybackRateChanged(float speed) {
        // no-op
    }

    public void onLphChanged(int position) {
        // no-op
    }

    public void onError(long position) {
        // no-op
    }

    public void onOutputConnecting() {
        // no-op
    }

    public void onOutputConnected() {
        // no-op
    }

    @Override
     protected int getRowCount() {
        // Zero until populateList has built the rows, so widget enumeration then lists only the
        // close button.
        return rows.size();
    }

    @Override
    protected UIWidgetData buildWidgetInfo(int index, String uiName) {
        // The index comes from a widget name that the base class parses. An index past the rows
        // throws, and the base class logs it and returns null.
        return rows.get(index).getWidgetInfo(uiName);
      }

    @Override
    protected AccessibleWidgetData buildAccessibilityWidgetInfo(int index, String uiName) {
        return rows.get(index).getAccessibilityWidgetInfo(uiName);
    }

    /**
     * Enables the chapters that the progressive download has reached
     *
     * @param event
     *            notification event
     */
    public void onEvent(NotificationEvent event) {
        // Events are ignored when the player has no source path or the event is null. Below, they
        // are also ignored when the download belongs to a different file.
        if (!StringUtils.isNullOrEmpty(getBooklet().getAudioPlayer().getSourcePath()) && event != null) {
            if (event.getEventType() == EventType.PROGRESSIVE_DOWNLOAD) {
                ProgressiveFileDownloadEvent progressEvent = (ProgressiveFileDownloadEvent) event.getPayload();
                if (!getBooklet().getAudioPlayer().getSourcePath().equals(progressEvent.getFilePath())) {
                    return;
                }
                Chapter[] chapters = getBooklet().getFileMetadata().getChapters();
                // The scan starts at the highest enabled row, so earlier rows are not revisited
                // and stay enabled. Example: with lastEnabledIndex 3 and a downloaded position
                // past chapters 3 to 5 but not 6, rows 3 to 5 are enabled, rows from 6 on are
                // disabled, and lastEnabledIndex becomes 5.
                for (int iIndex = lastEnabledIndex; iIndex < chapters.length; ++iIndex) {
                    // Applies the same strict one-second rule as populateList, but against the
                    // downloaded position carried by the event.
                    boolean bEnabled = (chapters[iIndex].getOffset() + CHAPTER_TOLERANCE_MILLIS) < progressEvent
                                                                                                               .getDownloadedPosition();
                    rows.get(iIndex).setEnabled(bEnabled);
                    if (bEnabled) {
                        lastEnabledIndex = iIndex;
                    }
                }
            }
        }
    }
}

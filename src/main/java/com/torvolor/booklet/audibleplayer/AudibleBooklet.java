/*
 * Runs the audio-title player screen. It parses the launch URI into a file path or asin plus a
 * launch intent, chooses between the player and bookmarks display controllers, and drives the
 * shared AudibleAudioPlayer service through ThreadPool worker tasks that hand UI work back to the
 * Swing thread. It listens to player callbacks and to notification events for progressive download
 * and position-synced-to-reader. These events trigger an automatic seek, complete a deferred
 * switch to the companion e-book or a deferred back navigation, and route player errors either to
 * a generic dialog or to a DRM re-activation flow. start must run before most other calls because
 * it sets filePath and launchAsin and registers listeners, and stop undoes all of that and resets
 * the player. AtomicBoolean flags keep subscriptions, dialogs and Bluetooth prompts from being
 * repeated across threads.
 */
package com.torvolor.booklet.audibleplayer;

import com.amazon.agui.swing.ConfirmationDialog;
import com.amazon.agui.swing.InputDialog;
import com.amazon.audible.platform.sdk.hushpuppy.services.cm.CompanionMappingService;
import com.amazon.audible.sdk.activation.AudibleActivationListener;
import com.amazon.audible.sdk.activation.AudibleActivationService;
import com.amazon.audible.sdk.annotations.AudibleAnnotationsManager;
import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.audiblefile.AudibleFileMetadata;
import com.amazon.audible.sdk.audiblefile.AudibleMetaException;
import com.amazon.audible.sdk.audiblefile.AudibleMetadataHelper;
import com.amazon.audible.sdk.booklet.LaunchIntent;
import com.amazon.audible.sdk.hushpuppy.domain.PositionSyncedToReaderEvent;
import com.amazon.audible.sdk.metrics.BookletMetrics;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.domain.NotificationListener;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.audible.sdk.player.AudiblePlaybackState;
import com.amazon.audible.sdk.player.PlayerListener;
import com.amazon.audible.sdk.todo.handler.ProgressiveFileDownloadEvent;
import com.amazon.audible.sdk.util.AudibleCatalogUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.log.Profiler;
import com.amazon.ebook.util.net.URIUtility;
import com.amazon.ebook.util.text.StringUtil;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.apps.util.CommunicationUtils;
import com.amazon.kindle.audibleplayer.detail.AudibleDetailViewFactory;
import com.amazon.kindle.audibleplayer.gui.ChapterListRow;
import com.amazon.kindle.booklet.BookletContext;
import com.amazon.kindle.booklet.ChromeException;
import com.amazon.kindle.booklet.ChromeHeaderBar;
import com.amazon.kindle.booklet.History;
import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.control.DCBooklet;
import com.amazon.kindle.control.DisplayController;
import com.amazon.kindle.control.action.URIActions;
import com.amazon.kindle.control.behavior.TransferClientData;
import com.amazon.kindle.control.util.ActionUtils;
import com.amazon.kindle.device.BTService;
import com.amazon.kindle.device.BluetoothConnection;
import com.amazon.kindle.device.BluetoothSwitchOffException;
import com.amazon.kindle.device.CommunicationException;
import com.amazon.kindle.device.NoConnectionException;
import com.amazon.kindle.media.AudioException;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.screenReader.ScreenReaderService;
import com.amazon.kindle.storage.StorageManagerService;
import com.amazon.kindle.swing.actions.SwitchAppAction;
import com.amazon.kindle.util.AudiblePreferences;
import com.amazon.kindle.util.lipc.LipcException;
import com.amazon.kindle.util.lipc.LipcService;
import com.amazon.kindle.util.lipc.LipcTarget;
import com.torvolor.booklet.audibleplayer.bluetooth.BluetoothEnabled;
import com.torvolor.booklet.audibleplayer.bluetooth.BluetoothEnabledListener;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

public class AudibleBooklet extends DCBooklet implements NotificationListener,
        PlayerListener, BluetoothEnabled {
    private static final Log LOG = Log.getLogger(AudibleBooklet.class.getName());
    // performance and latency monitoring for Audible booklets
    public static final Log perfLog = Log.getLogger("AudiblePerf");

    /**
     * Templates for logSensitiveMessage in loadFile. The first takes only the path (any other
     * exception), the second the path plus the exception text (AudibleMetaException), and the
     * third the path plus the player error code (AudioException).
     */
    private static final LogMessage initFilepathMessage = new LogMessage(
            "AudiblePlayerService.Init", new String[] { "filepath" });
    private static final LogMessage initFilepathMessageText = new LogMessage(
            "AudiblePlayerService.Init", new String[] { "filepath", "message" });
    private static final LogMessage initFilepathCodeMessage = new LogMessage(
            "AudiblePlayerService.Init", new String[] { "filepath", "code" });

    private static final String RESOURCE_BUNDLE_NAME = "com.amazon.kindle.audibleplayer.gui.resources.AudibleUIResources"; //$NON-NLS-1$

    /**
     * Used by getCatalogUtils when the framework cannot supply a CatalogService, just before it
     * throws.
     */
    private static final LogMessage serviceNotLoadedMessage = new LogMessage(
            "ServiceNotLoaded", new String[] { "serviceName" });

    private AudibleAudioPlayer audioPlayer;
    /**
     * Filled on the first getResourceBundle call and cached for the booklet's lifetime.
     */
    private ResourceBundle resourceBundle;
    private SwitchToReaderController switchToReaderController;
    private AudibleNotificationService notificationService;

    /**
     * Holds the insufficient-space dialog only while it is open, so that stop can close it through
     * closeDialog; it is set back to null once the dialog returns.
     */
    private ConfirmationDialog confirmationDialog;
    /**
     * Allows one DRM re-activation attempt. checkActivation clears it when it starts activating or
     * finds the file outside the library, handleDrmError then stays silent, and stop sets it back
     * to true.
     */
    private final AtomicBoolean canReactivate = new AtomicBoolean(true);

    /**
     * Makes lookupCompanionEbook run its service lookup at most once per session. loadFile also
     * reads it to decide whether initBookmarksController has already run, and stop clears it.
     */
    private final AtomicBoolean companionLookupStarted = new AtomicBoolean(
            false);

    /**
     * Keeps showInsufficientSpaceDialog from stacking a second dialog while one is still open.
     */
    private final AtomicBoolean insufficientSpaceDialogShowing = new AtomicBoolean(
            false);

    /**
     * 2000 ms; resumePlaybackAsync steps back by this much before resuming, so playback restarts
     * slightly before the point where it paused.
     */
    private final int rewindStepMillis = (int) TimeUnit.SECONDS.toMillis(2);

    /**
     * Passed to ChromeHeaderBar.startSpinner as the spinner's timeout, 10 000 ms.
     */
    private static final int SPINNER_TIMEOUT_MILLIS = 10 * 1000;
    private static final int SPINNER_FLAGS = 0;
    protected static final String spinnerOwnerId = AudibleBooklet.class.getName();

    // we use this flag to avoid redundant starts and stops of the spinner
    private boolean spinnerShowing;
    /**
     * Reset to DEFAULT by parseLaunchIntent on every start, and set to null by clearLaunchIntent
     * once the bookmarks view has been chosen, so that choice happens only once.
     */
    private LaunchIntent launchIntent = LaunchIntent.DEFAULT;
    /**
     * Comes from the "asin" query parameter, the History state, a transfer's client data, or the
     * metadata read in verifyCanPlay. start sets it back to null each time.
     */
    private String launchAsin;
    private String launchTitle;
    /**
     * Metadata snapshot for the file this booklet works with. It is null when there is no file or
     * after an open or activation failure, and callers fall back to the player's own metadata.
     */
    private AudibleFileMetadata fileMetadata;

    private StorageManagerService storageManager;
    /**
     * True while a caller that won tryAcquireBt owns the Bluetooth prompt; releaseBt clears it.
     */
    private final AtomicBoolean bluetoothBusy = new AtomicBoolean(false);
    /**
     * -1 means no session is running. start sets it to the current time or to the launch
     * "timestamp" parameter, and stop uses it for the session-time metric and then sets it back to
     * -1.
     */
    private long startTimeMillis = -1;
    /**
     * Path of the .aax file being shown. Null or empty means the booklet was launched by asin only
     * or that an open failed, and many methods branch on that case.
     */
    private String filePath;

    private TitleCatalogWatcher titleCatalogWatcher;
    /**
     * Created lazily by initBookmarksController, which is synchronized. It supplies the lph value
     * that startPlayIfNeeded, canPlay and handleDownloadEvent compare against buffered duration.
     */
    private BookmarksAndLphController bookmarksController;
    private boolean playerListenerRegistered; // so that we can register and
                                              // unregister from the audio
                                              // player

    private final AtomicBoolean ignoringDownloadEvents = new AtomicBoolean(
            false);
    /**
     * Lets handlePlayerError show one generic error dialog at a time; errors that arrive while it
     * is open are not shown.
     */
    private final AtomicBoolean errorDialogShowing = new AtomicBoolean(
            false);

    /**
     * Held by the jumpForward and jumpBack worker tasks so that only one jump runs against the
     * player at a time.
     */
    private final Object playbackLock = new Object();

    /**
     * Guarded by synchronizing on the list itself in add, remove and notify.
     */
    private final List<BluetoothEnabledListener> bluetoothListeners = new ArrayList<BluetoothEnabledListener>();
    /**
     * True between create or start and stop or destroy; exposed through isActive.
     */
    private boolean active;

    // the asin of the ebook that is companion to the currently playing audible
    // file
    private String companionEbookAsin;
    /**
     * True while a pause has been issued and the booklet is waiting for the position to reach the
     * reader before it opens the e-book or navigates back. processDeferredSwitchToReader,
     * onPlayStateChanged (on UNINITIALIZED or ERROR) and stop clear it.
     */
    private final AtomicBoolean switchToReaderDeferred = new AtomicBoolean(false);
    /**
     * Chooses what happens when the deferred switch completes: true means navigate back, false
     * means open the companion e-book.
     */
    private final AtomicBoolean navigateBackDeferred = new AtomicBoolean(false);
    /**
     * Set from the "start_play=true" query parameter. startPlayIfNeeded consumes it, and the DRM
     * recovery callback reads it to decide whether to play again.
     */
    private boolean startPlayOnLoad;
    private String referrer; // the way the booklet was launched
    /**
     * Compared with referrer ignoring case; only this referrer makes the back button wait for a
     * position sync.
     */
    private static final String READER_REFERRER = "Reader";
    private AudibleCatalogUtils catalogUtils;
    /**
     * Ensures the PROGRESSIVE_DOWNLOAD subscription is made once; unsubscribeNotifications uses it
     * to know whether to unsubscribe.
     */
    private final AtomicBoolean progressiveDownloadSubscribed = new AtomicBoolean(
            false);

    /**
     * Same once-only guard for the POSITION_SYNCED_TO_READER subscription, which switchToReader
     * and handleBackButton make.
     */
    private final AtomicBoolean syncedToReaderSubscribed = new AtomicBoolean(
            false);
    /**
     * Fetched lazily by getBtService and cached.
     */
    private BTService btService;

	// measures the time from the pause request until the position synced to reader event arrives
	private Profiler syncedToReaderProfiler;

    /**
     * Loads the bundle on the first call only; later calls return the cached instance.
     */
    public ResourceBundle getResourceBundle() {
        if (resourceBundle == null) {
            resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME);
        }

        return resourceBundle;
    }

    public AudibleAudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    /**
     * When History restores the bookmarks view but no file path is known yet, it returns the
     * player controller instead. It reuses an existing one if super finds it, matching
     * defaultDisplayController, which also shows bookmarks only with a non-empty filePath. All
     * other parameter sets go to super.
     */
    @Override
    protected DisplayController displayControllerForParams(
            Map uriQueryParams) {
        if ((uriQueryParams != null)
                && (uriQueryParams.get("historyView") != null)
                && "AUDIBLE_PLAYER_BOOKMARKS_AND_NOTES"
                        .equals(uriQueryParams.get("historyView"))
                && StringUtils.isNullOrEmpty(filePath)) {

            DisplayController displayController = super
                    .findDisplayController("AUDIBLE_PLAYER");
            if (displayController != null) {
                return displayController;
            }
            return displayControllerFor("AUDIBLE_PLAYER");
        }

        return super.displayControllerForParams(uriQueryParams);
    }

    /**
     * Shows the bookmarks view only once per launch: clearing the intent makes the next call
     * return the player. For example, with launch_intent=BOOKMARKS_AND_NOTES and a valid file
     * path, the first call gives bookmarks and any later call gives PlayerDisplayController.
     */
    public DisplayController defaultDisplayController() {
        if ((getLaunchIntent() == LaunchIntent.BOOKMARKS_AND_NOTES)
                && !StringUtils.isNullOrEmpty(filePath)) {
            clearLaunchIntent();
            return BookmarksAndNotesDisplayController.getInstance(this);
        } else {
            return PlayerDisplayController.create(this);
        }
    }

    /**
     * Maps the two known view IDs to their controllers; any other ID falls back to
     * defaultDisplayController and its intent rules.
     */
    protected DisplayController displayControllerFor(
            String viewID) {
        if ("AUDIBLE_PLAYER".equals(viewID)) {
            return PlayerDisplayController.create(this);
        } else if ("AUDIBLE_PLAYER_BOOKMARKS_AND_NOTES".equals(viewID)) {
            return BookmarksAndNotesDisplayController.getInstance(this);
        }
        return defaultDisplayController();
    }

    @Override
    public void create(BookletContext context) {
        // Marked active before super.create so the flag is already set while the base class
        // initialises.
        active = true;

        LOG.info("Create AudibleBooklet");
        super.create(context);

        // Fails fast when the player service is missing, because later code calls audioPlayer
        // directly.
        audioPlayer = (AudibleAudioPlayer) getBookletContext().getService(
                AudibleAudioPlayer.class);
        if (audioPlayer == null) {
            LOG.error("create: cannot get AudibleAudioPlayer service");
            throw new RuntimeException("Cannot get AudibleAudioService");
        }
        BookletMetrics.reportCreated();
    }

    @Override
    public void destroy() {
        active = false;
        LOG.info("Destroy AudibleBooklet");
        BookletMetrics.reportDestroyed();
        super.destroy();
    }

    public LaunchIntent getLaunchIntent() {
        return launchIntent;
    }

    /**
     * After this, getLaunchIntent returns null, so identity checks against BOOKMARKS_AND_NOTES are
     * false.
     */
    public void clearLaunchIntent() {
        launchIntent = null;
    }

    public String getLaunchAsin() {
        return launchAsin;
    }

    /**
     * With no file path it returns the asin from the launch URI. Otherwise it returns the asin in
     * the shared player's current metadata, which is null when the player holds nothing.
     */
    public String getAsin() {
        if (StringUtils.isNullOrEmpty(filePath)) {
            return launchAsin;
        } else {
            return (audioPlayer.getMetadata() == null) ? null : audioPlayer
                    .getMetadata().getAsin();
        }
    }
    
    /**
     * Runs its check at most once per launch, because the flag is cleared whatever happens. It
     * plays only when this booklet's file is loaded and paused and has buffered past the lph. For
     * example, with lph 60000 and 45000 ms buffered nothing plays, and a later call also does
     * nothing because the flag is already false.
     */
    public synchronized void startPlayIfNeeded() throws AudioException, NoConnectionException, BluetoothSwitchOffException, CommunicationException {
        if (!startPlayOnLoad) {
            return;
        }
       
        if (isCurrentFileLoaded()) {
            if (!audioPlayer.isPlaying() && (fileMetadata != null) &&
                    (bookmarksController != null)) {
                long bufferedDuration = getBufferedDuration();
                
                // Auto-play current file if buffered duration is beyond LPH
                if ( bufferedDuration > bookmarksController.getLph()) {
                   audioPlayer.play();
                }
           }
         }
        startPlayOnLoad = false;
    }

    public String getLaunchTitle() {
        return launchTitle;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void start(URI uri) {
        // Provisional start time; a "timestamp" query parameter below replaces it so that the
        // session time includes launch latency.
        startTimeMillis = System.currentTimeMillis();
        new Profiler("Audible booklet start");
        LOG.info("AUDIBLE  Start AudibleBooklet :" + uri.hashCode());
        // Cleared so that an asin from an earlier launch does not leak into this one; the branches
        // below fill it again.
        launchAsin = null;

        // Paired with setActive(false) in stop.
        getAudioPlayer().setActive(true);

        Map<String, String> uriQueryParams = URIUtility.getQueryParameters(uri);
        parseLaunchIntent(uriQueryParams);
        filePath = uri.getPath();
        // Only paths ending in .aax, ignoring case, are accepted. Any other path is dropped, which
        // sends this launch down the asin branch below.
        if (!StringUtil.isNullOrEmpty(filePath)
                && !filePath.toLowerCase().endsWith(".aax")) {
            AudibleSdkUtil.logSensitive(LOG, "invalid file path " + filePath);
            LOG.error("Invalid file path");
            filePath = null;
        }

        if (uriQueryParams.containsKey("start_play")) {
            // Only the exact string "true" requests auto-play; any other value, or no parameter,
            // turns it off.
            startPlayOnLoad = "true".equals(uriQueryParams.get("start_play"));
        } else {
            startPlayOnLoad = false;
        }
        
        if (uriQueryParams.containsKey("ref")) {
            referrer = uriQueryParams.get("ref");
        }

        // The latency logged is this booklet's start time minus the caller's timestamp. For
        // example, a start at 10500 with timestamp 10000 logs 500 ms, and startTimeMillis becomes
        // 10000.
        if (uriQueryParams.containsKey("timestamp")) {
            String timeStr = uriQueryParams.get("timestamp");
            if (!StringUtils.isNullOrEmpty(timeStr)) {
                long timestamp = Long.valueOf(timeStr);
                perfLog.info("Booklet launched in "
                        + (startTimeMillis - timestamp) + " ms: referrer - "
                        + referrer);
                startTimeMillis = timestamp;
                BookletMetrics.reportLaunchTime(timestamp, referrer);
            }
        }

        if (StringUtils.isNullOrEmpty(filePath)) {
            if (uriQueryParams.containsKey("asin")) {
                launchAsin = uriQueryParams.get("asin");
            }
            if (uriQueryParams.containsKey("title")) {
                launchTitle = uriQueryParams.get("title");
            }
            LOG.info("start: asin - " + launchAsin);
            AudibleSdkUtil.logSensitive(LOG, "start: content - " + uri + "; asin - "
                    + launchAsin + "; title - " + launchTitle);
            if (StringUtils.isNullOrEmpty(launchAsin)) {
                LOG.error("No asin passed");
                BookletMetrics.reportNoAsin();
            } else {
                // If the shared player holds a different title it is reset so that the old title
                // does not show; when the asin matches, the current playback state is kept.
                if ((audioPlayer.getMetadata() != null)
                        && !launchAsin.equals(audioPlayer.getMetadata().getAsin())) {
                    audioPlayer.reset();
                }
                BookletMetrics.reportLaunchWithAsin(launchAsin);
                // Without a file path, the download subscription and the companion lookup run
                // here; in the file-path case, initBookmarksController starts them once the file
                // opens.
                subscribeProgressiveDownloadIfNeeded();
                lookupCompanionEbook();

            }
        } else {
            LOG.info("start: launching booklet with file path");
            AudibleSdkUtil.logSensitive(LOG, "start: content - " + uri
                    + "; filename - " + filePath);
            // Taken from the player before any reset below; openFile or loadFile replace it when
            // they open a file.
            fileMetadata = getAudioPlayer().getMetadata();
            BookletMetrics.reportLaunchWithFilePath();
            // When the player is on another file, it is paused first and errors go to
            // handlePlayerError, then the player is reset, so the previous title stops.
            if (!filePath.equals(audioPlayer.getSourcePath())) {

                if (audioPlayer.isPlaying()) {
                    try {
                        audioPlayer.pause();
                    } catch (AudioException ex) {
                        AudibleSdkUtil.logSensitive(LOG, "start: content - " + uri
                                + "; filename - " + filePath
                                + "; exception in player pause"
                                + ex.getMessage());
                        LOG.error("start: asin-" + launchAsin
                                + " exception in player pause");
                        handlePlayerError(ex.getErrorCode());
                    }
                }
                audioPlayer.reset();
            }

            // For file launches the asin is taken from the History state that saveAsinToHistory
            // wrote for this URI.
            launchAsin = getAsinFromHistory(uri);
            LOG.info("start: asin read from history - " + launchAsin);
        }

        // Both calls are guarded: the listener is added once, and the Bluetooth check runs on a
        // worker thread so start does not block.
        registerPlayerListener();
        enableBluetoothAsync();

        super.start(uri);
    }

    /**
     * Checks on a worker thread whether Bluetooth has an active connection. The prompt is invoked
     * when Bluetooth is off, when there is no connection or address, or when the lookup throws.
     * Type 1 skips the busy-flag handshake in invokeBtUi, so this prompt runs even while another
     * prompt holds the flag.
     */
    private void enableBluetoothAsync() {
        ThreadPool.getInstance().execute(() -> {
            String activeConnection = null;

            if (getBtService().isBluetoothOn()) {
                try {
                    BluetoothConnection conn = getBtService()
                            .getActiveConnection();
                    if (conn != null) {
                        activeConnection = conn.getAddress();
                    }
                } catch (Exception e) {
                    LOG.exception("enableBluetooth.getActiveConnection", e);
                }
            }

            if (StringUtils.isNullOrEmpty(activeConnection)) {
                invokeBtUi(1);
            }
        }, "enableBluetooth");
    }

    /**
     * Created on first use; stop unregisters its listeners and drops it, so the next session gets
     * a fresh controller.
     */
    public SwitchToReaderController getSwitchToReaderController() {

        if (switchToReaderController == null) {
            switchToReaderController = new SwitchToReaderController(this);
        }
        return switchToReaderController;
    }

    // Opening e-book
    private void openEbook() {
        LOG.info("openEbook: this.eBookAsin - " + companionEbookAsin);
        Profiler profiler = new Profiler("AudibleBooklet: openEbook");
        try {
            getSwitchToReaderController().openEbook(companionEbookAsin);
        } catch (FileNotFoundException fileNotFoundException) {
            LOG.error("Companion e-book is not found");
            BookletMetrics.reportCompanionEbookNotFound(companionEbookAsin);
            showEbookNotFoundDialog();
        } catch (Exception e) {
            LOG.exception("openEbook", e);
        }

        profiler.dump();
    }

    /**
     * Without a companion asin it shows the not-found dialog. While a deferred switch is already
     * pending it does nothing. While audio is playing it only pauses; the position-synced event,
     * or an UNINITIALIZED or ERROR state, later opens the e-book. When paused it opens the e-book
     * at once.
     */
    public void switchToReader() {
        Profiler profiler = new Profiler("AudibleBooklet-switchToReader");
        try {
            if (StringUtils.isNullOrEmpty(companionEbookAsin)) {
                LOG.error("switchToReader: companion ebook not found");
                showEbookNotFoundDialog();
                profiler.dump();
                return;
            }

            if (switchToReaderDeferred.get()) {
                LOG.error("switchToReader: switchToReaderDeffered flag is already set");
                profiler.dump();
                return;
            }

            if (audioPlayer.isPlaying()) {
                // pause first; the e-book is opened once the position has been
                // synced to the reader
                syncedToReaderProfiler = new Profiler("AudibleBooklet-SyncedToReaderEvent");
                // The subscription is made before pausing so that the sync event the pause
                // produces can be delivered.
                subscribeSyncedToReaderEvents();
                Profiler pauseProfiler = new Profiler(
                        "AudibleBooklet-switchToReader-pause");
                switchToReaderDeferred.set(true);
                // Cleared so that the completion path opens the e-book instead of navigating back.
                navigateBackDeferred.set(false);
                
                audioPlayer.pause();
                pauseProfiler.dump();
            } else {
                openEbook();
            }
        } catch (Exception e) {
            LOG.exception("switchToReader", e);

        }
        profiler.dump();
    }

    /**
     * Asks the application manager to go back by setting its "backward" property; LIPC failures
     * are only logged.
     */
    public void navigateBack() {
        LipcTarget framework = LipcService.getInstance().getDefaultSource()
                .getTarget("com.torvolor.appmgrd");
        try {
            framework.setProperty("backward", 0);
        } catch (LipcException exception) {
            LOG.exception("navigateBack", exception);
        }
    }

    private boolean isReaderReferrer() {
        return READER_REFERRER.equalsIgnoreCase(referrer);
    }

    // When launched from the Reader while playing, pause first and navigate
    // back once the position has been synced to the reader.
    public void handleBackButton() {
       // While a deferred switch or back is pending, further back presses are ignored, so a second
       // pause or navigation is not queued.
       if (switchToReaderDeferred.get()) {
           return;
       }
    
        try {
            // Both flags are set so that completion navigates back. In any other case, including a
            // failure while setting up the wait, it falls through to an immediate navigateBack.
            if (isReaderReferrer() && audioPlayer.isPlaying()) {
                subscribeSyncedToReaderEvents();

                syncedToReaderProfiler = new Profiler(
                        "AudibleBooklet-handleBackButton-SyncedToReaderEvent");

                navigateBackDeferred.set(true);
                switchToReaderDeferred.set(true);
                audioPlayer.pause();
                return;
            }
        } catch (Exception e) {
            LOG.exception("handleBackButton", e);
        }
        navigateBack();
    }

    public BookmarksAndLphController getBookmarksController() {
        return bookmarksController;
    }

    /**
     * Runs on a worker thread under playbackLock. It does nothing when this booklet's file is not
     * the player's source. The callback runs on that worker thread only after a jump succeeds. An
     * index error only reports a metric; an AudioException also goes to handlePlayerError.
     */
    public void jumpForward(Runnable afterPlaybackCommandAsync) {
        LOG.info("jumpForward");

        ThreadPool.getInstance().execute(() -> {
            synchronized (playbackLock) {
                try {
                    if (!isCurrentFileLoaded()) {
                        return;
                    }

                    getAudioPlayer().jumpForward();
                    afterPlaybackCommandAsync.run();
                } catch (IndexOutOfBoundsException ex) {
                    LOG.exception("jumpForward", ex);
                    BookletMetrics.reportJumpForwardIndexError(getAsin());
                } catch (AudioException ex) {
                    LOG.exception("jumpForward", ex);
                    handlePlayerError(ex.getErrorCode());
                    BookletMetrics.reportJumpForwardAudioError(getAsin());
                }
            }
        }, "jumpForward");
    }

    /**
     * Mirror of jumpForward for the backward jump, with the same locking, callback and error
     * rules.
     */
    public void jumpBack(Runnable afterPlaybackCommandAsync) {
        LOG.info("jumpBack");

        ThreadPool.getInstance().execute(() -> {
            synchronized (playbackLock) {
                try {
                    if (!isCurrentFileLoaded()) {
                        return;
                    }

                    getAudioPlayer().jumpBack();
                    afterPlaybackCommandAsync.run();
                } catch (IndexOutOfBoundsException ex) {
                    LOG.exception("jumpBack", ex);
                    BookletMetrics.reportJumpBackIndexError(getAsin());
                } catch (AudioException ex) {
                    LOG.exception("jumpBack", ex);
                    handlePlayerError(ex.getErrorCode());
                    BookletMetrics.reportJumpBackAudioError(getAsin());
                }
            }
        }, "jumpBack");
    }

    /**
     * Writes the launch asin if there is one, otherwise the player's asin, into the History state
     * under "asin". Nothing is written when both are empty. getAsinFromHistory reads it back on a
     * later start.
     */
    public void saveAsinToHistory(Map state) {
        if (state == null) {
            LOG.error("saveFileAsinToHistory: state is null");
            return;
        }

        String asin = StringUtils.isNullOrEmpty(launchAsin) ? getAsin()
                : launchAsin;
        if (!StringUtils.isNullOrEmpty(asin)) {
            state.put("asin", asin);
            LOG.info("saveFileAsinToHistory: asin saved to history - " + asin);
        }
    }

    /**
     * Reads the asin saved in the History service state for the given uri.
     * 
     * @param uri
     */
    @SuppressWarnings("rawtypes")
    private String getAsinFromHistory(URI uri) {
        // Returns null when the History service is missing, when there is no state for the URI,
        // when the state has no "asin" key, or when any exception is thrown; the URI appears in
        // the exception log only in debug mode.
        try {
            History history = (History) getBookletContext().getService(
                    History.class);
            if (history != null) {
                Map state = history.getState(uri);

                if (state == null) {
                    AudibleSdkUtil.logSensitive(LOG,
                            "getAsinFromHistory: state is null. uri - " + uri);
                    LOG.info("getAsinFromHistory: state is null");
                    return null;
                } else if (!state.containsKey("asin")) {
                    AudibleSdkUtil.logSensitive(LOG,
                            "getAsinFromHistory: no param asin. uri - " + uri);
                    LOG.info("getAsinFromHistory: no param asin");
                    return null;
                } else {
                    String asin = (String) state.get("asin");
                    AudibleSdkUtil.logSensitive(LOG, "getAsinFromHistory: uri - " + uri
                            + "; asin - " + asin);
                    LOG.info("getAsinFromHistory: asin - " + asin);
                    BookletMetrics.reportAsinFromHistory();
                    return asin;
                }
            } else {
                LOG.error("getAsinFromHistory: Cannot get History service");
            }

        } catch (Exception e) {

            if (Log.isDebugEnabled()) {
                LOG.exception("getAsinFromHistory: uri - " + uri, e);
            } else {
                LOG.exception("getAsinFromHistory", e);
            }
        }
        return null;
    }

    @Override
    public void stop() {
        Profiler profiler = new Profiler("Audible booklet stop");
        LOG.info("Stop audibleBooklet");
        // An open insufficient-space dialog is closed first so that it cannot act on a booklet
        // being torn down.
        closeDialog();

        // Captured before the file state is cleared and the player reset, because getAsin reads
        // both and would return nothing afterwards.
        String asin = getAsin();
        // Subscriptions and the player listener are removed before anything else is reset, so
        // callbacks stop arriving during teardown. The deferred flags are cleared so that a
        // pending switch never completes into a stopped booklet.
        unsubscribeNotifications();
        unregisterPlayerListener();
        switchToReaderDeferred.set(false);
        navigateBackDeferred.set(false);

        if (switchToReaderController != null) {
            switchToReaderController.unregisterAllListeners();
            switchToReaderController = null;
        }
        if (titleCatalogWatcher != null) {
            titleCatalogWatcher.stopWatch();
            titleCatalogWatcher = null;
        }
        if (bookmarksController != null) {
            bookmarksController.unregisterNotificationListener();
            bookmarksController = null;
        }
        // Companion state is cleared so the next start looks it up again through
        // lookupCompanionEbook.
        companionLookupStarted.set(false);
        companionEbookAsin = null;
        clearFileState();
        spinnerShowing = false;
        referrer = null;
        canReactivate.set(true);
        

        // The playing or paused metric must be read before the reset below clears the player
        // state.
        if ((audioPlayer != null) &&!StringUtils.isNullOrEmpty(audioPlayer.getSourcePath())) {
            if (audioPlayer.isPlaying()) {
                BookletMetrics.reportStopWhilePlaying(asin);
            } else {
                BookletMetrics.reportStopWhilePaused(asin);
            }
        }
        getAudioPlayer().setActive(false);
        getAudioPlayer().reset();

        // The session metric is reported only when start recorded a time; -1 marks that no session
        // is running.
        if (startTimeMillis > 0) {
            BookletMetrics.reportSessionTime(startTimeMillis, asin);
        }
        startTimeMillis = -1;

        active = false;
        super.stop();
        profiler.dump();
    }

    /**
     * Does nothing when the flag says the spinner is already up. The flag is set only after
     * startSpinner succeeds, so a missing header bar or a ChromeException leaves it false and a
     * later call tries again.
     */
    public void showSpinner() {
        AudibleSdkUtil.logSensitive(LOG, "Show spinner :" + spinnerShowing);
        if (spinnerShowing) {
            return;
        }
        ChromeHeaderBar chromeHeaderBar = (ChromeHeaderBar) getBookletContext()
                .getService(ChromeHeaderBar.class);
        if (chromeHeaderBar == null) {
            return;
        }
        try {
            chromeHeaderBar.startSpinner(spinnerOwnerId,
                    SPINNER_TIMEOUT_MILLIS, SPINNER_FLAGS);
            spinnerShowing = true;
        } catch (ChromeException e) {
            LOG.warning("Exception when starting spinner", e);
            BookletMetrics.reportSpinnerStartError();
        }
    }

    /**
     * The header bar is looked up on the calling thread, but the stop call runs on the Swing
     * thread, and the flag is cleared only after that stop succeeds.
     */
    public void stopSpinner() {
        AudibleSdkUtil.logSensitive(LOG, "Stop spinner :" + spinnerShowing);
        if (!spinnerShowing) {
            return;
        }
        final ChromeHeaderBar chromeHeaderBar = (ChromeHeaderBar) getBookletContext()
                .getService(ChromeHeaderBar.class);
        if (chromeHeaderBar == null) {
            return;
        }

        SwingUtilities.invokeLater(() -> {

            try {
                chromeHeaderBar.stopSpinner(spinnerOwnerId);
                spinnerShowing = false;
            } catch (ChromeException e1) {
                LOG.warning("Exception when stopping spinner", e1);
                BookletMetrics.reportSpinnerStopError();
            }
        });

    }

    /**
     * Created once, from launchAsin; later calls return the same watcher and ignore their listener
     * argument. It returns null while there is no launch asin.
     */
    public TitleCatalogWatcher getTitleCatalogWatcher(
            TitleCatalogWatcher.TitleCatalogWatcherListener listener) {
        if (titleCatalogWatcher == null) {
            if (StringUtil.isNullOrEmpty(launchAsin)) {
                LOG.error("getTitleCatalogWatcher: launchAsin is null or empty");
                return null;
            }

            titleCatalogWatcher = new TitleCatalogWatcher(this, launchAsin,
                    listener);
        }
        return titleCatalogWatcher;
    }

    /**
     * Get the title passed in from the URI, or else from the loaded file's
     * metadata
     * 
     * @return the title string or null
     */
    public String getTitle() {
        // A URI title wins. Otherwise the file snapshot is preferred over the player's live
        // metadata, but nothing is returned while the player has no metadata at all, even if
        // fileMetadata is set.
        if (!StringUtils.isNullOrEmpty(launchTitle)) {
            return launchTitle;
        }
        if ((audioPlayer == null) || (audioPlayer.getMetadata() == null)) {
            return null;
        }

        return (fileMetadata != null) ? fileMetadata.getTitle() : audioPlayer
                .getMetadata().getTitle();
    }

    /**
     * Returns false when the player has no metadata. With a file path it compares that path with
     * the player's source. Without one it matches on launchAsin, and on a match it adopts the
     * player's file: it fills fileMetadata and filePath and runs initBookmarksController. A call
     * with an asin launch can therefore register listeners and subscribe.
     */
    public boolean isCurrentFileLoaded() {
        if (audioPlayer.getMetadata() == null) {
            return false;
        }

        if (!StringUtils.isNullOrEmpty(filePath)) {
            return filePath.equals(audioPlayer.getSourcePath());
        } else {
            if (StringUtils.isNullOrEmpty(launchAsin)
                    || !launchAsin.equals(audioPlayer.getMetadata().getAsin())) {
                return false;
            }
            if (fileMetadata == null) {
                fileMetadata = audioPlayer.getMetadata();
            }
            if (StringUtils.isNullOrEmpty(filePath)) {
                filePath = audioPlayer.getSourcePath();
                initBookmarksController();
            }

            return true;
        }
    }

    /**
     * Set the title string we have into the window
     */
    public void updateTitle() {
        if (!StringUtils.isNullOrEmpty(getTitle())) {
            setWindowTitle(getTitle());
        }
    }

    /**
     * The pause runs on a worker thread so the caller, such as editBookmarkNote before its modal
     * dialog, is not blocked; failures go to handlePlayerError.
     */
    private void pausePlaybackAsync() {
        ThreadPool.getInstance().execute(() -> {
            try {
                getAudioPlayer().pause();
            } catch (AudioException e) {
                LOG.exception("pause", e);
                handlePlayerError(e.getErrorCode());
            }
        }, "pauseAsync");
    }

    /**
     * Resumes from the current position minus rewindStepMillis by seeking. For example, position
     * 65000 resumes at 63000, while position 1500 is not above 2000 and resumes at 1500.
     * Connection and Bluetooth failures are only logged; player errors go to handlePlayerError.
     */
    private void resumePlaybackAsync() {
        ThreadPool.getInstance().execute(() -> {
            try {
                int currentPosition = getAudioPlayer().getPosition();
                if (currentPosition > rewindStepMillis) {
                    currentPosition -= rewindStepMillis;
                }
                getAudioPlayer().seek(currentPosition, true, true, true);
            } catch (AudioException e) {
                LOG.exception("playAsync", e);
                handlePlayerError(e.getErrorCode());
            } catch (NoConnectionException e) {
                LOG.exception("playAsync", e);
            } catch (BluetoothSwitchOffException e) {
                LOG.exception("playAsync", e);
            } catch (CommunicationException e) {
                LOG.exception("playAsync", e);
            }
        }, "playAsync");
    }
    /**
     * Cached after the first successful lookup; it throws when the booklet context has no
     * BTService.
     */
    public BTService getBtService() {
        if (btService == null) {
            btService = (BTService) getBookletContext().getService(BTService.class);
            if (btService == null) {
                LOG.error("Cannot get BTService");
                throw new RuntimeException("Cannot get BTService");
            }
        }

        return btService;
    }
    /**
     * Every type except 1 must win tryAcquireBt; if another caller holds the flag, the prompt is
     * skipped. The finally block releases the flag for those same types, which tells listeners
     * Bluetooth is enabled again. Type 1 neither takes nor releases the flag. Elapsed time and the
     * outcome are reported per type.
     */
    private void invokeBtUi(int type) {
        if ((type != 1) && !tryAcquireBt()) {
            LOG.warning("invokeBtUI(" + type + "): BTService.ensureConnection skipped");
            return;
        }

        try {
            LOG.info("invokeBtUI(" + type + ")");
            long startTime = System.currentTimeMillis();
            getBtService().ensureConnection(type);
            BookletMetrics.reportBtUiTime(type, startTime);
            LOG.info("invokeBtUI(" + type + ") executed in " + (System.currentTimeMillis() - startTime + " ms"));
            BookletMetrics.reportBtUiSuccess(type);
        } catch (CommunicationException ex) {
            LOG.exception("invokeBtUI: prompt - " + type, ex);
            BookletMetrics.reportBtUiCommunicationError(type);
        } catch (BluetoothSwitchOffException ex) {
            LOG.exception("invokeBtUI: prompt - " + type, ex);
            BookletMetrics.reportBtUiBluetoothOff(type);
        } catch (NoConnectionException ex) {
            LOG.exception("invokeBtUI: prompt - " + type, ex);
            BookletMetrics.reportBtUiNoConnection(type);
        }
        finally {
            if(type != 1) {
                releaseBt();
            }
        }
    }
    /**
     * Runs invokeBtUi on a worker thread because ensureConnection is a blocking call.
     */
    public void invokeBtUiAsync(final int type) {
        ThreadPool.getInstance().execute(() -> {
                invokeBtUi(type);
        }, "invokeBtUI");
    }

    /**
     * Builds a dialog title from the 1-based chapter number and the offset within that chapter.
     * Audio is paused while the modal input dialog is open and resumed after it closes. A null
     * result means cancelled and an equal result means unchanged; only a changed note is saved and
     * runs the callback, on the calling thread.
     */
    public void editBookmarkNote(AudibleBookmark bookmark,
            final Runnable afterNoteEditedAsync) {
        ResourceBundle bundle = getResourceBundle();
        String dialogTitleFormat = bundle
                .getString("add.edit.note.dialog.title.format");
        // The local variable shadows the field; it uses the booklet's snapshot when present,
        // otherwise the player's metadata.
        AudibleFileMetadata fileMetadata = (this.fileMetadata != null) ? this.fileMetadata
                : getAudioPlayer().getMetadata();
        // getChapterIndex is 0-based, so index 2 is shown as chapter 3.
        int chapterNumber = fileMetadata.getChapterIndex((int) bookmark
                .getStartPosition()) + 1;
        int chapterOffset = fileMetadata.getChapterOffset((int) bookmark.getStartPosition());
        String dialogTitle = MessageFormat.format(dialogTitleFormat,
                chapterNumber, ChapterListRow.formatMillis(chapterOffset));
        String content = bookmark.getNote();
        String label = null;
        int labelAlign = 0;
        
        // With the screen reader on, the dialog gets a left-aligned "add" or "edit" label chosen
        // by whether a note already exists; otherwise it has no label.
        ScreenReaderService srs = (ScreenReaderService) getBookletContext().getService(ScreenReaderService.class);
        if (srs != null && srs.isEnabled()) {
            label = bundle.getString(StringUtils.isNullOrEmpty(content)?"add.note.text":"edit.note.text");
            labelAlign = SwingUtilities.LEFT;
        }
        
        if (StringUtils.isNullOrEmpty(content)) {
            BookletMetrics.reportAddNoteStarted(getAsin());
        } else {
            BookletMetrics.reportEditNoteStarted(getAsin());
        }

        // Captured before the dialog, so playback is resumed only if this method paused it.
        boolean needToResumePlayback = getAudioPlayer().isPlaying();

        if (needToResumePlayback) {
            LOG.info("Pause before showing Add/Edit bookmarks note dialog");
            BookletMetrics.reportNotePausedPlayback(getAsin());

            pausePlaybackAsync();
        }
        String result = InputDialog.showDialog(getName(), dialogTitle,
                label, labelAlign, SwingUtilities.TOP,
                SwingUtilities.BOTTOM,
                (Integer) bundle.getObject("add.node.rows"), content);

        if (needToResumePlayback) {
            LOG.info("Play after Add/Edit bookmarks note dialog is closed");
            resumePlaybackAsync();
        }

        if (result == null) {
            LOG.info("Add/Edit note dialog was cancelled by user");
            BookletMetrics.reportNoteCancelled(getAsin());

        } else if (Objects.equals(content, result)) {
            LOG.info("Note was not changed in Add/Edit note dialog");
            BookletMetrics.reportNoteUnchanged(getAsin());

        } else {
            bookmarksController.setBookmarkNote(bookmark, result);
            BookletMetrics.reportNoteSaved(getAsin());
            if (afterNoteEditedAsync != null) {
                afterNoteEditedAsync.run();
            }
        }
    }

    /**
     * Rejects a null or empty path with IllegalArgumentException; otherwise it stores the path and
     * lets loadFile open it.
     */
    public void openFile(String path, Runnable afterOpenedAsync) {
        if (StringUtils.isNullOrEmpty(path)) {
            LOG.error("file path is null or empty");
            throw new IllegalArgumentException("file path is null or empty");
        }

        filePath = path;

        loadFile(afterOpenedAsync);
    }

    /**
     * When the path is not yet the player's source, it shows the spinner and opens the file on a
     * worker thread. It then refreshes metadata and the controller and posts the callback to
     * Swing; the finally block always stops the spinner. When the file is already open and setup
     * has run, the callback runs at once on the calling thread. Otherwise setup runs on a worker
     * thread first.
     */
    public void loadFile(final Runnable afterOpenedAsync) {
        if (StringUtils.isNullOrEmpty(filePath) || !filePath.equals(audioPlayer.getSourcePath())) {
            showSpinner();
            ThreadPool.getInstance().execute(() -> {
                try {
                    audioPlayer.open(filePath);
                    fileMetadata = getAudioPlayer().getMetadata();
                    initBookmarksController();

                    SwingUtilities.invokeLater(() -> afterOpenedAsync.run());
                } catch (AudibleMetaException ex) {
                    AudibleSdkUtil.logSensitiveMessage(LOG, initFilepathMessageText,
                            new String[] { filePath, ex.getMessage() },
                            "Failed to open file " + filePath
                                    + " in AudiblePlayerService"
                                    + ex.getMessage());
                    LOG.error("Failed to open file");
                    // Metadata failures and unexpected exceptions drop the file state and return
                    // to the library after a message.
                    clearFileState();

                    SwingUtilities.invokeLater(
                            () -> showMessageAndGoToLibrary(resourceBundle
                                    .getString("failed.to.open.audible.file")));
                } catch (AudioException ex) {
                    AudibleSdkUtil.logSensitiveMessage(
                            LOG,
                            initFilepathCodeMessage,
                            new String[] { filePath,
                                    String.valueOf(ex.getErrorCode()) },
                            "Failed to open file " + filePath
                                    + " in AudiblePlayerService"
                                    + ex.getMessage());
                    LOG.error("Failed to open file");

                    // File state is kept here because the DRM path in handlePlayerError reopens
                    // filePath after activation.
                    handlePlayerError(ex.getErrorCode());
                } catch (Exception ex) {
                    AudibleSdkUtil.logSensitiveMessage(LOG, initFilepathMessage,
                            new String[] { filePath }, "Failed to open file "
                                    + filePath + " in AudiblePlayerService"
                                    + ex.getMessage());
                    LOG.error("Failed to open file");
                    clearFileState();

                    SwingUtilities.invokeLater(
                            () -> showMessageAndGoToLibrary(resourceBundle
                                    .getString("failed.to.open.audible.file")));
                } finally {
                    stopSpinner();
                }
            }, "AudibleBooklet: start");
        } else {
            fileMetadata = getAudioPlayer().getMetadata();
            // A non-null controller plus a started companion lookup shows that
            // initBookmarksController already ran, so only the listener is re-added.
            if ((bookmarksController != null)
                    && companionLookupStarted.get()) {
                registerPlayerListener();
                afterOpenedAsync.run();
            } else {
                ThreadPool.getInstance().execute(() -> {
                        initBookmarksController();
                        SwingUtilities.invokeLater(() -> afterOpenedAsync.run());
                    }, "AudibleBooklet: start");
            }
        }
    }

    /**
     * The same pair of fields is cleared by the DRM listener's failure paths.
     */
    private void clearFileState() {
        filePath = null;
        fileMetadata = null;
    }

    public AudibleFileMetadata getFileMetadata() {
        return fileMetadata;
    }

    /**
     * Does nothing without an asin. getAndSet lets only the first caller per session look the
     * companion up; when the service is missing it throws with the flag already set. On a hit it
     * stores a marker value in AudiblePreferences under the companion asin.
     */
    public void lookupCompanionEbook() {
        String asin = getAsin();
        if (StringUtils.isNullOrEmpty(asin)) {
            return;
        }
        if (companionLookupStarted.getAndSet(true)) {
            return;
        }

        CompanionMappingService companionService = (CompanionMappingService) getBookletContext()
                .getService(CompanionMappingService.class);
        if (companionService == null) {
            LOG.error("Cannot get CompanionMappingService");
            throw new RuntimeException("Cannot get CompanionMappingService");
        }

        companionEbookAsin = companionService.getCompanionAsin(asin);

        if (!StringUtils.isNullOrEmpty(companionEbookAsin)) {
            BookletMetrics.reportCompanionEbookFound(launchAsin);

            AudiblePreferences.getInstance().setProperty(companionEbookAsin, "AUDI");
        }
    }

    /**
     * @return the companionEbookAsin
     */
    public String getCompanionEbookAsin() {
        return companionEbookAsin;
    }

    /**
     * Stops callbacks first so that the reset below does not come back into this booklet's
     * listeners, then forgets the file.
     */
    public void resetPlayback() {
        unregisterPlayerListener();
        fileMetadata = null;
        filePath = null;
        getAudioPlayer().reset();
    }

    /**
     * The dialog is shown after the spinner is stopped, and the callers navigate away only once it
     * returns.
     */
    private void hideSpinnerAndShowDialog(String message) {
        stopSpinner();
        ConfirmationDialog.showDialog(getName(), message,
                resourceBundle.getString("generic.dialog.title"),
                0);
    }

    public void showMessageAndGoToLibrary(String message) {
        LOG.info("showMessageAndGoToLibrary");
        hideSpinnerAndShowDialog(message);
        gotoLibrary();
    }

    public void showMessageAndNavigateBack(String message) {
        LOG.info("showMessageAndNavigateBack");
        hideSpinnerAndShowDialog(message);
        navigateBack();
    }

    /**
     * Switches to the home app with a query that asks for its library view.
     */
    public void gotoLibrary() {
        LOG.info("gotoLibrary");
        String homeAppId = "com.torvolor.booklet.home";
        SwitchAppAction action = new SwitchAppAction("Go to: "
                + homeAppId);
        action.setDestinationApp(homeAppId);
        action.setQuery("viewRequest=VIEW_REQUEST_ID_LIBRARY");
        action.actionPerformed(new ActionEvent(this, 0, null));
    }

    // ///// Player listener //////////
    public void onSourceChanged(AudibleFileMetadata metadata) {
        AudibleSdkUtil.logSensitive(LOG,
                "onSourceChanged: source - " + getAudioPlayer().getSourcePath());
        LOG.info("onSourceChanged: source asin - " + metadata.getAsin());

        if (StringUtils.isNullOrEmpty(getAudioPlayer().getSourcePath())) {
            final String launchAsin = this.launchAsin;
            SwingUtilities
                    .invokeLater(() -> showMessageAndGoToLibrary(resourceBundle
                            .getString("title.does.not.exist")));
            BookletMetrics.reportTitleDoesNotExist(launchAsin);
        }
    }

    public void onPlayPositionChanged(int playPosition) {
        // ignore
    }

    public void onPlayResourceInitialized(boolean initialized) {
        // ignore
    }

    public void onProgressChanged(int chapterIndex) {
        // ignore
    }

    /**
     * Asks on the Swing thread whether to remove the finished title. Keeping it only reports a
     * metric. Removing it unsubscribes and unregisters first so no callbacks arrive while it
     * clears title state and deletes the catalog entry; the library is shown whether the deletion
     * succeeds, fails or finds no entry.
     */
    public void onPlayedThroughTheEnd(AudibleFileMetadata fileMetadata) {
        LOG.info("onPlayedThroughTheEnd");
        SwingUtilities
                .invokeLater(() -> {
                    String cancelButtonLabel = resourceBundle
                            .getString("cancel.button.label");
                    String removeButtonLabel = resourceBundle
                            .getString("remove.button.label");

                    int option = ConfirmationDialog.showDialog(
                            getName(),
                            resourceBundle
                                    .getString("remove.title.from.device.dialog.message"),
                            resourceBundle
                                    .getString("remove.title.from.device.dialog.title"),
                            new String[] { cancelButtonLabel,
                                    removeButtonLabel }, false);
                    // option 1 is the remove button
                    if (option != 1) {
                        BookletMetrics.reportTitleKept(launchAsin);
                    } else {
                        String asin = fileMetadata.getAsin();
                        CatalogEntry catalogEntry = getCatalogUtils().findEntryByAsin(
                                asin);
                        unsubscribeNotifications();
                        unregisterPlayerListener();
                        if (catalogEntry != null) {
                            AudibleSdkUtil.clearTitleState(asin);
                            if (!ActionUtils.deleteContent(this, catalogEntry)) {
                                LOG.error("AudibleBooklet.onPlayedThroughTheEnd: failed to delete title "
                                        + catalogEntry);
                                BookletMetrics.reportTitleDeleteFailed(asin);
                            } else {
                                BookletMetrics.reportTitleDeleted(asin);
                            }
                        } else {
                            LOG.error("AudibleBooklet.onPlayedThroughTheEnd: Cannot find asin "
                                    + fileMetadata.getAsin() + " in ccat");
                            BookletMetrics.reportTitleNotInCatalog(asin);
                        }
                        gotoLibrary();
                    }
                });
    }

    public void onPlaybackRateChanged(float rate) {
        // ignore
    }

    /**
     * The pending flag is cleared first so that a new switch or back request can start. Back
     * navigation runs on the calling thread, while opening the e-book is posted to the Swing
     * thread.
     */
    private void processDeferredSwitchToReader() {
        Profiler profiler = new Profiler("AudibleBooklet: processDeferredSwitchToReader");
        switchToReaderDeferred.set(false);
        
        if (navigateBackDeferred.get()) {
            navigateBackDeferred.set(false);
            LOG.info("processDeferredSwitchToReader: navigating back");
            navigateBack();
        } else {
            LOG.info("processDeferredSwitchToReader: opening e-book");
            SwingUtilities.invokeLater(() -> openEbook());
        }
        
        profiler.dump();

    }

    /**
     * Matters only while a deferred switch is pending. UNINITIALIZED or ERROR completes it the
     * same way as processDeferredSwitchToReader, so the user is not left waiting for a sync event;
     * other states are ignored.
     */
    public void onPlayStateChanged(AudiblePlaybackState state) {
        if (!switchToReaderDeferred.get()) {
            return;
        }

        if ((state == AudiblePlaybackState.UNINITIALIZED)
                || (state == AudiblePlaybackState.ERROR)) {
            switchToReaderDeferred.set(false);
            if (navigateBackDeferred.get()) {
                navigateBackDeferred.set(false);
                LOG.info("onPlayStateChanged(" + state + "): navigating back");
                navigateBack();
            } else {
                LOG.info("onPlayStateChanged(" + state + "): opening e-book");
                SwingUtilities.invokeLater(() -> openEbook());

            }
        }
    }

    /**
     * Ignored until the bookmarks controller exists; after that the controller reloads its lph.
     */
    public void onLphChanged(int lph) {
        if (bookmarksController == null) {
            return;
        }

        bookmarksController.refreshLph();
    }

    /**
     * Shows the code as a plain decimal string in the error message.
     */
    private String formatErrorCode(long errorCode) {
        return String.valueOf(errorCode);
    }

    /**
     * Only the first DRM failure of a session starts re-activation; later ones are silent. After a
     * successful re-activation the callback replays playback only if the launch asked for
     * auto-play.
     */
    private void handleDrmError(final long errorCode) {
        if (!canReactivate.get()) {
            LOG.warning("handleDRMError(" + errorCode
                    + "): already tried to re-activate");
            // Do not show any error messages
            return;
        }

        LOG.warning("handleDRMError(" + errorCode
                + "): DRM failure. trying to re-activate");
        checkActivationAsync(() -> {
            if (audioPlayer == null) {
                return;
            }
                        
            try {
                if (startPlayOnLoad) {
                    audioPlayer.play();
                }
            } catch (AudioException ex) {
                LOG.exception("handleDRMError(" + errorCode + "): play", ex);
            } catch (NoConnectionException ex) {
                LOG.exception("handleDRMError(" + errorCode + "): play", ex);
            } catch (BluetoothSwitchOffException ex) {
                LOG.exception("handleDRMError(" + errorCode + "): play", ex);
            } catch (CommunicationException ex) {
                LOG.exception("handleDRMError(" + errorCode + "): play", ex);
            }

        });
    }

    /**
     * Codes 10 and 11 go to the DRM path. Any other code shows one modal dialog at a time, and the
     * flag is released only after that dialog closes. For example, if error 5 arrives and then
     * error 7 while 5 is still on screen, only 5 is shown.
     */
    public void handlePlayerError(final long errorCode) {
        if ((errorCode == 10) || (errorCode == 11)) {
            // DRM error
            handleDrmError(errorCode);
        } else {
            // generic error
            if (!errorDialogShowing.getAndSet(true)) {
                SwingUtilities
                        .invokeLater(() -> {
                            String messageFmt = getResourceBundle()
                                    .getString("player.error.message.format");
                            ConfirmationDialog.showDialog(
                                    getName(),
                                    MessageFormat.format(messageFmt,
                                            formatErrorCode(errorCode)),
                                    resourceBundle
                                            .getString("player.error.title"),
                                    0);
                            errorDialogShowing.set(false);
                        });
            }
        }

    }

    /**
     * Player-service errors take the same route as errors caught from player calls.
     */
    public void onError(long errorCode) {
        LOG.warning("onError: Audio service reports error - " + errorCode);
        handlePlayerError(errorCode);
    }

    public void onOutputConnecting() {
        // ignore
    }

    /**
     * Clears the Bluetooth busy flag and tells listeners Bluetooth is enabled, whether or not this
     * booklet took the flag.
     */
    public void onOutputConnected() {
        releaseBt();
    }

    /**
     * Unlike the other services, this one comes from Framework instead of the booklet context. It
     * is cached after the first call and throws when it is missing.
     */
    public AudibleCatalogUtils getCatalogUtils() {
        if (catalogUtils == null) {
            CatalogService catalogService = (CatalogService) Framework
                    .getService(CatalogService.class);
            if (catalogService == null) {
                LOG.logMessage(serviceNotLoadedMessage,
                        new String[] { "CatalogService" },
                        "couldNotGetCatalogService");
                throw new RuntimeException("CatalogService not loaded");
            } else {
                catalogUtils = new AudibleCatalogUtils(catalogService);
            }
        }

        return catalogUtils;
    }

    /**
     * Starts from DEFAULT on each call. An explicit "launch_intent" wins; an unknown value stays
     * DEFAULT. Without it, a History view of AUDIBLE_PLAYER_BOOKMARKS_AND_NOTES selects bookmarks.
     */
    private void parseLaunchIntent(
            Map<String, String> uriQueryParams) {
        launchIntent = LaunchIntent.DEFAULT;

        if (uriQueryParams.containsKey("launch_intent")) {
            String intent = uriQueryParams.get("launch_intent");

            if (intent.equals(LaunchIntent.PLAYER.toString())) {
                launchIntent = LaunchIntent.PLAYER;
            } else if (intent.equals(LaunchIntent.BOOKMARKS_AND_NOTES.toString())) {
                launchIntent = LaunchIntent.BOOKMARKS_AND_NOTES;
            }
        } else if (uriQueryParams.containsKey("historyView")
                && uriQueryParams.get("historyView").equals(
                        "AUDIBLE_PLAYER_BOOKMARKS_AND_NOTES")

        ) {
            launchIntent = LaunchIntent.BOOKMARKS_AND_NOTES;
        }
    }

    /**
     * Shown by both the switch path and openEbook when there is no companion e-book to open.
     */
    private void showEbookNotFoundDialog() {

        ConfirmationDialog.showDialog(
                getName(),
                resourceBundle
                        .getString("switch.to.reading.ebook.not.found.message"),
                resourceBundle.getString("switch.to.reading"),
                0);
    }

    // register and unregister PlayerListener so that the booklet is only
    // notified while it is started
    private void registerPlayerListener() {
        // The flag keeps the booklet from being added twice as a listener, however many setup
        // paths call this.
        if (!playerListenerRegistered && (audioPlayer != null)) {
            audioPlayer.addListener(this);
            playerListenerRegistered = true;
        }
    }

    private void unregisterPlayerListener() {
        if (playerListenerRegistered && (audioPlayer != null)) {
            audioPlayer.removeListener(this);
            playerListenerRegistered = false;
        }
    }

    /**
     * Synchronized so that concurrent worker tasks create only one controller. The three follow-up
     * calls each have their own guard, so repeated calls add nothing twice.
     */
    private synchronized void initBookmarksController() {
        if (bookmarksController == null) {
            bookmarksController = new BookmarksAndLphController(
                    this, AudibleAnnotationsManager.getInstance(),
                    AudibleAnnotationsRepository.getInstance());
        }
        registerPlayerListener();
        lookupCompanionEbook();
        subscribeProgressiveDownloadIfNeeded();
    }

    /**
     * Cached until unsubscribeNotifications clears it, so a new session fetches the service again.
     */
    private AudibleNotificationService getNotificationService() {
        if (notificationService == null) {
            notificationService = (AudibleNotificationService) getBookletContext()
                    .getService(AudibleNotificationService.class);
        }

        return notificationService;
    }

    /**
     * Subscribes unless a file path is known and its metadata reports the file fully downloaded; a
     * missing path or missing metadata counts as still downloading.
     */
    public void subscribeProgressiveDownloadIfNeeded() {
        if (StringUtils.isNullOrEmpty(filePath) || (getFileMetadata() == null)
                || !getFileMetadata().isFullyDownloaded()) {
            subscribeProgressiveDownloadEvents();
        }
    }

    /**
     * getAndSet lets only the first call subscribe until unsubscribeNotifications clears the flag.
     */
    private void subscribeProgressiveDownloadEvents() {
        if (progressiveDownloadSubscribed.getAndSet(true)) {
            return;
        }

        getNotificationService().subscribe(this, new EventType[] { EventType.PROGRESSIVE_DOWNLOAD });
    }

    /**
     * Same once-only rule as the download subscription, with its own flag.
     */
    private void subscribeSyncedToReaderEvents() {
        if (syncedToReaderSubscribed.getAndSet(true)) {
            return;
        }
        getNotificationService().subscribe(this, new EventType[] { EventType.POSITION_SYNCED_TO_READER });
    }

    /**
     * Skipped when the service was never fetched. Each flag is flipped back to false only when it
     * was set, so each unsubscribe matches a real subscribe.
     */
    private void unsubscribeNotifications() {
        if (notificationService == null) {
            return;
        }

        if (progressiveDownloadSubscribed.getAndSet(false)) {
            notificationService.unsubscribe(this, new EventType[] { EventType.PROGRESSIVE_DOWNLOAD });
        }
        if (syncedToReaderSubscribed.getAndSet(false)) {
            notificationService.unsubscribe(this, new EventType[] { EventType.POSITION_SYNCED_TO_READER });
        }

        notificationService = null;
    }

    /**
     * Clears filePath first. With a launch asin it only subscribes and runs the not-playable
     * callback on Swing. Otherwise it takes the asin from the first transfer whose path equals the
     * given path and whose client data parses, then subscribes, looks up the companion and runs
     * the callback on Swing. A null path matches no transfer.
     */
    private void resolveTransferAndOpen(final String path,
            final Runnable afterNotPlayableAsync) {
        filePath = null;

        if (!StringUtils.isNullOrEmpty(launchAsin)) {
            subscribeProgressiveDownloadIfNeeded();
            SwingUtilities.invokeLater(() -> afterNotPlayableAsync.run());
            return;
        }

        TransferService transferService = (TransferService) getBookletContext()
                .getService(TransferService.class);
        if (transferService == null) {
            LOG.error("getItemTransfer: Cannot get transfer service");
            throw new RuntimeException(
                    "getItemTransfer: Cannot get transfer service");
        }

        @SuppressWarnings("rawtypes")
        Map transfers = transferService.getTransfers();

        for (Object item : transfers.values()) {
            if (item == null || !(item instanceof Transfer)) {
                continue;
            }
            Transfer transfer = (Transfer) item;
            String clientData = transfer.getClientData();
            if (StringUtils.isNullOrEmpty(clientData)) {
                continue;
            }
            if (path == null || !path.equals(transfer.getPath())) {
                continue;
            }
            TransferClientData clientDataObj = TransferClientData
                    .parse(clientData);
            if (clientDataObj != null) {
                launchAsin = clientDataObj.getCdeKey();
                break;
            }
        }

        SwingUtilities.invokeLater(() -> {
                subscribeProgressiveDownloadIfNeeded();
                lookupCompanionEbook();
                afterNotPlayableAsync.run();
            });
    }

    /**
     * Returns null when no transfer is found for the asin.
     */
    private String getTransferPath(String asin) {
        Transfer transfer = AudibleDetailViewFactory
                .findTransfer(asin);
        return (transfer != null) ? transfer.getPath() : null;
    }

    /**
     * Finds a path when none is set: without a launch asin it resolves through transfers; with one
     * it uses that asin's transfer path, or reports not playable when there is none. The metadata
     * is then read on a worker thread. On success it fills a missing launch asin and runs the
     * playable callback; on failure it drops a path whose file is gone and takes the not-playable
     * path.
     */
    public void verifyCanPlay(final Runnable afterNotPlayableAsync, final Runnable afterPlayableAsync) {
        // without a file path, try to resolve one from the launch asin
        if (StringUtils.isNullOrEmpty(filePath)) {
            if (StringUtils.isNullOrEmpty(launchAsin)) {
                resolveTransferAndOpen(filePath, afterNotPlayableAsync);
                return;
            } else {
                String transferPath = getTransferPath(launchAsin);
                if (StringUtils.isNullOrEmpty(transferPath)) {
                    afterNotPlayableAsync.run();
                    return;
                }
                filePath = transferPath;
            }
        }

        // Local copy so that the worker task uses this call's path even after the field is
        // changed.
        final String filePath = this.filePath;
        final long startTime = System.currentTimeMillis();
        ThreadPool.getInstance().execute(() -> {
            try {
                AudibleFileMetadata metadata = AudibleMetadataHelper
                        .getAudibleFileMetadata(filePath);
                if (metadata != null) {
                    if (StringUtils.isNullOrEmpty(launchAsin)) {
                        launchAsin = metadata.getAsin();
                    }
                    SwingUtilities.invokeLater(() -> {
                        LOG.info("verifyCanPlay: file opened successfully. Latency - " +
                                (System.currentTimeMillis() - startTime));
                        AudibleSdkUtil.logSensitive(LOG, "verifyCanPlay: file opened successfully. Latency - " +
                                        (System.currentTimeMillis() - startTime) + ": filePath - " + filePath);
                        afterPlayableAsync.run();
                    });
                    return;
                }
                LOG.error("verifyCanPlay: cannot open file");
                AudibleSdkUtil.logSensitive(LOG, "verifyCanPlay: cannot open file: filePath - " + filePath);

               
            } catch (AudibleMetaException ex) {
                LOG.error("verifyCanPlay cannot open file");
                AudibleSdkUtil.logSensitive(LOG, "verifyCanPlay cannot open file: filePath - " + filePath + "\n" + ex.getMessage());

                if (!new File(filePath).exists()) {
                    LOG.error("File does not exist");
                    AudibleSdkUtil.logSensitive(LOG, "File " + filePath + " does not exist");
                    this.filePath = null;
                }
            } catch (Throwable ex) {
                LOG.error("verifyCanPlay cannot open file");
                AudibleSdkUtil.logSensitive(LOG, "verifyCanPlay cannot open file: filePath - " + filePath + "\n" + ex.getMessage());

                if (!new File(filePath).exists()) {
                    LOG.error("File does not exist");
                    AudibleSdkUtil.logSensitive(LOG, "File " + filePath + " does not exist");
                    this.filePath = null;
                }

            } 
            resolveTransferAndOpen(filePath, afterNotPlayableAsync);
            lookupCompanionEbook();
        }, "verifyCanPlay");
    }

    /**
     * Ignores events without a path. With no player source and a matching asin it opens the
     * downloaded file and drops further download events until the open callback runs. When the
     * event is for this booklet's loaded and paused file, it seeks to the lph once it is buffered.
     * For example, lph 120000 with 90000 buffered waits, then with 150000 buffered seeks to
     * 120000; lph 0 never seeks.
     */
    private void handleDownloadEvent(NotificationEvent event) {
        ProgressiveFileDownloadEvent downloadEvent = (ProgressiveFileDownloadEvent) event
                .getPayload();
        if (StringUtils.isNullOrEmpty(downloadEvent.getFilePath())) {
            return;
        }

        if (StringUtils.isNullOrEmpty(getAudioPlayer().getSourcePath())
                && !StringUtils.isNullOrEmpty(getAsin())
                && getAsin().equalsIgnoreCase(downloadEvent.getAsin())) {
            ignoringDownloadEvents.set(true);
            openFile(downloadEvent.getFilePath(),
                    () -> ignoringDownloadEvents.set(false));
        } else if ((isCurrentFileLoaded() && (bookmarksController != null)
                && downloadEvent.getFilePath().equals(getAudioPlayer().getSourcePath()))
                && !getAudioPlayer().isPlaying()) {
            long bufferedDuration = getBufferedDuration();
            long lph = bookmarksController.getLph();
            
            // Seek to LPH once it has been buffered
            if ((lph > 0) && (bufferedDuration > 0) && (lph < bufferedDuration)) {
                try {
                    bookmarksController.resetLphPosition();
                    audioPlayer.seek((int) lph, false, true, false);
                } catch (IndexOutOfBoundsException ex) {
                    LOG.exception("AudibleBooklet.onEvent: seeking to lph", ex);
                } catch (AudioException ex) {
                    LOG.exception("AudibleBooklet.onEvent: seeking to lph", ex);
                } catch (NoConnectionException ex) {
                    LOG.exception("AudibleBooklet.onEvent: seeking to lph", ex);
                } catch (BluetoothSwitchOffException ex) {
                    LOG.exception("AudibleBooklet.onEvent: seeking to lph", ex);
                } catch (CommunicationException ex) {
                    LOG.exception("AudibleBooklet.onEvent: seeking to lph", ex);
                }
            }
        }
    }

    /**
     * Only a sync caused by a pause completes the deferred switch. A sync that arrives with
     * nothing pending is logged and ignored.
     */
    private void handleSyncedToReaderEvent(NotificationEvent event) {
        PositionSyncedToReaderEvent syncEvent = (PositionSyncedToReaderEvent) event.getPayload();
        if (syncEvent.getTriggerEvent() != PositionSyncedToReaderEvent.TriggerEvent.PAUSE) {
            LOG.warning("handlePositionSyncedToReaderEvent: unrecognized event type " + syncEvent.getTriggerEvent());
        }
        else {
            if (!switchToReaderDeferred.get()) {
                LOG.warning("handlePositionSyncedToReaderEvent: switchToReaderDeffered is not set to true");
            }
            else
            {           
                processDeferredSwitchToReader();
            }
        }
    }   

    /**
     * Null events are dropped. Download events are skipped while a download-triggered open is in
     * progress. Sync events also log the profiler started when the pause was requested.
     */
    public void onEvent(NotificationEvent event) {
        if (event == null) {
            return;
        }

        if (event.getEventType() == EventType.PROGRESSIVE_DOWNLOAD) {
            if (ignoringDownloadEvents.get()) {
                return;
            }

            handleDownloadEvent(event);

        } else if (event.getEventType() == EventType.POSITION_SYNCED_TO_READER) {
            if (syncedToReaderProfiler != null) {
                syncedToReaderProfiler.dump("SyncedToReaderEventProfiler Dump");
            }
            else {
                LOG.error("onEvent: EventType.POSITION_SYNCED_TO_READER: positionSyncedToReaderEventProfiler is null");
            }
            
            handleSyncedToReaderEvent(event);
        }

    }

    /**
     * Uses the booklet's snapshot only when it reports a full download; otherwise it asks the
     * player's current metadata. It returns 0 when neither is present.
     */
    public long getBufferedDuration() {
        AudibleFileMetadata metadata = getFileMetadata();
        if ((metadata == null) || !metadata.isFullyDownloaded()) {
            metadata = (getAudioPlayer() != null) ? getAudioPlayer()
                    .getMetadata() : null;
        }

        return (metadata == null) ? 0 : metadata.getMaxBufferedTime();
    }

    /**
     * False while a download-triggered open is running or while metadata, the controller or the
     * player source is missing. An lph that is negative or not below the duration is treated as
     * invalid and allows play. Otherwise buffering must strictly pass the lph: lph 60000 with
     * 60000 buffered is false.
     */
    public boolean canPlay() {
        if (ignoringDownloadEvents.get() || (getFileMetadata() == null)
                || (bookmarksController == null)
                || StringUtils.isNullOrEmpty(getAudioPlayer().getSourcePath())) {
            return false;
        }

        long bufferedDuration = getBufferedDuration();
        long lph = bookmarksController.getLph();
        if ((lph < 0) || (lph >= getFileMetadata().getDuration())) {
            LOG.warning("canPlay: Invalid lph - " + lph
                    + "; title duration - "
                    + getFileMetadata().getDuration());
            return true;
        }
        if ( bufferedDuration > lph) {
            LOG.info("canPlay: asin - " + getAsin() + "; lph - "
                    + lph + "; maxBufferedTime - "
                    + bufferedDuration);
        }

        return (bufferedDuration > lph);
    }

    /**
     * One re-activation attempt. checkActivation runs on a worker thread and waits on this
     * object's monitor until an activation callback ends the wait or the timeout passes; the
     * callbacks then update the outer booklet's file state and UI.
     */
    class DrmActivationListener implements AudibleActivationListener {
        /**
         * The wait for an activation callback is 5000 ms, and the pause before resetting the
         * player is 2000 ms.
         */
        private final long WAIT_TIMEOUT = TimeUnit.SECONDS.toMillis(5);
        private final long activationDelayMillis = TimeUnit.SECONDS.toMillis(2);

        private final Runnable onActivated;
        /**
         * Still true after the wait ends means no callback arrived, which checkActivation reports
         * as a timeout.
         */
        private final AtomicBoolean waitingForActivation = new AtomicBoolean(
                true);

        public DrmActivationListener(Runnable onActivate) {
            onActivated = onActivate;
        }

        /**
         * Marks the wait over, wakes the thread waiting in checkActivation and drops the booklet's
         * file state; the failure callbacks call it before showing their message.
         */
        private void abortWaiting() {
            waitingForActivation.set(false);
            try {
                synchronized (this) {
                    notify();
                }
            } catch (Exception ex) {
                LOG.exception("setShowErrorOnTimeout", ex);
            }

            filePath = null;
            fileMetadata = null;
        }

        /**
         * Clears the waiting flag so the timeout branch does not fire, then reopens the same file,
         * refreshes metadata and the controller, re-adds the player listener removed before
         * activation, and runs the success callback on Swing. If reopening fails, it drops the
         * file state and returns to the library.
         */
        public void onActivationSucceeded() {
            LOG.info("File failed DRM check and as a result we activated the device successfully");
            AudibleSdkUtil.logSensitive(LOG, "File " + filePath +
                    " failed DRM check and as a result we activated the device successfully");

            waitingForActivation.set(false);
            try {
                if (audioPlayer == null) {
                    return;
                }

                audioPlayer.open(filePath);
                fileMetadata = getAudioPlayer().getMetadata();
                initBookmarksController();

                LOG.info("File failed DRM check. Device has been successfully activated. Re-authenticating of the file succeeded");
                AudibleSdkUtil.logSensitive(LOG, "File " + filePath +
                        " failed DRM check. Device has been successfully activated. Re-authenticating of the file succeeded");

                registerPlayerListener();

                SwingUtilities.invokeLater(() -> onActivated.run());
            } catch (Exception ex) {
                LOG.info("File failed DRM check. Device has been successfully activated. Failed to re-authenticate file.\n"
                        + ex.getMessage());

                AudibleSdkUtil.logSensitive(LOG, "File " + filePath +
                        " failed DRM check. Device has been successfully activated. Failed to re-authenticate the file.\n"
                        + ex.getMessage());
                filePath = null;
                fileMetadata = null;
                SwingUtilities
                        .invokeLater(() -> showMessageAndGoToLibrary(resourceBundle
                                .getString("failed.to.open.audible.file")));
            }
        }

        /**
         * Only logged; the waiting thread keeps waiting until a timeout or another callback.
         */
        public void onDeactivated() {
            LOG.warning("onDeactivated");

        }

        /**
         * Activation reported an error: the wait ends and the user is sent to the library.
         */
        public void onError(String s) {
            LOG.error("onError: File failed DRM check");
            AudibleSdkUtil.logSensitive(LOG, "File " + filePath +
                    " failed DRM check. Device is not activated. Error: " + s);
            abortWaiting();

            SwingUtilities.invokeLater(() -> showMessageAndGoToLibrary(resourceBundle
                            .getString("failed.to.open.audible.file")));
        }

        /**
         * Same handling as onError, for a network failure during activation.
         */
        public void onNetworkError() {
            LOG.error("onNetworkError: File failed DRM check");
            AudibleSdkUtil.logSensitive(LOG, "File " + filePath +
                    " failed DRM check. Device is not activated. onNetworkError");
            abortWaiting();

            SwingUtilities.invokeLater(() -> showMessageAndGoToLibrary(resourceBundle
                            .getString("failed.to.open.audible.file")));
        }

        /**
         * Same handling again, for the case where activation found no network connection.
         */
        public void onNoNetworkConnection() {
            LOG.error("onNoNetowrkConenction: File failed DRM check");
            AudibleSdkUtil.logSensitive(LOG, "File " + filePath +
                    " failed DRM check. Device is not activated. onNoNetworkConnection");
            abortWaiting();

            SwingUtilities.invokeLater(() -> showMessageAndGoToLibrary(resourceBundle
                            .getString("failed.to.open.audible.file")));
        }

        /**
         * The file counts as in the library when the catalog has an entry for its path.
         */
        private boolean isFileInLibrary() {
            return getCatalogUtils().findEntryByPath(filePath) != null;
        }

        /**
         * Gives up for files outside the library by navigating back, and for wireless off or
         * connection states other than 1 or 2 by going to the library. Otherwise it resets the
         * player, blocks further attempts, starts activation and waits up to WAIT_TIMEOUT for a
         * callback. The listener is removed after the wait whatever the outcome.
         */
        private void checkActivation() {
            if (!isFileInLibrary()) {
                canReactivate.set(false);

                LOG.error("File not found in users library");
                AudibleSdkUtil.logSensitive(LOG, "File " + filePath +
                        " is not found in user's library");
                SwingUtilities
                        .invokeLater(() -> showMessageAndNavigateBack(resourceBundle.getString(
                                                        "cannot.find.audiobook.error.message")));
                return;

            }
            AudibleActivationService service = (AudibleActivationService) getBookletContext()
                    .getService(AudibleActivationService.class);
            if (service == null) {
                LOG.error("Cannot get AudibleActivationService");
                throw new RuntimeException(
                        "Cannot get AudibleActivationService");
            }
            Wireless wireless = (Wireless) getBookletContext().getService(
                    Wireless.class);
            if (wireless == null) {
                LOG.error("Cannot get Wireless");
                throw new RuntimeException("Cannot get Wireless");
            }

            // A connection is requested before the wireless checks below.
            CommunicationUtils.requestConnection(AudibleBooklet.this);
            if (!wireless.isWirelessEnabled()) {
                LOG.error("File failed DRM check. Device is not activated. Wireless switch is off");

                AudibleSdkUtil.logSensitive(LOG, "File " + filePath +
                        " failed DRM check. Device is not activated. Wireless switch is off");

                SwingUtilities
                        .invokeLater(() -> showMessageAndGoToLibrary(resourceBundle
                                .getString("failed.to.open.audible.file")));
                return;
            }

            int connectionType = wireless.getConnectionState();
            if ((connectionType != 2)
                    && (connectionType != 1)) {
                LOG.error("File failed DRM check. Device is not activated. Not connected to internet");

                AudibleSdkUtil.logSensitive(LOG, "File " + filePath +
                        " failed DRM check. Device is not activated. Not connected to internet");

                SwingUtilities
                        .invokeLater(() -> showMessageAndGoToLibrary(resourceBundle
                                        .getString("failed.to.open.audible.file")));
                return;

            }

            // short delay before resetting the player and activating
            try {
                Thread.sleep(activationDelayMillis);
            } catch (InterruptedException e) {
                LOG.exception("checkActivation", e);
            }

            // The listener is removed before the reset so the reset does not come back into this
            // booklet; onActivationSucceeded adds it again.
            unregisterPlayerListener();
            getAudioPlayer().reset();
            canReactivate.set(false);
            service.addListener(this);
            service.activate();
            try {
                synchronized (this) {
                    wait(WAIT_TIMEOUT);
                }
            } catch (InterruptedException e) {
                LOG.exception("checkActivation", e);
            }
            service.removeListener(this);

            if (waitingForActivation.get()) {
                LOG.error("File failed DRM check. Activating device timed out");
                AudibleSdkUtil.logSensitive(LOG, "File " + filePath +
                        " failed DRM check. Activating device timed out");
                filePath = null;
                fileMetadata = null;
                SwingUtilities
                        .invokeLater(() -> showMessageAndGoToLibrary(resourceBundle
                                .getString("failed.to.open.audible.file")));
            }
        }
    }

    /**
     * A fresh listener per attempt gives each attempt its own waiting flag and monitor.
     */
    private void checkActivationAsync(final Runnable onActivated) {
        ThreadPool.getInstance().execute(() -> {
                (new DrmActivationListener(onActivated)).checkActivation();
            }, "checkActivation");
    }

    /**
     * Used by stop so that an open insufficient-space dialog does not outlive the booklet.
     */
    private void closeDialog() {
        if (confirmationDialog != null) {
            confirmationDialog.closeDialog();
            confirmationDialog = null;
        }
    }

    /**
     * Cached after the first lookup; it throws when the booklet context has no
     * StorageManagerService.
     */
    private StorageManagerService getStorageManager() {
        if (storageManager == null) {
            storageManager = (StorageManagerService) getBookletContext()
                    .getService(StorageManagerService.class);
            if (storageManager == null) {
                LOG.error("Cannot get StorageManagerService");
                throw new RuntimeException(
                        "Cannot get StorageManagerService");
            }
        }

        return storageManager;
    }

    /**
     * Only one dialog at a time. Option 0 runs the cancel callback. The option index read from the
     * bundle asks the storage manager to return here on exit, opens the storage view, and then
     * runs the free-space callback. Any other option runs neither callback. The dialog is kept in
     * a field while open so that stop can close it.
     */
    public void showInsufficientSpaceDialog(final Runnable afterFreeSpaceClicked, final Runnable afterCancelClicked, String message) {
        if (insufficientSpaceDialogShowing.getAndSet(true)) {
            return;
        }

        ResourceBundle bundle = ResourceBundle
                .getBundle("com.amazon.kindle.control.resources.UtilResources");
        String formattedMessage = MessageFormat.format(bundle.getString(
                "defer.insufficientspace.message.template"),
                message);
        int freeSpaceOption = (Integer) bundle
                .getObject("defer.insufficientspace.storage.index");

        SwingUtilities.invokeLater(() -> {

            confirmationDialog = new ConfirmationDialog(getName());
            int option = ConfirmationDialog.showDialog2(confirmationDialog,
                    formattedMessage,
                    bundle.getString("defer.insufficientspace.title"),
                    bundle.getStringArray("defer.storagefull.canceldownload.labels"),
                    true);

            confirmationDialog = null;
            insufficientSpaceDialogShowing.set(false);
            if (option == 0) {
                afterCancelClicked.run();
            } else if (option == freeSpaceOption) {
                getStorageManager().setReturnOnExit(true);

                // Use URIAction to get to the VIEW_REQUEST_ID_STORAGE_MANAGER
                ActionUtils
                        .performAction(URIActions
                                .create("VIEW_REQUEST_ID_STORAGE_MANAGER"));
                afterFreeSpaceClicked.run();
            }

        });
    }

    /**
     * The same listener is never added twice.
     */
    @Override
    public void addBluetoothEnabledListener(BluetoothEnabledListener listener) {
        synchronized (bluetoothListeners) {
            if (!bluetoothListeners.contains(listener)) {
                bluetoothListeners.add(listener);
            }
        }
    }

    @Override
    public void removeBluetoothEnabledListener(BluetoothEnabledListener listener) {
        synchronized (bluetoothListeners) {
            bluetoothListeners.remove(listener);
        }
    }

    /**
     * Listeners are called synchronously while the list lock is held.
     */
    private void notifyBluetoothListeners(boolean enabled) {
        synchronized (bluetoothListeners) {
            for (BluetoothEnabledListener listener : bluetoothListeners) {
                listener.onBluetoothEnabledChanged(enabled);
            }
        }
    }

    /**
     * invokeBtUi calls this for every prompt type except 1.
     */
    public boolean tryAcquireBt() {
        // Only the caller that flips the flag from false to true owns Bluetooth. Listeners are
        // told "disabled" only when this call took the flag; when it was already busy they hear
        // nothing until the owner's releaseBt tells them "enabled".
        boolean acquired = bluetoothBusy.compareAndSet(false, true);
        if (acquired) {
            notifyBluetoothListeners(false);
        }
        return acquired;
    }

    /**
     * Clears the flag and tells every listener Bluetooth is enabled, even when nothing was held;
     * invokeBtUi's finally block and onOutputConnected call it.
     */
    public void releaseBt() {
        bluetoothBusy.set(false);
        notifyBluetoothListeners(true);
    }

    /**
     * Returns true at once when cloud use is allowed; otherwise it shows a blocking message and
     * returns false.
     */
    public boolean checkCloudAllowed() {
        if (AudibleSdkUtil.isCloudAllowed()) {
            return true;
        }

        ConfirmationDialog
                .showDialog(
                        getName(),
                        resourceBundle.getString("cloud.blocked.message"),
                        resourceBundle.getString("cloud.blocked.title"),
                        4);
        return false;
    }
}

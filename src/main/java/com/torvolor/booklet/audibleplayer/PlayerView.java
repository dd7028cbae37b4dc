/*
 * Builds and runs the main playback screen as a Swing panel. It holds a time-left label, a
 * chapter-relative position slider, a chapter label, cover art with a download overlay, play and
 * seek buttons, speed, chapters and bookmark links, and a bottom row for volume, Bluetooth and
 * switching to reading. The constructor asks the booklet whether the title can play: if not, it
 * waits on the catalog, and if so, it loads the file, builds the GUI and shows either download
 * progress or the downloaded state. Player, transfer, wireless, Bluetooth and booklet callbacks
 * arrive on other threads and are pushed onto the Swing event thread with
 * SwingUtilities.invokeLater, while blocking work such as seeks, downloads and image reads runs on
 * ThreadPool. Each listener registration is guarded by a flag that dispose clears. The same
 * component names are also used to answer widget and accessibility queries.
 */
package com.torvolor.booklet.audibleplayer;

import com.amazon.agui.swing.ConfirmationDialog;
import com.amazon.agui.swing.KindleColor;
import com.amazon.agui.swing.plaf.kindle.SeparatorBorder;
import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;
import com.amazon.audible.sdk.audiblefile.AudibleFileMetadata;
import com.amazon.audible.sdk.audiblefile.SyncImageInfo;
import com.amazon.audible.sdk.booklet.LaunchIntent;
import com.amazon.audible.sdk.hushpuppy.syncfile.impl.SyncFileController;
import com.amazon.audible.sdk.metrics.AudioServiceMetrics;
import com.amazon.audible.sdk.metrics.BookletMetrics;
import com.amazon.audible.sdk.metrics.MetricsUtils;
import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.audible.sdk.player.AudiblePlaybackState;
import com.amazon.audible.sdk.player.AudiblePlayerPreferences;
import com.amazon.audible.sdk.player.PlayerListener;
import com.amazon.audible.sdk.translations.BusinessTranslations;
import com.amazon.audible.sdk.util.AudibleCatalogUtils;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.text.LString;
import com.amazon.ebook.util.text.StringUtil;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.agui.util.AccessibleUtils;
import com.amazon.kindle.agui.util.AccessibleWidgetData;
import com.amazon.kindle.agui.util.DefaultUIWidgetData;
import com.amazon.kindle.agui.util.MultipleAccessibilityWidgetData;
import com.amazon.kindle.agui.util.UITestabilityUtils;
import com.amazon.kindle.agui.util.UIWidgetData;
import com.amazon.kindle.apps.util.ScreenReaderUtils;
import com.amazon.kindle.audibleplayer.detail.AudibleDetailViewFactory;
import com.amazon.kindle.audibleplayer.dialogs.AddBookmarkToolTipDialog;
import com.amazon.kindle.audibleplayer.dialogs.ChaptersDialog;
import com.amazon.kindle.audibleplayer.dialogs.NarrationSpeedDialog;
import com.amazon.kindle.audibleplayer.dialogs.VolumeDialog;
import com.amazon.kindle.audibleplayer.gui.AudibleSlider;
import com.amazon.kindle.audibleplayer.gui.ChapterListRow;
import com.amazon.kindle.audibleplayer.gui.JImage;
import com.amazon.kindle.audibleplayer.gui.NarrationSpeedListRow;
import com.amazon.kindle.audibleplayer.gui.widgets.PanelWidgetData;
import com.amazon.kindle.content.catalog.CatalogItem;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.control.action.URIActions;
import com.amazon.kindle.control.behavior.TransferClientData;
import com.amazon.kindle.control.util.ActionUtils;
import com.amazon.kindle.control.util.TransferUtils;
import com.amazon.kindle.device.BTService;
import com.amazon.kindle.device.BluetoothConnection;
import com.amazon.kindle.device.BluetoothListener;
import com.amazon.kindle.device.BluetoothSwitchOffException;
import com.amazon.kindle.device.CommunicationException;
import com.amazon.kindle.device.NoConnectionException;
import com.amazon.kindle.media.AudioException;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.net.WirelessEvent;
import com.amazon.kindle.net.WirelessListener;
import com.amazon.kindle.restricted.device.ApplicationRegistry;
import com.amazon.kindle.restricted.net.transfer.ContentDownloadHandler;
import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferListener;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.net.transfer.TransferStatus;
import com.amazon.kindle.screenReader.ScreenReaderService;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;
import com.torvolor.booklet.audibleplayer.bluetooth.BluetoothEnabledListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Main View - Audible Player
 */
public class PlayerView extends JPanel implements PlayerListener, 
        MultipleAccessibilityWidgetData,
        BluetoothListener,
        WirelessListener,
        TransferListener,
        EnablePlayerUIUpdate,
        SwitchToReaderController.SwitchToReaderControllerListener,
        BluetoothEnabledListener {
    /**
     * Logger shared by every instance; most branches that end a user action early log their reason
     * here before returning.
     */
    private static final Log LOG = Log.getLogger(PlayerView.class.getName());
    
    /**
     * Structured log template whose three keys are filled, in order, with the sync image index,
     * file offset and byte size when loadSyncImage fails with an exception other than IOException.
     */
    private static final LogMessage LOAD_SYNC_IMAGE_MESSAGE = new LogMessage("LoadSyncImage", 
            new String[] {"index", "offset", "size"});
    /**
     * Same three keys as the template above, used only for IOException from the seek or read in
     * loadSyncImage, so read failures can be told apart from image decoding failures.
     */
    private static final LogMessage LOAD_SYNC_IMAGE_IO_MESSAGE = new LogMessage("LoadSyncImage IO Exception", 
            new String[] {"index", "offset", "size"});
    
    /**
     * Widget names returned by getWidgetNames and matched case-insensitively in getWidgetInfo and
     * getAccessibilityWidgetInfo; renaming a constant changes the name that external widget
     * queries must send.
     */
    private static final String TIME_LEFT_LABEL_NAME = "timeLeftInChapterLabel";
    private static final String POSITION_SLIDER_NAME = "positionSlider";
    private static final String CURRENT_CHAPTER_LABEL_NAME = "currentChapterLabel";
    private static final String SEEK_BACKWARD_BUTTON_NAME = "seekBackwardButton";
    private static final String PLAY_PAUSE_BUTTON_NAME = "playPauseButton";
    private static final String SEEK_FORWARD_BUTTON_NAME = "seekForwardButton";
    private static final String NARRATION_SPEED_BUTTON_NAME = "narrationSpeedButton";
    private static final String CHAPTERS_BUTTON_NAME = "chaptersButton";
    private static final String ADD_BOOKMARK_BUTTON_NAME = "addBookmarkButton";
    private static final String VOLUME_BUTTON_NAME = "volumeButton";
    private static final String BLUETOOTH_DEVICE_BUTTON_NAME = "bluetoothDeviceButton";
    private static final String SWITCH_TO_READING_BUTTON_NAME = "switchToReadingButton";
    private static final String DOWNLOAD_LABEL_NAME = "downloadLabel";
    private static final String DOWNLOAD_BUTTON_NAME = "downloadButton";
    
    /**
     * 1,048,576 bytes; updateDownloadStatus divides byte counts by this to show megabytes.
     */
    private static final long MB_IN_BYTES = 1024 * 1024;
    /**
     * Threshold for the progress format: above 2,097,152 bytes the label uses whole megabytes, at
     * or below it one decimal place, so small files do not show 0/1MB.
     */
    private static final long TWO_MB_IN_BYTES = 2 * 1024 * 1024;
    
    /**
     * Local thumbnail paths, with %s replaced by the upper-cased asin; loadCoverArt tries the
     * portrait file first and the landscape file only when the portrait one is missing or empty.
     */
    private static final String THUMBNAIL_PORTRAIT_FORMAT = "/mnt/us/system/thumbnails/thumbnail_%s_AUDI_portrait.jpg";
    private static final String THUMBNAIL_LANDSCAPE_FORMAT = "/mnt/us/system/thumbnails/thumbnail_%s_AUDI_landscape.jpg";
    
    /**
     * 5000 ms. A slider seek that lands at or past the total duration is pulled back to this far
     * before the end, or to 0 when the whole title is shorter than 5000 ms.
     */
    private static final long END_MARGIN_MS = TimeUnit.SECONDS.toMillis(5);
    /**
     * 2000 ms. Positions are bucketed by integer division by this value and the slider is moved
     * only when the bucket changes, unless a refresh is forced.
     */
    private static final long POSITION_UPDATE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(2);
    
    /**
     * Owner of this view; getBooklet reads the booklet through it, and the dialogs get it as their
     * parent, so it must be set before anything else in the constructor.
     */
    private final PlayerDisplayController displayController;
    
    private JLabel timeLeftLabel;
    private AudibleSlider positionSlider;
    private JLabel currentChapterLabel;
    
    /* Cover Art */
    private JImage coverArtView;
    
    /* Download label and button */
    private JButton downloadButton;
    /**
     * The label and the button occupy the same bounds over the cover art; the code shows at most
     * one of them at a time, and hides both once the title is downloaded.
     */
    private JLabel downloadLabel;
     
    
    /* Playback Buttons */
    private ImageIcon playButtonIcon;
    /**
     * Play and pause icon pairs loaded in createPlaybackControls; updatePlayPauseIcon swaps
     * between them, so they must be loaded before createPlayPauseButton runs.
     */
    private ImageIcon playButtonPressedIcon;
    private ImageIcon pauseButtonIcon;
    private ImageIcon pauseButtonPressedIcon;
    private JButton playPauseButton;
    private JButton seekBackwardButton;
    private JButton seekForwardButton;
    /**
     * Reassigned by onPlaybackRateChanged, which replaces the button in its panel instead of
     * changing its text, so code must not keep an old reference to this button.
     */
    private JButton narrationSpeedButton;
    private JButton chaptersButton;
    private JButton addBookmarkButton;
    
    /* Bottom Panel Buttons */
    private JButton volumeButton;
    /**
     * Reassigned by refreshBtButton, which swaps in a new button at the same panel position
     * whenever the Bluetooth status text changes.
     */
    private JButton bluetoothButton;
    private JButton switchToReadingButton;
    /**
     * Empty label created once by setControlsEnabled and added to the bottom panel; it is visible
     * exactly when the switch-to-reading button is hidden.
     */
    private JComponent placeholderComponent;
    
    /**
     * Booklet resource bundle for labels, fonts, sizes and images; any missing key or a value of
     * the wrong type fails at the cast where it is read.
     */
    private final ResourceBundle resourceBundle;

    /**
     * Guard for the Bluetooth listener registration; it stays false if adding the listener throws,
     * so a later registerBtListener call tries again.
     */
    private final AtomicBoolean btListenerRegistered = new AtomicBoolean(false);
    /**
     * Set to true while this code itself changes the slider value or maximum, so the slider's
     * change listener ignores those events and does not start a seek; it is read and written on
     * the event thread.
     */
    private boolean updatingSlider;
    /**
     * Guard flags for the player and wireless listeners; they make register and unregister
     * idempotent, which lets dispose run at any time.
     */
    private boolean playerListenerRegistered;
    private boolean wirelessListenerRegistered;
    /**
     * Last seen Wi-Fi state. onWirelessEvent compares against it and acts only when the state
     * flips, and the download paths refresh it right before they register the wireless listener.
     */
    private boolean wirelessConnected;
    /**
     * Wireless service, fetched lazily by getWireless; onWirelessEvent ignores events until this
     * has been fetched.
     */
    private Wireless wireless;
    
    private TransferService transferService;
    
    /**
     * Name of the connected Bluetooth device, set by getBtStatusText. The connection-lost dialog
     * appears only while it is non-empty, and it is cleared when Bluetooth is off or when that
     * dialog is closed.
     */
    private String connectedBtDeviceName;
    /**
     * True while getBtStatusText last found a connected device with a non-empty name; the play
     * button copies it into btConnectedAtPress.
     */
    private final AtomicBoolean btConnected = new AtomicBoolean(false);
    /**
     * Set while a connection-lost dialog is pending or open, so repeated onOutputConnecting calls
     * do not stack dialogs.
     */
    private final AtomicBoolean connectionLostDialogShowing = new AtomicBoolean(false);
    /**
     * Time of the last play or pause tap, or 0 when no tap is pending. onPlayStateChanged swaps it
     * back to 0 as it reports latency, so each tap is measured once.
     */
    private final AtomicLong playPressTimeMillis = new AtomicLong(0);
    /**
     * Bluetooth connection state captured at the tap, so the play latency metric reflects the
     * state when the user pressed the button, not when playback started.
     */
    private final AtomicBoolean btConnectedAtPress = new AtomicBoolean(false);
    /**
     * The connection-lost dialog currently shown, kept so that closeConnectionLostDialog can close
     * it from outside the dialog's own flow.
     */
    private ConfirmationDialog connectionLostDialog;
    
    /**
     * Set by showWifiLostDialog before it queues the dialog, and cleared by showWifiDialog after
     * the dialog returns, so only one Wi-Fi-lost dialog is queued at a time.
     */
    private final AtomicBoolean wifiDialogShowing = new AtomicBoolean(false);
    private ConfirmationDialog wifiDialog;
    
    /**
     * Once a download has been tapped or cancelled this is true, and showDownloadButton then
     * offers resume text instead of the tap-to-download text; nothing in this class sets it back
     * to false.
     */
    private boolean downloadResumed;
    
    /**
     * Catalog entry for the title, set by openCatalogItem or looked up by the download button
     * handler on first use; startDownload reads its key, so it must be non-null there.
     */
    private CatalogItem catalogItem;
    
    private final AtomicBoolean transferListenerRegistered = new AtomicBoolean(false);
    
    /**
     * When false, onPlayPositionChanged drops position callbacks; setPlayerUIEnabled switches it
     * and forces one refresh when re-enabled.
     */
    private final AtomicBoolean updatesEnabled = new AtomicBoolean(true);
    /**
     * Last position handed to updatePlayerUI, used by onPlayPositionChanged to skip callbacks that
     * fall within the same second.
     */
    private final AtomicInteger lastPositionMs = new AtomicInteger(0);
    /**
     * Position at the last slider move. With integer division, -1 / 2000 is 0, so this start value
     * is in the same bucket as positions 0 to 1999 and only a forced refresh moves the slider
     * there.
     */
    private final AtomicInteger lastUiUpdatePositionMs = new AtomicInteger(-1);
    
    /**
     * Guard flag for the switch-to-reader listener; it lets dispose remove the listener only when
     * it was added.
     */
    private boolean switchListenerRegistered;
    
    /**
     * Becomes true after the listening position has been reset, either by showDownloadedState or
     * by the first progress update in updateDownloadStatus, so that reset happens at most once per
     * view; nothing here sets it back.
     */
    private final AtomicBoolean lphReset = new AtomicBoolean(false);
    
    /**
     * Used both as this panel's component name and as the widget name for the whole view in the
     * widget queries.
     */
    private static final String AUDIBLE_PLAYER_VIEW_NAME = "audible.player.view";
    /**
     * Localized title, given to the screen reader in the constructor and reused as the view's
     * widget data.
     */
    private final String viewTitle;
    
    /**
     * Created on first use by getAudioMetrics and passed to the player preferences when reading
     * the jump intervals for accessible text.
     */
    private AudioServiceMetrics audioMetrics;
    
    /**
     * Bluetooth service, fetched lazily by getBtService, which throws when the service is
     * unavailable.
     */
    private BTService btService;
    
    /**
     * Guard for the booklet's Bluetooth-enabled listener registration, so register and unregister
     * are idempotent.
     */
    private final AtomicBoolean bookletListenerRegistered = new AtomicBoolean(false);
    
    /**
     * coverArtLoaded stops further loads once a real cover has been applied; coverArtLoading stops
     * a second concurrent load. loadSyncImage clears coverArtLoaded so the cover can be shown
     * again when playback moves before the first sync image.
     */
    private final AtomicBoolean coverArtLoaded = new AtomicBoolean(false);
    private final AtomicBoolean coverArtLoading = new AtomicBoolean(false);
    
    /**
     * Open handle on the audio file used to read sync images. It is opened lazily by
     * loadSyncImage, closed by dispose, and touched only while holding syncFileLock.
     */
    private RandomAccessFile syncFile;
    /**
     * Sync image table from the file metadata, assumed sorted by start time; null means there are
     * no sync images or the view has been disposed.
     */
    private SyncImageInfo[] syncImages;
    /**
     * Index of the sync image now shown, or -1 when none is chosen and the cover art applies;
     * updateSyncImage skips work when the computed index equals this value.
     */
    private int currentSyncImageIndex = -1;
    /**
     * Mirror of whether Bluetooth is on; updatePlayPauseIcon shows the pause icon only when this
     * is true and the player is playing.
     */
    private final AtomicBoolean btEnabled = new AtomicBoolean(false);
    
    /**
     * Lock that serializes all sync image seeks and reads, and the close in dispose, on the single
     * shared file handle.
     */
    private final Object syncFileLock = new Object();
    
    /**
     * Spoken form of the last download label text; getDownloadAccessibleText prefers it over the
     * visible label text when it is non-empty.
     */
    private String lastDownloadAccessibleText;

    
    /**
     * Construct with the parent display controller (parent for this kindle component in context of UI).
     * 
     * @param displayController - the parent display controller.
     */
    public PlayerView(final PlayerDisplayController displayController) {
        this.displayController = displayController;
        // The booklet is reached through displayController, so this line depends on the assignment
        // above it.
        this.resourceBundle = getBooklet().getResourceBundle();
        
        // The title is registered with the screen reader before any async path runs, so the view
        // is announced even if loading fails.
        this.viewTitle = resourceBundle.getString("audible.player.view.title");
        ScreenReaderUtils.setViewTitle(this, viewTitle);
        setName(AUDIBLE_PLAYER_VIEW_NAME);

        // Read once at construction so every load-time metric reported from the later callbacks
        // carries the same cold-start value.
        final boolean coldStart = getBooklet().isActive();
        
        // verifyCanPlay takes two callbacks: the first is the path reported as not playable, which
        // waits on the catalog; the second loads the file and builds the playable view.
        getBooklet().verifyCanPlay(() -> {
            // The current asin is used if present; otherwise the asin passed at launch is tried.
            String asin = getBooklet().getAsin();
            
            if (StringUtils.isNullOrEmpty(asin)) {
                asin = getBooklet().getLaunchAsin();
            }
            
            // Final copy so the anonymous listener below can capture the resolved asin.
            final String resolvedAsin = asin;
            
            // With no asin at all, the GUI is never built and the booklet shows an error and
            // returns to the library.
            if (StringUtils.isNullOrEmpty(asin)) {
                LOG.error("PlayerView ctor no asin. exiting the booklet");
                getBooklet().showMessageAndGoToLibrary(getBooklet().getResourceBundle().getString("title.does.not.exist"));
                return;
            }
            
            // The GUI is built before the catalog watch starts, so openCatalogItem and
            // resetPlayerView find all components created.
            initGUI();
            
            // The watcher reports one of three outcomes: the item is missing for now, it becomes
            // available, or the wait times out.
            getBooklet().getTitleCatalogWatcher(new TitleCatalogWatcher.TitleCatalogWatcherListener() {
                @Override
                public void onItemMissing() {
                    showUpdatingLibrary();
                }
                
                @Override
                public void onItemAvailable(final CatalogItem item) {
                    // The item is opened first and the load time is measured afterwards, so the
                    // reported time includes opening it.
                    openCatalogItem(item);
                    final long loadTimeMs = System.currentTimeMillis() - getBooklet().getStartTimeMillis();
                    AudibleBooklet.perfLog.info("AudiblePlayer booklet loaded in " + loadTimeMs 
                            + " ms; the title cannot be played; cold start - " + coldStart);
                    BookletMetrics.reportLoadedNotPlayable(resolvedAsin, coldStart, loadTimeMs);
                }
                
                @Override
                public void onWatchTimeout() {
                    showDialogCannotFind();
                }
            });
        }, () -> getBooklet().loadFile(() -> {
            getBooklet().updateTitle();
            
            initGUI();
            
            // Registered before the download checks, so position and state callbacks reach the
            // view while the title is still downloading.
            registerPlayerListener();
            
            // For a partial download, the global transfer listener and a status refresh drive the
            // overlay. The launch intent is handled only when checkWifiRequiredFor has not shown
            // the Wi-Fi-lost dialog.
            if (!isFullyDownloaded(getBooklet().getAsin())) {
                // Is not downloaded
                addGlobalTransferListener();
                refreshDownloadStatus(getBooklet().getAsin());
                if (!checkWifiRequiredFor(getBooklet().getAsin())) {
                    processLaunchIntent();
                }
                final long loadTimeMs = System.currentTimeMillis() - getBooklet().getStartTimeMillis();
                AudibleBooklet.perfLog.info("AudiblePlayer booklet loaded in " + loadTimeMs 
                        + " ms; the title is not fully downloaded but can be played; cold start - " + coldStart);
                BookletMetrics.reportLoadedPartiallyDownloaded(getBooklet().getAsin(), coldStart, loadTimeMs);
            } else {
                // Downloaded
                showDownloadedState();
                processLaunchIntent();
                final long loadTimeMs = System.currentTimeMillis() - getBooklet().getStartTimeMillis();
                AudibleBooklet.perfLog.info("AudiblePlayer booklet loaded in " + loadTimeMs 
                        + " ms; the title is fully downloaded; cold start - " + coldStart);
                BookletMetrics.reportLoadedFullyDownloaded(getBooklet().getAsin(), coldStart, loadTimeMs);
            }
            // Runs on both paths; the registration and library checks happen on a background
            // thread and may replace the view with a dialog.
            checkTitleInLibrary();
        }));
    }
    

    /**
     * Throws RuntimeException when the registration service is missing. The only caller is the
     * background task in checkTitleInLibrary, so the exception ends that task before the library
     * check runs.
     */
    private boolean isRegisteredWithAmazon() {
        AmazonRegistrationService registrationService = 
                (AmazonRegistrationService) getBooklet().getBookletContext().getService(AmazonRegistrationService.class);

        if (registrationService == null) {
            LOG.error("checkIfTitleExistsInUsersLibrary: couldNotGetAmazonRegistrationService");
            throw new RuntimeException("checkIfTitleExistsInUsersLibrary: couldNotGetAmazonRegistrationService");
        }

        return registrationService.isRegistered();
    }
    
    /**
     * Ask the user to register the device. If declined, navigate to the library.
     */
    public void showRegisterDialog() {
        ResourceBundle resource = ResourceBundle.getBundle(
            "com.amazon.kindle.home.resources.ActionResources");
        int registerIndex =  (Integer)resource.getObject("register.index");
        int result = ConfirmationDialog.showDialog(getBooklet().getName(), 
                                               resource.getString("register.message.label"), 
                                               resource.getString("register.title.label"), 
                                               resource.getStringArray("register.button.labels"));
        if (result == registerIndex) {
            LOG.info("showRegisterDialog: invoking device registration page");
            ActionUtils.performAction(URIActions.create("VIEW_REQUEST_ID_REGISTRATION"));
        } else {
            LOG.info("showRegisterDialog: device registration cancelled. Navigate to the library.");
            getBooklet().gotoLibrary();
        }
    }
    
    /**
     * The check runs at minimum thread priority. Registration is checked before the library entry,
     * and each failure first closes the Wi-Fi and Bluetooth dialogs on the event thread so that
     * only its own dialog is left on screen.
     */
    private void checkTitleInLibrary() {
        final String asin = getBooklet().getAsin();
        if (StringUtils.isNullOrEmpty(asin)) {
            LOG.warning("checkIfTitleExistsInUsersLibrary. asin is null or empty");
            return;
        }
        
        ThreadPool.getInstance().execute(() -> {
            if (!isRegisteredWithAmazon()) {
                LOG.warning("checkIfTitleExistsInUsersLibrary. devices is not registered asin - " + asin);
                SwingUtilities.invokeLater(() -> {
                    closeWifiDialog();
                    dismissBtDialog();
                    showRegisterDialog();
                });
                BookletMetrics.reportDeviceNotRegistered(asin);
                return;
            }
            
            if (getBooklet().getCatalogUtils().findLibraryEntryByAsin(asin) == null) {
                LOG.warning("checkIfTitleExistsInUsersLibrary. cloud entry does not exist in ccat for asin - " + asin);
                SwingUtilities.invokeLater(() -> {
                    closeWifiDialog();
                    dismissBtDialog();
                    showDialogCannotFind();
                });
                BookletMetrics.reportLibraryEntryMissing(asin);
            }
        }, "checkIfTitleExistsInUsersLibrary", Thread.MIN_PRIORITY);
    }
    
    /**
     * Listeners are removed before the shared state below is cleared, and each remove is skipped
     * when its flag shows it was never added.
     */
    public void dispose() {
        removeGlobalTransferListener();
        unregisterWirelessListener();
        unregisterPlayerListener();
        unregisterSwitchListener();
        unregisterBtListener();
        unregisterBookletListener();
        
        // Each unregister call is guarded by its flag, so dispose can run more than once or before
        // registration has happened. The sync file is closed and the image index reset, so the
        // next sync image is loaded from scratch. The close waits for a sync image load that is
        // reading; a load queued after it finds syncImages cleared and reads nothing.
        catalogItem = null;
        syncImages = null;
        synchronized (syncFileLock) {
            if (syncFile != null) {
                try {
                    syncFile.close();
                } catch (IOException e) {
                    LOG.error("Failed to close fis", e);
                }
            }
            syncFile = null;
        }
        currentSyncImageIndex = -1;
    }
    
    @Override
    public void onSourceChanged(AudibleFileMetadata fileMetadata) {
        // Do nothing
    }
    
    /**
     * Re-enabling reads the position on a pool thread and forces a refresh, bypassing both the
     * same-second check and the 2000 ms slider bucket; disabling only stops later callbacks.
     */
    @Override
    public void setPlayerUIEnabled(boolean enabled) {
        updatesEnabled.set(enabled);

        // Reads back the value just set; when it is false, nothing is scheduled.
        if (updatesEnabled.get()) {
            // Refresh immediately
            ThreadPool.getInstance().execute(() -> {
                final int position = getAudioPlayer().getPosition();

                SwingUtilities.invokeLater(() -> {
                    updatePlayerUI(position, true);
                });
            }, "setEnableUpdatePlayerUI");
        }
    }

    // Only update the slider once every POSITION_UPDATE_INTERVAL_MS
    private boolean isPositionChangedBeyondInterval(int positionMs) {
        return (positionMs / POSITION_UPDATE_INTERVAL_MS != lastUiUpdatePositionMs.get() / POSITION_UPDATE_INTERVAL_MS);
    }

    /**
     * All widget updates are queued on the event thread, while updateSyncImage runs on the
     * caller's thread. The slider gets the chapter-relative position from the player, not
     * positionMs.
     */
    private void updatePlayerUI(int positionMs, boolean forceRefresh) {
        SwingUtilities.invokeLater(() -> {
            final String timeLeft = getTimeLeftText();

            // Recorded inside the queued task, so onPlayPositionChanged sees the new value only
            // after this task has run.
            lastPositionMs.set(positionMs);

            if (forceRefresh || isPositionChangedBeyondInterval(positionMs)) {
                lastUiUpdatePositionMs.set(positionMs);

                // The flag brackets setValue so the slider's change listener treats this move as
                // programmatic and starts no seek.
                updatingSlider = true;

                positionSlider.setValue(getAudioPlayer().getPositionInChapter());

                updatingSlider = false;
            }

            // setText is skipped when the text is unchanged, which avoids needless relayout on
            // every callback.
            if (!Objects.equals(timeLeft, timeLeftLabel.getText())) {
                timeLeftLabel.setText(timeLeft);
            }
        });

        // May start a background sync image read when the position has crossed into another
        // image's range.
        updateSyncImage(positionMs);
    }

    @Override
    public void onPlayPositionChanged(final int positionMs) {
        // Callbacks are dropped while updates are disabled and when isSameSecond reports the same
        // second as the last handled position, which limits UI work to about once per second.
        if (!updatesEnabled.get()) {
            return;
        } else if (BookmarksAndLphController.isSameSecond(positionMs, lastPositionMs.get())) {
            return;
        }

        updatePlayerUI(positionMs, false);
    }

    @Override
    public void onPlayResourceInitialized(boolean playing) {
        // Do nothing
    }

    @Override
    public void onProgressChanged(final int chapter) {
        // Updates the chapter label and the slider maximum for the new chapter index on the event
        // thread.
        SwingUtilities.invokeLater(() -> updateChapterLabel(chapter));
    }
    
    @Override
    public void onPlayedThroughTheEnd(AudibleFileMetadata fileMetadata) {
        // Do nothing
    }
    
    @Override
    public void onPlayStateChanged(final AudiblePlaybackState playbackState) {
        // Latency is reported only when a tap is pending. getAndSet(0) consumes the timestamp, so
        // a later state change is not counted again; states other than PLAYING and PAUSED leave
        // the tap pending.
        if (playbackState == AudiblePlaybackState.PLAYING && playPressTimeMillis.get() > 0) {
            long timeElapsedMs = System.currentTimeMillis() - playPressTimeMillis.getAndSet(0);
            boolean btConnectedCopy = btConnectedAtPress.get();
            AudibleBooklet.perfLog.info("Play: " + timeElapsedMs 
                    + " ms; BT device was " + (btConnectedCopy ? "connected" : "not connected") 
                    + " when button was tapped. cold start - " + getBooklet().isActive());
            BookletMetrics.reportPlayLatency(getBooklet().getAsin(), btConnectedCopy, timeElapsedMs);
        } else if (playbackState == AudiblePlaybackState.PAUSED && playPressTimeMillis.get() > 0) {
            long timeElapsedMs = System.currentTimeMillis() - playPressTimeMillis.getAndSet(0);
            AudibleBooklet.perfLog.info("Pause: " + timeElapsedMs + " ms; cold start - " + getBooklet().isActive());
            BookletMetrics.reportPauseLatency(getBooklet().getAsin(), timeElapsedMs);
        }
        
        // The icon is refreshed for every state change, not only the ones that report latency.
        SwingUtilities.invokeLater(() -> updatePlayPauseIcon());
    }
    
    @Override
    public void onPlaybackRateChanged(final float newSpeed) {
        // Replaces the speed button with a new one showing the new speed, keeping its font, height
        // and first action listener. remove(0) relies on the speed button being the first child of
        // its panel, which holds for the layout built in createSecondaryButtons.
        SwingUtilities.invokeLater(() -> {
            JPanel buttonsPanel = (JPanel) narrationSpeedButton.getParent();
            final JButton button = createLinkButton(buttonsPanel, formatSpeed(newSpeed), narrationSpeedButton.getFont(), 
                    Component.LEFT_ALIGNMENT, SwingConstants.LEFT, narrationSpeedButton.getHeight(), 
                    narrationSpeedButton.getActionListeners()[0]);
            buttonsPanel.remove(0);
            narrationSpeedButton = button;
            buttonsPanel.add(button, 0);
            buttonsPanel.doLayout();
            buttonsPanel.invalidate();
        });
    }
    
    @Override
    public void onLphChanged(int position) {
        // Do nothing
    }
    
    @Override
    public void onError(final long errorCode) {
        // Errors refresh the icon so it matches the player's actual playing state after a failure.
        SwingUtilities.invokeLater(() -> updatePlayPauseIcon());
    }
    
    @Override
    public void onOutputConnecting() {
        // The dialog method itself decides whether to show anything, based on a known device name
        // and the screen reader state.
        showConnectionLostDialog();
    }
    
    /**
     * The transfer listener is global, so every transfer's status arrives here; only updates whose
     * client data parses, whose content type matches the literal and whose key equals the current
     * asin are passed on.
     */
    @Override
    public void onTransferStatusChanged(final TransferStatus status) {
        final String body = status.getClientData();
        if (StringUtils.isNullOrEmpty(body)) {
            return;
        }
        
        final TransferClientData transferClientData = TransferClientData.parse(body);
        if (transferClientData == null) {
            return;
        }
        
        final String cdeType = transferClientData.getCdeType();
        if (StringUtils.isNullOrEmpty(cdeType) || !"AUDI".equals(cdeType)) {
            return;
        }
        
        final String cdeKey = transferClientData.getCdeKey();
        if (StringUtils.isNullOrEmpty(cdeKey) || !cdeKey.equals(getBooklet().getAsin())) {
            return;
        }
        
        updateDownloadStatus(status.getStatus(), status.getContentLength(), status.getBytesDownloaded(), status.getDeferReason());
    }
    
    @Override
    public void onDownloadStarted() {
        // Switch to reading stays disabled from this call until onDownloadFinished, whatever the
        // success flag passed there.
        switchToReadingButton.setEnabled(false);
    }
    
    @Override
    public void onDownloadFinished(boolean success) {
        switchToReadingButton.setEnabled(true);
    }
    
    
    /**
     * True only when the loaded metadata belongs to this catalog item's key and reports a full
     * download; a null item or missing metadata gives false.
     */
    private boolean isCatalogItemDownloaded(final CatalogItem catalogItem) {
        return ((catalogItem != null) 
                && (getFileMetadata() != null)
                && catalogItem.getCDEKey().equals(getFileMetadata().getAsin()) 
                && getFileMetadata().isFullyDownloaded());
    }
    
    /**
     * Same test by asin; a null or empty asin gives false without touching the metadata.
     */
    private boolean isFullyDownloaded(final String asin) {
        return (!StringUtils.isNullOrEmpty(asin)
                && (getFileMetadata() != null)
                && asin.equals(getFileMetadata().getAsin())
                && getFileMetadata().isFullyDownloaded());
    }
    
    
    /**
     * Uses the cached transfer service; any transfer for the asin whose status differs from 8
     * counts as in progress.
     */
    private boolean isTransferInProgress() {
        Transfer transfer = AudibleDetailViewFactory.findTransfer(
                    getTransferService(), getBooklet().getAsin());
        // 8 is the finished transfer status
        return ((transfer != null)
                && (transfer.getStatus() != 8));
    }

    /**
     * Shows the button and hides the progress label, then refreshes the cancel overlay before
     * choosing the button text.
     */
    private void showDownloadButton() {
        downloadButton.setVisible(true);
        downloadLabel.setVisible(false);
        
        updateDownloadState();
        
        String text;
        // The Wi-Fi text appears only when an unfinished transfer (status other than 8) exists and AudibleSdkUtil.isWifiConnected(getWireless())
        // is false. Otherwise downloadResumed, which is set after a download tap or a cancel,
        // picks the resume text over tap-to-download.
        if (isTransferInProgress() && !AudibleSdkUtil.isWifiConnected(getWireless())) {
            text = resourceBundle.getString("wifi.required.text");
        } else {
            text = resourceBundle.getString(downloadResumed ? "resume.download.text" : "tap.to.download.text");
        }

        
        downloadButton.setText(text);
    }
    
    /**
     * The cancel overlay is shown only when the title is not fully downloaded and an unfinished
     * transfer exists; getFileMetadata and getBooklet().getFileMetadata() read the same object.
     */
    private void updateDownloadState() {
        boolean showCancelButton = false;
        if ((getFileMetadata() == null) || !getBooklet().getFileMetadata().isFullyDownloaded()) {
            final Transfer transfer = AudibleDetailViewFactory.findTransfer(getBooklet().getAsin());
            showCancelButton = (transfer != null) && (transfer.getStatus() != 8);
        }
        coverArtView.setCancelVisible(showCancelButton);
        
        // Showing cancel also starts listening for Wi-Fi changes; this method never stops
        // listening.
        if (showCancelButton) {
            registerWirelessListener();
        }
    }
    
    /**
     * Order matters: the overlay hides first, then the view resets from the loaded file, the
     * position reset is marked done, and Wi-Fi prompts and listening stop because no transfer
     * remains.
     */
    private void showDownloadedState() {
        downloadButton.setVisible(false);
        downloadLabel.setVisible(false);
        
        updateDownloadState();
        
        resetPlayerView();
        lphReset.set(true);
        dismissWifiDialog();
        unregisterWirelessListener();
    }
    
    /**
     * Status values 1 to 6 and 8 are handled by updateDownloadStatus; every other value, for
     * example 0 or 7, counts as unknown and falls back to the download button.
     */
    private boolean isStatusUnknown(final int status) {
        boolean unknown = true;
        
        switch (status) {
            case 1: // intentional fall through
            case 2: // intentional fall through
            case 3: // intentional fall through
            case 4: // intentional fall through
            case 5: // intentional fall through
            case 6: // intentional fall through
            case 8: {
                unknown = false;
                break;
            }
        }
        
        return unknown;
    }
    
    /**
     * showDownloadButton sets its own text first, then the text is overwritten with the
     * insufficient-space message from a shared utility bundle.
     */
    private void showInsufficientSpace() {
        final String insufficientSpaceText = ResourceBundle.getBundle("com.amazon.kindle.control.resources.UtilResources")
                .getString("download.status.insufficientspace.cover");
        
        showDownloadButton();
        downloadButton.setText(insufficientSpaceText);
    }
    
    /**
     * Runs on the event thread. Known statuses show the progress label and the cancel overlay,
     * while unknown ones show the download button; the label text and accessible text chosen by
     * the switch are stored at the end.
     */
    private void updateDownloadStatus(final int status, final long contentLength, final long downloadProgress,
                                    final int deferReason) {
        SwingUtilities.invokeLater(() -> {
            String text = null;
            String accessibleText = null;
            
            if (isStatusUnknown(status)) {
                // Show download button because we don't know what the status is
                showDownloadButton();
            } else {
                downloadButton.setVisible(false);
                downloadLabel.setVisible(true);
                
                coverArtView.setCancelVisible(true);
                
                switch (status) {
                    case 1: //intentional fall through
                    case 2: //intentional fall through
                    case 6: {
                        // For statuses 1, 2 and 6, losing Wi-Fi switches back to the download
                        // button and returns before the final setText, so the label keeps its
                        // previous text while hidden.
                        if (!AudibleSdkUtil.isWifiConnected(getWireless())) {
                            // Not connected to wifi anymore
                            showDownloadButton();
                            return;
                        }
                        
                        text = resourceBundle.getString("status.queued");
                        accessibleText = text;
                        
                        // Checked after the queued text is chosen; a deferral for insufficient
                        // space replaces the label with the insufficient-space button and also
                        // returns early.
                        if (TransferUtils.isDeferred(status) 
                                && TransferUtils.isInsufficientSpace(deferReason)) {
                            showInsufficientSpace();
                            return;
                        }
                        
                        break;
                    }
                    
                    case 3: // intentional fall through
                    // accessibleText stays null here, so getDownloadAccessibleText falls back to
                    // the visible label text.
                    case 4: {
                        text = resourceBundle.getString("status.preparing.to.download");
                        break;
                    }
                    
                    case 5: {
                        // A zero or negative content length means the size is not known yet, which
                        // is shown as preparing instead of a progress figure.
                        if (contentLength > 0) {
                            if (downloadProgress != contentLength) {
                                // Multiplying before dividing keeps precision; for example,
                                // 3,145,728 of 10,485,760 bytes gives 314,572,800 / 10,485,760 =
                                // 30 percent.
                                int downloadPercentage = (int) ((downloadProgress * 100) / contentLength);
                                
                                // Above 2 MB both sizes truncate to whole megabytes, so the
                                // example above reads 3/10MB (30%).
                                if (contentLength > TWO_MB_IN_BYTES) {
                                    int progressMb = (int) (downloadProgress / MB_IN_BYTES);
                                    int contentLengthMb = (int) (contentLength / MB_IN_BYTES);
                                    
                                    text = String.format("%d/%dMB (%d%%)", 
                                            progressMb, contentLengthMb, downloadPercentage);
                                    
                                    accessibleText = MessageFormat.format(
                                            resourceBundle.getString("download.label.accessibility.text.format"),
                                            progressMb, contentLengthMb, downloadPercentage);
                                } else {
                                    // At or below 2 MB one decimal is kept; for example, 524,288
                                    // of 1,572,864 bytes reads 0.5/1.5MB (33%).
                                    double progressMb = (double) downloadProgress / MB_IN_BYTES;
                                    double contentLengthMb = (double) contentLength / MB_IN_BYTES;
                                    
                                    text = String.format("%.1f/%.1fMB (%d%%)", progressMb, contentLengthMb, 
                                            downloadPercentage);
                                    accessibleText = MessageFormat.format(
                                            resourceBundle.getString("download.label.accessibility.text.format"),
                                            progressMb, contentLengthMb, downloadPercentage);
                                }
                                
                                // On the first progress update while the title can play, the
                                // listening position is reset once, the view is rebuilt from the
                                // loaded file and player callbacks are started.
                                if (!lphReset.get() && getBooklet().canPlay()) {
                                    getBooklet().getBookmarksController().resetLphPosition();
                                    lphReset.set(true);
                                    resetPlayerView();
                                    registerPlayerListener();
                                }
                            } else {
                                // When the received bytes equal the content length, the label says
                                // downloaded even before status 8 arrives.
                                text = resourceBundle.getString("status.downloaded");
                                accessibleText = text;
                            }
                        } else {
                            text = resourceBundle.getString("status.preparing.to.download");
                            accessibleText = text;
                        }
                        break;
                    }
                    
                    case 8: {
                        // Status 8 reloads the file and shows the downloaded state in the load
                        // callback; meanwhile the label text is set to null below.
                        getBooklet().loadFile(() -> showDownloadedState());
                        break;
                    }
                }
            }
            
            // Unknown statuses and status 8 leave text null here, which clears the label and the
            // stored accessible text.
            downloadLabel.setText(text);
            lastDownloadAccessibleText = accessibleText;
        });
    }
    
    
    /**
     * With no transfer, only the download button is shown. Otherwise the Wi-Fi baseline is taken
     * before the listener is registered, so the first wireless event is compared with a fresh
     * value.
     */
    private void refreshDownloadStatus(final String asin) {
        final Transfer transfer = AudibleDetailViewFactory.findTransfer(asin);
        if (transfer == null) {
            SwingUtilities.invokeLater(() -> showDownloadButton());
        } else {
            wirelessConnected = AudibleSdkUtil.isWifiConnected(getWireless());
            registerWirelessListener();
            updateDownloadStatus(transfer.getStatus(), transfer.getContentLength(), 
                    transfer.getBytesDownloaded(), transfer.getDeferReason());
        }
    }
    
    /**
     * Shows the spinner and an updating-library title while the catalog watcher waits for the
     * item.
     */
    private void showUpdatingLibrary() {
        getBooklet().showSpinner();
        getBooklet().setWindowTitle(getBooklet().getResourceBundle().getString("updating.library.text"));
    }
    
    /**
     * A title passed at launch wins; the catalog title is used only when none was given and it is
     * non-empty.
     */
    private void setTitleFromCatalog(final CatalogItem catalogItem) {
        if (StringUtils.isNullOrEmpty(getBooklet().getLaunchTitle())) {
            // The launch title is not provided, try to get it from the catalog
            final String title = getCatalogTitle(catalogItem);
            if (!StringUtils.isNullOrEmpty(title)) {
                getBooklet().setWindowTitle(title);
            }
        } 
    }
    
    /**
     * Returns the first catalog title, or null when the item, its title array, the first entry or
     * that entry is missing.
     */
    private String getCatalogTitle(final CatalogItem catalogItem) {
        if (catalogItem == null) {
            return null;
        }
        
        if (catalogItem.getTitles() != null) {
            if (catalogItem.getTitles().length > 0) {
                final LString lString = catalogItem.getTitles()[0];
                if (lString != null) {
                    return lString.getString();
                }
            }
        }
        
        return null;
    }
    
    /**
     * Fetched once and cached; a missing service throws RuntimeException instead of returning
     * null, so callers never check for null.
     */
    private TransferService getTransferService() {
        if (transferService == null) {
            transferService = (TransferService) getBooklet().getBookletContext().getService(TransferService.class);
            if (transferService == null) {
                LOG.error("download: TransferService is null");
                throw new RuntimeException("TransferService is null");
            }
        }
        
        return transferService;
    }
    
    /**
     * The flag keeps the listener from being added twice when several paths detect a partial
     * download.
     */
    private void addGlobalTransferListener() {
        if (transferListenerRegistered.get()) {
            return;
        }
        
        getTransferService().addTransferListener(this);
        transferListenerRegistered.set(true);
    }
    
    private void removeGlobalTransferListener() {
        if (!transferListenerRegistered.get()) {
            return;
        }
        
        getTransferService().removeTransferListener(this);
        transferListenerRegistered.set(false);
    }
    
    /**
     * The view is refreshed and player callbacks are started only in the open callback, after the
     * file is available.
     */
    private void loadFileAndRefresh(final String fileName) {
        getBooklet().openFile(fileName, () -> {
            resetPlayerView();
            registerPlayerListener();
        });
    }
    
    /**
     * A non-archived item is opened from its location right away. An archived item resets the view
     * now, then on a pool thread looks up the companion e-book and shows either download status or
     * the downloaded state.
     */
    private void openCatalogItem(final CatalogItem catalogItem) {
        this.catalogItem = catalogItem;
        getBooklet().updateTitle();
        setTitleFromCatalog(catalogItem);
        
        if (!catalogItem.isArchived()) {
            loadFileAndRefresh(catalogItem.getLocation());
            // Handled only if isCurrentFileLoaded is already true at this moment; otherwise
            // processLaunchIntent returns without doing anything and keeps the intent.
            processLaunchIntent();
        } else {
            resetPlayerView();
            ThreadPool.getInstance().execute(() -> {
                getBooklet().lookupCompanionEbook();
                if (!isCatalogItemDownloaded(catalogItem)) {
                    addGlobalTransferListener();
                    refreshDownloadStatus(catalogItem.getCDEKey());
                    if (!checkWifiRequiredFor(catalogItem.getCDEKey())) {
                        processLaunchIntent();
                    }
                } else {
                    showDownloadedState();
                    processLaunchIntent();
                }
            }, "openCatalogItem");
        }
    }
    
    /**
     * Returns true when an intent was handled. The intent is cleared before acting on it so it is
     * not handled a second time, and nothing happens while the file is not loaded.
     */
    private boolean processLaunchIntent() {
        if (!isCurrentFileLoaded()) {
            // Can't handle the intent if the file is not loaded
            return false;
        }
        
        final LaunchIntent launchIntent = getBooklet().getLaunchIntent();
        if (launchIntent == LaunchIntent.CHAPTERS) {
            getBooklet().clearLaunchIntent();
            LOG.info("processLaunchIntent: LaunchIntent.CHAPTERS: show chapters");
            showChapters();
            return true;
        } else if (launchIntent == LaunchIntent.BOOKMARKS_AND_NOTES) {
            getBooklet().clearLaunchIntent();
            LOG.info("processLaunchIntent: LaunchIntent.BOOKMARKS_AND_NOTES: show bookmarks and notes");
            BookmarksAndNotesDisplayController.getInstance(getBooklet()).show(null, false, true, null);
            return true;
        }
        
        return false;
    }
    
    /**
     * Cached after the first lookup; a missing service throws RuntimeException.
     */
    private Wireless getWireless() {
        if (wireless == null) {
            wireless = (Wireless) getBooklet().getBookletContext().getService(Wireless.class);
            if (wireless == null) {
                LOG.error("Cannot get Wireless");
                throw new RuntimeException("Cannot get Wireless");
            }
        }
        
        return wireless;
    }
    
    /**
     * The flag check makes repeated registration from the download paths harmless.
     */
    private void registerWirelessListener() {
        if (wirelessListenerRegistered) {
            return;
        }
        
        getWireless().addWirelessListener(this);
        
        wirelessListenerRegistered = true;
    }
    
    private void unregisterWirelessListener() {
        if (!wirelessListenerRegistered) {
            return;
        }
        
        getWireless().removeWirelessListener(this);
        
        wirelessListenerRegistered = false;
    }
    
    /**
     * Guarded so that the several paths that start callbacks after a load or reset do not add this
     * view twice.
     */
    private void registerPlayerListener() {
        if (playerListenerRegistered) {
            // Already registered
            return;
        }
        
        getAudioPlayer().addListener(this);
        
        playerListenerRegistered = true;
    }
    
    private void unregisterPlayerListener() {
        if (!playerListenerRegistered) {
            // Already unregistered
            return;
        }
        
        getAudioPlayer().removeListener(this);
        
        playerListenerRegistered = false;
    }
        

    private boolean isCurrentFileLoaded() {
        return getBooklet().isCurrentFileLoaded();
    }
    
    
    /**
     * Refreshes the time-left text, chapter label, slider and cover art from the current file.
     * Controls are enabled only when the file is loaded and the booklet reports it can play; an
     * unloaded file shows an empty time-left label.
     */
    private void resetPlayerView() {
        final boolean loaded = isCurrentFileLoaded();
        final String timeLeft = loaded ? getTimeLeftText() : "";
        timeLeftLabel.setText(timeLeft);
        
        updateChapterInfo();
        updateSliderPosition();
        loadCoverArt();
        
        setControlsEnabled(loaded && getBooklet().canPlay());
    }
    
    
    /**
     * Shows the cannot-find message and returns to the previous screen.
     */
    private void showDialogCannotFind() {
        getBooklet().showMessageAndNavigateBack(
                resourceBundle.getString("cannot.find.audiobook.error.message"));
    }

    
    /**
     * The parent booklet is cast to the concrete booklet type; every service lookup in this class
     * goes through it.
     */
    private AudibleBooklet getBooklet() {
        return (AudibleBooklet) displayController.getParentBooklet();
    }

    /**
     * The label and button get the same size and absolute bounds centered in the cover-art panel,
     * which uses a null layout; for example, a 600-pixel-wide panel and a 300-pixel button give x
     * = 150.
     */
    private void createDownloadPanel(final JPanel coverArtPanel, final int coverArtPanelWidth, final int coverArtPanelHeight) {
        Font downloadFont = 
            (Font) resourceBundle.getObject("player.download.panel.font");
        
        // The initial text is a placeholder; updateDownloadStatus sets the real text before the
        // label is shown.
        downloadLabel = new JLabel("QUEUED");
        downloadLabel.setHorizontalAlignment(SwingConstants.CENTER);
        downloadLabel.setVerticalAlignment(SwingConstants.CENTER);
        
        downloadButton = new JButton(resourceBundle.getString("tap.to.download.text"));
        Dimension buttonSize = (Dimension) resourceBundle.getObject("player.download.button.size");
        
        downloadButton.setFont(downloadFont);
        downloadLabel.setFont(downloadFont);
        
        downloadButton.setOpaque(false);
        downloadButton.setContentAreaFilled(false);
        downloadButton.setBorder(
                BorderFactory.createLineBorder(Color.BLACK, 
                        ((Integer)resourceBundle.getObject("player.download.button.border.thickness")).intValue()));
        // The label reuses the button's line border so switching between them keeps the same
        // outline.
        downloadLabel.setBorder(downloadButton.getBorder());
        downloadLabel.setOpaque(true);
        downloadLabel.setBackground(Color.white);
        
        int downloadIconTextGap =   
            (Integer) resourceBundle.getObject("player.download.button.icon.text.gap");
        
        downloadButton.setPreferredSize(new Dimension(buttonSize.width, buttonSize.height));
        downloadButton.setMinimumSize(downloadButton.getPreferredSize());
        downloadButton.setMaximumSize(downloadButton.getPreferredSize());
        
        downloadLabel.setPreferredSize(new Dimension(buttonSize.width, buttonSize.height));
        // Minimum and maximum are taken from the button's preferred size, which holds the same
        // width and height as the label's.
        downloadLabel.setMinimumSize(downloadButton.getPreferredSize());
        downloadLabel.setMaximumSize(downloadButton.getPreferredSize());

        ImageIcon defaultIcon = (ImageIcon) resourceBundle.getObject("image.download.arrow.default");
        ImageIcon pressedIcon = (ImageIcon) resourceBundle.getObject("image.download.arrow.pressed");
        ImageIcon disabledIcon = (ImageIcon) resourceBundle.getObject("image.download.arrow.disabled");
        
        downloadButton.setIcon(defaultIcon);
        downloadButton.setPressedIcon(pressedIcon);
        downloadButton.setDisabledIcon(disabledIcon);
        downloadButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        downloadButton.setIconTextGap(downloadIconTextGap);
       
        // position the download button   
        downloadButton.setBounds((coverArtPanelWidth - buttonSize.width) / 2, 
                (coverArtPanelHeight - buttonSize.height) / 2, 
                buttonSize.width, buttonSize.height);
        
        downloadLabel.setBounds((coverArtPanelWidth - buttonSize.width) / 2, 
                (coverArtPanelHeight - buttonSize.height) / 2, 
                buttonSize.width, buttonSize.height);
        
        downloadButton.setVisible(false);
        downloadLabel.setVisible(false);
        
        coverArtPanel.add(downloadButton);
        coverArtPanel.add(downloadLabel);
        
        // The cloud check runs on the event thread and leaves the screen when cloud access is not
        // allowed; all other work runs on a pool thread.
        downloadButton.addActionListener(e -> {
            if (!getBooklet().checkCloudAllowed()) {
                LOG.info("Cannot download audiobook " + getBooklet().getAsin() 
                        + ". cloud locked");
                BookletMetrics.reportDownloadCloudLocked();
                getBooklet().navigateBack();
                return;
            }
            
            ThreadPool.getInstance().execute(() -> {
                final ApplicationRegistry appReg = 
                    (ApplicationRegistry) getBooklet().getBookletContext().getService(ApplicationRegistry.class);
                if (appReg == null) {
                    LOG.error("download: ApplicationRegistry is null");
                    return;
                }

                // The catalog entry is looked up lazily by asin; without it the handler stops,
                // because startDownload needs its key.
                if (catalogItem == null) {
                    CatalogService catalogService = (CatalogService) getBooklet().getBookletContext().getService(CatalogService.class);
                    if (catalogService == null) {
                        LOG.error("download: CatalogService is null");
                        return;
                    }
                    
                    catalogItem = new AudibleCatalogUtils(catalogService).findEntryByAsin(getBooklet().getAsin());
                    if (catalogItem == null) {
                        LOG.error("Download button click handler: cannot find " + getBooklet().getAsin() 
                                + " in ccat");
                        return;
                    }
                }
                
                // Any open Wi-Fi dialog is closed before the connection is checked, so the prompt
                // below does not stack on an older one.
                closeWifiDialog();
                if (!AudibleSdkUtil.isWifiConnected(getWireless())) {
                    LOG.info("Download button click handler: not connected to wifi");
                    BookletMetrics.reportDownloadNoWifi();
                    
                    // With no unfinished transfer, the user is asked to connect: Connect continues
                    // with the download, while Cancel or closing the dialog stops here. With an
                    // unfinished transfer, a connection is requested directly without asking.
                    if (!isTransferInProgress()) {
                        LOG.info("Download button click handler: the audiobook " + getBooklet().getAsin() 
                                + " is not in transfer list");
                        if (!showWifiDialog(getBooklet().getResourceBundle().getString("no.wifi.dialog.title"),
                                getBooklet().getResourceBundle().getString("no.wifi.dialog.message.format"))) {
                            return;
                        }
                    } else {
                        ensureConnectedToWifi();
                    }                
                } else {
                    LOG.info("Download button click handler: connected to wifi");
                    BookletMetrics.reportDownloadWifiConnected();
                }

                // Re-reads Wi-Fi after the prompt and keeps it as the baseline for
                // onWirelessEvent; the download proceeds even when still not connected, and that
                // case is only logged and reported.
                this.wirelessConnected = AudibleSdkUtil.isWifiConnected(getWireless());
                if (!wirelessConnected) {
                    LOG.warning("Download button click handler: still not connected to Wifi");
                    BookletMetrics.reportDownloadStillNoWifi();
                }
                
                registerWirelessListener();
                // Set before starting, so any later download button shows the resume text.
                downloadResumed = true;
                startDownload(appReg);  
            }, "DownloadButton.action");
        });
    }
    
    /**
     * Scans every transfer. Those for other items, or with no or unparseable client data, feed
     * minPriority, the smallest priority seen, or -1 when none; a transfer whose key matches the
     * catalog item becomes foundTransfer, the last match winning.
     */
    private void startDownload(final ApplicationRegistry appReg) {
        int minPriority = -1;
        Transfer foundTransfer = null;
        
        for (Object o : getTransferService().getTransfers().values()) {
            if (o == null || !(o instanceof Transfer)) {
               continue;
            }
            
            Transfer transfer = (Transfer)o;
            int priority = transfer.getPriority();
            final String transferClientData = transfer.getClientData();
            if (StringUtils.isNullOrEmpty(transferClientData)) {
                if (minPriority == -1 || (minPriority > priority)) {
                    minPriority = priority;
                }
                continue;
            } 
            
            final TransferClientData clientData = 
                    TransferClientData.parse(transferClientData);
            if ((clientData == null) || !catalogItem.getCDEKey().equals(clientData.getCdeKey())) {
                if (minPriority == -1 || (minPriority > priority)) {
                    minPriority = priority;
                }
                continue;
            }
            
            foundTransfer = transfer;
        }
        
        // No transfer yet: start one at one below the smallest other priority, capped by the
        // handler's default. For example, others at 5 and 3 with default 4 give 2; with no others,
        // the default 4 is used; with another transfer at 0, the value stays 0.
        if (foundTransfer == null) {
            ContentDownloadHandler handler = appReg.getContentDownloadHandler(catalogItem); 
            if (handler != null) {
                int defaultPriority = handler.getDefaultPriority(catalogItem);
                if (minPriority > 0) {
                    minPriority--;
                } else if (minPriority < 0 ) {
                    minPriority = defaultPriority;
                }
                
                if (defaultPriority < minPriority) {
                    minPriority = defaultPriority;
                }
                
                if (!handler.startDownloadWithPriority(catalogItem, minPriority)) {
                    LOG.error("Download button click handler: cannot start download for " 
                            + catalogItem.getCDEKey());
                    BookletMetrics.reportDownloadStartFailed(catalogItem.getCDEKey(), minPriority);
                } else {
                    LOG.info("Download button click handler: starting download for " 
                            + catalogItem.getCDEKey() + " with priority " + minPriority);
                    BookletMetrics.reportDownloadStarted(catalogItem.getCDEKey(), minPriority);
                }
                
                // The status is refreshed whether or not the start succeeded, so the overlay
                // reflects the transfer service's actual state.
                refreshDownloadStatus(catalogItem.getCDEKey());
            }
        } else {
            // A matching transfer deferred for lack of space shows the storage dialog instead of
            // changing its priority; Cancel in that dialog cancels the download.
            if (TransferUtils.isDeferred(foundTransfer.getStatus()) 
                    && TransferUtils.isInsufficientSpace(foundTransfer.getDeferReason())) {   
                // If the target has insufficient space then the necessary UI is invoked
                BookletMetrics.reportDownloadInsufficientSpace(getBooklet().getAsin());
    
                getBooklet().showInsufficientSpaceDialog(() -> {
                    // manage storage selected
                    LOG.info("Download: manage storage option selected");
                    BookletMetrics.reportInsufficientSpaceManageStorage(
                            getBooklet().getAsin());
                },
                () -> {
                    // cancel selected
                    LOG.info("Download: cancel option selected");
                    BookletMetrics.reportInsufficientSpaceCancel(
                            getBooklet().getAsin());
                    cancelDownload();
                }, getTitle());
    
                return;
            }
            
            // An existing transfer is moved only when the smallest other priority is above 0 and
            // below its own, to one less than that smallest; for example, others at 3 and this one
            // at 6 give 2, while this one at 2 is left unchanged with no refresh.
            if ((minPriority > 0) && (minPriority < foundTransfer.getPriority())) {
                minPriority--;
                if (!getTransferService().modifyTransfer(foundTransfer, minPriority, foundTransfer.getUrl(), 
                        foundTransfer.getPath(), foundTransfer.getTitle(), foundTransfer.getClientData())) {
                    LOG.error("Download button click handler: cannot set download priority " + minPriority 
                            + " for " + catalogItem.getCDEKey());
                    BookletMetrics.reportDownloadPriorityChangeFailed(catalogItem.getCDEKey(), minPriority);
                } else {
                    LOG.info("Download button click handler: set download priority " + minPriority 
                            + " for " + catalogItem.getCDEKey());
                    BookletMetrics.reportDownloadPriorityChanged(catalogItem.getCDEKey(), minPriority);
                }
                refreshDownloadStatus(getBooklet().getAsin());
            }
        }
    }
    
    
    /*
     * The slider covers the current chapter; its maximum is the chapter's duration.
     * Dropping it at the end seeks to the start of the next chapter.
     */
    private void createPositionSlider(final boolean loaded, final int horizontalMargin) {
        final int max = loaded && (getFileMetadata() != null)
                              ? getFileMetadata().getChapter(getAudioPlayer().getChapterIndex()).getDuration()
                              : 0 ;
        
        positionSlider = new AudibleSlider(SwingConstants.HORIZONTAL,0, max);
        positionSlider.init();
        
        positionSlider.setBorder(BorderFactory.createEmptyBorder(0, horizontalMargin, 0, horizontalMargin));
        add(positionSlider);
        
        // Runs before the change listener is attached, so this first positioning cannot trigger a
        // seek.
        updateSliderPosition();
        
        positionSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                if (updatingSlider) {
                    return; // do nothing
                }

                final JSlider source = (JSlider)e.getSource();

                // Seeks only when the user releases the thumb; intermediate drag events are
                // ignored.
                if (!source.getValueIsAdjusting()) {
                    final int position = source.getValue();
                    // Read on the event thread before the pool task, so a later maximum change
                    // does not alter this decision.
                    final boolean jumpToNextChapter = position >= positionSlider.getMaximum();
                    ThreadPool.getInstance().execute(() -> {
                        int seekPos = -1;
                        long duration = -1;
                        
                        try {
                            final int chapterIndex = getAudioPlayer().getChapterIndex();
                            // The slider value is relative to the chapter, so the absolute
                            // position adds the chapter's start offset.
                            seekPos = getFileMetadata().getChapter(chapterIndex).getOffset() + position;
                            duration = getAudioPlayer().getMetadata().getDuration();
                            boolean updateUI = false;
                            boolean playing = isPlaying();

                            // Past the end of the title, the seek is clamped; for example, a
                            // 3,600,000 ms title seeks to 3,595,000 and a 4000 ms title seeks to
                            // 0.
                            if (seekPos >= duration) {
                                seekPos = duration > END_MARGIN_MS ? ((int) (duration - END_MARGIN_MS)) : 0;
                                updateUI = true;
                            } else if (jumpToNextChapter && chapterIndex < getAudioPlayer().getMetadata().getChapterCount() - 1) {
                                seekPos = getFileMetadata().getChapter(chapterIndex + 1).getOffset() + 1;
                                updateUI= true;
                                BookletMetrics.reportSliderNextChapter(getBooklet().getAsin());
                            }

                            getAudioPlayer().seek(seekPos, false, true, true);
                            // Only a paused player gets a forced refresh here. While playing, the
                            // view is left to the position callbacks in onPlayPositionChanged.
                            if (updateUI && !playing) {
                                final int currentPosition = getAudioPlayer().getPosition();

                                SwingUtilities.invokeLater(() -> updatePlayerUI(currentPosition, true));
                            }

                            BookletMetrics.reportSliderSeek(getBooklet().getAsin());
                            
                        } catch (IndexOutOfBoundsException iobe) {
                            LOG.error("slider.stateChanged. seekPos - " + seekPos, iobe);
                        } catch (AudioException e1) {
                            LOG.error("slider.stateChanged. seekPos - " + seekPos, e1);
                            BookletMetrics.reportSliderSeekAudioError(getBooklet().getAsin(), seekPos, (int) duration);
                            getBooklet().handlePlayerError(e1.getErrorCode());
                        } catch (NoConnectionException nce) {
                            LOG.error("slider.stateChanged. seekPos - " + seekPos, nce);
                            BookletMetrics.reportSliderSeekNoConnection(getBooklet().getAsin(), seekPos, (int) duration);
                        } catch (BluetoothSwitchOffException btsoe) {
                            LOG.error("slider.stateChanged. seekPos - " + seekPos, btsoe);
                            BookletMetrics.reportSliderSeekBluetoothOff(getBooklet().getAsin(), seekPos, (int) duration);
                            
                        } catch (CommunicationException e2) {
                            LOG.error("slider.stateChanged. seekPos - " + seekPos, e2);
                            BookletMetrics.reportSliderSeekCommunicationError(getBooklet().getAsin(), seekPos, (int) duration);
                        }
                    }, "slider.stateChanged: seek");
                }
            }
        });
    }
    
    /**
     * With a transfer present, playback is stopped if the file is loaded, the transfer is
     * cancelled, the screen is left and the title's sync file is deleted; without one, only the
     * cancel overlay is refreshed.
     */
    private void cancelDownload() {
        final String asin = getBooklet().getAsin();
        final Transfer transfer = AudibleDetailViewFactory.findTransfer(getTransferService(), asin);
        if (transfer != null) {
            if (isCurrentFileLoaded()) {
                // The listener is removed before the reset, so the view receives no position
                // callbacks from the player while it resets.
                unregisterPlayerListener();
                getBooklet().resetPlayback();
            }
            
            if (!getTransferService().cancelTransfer(transfer)) {
                LOG.warning("Cancel download button handler: cancel failed for item " + asin);
                BookletMetrics.reportDownloadCancelFailed(asin);
            } else {
                LOG.info("Cancel download button handler: canceled transfer of item " + asin);
                BookletMetrics.reportDownloadCancelled(asin);
            }
            // Set even when the cancel fails, so a later download button offers resume.
            downloadResumed = true;
            getBooklet().navigateBack();
            SyncFileController.getInstance().deleteSyncFile(asin);
        } else {
            LOG.warning("Cancel download button handler: cannot find transfer object for " + asin);
            updateDownloadState();
        }
    }
    
    /**
     * The cancel action asks for confirmation and cancels only when the answer is 0; any other
     * answer, including closing the dialog, is reported as declined.
     */
    private void createCoverArtView() {
        
        int coverArtPanelWidth = (Integer)resourceBundle.getObject("metadata.image.width");
        int coverArtPanelHeight = (Integer)resourceBundle.getObject("metadata.image.height");
        coverArtView = new JImage(getBooklet(), this, coverArtPanelWidth, coverArtPanelHeight,
                new AbstractAction() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        LOG.info("Cancel download button presseed on player");
                        int answer = ConfirmationDialog.showDialog(displayController.getParentBooklet().getName(), 
                                resourceBundle.getString("prompt.cancel.download.dialog.message"), 
                                resourceBundle.getString("prompt.cancel.download.dialog.title"), 1);
                        if (answer != 0) {
                            BookletMetrics.reportCancelDownloadDeclined();
                            LOG.info("createCoverArtView: user declined to cancel download");
                            return;
                        }
                        LOG.info("createCoverArtView: user accepted to cancel download");
                        BookletMetrics.reportCancelDownloadConfirmed();
                        cancelDownload();
                    }
                });
        // A null layout lets createDownloadPanel place the label and button with absolute bounds
        // over the image.
        coverArtView.setLayout(null);
        
        createDownloadPanel(coverArtView, coverArtPanelWidth, coverArtPanelHeight);
        
        coverArtView.setCancelVisible(false);
        coverArtView.setGrayedOut(false);
        add(coverArtView);
    }

    /**
     * Builds the panel top to bottom in a vertical BoxLayout: time left, slider, chapter label,
     * cover art, playback buttons, link buttons and bottom row. Components are created before
     * setControlsEnabled and the listeners, which reference them.
     */
    private void initGUI() {
        AudibleSdkUtil.logMessage(LOG, "initGUI start");
        
        // Read once, so every component built below uses the same loaded state.
        final boolean loaded = isCurrentFileLoaded();
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    
        Font secondaryFont = 
            (Font) resourceBundle.getObject("player.secondary.buttons.font");
        setFont(secondaryFont);
        
        Dimension buttonSize = 
            (Dimension) resourceBundle.getObject("secondary.button.size");
        Dimension playerBorder = 
            (Dimension) resourceBundle.getObject("player.border");
        
        setBorder(BorderFactory.createEmptyBorder(playerBorder.height, playerBorder.width,
                playerBorder.height, playerBorder.width));
        
        int timeLeftMarginTop = 
            (Integer) resourceBundle.getObject("player.time.left.in.chapter.top.padding");       
        int horizontalPadding = 
            (Integer) resourceBundle.getObject("player.scrubber.left.right.padding");
      
        final String timeLeft = loaded ? getTimeLeftText() : "";
        timeLeftLabel = new JLabel(timeLeft);
        timeLeftLabel.setFont((Font) resourceBundle.getObject("player.download.panel.font"));      
        timeLeftLabel.setAlignmentX(Component.CENTER_ALIGNMENT);     
        timeLeftLabel.setBorder(BorderFactory.createEmptyBorder(timeLeftMarginTop, horizontalPadding, 0, horizontalPadding));
        add(timeLeftLabel);
   
        createPositionSlider(loaded, horizontalPadding);
     
        int coverArtTopMargin =
            (Integer) resourceBundle.getObject("player.coverart.top.padding");
               
        currentChapterLabel =  new JLabel();
        currentChapterLabel.setFont(
                (Font) resourceBundle.getObject("player.secondary.buttons.font"));
        currentChapterLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        currentChapterLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 
                coverArtTopMargin, 0));
        
        add(currentChapterLabel);
        
        createCoverArtView();
        createPlaybackControls(this);
        createSecondaryButtons(this, secondaryFont, buttonSize.height);
        createBottomPanel(this, buttonSize.height);
        // Loads the cover art, the chapter label and any sync images for the current position.
        refreshMetadataPanel();
        // Must come after createBottomPanel, because it uses the switch-to-reading button and its
        // parent.
        setControlsEnabled(loaded && getBooklet().canPlay());
        
        registerBtListener();
        registerBookletListener();
          
        AudibleSdkUtil.logMessage(LOG, "initGUI end");
    }
    
    /**
     * Cached after the first lookup; a missing service throws RuntimeException, which
     * registerBtListener catches while the other callers do not.
     */
    private BTService getBtService() {
        if (btService == null) {
            btService = (BTService) getBooklet().getBookletContext().getService(BTService.class);
            if (btService == null) {
                LOG.error("Cannot get BTService");
                throw new RuntimeException("Cannot get BTService");
            }
        }
        
        return btService;
    }
    
    /**
     * Any exception is logged and the flag stays false, so a later call retries the registration.
     */
    private void registerBtListener() {
        if (btListenerRegistered.get()) {
            return;
        }
        
        try {
            getBtService().addBluetoothListener(this);
            btListenerRegistered.set(true);
            
        } catch (Exception e) {
            LOG.error("Failed to remove BT listener", e);
        }
    }
    
    private void unregisterBtListener() {
        if (!btListenerRegistered.get()) {
            return;
        }
        
        try {
            getBtService().removeBluetoothListener(this);
            btListenerRegistered.set(false);
            
        } catch (Exception e) {
            LOG.error("Failed to remove BT listener", e);
        }
    }
    
    /**
     * Enables the playback, link and slider controls together. The volume and Bluetooth buttons
     * are handled elsewhere, and switch to reading is shown only when a companion e-book asin
     * exists.
     */
    private void setControlsEnabled(boolean enable) {
        playPauseButton.setEnabled(enable);
        seekBackwardButton.setEnabled(enable);
        seekForwardButton.setEnabled(enable);
        narrationSpeedButton.setEnabled(enable);
        chaptersButton.setEnabled(enable);
        addBookmarkButton.setEnabled(enable);
        positionSlider.setEnabled(enable);
        
        // Hide the Switch to Reading button if the Ebook ASIN is not there.
        boolean hasEbook = !StringUtils.isNullOrEmpty(
                getBooklet().getCompanionEbookAsin());
        switchToReadingButton.setVisible(hasEbook);
        
        // When the Switch to Reading is missing from the button panel, a
        // placeholder is inserted to make the other buttons in the panel centered.
        if (placeholderComponent == null) {
            placeholderComponent = new JLabel();
            placeholderComponent.setMaximumSize(switchToReadingButton.getMaximumSize());
            placeholderComponent.setMinimumSize(switchToReadingButton.getMinimumSize());
            placeholderComponent.setPreferredSize(switchToReadingButton.getPreferredSize());
            
            switchToReadingButton.getParent().add(placeholderComponent);
            placeholderComponent.setEnabled(false);
        }
        
        if (placeholderComponent != null) {
            placeholderComponent.setVisible(!hasEbook);
        }
    }
    
    /**
     * We try to load the cover art from several sources. First, we check if metadata is available
     * and set the cover art to that. Second, we check if a downloaded cover image is available on
     * the local device and set it. Third, if still no image, and we're online, we try to fetch 
     * it from Audible servers. Lastly, if still no image, we set the default cover art on the UI.
     */
    private void loadCoverArt() {
        // coverArtLoaded is set only when a real cover is applied, so after the default cover a
        // later call tries again; every path that finishes clears coverArtLoading.
        if (coverArtLoaded.get()) {
            return;
        }
        
        if (coverArtLoading.getAndSet(true)) {
            // Already loading, no need to re-enter for the same cover art by concurrent thread
            return;
        }
        
        ThreadPool.getInstance().execute(() -> {
            try {
                Image cover = null;
                
                // A loaded file supplies its embedded cover; otherwise a local thumbnail is tried
                // and then the network.
                if (isCurrentFileLoaded() && (getFileMetadata() != null)) {
                    cover = getFileMetadata().getCoverImage();
                } else {
                    // Load from either disk or Internet
                    final String asin = getBooklet().getAsin();
                    if (!StringUtils.isNullOrEmpty(asin)) {
                        try {
                            String portraitFileName = String.format(THUMBNAIL_PORTRAIT_FORMAT, asin.toUpperCase());
                            String landscapeFileName = String.format(THUMBNAIL_LANDSCAPE_FORMAT, asin.toUpperCase());
                                                        
                            File file = new File(portraitFileName);
                            // A zero-length file counts as missing, so the landscape thumbnail is
                            // tried next.
                            if (!file.exists() || (file.length() <= 0)) {
                                // Try landscape.
                                file = new File(landscapeFileName);
                                if (!file.exists() || (file.length() <= 0)) {
                                    file = null;
                                }
                            }
                            
                            boolean loaded = false;
                            
                            // Try to load the cover art from file on the local device
                            try {
                                if (file != null) {
                                    cover = ImageIO.read(file);
                                    loaded = (cover != null);
                                }
                            } catch (Exception e) {
                                LOG.error("Failed to load cover art image from file " + file, e);
                                BookletMetrics.reportCoverArtFileError(getBooklet().getAsin(), e.getMessage());
                            }

                            // Failing to get the cover art from the file, try to fetch it from the remote
                            // server if the device is online
                            if (!loaded && AudibleSdkUtil.isNetworkConnected(getWireless())) {
                                // Fetched only when nothing was read from disk and the network is
                                // connected; the image size query value is fixed at 500.
                                final String url = BusinessTranslations.getInstance().getBaseUrl() + "/download/image?asin=" + asin + "&image_size=" + 500;
                                
                                cover =
                                    Toolkit.getDefaultToolkit().createImage(new URL(url));
                            }
                        } catch (Exception e) {
                            LOG.error("Failed to create cover art image from url for asin " + asin, e);
                            BookletMetrics.reportCoverArtUrlError(getBooklet().getAsin());
                        }
                    }
                }
            
                if (cover != null) {
                    final Image coverCopy = cover;

                    SwingUtilities.invokeLater(() -> {                
                        try {
                            // A sync image chosen meanwhile stays; the cover shows before the first.
                            if (currentSyncImageIndex < 0) {
                                coverArtView.setImage(coverCopy);
                                AudibleSdkUtil.logMessage(LOG, "setMetadata: cover art set");
                                coverArtLoaded.set(true);
                            }
                        } catch (Exception e) {
                            LOG.error("setting cover art image", e);
                        }
                        
                        coverArtLoading.set(false);
                    });
                } else {
                    // No cover art, set the default cover art
                    LOG.warning("setMetadata: cover art null");
                    try {
                        final Image defaultCover = ((ImageIcon) 
                                resourceBundle.getObject("image.audible.default")).getImage();
                        
                        SwingUtilities.invokeLater(() -> {
                            try {
                                coverArtView.setImage(defaultCover);
                                BookletMetrics.reportDefaultCoverArtShown(getBooklet().getAsin());
                            } catch (Exception e) {
                                LOG.error("setting default cover art image", e);
                            }
                            
                            coverArtLoading.set(false);
                        });
                        
                    } catch (Exception e) {
                        LOG.error("loading default cover art image", e);
                        coverArtLoading.set(false);
                    }
                }
            } catch (Exception e) {
                LOG.error("loading cover art: asin - " + getBooklet().getAsin(), e);
                coverArtLoading.set(false);
            }
        }, "loading cover art");
    }

    
    /**
     * Only a paused player needs this, since a playing one sends position callbacks. The call goes
     * through onPlayPositionChanged, so it is still skipped when updates are disabled or within
     * the same second.
     */
    private void updateSliderPosition() {
        if (!isCurrentFileLoaded()) {
            return;
        }

        if (!isPlaying()) {
            onPlayPositionChanged(getAudioPlayer().getPosition());
        }
    }
    
    
    /**
     * Returns null when the player has no source path; callers pass the result straight to
     * setText.
     */
    private String getTimeLeftText() {
        if (StringUtils.isNullOrEmpty(getAudioPlayer().getSourcePath())) {
            return null;
        }
        
        final int timeLeftMs = getAudioPlayer().getTimeLeftInChapter();
        // timeLeftMs is divided by 1000 with truncation; for example, 125,900 becomes 125 s.
        return MessageFormat.format(getBooklet().getResourceBundle().getString("time.left.in.chapter.format"), 
                formatTimeLeft(timeLeftMs / 1000));
    }
       
    
    /**
     * Loads the play and pause icons before createPlayPauseButton needs them, then lays out seek
     * back, play or pause, and seek forward with fixed gaps.
     */
    private void createPlaybackControls(final Container parent) {
        JPanel playbackControlsPanel = new JPanel();
        int coverArtBottomMargin = 
            (Integer) resourceBundle.getObject("player.coverart.bottom.padding");
        
        Dimension buttonSpace = (Dimension) resourceBundle.getObject("secondary.button.space");
        Dimension playbackButtonSize = (Dimension) resourceBundle.getObject("secondary.button.size");

        playbackControlsPanel.setLayout(new BoxLayout(playbackControlsPanel, BoxLayout.X_AXIS));
        playbackControlsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        playbackControlsPanel.setBorder(BorderFactory.createEmptyBorder(coverArtBottomMargin, 0, 0, 0));
        
        playButtonIcon = 
            (ImageIcon) resourceBundle.getObject("play.button.image");
        playButtonPressedIcon = 
            (ImageIcon) resourceBundle.getObject("play.button.image.active");
        pauseButtonIcon = 
            (ImageIcon) resourceBundle.getObject("pause.button.image");
        pauseButtonPressedIcon = 
            (ImageIcon) resourceBundle.getObject("pause.button.image.active");
        
        createSeekBackwardButton(playbackControlsPanel, playbackButtonSize);
        playbackControlsPanel.add(Box.createRigidArea(buttonSpace));
          
        createPlayPauseButton(playbackControlsPanel, playbackButtonSize);
        playbackControlsPanel.add(Box.createRigidArea(buttonSpace));
        
        createSeekForwardButton(playbackControlsPanel, playbackButtonSize);
        
        parent.add(playbackControlsPanel);
    }
    
    private boolean isPlaying() {
        return getAudioPlayer().isPlaying();
    }
    
    /**
     * Shows pause only when the player is playing and Bluetooth is on, so with Bluetooth off the
     * play icon shows even if the player reports playing.
     */
    private void updatePlayPauseIcon() {
        final boolean isPlaying = isPlaying() && btEnabled.get();
        
        playPauseButton.setIcon(isPlaying ? pauseButtonIcon : playButtonIcon);
        playPauseButton.setPressedIcon(isPlaying ? pauseButtonPressedIcon : playButtonPressedIcon);
    }
    
    private JButton createPlayPauseButton(final Container parent, final Dimension buttonSize) {
        playPauseButton = 
            new JButton((isPlaying()) ? pauseButtonIcon : playButtonIcon);
        playPauseButton.setPressedIcon((isPlaying()) ? pauseButtonPressedIcon : playButtonPressedIcon);
        playPauseButton.setBorder(null);
        playPauseButton.addActionListener(e -> {
            // A tap is ignored when tryAcquireBt returns false. The tap time and Bluetooth state
            // are recorded on the event thread, before the pool task starts.
            if (getBooklet().tryAcquireBt()) {
                playPressTimeMillis.set(System.currentTimeMillis());
                btConnectedAtPress.set(btConnected.get());
                ThreadPool.getInstance().execute(() -> {
                    if (isPlaying()) {
                        // The pause path releases before pausing; the play path releases in
                        // finally, after play returns or fails.
                        getBooklet().releaseBt();
                        try {
                            LOG.info("createPlayPauseButton: pause");
                            getAudioPlayer().pause();
                            BookletMetrics.reportPause(getBooklet().getAsin());
                        } catch (AudioException e1) {
                            LOG.error("pause", e1);
                            BookletMetrics.reportPauseAudioError(getBooklet().getAsin(), e1.getMessage());
                            getBooklet().handlePlayerError(e1.getErrorCode());
                        }
                    } else {
                        try {
                            LOG.info("createPlayPauseButton: play");
                            getAudioPlayer().play();
                            BookletMetrics.reportPlay(getBooklet().getAsin());
                        } catch (AudioException e1) {
                            LOG.error("play", e1);
                            BookletMetrics.reportPlayAudioError(getBooklet().getAsin(), e1.getMessage());
                            getBooklet().handlePlayerError(e1.getErrorCode());
                        } catch (NoConnectionException nce) {
                            LOG.error("play", nce);
                            BookletMetrics.reportPlayNoConnection(getBooklet().getAsin());
                        } catch (BluetoothSwitchOffException btsoe) {
                            LOG.error("play", btsoe);
                            BookletMetrics.reportPlayBluetoothOff(getBooklet().getAsin());
                            
                        } catch (CommunicationException e1) {
                            LOG.error("play", e1);
                            BookletMetrics.reportPlayCommunicationError(getBooklet().getAsin());
                        } finally {
                            getBooklet().releaseBt();
                        }
                    }
                }, "createPlayPauseButton.addActionListener");
            }
        });
        
        playPauseButton.setPreferredSize(buttonSize);
        playPauseButton.setMinimumSize(buttonSize);
        playPauseButton.setMaximumSize(buttonSize);
        playPauseButton.setAlignmentX(Component.CENTER_ALIGNMENT);
          
        parent.add(playPauseButton);
        return playPauseButton;
    }
    
    /**
     * Seeking is delegated to the booklet, and the metric is reported through the callback passed
     * to jumpBack.
     */
    private JButton createSeekBackwardButton(final Container parent, final Dimension buttonSize) {
        ImageIcon seekBackwardButtonIcon = 
            (ImageIcon) resourceBundle.getObject("seekbackward.button.image");
        ImageIcon seekBackwardButtonPressedIcon = 
            (ImageIcon) resourceBundle.getObject("seekbackward.button.image.active");
        ImageIcon seekBackwardButtonDisabledIcon = 
            (ImageIcon) resourceBundle.getObject("seekbackward.button.image.disabled");
        
        seekBackwardButton = new JButton(seekBackwardButtonIcon);
        seekBackwardButton.setPressedIcon(seekBackwardButtonPressedIcon);
        seekBackwardButton.setDisabledIcon(seekBackwardButtonDisabledIcon);
        seekBackwardButton.setBorder(null);
        
        seekBackwardButton.setPreferredSize(buttonSize);
        seekBackwardButton.setMinimumSize(buttonSize);
        seekBackwardButton.setMaximumSize(buttonSize);
        seekBackwardButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        seekBackwardButton.addActionListener(e -> {           
            LOG.info("createJumpBackButton: jumpBack");
            getBooklet().jumpBack(() -> BookletMetrics.reportJumpBack(getBooklet().getAsin()));
        });
          
        parent.add(seekBackwardButton);
        return seekBackwardButton;
    }
    
    /**
     * Same pattern as seek back, delegating to jumpForward with the forward metric in its
     * callback.
     */
    private JButton createSeekForwardButton(final Container parent, final Dimension buttonSize) {
        ImageIcon seekForwardButtonIcon = 
            (ImageIcon) resourceBundle.getObject("seekforward.button.image");
        ImageIcon seekForwardButtonPressedIcon = 
            (ImageIcon) resourceBundle.getObject("seekforward.button.image.active");
        ImageIcon seekForwardButtonDisabledIcon = 
            (ImageIcon) resourceBundle.getObject("seekforward.button.image.disabled");
      
        seekForwardButton = new JButton(seekForwardButtonIcon);
        seekForwardButton.setPressedIcon(seekForwardButtonPressedIcon);
        seekForwardButton.setDisabledIcon(seekForwardButtonDisabledIcon);
        seekForwardButton.setBorder(null);
        seekForwardButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
        
        seekForwardButton.setPreferredSize(buttonSize);
        seekForwardButton.setMinimumSize(buttonSize);
        seekForwardButton.setMaximumSize(buttonSize);
        
        seekForwardButton.addActionListener(e -> {
            LOG.info("createJumpForwardButton: jumpForward");
            getBooklet().jumpForward(() -> BookletMetrics.reportJumpForward(getBooklet().getAsin()));
        });
        
        parent.add(seekForwardButton);
        return seekForwardButton;
    }
    
    /**
     * Children are volume, glue, Bluetooth button, glue and switch to reading, so the Bluetooth
     * button is at index 2, which refreshBtButton relies on; setControlsEnabled later appends the
     * placeholder.
     */
    private void createBottomPanel(final Container parent, final int height) {
        final JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        bottomPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        bottomPanel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        
        volumeButton = createBottomButton("volume.button.image", "volume.button.image.active", 
                "volume.button.image.disabled", "volume.text");
        volumeButton.setHorizontalAlignment(SwingConstants.CENTER);
        volumeButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        volumeButton.setVerticalAlignment(SwingConstants.CENTER);
        volumeButton.setAlignmentY(Component.CENTER_ALIGNMENT);
        volumeButton.setBorder(BorderFactory.createEmptyBorder());
        bottomPanel.add(volumeButton);
        
        volumeButton.addActionListener(e -> {
            LOG.info("Volume button pressed");
            new VolumeDialog(getBooklet(), volumeButton).postDialog();
            BookletMetrics.reportVolumeButton(getBooklet().getAsin());
        });

        bottomPanel.add(Box.createHorizontalGlue());
        
        bluetoothButton = createBtButton(bottomPanel, 
                (Font) resourceBundle.getObject("player.bottom.panel.font"), height);
        bottomPanel.add(bluetoothButton);
        bottomPanel.add(Box.createHorizontalGlue());
        
        switchToReadingButton = createBottomButton("switch.to.reading.button.image", "switch.to.reading.button.image.active", 
                "switch.to.reading.button.image.disabled", "reader.text");
        switchToReadingButton.setHorizontalAlignment(SwingConstants.CENTER);
        switchToReadingButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
        switchToReadingButton.setVerticalAlignment(SwingConstants.CENTER);
        switchToReadingButton.setAlignmentY(Component.CENTER_ALIGNMENT);
        switchToReadingButton.setBorder(BorderFactory.createEmptyBorder());
        bottomPanel.add(switchToReadingButton);
        
        switchToReadingButton.addActionListener(e -> {
            LOG.info("Switch to reading button pressed");
            getBooklet().switchToReader();
            BookletMetrics.reportSwitchToReadingButton(getBooklet().getAsin());
        });
        registerSwitchListener();
        
        parent.add(bottomPanel);
        
        // Runs after the button exists, enabling volume only when a Bluetooth device is connected.
        updateVolumeButtonEnabled();
    }
    
    
    /**
     * The label comes from getBtStatusText, which also updates btConnected and the device name.
     * With no device connected, a tap disables the button before asking the booklet to open its
     * Bluetooth UI.
     */
    private JButton createBtButton(final JPanel parent, final Font font, final int height) {
        return createLinkButton(parent, getBtStatusText(), font, Component.CENTER_ALIGNMENT, SwingConstants.CENTER, height, e -> {
            LOG.info("BT button pressed");
            if (!btConnected.get()) {
                bluetoothButton.setEnabled(false);
            }
            getBooklet().invokeBtUiAsync(3);
            BookletMetrics.reportBtButton();
        });
    }
    
    
    /**
     * Adds this view to the switch-to-reader controller and sets the flag that lets dispose remove
     * it.
     */
    private void registerSwitchListener() {
        getBooklet().getSwitchToReaderController().addListener(this);
        switchListenerRegistered = true;
    }
    
    
    private void unregisterSwitchListener() {
        if (!switchListenerRegistered) {
            return;
        }
        
        getBooklet().getSwitchToReaderController().removeListener(this);
        switchListenerRegistered = false;
    }
    
    
    /**
     * Fixed-size, borderless button with the icon above the text, using the bottom panel font and
     * the three icon keys given.
     */
    private JButton createBottomButton(final String imageKey, final String imageActiveKey, final String imageDisabledKey,
            final String textKey) {
        final JButton button = new JButton(resourceBundle.getString(textKey));
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        
        button.setPreferredSize(
                (Dimension) resourceBundle.getObject("bottompanel.button.size"));
        button.setMinimumSize(button.getPreferredSize());
        button.setMaximumSize(button.getPreferredSize());

        button.setIcon((ImageIcon) resourceBundle.getObject(imageKey));
        button.setPressedIcon((ImageIcon) resourceBundle.getObject(imageActiveKey));
        button.setDisabledIcon((ImageIcon) resourceBundle.getObject(imageDisabledKey));
        
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        
        button.setFont((Font) resourceBundle.getObject("player.bottom.panel.font"));
        
        return button;
    }
    
    
    /**
     * Queued on the event thread, so processLaunchIntent can call it from a pool thread.
     */
    private void showChapters() {
        SwingUtilities.invokeLater(() -> new ChaptersDialog(displayController, this).postDialog());
    }
    
    
    /**
     * Lays out speed, glue, chapters, glue and bookmark. A strut is then inserted next to the
     * narrower side button so chapters stays centered; for example, a 120-pixel left and 180-pixel
     * right button get a 60-pixel strut at index 1.
     */
    private void createSecondaryButtons(final Container parent, final Font font, final int height) {
        final JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
        buttonsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        int secondaryButtonsPanelTopPadding = 
            (Integer) resourceBundle.getObject("secondary.buttons.panel.top.padding");
        int secondaryButtonsPanelBottomPadding = 
            (Integer) resourceBundle.getObject("secondary.buttons.panel.bottom.padding");
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(secondaryButtonsPanelTopPadding, 0,
                secondaryButtonsPanelBottomPadding, 0));

        narrationSpeedButton = createLinkButton(buttonsPanel, getNarrationSpeedText(), font, Component.LEFT_ALIGNMENT, 
                SwingConstants.LEFT, height, e -> {
                    LOG.info("Narration speed button pressed");
                    new NarrationSpeedDialog(displayController, this).postDialog();
                    BookletMetrics.reportNarrationSpeedButton(getBooklet().getAsin());
                });
        buttonsPanel.add(narrationSpeedButton);
        
        buttonsPanel.add(Box.createHorizontalGlue());
        
        chaptersButton = createLinkButton(buttonsPanel, resourceBundle.getString("chapters.button.text"), font, Component.CENTER_ALIGNMENT, 
                SwingConstants.CENTER, height, e -> {
                    LOG.info("Chapter button clicked");
                    showChapters();
                    BookletMetrics.reportChaptersButton(getBooklet().getAsin());
                });
        buttonsPanel.add(chaptersButton);
        
        buttonsPanel.add(Box.createHorizontalGlue());
        
        // Bookmarks the player's current position. A duplicate shows a dialog and stops, a null
        // bookmark stops silently, and otherwise a tooltip shows the time within the chapter and
        // the 1-based chapter number.
        addBookmarkButton = createLinkButton(buttonsPanel, resourceBundle.getString("add.bookmark.button.text"), font, 
                Component.RIGHT_ALIGNMENT, SwingConstants.RIGHT, height, e -> {
                    LOG.info("Add bookmark button pressed");
                    BookletMetrics.reportAddBookmarkButton(getBooklet().getAsin());
                    AudibleBookmark bookmark = null;
                    final int seekTime = getAudioPlayer().getPosition();
                    try {
                        bookmark = getBooklet().getBookmarksController().addBookmark(seekTime);
                    } catch (BookmarkAlreadyExistsException ex) {
                        LOG.info("Bookmark already exists");
                        ConfirmationDialog.showDialog(displayController.getParentBooklet().getName(), 
                                resourceBundle.getString("bookmark.already.exists.dialog.message"), 
                                resourceBundle.getString("bookmark.already.exists.dialog.title"), 
                                0);
                        BookletMetrics.reportBookmarkAlreadyExists(getBooklet().getAsin());
                        return;
                    }
                    
                    if (bookmark == null) {
                        return;
                    }
                            
                    final String tooltipText = getBooklet().getResourceBundle().getString("add.note.tooltip.format");
                    final String time = ChapterListRow.formatMillis(getFileMetadata().getChapterOffset(seekTime));
                    final int chapter = 1 + getFileMetadata().getChapterIndex(seekTime);
                    final String text = MessageFormat.format(tooltipText, 
                            time, chapter);
                    
                    final String accessibleTime = AudibleSdkUtil.formatTimeForAccessibility(
                            getFileMetadata().getChapterOffset(seekTime));
                    final String accessibleText = MessageFormat.format(
                            getBooklet().getResourceBundle()
                            .getString("add.bookmark.tooltip.accessibility.text.format"),
                            accessibleTime, chapter);
                    
                    new AddBookmarkToolTipDialog(bookmark, text, accessibleText, 
                            addBookmarkButton, displayController).postDialog();
                });
        buttonsPanel.add(addBookmarkButton);
        
        final Dimension leftButtonSize = narrationSpeedButton.getPreferredSize();
        final  Dimension rightButtonSize = addBookmarkButton.getPreferredSize();
        if (leftButtonSize.width < rightButtonSize.width) {
            buttonsPanel.add(Box.createHorizontalStrut(rightButtonSize.width - leftButtonSize.width), 1);
        } else if (leftButtonSize.width > rightButtonSize.width) {
            buttonsPanel.add(Box.createHorizontalStrut(leftButtonSize.width - rightButtonSize.width), 3);
        }
        
        parent.add(buttonsPanel);
    }
    
    /**
     * Uses a compound border with top and bottom margins around a separator line. The height is
     * forced to the given value while the preferred width is kept, and minimum and maximum equal
     * the preferred size so BoxLayout does not stretch the button.
     */
    private JButton createLinkButton(final JPanel panel, final String label, final Font font, 
            final float alignmentX, final int alignment, 
            final int height, final ActionListener listener) {
        final JButton result = new JButton(label);    
        result.setFont(font);
        
        final int linkBtnSmallMargin = (Integer) resourceBundle.getObject("player.link.button.small.margin");
        final int linkBtnInnerBorderSize = (Integer) resourceBundle.getObject("player.link.button.inner.border.thickness");
        final SeparatorBorder btnBorder = new SeparatorBorder(KindleColor.BLACK, linkBtnInnerBorderSize);
        btnBorder.setSeparatorInsets(0, 0);
        
        result.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(linkBtnSmallMargin, 0, linkBtnSmallMargin, 0), btnBorder));
        
        result.addActionListener(listener);
        
        result.setAlignmentX(alignmentX);
        result.setHorizontalAlignment(alignment);
        
        Dimension buttonSize = result.getPreferredSize();
        buttonSize.height = height;
        result.setPreferredSize(buttonSize);
        result.setMinimumSize(buttonSize);
        result.setMaximumSize(buttonSize);
        
        return result;
    }

    
    /**
     * Copies the service's Bluetooth-on state into btEnabled for updatePlayPauseIcon.
     */
    private void updateBtEnabled() {
        btEnabled.set(getBtService().isBluetoothOn());
    }
    
    
    /**
     * With no known device name, the connection-lost dialog has nothing to refer to, so it is
     * closed.
     */
    private void clearBtDialogIfNoDevice() {
        if (StringUtils.isNullOrEmpty(connectedBtDeviceName)) {
            dismissBtDialog();
        }
    }
    
    
    /**
     * Has side effects besides building text. Bluetooth off clears the device name and
     * btConnected; no device clears btConnected but keeps the last name; a connected device stores
     * its name and closes the connection-lost dialog.
     */
    private String getBtStatusText() {
        updateBtEnabled();
        
        final BTService bts = getBtService();
        
        if (!bts.isBluetoothOn()) {
            // BT is off
            connectedBtDeviceName = null;
            btConnected.set(false);
            return getBooklet().getResourceBundle().getString("bt.is.off");
        }
        
        // BT is on. Let's find out if we have a device connected
        String dname = null;
        // An exception from the service is logged and treated as no connected device.
        try {
            final BluetoothConnection btc = bts.getActiveConnection();
            if (btc != null) {
                dname = btc.getDeviceName();
            }
        } catch (Exception e) {
            LOG.error("BTService.getActiveConnection", e);
        }
        
        if (StringUtils.isNullOrEmpty(dname)) {
            // No device connected
            btConnected.set(false);
            clearBtDialogIfNoDevice();
            return getBooklet().getResourceBundle().getString("no.bt.device.connected");
        } else {
            // Device connected. Show the device name
            connectedBtDeviceName = dname;
            btConnected.set(true);
            dismissBtDialog();
            
            return MessageFormat.format(
                    getBooklet().getResourceBundle().getString("connected.to.bt.device.format"), dname);
        }
    }
    
    
    /**
     * The speed is formatted by the speed list row helper and then placed in this view's button
     * format.
     */
    private String formatSpeed(final float speed) {
        return MessageFormat.format(resourceBundle.getString("narration.speed.button.text.format"), 
                NarrationSpeedListRow.formatSpeed(speed));
    }
    
    
    private String getNarrationSpeedText() {
       return formatSpeed(getAudioPlayer().getSpeed());
    }
    
    
    private AudibleFileMetadata getFileMetadata() {
        return getBooklet().getFileMetadata();
    }
    
    
    private AudibleAudioPlayer getAudioPlayer() {
        return getBooklet().getAudioPlayer();
    }
    

    /**
     * Skipped until a file and its metadata are loaded; otherwise it uses the player's current
     * chapter index.
     */
    private void updateChapterInfo() {
        if (!isCurrentFileLoaded() || (getFileMetadata() == null)) {
            return;
        }

        updateChapterLabel(getAudioPlayer().getChapterIndex());
    }

    /**
     * Sets the slider maximum to the chapter duration under the updatingSlider guard, then writes
     * a 1-based label; for example, index 2 of 10 chapters is formatted with 3 and 10.
     */
    private void updateChapterLabel(final int chapterIndex) {
        if (getFileMetadata() == null) {
            // No metadata once the file is unloaded
            return;
        }

        final int duration = getFileMetadata().getChapter(chapterIndex).getDuration();

        updatingSlider = true;

        positionSlider.setMaximum(duration);

        updatingSlider = false;

        final String formatLabel = resourceBundle.getString("current.chapter.text.format");

        final String labelText = MessageFormat.format(formatLabel, chapterIndex + 1, getFileMetadata().getChapterCount());

        currentChapterLabel.setText(labelText);
    }

    /**
     * Seconds map to text: under 60 is less than a minute, and 60 to 119 is one minute. Under an
     * hour uses the minutes format, 125 giving 2. Whole hours use one hour or the hours format,
     * and mixed values join both parts, 3900 giving 1 hour and 5 minutes.
     */
    private String formatTimeLeft(final int secondsLeft) {
        if (secondsLeft < 60) {
            return resourceBundle.getString("time.less.than.one.minute");
        }
        
        int minutes = (int) TimeUnit.SECONDS.toMinutes(secondsLeft);
        if (minutes == 1) {
            return resourceBundle.getString("time.one.minute");
        }
        
        int hours = (int) TimeUnit.SECONDS.toHours(secondsLeft);
        if (hours <= 0) {
            return MessageFormat.format(resourceBundle.getString("time.format.minutes"), minutes);
        }
        
        String minutesStr;
        // Only the remainder within the hour is shown with the hours; for example, 7260 seconds
        // gives 2 hours and one minute.
        minutes = minutes % 60;
        if (minutes == 0) {
            minutesStr = "";
        } else if (minutes == 1) {
            minutesStr = resourceBundle.getString("time.one.minute");
        } else {
            minutesStr = MessageFormat.format(resourceBundle.getString("time.format.minutes"), minutes);
        }
        
        if (StringUtils.isNullOrEmpty(minutesStr)){
            if (hours == 1) {
                return resourceBundle.getString("time.one.hour");
            } else {
                return MessageFormat.format(resourceBundle.getString("time.format.hours"), hours);
            }
        } else {
            String hoursStr = MessageFormat.format(resourceBundle.getString("time.format.hours"), hours);
            return MessageFormat.format(resourceBundle.getString("time.format.hours.and.minutes"), hoursStr, minutesStr);
        }
    }
    
    
    /**
     * Fills the cover, chapter and sync image parts of the view from the current file.
     */
    private void refreshMetadataPanel() {
        loadCoverArt();
        updateChapterInfo();
        loadSyncImages();
    }
    
    
    /**
     * Needs both metadata and a player source path. The image table is stored first, then the
     * image for the current position is shown.
     */
    private void loadSyncImages() {
        if ((getFileMetadata() == null) || StringUtils.isNullOrEmpty(getAudioPlayer().getSourcePath())) {
            return;
        }
        
        syncImages = getFileMetadata().getSyncImages();
        if ((syncImages == null) || (syncImages.length <= 0) ) {
            return;
        }
        
        updateSyncImage(getAudioPlayer().getPosition());
    }
    
    /**
     * Reads size bytes at offset from the audio file on a pool thread, decodes them and shows them
     * as the cover; index is used only for logging and metrics.
     */
    private void loadSyncImage(final int currentIndex, final int offset, final int size) {
        ThreadPool.getInstance().execute(() -> {
            // All sync image reads share one RandomAccessFile, opened on first use on the file at
            // getAudioPlayer().getSourcePath(). The lock keeps the seek and read of different loads from
            // interleaving.
            synchronized (syncFileLock) {
                // Checked under the lock, so a load queued after dispose has cleared the table
                // reads nothing.
                if (syncImages == null) {
                    return;
                }
                try {
                    if (syncFile == null) {
                        syncFile = new RandomAccessFile(new File(getAudioPlayer().getSourcePath()), "r");
                    }
                    syncFile.seek(offset);
                    byte[] imageBytes = new byte[size];                       
                    // A single read fills the buffer, sized from the sync image table entry.
                    syncFile.read(imageBytes, 0, imageBytes.length);
                    Image image = Toolkit.getDefaultToolkit().createImage(imageBytes);
                    coverArtView.setImage(image);
                    // Clearing the flag lets loadCoverArt put the cover back when playback moves
                    // before the first sync image.
                    coverArtLoaded.set(false);
                } catch (IOException ioe) {
                    LOG.logMessage(LOAD_SYNC_IMAGE_IO_MESSAGE, new String[] {String.valueOf(currentIndex), 
                        String.valueOf(offset), String.valueOf(size)}, "Failed to load sync image");
                    BookletMetrics.reportSyncImageReadError(getBooklet().getAsin(), currentIndex);
                } catch (Exception ex) {
                    LOG.logMessage(LOAD_SYNC_IMAGE_MESSAGE, new String[] {String.valueOf(currentIndex), 
                        String.valueOf(offset), String.valueOf(size)}, "Failed to load sync image");                
                    BookletMetrics.reportSyncImageLoadError(getBooklet().getAsin(), currentIndex);
                }
            }
        }, "loadImage");
    }
    
    
    /**
     * Chooses the image for a position and loads it only when the choice changes; an empty or
     * missing table does nothing.
     */
    private void updateSyncImage(final int position) {
        if ((syncImages == null) || (syncImages.length <= 0)) {
            return;
        }
        
        // Find out which sync image to load, searching from the last one.
        // This assumes the images in the sync file are sorted by start time.
        int nextIndex = -1;
        // Picks the last entry whose getStartTime() is at or below position. For example, values 0, 60000
        // and 120000 with position 90000 give index 1; a position below the first value gives -1.
        for (int index = syncImages.length - 1; index >= 0; index--) {
            if (position >= syncImages[index].getStartTime()) {
                nextIndex = index;
                break;
            }
        }
        
        if (nextIndex == currentSyncImageIndex) {
            // No need to reload the current sync image
            return;
        }
        
        // Stored before the validity checks, so an unusable entry is not retried until the
        // position moves to another index.
        currentSyncImageIndex = nextIndex;
        
        // No index, a negative offset or a non-positive size means there is no image to read, so
        // the cover art is shown instead.
        if ((currentSyncImageIndex < 0) || (syncImages[currentSyncImageIndex].getFileOffset() < 0)
                || (syncImages[currentSyncImageIndex].getSize() <= 0)) {
            // Load the cover art image because there is no image to load.
            // This can happen before the first sync image in the file.
            loadCoverArt();
            return;
        }
        
        loadSyncImage(currentSyncImageIndex, syncImages[currentSyncImageIndex].getFileOffset(), syncImages[currentSyncImageIndex].getSize());
    }
    
    /**
     * Created once on first use and reused for every jump-interval lookup.
     */
    private AudioServiceMetrics getAudioMetrics() {
        if (audioMetrics == null) {
            audioMetrics = new AudioServiceMetrics(MetricsUtils.getMetricsLog());
        }
        
        return audioMetrics;
    }
    
    /**
     * Returns null while the label is hidden; otherwise it prefers the spoken form stored by
     * updateDownloadStatus and falls back to the visible text.
     */
    private String getDownloadAccessibleText() {
        if (!downloadLabel.isVisible()) {
            return null;
        }
        
        return StringUtils.isNullOrEmpty(lastDownloadAccessibleText) ? downloadLabel.getText() : lastDownloadAccessibleText;
    }

    
    /**
     * Returns a fixed list of 17 names, and each name has a branch in both getWidgetInfo and
     * getAccessibilityWidgetInfo.
     */
    @Override
    public java.util.List getWidgetNames() {
        List widgets = new ArrayList();

        widgets.add(AUDIBLE_PLAYER_VIEW_NAME);
        widgets.add(TIME_LEFT_LABEL_NAME);
        widgets.add(POSITION_SLIDER_NAME);
        widgets.add(CURRENT_CHAPTER_LABEL_NAME);
        widgets.add(DOWNLOAD_LABEL_NAME);
        widgets.add(DOWNLOAD_BUTTON_NAME);
        widgets.add("CancelDownload");
        widgets.add("AudibleCoverArt");
        widgets.add(SEEK_BACKWARD_BUTTON_NAME);
        widgets.add(PLAY_PAUSE_BUTTON_NAME);
        widgets.add(SEEK_FORWARD_BUTTON_NAME);
        widgets.add(NARRATION_SPEED_BUTTON_NAME);
        widgets.add(CHAPTERS_BUTTON_NAME);
        widgets.add(ADD_BOOKMARK_BUTTON_NAME);
        widgets.add(VOLUME_BUTTON_NAME);
        widgets.add(BLUETOOTH_DEVICE_BUTTON_NAME);
        widgets.add(SWITCH_TO_READING_BUTTON_NAME);
           
        return widgets;
    }
    
    /**
     * Position is reported only while the component is showing, otherwise the library's default
     * integer is used; size, visibility, enabled state and value are always filled.
     */
    private static HashMap buildWidgetMap(final Component comp, final String widgetName, final String label) 
    { 
        HashMap props = new HashMap(); 
        props.put("name", widgetName); 
        props.put("x_pos", comp.isShowing() ? new Integer(comp.getLocationOnScreen().x) : UIWidgetData.DEFAULT_INTEGER); 
        props.put("y_pos", comp.isShowing() ? new Integer(comp.getLocationOnScreen().y) : UIWidgetData.DEFAULT_INTEGER); 
        props.put("height", new Integer(comp.getHeight())); 
        props.put("width", new Integer(comp.getWidth())); 
        props.put("is_visible", new Boolean(comp.isVisible())); 
        props.put("is_enabled", new Boolean(comp.isEnabled())); 
        props.put("value", label); 
        return props; 
    } 

    /**
     * A disabled or empty label is reported as both disabled and invisible, whatever its Swing
     * visibility.
     */
    private static UIWidgetData buildLabelWidgetData(final JLabel label, final String widgetName, final String text, final HashMap attributes) 
    { 
        HashMap map = buildWidgetMap(label, widgetName, text); 
         
        if ((!label.isEnabled()) || StringUtils.isNullOrEmpty(label.getText())) { 
            map.put("is_enabled", new Boolean(false)); 
            map.put("is_visible", new Boolean(false)); 
        } 
         
        return new DefaultUIWidgetData(map, attributes); 
    }
    
    /**
     * A disabled slider is likewise reported as invisible and disabled.
     */
    private static UIWidgetData buildSliderWidgetData(final JSlider slider, final String widgetName, final String label, final HashMap attributes) 
    { 
        HashMap map = buildWidgetMap(slider, widgetName, label); 
        if (!slider.isEnabled()) {
            map.put("is_enabled", new Boolean(false)); 
            map.put("is_visible", new Boolean(false)); 
        }
        
        return new DefaultUIWidgetData(map, attributes); 
    }
    
    /**
     * Drops one trailing x from the speed text; for example, 1.5x becomes 1.5, and text without it
     * is returned unchanged.
     */
    private String getNarrationSpeedButtonText() {
        final String narrationSpeedButtonText = narrationSpeedButton.getText();
        
        return narrationSpeedButtonText.endsWith("x") ? 
                narrationSpeedButtonText.substring(0, narrationSpeedButtonText.length() - 1) :
                    narrationSpeedButtonText;
    }
    
    private PanelWidgetData createViewWidgetData() {
        return new PanelWidgetData(this, "view-metadata", viewTitle);
    }
    
    /**
     * Matches names case-insensitively and returns null for unknown names; most branches pass a
     * component with a spoken value to the shared helper.
     */
    public UIWidgetData getWidgetInfo(final String widgetName) 
    { 
        UIWidgetData data = null;
            
        if (AUDIBLE_PLAYER_VIEW_NAME.equalsIgnoreCase(widgetName)) { 
            data = createViewWidgetData();
        } else if (TIME_LEFT_LABEL_NAME.equalsIgnoreCase(widgetName)) { 
                // The time-left widget speaks both labels, joined by a period and a space.
                data = buildLabelWidgetData(timeLeftLabel, widgetName, 
                        String.format("%s. %s", timeLeftLabel.getText(), currentChapterLabel.getText()), null);
        } else if (POSITION_SLIDER_NAME.equalsIgnoreCase(widgetName)) {
            // A disabled slider is reported with no value.
            if (!positionSlider.isEnabled()) {
                // If the slider is not enabled it cannot be seeked so treat it as a label.
                data = buildSliderWidgetData(positionSlider, widgetName, null, null);
            } else {
                final String formatText = getBooklet().getResourceBundle().getString(
                        "slider.accessibility.current.position.text.format");
                // An enabled slider speaks the time within the chapter and the 1-based chapter
                // number for the player's current position.
                final int currentSeekPosition = getAudioPlayer().getPosition();
                final String currentTime = ChapterListRow.formatMillis(
                        getFileMetadata().getChapterOffset(currentSeekPosition));
                final int currentChapterNumber = 1 + getFileMetadata()
                        .getChapterIndex(currentSeekPosition);
                
                final String accessibleText = MessageFormat.format(
                        formatText, currentTime, currentChapterNumber);
                data = UITestabilityUtils.getDefaultUIWidget(
                        positionSlider, widgetName, accessibleText, null);
            }
        } else if (CURRENT_CHAPTER_LABEL_NAME.equalsIgnoreCase(widgetName)) {
               data = buildLabelWidgetData(currentChapterLabel, widgetName, currentChapterLabel.getText(), null); 
        } else if ("CancelDownload".equalsIgnoreCase(widgetName) 
                    || "AudibleCoverArt".equalsIgnoreCase(widgetName)) { 
            data = coverArtView.getWidgetInfo(widgetName); 
        } else if (DOWNLOAD_LABEL_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultUIWidget(downloadLabel, widgetName, getDownloadAccessibleText(), null); 
        } else if (DOWNLOAD_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultUIWidget(downloadButton, widgetName, downloadButton.getText(), null); 
        } else if (SEEK_BACKWARD_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            // The jump interval is converted to whole seconds, so 30,000 ms is spoken as 30.
            final String accessibleText = MessageFormat.format(resourceBundle.getString("jump.back.accessibility.text.format"), 
                    TimeUnit.MILLISECONDS.toSeconds(AudiblePlayerPreferences.getInstance().getJumpBackMillis(getAudioMetrics())));
            data = UITestabilityUtils.getDefaultUIWidget(seekBackwardButton, widgetName, accessibleText, null); 
        } else if (PLAY_PAUSE_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultUIWidget(playPauseButton, widgetName, 
                    resourceBundle.getString(isPlaying() ? "pause.label" : "play.label"), null); 
        } else if (SEEK_FORWARD_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            final String accessibleText = MessageFormat.format(resourceBundle.getString("jump.forward.accessibility.text.format"),
                    TimeUnit.MILLISECONDS.toSeconds(AudiblePlayerPreferences.getInstance().getJumpForwardMillis(getAudioMetrics())));
            data = UITestabilityUtils.getDefaultUIWidget(seekForwardButton, widgetName, accessibleText, null); 
        } else if (NARRATION_SPEED_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultUIWidget(narrationSpeedButton, widgetName, getNarrationSpeedButtonText(), null); 
        } else if (CHAPTERS_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultUIWidget(chaptersButton, widgetName, chaptersButton.getText(), null); 
        } else if (ADD_BOOKMARK_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultUIWidget(addBookmarkButton, widgetName, addBookmarkButton.getText(), null); 
        } else if (VOLUME_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultUIWidget(volumeButton, widgetName, resourceBundle.getString("volume.text"), null); 
        } else if (BLUETOOTH_DEVICE_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultUIWidget(bluetoothButton, widgetName, bluetoothButton.getText(), null); 
        } else if (SWITCH_TO_READING_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultUIWidget(switchToReadingButton, widgetName, resourceBundle.getString("switch.to.reading"), null); 
        }
        
        return data;
    }

    public boolean shouldEnumerateChildren() { 
        return false; 
    } 
    
    /**
     * For a disabled component, the unsupported-access entries are merged into its access map, or
     * used alone when that map is null.
     */
    private HashMap getAccessData(final JComponent component) { 
        HashMap map = AccessibleUtils.getAccessData(component); 
        if (!component.isEnabled()) { 
            if ( map != null) { 
                map.putAll(AccessibleUtils.getUnSupportedAccessDataMap()); 
            } 
            else { 
                map = AccessibleUtils.getUnSupportedAccessDataMap(); 
            } 
        } 
        return map; 
    } 
    
    /**
     * Same merge for labels, also triggered when the label text is empty.
     */
    private HashMap getLabelAccessData(final JLabel label) 
    { 
        HashMap map = AccessibleUtils.getAccessData(label); 
         
        if ((!label.isEnabled()) || StringUtils.isNullOrEmpty(label.getText())) { 
            if (map != null) { 
                map.putAll(AccessibleUtils.getUnSupportedAccessDataMap()); 
            } 
            else { 
                map = AccessibleUtils.getUnSupportedAccessDataMap(); 
            } 
        } 
        return map; 
    } 
    
    /**
     * Reuses getWidgetInfo for the widget values and adds access data; the view and the cover art
     * are answered directly by their own objects.
     */
    public AccessibleWidgetData getAccessibilityWidgetInfo(final String widgetName) 
    { 
        AccessibleWidgetData data = null; 
        if (AUDIBLE_PLAYER_VIEW_NAME.equalsIgnoreCase(widgetName)) {  
            data = createViewWidgetData();
        } else if (TIME_LEFT_LABEL_NAME.equalsIgnoreCase(widgetName)) { 
            data = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(widgetName), null, 
                    getLabelAccessData(timeLeftLabel)); 
        } else if (POSITION_SLIDER_NAME.equalsIgnoreCase(widgetName)) { 
            data = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(widgetName), null, 
                    getAccessData(positionSlider)); 
        } else if (CURRENT_CHAPTER_LABEL_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(widgetName), null, 
                    getLabelAccessData(currentChapterLabel)); 
        } else if ("CancelDownload".equalsIgnoreCase(widgetName) 
                || "AudibleCoverArt".equalsIgnoreCase(widgetName)) {  
            data = coverArtView.getAccessibilityWidgetInfo(widgetName); 
        } else if (DOWNLOAD_LABEL_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(widgetName), null, 
                    getLabelAccessData(downloadLabel)); 
        } else if (DOWNLOAD_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(widgetName), null, 
                    getAccessData(downloadButton)); 
        } else if (SEEK_BACKWARD_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(widgetName), null, 
                    getAccessData(seekBackwardButton)); 
        } else if (PLAY_PAUSE_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(widgetName), null, 
                    getAccessData(playPauseButton)); 
        } else if (SEEK_FORWARD_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(widgetName), null, 
                    getAccessData(seekForwardButton)); 
        } else if (NARRATION_SPEED_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(widgetName), null, 
                    getAccessData(narrationSpeedButton)); 
        } else if (CHAPTERS_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(widgetName), null, 
                    getAccessData(chaptersButton)); 
        } else if (ADD_BOOKMARK_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(widgetName), null, 
                    getAccessData(addBookmarkButton)); 
        } else if (VOLUME_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(widgetName), null, 
                    getAccessData(volumeButton)); 
        } else if (BLUETOOTH_DEVICE_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(widgetName), null, 
                    getAccessData(bluetoothButton)); 
        } else if (SWITCH_TO_READING_BUTTON_NAME.equalsIgnoreCase(widgetName)) {
            data = UITestabilityUtils.getDefaultAccessibleWidget(getWidgetInfo(widgetName), null, 
                    getAccessData(switchToReadingButton));
        }
        return data; 
    } 
    
    
    /**
     * Volume is enabled only when Bluetooth is on and the active connection has a non-empty device
     * name; an exception from the service counts as no device.
     */
    private void updateVolumeButtonEnabled() {
        boolean enabled = false;
        
        final BTService bts = getBtService();
        final boolean on = bts.isBluetoothOn();
        updateBtEnabled();
        
        if (on) {
            // BT is on. Let's find out if we have a device connected
            String dname = null;
            try {
                final BluetoothConnection btc = bts.getActiveConnection();
                if (btc != null) {
                    dname = btc.getDeviceName();
                }
            } catch (Exception e) {
                LOG.error("enableVolumeButton: BTService.getActiveConnection", e);
            }
            
            if (!StringUtils.isNullOrEmpty(dname)) {
                enabled = true;
            }
        }
        
        volumeButton.setEnabled(enabled);
    }
    
    
    private void refreshBtButton() {
        SwingUtilities.invokeLater(() -> {
            // The status text is recomputed for the comparison, which also updates the Bluetooth
            // fields, and nothing is rebuilt when the text is unchanged.
            if ((bluetoothButton.getText() != null) && bluetoothButton.getText().equals(getBtStatusText())) {
                return;
            }
            
            final JPanel panel = (JPanel) bluetoothButton.getParent();
            // The old button's listeners are removed before it leaves the panel, so it no longer
            // reacts once it has been replaced.
            final ActionListener[] listeners = bluetoothButton.getActionListeners();
            for (ActionListener listener : listeners) {
                bluetoothButton.removeActionListener(listener);
            }
            
            final JButton button = createBtButton(panel, bluetoothButton.getFont(), bluetoothButton.getHeight());
            
            // Index 2 is the Bluetooth slot fixed by createBottomPanel's order; revalidate and
            // repaint lay out the new button.
            panel.remove(2);
            bluetoothButton = button;
            panel.add(button, 2);
            panel.revalidate();
            panel.repaint();
            
            updateVolumeButtonEnabled();
        });
    }
    
    
    /**
     * Closing also forgets the device name, so another connection-lost dialog needs
     * getBtStatusText to find a device again.
     */
    private void closeConnectionLostDialog() {
        if (connectionLostDialog == null) {
            return;
        }
        
        connectionLostDialog.closeDialog();
        connectionLostDialog = null;
        connectedBtDeviceName = null;
        LOG.info("closeNotConnectedToBluetoothMessage");
        BookletMetrics.reportBtConnectionLostDialogClosed();
    }
    
    
    /**
     * Closes directly on the UI thread and otherwise queues the close there.
     */
    private void dismissBtDialog() {
        if (AudibleSdkUtil.isUiThread()) {
            closeConnectionLostDialog();
        } else {
            SwingUtilities.invokeLater(() -> closeConnectionLostDialog());
        }
    }
    
    
    /**
     * A missing screen reader service throws RuntimeException instead of returning false.
     */
    private boolean isAsrModeOn() {
        ScreenReaderService screenReaderService = 
            (ScreenReaderService) getBooklet().getBookletContext().getService(ScreenReaderService.class);
        
        if (screenReaderService == null) {
           LOG.error("Cannot get ScreenReaderService");
           throw new RuntimeException("Cannot get ScreenReaderService");
        }
        
        return screenReaderService.isEnabled();
    }
    
    private void showConnectionLostDialog() {
        // Shown only for a known device and with the screen reader off; otherwise any open dialog
        // is dismissed. The flag prevents a second dialog while one is pending.
        if (!StringUtils.isNullOrEmpty(connectedBtDeviceName) && !isAsrModeOn()) {
            if (connectionLostDialogShowing.getAndSet(true)) {
                return;
            }
            
            final String dialogMessage = MessageFormat.format(
                    resourceBundle.getString("bluetooth.connection.lost.dialog.message.format"), connectedBtDeviceName);
            final String dialogTitle = resourceBundle.getString("bluetooth.connection.lost.dialog.title");
            final String cancelBtnLabel = resourceBundle.getString("cancel.button.label");
            final String reconnectBtnLabel = resourceBundle.getString("reconnect.button.label");
            final String[] options = {cancelBtnLabel, reconnectBtnLabel};
            
            LOG.info("showNotConnectedToBluetoothMessage");
            BookletMetrics.reportBtConnectionLostDialogShown();
            
            SwingUtilities.invokeLater(() -> {
                // The dialog is created on the event thread, so a dismiss before this task runs
                // finds no dialog to close.
                connectionLostDialog = new ConfirmationDialog(getBooklet().getName());
                int answer = ConfirmationDialog.showDialog2(connectionLostDialog, dialogMessage, dialogTitle, options,
                        false);
                
                connectionLostDialog = null;
                connectionLostDialogShowing.set(false);
                // The options are cancel then reconnect, so answer 1 is reconnect and asks the
                // booklet to open its Bluetooth UI; every other answer counts as cancel.
                if (answer == 1) {
                    BookletMetrics.reportBtConnectionLostReconnect();
                    getBooklet().invokeBtUiAsync(2);
                } else {
                    BookletMetrics.reportBtConnectionLostCancel();
                }    
            });
        } else {
            LOG.info("showNotConnectedToBluetoothMessage: not showing BT connection lost dialog. Current BT device - " 
                + connectedBtDeviceName + "; ASR mode - " + isAsrModeOn());
            dismissBtDialog();
        }
    }
    
    
    /**
     * Does nothing when no dialog is open; closing reports a metric each time.
     */
    private void closeWifiDialog() {
        if (wifiDialog == null) {
            return;
        }
        
        wifiDialog.closeDialog();
        wifiDialog = null;
        
        BookletMetrics.reportWifiDialogClosed();
        LOG.info("closeNotConnectedToWifiMessageOnUIThread");
    }
    
    
    /**
     * Closes directly on the UI thread, otherwise queues the close there.
     */
    private void dismissWifiDialog() {
        if (AudibleSdkUtil.isUiThread()) {
            closeWifiDialog();
        } else {
            SwingUtilities.invokeLater(() -> closeWifiDialog());
        }
    }
    
    
    /**
     * Returns false when no transfer exists. With a transfer but no Wi-Fi, it shows the Wi-Fi-lost
     * dialog and returns true. It looks up the service directly instead of using the cache.
     */
    private boolean checkWifiRequiredFor(final String asin) {
        final Transfer transfer = AudibleDetailViewFactory.findTransfer(asin);
        if (transfer == null) {
            // Not in transfer list
            return false;
        }
        
        Wireless wireless = (Wireless) getBooklet().getBookletContext().getService(Wireless.class);
        if (wireless == null) {
            LOG.error("Cannot get Wireless");
            throw new RuntimeException("Cannot get Wireless");
        }
        
        if (!AudibleSdkUtil.isWifiConnected(wireless)) {
            showWifiLostDialog();
            return true;
        }
        
        return false;
    }
    
    /**
     * Uses the booklet title, then the catalog title, and finally a generic title that is also
     * logged and reported.
     */
    public String getTitle() {
        String bookTitle = getBooklet().getTitle();
        if (StringUtil.isNullOrEmpty(bookTitle)) {
            bookTitle = getCatalogTitle(catalogItem);
        }        
        if (StringUtils.isNullOrEmpty(bookTitle)) {
            if (catalogItem == null) {
                LOG.error("getTitle: bookTitle is null. this.catalogItem is null");
            } else {
                LOG.error("getTitle: bookTitle is null. this.catalogItem.cdeKey - " 
                        + catalogItem.getCDEKey());
            }

            bookTitle = getBooklet().getResourceBundle().getString("title.text");
            BookletMetrics.reportGenericTitleUsed(getBooklet().getAsin());
        }
        return bookTitle;
    }
    
    /**
     * The options are cancel download then connect. Connect requests a connection on a pool thread
     * and returns true; closing the dialog only reports and returns false; cancel cancels the
     * download and returns false. The showing flag is cleared on every path.
     */
    private boolean showWifiDialog(final String dialogTitle, final String dialogMessage) {
        final String title = getTitle();
        final String dialogMessageFull = MessageFormat.format(dialogMessage, title);
        
        final String cancelBtnLabel = resourceBundle.getString("cancel.download.button.label");
        final String connectBtnLabel = resourceBundle.getString("connect.button.label");
        final String[] options = {cancelBtnLabel, connectBtnLabel};
        
        wifiDialog = new ConfirmationDialog(getBooklet().getName());
        int answer = ConfirmationDialog.showDialog2(wifiDialog, dialogMessageFull, dialogTitle, 
                options, true);
        wifiDialog = null;
        wifiDialogShowing.set(false);
        
        if (answer == 1) {
            LOG.info("showNotConnectedToWifiMessage: the dialog closed with Connect option");
            BookletMetrics.reportWifiDialogConnect();
            ThreadPool.getInstance().execute(() -> ensureConnectedToWifi(), "showNotConnectedToWifiMessage");
            return true;
        }
        
        // -1: the dialog was closed without choosing an option
        if (answer == ConfirmationDialog.CLOSED_OPTION) {
            LOG.info("showNotConnectedToWifiMessage: the dialog closed with ConfirmationDialog.CLOSED_OPTION");
            BookletMetrics.reportWifiDialogDismissed();
        } else {
            LOG.info("showNotConnectedToWifiMessage: the dialog closed with Cancel option");
            BookletMetrics.reportWifiDialogCancel();
            cancelDownload();
        }
        
        return false;
    }
    
    
    private void showWifiLostDialog() {
        // The flag stops a second dialog from being queued while one is pending or open.
        if (wifiDialogShowing.getAndSet(true)) {
            return;
        }
        
        LOG.info("showNotConnectedToWifiMessage");
        BookletMetrics.reportWifiLostDialogShown();
        
        SwingUtilities.invokeLater(() -> {
            // The title comes from a shared utility bundle, and the message comes from this
            // booklet's bundle.
            ResourceBundle bundle = 
                ResourceBundle.getBundle("com.amazon.kindle.control.resources.UtilResources");
            showWifiDialog(bundle.getString("defer.networkdown.title"), 
                    getBooklet().getResourceBundle().getString("wifi.lost.dialog.message.format"));
        });
    }
    
    
    /**
     * Both arguments are passed to the service as given; any exception is logged and swallowed, so
     * callers continue without knowing whether it succeeded.
     */
    private void ensureConnectedToWifi() {
        try {
            getWireless().requestConnection(true, 1);
        } catch (Exception e) {
            LOG.error("ensureConnectedToWifi", e);
        }
    }
    
    
    /**
     * Ignored until the wireless service has been fetched; it acts only when Wi-Fi flips, showing
     * the lost dialog on disconnect and dismissing it on reconnect.
     */
    @Override
    public void onWirelessEvent(WirelessEvent wirelessEvent) { 
        if (wireless == null) {
            return;
        }
        boolean isConnected = AudibleSdkUtil.isWifiConnected(wireless);
        if (isConnected != wirelessConnected) {
            this.wirelessConnected = isConnected;
            if (!isConnected) {
                showWifiLostDialog();
            } else {
                dismissWifiDialog();
            }
        }
    }

    @Override
    public void onAvrcpCommand(BluetoothListener.AvrcpCommand command) {
        // Do nothing
    }

    
    /**
     * IDLE marks Bluetooth on and always refreshes the button; OFF refreshes only when it changes
     * btEnabled; every other state refreshes.
     */
    @Override
    public void onStateChange(final BluetoothListener.BluetoothState state) {
        LOG.info("onStateChange: state - " + state);
        if (state == BluetoothListener.BluetoothState.IDLE) {
            if (!btEnabled.get()) {
                btEnabled.set(true);
            }
            refreshBtButton();
        } else if (state == BluetoothListener.BluetoothState.OFF) {
            if (btEnabled.get()) {
                btEnabled.set(false);
                refreshBtButton();
            }
        } else {
            refreshBtButton();
        }
    }
    
    @Override
    public void onOutputConnected() {
        // Do nothing
    }
    
    /**
     * The flag makes registration idempotent across repeated initGUI paths.
     */
    private void registerBookletListener() {
        if (!bookletListenerRegistered.get()) {
            getBooklet().addBluetoothEnabledListener(this);
            bookletListenerRegistered.set(true);
        }
    }
    
    private void unregisterBookletListener() {
        if (bookletListenerRegistered.get()) {
            getBooklet().removeBluetoothEnabledListener(this);
            bookletListenerRegistered.set(false);
        }
    }
    
    /**
     * Enables or disables the Bluetooth button on the event thread without touching btEnabled.
     */
    @Override
    public void onBluetoothEnabledChanged(final boolean enabled) {
        LOG.info("onBluetoothEnabled(" + enabled + ")");
        SwingUtilities.invokeLater(() -> bluetoothButton.setEnabled(enabled));
    }
}

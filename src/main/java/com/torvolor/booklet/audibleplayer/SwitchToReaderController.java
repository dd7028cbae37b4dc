/*
 * Opens the companion e-book of an Audible title in the reader, and downloads it first when the
 * catalog holds only an archived copy. openEbook looks up the entry by cdeKey and EBOK type and
 * opens a non-archived copy at once through an action URI. Otherwise startDownload, on a pool
 * thread, requests a connection, starts the transfer and registers the catalog, transfer and
 * wireless listeners. Later catalogChanged opens the entry once it is neither archived nor
 * downloading, onTransferStatusChanged turns status values into dialogs or messages, and
 * onWirelessEvent shows or dismisses a network dialog. The ebookCdeKey stored by openEbook is what
 * the callbacks and lookups match against, so openEbook must run first.
 */
package com.torvolor.booklet.audibleplayer;

import com.amazon.agui.swing.ConfirmationDialog;
import com.amazon.audible.sdk.metrics.BookletMetrics;
import com.amazon.audible.sdk.util.AudibleSdkUtil;
import com.amazon.ebook.pl.util.StringUtils;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.ebook.util.log.Profiler;
import com.amazon.ebook.util.net.URIUtility;
import com.amazon.ebook.util.text.LString;
import com.amazon.ebook.util.text.StringUtil;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.apps.util.CommunicationUtils;
import com.amazon.kindle.content.catalog.CatalogChangeEvent;
import com.amazon.kindle.content.catalog.CatalogChangeListener;
import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogItem;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.content.catalog.Predicate;
import com.amazon.kindle.content.catalog.PredicateFactory;
import com.amazon.kindle.control.behavior.TransferClientData;
import com.amazon.kindle.control.util.ActionUtils;
import com.amazon.kindle.control.util.CatalogUtils;
import com.amazon.kindle.control.util.TransferUtils;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.net.WirelessEvent;
import com.amazon.kindle.net.WirelessListener;
import com.amazon.kindle.restricted.device.ApplicationRegistry;
import com.amazon.kindle.restricted.net.transfer.ContentDownloadHandler;
import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferListener;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.net.transfer.TransferStatus;
import com.amazon.kindle.util.lipc.LipcEvent;
import com.amazon.kindle.util.lipc.LipcEventListener;
import com.amazon.kindle.util.lipc.LipcException;
import com.amazon.kindle.util.lipc.LipcService;
import com.amazon.kindle.util.lipc.LipcTarget;

import java.io.FileNotFoundException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * A controller that supports switching from an Audible book to reading the companion e-book.
 * The companion e-book may or may not be on device. If it's not available on device, it'll
 * be brought to device. The switching to the e-book will only happen when the e-book is on device.
 */
public class SwitchToReaderController implements CatalogChangeListener, WirelessListener, TransferListener, LipcEventListener {

    /**
     * Key read from the JSON transfer response body in handleDownloadErrorResponse; its value
     * becomes the argument of the error dialog's message template.
     */
    private static final String MESSAGE_KEY = "message";

    /**
     * Key for the error dialog title; when it is absent or empty, the "switch.to.reading" resource
     * string is used instead.
     */
    private static final String TITLE_KEY = "title";

    /**
     * Substituted for a missing or empty message so that MessageFormat always receives a non-null
     * argument.
     */
    private static final String EMPTY_STRING = "";

    private static final Log LOG = Log.getLogger(SwitchToReaderController.class.getName());

    /**
     * Structured log message with one parameter, filled with the cdeKey when openEbook finds no
     * catalog entry.
     */
    private static final LogMessage notFoundLogMessage = new LogMessage("E-book not found in ccat", new String[] { "e-asin" });

    /**
     * True while this controller is registered with the TransferService. catalogChanged checks it
     * both before and after taking lock, so catalog events that arrive after the listeners are
     * dropped are ignored.
     */
    private final AtomicBoolean transferListenerRegistered = new AtomicBoolean(false);

    /**
     * Guarded by its own monitor. Notifications iterate while holding it too, so adding or
     * removing a listener waits for any notification in progress.
     */
    private final HashSet<SwitchToReaderControllerListener> switchListeners = new HashSet<SwitchToReaderControllerListener>();

    /**
     * Set by notifyDownloadStarted and cleared by notifyDownloadFinished; isTransferInProgress
     * exposes it.
     */
    private final AtomicBoolean transferInProgress = new AtomicBoolean(false);

    /**
     * Keeps at most one download error dialog pending. It is cleared after the dialog call, so a
     * later error can show a new dialog.
     */
    private final AtomicBoolean errorDialogShowing = new AtomicBoolean(false);

    /**
     * Lets registerCatalogChangeListener and unregisterCatalogChangeListener return early when
     * there is nothing to do.
     */
    private boolean catalogListenerRegistered;

    /**
     * Millisecond timestamp taken by startDownload. -1 means there is nothing to time, so
     * catalogChanged reports the download time once and then resets it.
     */
    private long downloadStartTime = -1L;

    /**
     * Serializes the catalogChanged tasks on pool threads, so only one of them can find the entry
     * and open it.
     */
    private final Object lock = new Object();

    private final AudibleBooklet booklet;

    /**
     * Taken from the first catalog title. Status messages and the network dialog use it, and
     * showStatusMessage shows nothing while it is null or empty.
     */
    private String ebookTitle;

    /**
     * Last known connection state. onWirelessEvent acts only when a new state differs from it.
     */
    private boolean wirelessConnected;

    /**
     * Fetched lazily by getWireless. While it is null, unregisterAllListeners skips the wireless
     * cleanup and onWirelessEvent ignores events.
     */
    private Wireless wireless;

    /**
     * Keeps at most one network dialog pending; it is cleared after showDialog2 returns.
     */
    private final AtomicBoolean networkDialogShowing = new AtomicBoolean(false);

    /**
     * LIPC target, looked up on the first call to registerLipcListener and reused afterwards.
     */
    private LipcTarget lipcTarget;

    private final AtomicBoolean lipcListenerRegistered = new AtomicBoolean(false);

    /**
     * Dialog shown by showNotConnectedDialog, kept so that dismissNotConnectedDialog can close it
     * when the connection comes back. It is only read and written in Swing event-thread tasks.
     */
    private ConfirmationDialog networkDialog;

    private boolean wirelessListenerRegistered;

    /**
     * cdeKey passed to openEbook. Transfer client data, catalog predicates, metrics and log
     * messages all use it.
     */
    private String ebookCdeKey;

    /**
     * Only stores the booklet; no listener is registered until openEbook starts a download.
     */
    public SwitchToReaderController(AudibleBooklet booklet) {
        this.booklet = booklet;
    }

    /**
     * Registering the same listener twice leaves a single entry, so it hears each event once.
     */
    public void addListener(final SwitchToReaderControllerListener listener) {
        synchronized (switchListeners) {
            if (switchListeners.contains(listener)) {
                return;
            }
            switchListeners.add(listener);
        }
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    public void removeListener(final SwitchToReaderControllerListener listener) {
        synchronized (switchListeners) {
            if (!switchListeners.contains(listener)) {
                return;
            }
            switchListeners.remove(listener);
        }
    }

    /**
     * Only ENTRIES_UPDATED events that arrive while a transfer listener is registered, meaning a
     * download started by startDownload is pending, lead to work. The lookup and the open run on a
     * pool thread, not on the caller's thread.
     */
    @Override
    public void catalogChanged(final CatalogChangeEvent event) {
        if (event.getChange() != CatalogChangeEvent.Change.ENTRIES_UPDATED) {
            return;
        }
        if (!transferListenerRegistered.get()) {
            return;
        }
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Checked again under the lock because an earlier task may have opened the
                    // e-book and dropped the listeners while this one was waiting.
                    if (!transferListenerRegistered.get()) {
                        return;
                    }
                    boolean finished = false;
                    // findEbookEntry returns null until the entry is neither archived nor
                    // downloading. Events during the download therefore return here and leave the
                    // listeners in place for the next event.
                    CatalogEntry entry = findEbookEntry();
                    if (entry == null) {
                        return;
                    }
                    if (!(entry instanceof CatalogItem)) {
                        return;
                    }
                    try {
                        // Listeners are removed before the open so later catalog events cannot
                        // open the e-book a second time. The finally block repeats this in case
                        // the open fails or throws; after an open it keeps the LIPC listener
                        // that waits for a reader launch failure.
                        unregisterAllListeners();
                        // Reported only when startDownload set a timestamp; resetting it
                        // afterwards keeps a later event from reporting it again.
                        if (downloadStartTime > 0) {
                            BookletMetrics.reportEbookDownloadTime(downloadStartTime, ebookCdeKey);
                            downloadStartTime = -1L;
                        }
                        // finished becomes true only when the reader open action was performed.
                        finished = openEbookInReader(entry, new Profiler("SwitchToReaderController.catalogChanged",
                                Profiler.LEVEL_INFO));
                    } catch (Exception e) {
                        LOG.error("catalogChanged", e);
                    } finally {
                        if (!finished) {
                            unregisterAllListeners();
                        }
                        // Listeners hear the outcome in either case, which also clears
                        // transferInProgress.
                        notifyDownloadFinished(finished);
                    }
                }
            }
        }, "catalogChanged");
    }

    /**
     * Reflects the last of notifyDownloadStarted or notifyDownloadFinished.
     */
    public boolean isTransferInProgress() {
        return transferInProgress.get();
    }

    /**
     * @param cdeKey cdeKey of the companion e-book
     * @throws FileNotFoundException if the e-book is not in the catalog
     */
    public void openEbook(final String cdeKey) throws FileNotFoundException {
        // Stored before the lookup because the catalog, transfer and wireless callbacks filter on
        // it afterwards.
        this.ebookCdeKey = cdeKey;

        Profiler profiler = new Profiler("SwitchToReaderController.openEbook", Profiler.LEVEL_INFO);

        Predicate cdeKeyPredicate = PredicateFactory.equalTo("cdeKey", cdeKey);
        Predicate cdeTypePredicate = PredicateFactory.equalTo("cdeType", "EBOK");
        Predicate predicate = PredicateFactory.and(new Predicate[] { cdeKeyPredicate, cdeTypePredicate });
        CatalogEntry[] entries = CatalogUtils.findEntries(booklet ,predicate, null, 2);

        if (entries != null && entries.length > 0) {
            boolean shouldOpen = false;
            CatalogItem catalogItem = null;
            // The first non-archived CatalogItem is opened and ends the loop. If there is none,
            // catalogItem holds the last CatalogItem seen, and that one is downloaded. For
            // example, with archived entries A and B, B is downloaded.
            for (CatalogEntry entry : entries) {
                if (entry instanceof CatalogItem) {
                    catalogItem = (CatalogItem) entry;
                    if (!catalogItem.isArchived()) {
                        shouldOpen = true;
                        BookletMetrics.reportEbookOnDevice(cdeKey);
                        openEbookInReader(catalogItem, profiler);
                        break;
                    }
                }
            }

            // catalogItem is null when no entry is a CatalogItem. In that case nothing is opened
            // or downloaded, and no exception is thrown.
            if (!shouldOpen && catalogItem != null) {
                BookletMetrics.reportEbookNotOnDevice(cdeKey);
                // When checkCloudAllowed returns false, only a log line and a metric are produced
                // and no download starts.
                if (!booklet.checkCloudAllowed()) {
                    LOG.info("Cannot download e-book. cloud locked");
                    BookletMetrics.reportEbookDownloadCloudLocked();
                } else {
                    startDownload(catalogItem);
                }
            }
            profiler.dump();
        } else {
            profiler.dump("e-book not found");
            LOG.logMessage(notFoundLogMessage, new String[] { cdeKey }, "Companion e-book " + cdeKey+ " not found in ccat.");
            BookletMetrics.reportEbookNotInCatalog(cdeKey);
            // Thrown only when the catalog lookup returns null or no entries at all.
            throw new FileNotFoundException();
        }
    }

    /**
     * Each helper returns early when its listener is not registered, so this method can be called
     * repeatedly. Wireless cleanup is skipped until getWireless has cached the service.
     */
    public void unregisterAllListeners() {
        if (wireless != null) {
            unregisterWirelessListener();
        }
        unregisterLipcListener();
        unregisterCatalogChangeListener();
        removeGlobalTransferListener();
    }

    /**
     * Called for transfers reported by the TransferService while this controller is registered.
     * Only transfers whose client data parses to EBOK type and to ebookCdeKey are handled.
     */
    @Override
    public void onTransferStatusChanged(final TransferStatus status) {
        String clientData = status.getClientData();
        if (StringUtils.isNullOrEmpty(clientData)) {
            // not e-book related
            return;
        }
        TransferClientData transferClientData = TransferClientData.parse(clientData);
        if (transferClientData == null) {
            // not e-book related
            return;
        }
        
        if (!"EBOK".equals(transferClientData.getCdeType()) || 
                !ebookCdeKey.equals(transferClientData.getCdeKey())) {
            // not our listener
            return;
        }
        AudibleSdkUtil.logMessage(LOG,
            "ts - " + status + "; status - " + status.getStatus() + "; error - " + status.getErrorCode());

        // Status values 0 and 9 lead to error handling, 1000 to an abort, 3 to the downloading
        // message and 6 to the space check. Any other value is ignored.
        if (status.getStatus() == 0 ||
                status.getStatus() == 9) {
            // Progress is hidden before the network check, so the spinner stops even when the
            // error is ignored.
            hideProgress();
            // While offline, no error dialog or error metric is produced for this status.
            if (!AudibleSdkUtil.isNetworkConnected(getWireless())) {
                // ignore errors if no network connection
                return;
            }
            handleDownloadErrorResponse(status);
            BookletMetrics.reportEbookDownloadError(ebookCdeKey);
        } else if (status.getStatus() == 1000) {
            // Listeners hear that the download finished without an open. The transfer and catalog
            // listeners stay registered.
            notifyDownloadFinished(false);
            BookletMetrics.reportEbookDownloadAborted(ebookCdeKey);
        } else if (status.getStatus() == 3) {
            showDownloadingFormatMessage();
        } else if (status.getStatus() == 6) {
            // Status 6 leads to the space dialog only when TransferUtils.isInsufficientSpace accepts status.getDeferReason().
            if (TransferUtils.isInsufficientSpace(status.getDeferReason())) {
                showInsufficientSpaceError();
            }
        }
    }

    /**
     * The flag is set before the listeners run and under the same monitor, so a listener that
     * calls isTransferInProgress sees true.
     */
    private void notifyDownloadStarted() {
        synchronized (switchListeners) {
            transferInProgress.set(true);
            for (SwitchToReaderControllerListener listener : switchListeners) {
                listener.onDownloadStarted();
            }
        }
    }

    /**
     * openedEbook is true only on the catalogChanged path where the reader open action was
     * performed.
     */
    private void notifyDownloadFinished(boolean openedEbook) {
        synchronized (switchListeners) {
            transferInProgress.set(false);
            for (SwitchToReaderControllerListener listener : switchListeners) {
                listener.onDownloadFinished(openedEbook);
            }
        }
    }

    /**
     * Throws RuntimeException when the service is missing. The flag is set only after the add
     * succeeds.
     */
    private void registerCatalogChangeListener() {
        if (catalogListenerRegistered) {
            return;
        }
        CatalogService catalogService = (CatalogService) booklet.getBookletContext().getService(
            CatalogService.class);
        if (catalogService == null) {
            LOG.error("registerCatalogChangeListener: catalogService is null");
            throw new RuntimeException("registerCatalogChangeListener: catalogService is null");
        }
        catalogService.addCatalogChangeListener(this);
        catalogListenerRegistered = true;
    }

    private void unregisterCatalogChangeListener() {
        if (!catalogListenerRegistered) {
            return;
        }
        
        CatalogService catalogService = (CatalogService) booklet.getBookletContext().getService(
            CatalogService.class);
        if (catalogService == null) {
            LOG.error("unregisterCatalogChangeListener: catalogService is null");
            throw new RuntimeException("unregisterCatalogChangeListener: catalogService is null");
        }
        catalogService.removeCatalogChangeListener(this);
        catalogListenerRegistered = false;
    }

    /**
     * Every caller gets a RuntimeException when the service is missing, including
     * removeGlobalTransferListener during unregisterAllListeners.
     */
    private TransferService getTransferService() {
        TransferService transferService = (TransferService) booklet.getBookletContext().getService(
            TransferService.class);
        if (transferService == null) {
            LOG.error("addGlobalTransferListener: TransferService is null");
            throw new RuntimeException("addGlobalTransferListener: TransferService is null");
        }
        return transferService;
    }

    /**
     * The flag set here also gates catalogChanged, so catalog events are acted on only once
     * transfer listening has begun.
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

    private void showDownloadingFormatMessage() {
        showStatusMessage("downloading.ebook.format");
    }

    /**
     *  Show a status message in the status bar
     */
    private void showStatusMessage(final String codeKey) {
        // With no title nothing changes, so the window title and spinner stay as they are.
        if (StringUtils.isNullOrEmpty(ebookTitle)) {
            return;
        }
        // The resource template is formatted with the title as its only argument. The UI changes
        // are queued on the Swing event thread because callers may run on other threads.
        final String statusMessage =
                MessageFormat.format(booklet.getResourceBundle().getString(codeKey),
                    ebookTitle);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                booklet.setWindowTitle(statusMessage);
                booklet.showSpinner();
            }
        });
    }

    /**
     * Restores the booklet's own title and stops the spinner, on the Swing event thread.
     */
    private void hideProgress() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                booklet.updateTitle();
                booklet.stopSpinner();
            }
        });
    }

    private String getEbookTitle(CatalogItem eBook) {
        LString[] titles = eBook.getTitles();
        // Returns the first title's string, or null when there are no titles or that string is
        // empty; later titles are never consulted.
        String title = titles != null && titles.length > 0 && !StringUtils.isNullOrEmpty(titles[0].getString()) ? titles[0].getString() : null;
        return title;
    }

    /**
     * Download the e-book and switch to reading UI when the e-book is on device.
     */
    private void startDownload(final CatalogItem catalogItemToDownload) {
        // Taken before the connection request, so the reported download time includes waiting for
        // a connection.
        downloadStartTime = System.currentTimeMillis();

        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // When requestConnection returns false, no download starts and no listener is
                // registered, but downloadStartTime stays set.
                if (!CommunicationUtils.requestConnection(booklet)) {
                    BookletMetrics.reportEbookDownloadNoConnection(ebookCdeKey);
                    return;
                }
                // The state is captured before the wireless listener is registered, so
                // onWirelessEvent reacts only to changes after this point.
                wirelessConnected = AudibleSdkUtil.isNetworkConnected(getWireless());
                registerWirelessListener();

                ApplicationRegistry appRegistry = (ApplicationRegistry) booklet.getBookletContext().getService(
                    ApplicationRegistry.class);
                if (appRegistry == null) {
                    LOG.error("download: ApplicationRegistry is null");
                    throw new RuntimeException("download: ApplicationRegistry is null");
                }

                // When no handler is found, the failure is only logged; listeners are not notified
                // and transferInProgress stays unchanged.
                ContentDownloadHandler downloadHandler = appRegistry.getContentDownloadHandler(catalogItemToDownload);
                if (downloadHandler != null) {
                    notifyDownloadStarted();
                    ebookTitle = getEbookTitle(catalogItemToDownload);
                    if (!StringUtils.isNullOrEmpty(ebookTitle)) {
                        showDownloadingFormatMessage();
                    }
                    // Catalog and transfer listeners are registered before startDownload, so
                    // status updates and catalog changes from the new transfer are not missed.
                    registerCatalogChangeListener();
                    addGlobalTransferListener();
                    // The transfer callbacks recognise this transfer only through client data that
                    // parses to EBOK type and to ebookCdeKey.
                    String clientData = downloadHandler.getClientData(catalogItemToDownload);
                    downloadHandler.startDownload(catalogItemToDownload, clientData);
                } else {
                    LOG.error("download: downloadHandler is null");
                }
            }
        }, "SwitchToReaderController: download");
    }

    /**
     * Called just before the open action, so that an appFailedInGo event from a failed reader
     * launch reaches onLipcEvent.
     */
    private void registerLipcListener() {
        if (lipcListenerRegistered.get()) {
            return;
        }

        if (lipcTarget == null) {
            // The target is looked up once; registration is attempted on every e-book open
            // while the listener is not registered.
            lipcTarget = LipcService.getInstance().getDefaultSource().getTarget("com.torvolor.appmgrd");
        }
        try {
            // If adding throws, the flag stays false and the open continues without launch-failure
            // reporting.
            lipcTarget.addLipcEventListener(this);
            lipcListenerRegistered.set(true);
            LOG.info("lipc listener added");
        } catch (final LipcException e) {
            LOG.error("addLipcListener", e);
        }
    }

    /**
     * The flag is cleared even when removal throws, so a later open tries to register again.
     */
    private void unregisterLipcListener() {
        if (!lipcListenerRegistered.get() || lipcTarget == null) {
            return;
        }

        try {
            lipcTarget.removeLipcEventListener(this);
        } catch (final LipcException e) {
            LOG.error("removeLipcListener", e);
        }
        lipcListenerRegistered.set(false);
    }

    /**
     * Open the e-book in e-book reader.
     * 
     * @param entry
     * @param profiler
     * @return true if e-book is opened in reader
     */
    private boolean openEbookInReader(CatalogEntry entry, Profiler profiler) {
        try {
            if (entry instanceof CatalogItem) {
                CatalogItem ebook = (CatalogItem) entry;
                // The title is refreshed from this entry so the "opening" message names the e-book
                // being opened.
                ebookTitle = getEbookTitle(ebook);
                if (!StringUtils.isNullOrEmpty(ebookTitle)) {
                    showStatusMessage("opening.ebook.format");
                }
            }
            String uri = entry.getLocation();
            // Only a location accepted by StringUtil.isNotEmpty is opened; any other location returns
            // false.
            if (StringUtil.isNotEmpty(uri)) {
                CatalogItem item = (CatalogItem) entry;
                // Returning false here makes catalogChanged drop its listeners and report a finish
                // without an open.
                if (item.isDownloading()) {
                    // not downloaded
                    return false;
                }

                // When the URI has a query, it is rebuilt from its components with the
                // multi-argument URI constructor, which quotes characters not allowed in each
                // component. Without a query, the parsed URI's string is used unchanged. A
                // URISyntaxException falls through to the catch.
                URI u = URIUtility.parseURI(uri);
                String encodedPath = u.getQuery();
                if (encodedPath == null) {
                    encodedPath = u.toString();
                } else {
                    encodedPath = new URI(u.getScheme(), "", u.getPath(), u.getQuery(),
                        u.getFragment()).toString();
                }
                // Registered before performAction so a launch failure is not missed.
                registerLipcListener();
                ActionUtils.performAction(encodedPath);
                if (profiler != null) {
                    profiler.dump("done lipc-open-item");
                }
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            LOG.error("openEBookInReader: entry: " + entry, e);
            unregisterLipcListener();
            hideProgress();
            BookletMetrics.reportEbookOpenFailed(ebookCdeKey);
            return false;
        }
    }

    /**
     * Handle the e-book download error response
     * @param status
     */
    private void handleDownloadErrorResponse(final TransferStatus status) {
        String message = null;
        String title = null;
        String responseBody = null;
        try {
            responseBody = status.getResponseBody();
            if (!StringUtils.isNullOrEmpty(responseBody)) {
                JSONParser parser = new JSONParser();
                // A body that is not a JSON object throws a ClassCastException here. It is caught
                // below, leaving both message and title null.
                JSONObject jsonObject = (JSONObject)parser.parse(responseBody);
                if (jsonObject != null) {
                    // Both values are cast to String, and a non-string value throws before the
                    // later key is read. For example, {"message":"x","title":5} keeps message "x",
                    // and the title falls back to the resource string.
                    if (jsonObject.containsKey(MESSAGE_KEY)) {
                        message = (String) jsonObject.get(MESSAGE_KEY);
                    }
                    if (jsonObject.containsKey(TITLE_KEY)) {
                        title = (String) jsonObject.get(TITLE_KEY);
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Failed to parse e-book transfer response body: " + responseBody, e);
        }
        
        message = !StringUtils.isNullOrEmpty(message) ? message : EMPTY_STRING;
        showDownloadErrorDialog(message, title);
    }

    /**
     * Display the error message when downloading e-book fails
     * @param errMessage
     * @param title
     */
    private void showDownloadErrorDialog(final String errMessage, final String title) {
        // A second call while a dialog is pending returns without showing anything or notifying
        // listeners.
        if (errorDialogShowing.getAndSet(true)) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                String msgTemplate = booklet.getResourceBundle().getString(
                    "switch.to.reading.ebook.download.error.message.format");
                String errorMessage =
                        MessageFormat.format(msgTemplate, errMessage);
                ConfirmationDialog.showDialog(booklet.getName(), errorMessage,
                    StringUtils.isNullOrEmpty(title) ? booklet.getResourceBundle().getString("switch.to.reading") : title,
                    0);
                // Listeners are told the download finished without an open, and the flag is
                // cleared so a later error can show a new dialog.
                notifyDownloadFinished(false);
                errorDialogShowing.set(false);
                hideProgress();
            }
        });
    }

    /**
     * The booklet's space dialog gets two actions: the first only logs and reports a metric, the
     * second also cancels the e-book transfer.
     */
    private void showInsufficientSpaceError() {
        BookletMetrics.reportEbookInsufficientSpace(ebookCdeKey);
        booklet.showInsufficientSpaceDialog(new Runnable() {
                    @Override
                    public void run() {
                        // manage storage
                        LOG.info("showInsufficientSpaceTransferError: manage storage option selected");
                        BookletMetrics.reportEbookInsufficientSpaceManageStorage(ebookCdeKey);
                    }
                },      new Runnable() {
                            @Override
                            public void run() {
                                // cancel
                                LOG.info("showInsufficientSpaceTransferError: cancel option selected");
                                BookletMetrics.reportEbookInsufficientSpaceCancel(ebookCdeKey);
                                cancelEbookTransfer();
                            }
                        },
                    ebookTitle);
    }

    /**
     * Find the e-book entry that is neither archived nor downloading
     * @return the entry, or null if there is none
     */
    private CatalogEntry findEbookEntry() {
        // Both not-archived and not-downloading are required, so an entry is returned only once
        // its download has finished; the first match is used.
        Predicate cdeKeyPredicate = PredicateFactory.equalTo("cdeKey", ebookCdeKey);
        Predicate cdeTypePredicate = PredicateFactory.equalTo("cdeType", "EBOK");
        Predicate notArchivedPredicate =
                PredicateFactory.not(PredicateFactory.isTrue("isArchived"));
        Predicate notDownloadingPredicate =
                PredicateFactory.not(PredicateFactory.isTrue("isDownloading"));
        Predicate predicate = PredicateFactory.and(new Predicate[] { cdeKeyPredicate,
                cdeTypePredicate, notArchivedPredicate, notDownloadingPredicate  });
        
        CatalogEntry[] entries = CatalogUtils.findEntries(booklet, predicate, null, 1);
        return entries != null && entries.length > 0 ? entries[0] : null;
    }

    /**
     * Cached after the first lookup. When the service is missing, a RuntimeException propagates to
     * callers such as onTransferStatusChanged and the startDownload task.
     */
    private Wireless getWireless() {
        if (wireless == null) {
            wireless = (Wireless)booklet.getBookletContext().getService(Wireless.class);
            if (wireless == null) {
                LOG.error("Cannot get Wireless");
                throw new RuntimeException("Cannot get Wireless");
            }
        }
        return wireless;
    }

    /**
     * Returns early when already registered, so repeated downloads add the listener once.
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
     * Display the network connect dialog
     */
    private void showNotConnectedDialog() {
        // Only one network dialog is pending at a time; a second call returns before logging or
        // reporting.
        if (networkDialogShowing.getAndSet(true)) {
            return;
        }

        LOG.warning("Cannot download e-book " + ebookCdeKey + ". Not connected to network");

        String titleKey = "defer.networkdown.title";
        String messageKey = "defer.networkdown.message.template";

        // The network-down title and message come from a shared utility bundle, while the button
        // labels come from the booklet's bundle.
        ResourceBundle rB = ResourceBundle.getBundle("com.amazon.kindle.control.resources.UtilResources");
        String message = MessageFormat.format(rB.getString(messageKey), this.ebookTitle);
        String title = rB.getString(titleKey);
        
        String cancelLabel = booklet.getResourceBundle().getString("cancel.download.button.label");
        String connectLabel = booklet.getResourceBundle().getString("connect.button.label");

        BookletMetrics.reportEbookNetworkDialogShown();

        // display the network connection dialog
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // hide the processing spinner and reset the title
                hideProgress();

                networkDialog = new ConfirmationDialog(booklet.getName());
                // Option 1 keeps the transfer and requests a connection on a pool thread, off the
                // Swing thread. Closing the dialog keeps the transfer without a request, and any
                // other option cancels the transfer.
                int option =
                        ConfirmationDialog.showDialog2(networkDialog, message, title,
                            new String[] { cancelLabel, connectLabel }, true);

                // Cleared so that dismissNotConnectedDialog does not close a dialog that has
                // already returned.
                networkDialog = null;
                networkDialogShowing.set(false);

                if (option == 1) {
                    BookletMetrics.reportEbookNetworkDialogTransferKept();
                    ThreadPool.getInstance().execute(new Runnable() {
                        public void run() {
                            ensureConnectedToNetwork();
                        }
                    }, "showNotConnectedToNetworkMessage.ensureConnectedToNetwork");
                } else if (option == ConfirmationDialog.CLOSED_OPTION) {
                    LOG.info("showNotConnectedToNetworkMessage: the dialog closed with ConfirmationDialog.CLOSED_OPTION");
                    BookletMetrics.reportEbookNetworkDialogTransferKept();
                } else {
                    LOG.info("Cancel e-book " + ebookCdeKey +
                            " download. Removing the e-book from transfer list");
                    BookletMetrics.reportEbookNetworkDialogCancel();
                    cancelEbookTransfer();
                }
            }
        });
    }

    /**
     * Runs on the Swing event thread, where networkDialog is written, and does nothing when no
     * dialog is open.
     */
    private void dismissNotConnectedDialog() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (networkDialog == null) {
                    return;
                }
                networkDialog.closeDialog();
                networkDialog = null;
                BookletMetrics.reportEbookNetworkDialogClosed();
            }
        });
    }

    /**
     * A failed request is only logged; the dialog is not shown again from here.
     */
    private void ensureConnectedToNetwork() {
        try {
            getWireless().requestConnection(false, 1);
        } catch (Exception e) {
            LOG.error("ensureConnectedToNetwork", e);
        }
    }

    /**
     * Remove e-book transfer from transfer list
     * 
     * @return true if the transfer is removed; false otherwise
     */
    private boolean cancelEbookTransfer() {
        if (StringUtils.isNullOrEmpty(ebookCdeKey)) {
            return false;
        }
        TransferService transferService = getTransferService();
        Map<?, ?> transfers = transferService.getTransfers();
        // Only the first matching transfer whose status is not 8 is cancelled, and
        // cancelTransfer's result is returned. Without a match the result is false.
        for (Object t : transfers.values()) {
            if (t == null || !(t instanceof Transfer)) {
                continue;
            }
            Transfer transfer = (Transfer) t;
            String clientData = transfer.getClientData();
            if (StringUtils.isNullOrEmpty(clientData)) {
                continue;
            }
            TransferClientData transferClientData = TransferClientData.parse(clientData);
            if (transferClientData == null) {
                continue;
            }
            if ("EBOK".equals(transferClientData.getCdeType()) &&
                    ebookCdeKey.equals(transferClientData.getCdeKey()) &&
                    transfer.getStatus() != 8) {
                boolean cancelled = transferService.cancelTransfer(transfer);
                return cancelled;
            }
        }
        return false;
    }

    /**
     * Uses the same matching as cancelEbookTransfer but cancels nothing; onWirelessEvent uses it
     * to decide whether the network dialog is needed.
     */
    private boolean hasEbookTransfer() {
        if (StringUtils.isNullOrEmpty(ebookCdeKey)) {
            return false;
        }
        TransferService transferService = getTransferService();
        Map<?, ?> transfers = transferService.getTransfers();
        for (Object t : transfers.values()) {
            if (t == null || !(t instanceof Transfer)) {
                continue;
            }
            Transfer transfer = (Transfer) t;
            String clientData = transfer.getClientData();
            if (StringUtils.isNullOrEmpty(clientData)) {
                continue;
            }
            TransferClientData transferClientData = TransferClientData.parse(clientData);
            if (transferClientData == null) {
                continue;
            }
            if ("EBOK".equals(transferClientData.getCdeType()) &&
                    ebookCdeKey.equals(transferClientData.getCdeKey()) &&
                    transfer.getStatus() != 8) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onWirelessEvent(WirelessEvent wirelessEvent) {
        // Events are ignored until getWireless has cached the service.
        if (wireless == null) {
            return;
        }
        boolean currentWirelessConnected = AudibleSdkUtil.isNetworkConnected(wireless);
        // Example: with true stored, an event that still reports connected returns here. A drop to
        // disconnected continues below and updates the stored state.
        if (currentWirelessConnected == wirelessConnected) {
            return;
        }
        wirelessConnected = currentWirelessConnected;
        // Losing the connection while a matching transfer exists shows the dialog. Any other
        // change, including a loss with no transfer, dismisses it.
        if (!wirelessConnected && hasEbookTransfer()) {
            showNotConnectedDialog();
        } else {
            dismissNotConnectedDialog();
        }
    }

    @Override
    public void onLipcEvent(LipcEvent e) {
        // The event name is compared case-insensitively; other LIPC events are ignored.
        if ("appFailedInGo".equalsIgnoreCase(e.getEventName())) {
            LOG.error("Failed to launch e-book reader with e-book title " + ebookCdeKey);
            hideProgress();
            unregisterLipcListener();
            BookletMetrics.reportEbookReaderLaunchFailed(booklet.getAsin(), ebookCdeKey);
        }
    }

    /**
     * Callbacks run on the thread that reports the change, while the controller holds the listener
     * set's monitor.
     */
    public interface SwitchToReaderControllerListener {
        void onDownloadStarted();
        void onDownloadFinished(boolean openedEbook);
    }
}

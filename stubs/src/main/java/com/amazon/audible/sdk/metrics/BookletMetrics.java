// Stand-in for the audio SDK's booklet metrics: every call writes one line to the metrics log, nothing more.
package com.amazon.audible.sdk.metrics;

/** Each member logs "name arg=value ..."; start times also log elapsedMs = now - start. */
public class BookletMetrics {
    public static void logBookmarksUpdated(String asin) { log("logBookmarksUpdated", "asin", asin); }
    public static void logLphCancel(String asin) { log("logLphCancel", "asin", asin); }
    public static void logLphNotYetAvailable(String asin) { log("logLphNotYetAvailable", "asin", asin); }
    public static void logLphOk(String asin) { log("logLphOk", "asin", asin); }
    public static void logLphPromptOnOpen(String asin) { log("logLphPromptOnOpen", "asin", asin); }
    public static void logLphPromptOnUpdate(String asin) { log("logLphPromptOnUpdate", "asin", asin); }
    public static void logLphReceived(String asin) { log("logLphReceived", "asin", asin); }
    public static void logLphSynced(String asin) { log("logLphSynced", "asin", asin); }
    public static void recordChapterSelectAudioError(String asin, int chapterIndex, int chapterCount) {
        log("recordChapterSelectAudioError", "asin", asin, "chapterIndex", chapterIndex, "chapterCount", chapterCount); }
    public static void recordChapterSelectBluetoothOff(String asin, int chapterIndex, int chapterCount) {
        log("recordChapterSelectBluetoothOff", "asin", asin, "chapterIndex", chapterIndex, "chapterCount", chapterCount); }
    public static void recordChapterSelectCommunicationError(String asin, int chapterIndex, int chapterCount) {
        log("recordChapterSelectCommunicationError", "asin", asin, "chapterIndex", chapterIndex, "chapterCount", chapterCount); }
    public static void recordChapterSelectError(String asin, int chapterIndex, int chapterCount) {
        log("recordChapterSelectError", "asin", asin, "chapterIndex", chapterIndex, "chapterCount", chapterCount); }
    public static void recordChapterSelectNoConnection(String asin, int chapterIndex, int chapterCount) {
        log("recordChapterSelectNoConnection", "asin", asin, "chapterIndex", chapterIndex, "chapterCount", chapterCount); }
    public static void recordChapterSelected(String asin) { log("recordChapterSelected", "asin", asin); }
    public static void recordNarrationSpeedChanged(String asin, float speed) {
        log("recordNarrationSpeedChanged", "asin", asin, "speed", speed); }
    public static void recordSetVolumeFailure(int volume, String message) {
        log("recordSetVolumeFailure", "volume", volume, "message", message); }
    public static void recordVolumeDecrease(int volume) { log("recordVolumeDecrease", "volume", volume); }
    public static void recordVolumeDialogClosed(long openedAtMillis) {
        log("recordVolumeDialogClosed", "openedAtMillis", openedAtMillis, "elapsedMs", elapsed(openedAtMillis)); }
    public static void recordVolumeIncrease(int volume) { log("recordVolumeIncrease", "volume", volume); }
    public static void recordVolumeMaxHold() { log("recordVolumeMaxHold"); }
    public static void recordVolumeMinHold() { log("recordVolumeMinHold"); }
    public static void reportAddBookmarkButton(String asin) { log("reportAddBookmarkButton", "asin", asin); }
    public static void reportAddNote(String asin) { log("reportAddNote", "asin", asin); }
    public static void reportAddNoteStarted(String asin) { log("reportAddNoteStarted", "asin", asin); }
    public static void reportAsinFromHistory() { log("reportAsinFromHistory"); }
    public static void reportBackToListeningMenu() { log("reportBackToListeningMenu"); }
    public static void reportBookmarkAlreadyExists(String asin) { log("reportBookmarkAlreadyExists", "asin", asin); }
    public static void reportBookmarkMenuShown(String asin) { log("reportBookmarkMenuShown", "asin", asin); }
    public static void reportBookmarkNotDownloaded(String asin, int position) {
        log("reportBookmarkNotDownloaded", "asin", asin, "position", position); }
    public static void reportBookmarksAndNotesMenu() { log("reportBookmarksAndNotesMenu"); }
    public static void reportBookmarksViewShown(String asin) { log("reportBookmarksViewShown", "asin", asin); }
    public static void reportBtButton() { log("reportBtButton"); }
    public static void reportBtConnectionLostCancel() { log("reportBtConnectionLostCancel"); }
    public static void reportBtConnectionLostDialogClosed() { log("reportBtConnectionLostDialogClosed"); }
    public static void reportBtConnectionLostDialogShown() { log("reportBtConnectionLostDialogShown"); }
    public static void reportBtConnectionLostReconnect() { log("reportBtConnectionLostReconnect"); }
    public static void reportBtUiBluetoothOff(int promptType) {
        log("reportBtUiBluetoothOff", "promptType", promptType); }
    public static void reportBtUiCommunicationError(int promptType) {
        log("reportBtUiCommunicationError", "promptType", promptType); }
    public static void reportBtUiNoConnection(int promptType) {
        log("reportBtUiNoConnection", "promptType", promptType); }
    public static void reportBtUiSuccess(int promptType) { log("reportBtUiSuccess", "promptType", promptType); }
    public static void reportBtUiTime(int promptType, long startMillis) {
        log("reportBtUiTime", "promptType", promptType, "startMillis", startMillis, "elapsedMs", elapsed(startMillis)); }
    public static void reportCancelDownloadConfirmed() { log("reportCancelDownloadConfirmed"); }
    public static void reportCancelDownloadDeclined() { log("reportCancelDownloadDeclined"); }
    public static void reportChaptersButton(String asin) { log("reportChaptersButton", "asin", asin); }
    public static void reportCompanionEbookFound(String asin) { log("reportCompanionEbookFound", "asin", asin); }
    public static void reportCompanionEbookNotFound(String ebookAsin) {
        log("reportCompanionEbookNotFound", "ebookAsin", ebookAsin); }
    public static void reportCoverArtFileError(String asin, String message) {
        log("reportCoverArtFileError", "asin", asin, "message", message); }
    public static void reportCoverArtUrlError(String asin) { log("reportCoverArtUrlError", "asin", asin); }
    public static void reportCreated() { log("reportCreated"); }
    public static void reportDefaultCoverArtShown(String asin) { log("reportDefaultCoverArtShown", "asin", asin); }
    public static void reportDeleteBookmark(String asin) { log("reportDeleteBookmark", "asin", asin); }
    public static void reportDestroyed() { log("reportDestroyed"); }
    public static void reportDeviceNotRegistered(String asin) { log("reportDeviceNotRegistered", "asin", asin); }
    public static void reportDownloadCancelFailed(String asin) { log("reportDownloadCancelFailed", "asin", asin); }
    public static void reportDownloadCancelled(String asin) { log("reportDownloadCancelled", "asin", asin); }
    public static void reportDownloadCloudLocked() { log("reportDownloadCloudLocked"); }
    public static void reportDownloadInsufficientSpace(String asin) {
        log("reportDownloadInsufficientSpace", "asin", asin); }
    public static void reportDownloadNoWifi() { log("reportDownloadNoWifi"); }
    public static void reportDownloadPriorityChangeFailed(String asin, int priority) {
        log("reportDownloadPriorityChangeFailed", "asin", asin, "priority", priority); }
    public static void reportDownloadPriorityChanged(String asin, int priority) {
        log("reportDownloadPriorityChanged", "asin", asin, "priority", priority); }
    public static void reportDownloadStartFailed(String asin, int priority) {
        log("reportDownloadStartFailed", "asin", asin, "priority", priority); }
    public static void reportDownloadStarted(String asin, int priority) {
        log("reportDownloadStarted", "asin", asin, "priority", priority); }
    public static void reportDownloadStillNoWifi() { log("reportDownloadStillNoWifi"); }
    public static void reportDownloadWifiConnected() { log("reportDownloadWifiConnected"); }
    public static void reportEbookDownloadAborted(String ebookAsin) {
        log("reportEbookDownloadAborted", "ebookAsin", ebookAsin); }
    public static void reportEbookDownloadCloudLocked() { log("reportEbookDownloadCloudLocked"); }
    public static void reportEbookDownloadError(String ebookAsin) {
        log("reportEbookDownloadError", "ebookAsin", ebookAsin); }
    public static void reportEbookDownloadNoConnection(String ebookAsin) {
        log("reportEbookDownloadNoConnection", "ebookAsin", ebookAsin); }
    public static void reportEbookDownloadTime(long startMillis, String ebookAsin) {
        log("reportEbookDownloadTime", "startMillis", startMillis, "ebookAsin", ebookAsin, "elapsedMs", elapsed(startMillis)); }
    public static void reportEbookInsufficientSpace(String ebookAsin) {
        log("reportEbookInsufficientSpace", "ebookAsin", ebookAsin); }
    public static void reportEbookInsufficientSpaceCancel(String ebookAsin) {
        log("reportEbookInsufficientSpaceCancel", "ebookAsin", ebookAsin); }
    public static void reportEbookInsufficientSpaceManageStorage(String ebookAsin) {
        log("reportEbookInsufficientSpaceManageStorage", "ebookAsin", ebookAsin); }
    public static void reportEbookNetworkDialogCancel() { log("reportEbookNetworkDialogCancel"); }
    public static void reportEbookNetworkDialogClosed() { log("reportEbookNetworkDialogClosed"); }
    public static void reportEbookNetworkDialogShown() { log("reportEbookNetworkDialogShown"); }
    public static void reportEbookNetworkDialogTransferKept() { log("reportEbookNetworkDialogTransferKept"); }
    public static void reportEbookNotInCatalog(String ebookAsin) {
        log("reportEbookNotInCatalog", "ebookAsin", ebookAsin); }
    public static void reportEbookNotOnDevice(String ebookAsin) {
        log("reportEbookNotOnDevice", "ebookAsin", ebookAsin); }
    public static void reportEbookOnDevice(String ebookAsin) { log("reportEbookOnDevice", "ebookAsin", ebookAsin); }
    public static void reportEbookOpenFailed(String ebookAsin) { log("reportEbookOpenFailed", "ebookAsin", ebookAsin); }
    public static void reportEbookReaderLaunchFailed(String asin, String ebookAsin) {
        log("reportEbookReaderLaunchFailed", "asin", asin, "ebookAsin", ebookAsin); }
    public static void reportEditNote(String asin) { log("reportEditNote", "asin", asin); }
    public static void reportEditNoteStarted(String asin) { log("reportEditNoteStarted", "asin", asin); }
    public static void reportGenericTitleUsed(String asin) { log("reportGenericTitleUsed", "asin", asin); }
    public static void reportGotoBookmark(String asin) { log("reportGotoBookmark", "asin", asin); }
    public static void reportGotoBookmarkFailed(String asin, int position) {
        log("reportGotoBookmarkFailed", "asin", asin, "position", position); }
    public static void reportInsufficientSpaceCancel(String asin) {
        log("reportInsufficientSpaceCancel", "asin", asin); }
    public static void reportInsufficientSpaceManageStorage(String asin) {
        log("reportInsufficientSpaceManageStorage", "asin", asin); }
    public static void reportJumpBack(String asin) { log("reportJumpBack", "asin", asin); }
    public static void reportJumpBackAudioError(String asin) { log("reportJumpBackAudioError", "asin", asin); }
    public static void reportJumpBackIndexError(String asin) { log("reportJumpBackIndexError", "asin", asin); }
    public static void reportJumpForward(String asin) { log("reportJumpForward", "asin", asin); }
    public static void reportJumpForwardAudioError(String asin) { log("reportJumpForwardAudioError", "asin", asin); }
    public static void reportJumpForwardIndexError(String asin) { log("reportJumpForwardIndexError", "asin", asin); }
    public static void reportLaunchTime(long launchTimestampMillis, String referrer) {
        log("reportLaunchTime", "launchTimestampMillis", launchTimestampMillis, "referrer", referrer, "elapsedMs", elapsed(launchTimestampMillis)); }
    public static void reportLaunchWithAsin(String asin) { log("reportLaunchWithAsin", "asin", asin); }
    public static void reportLaunchWithFilePath() { log("reportLaunchWithFilePath"); }
    public static void reportLibraryEntryMissing(String asin) { log("reportLibraryEntryMissing", "asin", asin); }
    public static void reportLoadedFullyDownloaded(String asin, boolean coldStart, long loadMillis) {
        log("reportLoadedFullyDownloaded", "asin", asin, "coldStart", coldStart, "loadMillis", loadMillis); }
    public static void reportLoadedNotPlayable(String asin, boolean coldStart, long loadMillis) {
        log("reportLoadedNotPlayable", "asin", asin, "coldStart", coldStart, "loadMillis", loadMillis); }
    public static void reportLoadedPartiallyDownloaded(String asin, boolean coldStart, long loadMillis) {
        log("reportLoadedPartiallyDownloaded", "asin", asin, "coldStart", coldStart, "loadMillis", loadMillis); }
    public static void reportNarrationSpeedButton(String asin) { log("reportNarrationSpeedButton", "asin", asin); }
    public static void reportNoAsin() { log("reportNoAsin"); }
    public static void reportNoteCancelled(String asin) { log("reportNoteCancelled", "asin", asin); }
    public static void reportNotePausedPlayback(String asin) { log("reportNotePausedPlayback", "asin", asin); }
    public static void reportNoteSaved(String asin) { log("reportNoteSaved", "asin", asin); }
    public static void reportNoteUnchanged(String asin) { log("reportNoteUnchanged", "asin", asin); }
    public static void reportPause(String asin) { log("reportPause", "asin", asin); }
    public static void reportPauseAudioError(String asin, String message) {
        log("reportPauseAudioError", "asin", asin, "message", message); }
    public static void reportPauseLatency(String asin, long elapsedMillis) {
        log("reportPauseLatency", "asin", asin, "elapsedMillis", elapsedMillis); }
    public static void reportPlay(String asin) { log("reportPlay", "asin", asin); }
    public static void reportPlayAudioError(String asin, String message) {
        log("reportPlayAudioError", "asin", asin, "message", message); }
    public static void reportPlayBluetoothOff(String asin) { log("reportPlayBluetoothOff", "asin", asin); }
    public static void reportPlayCommunicationError(String asin) { log("reportPlayCommunicationError", "asin", asin); }
    public static void reportPlayLatency(String asin, boolean btConnected, long elapsedMillis) {
        log("reportPlayLatency", "asin", asin, "btConnected", btConnected, "elapsedMillis", elapsedMillis); }
    public static void reportPlayNoConnection(String asin) { log("reportPlayNoConnection", "asin", asin); }
    public static void reportSessionTime(long startMillis, String asin) {
        log("reportSessionTime", "startMillis", startMillis, "asin", asin, "elapsedMs", elapsed(startMillis)); }
    public static void reportShopAudibleStoreMenu() { log("reportShopAudibleStoreMenu"); }
    public static void reportSliderNextChapter(String asin) { log("reportSliderNextChapter", "asin", asin); }
    public static void reportSliderSeek(String asin) { log("reportSliderSeek", "asin", asin); }
    public static void reportSliderSeekAudioError(String asin, int seekPos, int duration) {
        log("reportSliderSeekAudioError", "asin", asin, "seekPos", seekPos, "duration", duration); }
    public static void reportSliderSeekBluetoothOff(String asin, int seekPos, int duration) {
        log("reportSliderSeekBluetoothOff", "asin", asin, "seekPos", seekPos, "duration", duration); }
    public static void reportSliderSeekCommunicationError(String asin, int seekPos, int duration) {
        log("reportSliderSeekCommunicationError", "asin", asin, "seekPos", seekPos, "duration", duration); }
    public static void reportSliderSeekNoConnection(String asin, int seekPos, int duration) {
        log("reportSliderSeekNoConnection", "asin", asin, "seekPos", seekPos, "duration", duration); }
    public static void reportSpinnerStartError() { log("reportSpinnerStartError"); }
    public static void reportSpinnerStopError() { log("reportSpinnerStopError"); }
    public static void reportStopWhilePaused(String asin) { log("reportStopWhilePaused", "asin", asin); }
    public static void reportStopWhilePlaying(String asin) { log("reportStopWhilePlaying", "asin", asin); }
    public static void reportSwitchToReadingButton(String asin) { log("reportSwitchToReadingButton", "asin", asin); }
    public static void reportSwitchToReadingMenu() { log("reportSwitchToReadingMenu"); }
    public static void reportSyncImageLoadError(String asin, int index) {
        log("reportSyncImageLoadError", "asin", asin, "index", index); }
    public static void reportSyncImageReadError(String asin, int index) {
        log("reportSyncImageReadError", "asin", asin, "index", index); }
    public static void reportTitleDeleteFailed(String asin) { log("reportTitleDeleteFailed", "asin", asin); }
    public static void reportTitleDeleted(String asin) { log("reportTitleDeleted", "asin", asin); }
    public static void reportTitleDoesNotExist(String asin) { log("reportTitleDoesNotExist", "asin", asin); }
    public static void reportTitleKept(String asin) { log("reportTitleKept", "asin", asin); }
    public static void reportTitleNotInCatalog(String asin) { log("reportTitleNotInCatalog", "asin", asin); }
    public static void reportViewNote(String asin) { log("reportViewNote", "asin", asin); }
    public static void reportVolumeButton(String asin) { log("reportVolumeButton", "asin", asin); }
    public static void reportWhisperJumpBack(String asin) { log("reportWhisperJumpBack", "asin", asin); }
    public static void reportWhisperJumpForward(String asin) { log("reportWhisperJumpForward", "asin", asin); }
    public static void reportWidgetIndexInvalid(String asin, String widgetName) {
        log("reportWidgetIndexInvalid", "asin", asin, "widgetName", widgetName); }
    public static void reportWidgetLookupError(String asin, String widgetName) {
        log("reportWidgetLookupError", "asin", asin, "widgetName", widgetName); }
    public static void reportWifiDialogCancel() { log("reportWifiDialogCancel"); }
    public static void reportWifiDialogClosed() { log("reportWifiDialogClosed"); }
    public static void reportWifiDialogConnect() { log("reportWifiDialogConnect"); }
    public static void reportWifiDialogDismissed() { log("reportWifiDialogDismissed"); }
    public static void reportWifiLostDialogShown() { log("reportWifiLostDialogShown"); }

    private static long elapsed(long startMillis) {
        return System.currentTimeMillis() - startMillis;
    }

    private static void log(String name, Object... pairs) {
        StringBuilder line = new StringBuilder(name);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            line.append(' ').append(pairs[i]).append('=').append(pairs[i + 1]);
        }
        MetricsUtils.getMetricsLog().info(line.toString());
    }
}

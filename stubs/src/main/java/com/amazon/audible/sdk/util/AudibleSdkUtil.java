// Stand-in for the audio SDK's utilities: logging, connection checks, spoken times and last-position choice.
package com.amazon.audible.sdk.util;

import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.hushpuppy.syncfile.impl.SyncFileController;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.util.devicecontrols.DevicePolicyUtils;

import java.util.Date;

import javax.swing.SwingUtilities;

public class AudibleSdkUtil {
    private static final Log LOG = Log.getLogger("AudibleSdkUtil");

    /** Connection state meaning Wi-Fi (1 is WAN). */
    private static final int WIFI = 2;

    /** Plain trace at info level. */
    public static void logMessage(Log log, String text) {
        log.info(text);
    }

    /** Writes text (which may hold paths or ASINs) only when debug logging is on. */
    public static void logSensitive(Log log, String text) {
        if (Log.isDebugEnabled()) {
            log.info(text);
        }
    }

    public static void logSensitiveMessage(Log log, LogMessage msg, String[] values, String text) {
        if (Log.isDebugEnabled()) {
            log.logMessage(msg, values, text);
        }
    }

    public static boolean isNetworkConnected(Wireless w) {
        int state = w.getConnectionState();
        return w.isWirelessEnabled() && (state == 1 || state == WIFI);
    }

    public static boolean isWifiConnected(Wireless w) {
        return w.isWirelessEnabled() && w.getConnectionState() == WIFI;
    }

    public static boolean isUiThread() {
        return SwingUtilities.isEventDispatchThread();
    }

    /** Spoken time such as "1 hour 2 minutes 5 seconds"; zero parts are dropped. */
    public static String formatTimeForAccessibility(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        StringBuilder s = new StringBuilder();
        appendPart(s, seconds / 3600, "hour");
        appendPart(s, seconds / 60 % 60, "minute");
        appendPart(s, seconds % 60, "second");
        return s.length() == 0 ? "0 seconds" : s.toString();
    }

    /** A chapter's length in the same spoken wording. */
    public static String formatDuration(int millis) {
        return formatTimeForAccessibility(millis);
    }

    private static void appendPart(StringBuilder s, long value, String unit) {
        if (value > 0) {
            s.append(s.length() == 0 ? "" : " ").append(value).append(' ').append(unit).append(value == 1 ? "" : "s");
        }
    }

    /** Position of the more recently accessed LPH; the other one's if one is null; 0 if both are. */
    public static long resolveLphPosition(String asin, AudibleLPH local, AudibleLPH remote) {
        AudibleLPH chosen;
        if (local == null || remote == null) {
            chosen = local == null ? remote : local;
        } else {
            chosen = lastTouched(remote).after(lastTouched(local)) ? remote : local;
        }
        long pos = chosen == null ? 0 : chosen.getStartPosition();
        logSensitive(LOG, "resolveLphPosition: asin - " + asin + "; chose "
                + (chosen == null ? "none" : chosen == local ? "local" : "remote") + " position " + pos);
        return pos;
    }

    private static Date lastTouched(AudibleLPH lph) {
        return lph.getLastAccessDate() != null ? lph.getLastAccessDate() : lph.getCreationDate();
    }

    /** Removes the title's last positions and sync file; bookmarks are kept. */
    public static void clearTitleState(String asin) {
        AudibleAnnotationsRepository.getInstance().removeLph(asin, AnnotationType.LOCAL_LPH);
        AudibleAnnotationsRepository.getInstance().removeLph(asin, AnnotationType.REMOTE_LPH);
        SyncFileController.getInstance().deleteSyncFile(asin);
    }

    public static boolean isCloudAllowed() {
        return DevicePolicyUtils.getControlStatusForAction("isCloudDisabled")
                != DevicePolicyUtils.ControlStatus.PARENTAL_CONTROLS;
    }
}

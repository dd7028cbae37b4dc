// Stand-in for the audio SDK's player: a wall clock over a stand-in title file (no sound), with speed, chapters, LPH saves and callbacks.
package com.amazon.audible.sdk.player;

import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.audiblefile.AudibleFileMetadata;
import com.amazon.audible.sdk.audiblefile.AudibleMetaException;
import com.amazon.audible.sdk.audiblefile.AudibleMetadataHelper;
import com.amazon.audible.sdk.hushpuppy.domain.PositionSyncedToReaderEvent;
import com.amazon.audible.sdk.hushpuppy.domain.PositionSyncedToReaderEvent.TriggerEvent;
import com.amazon.audible.sdk.hushpuppy.syncfile.impl.SyncFileController;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.device.BTService;
import com.amazon.kindle.device.BluetoothSwitchOffException;
import com.amazon.kindle.device.CommunicationException;
import com.amazon.kindle.device.NoConnectionException;
import com.amazon.kindle.media.AudioException;
import com.amazon.kindle.restricted.runtime.Framework;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * While playing, position = anchorPos + elapsed wall time x speed, capped at the buffered end and
 * the duration. Seeks, jumps, speed changes and pauses re-anchor the clock. A 250 ms tick checks
 * the file, the end of the book and the Bluetooth output and sends the position and chapter
 * callbacks. All callbacks run in order on one "player-events" thread.
 */
public class AudibleAudioPlayer {

    private static final Log LOG = Log.getLogger(AudibleAudioPlayer.class.getName());
    private static final AudibleAudioPlayer INSTANCE = new AudibleAudioPlayer();

    /** AudioException codes: no file loaded, file I/O failure. */
    private static final long NO_FILE = 1;
    private static final long IO_FAILURE = 2;
    private static final long LPH_SAVE_NANOS = TimeUnit.SECONDS.toNanos(30);

    /** Snapshot of the buffered end. */
    public static class BufferInfo {
        private final long maxBufferedMillis;

        BufferInfo(long maxBufferedMillis) {
            this.maxBufferedMillis = maxBufferedMillis;
        }

        public long getMaxBufferedMillis() {
            return maxBufferedMillis;
        }
    }

    private final CopyOnWriteArrayList<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> daemon(r, "player-events"));
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "player-clock"));

    private String sourcePath;
    private AudibleFileMetadata metadata;
    private AudiblePlaybackState state = AudiblePlaybackState.UNINITIALIZED;
    private boolean playing;
    private boolean active = true;
    private float speed = 1.0f;
    private long anchorPos;
    private long anchorNanos;
    private long bufferedEnd;
    private long lastLphSaveNanos;
    private int lastSecond = -1;
    private int lastChapter = -1;

    private AudibleAudioPlayer() {
        clock.scheduleAtFixedRate(this::tick, 250, 250, TimeUnit.MILLISECONDS);
    }

    public static AudibleAudioPlayer getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the file and moves to its stored LOCAL_LPH (if buffered), paused. A title whose header has drmError
     * fails with that AudioException code (a licence error) and is not loaded.
     */
    public synchronized void open(String path) throws AudibleMetaException, AudioException {
        if (metadata != null) {
            playing = false;
            saveLph(position());
        }
        sourcePath = null;
        metadata = null;
        AudibleFileMetadata meta;
        try {
            meta = AudibleMetadataHelper.getAudibleFileMetadata(path);
        } catch (AudibleMetaException e) {
            setState(AudiblePlaybackState.ERROR);
            throw e;
        }
        if (meta.getDrmError() != 0) {
            setState(AudiblePlaybackState.ERROR);
            throw new AudioException("licence check failed", meta.getDrmError());
        }
        sourcePath = path;
        metadata = meta;
        bufferedEnd = meta.getMaxBufferedTime();
        AudibleLPH lph = AudibleAnnotationsRepository.getInstance().getLph(meta.getAsin(), AnnotationType.LOCAL_LPH);
        long start = (lph != null && lph.getStartPosition() >= 0 && lph.getStartPosition() < bufferedEnd)
                ? lph.getStartPosition() : 0;

        fire(l -> l.onSourceChanged(meta));
        fire(l -> l.onPlayResourceInitialized(true));
        setState(AudiblePlaybackState.PAUSED);
        lastChapter = -1;
        moveTo(start, true);
        if (lph != null) {
            fire(l -> l.onLphChanged((int) lph.getStartPosition()));
        }
    }

    /** Unloads the file: saves LOCAL_LPH, syncs the position (STOP) and clears the source. */
    public synchronized void reset() {
        if (metadata == null) {
            return;
        }
        AudibleFileMetadata previous = metadata;
        long pos = position();
        playing = false;
        saveLph(pos);
        syncToReader(TriggerEvent.STOP, pos);
        sourcePath = null;
        metadata = null;
        anchorPos = 0;
        setState(AudiblePlaybackState.UNINITIALIZED);
        fire(l -> l.onSourceChanged(previous));
        fire(l -> l.onPlayResourceInitialized(false));
    }

    /** While inactive, the tick's position and chapter callbacks are not sent. */
    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public synchronized String getSourcePath() {
        return sourcePath;
    }

    public synchronized AudibleFileMetadata getMetadata() {
        return metadata;
    }

    public synchronized int getPosition() {
        return (metadata == null) ? 0 : (int) position();
    }

    public synchronized int getChapterIndex() {
        return (metadata == null) ? -1 : metadata.getChapterIndex((int) position());
    }

    public synchronized int getPositionInChapter() {
        return (metadata == null) ? 0 : metadata.getChapterOffset((int) position());
    }

    public synchronized int getTimeLeftInChapter() {
        if (metadata == null) {
            return 0;
        }
        int pos = (int) position();
        int index = metadata.getChapterIndex(pos);
        int end = metadata.getChapter(index).getOffset() + metadata.getChapter(index).getDuration();
        return Math.max(0, end - pos);
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized boolean isPlayEnabled() {
        return metadata != null
                && (state == AudiblePlaybackState.PAUSED || state == AudiblePlaybackState.PLAYING)
                && position() < metadata.getMaxBufferedTime();
    }

    /** Starts the clock (from 0 at the end of the book) once the Bluetooth output is connected. */
    public synchronized void play()
            throws AudioException, NoConnectionException, BluetoothSwitchOffException, CommunicationException {
        requireFile();
        if (playing) {
            return;
        }
        checkOutput();
        if (anchorPos >= metadata.getDuration()) {
            moveTo(0, true);
        }
        startClock();
    }

    public synchronized void pause() throws AudioException {
        if (!playing) {
            return;
        }
        stopClock();
    }

    public synchronized void seek(int positionMillis, boolean startPlaying, boolean notifyListeners, boolean saveAsLph)
            throws AudioException, NoConnectionException, BluetoothSwitchOffException, CommunicationException {
        requireFile();
        bufferedEnd = metadata.getMaxBufferedTime();
        if (positionMillis < 0 || positionMillis > metadata.getDuration() || positionMillis > bufferedEnd) {
            throw new IndexOutOfBoundsException("position " + positionMillis + " not yet downloaded");
        }
        boolean startNow = startPlaying && !playing;
        if (startNow) {
            checkOutput();
        }
        moveTo(positionMillis, notifyListeners);
        if (saveAsLph) {
            saveLph(positionMillis);
        }
        if (startNow) {
            startClock();
        }
    }

    public synchronized void jumpForward() throws AudioException {
        requireFile();
        long step = AudiblePlayerPreferences.getInstance().getJumpForwardMillis(null);
        jumpTo(Math.min(position() + step, metadata.getDuration()));
    }

    public synchronized void jumpBack() throws AudioException {
        requireFile();
        long step = AudiblePlayerPreferences.getInstance().getJumpBackMillis(null);
        jumpTo(Math.max(position() - step, 0));
    }

    public synchronized float getSpeed() {
        return speed;
    }

    /** Accepts 0.5 to 3.0; returns false and changes nothing otherwise. */
    public synchronized boolean setSpeed(float rate) throws AudioException {
        if (rate < 0.5f || rate > 3.0f) {
            return false;
        }
        anchorPos = position();
        anchorNanos = System.nanoTime();
        speed = rate;
        fire(l -> l.onPlaybackRateChanged(rate));
        return true;
    }

    public synchronized BufferInfo getBufferInfo() {
        return new BufferInfo((metadata == null) ? 0 : metadata.getMaxBufferedTime());
    }

    public void addListener(PlayerListener l) {
        listeners.addIfAbsent(l);
    }

    public void removeListener(PlayerListener l) {
        listeners.remove(l);
    }

    // ---- clock ----

    private long position() {
        if (!playing) {
            return anchorPos;
        }
        long pos = anchorPos + (long) ((System.nanoTime() - anchorNanos) / 1e6 * speed);
        return Math.min(pos, Math.min(bufferedEnd, metadata.getDuration()));
    }

    /** Re-anchors at pos; with notify, sends the position and (if changed) the chapter. */
    private void moveTo(long pos, boolean notify) {
        anchorPos = pos;
        anchorNanos = System.nanoTime();
        if (notify) {
            notifyPosition((int) pos, true);
        }
    }

    private void notifyPosition(int pos, boolean always) {
        if (always || pos / 1000 != lastSecond) {
            lastSecond = pos / 1000;
            fire(l -> l.onPlayPositionChanged(pos));
        }
        int chapter = metadata.getChapterIndex(pos);
        if (chapter != lastChapter) {
            lastChapter = chapter;
            fire(l -> l.onProgressChanged(chapter));
        }
    }

    private void startClock() {
        fire(PlayerListener::onOutputConnected);
        anchorNanos = System.nanoTime();
        lastLphSaveNanos = anchorNanos;
        playing = true;
        setState(AudiblePlaybackState.PLAYING);
    }

    /** Freezes the position, PAUSED, saves LOCAL_LPH and syncs the position for the reader. */
    private void stopClock() {
        anchorPos = position();
        playing = false;
        setState(AudiblePlaybackState.PAUSED);
        saveLph(anchorPos);
        syncToReader(TriggerEvent.PAUSE, anchorPos);
    }

    private void jumpTo(long target) {
        bufferedEnd = metadata.getMaxBufferedTime();
        if (target > bufferedEnd) {
            throw new IndexOutOfBoundsException("position " + target + " not yet downloaded");
        }
        moveTo(target, true);
        saveLph(target);
    }

    private void tick() {
        synchronized (this) {
            try {
                if (!playing) {
                    return;
                }
                File file = new File(sourcePath);
                if (!file.exists()) {
                    sourceVanished();
                    return;
                }
                if (!readable(file)) {
                    playing = false;
                    setState(AudiblePlaybackState.ERROR);
                    fire(l -> l.onError(IO_FAILURE));
                    return;
                }
                long now = System.nanoTime();
                long raw = anchorPos + (long) ((now - anchorNanos) / 1e6 * speed);
                bufferedEnd = metadata.getMaxBufferedTime();
                int duration = metadata.getDuration();
                if (raw >= duration && bufferedEnd >= duration) {
                    AudibleFileMetadata meta = metadata;
                    anchorPos = duration;
                    playing = false;
                    setState(AudiblePlaybackState.PAUSED);
                    saveLph(duration);
                    notifyPosition(duration, false);
                    fire(l -> l.onPlayedThroughTheEnd(meta));
                    return;
                }
                if (raw >= bufferedEnd) {
                    // hold at the buffered end until the file grows
                    anchorPos = bufferedEnd;
                    anchorNanos = now;
                }
                long pos = position();
                if (active) {
                    notifyPosition((int) pos, false);
                }
                if (now - lastLphSaveNanos >= LPH_SAVE_NANOS) {
                    saveLph(pos);
                }
                if (outputLost()) {
                    LOG.info("audio output lost; pausing");
                    stopClock();
                    fire(PlayerListener::onOutputConnecting);
                }
            } catch (RuntimeException e) {
                LOG.error("player tick failed", e);
            }
        }
    }

    /** The loaded file is gone: ERROR, and the source is unloaded. */
    private void sourceVanished() {
        LOG.warning("loaded file vanished: " + sourcePath);
        AudibleFileMetadata previous = metadata;
        playing = false;
        sourcePath = null;
        metadata = null;
        anchorPos = 0;
        setState(AudiblePlaybackState.ERROR);
        fire(l -> l.onSourceChanged(previous));
        fire(l -> l.onPlayResourceInitialized(false));
    }

    // ---- helpers ----

    private void requireFile() throws AudioException {
        if (metadata == null) {
            throw new AudioException("no file loaded", NO_FILE);
        }
    }

    private static void checkOutput() throws NoConnectionException, BluetoothSwitchOffException {
        BTService bt = (BTService) Framework.getService(BTService.class);
        if (bt == null) {
            return;
        }
        if (!bt.isBluetoothOn()) {
            throw new BluetoothSwitchOffException("Bluetooth is switched off");
        }
        if (bt.getActiveConnection() == null) {
            throw new NoConnectionException("no Bluetooth audio device connected");
        }
    }

    /** Opens the file and checks its magic, so a damaged file counts as unreadable even for root. */
    private static boolean readable(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return AudibleMetadataHelper.MAGIC.equals(new String(in.readNBytes(8), StandardCharsets.US_ASCII));
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean outputLost() {
        BTService bt = (BTService) Framework.getService(BTService.class);
        return bt != null && (!bt.isBluetoothOn() || bt.getActiveConnection() == null);
    }

    private void saveLph(long pos) {
        AudibleAnnotationsRepository.getInstance().saveLph(metadata.getAsin(), AnnotationType.LOCAL_LPH, pos);
        lastLphSaveNanos = System.nanoTime();
        fire(l -> l.onLphChanged((int) pos));
    }

    private void syncToReader(TriggerEvent trigger, long pos) {
        String asin = metadata.getAsin();
        SyncFileController.getInstance().writeSyncPosition(asin, (int) pos);
        AudibleNotificationService.getInstance().publish(new NotificationEvent(EventType.POSITION_SYNCED_TO_READER,
                asin, new PositionSyncedToReaderEvent(trigger, asin, (int) pos)));
    }

    private void setState(AudiblePlaybackState s) {
        state = s;
        fire(l -> l.onPlayStateChanged(s));
    }

    /** Queues one callback to every listener on the "player-events" thread. */
    private void fire(Consumer<PlayerListener> call) {
        events.execute(() -> {
            for (PlayerListener l : listeners) {
                try {
                    call.accept(l);
                } catch (RuntimeException e) {
                    LOG.error("player listener failed", e);
                }
            }
        });
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}

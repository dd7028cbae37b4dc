/*
 * Launches the booklet with start_play, timestamp, ref and historyView in the location and checks
 * whether playback starts, which screen shows, and which position-sync trigger the header Back
 * produces. Each test builds a fresh state folder through StandIn before launching, and closeAll
 * after each test drops the sync listener and tears down the booklet, player and windows.
 * backWhilePlaying subscribes only after playback is confirmed, so the first recorded trigger
 * belongs to the Back press.
 */
package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.booklet.LaunchIntent;
import com.amazon.audible.sdk.hushpuppy.domain.PositionSyncedToReaderEvent;
import com.amazon.audible.sdk.hushpuppy.domain.PositionSyncedToReaderEvent.TriggerEvent;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationListener;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Test;

/** Header Back and the start parameters (start_play, timestamp, ref, historyView). */
public class PlayerStartTest
{
    private static final EventType[] SYNCED = { EventType.POSITION_SYNCED_TO_READER };
    /**
     * The listener adds to this list while waitFor reads it on the event thread, so a thread-safe
     * list is used.
     */
    private final List<TriggerEvent> syncTriggers = new CopyOnWriteArrayList<>();
    private final NotificationListener syncListener =
            e -> syncTriggers.add(((PositionSyncedToReaderEvent) e.getPayload()).getTriggerEvent());

    @After
    public void closeAll() throws Exception
    {
        // Unsubscribing before closeAll keeps syncs caused by stopping the booklet out of this
        // test's list.
        AudibleNotificationService.getInstance().unsubscribe(syncListener, SYNCED);
        StandIn.closeAll();
    }

    /** Presses the header's Back while playing; returns the first position-sync trigger that followed. */
    private TriggerEvent backWhilePlaying(AudibleBooklet booklet) throws Exception
    {
        StandIn.waitFor("playing", () -> booklet.getAudioPlayer().isPlaying());
        // Subscribing only now keeps syncs from loading and start-up out of the list, so index 0
        // is the one Back caused.
        AudibleNotificationService.getInstance().subscribe(syncListener, SYNCED);
        StandIn.click((AbstractButton) StandIn.named("chrome.back"));
        StandIn.waitFor("gone back", () -> PlayerPlaybackTest.label("Went back to the previous app") != null);
        // The app-switch label alone does not prove a sync was published, so the list is awaited
        // separately.
        StandIn.waitFor("a position sync", () -> !syncTriggers.isEmpty());
        return syncTriggers.get(0);
    }

    @Test
    public void startPlayTimestampAndReaderReferrerThenBackPausesBeforeLeaving() throws Exception
    {
        StandIn.newHome();
        // Five seconds in the past, so the assertion can tell the passed value apart from a
        // launch-time clock reading.
        long timestamp = System.currentTimeMillis() - 5000;
        AudibleBooklet booklet = StandIn.launch(StandIn.samplePath() + "?start_play=true&ref=Reader&timestamp="
                + timestamp);
        StandIn.waitFor("playing once loaded", () -> booklet.getAudioPlayer().isPlaying());
        assertEquals(timestamp, booklet.getStartTimeMillis());
        // With start_play and the Reader referrer, Back is expected to pause, giving a PAUSE
        // trigger.
        assertEquals(TriggerEvent.PAUSE, backWhilePlaying(booklet));
    }

    @Test
    public void nothingPlaysWithoutStartPlayOrWithTheLastPositionPastTheBufferAndBackLeavesAtOnce() throws Exception
    {
        AudibleBooklet booklet = StandIn.launchSample();
        // A short wait gives any unwanted automatic start time to show before checking that
        // nothing plays.
        Thread.sleep(300);
        assertFalse(booklet.getAudioPlayer().isPlaying());
        StandIn.click(PlayerPlaybackTest.iconButton(booklet, "play.button.image"));
        // Playback started by hand without start_play makes Back stop at once, giving STOP.
        assertEquals(TriggerEvent.STOP, backWhilePlaying(booklet));
        // Closed mid-test so the second launch starts clean; the @After method calls closeAll
        // again.
        StandIn.closeAll();

        StandIn.newHome();
        StandIn.bufferSample(100000);
        // With 100000 ms buffered and the last position at 200000 ms, the saved position lies past
        // the buffer, so start_play must not start playback.
        AudibleAnnotationsRepository.getInstance().saveLph(StandIn.ASIN, AnnotationType.LOCAL_LPH, 200000);
        AudibleBooklet partial = StandIn.launch(StandIn.samplePath() + "?start_play=true");
        StandIn.waitFor("the player screen", () -> PlayerPlaybackTest.label("Chapter 1 of 3") != null);
        Thread.sleep(300);
        assertFalse(partial.getAudioPlayer().isPlaying());
    }

    @Test
    public void restartFromHistoryWithoutAFileShowsThePlayer() throws Exception
    {
        StandIn.newHome();
        // the archived title: nothing gets loaded, so the pending bookmarks intent cannot take over
        AudibleBooklet booklet = StandIn.launch("?historyView=AUDIBLE_PLAYER_BOOKMARKS_AND_NOTES&asin="
                + StandIn.ARCHIVED_ASIN);
        StandIn.waitFor("the player", () -> booklet.getCurrentDisplayController() instanceof PlayerDisplayController
                && StandIn.button("Tap to download") != null);
    }

    @Test
    public void restoredBookmarksViewShowsOnceThenBackToListeningStaysOnThePlayer() throws Exception
    {
        StandIn.newHome();
        AudibleBooklet booklet = StandIn.launch(StandIn.samplePath() + "?historyView=AUDIBLE_PLAYER_BOOKMARKS_AND_NOTES");
        StandIn.waitFor("the bookmarks view",
                () -> booklet.getCurrentDisplayController() instanceof BookmarksAndNotesDisplayController);
        // Once the restored bookmarks view has shown, the launch intent no longer asks for it, so
        // it cannot reopen later.
        assertNotEquals(LaunchIntent.BOOKMARKS_AND_NOTES, booklet.getLaunchIntent());
        StandIn.click(StandIn.menuItem("back.to.listening"));
        StandIn.waitFor("the player", () -> StandIn.label(l -> "Chapter 1 of 3".equals(l.getText())) != null);
        // Letting pending events run first means a late switch back to the bookmarks view would
        // fail the assertion.
        StandIn.idle();
        assertTrue(booklet.getCurrentDisplayController() instanceof PlayerDisplayController);
    }
}

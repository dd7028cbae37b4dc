/*
 * Checks the rules behind the player screen by calling them directly: the time-left wording, the 2
 * s steps of the slider, the speed and chapter time formats, and when canPlay allows playback.
 * Private members of PlayerView are reached through reflection, and canPlay is driven by saving a
 * last position heard into the annotations repository and refreshing the bookmarks controller.
 */
package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertEquals;

import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.repository.impl.AudibleAnnotationsRepository;
import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.kindle.audibleplayer.gui.ChapterListRow;
import com.amazon.kindle.audibleplayer.gui.NarrationSpeedListRow;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JSlider;

import org.junit.After;
import org.junit.Test;

/** The rules the player screen and the booklet rest on. */
public class PlayerRulesTest
{
    private AudibleBooklet booklet;

    @After
    public void closeAll() throws Exception
    {
        StandIn.closeAll();
    }

    private PlayerView view() throws Exception
    {
        booklet = StandIn.launchSample();
        return StandIn.find(PlayerView.class, v -> true);
    }

    @Test
    public void formatTimeLeftGivesTheTextsItsCommentsName() throws Exception
    {
        PlayerView view = view();
        // formatTimeLeft is private and takes seconds; the cases pin its exact wording, including
        // the mixed hours and minutes forms.
        Method format = PlayerView.class.getDeclaredMethod("formatTimeLeft", int.class);
        format.setAccessible(true);
        Object[][] cases = { { 59, "less than 1 minute" }, { 90, "1 minute" }, { 600, "10 minutes" },
            { 3600, "1 hour" }, { 3660, "1 hours 1 minute" }, { 5400, "1 hours 30 minutes" }, { 7200, "2 hours" } };
        for (Object[] c : cases) {
            assertEquals(c[1], format.invoke(view, c[0]));
        }
    }

    @Test
    public void sliderMovesOnlyWhenThePositionEntersAnother2sBucket() throws Exception
    {
        PlayerView view = view();
        AudibleAudioPlayer player = booklet.getAudioPlayer();
        JSlider slider = StandIn.find(JSlider.class, s -> true);
        // The view's last reported position is a private AtomicInteger, polled so each assertion
        // runs after the view has seen the seek.
        Field last = PlayerView.class.getDeclaredField("lastPositionMs");
        last.setAccessible(true);
        // position reported -> slider value: 1500 shares bucket 0 with the starting -1, 3900 shares
        // bucket 1 with 2100, 5900 shares bucket 2 with 4100
        int[][] steps = { { 1500, 0 }, { 2100, 2100 }, { 3900, 2100 }, { 4100, 4100 }, { 5900, 4100 }, { 6000, 6000 } };
        for (int[] step : steps) {
            player.seek(step[0], false, true, false);
            StandIn.waitFor("position " + step[0] + " reported", () -> ((AtomicInteger) last.get(view)).get() == step[0]);
            assertEquals("slider after " + step[0], step[1], slider.getValue());
        }
    }

    @Test
    public void speedAndChapterTimeFormats()
    {
        // Trailing zeros are dropped: 1.0 prints as 1x, 1.25 keeps both digits.
        assertEquals("1x", NarrationSpeedListRow.formatSpeed(1.0f));
        assertEquals("1.5x", NarrationSpeedListRow.formatSpeed(1.5f));
        assertEquals("1.25x", NarrationSpeedListRow.formatSpeed(1.25f));
        assertEquals("00:00:00", ChapterListRow.formatSeconds(0));
        assertEquals("01:02:05", ChapterListRow.formatSeconds(3725));
        // Hours are not limited to two digits: 360000 s is 100 hours.
        assertEquals("100:00:00", ChapterListRow.formatSeconds(360000));
        // Milliseconds are truncated to whole seconds, so 1999 shows as one second.
        assertEquals("00:00:01", ChapterListRow.formatMillis(1999));
    }

    @Test
    public void canPlayNeedsTheBufferPastTheLastPositionUnlessThatIsOutsideTheTitle() throws Exception
    {
        StandIn.newHome();
        StandIn.bufferSample(600000);
        booklet = StandIn.launch(StandIn.samplePath());
        StandIn.waitFor("the player screen", () -> PlayerPlaybackTest.label("Chapter 1 of 3") != null);
        // last position heard -> can play, with 600 s of the 1200 s title buffered
        long[][] cases = { { 0, 1 }, { 599999, 1 }, { 600000, 0 }, { 900000, 0 }, { 1200000, 1 }, { 1500000, 1 } };
        for (long[] c : cases) {
            AudibleAnnotationsRepository.getInstance().saveLph(StandIn.ASIN, AnnotationType.LOCAL_LPH, c[0]);
            // The booklet reads the saved position only after this refresh, so saving alone would
            // not change canPlay.
            booklet.getBookmarksController().refreshLph();
            assertEquals("last position " + c[0], c[1] == 1, booklet.canPlay());
        }
        // With the last position reset, canPlay allows playback.
        booklet.getBookmarksController().resetLphPosition();
        assertEquals(true, booklet.canPlay());
    }
}

/*
 * Exercises play and pause, the 30 s jump buttons, the position slider and the chapter display on
 * the sample title, whose chapters are 360, 420 and 420 s long. launch sets how many milliseconds
 * are buffered, then keeps the booklet and its player; the slider's range is the current chapter,
 * so its values are offsets into that chapter. The static helpers label, iconButton and drop are
 * also used by the dialog, error and rules tests.
 */
package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.amazon.audible.sdk.player.AudibleAudioPlayer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** Play/pause, jumps, the position slider and the chapter display, from the launcher's start. */
public class PlayerPlaybackTest
{
    private AudibleBooklet booklet;
    private AudibleAudioPlayer player;

    @After
    public void closeAll() throws Exception
    {
        StandIn.closeAll();
    }

    private void launch(long bufferedMillis) throws Exception
    {
        StandIn.newHome();
        StandIn.bufferSample(bufferedMillis);
        booklet = StandIn.launch(StandIn.samplePath());
        StandIn.waitFor("the player screen", () -> label("Chapter 1 of") != null);
        player = booklet.getAudioPlayer();
    }

    static JLabel label(String prefix)
    {
        return StandIn.label(l -> l.getText() != null && l.getText().startsWith(prefix));
    }

    /**
     * Icons are compared by identity with the bundle's objects, so a button matches only while it
     * shows one of those exact icons.
     */
    static JButton iconButton(AudibleBooklet booklet, String... iconKeys)
    {
        return StandIn.find(JButton.class, b -> {
            for (String key : iconKeys) {
                if (b.getIcon() == booklet.getResourceBundle().getObject(key)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Drops the slider thumb at the value, as a mouse release does. */
    static void drop(JSlider slider, int value) throws Exception
    {
        // Set on the event thread and waited for, so the seek it triggers is requested before this
        // returns.
        SwingUtilities.invokeAndWait(() -> slider.setValue(value));
    }

    private void waitForPosition(int millis) throws Exception
    {
        // Exact equality: the expected values are the exact positions a seek produces.
        StandIn.waitFor("position " + millis, () -> player.getPosition() == millis);
    }

    @Test
    public void playMovesThePositionPauseStopsItAndBluetoothOffDoesNotPlay() throws Exception
    {
        launch(1200000);
        JButton play = iconButton(booklet, "play.button.image");
        JSlider slider = StandIn.find(JSlider.class, s -> true);

        StandIn.click(play);
        StandIn.waitFor("playing, with the pause icon", () -> player.isPlaying()
                && play.getIcon() == booklet.getResourceBundle().getObject("pause.button.image"));
        // Within the first 60 s of the 360 s chapter, the time left reads 5 minutes.
        StandIn.waitFor("the time left counting down", () -> label("5 minutes left in chapter") != null);
        // The slider moves in 2 s steps, so 2000 is its first change.
        StandIn.waitFor("the slider moving", () -> slider.getValue() >= 2000);

        StandIn.click(play);
        StandIn.waitFor("paused, with the play icon", () -> !player.isPlaying()
                && play.getIcon() == booklet.getResourceBundle().getObject("play.button.image"));
        int paused = player.getPosition();
        // A paused position must not move during this wait.
        Thread.sleep(300);
        assertEquals(paused, player.getPosition());

        // Turning Bluetooth off replaces the status with a link; play must then not start.
        StandIn.edit("device.properties", text -> "standin.bt.on=false\n");
        StandIn.waitFor("the Bluetooth-off link", () -> StandIn.button("Bluetooth is off") != null);
        StandIn.click(play);
        StandIn.waitFor("Bluetooth given back", () -> StandIn.button("Bluetooth is off").isEnabled());
        assertFalse(player.isPlaying());

        StandIn.edit("device.properties", text -> "standin.bt.on=true\nstandin.bt.device=Stand-in Speaker\n");
        StandIn.waitFor("Bluetooth back", () -> StandIn.button("Connected to Stand-in Speaker") != null);
        StandIn.click(play);
        StandIn.waitFor("playing again", () -> player.isPlaying());
    }

    /**
     * Only 100 s is buffered.
     */
    @Test
    public void jumpsMoveByTheStepNeverBelowZeroAndNotPastTheBuffer() throws Exception
    {
        launch(100000);
        JButton forward = iconButton(booklet, "seekforward.button.image");
        JButton back = iconButton(booklet, "seekbackward.button.image");

        // Three jumps of 30 s each: 30000, 60000 and 90000.
        for (int position = 30000; position <= 90000; position += 30000) {
            StandIn.click(forward);
            waitForPosition(position);
        }
        // 90 s into the 360 s chapter leaves 270 s, shown as 4 minutes.
        StandIn.waitFor("the display following", () -> label("4 minutes left in chapter") != null);

        // 120 s is past the 100 s buffered: refused, and the player stays where it was
        StandIn.click(forward);
        Thread.sleep(500);
        assertEquals(90000, player.getPosition());

        StandIn.click(back);
        waitForPosition(60000);
        drop(StandIn.find(JSlider.class, s -> true), 10000);
        waitForPosition(10000);
        StandIn.click(back);
        // 10 s minus 30 s is clamped to 0.
        waitForPosition(0);
    }

    @Test
    public void sliderSeeksWithinTheChapterGoesToTheNextChapterAtMaxAndStopsBeforeTheEnd() throws Exception
    {
        launch(1200000);
        JSlider slider = StandIn.find(JSlider.class, s -> true);

        drop(slider, slider.getMaximum());
        // The maximum is the chapter's 360000, and dropping there lands 1 ms past it, in chapter
        // 2, whose range is 420000.
        waitForPosition(360001);
        StandIn.waitFor("chapter 2", () -> label("Chapter 2 of 3") != null && slider.getMaximum() == 420000);

        drop(slider, 100000);
        // Chapter 2 starts at 360000, so 100000 into it is 460000.
        waitForPosition(460000);

        drop(slider, slider.getMaximum());
        // 360000 plus 420000 plus 1 ms, the first millisecond of chapter 3.
        waitForPosition(780001);
        StandIn.waitFor("chapter 3", () -> label("Chapter 3 of 3") != null);

        drop(slider, slider.getMaximum());
        // At the end of the last chapter the seek stops 5 s short of the 1200000 end instead of
        // crossing it.
        waitForPosition(1195000);
    }

    @Test
    public void chapterLabelAndSliderFollowPlaybackAndJumpsAcrossABoundary() throws Exception
    {
        launch(1200000);
        JSlider slider = StandIn.find(JSlider.class, s -> true);
        JButton play = iconButton(booklet, "play.button.image");

        // One second before chapter 1 ends, so playing crosses into chapter 2.
        drop(slider, 359000);
        waitForPosition(359000);
        StandIn.click(play);
        StandIn.waitFor("chapter 2 while playing", () -> label("Chapter 2 of 3") != null
                && slider.getMaximum() == 420000);
        StandIn.click(play);
        StandIn.waitFor("paused", () -> !player.isPlaying());

        // A 30 s jump back from just inside chapter 2 lands in chapter 1, and the slider range
        // goes back to 360000.
        StandIn.click(iconButton(booklet, "seekbackward.button.image"));
        StandIn.waitFor("chapter 1 after the jump", () -> label("Chapter 1 of 3") != null
                && slider.getMaximum() == 360000);
    }
}

/*
 * Drives the narration speed dialog, the chapters dialog and the end-of-book removal prompt of a
 * launched sample whose title is 1200 s long in chapters of 360, 420 and 420 s. Each test calls
 * launch with how many milliseconds of the sample are buffered, which also sets booklet and player
 * for the test. Dialog rows are found by walking every showing window, and the removal test reads
 * catalog.json from the home to see what removal wrote.
 */
package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.kindle.audibleplayer.gui.ChapterListRow;
import com.amazon.kindle.audibleplayer.gui.ListRowComponent;
import com.amazon.kindle.audibleplayer.gui.NarrationSpeedListRow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JSlider;

import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Test;

/** Narration speed and chapters dialogs, and the end of the book, from the launcher's start. */
public class PlayerDialogsTest
{
    private AudibleBooklet booklet;
    private AudibleAudioPlayer player;

    @After
    public void closeAll() throws Exception
    {
        // Puts the speed back to 1x before closing, so the speed dialog test can expect 1x checked
        // at its start.
        player.setSpeed(1.0f);
        StandIn.closeAll();
    }

    /**
     * bufferedMillis limits how far into the title playback and seeks can go; the wait ensures the
     * player screen is built before the player is read.
     */
    private void launch(long bufferedMillis) throws Exception
    {
        StandIn.newHome();
        StandIn.bufferSample(bufferedMillis);
        booklet = StandIn.launch(StandIn.samplePath());
        StandIn.waitFor("the player screen", () -> PlayerPlaybackTest.label("Chapter 1 of") != null);
        player = booklet.getAudioPlayer();
    }

    /** The showing list rows of the type, top to bottom. */
    private static <T extends ListRowComponent> List<T> rows(Class<T> type)
    {
        List<T> rows = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                collect(w, type, rows);
            }
        }
        return rows;
    }

    /**
     * Depth first in child order; a matching row is not searched further, so rows nested in rows
     * are not collected.
     */
    private static <T extends ListRowComponent> void collect(Component c, Class<T> type, List<T> rows)
    {
        if (type.isInstance(c)) {
            rows.add(type.cast(c));
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, rows);
            }
        }
    }

    /**
     * The confirmation dialog sets its message as HTML, which is how its label is told apart.
     */
    private static String confirmationText()
    {
        return StandIn.label(l -> l.getText() != null && l.getText().startsWith("<html>")).getText();
    }

    @Test
    public void speedDialogChecksTheCurrentSpeedAndChoosingOneAndAHalfRunsFaster() throws Exception
    {
        launch(1200000);
        StandIn.click(StandIn.button("Speed: 1x"));
        // Eleven speeds; index 2 is 1x and index 4 is 1.5x.
        StandIn.waitFor("11 speeds", () -> rows(NarrationSpeedListRow.class).size() == 11);
        List<NarrationSpeedListRow> rows = rows(NarrationSpeedListRow.class);
        assertTrue(rows.get(2).isSelected());
        assertEquals(1.0f, rows.get(2).getParam());

        // Taps 2 px inside the row's top-left corner, which falls on the row.
        StandIn.tap(rows.get(4), 2, 2);
        StandIn.waitFor("1.5x chosen", () -> player.getSpeed() == 1.5f && rows.get(4).isSelected()
                && !rows.get(2).isSelected() && StandIn.button("Speed: 1.5x") != null);

        StandIn.click((AbstractButton) StandIn.named("narration.speed.button.label"));
        StandIn.waitFor("the dialog closed", () -> rows(NarrationSpeedListRow.class).isEmpty());
        // A 30 s jump from the start leaves 330 s of chapter 1, shown as 5 minutes left, which
        // proves the screen reacts again after the dialog.
        StandIn.click(PlayerPlaybackTest.iconButton(booklet, "seekforward.button.image"));
        StandIn.waitFor("the player screen updating again", () -> PlayerPlaybackTest.label("5 minutes left") != null);

        StandIn.click(PlayerPlaybackTest.iconButton(booklet, "play.button.image"));
        StandIn.waitFor("playing", () -> player.isPlaying());
        long t0 = System.nanoTime();
        int p0 = player.getPosition();
        Thread.sleep(1000);
        // Milliseconds of position gained per millisecond of wall time; at 1.5x the window is 1.35
        // to 1.65.
        double rate = (player.getPosition() - p0) / ((System.nanoTime() - t0) / 1e6);
        assertTrue("rate " + rate, rate > 1.35 && rate < 1.65);
    }

    @Test
    public void chaptersDialogListsDurationsEnablesBufferedRowsAndSeeksToTheChosenChapter() throws Exception
    {
        // 600 s buffered: chapter 1 starts at 0 and chapter 2 at 360 s, both inside it, while
        // chapter 3 starts at 780 s, so only the first two rows are enabled.
        launch(600000);
        StandIn.click(StandIn.button("Chapters"));
        StandIn.waitFor("3 chapters", () -> rows(ChapterListRow.class).size() == 3);
        List<ChapterListRow> rows = rows(ChapterListRow.class);
        // The duration text is a private field, read through reflection.
        Field time = ChapterListRow.class.getDeclaredField("timeText");
        time.setAccessible(true);
        String[] durations = { "00:06:00", "00:07:00", "00:07:00" };
        for (int i = 0; i < 3; i++) {
            assertEquals(durations[i], time.get(rows.get(i)));
            assertEquals(i == 0, rows.get(i).isSelected());
            assertEquals(i < 2, rows.get(i).isEnabled());
        }

        StandIn.tap(rows.get(1), 2, 2);
        StandIn.waitFor("chapter 2 playing and checked", () -> player.getChapterIndex() == 1 && player.isPlaying()
                && rows.get(1).isSelected() && !rows.get(0).isSelected()
                && PlayerPlaybackTest.label("Chapter 2 of 3") != null);
        // Chapter 2 starts at 360000 ms, so playing from its start puts the position past that.
        assertTrue(player.getPosition() > 360000);

        // Deleting the file unloads the title, which must close the open dialog.
        new File(StandIn.samplePath()).delete();
        StandIn.waitFor("the dialog closed with the title unloaded", () -> rows(ChapterListRow.class).isEmpty());
    }

    @Test
    public void endOfBookAsksToRemoveTheTitleCancelKeepsItRemoveDeletesIt() throws Exception
    {
        launch(1200000);
        JSlider slider = StandIn.find(JSlider.class, s -> true);
        AbstractButton play = PlayerPlaybackTest.iconButton(booklet, "play.button.image", "pause.button.image");
        // Dropping the thumb at the maximum moves playback into the next chapter, once for chapter
        // 2 and once for chapter 3.
        for (int chapter = 2; chapter <= 3; chapter++) {
            PlayerPlaybackTest.drop(slider, slider.getMaximum());
            String label = "Chapter " + chapter + " of 3";
            StandIn.waitFor(label, () -> PlayerPlaybackTest.label(label) != null);
        }
        for (int option = 0; option <= 1; option++) {
            // Chapter 3 starts at 780000 ms, so 419000 into it is 1199000, one second before the
            // 1200000 end; playing from there reaches the end and raises the prompt.
            PlayerPlaybackTest.drop(slider, 419000);
            StandIn.waitFor("a second before the end", () -> player.getPosition() == 1199000);
            StandIn.click(play);
            StandIn.waitFor("the remove dialog", () -> StandIn.named("confirmation.button.1") != null);
            assertTrue(confirmationText().contains("remove this Audible book from your device"));
            // Button 0 keeps the title, button 1 removes it; the loop runs cancel first, so the
            // second pass starts again from a kept title.
            StandIn.click((AbstractButton) StandIn.named("confirmation.button." + option));
            if (option == 0) {
                StandIn.waitFor("the dialog closed", () -> StandIn.named("confirmation.button.1") == null);
                assertTrue(new File(StandIn.samplePath()).exists());
                assertEquals("audible/B0SAMPLE01.aax", catalogEntry().get("location"));
            }
        }
        // After removal the booklet hands over to the library, the file is gone and the catalog
        // entry loses its location and is marked archived.
        StandIn.waitFor("the library", () -> PlayerPlaybackTest.label("Switched to com.torvolor.booklet.home") != null);
        assertFalse(new File(StandIn.samplePath()).exists());
        assertNull(catalogEntry().get("location"));
        assertEquals(Boolean.TRUE, catalogEntry().get("isArchived"));
    }

    /**
     * catalog.json is a JSON array of entries; gives the entry whose id is the sample asin, or
     * null if there is none.
     */
    private static Map<?, ?> catalogEntry() throws Exception
    {
        try (FileReader in = new FileReader(new File(System.getProperty("standin.home"), "catalog.json"))) {
            for (Object entry : (List<?>) new JSONParser().parse(in)) {
                if (StandIn.ASIN.equals(((Map<?, ?>) entry).get("id"))) {
                    return (Map<?, ?>) entry;
                }
            }
        }
        return null;
    }
}

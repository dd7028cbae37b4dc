/*
 * Checks flows that hand control to another app, seen through StandIn's app-manager label and the
 * captured log. openWithLicenceError rewrites the sample title's header so opening fails with a
 * licence error, and the tests count the activation attempts logged with and without a network.
 * The history test checks that the asin learned from an opened file is written to history.json and
 * read back on the next launch.
 */
package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.audible.sdk.player.AudibleAudioPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Test;

/** Jobs that leave the booklet for another app: Store, licence refusal (to the library), and History. */
public class DeviceAppSwitchTest
{
    /**
     * Label the app manager shows after a switch to the library view.
     */
    private static final String LIBRARY = "Switched to com.torvolor.booklet.home?viewRequest=VIEW_REQUEST_ID_LIBRARY";

    @After
    public void reset() throws Exception
    {
        StandIn.closeAll();
        // Clears the wifi override so the next test runs with the default connection.
        System.clearProperty("standin.wifi");
    }

    @Test
    public void storeMenuEntrySwitchesToTheStore() throws Exception
    {
        StandIn.launchSample();
        StandIn.click((AbstractButton) StandIn.named("chrome.menu"));
        StandIn.click(StandIn.button("Shop Audible Store"));
        StandIn.waitFor("the store", () -> "Switched to com.torvolor.booklet.store".equals(StandIn.appManagerLabel()));
    }

    /** Starts on the sample title with drmError=code added to its header, up to the "Failed to open" message. */
    private static ByteArrayOutputStream openWithLicenceError(int code) throws Exception
    {
        StandIn.newHome();
        Path title = Path.of(StandIn.samplePath());
        byte[] file = Files.readAllBytes(title);
        // The header is read as a big-endian int length at byte 8 followed by that many UTF-8
        // bytes from byte 12.
        int length = ByteBuffer.wrap(file, 8, 4).getInt();
        byte[] header = (new String(file, 12, length, StandardCharsets.UTF_8) + "\ndrmError=" + code + "\n")
            .getBytes(StandardCharsets.UTF_8);
        // Rebuilds the file as the first 8 bytes, the new length, the new header, then every byte
        // after the old header; drmError=10 adds 13 bytes, so the buffer is file.length + 13.
        Files.write(title, ByteBuffer.allocate(file.length - length + header.length).put(file, 0, 8).putInt(header.length)
            .put(header).put(file, 12 + length, file.length - 12 - length).array());
        // The log is captured after the rewrite, so it holds only this launch.
        ByteArrayOutputStream log = StandIn.captureLog();
        StandIn.launch(title.toString());
        StandIn.waitFor("the refusal", () -> StandIn.label(
            l -> l.getText() != null && l.getText().contains("Failed to open Audible file.")) != null);
        return log;
    }

    @Test
    public void licenceErrorMakesOneRefusedActivationThenGoesToTheLibrary() throws Exception
    {
        ByteArrayOutputStream log = openWithLicenceError(10);
        // A second licence error in one session must be logged as already tried instead of
        // activating again.
        StandIn.booklet().handlePlayerError(10); // a second licence error in the same session
        assertTrue(log.toString(), log.toString().contains("handleDRMError(10): already tried to re-activate"));
        StandIn.click((AbstractButton) StandIn.named("confirmation.button.0"));
        StandIn.waitFor("the library", () -> LIBRARY.equals(StandIn.appManagerLabel()));
        // Splitting on the message counts its occurrences: exactly one refused activation for the
        // whole session.
        assertEquals(log.toString(), 1, log.toString().split("activate: refused").length - 1);
        // Going to the library also clears the player's source path.
        assertNull(AudibleAudioPlayer.getInstance().getSourcePath());
    }

    @Test
    public void licenceErrorWithoutAConnectionFailsWithoutActivation() throws Exception
    {
        // With wifi reported off, the licence error must end in the not-connected message and
        // never try activation.
        System.setProperty("standin.wifi", "false");
        String log = openWithLicenceError(11).toString();
        assertTrue(log, log.contains("Device is not activated. Not connected to internet"));
        assertFalse(log, log.contains("activate: refused"));
    }

    @Test
    public void historyKeepsTheAsinOfTheFileForTheNextStart() throws Exception
    {
        ByteArrayOutputStream log = StandIn.captureLog();
        AudibleBooklet booklet = StandIn.launchSample();
        // the asin is known once the file is open: a view shown after that saves it
        StandIn.click((AbstractButton) StandIn.named("chrome.menu"));
        StandIn.click(StandIn.button("Bookmarks & Notes"));
        StandIn.waitFor("the bookmarks view", () -> StandIn.find(BookmarksAndNotesView.class, v -> true) != null);
        booklet.gotoLibrary();
        StandIn.waitFor("the library", () -> LIBRARY.equals(StandIn.appManagerLabel()));
        // No history entry exists yet, so this first launch logs a null asin.
        assertTrue(log.toString().contains("asin read from history - null"));
        String history = Files.readString(new File(System.getProperty("standin.home"), "history.json").toPath());
        // The entry is keyed by the file name and carries the asin.
        assertTrue(history, history.contains("B0SAMPLE01.aax\":{") && history.contains("\"asin\":\"B0SAMPLE01\""));

        StandIn.closeAll();
        log = StandIn.captureLog();
        StandIn.launch(StandIn.samplePath());
        assertTrue(log.toString().contains("asin read from history - " + StandIn.ASIN));
    }
}

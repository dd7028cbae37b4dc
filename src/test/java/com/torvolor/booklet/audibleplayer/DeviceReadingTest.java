/*
 * Tests the switch from the audio player to the reader. Each test launches a sample title through
 * StandIn and reaches Reading either by the bottom button or by the menu entry. It then waits for
 * the reader's file path to show in StandIn.appManagerLabel(), or for a dialog label containing a
 * given text. A tap that may open a blocking dialog goes through tapReading, which queues the
 * click on the event thread so the test thread stays free to find the dialog and answer it by its
 * confirmation.button.N name. The @After reset closes whatever StandIn opened, so each test starts
 * from a fresh launch.
 */
package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.audible.sdk.hushpuppy.domain.PositionSyncedToReaderEvent;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.content.catalog.PredicateFactory;
import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.runtime.Framework;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Test;

/** Switch to Reading: the bottom "Reading" button and the Menu entry. */
public class DeviceReadingTest
{
    /**
     * JUnit runs this after every test; without it, windows and dialogs left by one test would
     * still be found by the lookups of the next.
     */
    @After
    public void reset() throws Exception
    {
        StandIn.closeAll();
    }

    /**
     * Finds the button by its "Reading" text and gives null when there is none, which
     * withoutACompanionThereIsNoSwitch asserts.
     */
    private static AbstractButton reading()
    {
        return StandIn.button("Reading");
    }

    /** Taps Reading without waiting: the tap may open a dialog that blocks until answered. */
    private static void tapReading() throws Exception
    {
        AbstractButton b = reading();
        // Queued rather than clicked directly, because a doClick that opens a modal dialog does
        // not return until the dialog is answered, and the test thread would hang before it could
        // answer it.
        javax.swing.SwingUtilities.invokeLater(b::doClick);
        StandIn.idle();
    }

    private static void waitForText(String part) throws Exception
    {
        // Matches part of the text, because the messages embed the title in quotes; the null check
        // skips labels that have no text.
        StandIn.waitFor("a label with " + part, () -> StandIn.label(l -> l.getText() != null && l.getText().contains(part)) != null);
    }

    private static void answer(int option) throws Exception
    {
        // The option index picks the button by its name; the call sites note 0 as the cancelling
        // choice and 1 as Connect.
        StandIn.click((AbstractButton) StandIn.named("confirmation.button." + option));
    }

    @Test
    public void ebookOnTheDeviceOpensInTheReaderFromTheMenu() throws Exception
    {
        StandIn.launchSample();
        assertTrue(reading().isVisible());
        StandIn.click((AbstractButton) StandIn.named("chrome.menu"));
        StandIn.click(StandIn.button("Switch to Reading"));
        StandIn.waitFor("the reader", () -> StandIn.appManagerLabel() != null);
        // The reader is handed the copy under ebooks, the file already on the device, not one
        // under downloads.
        assertTrue(StandIn.appManagerLabel().endsWith("ebooks" + File.separator + "B0EBOOK01.txt"));
        // A null foreground booklet shows that the player has given way to the reader.
        assertNull(Framework.getForegroundBooklet());
    }

    @Test
    public void withoutACompanionThereIsNoSwitch() throws Exception
    {
        // An empty companions.properties in a new home gives the title no paired ebook, so neither
        // the button nor the menu entry may appear.
        Files.writeString(StandIn.newHome().toPath().resolve("companions.properties"), "");
        StandIn.launch(StandIn.samplePath());
        StandIn.waitFor("the player screen", () -> StandIn.TITLE.equals(StandIn.headerTitle()));
        assertNull(reading());
        StandIn.click((AbstractButton) StandIn.named("chrome.menu"));
        // Waits for another menu entry first, so the absence of Switch to Reading is checked only
        // once the menu is built.
        StandIn.waitFor("the menu", () -> StandIn.button("Bookmarks") != null);
        assertNull(StandIn.button("Switch to Reading"));
    }

    @Test
    public void whilePlayingItPausesAndSwitchesOnceThePositionIsSynced() throws Exception
    {
        List<String> synced = new ArrayList<>();
        // Records each POSITION_SYNCED_TO_READER event as its trigger plus whether a booklet was
        // in front at that moment; "PAUSE in front true" shows that the sync came from the pause
        // while the player was still foreground.
        AudibleNotificationService.getInstance().subscribe(e -> synced.add(
            ((PositionSyncedToReaderEvent) e.getPayload()).getTriggerEvent() + " in front "
                + (Framework.getForegroundBooklet() != null)), new EventType[] { EventType.POSITION_SYNCED_TO_READER });
        StandIn.launchSample();
        StandIn.click(StandIn.playButton());
        // Playback must be running first, so that the tap goes through the pause-then-sync path.
        StandIn.waitFor("playback", () -> StandIn.booklet().getAudioPlayer().isPlaying());
        tapReading();
        StandIn.waitFor("the reader", () -> StandIn.appManagerLabel() != null);
        assertEquals("PAUSE in front true", synced.get(0));
    }

    @Test
    public void archivedEbookDownloadsPastTheSpaceAndNetworkDialogsThenOpens() throws Exception
    {
        // Starts with the ebook entry turned from EBOOK_ON_DEVICE into EBOOK_ARCHIVED, so a tap
        // must download it before the reader opens.
        StandIn.launchSample(StandIn.EBOOK_ON_DEVICE, StandIn.EBOOK_ARCHIVED);
        // Gives the ebook file a size of 10 << 20 = 10,485,760 bytes, far above the 10 free bytes
        // set next, so the space check fails.
        Files.write(new File(System.getProperty("standin.home"), "ebooks/B0EBOOK01.txt").toPath(), new byte[10 << 20]);
        TransferService transfers = (TransferService) Framework.getService(TransferService.class);

        transfers.setFreeBytes(10);
        tapReading();
        waitForText("not enough free space to download \"The Sample Voyage\"");
        // While the space dialog waits, the header shows the download title and the Reading button
        // is disabled.
        assertEquals("Downloading The Sample Voyage...", StandIn.headerTitle());
        assertFalse(reading().isEnabled());
        answer(0); // Cancel Download
        StandIn.waitFor("the button back", () -> reading().isEnabled());

        // Long.MAX_VALUE free bytes lets the space check pass on the second tap.
        transfers.setFreeBytes(Long.MAX_VALUE);
        tapReading();
        // Waits for a transfer with status 5 before Wi-Fi is cut, so the loss happens during the
        // download.
        StandIn.waitFor("the download", () -> transfers.getTransfers().values().stream()
            .anyMatch(t -> ((Transfer) t).getStatus() == 5));
        // Polled rather than asserted at once, because the change lands asynchronously.
        StandIn.waitFor("the button disabled", () -> !reading().isEnabled()); // set from the download's pool thread
        // Replacing the whole file with this single line drops Wi-Fi in the middle of the
        // download.
        StandIn.edit("device.properties", text -> "standin.wifi=false\n");
        waitForText("connection was lost while downloading \"The Sample Voyage\"");
        answer(1); // Connect
        StandIn.waitFor("the reader", () -> StandIn.appManagerLabel() != null);
        // This time the reader is given the copy under downloads, not the ebooks file.
        assertTrue(StandIn.appManagerLabel().endsWith("downloads" + File.separator + "B0EBOOK01.txt"));
    }

    @Test
    public void downloadErrorShowsTheMessageAndTitleOfTheJsonBody() throws Exception
    {
        // The appended downloadError holds a JSON body with message and title, escaped twice: once
        // for the Java string and once for the JSON string it sits in.
        StandIn.launchSample(StandIn.EBOOK_ON_DEVICE, StandIn.EBOOK_ARCHIVED
            + ", \"downloadError\": \"{\\\"message\\\": \\\"Not sold here.\\\", \\\"title\\\": \\\"Unavailable\\\"}\"");
        tapReading();
        // The body's message is appended to the fixed failure text, and its title becomes the
        // dialog heading checked next.
        waitForText("Failed to download the Kindle book. Not sold here.");
        assertTrue(StandIn.label(l -> "Unavailable".equals(l.getText())) != null);
        answer(0);
        StandIn.waitFor("the button back", () -> reading().isEnabled());

        // a body that is not JSON: no message, and the default title
        ((CatalogService) Framework.getService(CatalogService.class))
            .query(PredicateFactory.equalTo("cdeKey", "B0EBOOK01"), null, 1)[0].setProperty("downloadError", "{not json");
        tapReading();
        waitForText("Failed to download the Kindle book.");
        // With no title parsed, the heading falls back to "Switch to Reading", and no message text
        // is appended.
        assertTrue(StandIn.label(l -> "Switch to Reading".equals(l.getText())) != null);
        assertNull(StandIn.label(l -> l.getText() != null && l.getText().contains("Not sold here")));
        answer(0);
    }

    @Test
    public void readerLaunchFailureStopsTheSpinner() throws Exception
    {
        StandIn.launchSample();
        // Deleting the ebook file makes the reader launch fail.
        Files.delete(new File(System.getProperty("standin.home"), "ebooks/B0EBOOK01.txt").toPath());
        tapReading();
        StandIn.idle();
        // After the failure, the header returns to TITLE and the spinner is gone, and the player
        // stays in front.
        StandIn.waitFor("the spinner to stop", () -> StandIn.TITLE.equals(StandIn.headerTitle())
            && StandIn.named("chrome.spinner") == null);
        assertTrue(Framework.getForegroundBooklet() != null);
    }

    @Test
    public void ebookMissingFromTheCatalogCannotBeFound() throws Exception
    {
        // Changing the sample's cdeType from EBOK to PDOC leaves no matching ebook, which gives
        // the cannot-be-found dialog.
        StandIn.launchSample("\"cdeType\": \"EBOK\"", "\"cdeType\": \"PDOC\"");
        tapReading();
        waitForText("Kindle book cannot be found.");
        answer(0);
    }
}

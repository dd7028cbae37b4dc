package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.audible.sdk.activation.AudibleActivationListener;
import com.amazon.audible.sdk.activation.AudibleActivationService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Test;

/** Jobs that leave the booklet for another app: Store, licence refusal (to the library), and History. */
public class DeviceAppSwitchTest
{
    private static final String LIBRARY = "Switched to com.torvolor.booklet.home?viewRequest=VIEW_REQUEST_ID_LIBRARY";

    @After
    public void reset() throws Exception
    {
        DeviceSupport.reset();
    }

    @Test
    public void storeMenuEntrySwitchesToTheStore() throws Exception
    {
        StandIn.launchSample();
        StandIn.click((AbstractButton) StandIn.named("chrome.menu"));
        StandIn.click(StandIn.button("Shop Audible Store"));
        StandIn.waitFor("the store", () -> "Switched to com.torvolor.booklet.store".equals(DeviceSupport.appManagerLabel()));
    }

    @Test
    public void licenceErrorMakesOneRefusedActivationThenGoesToTheLibrary() throws Exception
    {
        AtomicInteger attempts = new AtomicInteger();
        AtomicInteger successes = new AtomicInteger();
        AudibleActivationService.getInstance().addListener(new AudibleActivationListener() {
            public void onActivationSucceeded()
            {
                successes.incrementAndGet();
            }

            public void onDeactivated()
            {
            }

            public void onError(String reason)
            {
                attempts.incrementAndGet();
            }

            public void onNetworkError()
            {
            }

            public void onNoNetworkConnection()
            {
            }
        });
        ByteArrayOutputStream log = DeviceSupport.captureLog();
        AudibleBooklet booklet = StandIn.launchSample();
        booklet.onError(10);
        StandIn.waitFor("the refusal", () -> StandIn.label(
            l -> l.getText() != null && l.getText().contains("Failed to open Audible file.")) != null);
        assertEquals(1, attempts.get());

        // a second licence error in the same session makes no second attempt
        booklet.handlePlayerError(11);
        assertTrue(log.toString().contains("handleDRMError(11): already tried to re-activate"));

        StandIn.click((AbstractButton) StandIn.named("confirmation.button.0"));
        StandIn.waitFor("the library", () -> LIBRARY.equals(DeviceSupport.appManagerLabel()));
        assertEquals(1, attempts.get());
        assertEquals(0, successes.get());
        assertNull(booklet.getAudioPlayer().getSourcePath());
    }

    @Test
    public void historyKeepsTheAsinOfTheFileForTheNextStart() throws Exception
    {
        ByteArrayOutputStream log = DeviceSupport.captureLog();
        AudibleBooklet booklet = StandIn.launchSample();
        // the asin is known once the file is open: a view shown after that saves it (see the report on issue 6)
        StandIn.click((AbstractButton) StandIn.named("chrome.menu"));
        StandIn.click(StandIn.button("Bookmarks & Notes"));
        StandIn.waitFor("the bookmarks view", () -> StandIn.find(BookmarksAndNotesView.class, v -> true) != null);
        booklet.gotoLibrary();
        StandIn.waitFor("the library", () -> LIBRARY.equals(DeviceSupport.appManagerLabel()));
        assertTrue(log.toString().contains("asin read from history - null"));
        String history = Files.readString(new File(System.getProperty("standin.home"), "history.json").toPath());
        assertTrue(history, history.contains("B0SAMPLE01.aax\":{") && history.contains("\"asin\":\"B0SAMPLE01\""));

        DeviceSupport.reset();
        log = DeviceSupport.captureLog();
        StandIn.launch(StandIn.samplePath());
        assertTrue(log.toString().contains("asin read from history - " + StandIn.ASIN));
    }
}

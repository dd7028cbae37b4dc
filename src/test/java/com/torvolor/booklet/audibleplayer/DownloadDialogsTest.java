/*
 * Tests the dialogs and checks around downloading a title: Wi-Fi, free space, a title not yet in
 * the catalog, device registration, a title outside the library, and the cloud lock. Each case is
 * set up through the system properties in SETTINGS, or by editing device.properties and
 * catalog.json. The dialog is then answered by button index, and the outcome is read from the app
 * manager label or from AudibleDetailViewFactory.findTransfer. clearSettings removes every
 * SETTINGS property after each test, so no setting carries into the next.
 */
package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.kindle.audibleplayer.detail.AudibleDetailViewFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The dialogs and checks around a download: Wi-Fi, space, catalog, registration, library, cloud lock. */
public class DownloadDialogsTest
{
    /**
     * Lists each system property a test here may set; clearSettings clears exactly these, so a new
     * one must be added here.
     */
    private static final String[] SETTINGS = { "standin.wifi", "standin.free.bytes", "kindle.registered",
            "kindle.policy.isCloudDisabled", "kindle.policy.isKindleStoreDisabled" };

    @After
    public void clearSettings()
    {
        for (String s : SETTINGS) {
            System.clearProperty(s);
        }
    }

    static void answer(int index) throws Exception
    {
        // Waits first, because the dialog appears after the tap has been handled.
        StandIn.waitFor("a dialog", () -> StandIn.named("confirmation.button." + index) != null);
        StandIn.click((AbstractButton) StandIn.named("confirmation.button." + index));
    }

    static void waitForAppManager(String text) throws Exception
    {
        // Matches by containment, for example a label holding
        // "viewRequest=VIEW_REQUEST_ID_LIBRARY" among other text.
        StandIn.waitFor(text, () -> StandIn.label(l -> l.getText() != null && l.getText().contains(text)) != null);
    }

    static void tapDownload(String text) throws Exception
    {
        AbstractButton[] found = new AbstractButton[1];
        // The assignment inside the check keeps the button found by the successful poll, so the
        // click uses that same instance.
        StandIn.waitFor(text, () -> (found[0] = StandIn.button(text)) != null);
        StandIn.click(found[0]);
    }

    /** Wi-Fi comes or goes as device.properties says. */
    private static void wifi(boolean connected) throws Exception
    {
        // Replaces the whole file with this one line, so any other device setting in it is
        // dropped.
        StandIn.edit("device.properties", text -> "standin.wifi=" + connected + "\n");
    }

    @Test
    public void wifiDialogCancelsOrConnectsAndALostConnectionAsksUntilItIsBack() throws Exception
    {
        // Wi-Fi is off from the start, so the first tap opens the Wi-Fi dialog instead of
        // downloading.
        System.setProperty("standin.wifi", "false");
        DownloadJobsTest.startArchived();
        tapDownload("Tap to download");
        answer(0); // Cancel download
        StandIn.waitFor("the dialog closed", () -> StandIn.named("confirmation.button.0") == null);
        // Cancel must leave no transfer for the ASIN.
        assertNull(AudibleDetailViewFactory.findTransfer(StandIn.ARCHIVED_ASIN));

        tapDownload("Tap to download");
        // Connect lets the download start, as shown by the progress label.
        answer(1); // Connect
        StandIn.waitFor("the download going on", () -> DownloadJobsTest.progress() != null);

        wifi(false);
        // Losing Wi-Fi during the download shows the dialog, and the download button reads Wi-Fi
        // Required.
        StandIn.waitFor("the Wi-Fi lost dialog", () -> StandIn.named("confirmation.button.1") != null);
        StandIn.waitFor("Wi-Fi Required", () -> StandIn.button("Wi-Fi Required") != null);
        wifi(true);
        // Restoring Wi-Fi dismisses the dialog without an answer, and the download continues.
        StandIn.waitFor("the dialog dismissed and the download on", () -> StandIn.named("confirmation.button.1") == null
                && DownloadJobsTest.progress() != null);

        wifi(false);
        // Cancelling from the lost-Wi-Fi dialog removes the transfer and returns to the previous
        // app.
        answer(0); // Cancel download
        waitForAppManager("Went back to the previous app");
        assertNull(AudibleDetailViewFactory.findTransfer(StandIn.ARCHIVED_ASIN));
    }

    @Test
    public void insufficientSpaceShowsStorageFullAndItsDialogManagesStorageOrCancels() throws Exception
    {
        // 1000 free bytes is too little for the title, so the button changes to "Storage full",
        // and tapping it opens the storage dialog.
        System.setProperty("standin.free.bytes", "1000");
        DownloadJobsTest.startArchived();
        tapDownload("Tap to download");
        tapDownload("Storage full");
        answer(1); // Manage Storage
        // Manage Storage requests the storage manager view.
        waitForAppManager("viewRequest=VIEW_REQUEST_ID_STORAGE_MANAGER");

        // A second start covers the cancel branch of the same dialog.
        DownloadJobsTest.startArchived();
        tapDownload("Tap to download");
        tapDownload("Storage full");
        answer(0); // Cancel Download
        waitForAppManager("Went back to the previous app");
        assertNull(AudibleDetailViewFactory.findTransfer(StandIn.ARCHIVED_ASIN));
    }

    @Test
    public void titleNotInTheCatalogYetWaitsWithTheSpinnerAndOpensWhenItAppears() throws Exception
    {
        // The launched ASIN is not in the catalog, so the header shows the library update with the
        // spinner running.
        StandIn.reset();
        StandIn.launch("?asin=B0LATE0001&title=The%20Late%20Tale");
        StandIn.waitFor("updating the library", () -> "Updating your library...".equals(StandIn.headerTitle())
                && StandIn.named("chrome.spinner").isVisible());

        // Inserts an entry for B0LATE0001 at the front of the catalog array, reusing the sample
        // audio as its download source; the waiting page then opens it under the launch title.
        StandIn.edit("catalog.json", text -> text.replaceFirst("\\[", "[{\"id\": \"B0LATE0001\", "
                + "\"cdeKey\": \"B0LATE0001\", \"cdeType\": \"AUDI\", \"isArchived\": true, "
                + "\"downloadSource\": \"cloud/B0SAMPLE02.aax\"},"));
        StandIn.waitFor("the title opened", () -> StandIn.button("Tap to download") != null
                && "The Late Tale".equals(StandIn.headerTitle()));
    }

    @Test
    public void unregisteredDeviceAsksToRegisterAndATitleOutsideTheLibraryCannotBeFound() throws Exception
    {
        // With the device unregistered, Register leads to the registration view, and Cancel on a
        // fresh launch leads to the library.
        System.setProperty("kindle.registered", "false");
        StandIn.reset();
        StandIn.launch(StandIn.samplePath());
        answer(1); // Register
        waitForAppManager("viewRequest=VIEW_REQUEST_ID_REGISTRATION");

        StandIn.reset();
        StandIn.launch(StandIn.samplePath());
        answer(0); // Cancel
        waitForAppManager("viewRequest=VIEW_REQUEST_ID_LIBRARY");

        System.clearProperty("kindle.registered");
        // reset returns the fresh home; renaming the sample's cdeKey leaves the launched title
        // outside the library.
        Path catalog = new File(StandIn.reset(), "catalog.json").toPath();
        Files.write(catalog, new String(Files.readAllBytes(catalog)).replace("\"cdeKey\": \"B0SAMPLE01\"", "\"cdeKey\": \"B0GONE\"").getBytes());
        StandIn.launch(StandIn.samplePath());
        StandIn.waitFor("cannot find", () -> StandIn.label(l -> l.getText() != null && l.getText().contains("Cannot find the title")) != null);
        answer(0);
        waitForAppManager("Went back to the previous app");
    }

    @Test
    public void cloudLockRefusesTheDownloadAndDisablesTheStoreEntry() throws Exception
    {
        // Both policies are set to "parental": the cloud lock refuses the download, and the store
        // lock disables the menu entry.
        System.setProperty("kindle.policy.isCloudDisabled", "parental");
        System.setProperty("kindle.policy.isKindleStoreDisabled", "parental");
        File home = DownloadJobsTest.startArchived();
        StandIn.click((AbstractButton) StandIn.named("chrome.menu"));
        StandIn.waitFor("the menu", () -> StandIn.find(JMenuItem.class, m -> "Shop Audible Store".equals(m.getText())) != null);
        assertFalse(StandIn.find(JMenuItem.class, m -> "Shop Audible Store".equals(m.getText())).isEnabled());

        SwingUtilities.invokeLater(StandIn.button("Tap to download")::doClick); // the dialog blocks the event thread
        StandIn.waitFor("Cloud Locked", () -> StandIn.label(l -> "Cloud Locked".equals(l.getText())) != null);
        answer(0);
        waitForAppManager("Went back to the previous app");
        assertNull(AudibleDetailViewFactory.findTransfer(StandIn.ARCHIVED_ASIN));
        // No file may be written: the downloads folder is either absent or empty.
        assertTrue(!new File(home, "downloads").exists() || new File(home, "downloads").list().length == 0);
    }
}

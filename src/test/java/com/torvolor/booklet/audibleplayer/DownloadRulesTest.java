/*
 * Checks how downloads of an archived title get their priority, what the cover shows for each
 * transfer status, how verifyCanPlay answers and which transfer
 * AudibleDetailViewFactory.findTransfer picks. Most tests begin with
 * DownloadJobsTest.startArchived and then work on the TransferService registered with Framework.
 * They steer that service with the standin.free.bytes and standin.wifi system properties, which
 * clearSettings removes after each test together with any queued transfers. The status test skips
 * the service: it builds Transfer and TransferStatus objects through their private constructors
 * and hands them straight to the view. The findTransfer test builds its own TransferService, so
 * only the transfers it enqueues are searched.
 */
package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.amazon.audible.sdk.util.AudibleCatalogUtils;
import com.amazon.kindle.audibleplayer.detail.AudibleDetailViewFactory;
import com.amazon.kindle.audibleplayer.gui.JImage;
import com.amazon.kindle.content.catalog.CatalogItem;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.control.behavior.TransferClientData;
import com.amazon.kindle.restricted.device.ApplicationRegistry;
import com.amazon.kindle.restricted.device.StandInDownloadHandler;
import com.amazon.kindle.restricted.net.transfer.ContentDownloadHandler;
import com.amazon.kindle.restricted.net.transfer.Transfer;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.net.transfer.TransferStatus;
import com.amazon.kindle.restricted.runtime.Framework;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;

/** The download rules: priority, the label's text per status, verifyCanPlay and findTransfer. */
public class DownloadRulesTest
{
    /**
     * The title whose transfer ours() looks up and whose client data the hand-built transfers
     * carry.
     */
    private static final String ASIN = StandIn.ARCHIVED_ASIN;

    @After
    public void clearSettings()
    {
        // Properties set by one test would otherwise carry over to every later test in the same
        // JVM.
        System.clearProperty("standin.free.bytes");
        System.clearProperty("standin.wifi");
        // the next launch replaces the service, but a waiting transfer of this one would still start once Wi-Fi is on
        // and its progressive-download events would open the file in the next test's booklet
        for (Object t : (transfers() == null) ? List.of() : transfers().getTransfers().values()) {
            transfers().cancelTransfer((Transfer) t);
        }
    }

    /**
     * The service current at the time of the call; a new launch registers a new one, so this is
     * not cached.
     */
    static TransferService transfers()
    {
        return (TransferService) Framework.getService(TransferService.class);
    }

    static Transfer ours()
    {
        return AudibleDetailViewFactory.findTransfer(ASIN);
    }

    /**
     * A bare catalog item for enqueuing: cdeKey ties the transfer to the asin and downloadSource
     * points at the sample file under the home's cloud folder.
     */
    static CatalogItem item(String asin)
    {
        CatalogItem item = new CatalogItem();
        item.setProperty("cdeKey", asin);
        item.setProperty("downloadSource", "cloud/B0SAMPLE02.aax");
        return item;
    }

    /**
     * The catalog's own entry for the test title, as opposed to the bare items built by item().
     */
    static CatalogItem archived()
    {
        return new AudibleCatalogUtils((CatalogService) Framework.getService(CatalogService.class)).findEntryByAsin(ASIN);
    }

    @Test
    public void aNewDownloadGoesOneBelowTheOthersLowestButNeverAboveTheHandlersPriority() throws Exception
    {
        // With no free bytes the service defers each transfer, so ours stays queued long enough to
        // read its priority and to be found by ours().
        System.setProperty("standin.free.bytes", "0"); // every transfer stays deferred
        DownloadJobsTest.startArchived();
        // Replaces the registry so the new download gets its handler, and with it the priority 4,
        // from here.
        Framework.registerService(ApplicationRegistry.class, new ApplicationRegistry() {
            @Override
            public ContentDownloadHandler getContentDownloadHandler(CatalogItem i)
            {
                return new StandInDownloadHandler("AUDI", 4);
            }
        });
        StandIn.click(StandIn.button("Tap to download"));
        StandIn.waitFor("a transfer", () -> ours() != null);
        assertEquals(4, ours().getPriority()); // no others: the handler's 4

        // Cancelling puts the cover back to a resume button, so the second click enqueues a fresh
        // transfer that sees the two others.
        transfers().cancelTransfer(ours());
        transfers().enqueue(item("B0OTHER05"), 5, TransferClientData.toJson("B0OTHER05", "AUDI"));
        transfers().enqueue(item("B0OTHER03"), 3, null);
        StandIn.waitFor("resume download", () -> StandIn.button("Resume download") != null);
        StandIn.click(StandIn.button("Resume download"));
        StandIn.waitFor("a transfer", () -> ours() != null);
        // The lowest other is 3, one below is 2, and 2 is not above the handler's 4, so 2 stays;
        // with no others in the first half, the handler's 4 was taken as it is.
        assertEquals(2, ours().getPriority()); // others at 5 and 3, handler 4
    }

    @Test
    public void anExistingTransferMovesOneBelowTheOthersLowest() throws Exception
    {
        System.setProperty("standin.wifi", "false"); // transfers wait for the network, the button stays
        DownloadJobsTest.startArchived();
        transfers().enqueue(item("B0OTHER05"), 5, null);
        transfers().enqueue(item("B0OTHER03"), 3, TransferClientData.toJson("B0OTHER03", "AUDI"));
        // Ours starts at 7, above both others, so the test can see it move rather than be placed.
        transfers().enqueue(archived(), 7, TransferClientData.toJson(ASIN, "AUDI"));
        StandIn.waitFor("Wi-Fi Required clicked", () -> { // found and clicked on the EDT, between status updates
            AbstractButton b = StandIn.button("Wi-Fi Required");
            if (b != null) {
                b.doClick();
            }
            return b != null;
        });
        // Lowest other 3 minus one gives 2; polled, because the move happens after the click
        // returns.
        StandIn.waitFor("priority 2", () -> ours().getPriority() == 2);
    }

    @Test
    public void downloadTextForEachStatusCode() throws Exception
    {
        // The expected progress texts use a dot for decimals, so the default locale is fixed
        // first.
        Locale.setDefault(Locale.ROOT);
        DownloadJobsTest.startArchived();
        PlayerView view = StandIn.find(PlayerView.class, v -> true);
        // Arguments are status code, content length, bytes done and defer reason; codes 1 and 2
        // both read QUEUED.
        assertEquals("QUEUED", shown(view, 1, 0, 0, 0));
        assertEquals("QUEUED", shown(view, 2, 0, 0, 0));
        // Code 6 with defer reason 1 replaces the label with a button.
        assertEquals("button Storage full", shown(view, 6, 0, 0, 1));
        // Codes 3 to 5 with no content length yet show the preparing text instead of a progress
        // figure.
        assertEquals("Preparing to download...", shown(view, 3, 0, 0, 0));
        assertEquals("Preparing to download...", shown(view, 4, 0, 0, 0));
        assertEquals("Preparing to download...", shown(view, 5, 0, 0, 0));
        // 52428800 bytes is 50 MiB and 13107200 is 12.5 MiB, shown as 12 with 25 percent.
        assertEquals("12/50MB (25%)", shown(view, 5, 52428800, 13107200, 0));
        // These sizes differ from the next line's by only 2 and 1 bytes, yet the expected text
        // drops the decimal, so the formatting depends on the exact byte counts.
        assertEquals("1/2MB (50%)", shown(view, 5, 2097154, 1048577, 0));
        assertEquals("1.0/2.0MB (50%)", shown(view, 5, 2097152, 1048576, 0));
        // 786432 bytes is 0.75 MiB and is expected to read 0.8.
        assertEquals("0.8/1.5MB (50%)", shown(view, 5, 1572864, 786432, 0));
        // Once bytes done equals the content length, the text changes even though the status code
        // stays 5.
        assertEquals("Downloaded", shown(view, 5, 1572864, 1572864, 0));
        // Codes outside those above fall back to the download button.
        for (int unknown : new int[] { 0, 7, 9, 1000 }) {
            assertEquals("button Tap to download", shown(view, unknown, 0, 0, 0));
        }
    }

    /** Sends the view a status for this title and reads what the cover then shows. */
    static String shown(PlayerView view, int code, long length, long done, int deferReason) throws Exception
    {
        // The constructor is not public, so it is opened through reflection; the client data names
        // the test asin so the view takes the status as its own.
        Constructor<Transfer> tc = Transfer.class.getDeclaredConstructor(String.class, CatalogItem.class, int.class,
                String.class, String.class, String.class, String.class);
        tc.setAccessible(true);
        Transfer t = tc.newInstance("t", null, 1, null, null, null, TransferClientData.toJson(ASIN, "AUDI"));
        // Each pair is a private field name and its value; the boxed Integer and Long are unboxed
        // by Field.set into the fields' primitive types.
        Object[][] values = { { "status", code }, { "contentLength", length }, { "bytesDownloaded", done },
                { "deferReason", deferReason } };
        for (Object[] v : values) {
            Field f = Transfer.class.getDeclaredField((String) v[0]);
            f.setAccessible(true);
            f.set(t, v[1]);
        }
        Constructor<TransferStatus> sc = TransferStatus.class.getDeclaredConstructor(Transfer.class);
        sc.setAccessible(true);
        // Called directly on the test thread, then StandIn.idle waits before the components are
        // read.
        view.onTransferStatusChanged(sc.newInstance(t));
        StandIn.idle();
        // Only components whose parent is a JImage count, which keeps other labels and buttons
        // out; the cover shows either a label or a button.
        JLabel label = StandIn.find(JLabel.class, l -> l.getParent() instanceof JImage);
        JButton button = StandIn.find(JButton.class, b -> b.getParent() instanceof JImage);
        return label != null ? label.getText() : "button " + button.getText();
    }

    @Test
    public void verifyCanPlayIsNotPlayableAtOnceNotPlayableAfterAFailedReadOrPlayable() throws Exception
    {
        System.setProperty("standin.free.bytes", "0");
        File home = DownloadJobsTest.startArchived();
        AudibleBooklet booklet = (AudibleBooklet) Framework.getForegroundBooklet();
        // The callbacks may run on another thread while the test reads the list, hence a
        // concurrent list.
        List<String> calls = new CopyOnWriteArrayList<>();
        Runnable no = () -> calls.add("not playable");
        Runnable yes = () -> calls.add("playable");

        // With free bytes at 0, nothing is enqueued for the title yet.
        booklet.verifyCanPlay(no, yes); // no transfer for the launch asin: answered before it returns
        assertEquals("[not playable]", calls.toString());

        // Priority 10 and the test asin's client data make this the transfer verifyCanPlay reads.
        Transfer t = transfers().enqueue(archived(), 10, TransferClientData.toJson(ASIN, "AUDI"));
        calls.clear();
        booklet.verifyCanPlay(no, yes); // the transfer's file is not there: the read fails
        StandIn.waitFor("an answer", () -> calls.size() == 1);
        assertEquals("[not playable]", calls.toString());

        // Copying the sample into the transfer's path makes the next read succeed.
        new File(t.getPath()).getParentFile().mkdirs();
        Files.copy(new File(home, "cloud/B0SAMPLE02.aax").toPath(), new File(t.getPath()).toPath());
        calls.clear();
        booklet.verifyCanPlay(no, yes);
        StandIn.waitFor("an answer", () -> calls.size() == 1);
        assertEquals("[playable]", calls.toString());
    }

    @Test
    public void findTransferTakesTheFirstAudiobookTransferOfTheAsin() throws Exception
    {
        // A fresh home and a service of its own, with free bytes 0 so the five transfers stay
        // queued in order.
        StandIn.newHome();
        TransferService service = new TransferService();
        service.setFreeBytes(0);
        // Skipped by findTransfer: no client data.
        service.enqueue(item(ASIN), 1, null);
        // Skipped: same asin but typed EBOK.
        service.enqueue(item(ASIN), 1, TransferClientData.toJson(ASIN, "EBOK"));
        Transfer other = service.enqueue(item("B0OTHER"), 1, TransferClientData.toJson("B0OTHER", "AUDI"));
        // Client data with only a cdeKey, no type, still counts, and it comes before the typed one
        // below.
        Transfer untyped = service.enqueue(item(ASIN), 1, "{\"cdeKey\":\"" + ASIN + "\"}");
        Transfer typed = service.enqueue(item(ASIN), 1, TransferClientData.toJson(ASIN, "AUDI"));

        // The first match in queue order wins; an asin with no transfer gives null.
        assertSame(untyped, AudibleDetailViewFactory.findTransfer(service, ASIN));
        assertSame(other, AudibleDetailViewFactory.findTransfer(service, "B0OTHER"));
        assertNull(AudibleDetailViewFactory.findTransfer(service, "B0NONE"));
        // With the untyped one gone, the next match is the AUDI-typed transfer.
        service.cancelTransfer(untyped);
        assertSame(typed, AudibleDetailViewFactory.findTransfer(service, ASIN));
    }
}

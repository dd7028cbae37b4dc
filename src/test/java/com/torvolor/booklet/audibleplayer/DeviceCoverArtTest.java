/*
 * Checks which image the cover view paints: the cover embedded in the title file, sync images tied
 * to playback positions, and, for a title with no file, the device thumbnail, a store download or
 * a grey placeholder. shown() paints the JImage into an offscreen image and samples one pixel, so
 * each expectation is a single RGB value. The store is simulated by a local HTTP server whose
 * address reaches the player through the store.base.url property.
 */
package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertEquals;

import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.kindle.audibleplayer.gui.JImage;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

public class DeviceCoverArtTest
{
    /**
     * RGB values the sampled pixel must match for the embedded cover and the two sync images.
     */
    private static final int COVER = 0x1e3c6e;
    private static final int SYNC_1 = 0xc87828; // from 0:30
    private static final int SYNC_2 = 0x3c9650; // from 6:00
    private static final int PLACEHOLDER = 0xdcdcdc; // the blank grey placeholder as drawn
    /**
     * Thumbnail file for the archived title, written by the last test and removed with its new
     * folders in reset().
     */
    private static final File THUMBNAIL = new File("/mnt/us/system/thumbnails/thumbnail_B0SAMPLE02_AUDI_portrait.jpg");

    @After
    public void reset() throws Exception
    {
        StandIn.closeAll();
        System.clearProperty("store.base.url");
        System.clearProperty("standin.wifi");
        // Walks up from the file and stops before /mnt itself.
        for (File f = THUMBNAIL; f.getPath().length() > "/mnt".length(); f = f.getParentFile()) {
            f.delete(); // the file, then each folder the test made (a folder with other files stays)
        }
    }

    /** The colour the cover view shows near its top-left corner (clear of the download panel), or -1 before an image. */
    private static int shown()
    {
        JImage view = StandIn.find(JImage.class, v -> true);
        try {
            // The private loading flag is read by reflection; while it is set, no image counts
            // yet.
            if (view == null || (Boolean) StandIn.field(view, "loading")) {
                return -1;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        BufferedImage shot = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = shot.createGraphics();
        view.paint(g);
        g.dispose();
        // Samples at one sixth of width and height, e.g. (100, 133) on a 600x800 view, and masks
        // off alpha so values compare with 24-bit constants.
        return shot.getRGB(view.getWidth() / 6, view.getHeight() / 6) & 0xffffff;
    }

    private static void waitForCover(String what, int rgb) throws Exception
    {
        StandIn.waitFor(what, () -> shown() == rgb);
    }

    private static byte[] png(Color c) throws Exception
    {
        // A 60x60 image of a single colour, so any sampled pixel gives that colour.
        BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 60, 60);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void syncImagesReplaceTheCoverWhilePlayingAndTheCoverReturnsBeforeTheFirst() throws Exception
    {
        StandIn.launchSample();
        waitForCover("the cover from the title file", COVER);
        AudibleAudioPlayer player = StandIn.booklet().getAudioPlayer();
        // Starting at 28500, 1.5 s before 0:30, lets playback cross into sync image 1's range.
        player.seek(28500, false, true, false);
        StandIn.click(StandIn.playButton());
        waitForCover("sync image 1 once 0:30 has passed", SYNC_1);
        // The backward-seek button is read from PlayerView's private field and must take playback
        // back before 0:30.
        StandIn.click((AbstractButton) StandIn.field(StandIn.find(PlayerView.class, v -> true), "seekBackwardButton"));
        waitForCover("the cover back before 0:30", COVER);
        // At 400000 both sync starts, 30000 and 360000, have passed, and the later image must win.
        player.seek(400000, false, true, false);
        waitForCover("of both images started, the later one", SYNC_2);

        StandIn.closeAll();
        // Replaces the annotations file with only a LOCAL_LPH at 60000, so the next start resumes
        // at 1:00 and must show sync image 1.
        StandIn.edit("annotations/" + StandIn.ASIN + ".properties",
            text -> "lph.LOCAL_LPH.position=60000\nlph.LOCAL_LPH.device=Kindle\nlph.LOCAL_LPH.created=1700000000000\n");
        StandIn.launch(StandIn.samplePath());
        waitForCover("sync image 1 on a start that resumes at 1:00", SYNC_1);
    }

    @Test
    public void titleWithoutAFileUsesTheThumbnailThenTheStoreThenThePlaceholder() throws Exception
    {
        List<String> asked = new CopyOnWriteArrayList<>();
        byte[] red = png(Color.RED);
        // Port 0 lets the system pick a free port; each request's query is recorded and answered
        // with the red PNG.
        HttpServer store = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        store.createContext("/download/image", x -> {
            asked.add(x.getRequestURI().getQuery());
            x.sendResponseHeaders(200, red.length);
            x.getResponseBody().write(red);
            x.close();
        });
        store.start();
        try {
            System.setProperty("store.base.url", "http://127.0.0.1:" + store.getAddress().getPort() + "/");
            StandIn.newHome();
            StandIn.launch("?asin=" + StandIn.ARCHIVED_ASIN);
            // 0xff0000 is Color.RED as drawn by png().
            waitForCover("the store's cover", 0xff0000);
            assertEquals("asin=B0SAMPLE02&image_size=500", asked.get(0));
            StandIn.closeAll();

            // With wifi off and no thumbnail yet, the view must fall back to the placeholder.
            System.setProperty("standin.wifi", "false");
            StandIn.launch("?asin=" + StandIn.ARCHIVED_ASIN);
            waitForCover("the placeholder", PLACEHOLDER);
            StandIn.closeAll();

            // Skips the rest of the test where the thumbnail folder cannot be created.
            Assume.assumeTrue("the device's thumbnail folder can be made", THUMBNAIL.getParentFile().isDirectory()
                || THUMBNAIL.getParentFile().mkdirs());
            java.nio.file.Files.write(THUMBNAIL.toPath(), png(Color.BLUE));
            int storeCalls = asked.size();
            StandIn.launch("?asin=" + StandIn.ARCHIVED_ASIN);
            waitForCover("the thumbnail", 0x0000ff);
            // The thumbnail must be used without another store request.
            assertEquals(storeCalls, asked.size());
        } finally {
            // Stops the server even when an assertion fails.
            store.stop(0);
        }
    }
}

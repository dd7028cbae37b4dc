package com.torvolor.booklet.audibleplayer;

import com.amazon.kindle.control.DCBooklet;
import com.amazon.kindle.restricted.runtime.Framework;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Helpers of the Device* tests. */
final class DeviceSupport
{
    private static PrintStream realErr;

    private DeviceSupport()
    {
    }

    /** From now until reset(), the log (standard error) is also kept in the returned buffer. */
    static ByteArrayOutputStream captureLog()
    {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        realErr = err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b)
            {
                log.write(b);
                err.write(b);
            }

            public void write(byte[] b, int off, int len)
            {
                log.write(b, off, len);
                err.write(b, off, len);
            }
        }, true));
        return log;
    }

    /** Stops the booklet in front and closes every window, so the next launch in this JVM starts clean. */
    static void reset() throws Exception
    {
        DCBooklet b = Framework.getForegroundBooklet();
        if (b != null) {
            b.stop();
        }
        if (realErr != null) {
            System.setErr(realErr);
            realErr = null;
        }
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    static final String EBOOK_ON_DEVICE =
        "\"location\": \"ebooks/B0EBOOK01.txt\", \"isArchived\": false, \"isDownloading\": false, \"downloadSource\": null";
    static final String EBOOK_ARCHIVED =
        "\"location\": null, \"isArchived\": true, \"isDownloading\": false, \"downloadSource\": \"ebooks/B0EBOOK01.txt\"";

    /** Like StandIn.launchSample, with one text of the sample catalog.json replaced first. */
    static AudibleBooklet launchSample(String catalogText, String replacement) throws Exception
    {
        Path catalog = StandIn.newHome().toPath().resolve("catalog.json");
        Files.writeString(catalog, Files.readString(catalog).replace(catalogText, replacement));
        StandIn.launch(StandIn.samplePath());
        StandIn.waitFor("the player screen", () -> StandIn.label(l -> "Chapter 1 of 3".equals(l.getText())) != null);
        return booklet();
    }

    static AudibleBooklet booklet()
    {
        return (AudibleBooklet) Framework.getForegroundBooklet();
    }

    /** A tap (short press) or a hold (a press of 700 ms) as the gesture recogniser sees it. */
    static void gesture(Component c, boolean hold) throws Exception
    {
        long t = System.currentTimeMillis();
        SwingUtilities.invokeAndWait(() -> {
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t + (hold ? 700 : 50), 0, 5, 5, 1, false,
                MouseEvent.BUTTON1));
        });
    }

    /** A private field of the object (for the player screen's buttons that have no name or text). */
    static Object field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static AbstractButton playButton() throws Exception
    {
        return (AbstractButton) field(StandIn.find(PlayerView.class, v -> true), "playPauseButton");
    }

    /** The app manager's label that replaces the booklet when it switches away, or null. */
    static String appManagerLabel()
    {
        Component c = StandIn.named("appmanager.label");
        return c == null ? null : ((javax.swing.JLabel) c).getText();
    }
}

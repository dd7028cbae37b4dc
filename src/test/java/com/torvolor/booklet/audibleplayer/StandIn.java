package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.fail;

import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.kindle.control.DCBooklet;
import com.amazon.kindle.restricted.runtime.Framework;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts the booklet the way the README's run command does, on a fresh copy of the sample
 * device folder, and finds and waits for what is on screen. Each test class runs in its own JVM.
 */
public final class StandIn
{
    public static final String TITLE = "The Sample Voyage";
    public static final String ASIN = "B0SAMPLE01";
    public static final String ARCHIVED_ASIN = "B0SAMPLE02";

    static final String EBOOK_ON_DEVICE =
        "\"location\": \"ebooks/B0EBOOK01.txt\", \"isArchived\": false, \"isDownloading\": false, \"downloadSource\": null";
    static final String EBOOK_ARCHIVED =
        "\"location\": null, \"isArchived\": true, \"isDownloading\": false, \"downloadSource\": \"ebooks/B0EBOOK01.txt\"";

    private static PrintStream realErr;

    private StandIn()
    {
    }

    /** Copies stubs/sample-device into a new temporary folder and makes it the stand-in's state folder. */
    public static File newHome() throws IOException
    {
        final Path source = new File("stubs/sample-device").toPath();
        final Path home = Files.createTempDirectory("standin");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = home.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        System.setProperty("standin.home", home.toString());
        return home.toFile();
    }

    /** The sample title's file in the state folder. */
    public static String samplePath()
    {
        return new File(System.getProperty("standin.home"), "audible/" + ASIN + ".aax").getPath();
    }

    /** Runs the launcher's main with the given location and returns the started booklet. */
    public static AudibleBooklet launch(String location) throws Exception
    {
        Framework.main(new String[] { location });
        idle();
        return (AudibleBooklet) Framework.getForegroundBooklet();
    }

    /** Starts the booklet on the sample title, on a fresh state folder, and waits for the player screen. */
    public static AudibleBooklet launchSample() throws Exception
    {
        newHome();
        return launchSampleHere();
    }

    /** Like launchSample(), with one text of the sample catalog.json replaced first. */
    public static AudibleBooklet launchSample(String catalogText, String replacement) throws Exception
    {
        newHome();
        edit("catalog.json", text -> text.replace(catalogText, replacement));
        return launchSampleHere();
    }

    private static AudibleBooklet launchSampleHere() throws Exception
    {
        AudibleBooklet booklet = launch(samplePath());
        waitFor("the player screen", () -> label(l -> l.getText() != null && l.getText().startsWith("Chapter 1 of")) != null);
        return booklet;
    }

    static AudibleBooklet booklet()
    {
        return (AudibleBooklet) Framework.getForegroundBooklet();
    }

    /** From now until closeAll(), the log (standard error) is also kept in the returned buffer. */
    static ByteArrayOutputStream captureLog()
    {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        realErr = realErr != null ? realErr : err;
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

    /** A private field of the object (for the player screen's buttons that have no name or text). */
    static Object field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static AbstractButton playButton() throws Exception
    {
        return (AbstractButton) field(find(PlayerView.class, v -> true), "playPauseButton");
    }

    /** The app manager's label that replaces the booklet when it switches away, or null. */
    static String appManagerLabel()
    {
        Component c = named("appmanager.label");
        return c == null ? null : ((JLabel) c).getText();
    }

    /** Lets the event queue run empty. */
    public static void idle() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Waits up to 15 s for the condition, checked on the event thread. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            final boolean[] ok = new boolean[1];
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ok[0] = Boolean.TRUE.equals(condition.call());
                } catch (Exception e) {
                    ok[0] = false;
                }
            });
            if (ok[0]) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** The first showing component of the type that matches, in any window, or null. */
    public static <T extends Component> T find(Class<T> type, Predicate<T> match)
    {
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                T found = find(w, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends Component> T find(Component c, Class<T> type, Predicate<T> match)
    {
        if (type.isInstance(c) && c.isShowing() && match.test(type.cast(c))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static JLabel label(Predicate<JLabel> match)
    {
        return find(JLabel.class, match);
    }

    /** The showing component with this name, or null. */
    public static Component named(String name)
    {
        return find(Component.class, c -> name.equals(c.getName()));
    }

    /** The showing button whose text starts with the prefix, or null. */
    public static AbstractButton button(String textPrefix)
    {
        return find(AbstractButton.class, b -> b.getText() != null && b.getText().startsWith(textPrefix));
    }

    /** Clicks the button on the event thread. */
    public static void click(AbstractButton b) throws Exception
    {
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** Text of the header's title label. */
    public static String headerTitle()
    {
        Component title = named("chrome.title");
        return title instanceof JLabel ? ((JLabel) title).getText() : null;
    }

    /**
     * Answers open confirmations with their first button, stops the foreground booklet, unloads the player and
     * closes every window, so that the next launch starts clean.
     */
    public static void closeAll() throws Exception
    {
        for (Component ok; (ok = named("confirmation.button.0")) != null; idle()) {
            click((AbstractButton) ok);
        }
        idle();
        SwingUtilities.invokeAndWait(() -> {
            DCBooklet booklet = Framework.getForegroundBooklet();
            if (booklet != null) {
                booklet.stop();
            }
            AudibleAudioPlayer.getInstance().reset(); // the player outlives the booklet, as on a device
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        idle();
        idle();
        if (realErr != null) {
            System.setErr(realErr);
            realErr = null;
        }
    }

    /** Cuts the sample title file so that only its first millis are buffered (a partly downloaded title). */
    public static void bufferSample(long millis) throws IOException
    {
        try (RandomAccessFile f = new RandomAccessFile(samplePath(), "rw")) {
            f.seek(8);
            byte[] header = new byte[f.readInt()];
            f.readFully(header);
            Properties p = new Properties();
            p.load(new ByteArrayInputStream(header));
            String[] audio = p.getProperty("audio").split(",");
            f.setLength(12 + header.length + Long.parseLong(audio[0])
                    + Long.parseLong(audio[1]) * millis / Long.parseLong(p.getProperty("duration")));
        }
    }

    /**
     * Changes a file of the state folder (made if missing) as another program on the device would: the new text
     * is written whole, then moved into place.
     */
    public static void edit(String name, UnaryOperator<String> change) throws IOException
    {
        Path file = new File(System.getProperty("standin.home"), name).toPath();
        Path tmp = file.resolveSibling(file.getFileName() + ".new");
        Files.createDirectories(file.getParent());
        String text = Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        Files.write(tmp, change.apply(text).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Ends an earlier launch in this JVM (see closeAll) and makes a fresh state folder. */
    public static File reset() throws Exception
    {
        closeAll();
        return newHome();
    }

    /** Clicks the button later on the event thread, for buttons whose action blocks in a dialog. */
    public static void press(AbstractButton b)
    {
        SwingUtilities.invokeLater(b::doClick);
    }

    /** A mouse click at (x, y) of the component, as the gesture listener of a row or tooltip gets it. */
    public static void tap(Component c, int x, int y)
    {
        tap(c, x, y, false);
    }

    /** A tap, or with hold a press of 700 ms, at (x, y) of the component, as the gesture recogniser sees it. */
    public static void tap(Component c, int x, int y, boolean hold)
    {
        SwingUtilities.invokeLater(() -> {
            long now = System.currentTimeMillis();
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now + (hold ? 700 : 0), 0, x, y, 1, false,
                    MouseEvent.BUTTON1));
        });
    }

    /** Opens the header Menu and returns its item with this test id once it shows. */
    public static AbstractButton menuItem(String testId) throws Exception
    {
        click((AbstractButton) named("chrome.menu"));
        waitFor("menu item " + testId, () -> named(testId) != null);
        return (AbstractButton) named(testId);
    }
}

// Stand-in for the e-reader's framework: service registry, plain app manager and the launcher of one booklet.
package com.amazon.kindle.restricted.runtime;

import com.amazon.agui.swing.KindleFrameFactory;
import com.amazon.audible.platform.sdk.hushpuppy.services.cm.CompanionMappingService;
import com.amazon.audible.sdk.activation.AudibleActivationService;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.audible.sdk.player.AudibleAudioPlayer;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.net.URIUtility;
import com.amazon.kindle.booklet.BookletContext;
import com.amazon.kindle.booklet.History;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.control.DCBooklet;
import com.amazon.kindle.device.BTService;
import com.amazon.kindle.media.volume.VolumeControlService;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.restricted.device.ApplicationRegistry;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.screenReader.ScreenReaderService;
import com.amazon.kindle.storage.StorageManagerService;
import com.amazon.kindle.util.lipc.LipcService;
import com.amazon.kindle.webservices.registration.AmazonRegistrationService;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class Framework
{
    private static final Log LOG = Log.getLogger(Framework.class.getName());

    public static final String APP_MANAGER = "com.torvolor.appmgrd";
    public static final String HOME_APP = "com.torvolor.booklet.home";
    public static final String STORE_APP = "com.torvolor.booklet.store";
    public static final String READER_APP = "com.torvolor.booklet.reader";
    private static final String DEFAULT_BOOKLET = "com.torvolor.booklet.audibleplayer.AudibleBooklet";
    private static final String DEFAULT_APP = "com.torvolor.booklet.audibleplayer";
    private static final List<String> KNOWN_APPS = Arrays.asList(HOME_APP, STORE_APP, READER_APP, DEFAULT_APP);

    private static final Map<Class, Object> services = new HashMap<Class, Object>();
    private static DCBooklet foregroundBooklet;
    private static JFrame foregroundFrame;

    public static Object getService(Class c)
    {
        synchronized (services) {
            return services.get(c);
        }
    }

    public static void registerService(Class c, Object impl)
    {
        synchronized (services) {
            services.put(c, impl);
        }
    }

    /** One new instance of each framework service plus the audio SDK singletons. */
    public static void registerDefaultServices()
    {
        registerService(History.class, new History());
        registerService(CatalogService.class, new CatalogService());
        registerService(TransferService.class, new TransferService());
        registerService(ApplicationRegistry.class, new ApplicationRegistry());
        registerService(Wireless.class, new Wireless());
        registerService(BTService.class, new BTService());
        registerService(VolumeControlService.class, new VolumeControlService());
        registerService(ScreenReaderService.class, new ScreenReaderService());
        registerService(StorageManagerService.class, new StorageManagerService());
        registerService(AmazonRegistrationService.class, new AmazonRegistrationService());
        registerService(AudibleAudioPlayer.class, AudibleAudioPlayer.getInstance());
        registerService(AudibleNotificationService.class, AudibleNotificationService.getInstance());
        registerService(AudibleActivationService.class, AudibleActivationService.getInstance());
        registerService(CompanionMappingService.class, CompanionMappingService.getInstance());
    }

    // ---- app manager ----

    /** Leaves the booklet for another app: one log line and one label; an unknown app fires appFailedInGo. */
    public static void switchToApp(String appId, String query)
    {
        String target = appId + (query != null && !query.isEmpty() ? "?" + query : "");
        LOG.info("app manager: switch to " + target);
        if (!KNOWN_APPS.contains(appId)) {
            fireAppFailed("unknown app " + appId);
            return;
        }
        leaveBooklet("Switched to " + target);
    }

    /** An app:// location switches app; a file path or file: URI opens the reader (appFailedInGo if missing). */
    public static void openLocation(String uriOrPath)
    {
        if (uriOrPath.startsWith("app://")) {
            try {
                URI uri = new URI(uriOrPath);
                switchToApp(uri.getAuthority(), uri.getQuery());
            } catch (URISyntaxException e) {
                LOG.info("app manager: open " + uriOrPath);
                fireAppFailed("bad location " + uriOrPath);
            }
            return;
        }
        String path = null;
        try {
            path = new URI(uriOrPath).getPath();
        } catch (URISyntaxException e) {
            // A plain path with characters that are illegal in a URI
        }
        if (path == null) {
            int queryStart = uriOrPath.indexOf('?');
            path = queryStart >= 0 ? uriOrPath.substring(0, queryStart) : uriOrPath;
        }
        LOG.info("app manager: open " + path + " in " + READER_APP);
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(System.getProperty("standin.home", "standin-data"), path);
        }
        if (!file.isFile()) {
            fireAppFailed("no file " + file);
            return;
        }
        leaveBooklet("Switched to " + READER_APP + "?" + file.getPath());
    }

    /** Backs out of the booklet: one log line and one label. */
    public static void navigateBack()
    {
        LOG.info("app manager: navigate back");
        leaveBooklet("Went back to the previous app");
    }

    // ---- stand-in only ----

    /** Set by DCBooklet.start, cleared by DCBooklet.stop. */
    public static synchronized void setForegroundBooklet(DCBooklet booklet)
    {
        foregroundBooklet = booklet;
        if (booklet != null && booklet.getBookletContext() != null) {
            foregroundFrame = booklet.getBookletContext().getFrame();
        }
    }

    public static synchronized DCBooklet getForegroundBooklet()
    {
        return foregroundBooklet;
    }

    /** The frame of the last started booklet, or null. */
    public static synchronized JFrame getForegroundFrame()
    {
        return foregroundFrame;
    }

    /** Stops the foreground booklet on the EDT and puts the label into the device frame. */
    private static void leaveBooklet(final String text)
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                DCBooklet booklet = getForegroundBooklet();
                if (booklet != null) {
                    booklet.stop();
                }
                JPanel holder = KindleFrameFactory.getViewHolder(getForegroundFrame());
                if (holder != null) {
                    JLabel label = new JLabel(text, SwingConstants.CENTER);
                    label.setName("appmanager.label");
                    holder.removeAll();
                    holder.add(label, BorderLayout.CENTER);
                    holder.revalidate();
                    holder.repaint();
                }
            }
        });
    }

    private static void fireAppFailed(String reason)
    {
        LOG.warning("app manager: appFailedInGo: " + reason);
        try {
            LipcService.getInstance().getDefaultSource().getTarget(APP_MANAGER).fireEvent("appFailedInGo");
        } catch (Exception e) {
            LOG.error("cannot fire appFailedInGo", e);
        }
    }

    // ---- launcher ----

    /**
     * Usage: [--booklet class] [--uri] uri. The uri is a full app:// URI, a file path with an optional query,
     * or a query only ("?asin=..&title=..").
     */
    public static void main(String[] args) throws Exception
    {
        String bookletClass = DEFAULT_BOOKLET;
        String location = "";
        for (int i = 0; i < args.length; i++) {
            if ("--booklet".equals(args[i]) && i + 1 < args.length) {
                bookletClass = args[++i];
            } else if ("--uri".equals(args[i]) && i + 1 < args.length) {
                location = args[++i];
            } else {
                location = args[i];
            }
        }
        final URI uri = toBookletUri(location);
        final String appName = uri.getAuthority();
        final Class<?> cls = Class.forName(bookletClass);
        LOG.info("launch " + bookletClass + " with " + uri);

        registerDefaultServices();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run()
            {
                try {
                    JFrame frame = KindleFrameFactory.createDeviceFrame(appName);
                    frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                    final DCBooklet booklet = (DCBooklet) cls.getDeclaredConstructor().newInstance();
                    frame.addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent e)
                        {
                            if (getForegroundBooklet() == booklet) {
                                booklet.stop();
                            }
                            booklet.destroy();
                        }
                    });
                    booklet.create(new BookletContext(appName, frame));
                    booklet.start(uri);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private static URI toBookletUri(String location) throws URISyntaxException
    {
        if (location.startsWith("app://")) {
            return URIUtility.parseURI(location);
        }
        int q = location.indexOf('?');
        String path = q >= 0 ? location.substring(0, q) : location;
        String query = q >= 0 ? location.substring(q + 1) : null;
        if (!path.isEmpty()) {
            path = new File(path).getAbsolutePath();
        }
        return URIUtility.parseURI(new URI("app", DEFAULT_APP, path.isEmpty() ? null : path, null, null)
                + (query != null ? "?" + query : "")); // the query as given, still encoded
    }
}

// Stand-in for the e-reader's framework dialog base: an undecorated Swing dialog placed on the device screen.
package com.amazon.agui.swing;

import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.util.KindleResourceBundle2;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Root panel = optional title bar (title label and close button, hidden by default) above a JPanel
 * content pane. Modality "modal" blocks in postDialog; "dismissible" closes on a mouse press
 * outside the dialog; "modeless" is plain. Every call may come from any thread.
 */
public class KDialog extends JDialog {
    private static final Log LOG = Log.getLogger(KDialog.class.getName());
    static final String UTIL_RESOURCES = "com.amazon.kindle.control.resources.UtilResources";

    /** Screen margin. */
    protected static final int APP_INSET = KindleResourceBundle2.pixVal(6);

    /** Dialogs created and not yet closed, for closeAppDialogs. */
    private static final List<KDialog> OPEN = new ArrayList<>();

    private final JPanel root = new JPanel(new BorderLayout());
    private final JPanel titleBar = new JPanel(new BorderLayout());
    private final JLabel titleLabel = new JLabel();
    private final JButton closeButton = new JButton();
    private final JPanel content = new JPanel(new BorderLayout());

    private String appName;
    private String modality = "modal";
    private boolean systemDialog;
    private Rectangle bounds;
    private boolean positionSet;
    private volatile boolean closed;
    private AWTEventListener outsideClickListener;

    public KDialog() {
        this(null);
    }

    protected KDialog(String appName) {
        super(findOwner(appName));
        this.appName = appName;
        setUndecorated(true);
        setModalityType(ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        closeButton.setText(ResourceBundle.getBundle(UTIL_RESOURCES).getString("close.button.label"));
        closeButton.setName("kdialog.close");
        closeButton.addActionListener(e -> closeDialog());
        titleLabel.setBorder(BorderFactory.createEmptyBorder(0, APP_INSET, 0, APP_INSET));
        titleBar.add(titleLabel, BorderLayout.CENTER);
        titleBar.add(closeButton, BorderLayout.EAST);
        titleBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, KindleColor.BLACK));
        titleBar.setVisible(false);
        root.add(titleBar, BorderLayout.NORTH);
        root.add(content, BorderLayout.CENTER);
        root.setBorder(BorderFactory.createLineBorder(KindleColor.BLACK, 1));
        super.setContentPane(root);
        synchronized (OPEN) {
            OPEN.add(this);
        }
    }

    private static Frame findOwner(String appName) {
        JFrame f = appName != null ? KindleFrameFactory.getFrame(appName) : null;
        if (f != null) {
            return f;
        }
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof JFrame && frame.isShowing()) {
                return frame;
            }
        }
        return null;
    }

    /** Stand-in only: closes every open non-system dialog of the app (used when a booklet stops). */
    public static void closeAppDialogs(String appName) {
        List<KDialog> toClose = new ArrayList<>();
        synchronized (OPEN) {
            for (KDialog d : OPEN) {
                if (!d.systemDialog && Objects.equals(d.appName, appName)) {
                    toClose.add(d);
                }
            }
        }
        for (KDialog d : toClose) {
            d.closeDialog();
        }
    }

    public void setAppId(String appName) {
        this.appName = appName;
    }

    /** "modal", "dismissible" or "modeless". */
    public void setModality(String m) {
        modality = m;
        setModalityType("modal".equals(m) ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
    }

    @Override
    public void setTitle(String t) {
        super.setTitle(t);
        titleLabel.setText(t);
    }

    public void setTitleBarEnabled(boolean on) {
        titleBar.setVisible(on);
    }

    public JButton getCloseButton() {
        return closeButton;
    }

    /** System dialogs stay on top and survive the booklet's stop. */
    public void setSystemDialog(boolean system) {
        systemDialog = system;
        setAlwaysOnTop(system);
    }

    /** Border of the dialog's root panel. */
    public void setBorder(Border b) {
        root.setBorder(b);
    }

    @Override
    public Container getContentPane() {
        return content != null ? content : super.getContentPane();
    }

    /** Applied to the content pane when the dialog is posted. */
    protected Border getDefaultContentPaneBorder() {
        return BorderFactory.createEmptyBorder(KindleResourceBundle2.pixVal(8), KindleResourceBundle2.pixVal(8),
                KindleResourceBundle2.pixVal(8), KindleResourceBundle2.pixVal(8));
    }

    /**
     * The explicit bounds if set; otherwise the screen width less the margins (or the packed width
     * if larger) and the preferred height, centred.
     */
    public Rectangle getDialogBounds() {
        if (bounds != null && positionSet) {
            return new Rectangle(bounds);
        }
        Dimension screen = screenSize();
        Dimension size;
        if (bounds != null) {
            size = bounds.getSize();
        } else {
            Dimension pref = getPreferredSize();
            size = new Dimension(Math.max(screen.width - 2 * APP_INSET, pref.width),
                    Math.min(pref.height, screen.height - 2 * APP_INSET));
        }
        int y = size.height <= screen.height - 2 * APP_INSET ? (screen.height - size.height) / 2 : APP_INSET;
        return new Rectangle((screen.width - size.width) / 2, y, size.width, size.height);
    }

    /** Explicit position and size. */
    public void setDialogBounds(Rectangle r) {
        bounds = new Rectangle(r);
        positionSet = true;
        applyBoundsIfShowing();
    }

    /** Explicit size; the position comes from calculateXPosition/calculateYPosition. */
    public void setDialogBounds(Dimension d) {
        bounds = new Rectangle(0, 0, d.width, d.height);
        positionSet = false;
        applyBoundsIfShowing();
    }

    private void applyBoundsIfShowing() {
        if (isShowing()) {
            SwingUtilities.invokeLater(this::place);
        }
    }

    /** Screen x of the dialog: the explicit x, else centred. */
    protected int calculateXPosition(Component dialog, Rectangle desired, int realScreenWidth) {
        return positionSet ? desired.x : (realScreenWidth - desired.width) / 2;
    }

    /** Screen y of the dialog: the explicit y, else centred. */
    protected int calculateYPosition(Component dialog, Rectangle desired, int realScreenHeight) {
        return positionSet ? desired.y : Math.max(0, (realScreenHeight - desired.height) / 2);
    }

    /** Size of the device screen: the owner frame, or the default device resolution. */
    Dimension screenSize() {
        Window owner = getOwner();
        if (owner instanceof JFrame && owner.getWidth() > 0) {
            return owner.getSize();
        }
        return new Dimension(KindleResourceBundle2.pixVal(257.28f), KindleResourceBundle2.pixVal(347.52f));
    }

    private void place() {
        Dimension screen = screenSize();
        Rectangle r = getDialogBounds();
        r.width = Math.min(r.width, screen.width);
        r.height = Math.min(r.height, screen.height);
        // The device keeps a dialog inside its screen.
        r.x = Math.max(0, Math.min(calculateXPosition(this, r, screen.width), screen.width - r.width));
        r.y = Math.max(0, Math.min(calculateYPosition(this, r, screen.height), screen.height - r.height));
        setBounds(r);
        validate();
    }

    /** Shows the dialog. Returns at once unless the modality is "modal"; then it returns once closed. */
    public void postDialog() {
        if (!SwingUtilities.isEventDispatchThread()) {
            if ("modal".equals(modality)) {
                runAndWait(this::postDialog);
            } else {
                SwingUtilities.invokeLater(this::postDialog);
            }
            return;
        }
        if (closed) {
            return;
        }
        content.setBorder(getDefaultContentPaneBorder());
        place();
        if ("dismissible".equals(modality) && outsideClickListener == null) {
            outsideClickListener = this::closeOnOutsideClick;
            Toolkit.getDefaultToolkit().addAWTEventListener(outsideClickListener, AWTEvent.MOUSE_EVENT_MASK);
        }
        setVisible(true);
    }

    private void closeOnOutsideClick(AWTEvent e) {
        if (e.getID() != MouseEvent.MOUSE_PRESSED || !(e.getSource() instanceof Component)) {
            return;
        }
        Component c = (Component) e.getSource();
        Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
        for (; w != null; w = w.getOwner()) {
            if (w == this) {
                return;
            }
        }
        closeDialog();
    }

    /** Hides and disposes the dialog, waking a caller blocked on it. Idempotent. */
    public void closeDialog() {
        closed = true;
        synchronized (OPEN) {
            OPEN.remove(this);
        }
        if (SwingUtilities.isEventDispatchThread()) {
            dismiss();
        } else {
            SwingUtilities.invokeLater(this::dismiss);
        }
    }

    private void dismiss() {
        if (outsideClickListener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(outsideClickListener);
            outsideClickListener = null;
        }
        setVisible(false);
        dispose();
    }

    /** Runs r on the event thread and waits for it to finish. */
    public static void runAndWait(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            LOG.exception("dialog", e.getCause());
        }
    }
}

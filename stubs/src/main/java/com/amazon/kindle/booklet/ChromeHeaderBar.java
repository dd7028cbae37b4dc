// Stand-in for the e-reader's framework: the device header bar with Back, title, spinner, search field and Menu.
package com.amazon.kindle.booklet;

import com.amazon.kindle.control.DCBooklet;
import com.amazon.kindle.control.DisplayController;
import com.amazon.kindle.restricted.runtime.Framework;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ChromeHeaderBar extends JPanel
{
    private static final String[] SPINNER_FRAMES = {"|", "/", "-", "\\"};

    private final JLabel title = new JLabel();
    private final JLabel spinner = new JLabel();
    private final JTextField searchField = new JTextField(8);
    private final JButton menuButton = new JButton("Menu");
    private DCBooklet booklet;
    private String spinnerOwner;
    private boolean spinnerRunning;
    private Timer spinnerAnimation;
    private Timer spinnerTimeout;
    private int spinnerFrame;

    public ChromeHeaderBar()
    {
        super(new BorderLayout());
        JButton back = new JButton("Back");
        back.setName("chrome.back");
        back.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                pressBack();
            }
        });
        title.setName("chrome.title");
        spinner.setName("chrome.spinner");
        spinner.setVisible(false);
        searchField.setName("chrome.search");
        menuButton.setName("chrome.menu");
        menuButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                showMenu();
            }
        });
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        right.add(spinner);
        right.add(searchField);
        right.add(menuButton);
        add(back, BorderLayout.WEST);
        add(title, BorderLayout.CENTER);
        add(right, BorderLayout.EAST);
    }

    /** Shows a busy label until stopSpinner or the timeout; another owner's running spinner is an error. */
    public synchronized void startSpinner(String ownerId, int timeoutMillis, int flags) throws ChromeException
    {
        if (spinnerRunning && !spinnerOwner.equals(ownerId)) {
            throw new ChromeException("spinner is owned by " + spinnerOwner);
        }
        spinnerOwner = ownerId;
        spinnerRunning = true;
        onEdt(new Runnable() {
            public void run()
            {
                stopTimers();
                spinnerAnimation = new Timer(150, new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        spinnerFrame = (spinnerFrame + 1) % SPINNER_FRAMES.length;
                        spinner.setText(SPINNER_FRAMES[spinnerFrame]);
                    }
                });
                spinnerTimeout = new Timer(timeoutMillis, new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Only hides it: the owner may still stop it.
                        synchronized (ChromeHeaderBar.this) {
                            spinnerRunning = false;
                        }
                        stopTimers();
                    }
                });
                spinnerTimeout.setRepeats(false);
                spinner.setText(SPINNER_FRAMES[0]);
                spinner.setVisible(true);
                spinnerAnimation.start();
                spinnerTimeout.start();
            }
        });
    }

    /** Stops that owner's spinner; throws if the spinner is not that owner's. */
    public synchronized void stopSpinner(String ownerId) throws ChromeException
    {
        if (spinnerOwner == null || !spinnerOwner.equals(ownerId)) {
            throw new ChromeException("no spinner running for " + ownerId);
        }
        spinnerOwner = null;
        spinnerRunning = false;
        onEdt(new Runnable() {
            public void run()
            {
                stopTimers();
            }
        });
    }

    // ---- stand-in only ----

    /** Sets the title label; null clears it. */
    public void setTitle(final String text)
    {
        onEdt(new Runnable() {
            public void run()
            {
                title.setText(text != null ? text : "");
            }
        });
    }

    public void setSearchBarVisible(final boolean visible)
    {
        onEdt(new Runnable() {
            public void run()
            {
                searchField.setVisible(visible);
                revalidate();
            }
        });
    }

    /** The booklet whose current controller fills the Menu and gets Back. */
    public synchronized void setBooklet(DCBooklet booklet)
    {
        this.booklet = booklet;
    }

    public synchronized DCBooklet getBooklet()
    {
        return booklet;
    }

    public void pressBack()
    {
        DCBooklet b = getBooklet();
        if (b != null) {
            b.goBack();
        } else {
            Framework.navigateBack();
        }
    }

    private void showMenu()
    {
        JPopupMenu menu = new JPopupMenu();
        DCBooklet b = getBooklet();
        DisplayController current = b != null ? b.getCurrentDisplayController() : null;
        if (current != null) {
            List<Action> primary = current.getPrimaryActions();
            List<Action> secondary = current.getSecondaryActions();
            addItems(menu, primary);
            if (!primary.isEmpty() && !secondary.isEmpty()) {
                menu.addSeparator();
            }
            addItems(menu, secondary);
        }
        menu.show(menuButton, menuButton.getWidth() - menu.getPreferredSize().width, menuButton.getHeight());
    }

    private static void addItems(JPopupMenu menu, List<Action> actions)
    {
        for (Action a : actions) {
            JMenuItem item = new JMenuItem(a);
            Object testId = a.getValue("lab126TestID");
            if (testId != null) {
                item.setName(testId.toString());
            }
            menu.add(item);
        }
    }

    private void stopTimers()
    {
        if (spinnerAnimation != null) {
            spinnerAnimation.stop();
            spinnerAnimation = null;
        }
        if (spinnerTimeout != null) {
            spinnerTimeout.stop();
            spinnerTimeout = null;
        }
        spinner.setVisible(false);
    }

    private static void onEdt(Runnable r)
    {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}

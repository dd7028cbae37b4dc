// Stand-in for the e-reader framework's Bluetooth service: one simulated audio device, set by property or file.
package com.amazon.kindle.device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.restricted.runtime.FileWatcher;
import com.amazon.kindle.restricted.runtime.Framework;

/**
 * The radio starts as system property {@code standin.bt.on} (default true); the connected device is
 * {@code standin.bt.device} (default "Stand-in Speaker", empty = none connected). When
 * {@code <standin.home>/device.properties} changes, the keys given there switch the radio, then connect that
 * device or (empty) disconnect.
 */
public class BTService {

    private static final Log LOG = Log.getLogger(BTService.class.getName());
    private static final String DEFAULT_DEVICE = "Stand-in Speaker";
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final List<BluetoothListener> listeners = new CopyOnWriteArrayList<BluetoothListener>();
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "bluetooth-notifier");
        t.setDaemon(true);
        return t;
    });
    private volatile String deviceName;
    private volatile boolean on;
    private volatile BluetoothConnection connection;

    public BTService() {
        on = Boolean.parseBoolean(System.getProperty("standin.bt.on", "true"));
        String device = System.getProperty("standin.bt.device", DEFAULT_DEVICE);
        deviceName = device.isEmpty() ? DEFAULT_DEVICE : device;
        if (on && !device.isEmpty()) {
            connection = new BluetoothConnection(ADDRESS, device);
        }
        FileWatcher.watchDevice(() -> Framework.getService(BTService.class) == this, p -> {
            String radio = p.getProperty("standin.bt.on");
            String name = p.getProperty("standin.bt.device");
            if (radio != null && Boolean.parseBoolean(radio) != on) {
                setBluetoothOn(!on);
            }
            if (name != null && name.isEmpty() && connection != null) {
                disconnect();
            } else if (name != null && !name.isEmpty()) {
                deviceName = name;
                if (connection == null || !name.equals(connection.getDeviceName())) {
                    connect(name);
                }
            }
        });
    }

    public boolean isBluetoothOn() {
        return on;
    }

    /** The connected device, or null. */
    public BluetoothConnection getActiveConnection() {
        return connection;
    }

    /** Connects the simulated device if none is connected; throws if the radio is off. */
    public void ensureConnection(int promptType)
            throws CommunicationException, BluetoothSwitchOffException, NoConnectionException {
        LOG.info("ensureConnection(" + promptType + ")");
        if (connection != null) {
            return;
        }
        if (!on) {
            throw new BluetoothSwitchOffException("Bluetooth is off");
        }
        connect(deviceName);
    }

    public void playHapticEffect(int effect)
            throws CommunicationException, BluetoothSwitchOffException, NoConnectionException {
        if (!on) {
            throw new BluetoothSwitchOffException("Bluetooth is off");
        }
        LOG.info("haptic effect " + effect);
    }

    public void addBluetoothListener(BluetoothListener l) {
        listeners.add(l);
    }

    public void removeBluetoothListener(BluetoothListener l) {
        listeners.remove(l);
    }

    /** Switches the radio (fires IDLE or OFF); off also drops the connection. */
    private void setBluetoothOn(boolean radioOn) {
        on = radioOn;
        if (!radioOn) {
            connection = null;
        }
        fire(radioOn ? BluetoothListener.BluetoothState.IDLE : BluetoothListener.BluetoothState.OFF);
    }

    /** Connects the named device (fires CONNECTING, CONNECTED); ignored with the radio off. */
    private void connect(String name) {
        if (!on) {
            return;
        }
        fire(BluetoothListener.BluetoothState.CONNECTING);
        connection = new BluetoothConnection(ADDRESS, name);
        fire(BluetoothListener.BluetoothState.CONNECTED);
    }

    /** Drops the connection (fires DISCONNECTED). */
    private void disconnect() {
        connection = null;
        fire(BluetoothListener.BluetoothState.DISCONNECTED);
    }

    private void fire(final BluetoothListener.BluetoothState state) {
        LOG.info("bluetooth: " + state + ", device " + (connection == null ? "none" : connection.getDeviceName()));
        notifier.execute(() -> {
            for (BluetoothListener l : listeners) {
                try {
                    l.onStateChange(state);
                } catch (RuntimeException e) {
                    LOG.error("bluetooth listener failed", e);
                }
            }
        });
    }
}

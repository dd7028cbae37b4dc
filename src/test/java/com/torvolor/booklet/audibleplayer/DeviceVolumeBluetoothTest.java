/*
 * Checks the volume dialog against VolumeControlService and the Bluetooth button against
 * BTService. Device changes are made by appending lines to device.properties, and connection
 * requests are checked in the captured log as ensureConnection(n). The volume test taps the
 * dialog's plus and minus buttons, and after each tap settles waits for the slider and the service
 * to agree and then stay put. The Bluetooth test walks the button through off, no device,
 * connected, and lost then reconnected, checking whether Volume is enabled at each step. reset
 * closes everything after each test.
 */
package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.kindle.audibleplayer.dialogs.VolumeDialog;
import com.amazon.kindle.device.BTService;
import com.amazon.kindle.media.volume.VolumeControlService;
import com.amazon.kindle.restricted.runtime.Framework;

import java.awt.Component;
import java.io.ByteArrayOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class DeviceVolumeBluetoothTest
{
    @After
    public void reset() throws Exception
    {
        StandIn.closeAll();
    }

    @Test
    public void volumeDialogFollowsAndSetsTheVolumeService() throws Exception
    {
        StandIn.launchSample();
        VolumeControlService service = (VolumeControlService) Framework.getService(VolumeControlService.class);
        AbstractButton volume = StandIn.button("Volume");
        assertTrue(volume.isEnabled());
        // The click is queued on the event thread, and the dialog is then found by polling.
        SwingUtilities.invokeLater(volume::doClick);
        StandIn.waitFor("the volume dialog", () -> StandIn.find(VolumeDialog.class, d -> true) != null);
        // Only a slider whose window is a VolumeDialog matches, so no other JSlider on screen is
        // picked.
        JSlider slider = StandIn.find(JSlider.class, s -> SwingUtilities.getWindowAncestor(s) instanceof VolumeDialog);
        assertEquals(service.getCurrentVolume(), slider.getValue());
        int start = slider.getValue();

        Component plus = StandIn.named("maxButton");
        Component minus = StandIn.named("minButton");
        // each change echoes back from the service; a person's next tap comes after the echo, so the test waits too
        StandIn.tap(plus, 5, 5, false);
        settles(slider, service, start + 1);
        StandIn.tap(plus, 5, 5, true);
        settles(slider, service, slider.getMaximum());
        // A further step at the maximum must leave it there, with no overshoot in the slider or
        // the service.
        StandIn.tap(plus, 5, 5, false);
        settles(slider, service, slider.getMaximum());
        VolumeDialog dialog = StandIn.find(VolumeDialog.class, d -> true);
        // The accessibility label spells out level and maximum; here the slider's maximum is 15.
        assertEquals("Volume 15 of 15", dialog.getAccessibilityWidgetInfo("volumeSlider").getAccessDataTable().get("aria-label"));
        StandIn.tap(minus, 5, 5, true);
        settles(slider, service, slider.getMinimum());
        StandIn.tap(minus, 5, 5, false);
        settles(slider, service, slider.getMinimum());

        // Setting the service directly checks the other direction: the slider follows the service.
        service.setCurrentVolume(5);
        StandIn.waitFor("the slider to follow the service", () -> slider.getValue() == 5);
        service.setCurrentVolume(0); // below the slider's range, as another program may set it
        // The pause and idle give the dialog time to react; its reaction must not push the
        // slider's clamped value back into the service.
        Thread.sleep(200);
        StandIn.idle();
        assertEquals("the service keeps the level it was given", 0, service.getCurrentVolume());
    }

    /** Appends a line to device.properties, as another program on the device would. */
    private static void device(String line) throws Exception
    {
        // Appends and keeps the earlier lines, so each call adds one setting on top of the others.
        StandIn.edit("device.properties", text -> text + line + "\n");
    }

    private static void settles(JSlider slider, VolumeControlService service, int volume) throws Exception
    {
        // Both must match, because a tap goes from the slider to the service and then echoes back.
        StandIn.waitFor("volume " + volume, () -> slider.getValue() == volume && service.getCurrentVolume() == volume);
        Thread.sleep(100); // no late echo moves it again
        // Checked again after the pause, so a late echo that moved either value fails here.
        assertEquals(volume, slider.getValue());
        assertEquals(volume, service.getCurrentVolume());
    }

    @Test
    public void bluetoothButtonShowsStateAndAsksTheServiceToConnect() throws Exception
    {
        ByteArrayOutputStream log = StandIn.captureLog();
        // An empty standin.bt.device during launch starts with no device; the property is cleared
        // right after so later launches do not inherit it.
        System.setProperty("standin.bt.device", "");
        StandIn.launchSample();
        System.clearProperty("standin.bt.device");
        BTService bt = (BTService) Framework.getService(BTService.class);
        // at start with no device the booklet asks once (type 1); the stand-in connects at once, which may be
        // before the player screen listens, so only the service is checked here
        StandIn.waitFor("the launch prompt", () -> log.toString().contains("ensureConnection(1)")
            && bt.getActiveConnection() != null);

        // Turning Bluetooth off shows "Bluetooth is off" and disables Volume; turning it back on
        // without a device shows the no-device text.
        device("standin.bt.on=false");
        StandIn.waitFor("Bluetooth off", () -> StandIn.button("Bluetooth is off") != null);
        assertFalse(StandIn.button("Volume").isEnabled());
        device("standin.bt.on=true");
        StandIn.waitFor("no device", () -> StandIn.button("No Bluetooth Connected") != null);
        assertFalse(StandIn.button("Volume").isEnabled());

        // Tapping the no-device button logs ensureConnection(3) and, once connected, enables
        // Volume.
        StandIn.click(StandIn.button("No Bluetooth Connected"));
        StandIn.waitFor("the tap to connect", () -> StandIn.button("Connected to Stand-in Speaker") != null);
        assertTrue(log.toString().contains("ensureConnection(3)"));
        assertTrue(StandIn.button("Volume").isEnabled());

        StandIn.click(StandIn.playButton());
        StandIn.waitFor("playback", () -> StandIn.booklet().getAudioPlayer().isPlaying());
        // An empty device line during playback drops the connection, which brings up the lost
        // dialog naming the speaker.
        device("standin.bt.device=");
        StandIn.waitFor("the connection-lost dialog", () -> StandIn.label(
            l -> l.getText() != null && l.getText().contains("audio device Stand-in Speaker")) != null);
        // Option 1 reconnects, which is logged as ensureConnection(2).
        StandIn.click((AbstractButton) StandIn.named("confirmation.button.1"));
        StandIn.waitFor("the reconnect", () -> StandIn.button("Connected to Stand-in Speaker") != null);
        assertTrue(log.toString().contains("ensureConnection(2)"));
    }
}

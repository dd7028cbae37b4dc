package com.torvolor.booklet.audibleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.kindle.audibleplayer.dialogs.VolumeDialog;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Device rules that have their own tests (the download error body and the sync image choice are in the job tests). */
public class DeviceRulesTest
{
    /** The volume dialog's placement for an invoker at (x, y) of the given size, on a 600 x 800 screen. */
    private static int[] place(int x, int y, int width, int height, int dialogWidth, int dialogHeight) throws Exception
    {
        Component invoker = new Component() {
            public Point getLocationOnScreen()
            {
                return new Point(x, y);
            }
        };
        invoker.setSize(width, height);
        int[] xyAndInset = new int[3];
        javax.swing.SwingUtilities.invokeAndWait(() -> new VolumeDialog(StandIn.booklet(), invoker) {
            {
                Rectangle bounds = new Rectangle(0, 0, dialogWidth, dialogHeight);
                xyAndInset[0] = calculateXPosition(this, bounds, 600);
                xyAndInset[1] = calculateYPosition(this, bounds, 800);
                xyAndInset[2] = APP_INSET;
                dispose();
            }
        });
        return xyAndInset;
    }

    @Test
    public void volumeDialogCentresUnderItsInvokerOnScreenAndOpensBelowWithoutRoomAbove() throws Exception
    {
        StandIn.launchSample();
        int[] p = place(300, 500, 60, 40, 200, 100);
        int inset = p[2];
        assertEquals(230, p[0]); // 300 + 60 / 2 - 200 / 2
        assertEquals(400, p[1]); // above: 500 - 100
        p = place(550, 50, 60, 40, 200, 100);
        assertEquals(600 - inset - 200, p[0]); // kept off the right edge
        assertEquals(90, p[1]); // no room above: below, 50 + 40
        assertEquals(inset, place(0, 500, 20, 40, 200, 100)[0]); // kept off the left edge
    }

    @Test
    public void bluetoothAcquireAndReleaseTellTheListeners() throws Exception
    {
        AudibleBooklet booklet = new AudibleBooklet();
        List<Boolean> told = new ArrayList<>();
        com.torvolor.booklet.audibleplayer.bluetooth.BluetoothEnabledListener listener = told::add;
        booklet.addBluetoothEnabledListener(listener);
        booklet.addBluetoothEnabledListener(listener);

        assertTrue(booklet.tryAcquireBt());   // taken: listeners hear "disabled"
        assertFalse(booklet.tryAcquireBt());  // already busy: nothing until the release
        booklet.releaseBt();                  // released: "enabled"
        assertTrue(booklet.tryAcquireBt());   // free again
        assertEquals(Arrays.asList(false, true, false), told);

        booklet.removeBluetoothEnabledListener(listener);
        booklet.releaseBt();
        assertEquals(3, told.size());
    }
}

// Stand-in for the e-reader's framework: asks to turn the radio on if needed, then requests a connection.
package com.amazon.kindle.apps.util;

import com.amazon.agui.swing.ConfirmationDialog;
import com.amazon.kindle.control.DCBooklet;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.restricted.runtime.Framework;

public class CommunicationUtils
{
    /** False if the user declined to turn the radio on; true once a connection is up or requested. */
    public static boolean requestConnection(DCBooklet booklet)
    {
        Wireless wireless = (Wireless) Framework.getService(Wireless.class);
        if (wireless == null) {
            return false;
        }
        if (!wireless.isWirelessEnabled()) {
            // Type 1 = [Yes, No]; 0 is Yes.
            int answer = ConfirmationDialog.showDialog(booklet.getName(),
                "Wireless is turned off. Turn it on to connect?", "Turn On Wireless?", 1);
            if (answer != 0) {
                return false;
            }
            wireless.setWirelessEnabled(true);
        }
        wireless.requestConnection(false, 1);
        return true;
    }
}

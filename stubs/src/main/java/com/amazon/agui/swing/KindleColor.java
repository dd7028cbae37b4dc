// Stand-in for the e-reader's framework colour constants.
package com.amazon.agui.swing;

import java.awt.Color;

public class KindleColor {
    public static final Color BLACK = new Color(0, 0, 0);
}

// Stand-in for the e-reader's framework font cache: fonts sized in points at the device resolution.
package com.amazon.ebook.util.text;

import com.amazon.kindle.util.KindleResourceBundle2;

import java.awt.Font;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FontCache {
    private static final FontCache INSTANCE = new FontCache();

    private final Map<String, Font> fonts = new ConcurrentHashMap<>();

    public static FontCache getInstance() {
        return INSTANCE;
    }

    public Font getFont(String family, int style, int points) {
        return fonts.computeIfAbsent(family + "/" + style + "/" + points,
                k -> new Font(family, style, KindleResourceBundle2.pixVal(points)));
    }
}

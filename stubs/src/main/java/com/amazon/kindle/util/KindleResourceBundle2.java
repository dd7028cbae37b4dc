// Stand-in for the e-reader's framework resource bundle base: a table set by the subclass, pixel scaling and icons.
package com.amazon.kindle.util;

import com.amazon.ebook.util.log.Log;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.ImageIcon;

public abstract class KindleResourceBundle2 extends ResourceBundle {
    private static final Log LOG = Log.getLogger(KindleResourceBundle2.class.getName());

    /** Set by the subclass constructor; read lazily on the first lookup. */
    protected Object[][] CONTENTS_DEFAULT;

    private Map<String, Object> lookup;

    /** Points to pixels at the device resolution (system property kindle.dpi, default 150). */
    public static int pixVal(float points) {
        float dpi = Float.parseFloat(System.getProperty("kindle.dpi", "150"));
        return Math.round(points * dpi / 72f);
    }

    /** Loads an icon from the class path, or draws a placeholder square when it is missing. */
    protected ImageIcon createImageIcon(String classpathResource) {
        URL url = getClass().getResource(classpathResource);
        if (url != null) {
            return new ImageIcon(url);
        }
        LOG.warning("missing icon " + classpathResource + ", using a placeholder");
        int size = pixVal(24);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0, 0, size, size);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, size - 1, size - 1);
        String file = classpathResource.substring(classpathResource.lastIndexOf('/') + 1);
        if (!file.isEmpty()) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size / 2));
            g.drawString(file.substring(0, 1).toUpperCase(), size / 3, size * 2 / 3);
        }
        g.dispose();
        return new ImageIcon(img);
    }

    @Override
    protected Object handleGetObject(String key) {
        return table().get(key);
    }

    @Override
    public Enumeration<String> getKeys() {
        Set<String> keys = new LinkedHashSet<>(table().keySet());
        if (parent != null) {
            keys.addAll(Collections.list(parent.getKeys()));
        }
        return Collections.enumeration(keys);
    }

    private synchronized Map<String, Object> table() {
        if (lookup == null) {
            if (CONTENTS_DEFAULT == null) {
                return Collections.emptyMap();
            }
            Map<String, Object> m = new HashMap<>();
            for (Object[] row : CONTENTS_DEFAULT) {
                m.put((String) row[0], row[1]);
            }
            lookup = m;
        }
        return lookup;
    }
}

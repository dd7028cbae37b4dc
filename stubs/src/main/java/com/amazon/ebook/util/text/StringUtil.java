// Stand-in for the e-reader's framework text helpers: emptiness tests, splitting and word wrapping.
package com.amazon.ebook.util.text;

import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;

public class StringUtil {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    /** Splits on every sep, keeping empty parts. */
    public static String[] split(String s, char sep) {
        List<String> parts = new ArrayList<>();
        int from = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                parts.add(s.substring(from, i));
                from = i + 1;
            }
        }
        parts.add(s.substring(from));
        return parts.toArray(new String[0]);
    }

    /**
     * Word-wraps text to maxWidth pixels, honouring '\n'. Returns at most maxLines Strings; the
     * last one ends in "\u2026" when text was cut.
     */
    public static List wrapText(FontMetrics fm, String text, int maxWidth, int maxLines) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        for (String para : split(text, '\n')) {
            String line = "";
            for (String word : split(para, ' ')) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (line.isEmpty() || fm.stringWidth(next) <= maxWidth) {
                    line = next;
                } else {
                    lines.add(line);
                    line = word;
                }
            }
            lines.add(line);
        }
        if (lines.size() > maxLines && maxLines > 0) {
            lines = new ArrayList<>(lines.subList(0, maxLines));
            String last = lines.get(maxLines - 1);
            while (!last.isEmpty() && fm.stringWidth(last + "\u2026") > maxWidth) {
                last = last.substring(0, last.length() - 1);
            }
            lines.set(maxLines - 1, last + "\u2026");
        }
        return lines;
    }
}

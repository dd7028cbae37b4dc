// Stand-in for the e-reader's framework string helpers.
package com.amazon.ebook.pl.util;

public class StringUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}

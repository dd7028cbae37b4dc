// Stand-in for the e-reader's framework localized string: holds the display text (the language is not kept).
package com.amazon.ebook.util.text;

public class LString {
    private final String text;

    public LString(String text, String lang) {
        this.text = text;
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}

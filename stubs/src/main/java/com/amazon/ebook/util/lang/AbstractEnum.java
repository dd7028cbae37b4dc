// Stand-in for the e-reader's framework base of enum-like constants (compared by identity).
package com.amazon.ebook.util.lang;

public abstract class AbstractEnum {
    private final String name;

    protected AbstractEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}

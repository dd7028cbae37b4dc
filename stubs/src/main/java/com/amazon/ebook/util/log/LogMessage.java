// Stand-in for the e-reader's framework structured log message: a name plus named fields.
package com.amazon.ebook.util.log;

public class LogMessage {
    private final String name;
    private final String[] fieldNames;

    public LogMessage(String name, String[] fieldNames) {
        this.name = name;
        this.fieldNames = fieldNames != null ? fieldNames : new String[0];
    }

    /** Formats "name {field1=v1, ...} text"; missing values print as "?". */
    public String format(String[] values, String text) {
        StringBuilder sb = new StringBuilder(name).append(" {");
        for (int i = 0; i < fieldNames.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            String v = (values != null && i < values.length && values[i] != null) ? values[i] : "?";
            sb.append(fieldNames[i]).append('=').append(v);
        }
        sb.append('}');
        if (text != null) {
            sb.append(' ').append(text);
        }
        return sb.toString();
    }
}

// Stand-in for the e-reader's framework URI helpers: query parsing and lenient URI parsing.
package com.amazon.ebook.util.net;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class URIUtility {
    private static final String LEGAL =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=%";

    /** Decoded query key to value; empty when the URI has no query. */
    public static Map<String, String> getQueryParameters(URI uri) {
        Map<String, String> params = new LinkedHashMap<>();
        String query = uri != null ? uri.getRawQuery() : null;
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
        return params;
    }

    /** Parses s after percent-encoding the characters a URI may not hold (spaces etc.). */
    public static URI parseURI(String s) throws URISyntaxException {
        StringBuilder sb = new StringBuilder();
        for (int c : s.codePoints().toArray()) {
            if (LEGAL.indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                for (byte b : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(String.format("%02X", b & 0xff));
                }
            }
        }
        return new URI(sb.toString());
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}

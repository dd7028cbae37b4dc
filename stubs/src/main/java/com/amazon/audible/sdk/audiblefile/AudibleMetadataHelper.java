// Stand-in for the audio SDK's title-file reader: parses the "AUDSTUB1" header of a stand-in title file.
package com.amazon.audible.sdk.audiblefile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in title file layout: 8 bytes "AUDSTUB1", a big-endian int H, H bytes of header in
 * Properties syntax (UTF-8), then the body. Header offsets count from the body start (12 + H).
 */
public class AudibleMetadataHelper {

    public static final String MAGIC = "AUDSTUB1";

    private AudibleMetadataHelper() {
    }

    public static AudibleFileMetadata getAudibleFileMetadata(String path) throws AudibleMetaException {
        if (path == null) {
            throw new AudibleMetaException("no file path");
        }
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            throw new AudibleMetaException("missing or unreadable file: " + path);
        }

        Properties header = new Properties();
        int headerLength;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] magic = new byte[8];
            in.readFully(magic);
            if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) {
                throw new AudibleMetaException("bad magic in " + path);
            }
            headerLength = in.readInt();
            if (headerLength < 0 || file.length() < 12L + headerLength) {
                throw new AudibleMetaException("file shorter than its header: " + path);
            }
            byte[] bytes = new byte[headerLength];
            in.readFully(bytes);
            header.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new AudibleMetaException("cannot read " + path + ": " + e.getMessage(), e);
        }

        try {
            String asin = required(header, "asin");
            String title = required(header, "title");
            int duration = Integer.parseInt(required(header, "duration").trim());
            if (duration <= 0) {
                throw new AudibleMetaException("duration must be > 0");
            }
            long bodyStart = 12L + headerLength;
            long[] audio = span(required(header, "audio"));
            if (audio[1] <= 0) {
                throw new AudibleMetaException("audio length must be > 0");
            }

            String[] starts = header.getProperty("chapters", "0").split(",");
            Chapter[] chapters = new Chapter[starts.length];
            int[] offsets = new int[starts.length];
            for (int i = 0; i < starts.length; i++) {
                offsets[i] = Integer.parseInt(starts[i].trim());
                if ((i == 0 && offsets[0] != 0) || (i > 0 && offsets[i] <= offsets[i - 1])
                        || offsets[i] >= duration) {
                    throw new AudibleMetaException("chapters must be ascending from 0 and below the duration");
                }
            }
            for (int i = 0; i < offsets.length; i++) {
                int end = (i + 1 < offsets.length) ? offsets[i + 1] : duration;
                chapters[i] = new Chapter(offsets[i], end - offsets[i]);
            }

            long[] cover = header.containsKey("cover") ? span(header.getProperty("cover")) : null;

            List<SyncImageInfo> images = new ArrayList<>();
            String sync = header.getProperty("syncImages", "").trim();
            if (!sync.isEmpty()) {
                for (String entry : sync.split(";")) {
                    String[] parts = entry.trim().split(":");
                    images.add(new SyncImageInfo(Integer.parseInt(parts[0].trim()),
                            (int) (bodyStart + Long.parseLong(parts[1].trim())),
                            Integer.parseInt(parts[2].trim())));
                }
            }

            boolean hidePageNumbers = Boolean.parseBoolean(header.getProperty("hidePageNumbers", "false").trim());
            long drmError = Long.parseLong(header.getProperty("drmError", "0").trim());
            return new AudibleFileMetadata(path, asin, title, duration, chapters, bodyStart + audio[0],
                    audio[1], cover == null ? -1 : bodyStart + cover[0], cover == null ? 0 : (int) cover[1],
                    images.toArray(new SyncImageInfo[0]), hidePageNumbers, drmError);
        } catch (RuntimeException e) {
            throw new AudibleMetaException("bad header in " + path + ": " + e, e);
        }
    }

    private static String required(Properties header, String key) throws AudibleMetaException {
        String value = header.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            throw new AudibleMetaException("missing header key " + key);
        }
        return value;
    }

    /** Parses "off,len". */
    private static long[] span(String value) {
        String[] parts = value.split(",");
        return new long[] { Long.parseLong(parts[0].trim()), Long.parseLong(parts[1].trim()) };
    }
}

// Stand-in for the audio SDK's companion mapping: audiobook ASIN to e-book ASIN from companions.properties.
package com.amazon.audible.platform.sdk.hushpuppy.services.cm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

public class CompanionMappingService {
    private static final CompanionMappingService INSTANCE = new CompanionMappingService();

    public static CompanionMappingService getInstance() {
        return INSTANCE;
    }

    private CompanionMappingService() {
    }

    /** Reads {@code <standin.home>/companions.properties} afresh; null if the title has no companion. */
    public String getCompanionAsin(String audiobookAsin) {
        File f = new File(System.getProperty("standin.home", "standin-data"), "companions.properties");
        if (audiobookAsin == null || !f.exists()) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(f.toPath())) {
            p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String ebook = p.getProperty(audiobookAsin, "").trim();
        return ebook.isEmpty() ? null : ebook;
    }
}

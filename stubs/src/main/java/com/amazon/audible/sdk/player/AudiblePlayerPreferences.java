// Stand-in for the audio SDK's player preferences: jump sizes read from <standin.home>/player.properties.
package com.amazon.audible.sdk.player;

import com.amazon.audible.sdk.metrics.AudioServiceMetrics;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class AudiblePlayerPreferences {

    private static final long DEFAULT_JUMP_MILLIS = 30000;
    private static final AudiblePlayerPreferences INSTANCE = new AudiblePlayerPreferences();

    public static AudiblePlayerPreferences getInstance() {
        return INSTANCE;
    }

    /** Jump back size in ms; 30000 if unset or invalid (recorded on metrics, which may be null). */
    public long getJumpBackMillis(AudioServiceMetrics metrics) {
        return read("jump.back.millis", metrics);
    }

    public long getJumpForwardMillis(AudioServiceMetrics metrics) {
        return read("jump.forward.millis", metrics);
    }

    private long read(String key, AudioServiceMetrics metrics) {
        Path file = Paths.get(System.getProperty("standin.home", "standin-data"), "player.properties");
        Properties props = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(in);
            } catch (IOException e) {
                // use the default
            }
        }
        try {
            long value = Long.parseLong(props.getProperty(key, "").trim());
            if (value > 0) {
                return value;
            }
        } catch (NumberFormatException e) {
            // use the default
        }
        if (metrics != null) {
            metrics.record(key, "default used");
        }
        return DEFAULT_JUMP_MILLIS;
    }
}

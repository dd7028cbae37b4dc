// Stand-in for the audio SDK's player metrics: each record is one log line.
package com.amazon.audible.sdk.metrics;

import com.amazon.ebook.util.log.Log;

public class AudioServiceMetrics {
    private final Log log;

    public AudioServiceMetrics(Log metricsLog) {
        this.log = metricsLog;
    }

    /** Stand-in only: writes one line "AudioServiceMetrics <event> <detail>". */
    public void record(String event, String detail) {
        log.info("AudioServiceMetrics " + event + " " + detail);
    }
}

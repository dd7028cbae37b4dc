// Stand-in for the audio SDK's metrics helper: hands out the log that all metrics lines go to.
package com.amazon.audible.sdk.metrics;

import com.amazon.ebook.util.log.Log;

public class MetricsUtils {
    public static Log getMetricsLog() {
        return Log.getLogger("AudibleMetrics");
    }
}

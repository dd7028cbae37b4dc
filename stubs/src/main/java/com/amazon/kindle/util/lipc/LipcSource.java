// Stand-in for the e-reader framework's inter-process bus source: hands out targets by name.
package com.amazon.kindle.util.lipc;

import java.util.HashMap;
import java.util.Map;

public class LipcSource {

    private final Map<String, LipcTarget> targets = new HashMap<String, LipcTarget>();

    /** The named target, created on demand. */
    public synchronized LipcTarget getTarget(String targetName) {
        return targets.computeIfAbsent(targetName, LipcTarget::new);
    }
}

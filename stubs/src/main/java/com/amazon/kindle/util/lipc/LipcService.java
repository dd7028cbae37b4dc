// Stand-in for the e-reader framework's inter-process bus: one in-process source of named targets.
package com.amazon.kindle.util.lipc;

public class LipcService {

    private static final LipcService INSTANCE = new LipcService();
    private final LipcSource source = new LipcSource();

    public static LipcService getInstance() {
        return INSTANCE;
    }

    public LipcSource getDefaultSource() {
        return source;
    }
}

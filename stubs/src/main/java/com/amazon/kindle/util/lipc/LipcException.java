// Stand-in for the e-reader framework's inter-process bus exception: unknown target or property.
package com.amazon.kindle.util.lipc;

public class LipcException extends Exception {

    public LipcException(String msg) {
        super(msg);
    }
}

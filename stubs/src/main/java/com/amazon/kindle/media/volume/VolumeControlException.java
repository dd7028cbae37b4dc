// Stand-in for the e-reader framework's volume exception: a level outside the allowed range.
package com.amazon.kindle.media.volume;

public class VolumeControlException extends Exception {

    public VolumeControlException(String msg) {
        super(msg);
    }
}

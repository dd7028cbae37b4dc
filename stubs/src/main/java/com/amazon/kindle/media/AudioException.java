// Stand-in for the e-reader framework's audio exception: a player failure with a numeric error code.
package com.amazon.kindle.media;

public class AudioException extends Exception {

    private final long errorCode;

    public AudioException(String message, long errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /** Codes 10 and 11 are licence (DRM) failures; the others are generic. */
    public long getErrorCode() {
        return errorCode;
    }
}

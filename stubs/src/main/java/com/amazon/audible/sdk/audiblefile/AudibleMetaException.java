// Stand-in for the audio SDK's title-file error: a title file is missing, unreadable or malformed.
package com.amazon.audible.sdk.audiblefile;

public class AudibleMetaException extends Exception {

    public AudibleMetaException(String message) {
        super(message);
    }

    public AudibleMetaException(String message, Throwable cause) {
        super(message, cause);
    }
}

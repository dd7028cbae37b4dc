// Stand-in for the audio SDK's annotation kinds: the last position heard here or on another device.
package com.amazon.audible.sdk.annotations.domain;

public enum AnnotationType {
    LOCAL_LPH,
    REMOTE_LPH
}

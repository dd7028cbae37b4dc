// Stand-in for the audio SDK's licence activation callbacks (the stand-in only ever calls onError).
package com.amazon.audible.sdk.activation;

public interface AudibleActivationListener {
    void onActivationSucceeded();

    void onDeactivated();

    void onError(String reason);

    void onNetworkError();

    void onNoNetworkConnection();
}

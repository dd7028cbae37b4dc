// Stand-in for the audio SDK's notification callback, called on the notification service's dispatcher thread.
package com.amazon.audible.sdk.notification.domain;

public interface NotificationListener {

    void onEvent(NotificationEvent event);
}

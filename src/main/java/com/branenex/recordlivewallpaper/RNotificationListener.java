package com.branenex.recordlivewallpaper;

import android.service.notification.NotificationListenerService;

/**
 * Notification listener that the user enables under notification access; while the system has it
 * connected, the app may read the active media sessions.
 */
public class RNotificationListener extends NotificationListenerService {

    /**
     * Static, so callers can check access without a reference to the service; volatile, so a read
     * on another thread sees the latest connect or disconnect.
     */
    private static volatile boolean active = false;

    public static boolean isActive() {
        return active;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Stays true only while the system keeps the listener bound.
        active = true;
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        active = false;
    }
}

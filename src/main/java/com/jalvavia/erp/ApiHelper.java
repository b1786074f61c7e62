package com.jalvavia.erp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.window.OnBackInvokedDispatcher;

/** Small accessors for version-specific platform APIs. */
public final class ApiHelper {

    /** android.app.NotificationChannel (API 26+). Called only on SDK >= 26. */
    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        // NotificationChannel does not exist below API 26.
        return new NotificationChannel(id, name, importance);
    }

    /** Back-gesture dispatcher (API 33+). */
    public static OnBackInvokedDispatcher getBackInvokedDispatcher(MainActivity a) {
        // Callers must check for API 33 first.
        return a.getOnBackInvokedDispatcher();
    }

    /** Start a foreground service with an explicit service type. */
    public static void startForeground(StaffService s, int id, Notification n, int type) {
        // This type-taking overload requires API 29; callers must check first.
        s.startForeground(id, n, type);
    }
}

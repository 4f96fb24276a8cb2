/*
 * Creates a NotificationChannel, a class that exists only from API 26, so calls need that guard.
 */
package com.velverel.lib;

import android.app.NotificationChannel;

public final class NotificationChannelApi {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}

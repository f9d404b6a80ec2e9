/*
 * Bundles a NotificationManager, a notification builder and an id so the notification can be
 * posted later through show().
 */
package app.util;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

public class NotificationPoster {

    public NotificationManager manager;
    public NotificationCompat.Builder notification;
    public int id;

    public NotificationPoster(NotificationManager manager,
                              NotificationCompat.Builder notification, int id) {
        this.manager = manager;
        this.notification = notification;
        this.id = id;
    }

    /**
     * Builds on every call; posting again with the same id replaces the notification already
     * shown.
     */
    public void show() {
        manager.notify(id, notification.build());
    }
}

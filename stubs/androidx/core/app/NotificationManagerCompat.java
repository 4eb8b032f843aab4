/** Stand-in for AndroidX's NotificationManagerCompat (the real AAR needs the Android build): hands on to the platform NotificationManager. */
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

/**
 * Channel calls go straight to the platform, which needs API 26; AndroidX's class skips them below
 * 26 instead.
 */
public class NotificationManagerCompat {

    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public void cancelAll() {
        manager.cancelAll();
    }

    public List<NotificationChannel> getNotificationChannels() {
        return manager.getNotificationChannels();
    }

    public void deleteNotificationChannel(String channelId) {
        manager.deleteNotificationChannel(channelId);
    }

    public void createNotificationChannel(NotificationChannel channel) {
        manager.createNotificationChannel(channel);
    }

    public void notify(int id, Notification notification) {
        manager.notify(id, notification);
    }
}

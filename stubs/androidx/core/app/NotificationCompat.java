/**
 * Stand-in for AndroidX's NotificationCompat (the real AAR needs the Android build): its Builder
 * and BigPictureStyle hand each call on to the platform Notification.Builder and
 * Notification.BigPictureStyle.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

@SuppressWarnings("deprecation")
public class NotificationCompat {

    public static final int BADGE_ICON_SMALL = Notification.BADGE_ICON_SMALL;
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;

    /** A style that a Builder can take: wraps the platform style. */
    public abstract static class Style {
        abstract Notification.Style getPlatformStyle();
    }

    public static class BigPictureStyle extends Style {
        private final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

        public BigPictureStyle bigLargeIcon(Bitmap icon) {
            style.bigLargeIcon(icon);
            return this;
        }

        public BigPictureStyle bigPicture(Bitmap picture) {
            style.bigPicture(picture);
            return this;
        }

        @Override
        Notification.Style getPlatformStyle() {
            return style;
        }
    }

    public static class Builder {
        private final Notification.Builder builder;

        /**
         * This uses the platform's channel constructor, which exists only from API 26; AndroidX's
         * Builder accepts these arguments on older versions too.
         */
        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setGroup(String groupKey) {
            builder.setGroup(groupKey);
            return this;
        }

        public Builder setGroupSummary(boolean isGroupSummary) {
            builder.setGroupSummary(isGroupSummary);
            return this;
        }

        public Builder setNumber(int number) {
            builder.setNumber(number);
            return this;
        }

        public Builder setChannelId(String channelId) {
            builder.setChannelId(channelId);
            return this;
        }

        public Builder setBadgeIconType(int icon) {
            builder.setBadgeIconType(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setDeleteIntent(PendingIntent intent) {
            builder.setDeleteIntent(intent);
            return this;
        }

        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        /** The platform builder has setSilent from Android 12 (API 31); older ones keep the channel's sound. */
        public Builder setSilent(boolean silent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setSilent(silent);
            }
            return this;
        }

        /** Deprecated on the platform (channels carry the importance) but still applied below Android O. */
        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setStyle(Style style) {
            builder.setStyle(style == null ? null : style.getPlatformStyle());
            return this;
        }

        public Builder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}

package ca.solvaren.mobile.ui.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import ca.solvaren.mobile.R;

/**
 * The notification channels of the app. From Android 8 every notification must name a channel,
 * and the user's settings (sound, importance, blocking) apply per channel.
 */
public class S2SNotificationChannels {

    private S2SNotificationChannels() {
        // make the class a non-instantiable class of static utility methods
    }

    /**
     * One channel per kind of notification. The importance is only the starting value: once a
     * channel exists, the user's settings win.
     */
    public enum CHANNEL {
        /** App update available or required. */
        UPDATE("update", R.string.notif_channel_update, NotificationManager.IMPORTANCE_DEFAULT),
        /** Ongoing trip tracking. */
        TRIP("trip", R.string.notif_channel_trip, NotificationManager.IMPORTANCE_LOW),
        /** Ongoing location lookup while clocking. */
        LOCATING("locating", R.string.notif_channel_locating, NotificationManager.IMPORTANCE_LOW),
        /** Today's schedule and schedule changes. */
        SCHEDULE("schedule", R.string.notif_channel_schedule, NotificationManager.IMPORTANCE_DEFAULT),
        /** Timecard clock in and out reminders. */
        REMINDER("reminder", R.string.notif_channel_reminder, NotificationManager.IMPORTANCE_DEFAULT);

        /**
         * The id is the key Android stores the user's channel settings under. Changing it creates
         * a new channel and leaves the old one, with its settings, in the system.
         */
        private final String id;
        private final int nameRes;
        /**
         * Only takes effect when the channel is first created. After that the user's choice
         * stands, even if this value changes.
         */
        private final int importance;

        CHANNEL(String id, int nameRes, int importance) {
            this.id = id;
            this.nameRes = nameRes;
            this.importance = importance;
        }
    }

    /**
     * Returns the id to give NotificationCompat.Builder. On Android 8 and later the channel is
     * created first; creating an existing channel only refreshes its name, so this can be called
     * before every notification.
     */
    public static String getChannelId(Context context, CHANNEL channel) {
        // NotificationChannel exists only from API 26, so older versions skip creation.
        // NotificationCompat ignores the id there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The name is reloaded from resources on every call, so a change of language renames
            // the channel in system settings.
            nm.createNotificationChannel(new NotificationChannel(channel.id,
                    context.getString(channel.nameRes), channel.importance));
        }
        // The same id is returned on every version, so callers need no version check of their own.
        return channel.id;
    }
}

/*
 * Builds the notification that tells the user an app update is available or required, and maps
 * server strings to an update state. The enum holds both the string to parse and the message
 * resource. NONE carries no message and produces no notification. Tapping the notification opens
 * UpdateActivity.
 */
package ca.solvaren.mobile.ui.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.UpdateActivity;

/**
 * Handles the app update notification
 */
public class UpdateNotifications {

    private UpdateNotifications() {
        // make the class a non-instantiable class of static utility methods
    }

    public static Notification buildUpdateAvailableNotification(Context context,
                                                                UPDATE_AVAILABILITY_STATE state) {
        // Callers must handle a null result for NONE; returning here also keeps
        // getNotificationText from throwing.
        if (state == UPDATE_AVAILABILITY_STATE.NONE) {
            return null;
        }

        String channelId = S2SNotificationChannels
                .getChannelId(context, S2SNotificationChannels.CHANNEL.UPDATE);

        // The vibrate pattern waits 0 ms and then vibrates for 1500 ms.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(state.getNotificationText(context))
                .setContentInfo(context.getString(R.string.update_button))
                .setVibrate(new long[]{0, 1500});

        Intent intent = new Intent(context, UpdateActivity.class);
        int flags  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        // A fixed request code plus FLAG_UPDATE_CURRENT reuses one PendingIntent for every update
        // notification instead of creating a new one each time.
        PendingIntent pending = PendingIntent.getActivity(context,
                R.string.service_version, intent,flags);

        builder.setContentIntent(pending);

        return builder.build();
    }

    /**
     * Enum describing the update availability state
     */
    public enum UPDATE_AVAILABILITY_STATE {
        /**
         * -1 marks a state that has no notification text; getNotificationText throws when it sees
         * it.
         */
        NONE("no", -1),
        AVAILABLE("yes", R.string.update_notification_available),
        REQUIRED("must", R.string.update_notification_necessary);

        private final String parseString;
        private final int notifText;

        UPDATE_AVAILABILITY_STATE(String parseString, int notifText) {
            this.parseString = parseString;
            this.notifText = notifText;
        }

        /**
         * Matches exactly and case-sensitively against each state's string, so "must" gives
         * REQUIRED. Any other string, or null, gives null rather than NONE.
         */
        public static UPDATE_AVAILABILITY_STATE parse(String state) {
            for (UPDATE_AVAILABILITY_STATE updateState : UPDATE_AVAILABILITY_STATE.values()) {
                if (updateState.parseString.equals(state)) {
                    return updateState;
                }
            }
            return null;
        }

        private String getNotificationText(Context context) {
            if (notifText == -1) {
                throw new IllegalStateException("Cannot issue update notification when no update " +
                        "is required!");
            }
            return context.getString(notifText);
        }
    }
}

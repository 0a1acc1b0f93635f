/*
 * Builds the ongoing notification shown while a trip is tracked, on the trip channel from
 * S2SNotificationChannels. Both public builders create a builder, apply the shared title, text,
 * icon and tap action, and then build. The four-argument form then overrides the expanded text
 * with distance and duration. Tapping the notification opens MainActivity on the equipment profile
 * for the given id.
 */
package ca.solvaren.mobile.ui.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ca.solvaren.mobile.MainActivity;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.fragments.equipment.EquipmentProfileFragment;

/**
 * Notifications related to trip tracking.
 */
public class TripTrackingNotifications {

    private TripTrackingNotifications() {
        // make the class a non-instantiable class of static utility methods
    }

    /**
     * The expanded text here is the plain trip message set in applyNotificationCommon.
     */
    public static Notification buildTrackingNotification(Context context, int equipId) {
        NotificationCompat.Builder builder = getNotificationBuilder(context);
        applyNotificationCommon(context, builder, equipId);
        return builder.build();
    }

    /**
     * Same as the basic notification, but replaces the expanded text with a message that includes
     * the distance travelled and the time taken so far.
     */
    public static Notification buildTrackingNotification(Context context, int equipId,
                                                         String distance, String duration) {
        NotificationCompat.Builder builder = getNotificationBuilder(context);
        applyNotificationCommon(context, builder, equipId);

        // This second setStyle replaces the style set in applyNotificationCommon, so the expanded
        // view shows only the distance and duration message while the collapsed content text stays
        // the same.
        String longText = context.getString(R.string.trip_notif_message_extended, distance, duration);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(longText));

        return builder.build();
    }


    private static NotificationCompat.Builder getNotificationBuilder(Context context) {

        String channelId = S2SNotificationChannels
                .getChannelId(context, S2SNotificationChannels.CHANNEL.TRIP);

        return new NotificationCompat.Builder(context, channelId);
    }


    /**
     * Must run before any caller-specific style, because it sets a BigTextStyle of its own that a
     * later setStyle call overrides.
     */
    private static void applyNotificationCommon(Context context, NotificationCompat.Builder builder,
                                               int equipId) {
        // Required
        builder.setContentTitle(context.getString(R.string.trip_notif_title))
                .setContentText(context.getString(R.string.trip_notif_message))
                .setTicker(context.getString(R.string.trip_notif_message))
                .setSmallIcon(R.drawable.notif_truck);

        // Where to send user on click
        applyClickIntentEquipmentProfile(context, builder, equipId);

        // longer text
        String longText = context.getString(R.string.trip_notif_message);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(longText));
    }


    private static void applyClickIntentEquipmentProfile(Context context,
                                                         NotificationCompat.Builder builder,
                                                         int equipId) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(MainActivity.EXTRA_FRAG_INTENT, MainActivity.FRAG_INTENT_EQUIP_PROFILE);
        intent.putExtra(MainActivity.EXTRA_EQUIP_TYPE, 2);
        intent.putExtra(EquipmentProfileFragment.EXTRA_EQUIP_ID, equipId);
        // FLAG_IMMUTABLE exists only from API 23 (M), so older devices get FLAG_UPDATE_CURRENT
        // alone.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        // The request code is a fixed resource id, so every trip notification shares one
        // PendingIntent slot. With FLAG_UPDATE_CURRENT a new call replaces the extras, so a tap
        // opens the equipId passed most recently.
        PendingIntent pending = PendingIntent.getActivity(context, R.string.service_trip,
                intent, flags);
        builder.setContentIntent(pending);

    }


}

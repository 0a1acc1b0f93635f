package ca.solvaren.mobile.ui.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import ca.solvaren.mobile.MainActivity;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.services.receivers.AlarmReceiver;

import java.util.Calendar;

/**
 * Timecard reminders: a notification to clock in and one to clock out, at set times on the chosen
 * weekdays.
 *
 * The times are kept in the preferences as minutes since midnight (-1 = unset), and the days as a
 * string of seven '1'/'0' characters from Sunday to Saturday. Only the next reminder is queued as
 * an alarm; AlarmReceiver shows it and queues the one after.
 */
public class TimecardReminder {

    /**
     * Alarm extra naming the reminder: R.string.reminder_in or R.string.reminder_out. The same
     * value is the notification id, so ClockFragment can cancel the clock-in reminder by it.
     */
    private static final String EXTRA_REMINDER = "reminder";

    /**
     * Request code of the alarm's PendingIntent. It must differ from the other AlarmReceiver
     * alarms, whose intents differ only in their extras.
     */
    private static final int ALARM_REQUEST_CODE = R.string.reminder_title;

    /**
     * An alarm may be delivered up to this long after its time, so the system can batch it.
     */
    private static final long ALARM_WINDOW = 5 * 60 * 1000L;

    private TimecardReminder() {
        // make the class a non-instantiable class of static utility methods
    }

    /**
     * Saves the reminder times and days and queues the next reminder.
     */
    public static void set_reminders(Context context, int inHour, int inMin, int outHour, int outMin,
                                     boolean sun, boolean mon, boolean tue, boolean wed,
                                     boolean thu, boolean fri, boolean sat) {
        // E.g. 17:30 is stored as 17 * 60 + 30 = 1050.
        PreferenceUtils.set_reminder_in_pref(context, inHour * 60 + inMin);
        PreferenceUtils.set_reminder_out_pref(context, outHour * 60 + outMin);
        PreferenceUtils.set_reminder_days_pref(context,
                bool_arr_to_str(new boolean[]{sun, mon, tue, wed, thu, fri, sat}));

        queue_next_reminder(context);
    }

    /**
     * Reads a days string into seven flags, index 0 = Sunday to 6 = Saturday. Only '1' counts as
     * set, and missing characters count as unset.
     */
    public static boolean[] str_to_bool_arr(String days) {
        boolean[] result = new boolean[7];
        // A null string gives seven unset days. Characters past the seventh are ignored.
        for (int i = 0; i < result.length && days != null && i < days.length(); i++) {
            result[i] = days.charAt(i) == '1';
        }
        return result;
    }

    /**
     * The inverse of str_to_bool_arr, e.g. Monday to Friday gives "0111110".
     */
    private static String bool_arr_to_str(boolean[] days) {
        StringBuilder sb = new StringBuilder(days.length);
        for (boolean day : days) {
            sb.append(day ? '1' : '0');
        }
        return sb.toString();
    }

    /**
     * Queues an alarm for the next reminder time after now on a chosen day, replacing any queued
     * one. With no time or no day saved, nothing is queued and any queued alarm is cancelled.
     */
    public static void queue_next_reminder(Context context) {
        int in = PreferenceUtils.get_reminder_in_pref(context);
        int out = PreferenceUtils.get_reminder_out_pref(context);
        boolean[] days = str_to_bool_arr(PreferenceUtils.get_reminder_days_pref(context));

        // The two reminders in the order they happen in a day; out comes first for a night shift.
        int[] times = in <= out ? new int[]{in, out} : new int[]{out, in};
        int[] types = in <= out ? new int[]{R.string.reminder_in, R.string.reminder_out}
                : new int[]{R.string.reminder_out, R.string.reminder_in};

        Calendar now = Calendar.getInstance();
        Calendar next = null;
        int nextType = 0;
        // Today and the next seven days, so that today's weekday one week on is also covered.
        for (int d = 0; d <= 7 && next == null; d++) {
            Calendar day = (Calendar) now.clone();
            // Calendar carries the date across month and year ends.
            day.add(Calendar.DAY_OF_YEAR, d);
            // Calendar.SUNDAY is 1, so the day index is DAY_OF_WEEK - 1.
            if (!days[day.get(Calendar.DAY_OF_WEEK) - 1]) continue;

            for (int i = 0; i < times.length; i++) {
                // A negative time is unset.
                if (times[i] < 0) continue;

                Calendar t = (Calendar) day.clone();
                // E.g. 1050 gives hour 17 and minute 30.
                t.set(Calendar.HOUR_OF_DAY, times[i] / 60);
                t.set(Calendar.MINUTE, times[i] % 60);
                t.set(Calendar.SECOND, 0);
                t.set(Calendar.MILLISECOND, 0);
                // Strictly after, so when AlarmReceiver requeues at or after a reminder's time,
                // that same reminder is not picked again.
                if (t.after(now)) {
                    next = t;
                    nextType = types[i];
                    // Leaves only this day's loop. The outer loop stops once next is set.
                    break;
                }
            }
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (next == null) {
            // Type 0 is enough to cancel. PendingIntents are matched without their extras, and all
            // reminder alarms share one request code.
            alarmManager.cancel(getAlarmIntent(context, 0));
            return;
        }

        // set() may defer an alarm by a large part of the time left until it, so a window keeps
        // the reminder close to its time.
        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), ALARM_WINDOW,
                getAlarmIntent(context, nextType));
    }

    /**
     * Shows the reminder named in the alarm extras; opening it goes to the clock screen.
     */
    public static void issue_notification(Context context, Bundle alarmExtras) {
        // An alarm without the extra is taken as a clock-in reminder.
        int type = alarmExtras.getInt(EXTRA_REMINDER, R.string.reminder_in);

        String channelId = S2SNotificationChannels
                .getChannelId(context, S2SNotificationChannels.CHANNEL.REMINDER);

        Intent intent = new Intent(context, MainActivity.class);
        // Needed because the intent is started from outside an activity, where no task exists to
        // launch into.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(MainActivity.EXTRA_FRAG_INTENT, MainActivity.FRAG_INTENT_CLOCK);
        // FLAG_IMMUTABLE only exists from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        // The request code is the type, so the clock-in and clock-out notices keep separate
        // PendingIntents.
        PendingIntent pending = PendingIntent.getActivity(context, type, intent, flags);

        Notification n = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(context.getString(R.string.reminder_title))
                .setContentText(context.getString(type))
                .setTicker(context.getString(type))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A new reminder of the same type replaces one still shown.
        nm.notify(type, n);
    }

    /**
     * Cancels the queued alarm and any reminder shown, and forgets the saved times and days.
     */
    public static void clear_reminders(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = getAlarmIntent(context, 0);
        alarmManager.cancel(alarm);
        // Also cancels the PendingIntent itself, so the next getAlarmIntent creates a fresh one.
        alarm.cancel();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(R.string.reminder_in);
        nm.cancel(R.string.reminder_out);

        PreferenceUtils.clear_reminder_prefs(context);
    }

    /**
     * The broadcast that AlarmReceiver turns into issue_notification. All reminder alarms share
     * one request code, so FLAG_UPDATE_CURRENT replaces the extras and a new alarm replaces the
     * queued one.
     */
    private static PendingIntent getAlarmIntent(Context context, int type) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(AlarmReceiver.ALARM_ACTION, AlarmReceiver.NOTIF_TIMECARD_REMINDER);
        intent.putExtra(EXTRA_REMINDER, type);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, flags);
    }
}

package ca.solvaren.mobile.ui.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import ca.solvaren.mobile.Constants;
import ca.solvaren.mobile.MainActivity;
import ca.solvaren.mobile.R;
import ca.solvaren.mobile.fragments.ClockFragment;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.obj.Job;
import ca.solvaren.mobile.local.obj.Schedule;
import ca.solvaren.mobile.local.obj.Task;
import ca.solvaren.mobile.services.receivers.AlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedule notifications for the signed-in user: each morning a list of the day's schedules, and
 * after a sync a notice when one of the user's schedules changed.
 *
 * The daily one comes from an AlarmReceiver alarm that queues the next one each time it fires.
 * Schedules are read through Cache.get, whose handler runs later, so the notifications are posted
 * after the calls return.
 */
public class ScheduleNotifications {
    /**
     * Hour of the day (0-23) at which the daily schedule is posted.
     */
    private static final int DAILY_HOUR = 6;

    /**
     * The daily alarm may be delivered up to this long after its time, so the system can batch it.
     */
    private static final long ALARM_WINDOW = 15 * 60 * 1000L;

    /**
     * Notification ids, also used as the request codes of their PendingIntents. The daily alarm
     * uses NOTIF_ID_DAILY as its request code too; it must differ from the other AlarmReceiver
     * alarms, whose intents differ only in their extras.
     */
    private static final int NOTIF_ID_DAILY = R.string.sched_notif_today;
    /**
     * Differs from NOTIF_ID_DAILY so both notices can be shown at once, each with its own content
     * PendingIntent.
     */
    private static final int NOTIF_ID_CHANGED = R.string.sched_notif_changed;

    private final Context context;

    public ScheduleNotifications(Context context) {
        // The application context is kept because the Cache handler runs after this call returns,
        // when the calling component may be gone.
        this.context = context.getApplicationContext();
    }

    /**
     * Queues the daily alarm for the next DAILY_HOUR, today if it has not passed yet. It replaces
     * any daily alarm already queued.
     */
    public void queueNextDaily() {
        Calendar now = Calendar.getInstance();
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, DAILY_HOUR);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // "Not after" sends an exact 6:00:00.000 to tomorrow too, so an alarm firing on time never
        // queues itself again. E.g. at 05:30 it queues today 06:00; at 07:00, tomorrow 06:00.
        if (!next.after(now)) {
            // Calendar carries the day across month and year ends, e.g. Dec 31 to Jan 1.
            next.add(Calendar.DAY_OF_YEAR, 1);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set() may defer an alarm by a large part of the time left until it, so a window keeps
        // the notification in the morning.
        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), ALARM_WINDOW,
                getAlarmIntent());
    }

    /**
     * Run by the daily alarm: queues the next one and posts the user's schedules for today, if
     * any. Once logged out nothing is posted or queued, which ends the chain of alarms.
     */
    public void triggerDaily() {
        if (!Client.is_logged_in(context)) return;

        // Queued first, so the chain goes on even if the cache handler never comes back.
        queueNextDaily();

        // At most one daily notification a day.
        final Calendar today = Calendar.getInstance();
        Calendar last = Calendar.getInstance();
        // The stored value is in seconds. 1000L makes the product a long, so it cannot overflow
        // int. A stored 0 gives a 1970 date, which never matches today.
        last.setTimeInMillis(PreferenceUtils.get_last_schedule_notification(context) * 1000L);
        // The year is compared as well, since a day of the year repeats every year.
        if (last.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && last.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return;
        }

        // Read before Cache.get, so the handler uses the user who was signed in when the alarm
        // fired.
        final int uID = Client.get_user_id(context);
        Cache.get(context, new Cache.CacheJSONHandler() {
            @Override
            public void ready(JSONObject json) {
                // Schedules that start today, and those from an earlier day that end today.
                List<Schedule> todays = new LinkedList<>();
                for (Schedule s : loadUserSchedules(json, uID)) {
                    if (s.startsSameDayAs(today) || s.endsToday()) {
                        todays.add(s);
                    }
                }
                // Nothing is posted and the day is not marked, so a later run the same day can
                // still post.
                if (todays.isEmpty()) return;

                // The clock opens on the first schedule still to start, or else the first one.
                Schedule target = todays.get(0);
                for (Schedule s : todays) {
                    if (s.startAfter(today)) {
                        target = s;
                        break;
                    }
                }

                SparseArray<Job> jobs = loadJobs(json);
                SparseArray<Task> tasks = loadTasks(json);
                String[] lines = new String[todays.size()];
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = describe(todays.get(i), jobs, tasks, false);
                }

                Intent intent = getMainIntent(MainActivity.FRAG_INTENT_CLOCK);
                intent.putExtra(ClockFragment.EXTRA_JOB_ID, target.getJobID());
                intent.putExtra(ClockFragment.EXTRA_TASK_ID, target.getTaskID());

                // One schedule shows as its own line. Several show as a count, with the lines in
                // the expanded view.
                String text = lines.length == 1 ? lines[0]
                        : context.getString(R.string.sched_notif_today_count, lines.length);
                post(NOTIF_ID_DAILY, context.getString(R.string.sched_notif_today), text, lines,
                        intent);
                // The day is marked only once the notice is posted.
                PreferenceUtils.update_last_schedule_notification(context);
            }
        }, Cache.SCHEDULE, Cache.JOBS, Cache.TASKS);
    }

    /**
     * Posts a notice when any of the given schedules is one of the user's. Opening it shows the
     * user's profile, which lists the coming schedules.
     */
    public void notifyScheduleChanged(final List<Integer> scheduleIds) {
        if (!Client.is_logged_in(context)) return;

        final int uID = Client.get_user_id(context);
        Cache.get(context, new Cache.CacheJSONHandler() {
            @Override
            public void ready(JSONObject json) {
                // Deleted schedules are no longer in the cache, so only added or edited ones are
                // found here.
                List<Schedule> changed = new LinkedList<>();
                for (Schedule s : loadUserSchedules(json, uID)) {
                    if (scheduleIds.contains(s.getId())) {
                        changed.add(s);
                    }
                }
                if (changed.isEmpty()) return;

                // Only reached when loadUserSchedules found a schedule, so json is not null here.
                SparseArray<Job> jobs = loadJobs(json);
                SparseArray<Task> tasks = loadTasks(json);
                String[] lines = new String[changed.size()];
                for (int i = 0; i < lines.length; i++) {
                    // A changed schedule can be on any day, so its date is shown.
                    lines[i] = describe(changed.get(i), jobs, tasks, true);
                }

                String text = lines.length == 1 ? lines[0]
                        : context.getString(R.string.sched_notif_changed_count, lines.length);
                // The same id replaces a change notice still shown from an earlier sync.
                post(NOTIF_ID_CHANGED, context.getString(R.string.sched_notif_changed), text,
                        lines, getMainIntent(MainActivity.FRAG_INTENT_PROFILE));
            }
        }, Cache.SCHEDULE, Cache.JOBS, Cache.TASKS);
    }

    /**
     * Removes the schedule notifications shown. The daily alarm stays queued; after a logout it
     * finds no user and stops.
     */
    public void cancel() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIF_ID_DAILY);
        nm.cancel(NOTIF_ID_CHANGED);
    }

    /**
     * The user's schedules in the cache, sorted by start. An empty cache gives an empty list.
     */
    private static List<Schedule> loadUserSchedules(JSONObject json, int uID) {
        List<Schedule> list = new LinkedList<>();
        JSONArray arr = json == null ? null : json.optJSONArray(Cache.SCHEDULE);
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // Entries that Schedule.parse gives null for are skipped.
                Schedule s = Schedule.parse(arr.optJSONObject(i));
                if (s != null && s.isUserScheduled(uID)) {
                    list.add(s);
                }
            }
        }
        // triggerDaily relies on this order to pick the schedule the clock opens on.
        Collections.sort(list);
        return list;
    }

    private static SparseArray<Job> loadJobs(JSONObject json) {
        SparseArray<Job> jobs = new SparseArray<>();
        JSONArray arr = json.optJSONArray(Cache.JOBS);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            Job j = Job.parse(arr.optJSONObject(i));
            // With duplicate ids, the later entry replaces the earlier one.
            if (j != null) jobs.put(j.getId(), j);
        }
        return jobs;
    }

    private static SparseArray<Task> loadTasks(JSONObject json) {
        SparseArray<Task> tasks = new SparseArray<>();
        JSONArray arr = json.optJSONArray(Cache.TASKS);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            Task t = Task.parse(arr.optJSONObject(i));
            if (t != null) tasks.put(t.getId(), t);
        }
        return tasks;
    }

    /**
     * One line for a schedule, e.g. "8:00am - 4:00pm Main St, Framing", with the date in front
     * ("Mar 4 (Mon) ...") when withDate is set. A job or task missing from the cache is left out.
     */
    private static String describe(Schedule s, SparseArray<Job> jobs, SparseArray<Task> tasks,
                                   boolean withDate) {
        Date start = s.getStartDate();
        SimpleDateFormat time = new SimpleDateFormat("h:mma", Constants.get_default_locale());

        StringBuilder sb = new StringBuilder();
        if (withDate) {
            sb.append(new SimpleDateFormat("MMM d (E)", Constants.get_default_locale()).format(start))
                    .append(" ");
        }
        // "h:mma" gives e.g. "8:00AM", lowered to "8:00am".
        sb.append(time.format(start).toLowerCase()).append(" - ")
                .append(time.format(s.getEndDate()).toLowerCase());

        // A task is shown only when its job was found.
        Job j = jobs.get(s.getJobID());
        if (j != null) {
            sb.append(" ").append(j.getName());
            // A task id of 0 or less means no task.
            Task t = s.getTaskID() > 0 ? tasks.get(s.getTaskID()) : null;
            // An empty task name is skipped so no bare ", " is appended.
            if (t != null && t.getName() != null && !t.getName().equals("")) {
                sb.append(", ").append(t.getName());
            }
        }
        return sb.toString();
    }

    /**
     * An intent that opens MainActivity on the given screen and marks it as coming from a schedule
     * notification, so MainActivity clears these notifications.
     */
    private Intent getMainIntent(int fragIntent) {
        Intent intent = new Intent(context, MainActivity.class);
        // Needed because the intent is started from outside an activity, where no task exists to
        // launch into.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(MainActivity.EXTRA_FRAG_INTENT, fragIntent);
        intent.putExtra(MainActivity.EXTRA_FROM_NOTIF, MainActivity.NOTIF_SCHED);
        return intent;
    }

    private void post(int id, String title, String text, String[] lines, Intent intent) {
        String channelId = S2SNotificationChannels
                .getChannelId(context, S2SNotificationChannels.CHANNEL.SCHEDULE);

        // The expanded view lists every schedule, one per line.
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (String line : lines) {
            style.addLine(line);
        }

        // The request code is the notification id. If the two notices shared a code,
        // FLAG_UPDATE_CURRENT would give the older one the newer intent's extras.
        Notification n = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title)
                .setStyle(style)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, getFlags()))
                .build();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, n);
    }

    /**
     * The broadcast that AlarmReceiver turns into triggerDaily.
     */
    private PendingIntent getAlarmIntent() {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(AlarmReceiver.ALARM_ACTION, AlarmReceiver.NOTIF_SCHEDULE_DAILY);
        // The same request code and intent each time return the same PendingIntent, so setWindow
        // replaces the queued alarm rather than adding a second one.
        return PendingIntent.getBroadcast(context, NOTIF_ID_DAILY, intent, getFlags());
    }

    /**
     * FLAG_IMMUTABLE only exists from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
     */
    private static int getFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    }
}

/*
 * Exercises timecard reminders and schedule notifications through Robolectric's AlarmManager and
 * NotificationManager shadows, which the @Before hook fetches after reseeding the server. Each
 * test sets the device clock, logs in and lets the app schedule alarms. It finds an alarm by the
 * action extra in its saved PendingIntent, often finishing the activity and starting a fresh
 * process before firing it, so the receiver works with no UI. The resulting notification is
 * checked by id and text, and its content intent is opened to see which screen appears and whether
 * the notification is removed.
 */
package ca.solvaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import ca.solvaren.mobile.fragments.ClockFragment;
import ca.solvaren.mobile.fragments.HomeFragment;
import ca.solvaren.mobile.fragments.ProfileFragment;
import ca.solvaren.mobile.fragments.SettingsFragment;
import ca.solvaren.mobile.services.receivers.AlarmReceiver;
import ca.solvaren.mobile.ui.widgets.DropDownSelect;

/**
 * Timecard reminders set in Settings and the schedule notifications that syncs bring, from the
 * alarm to the screen their notification opens.
 */
public class NotificationsTest extends AppTestCase {

	/**
	 * Shadowed system services, fetched in device() before each test and used by findAlarm, fire
	 * and the notification checks.
	 */
	private AlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void device() throws Exception {
		reseedServer();
		locationDevice();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void remindersComeAtTheirTimesEvenWithTheAppClosedAndOpenTheClock() throws Exception {
		// 12:00 is before both reminder times set below, so the first alarm falls later today at
		// 13:05.
		setDeviceTime(12, 0);
		MainActivity main = login("wes", "wes-pass");
		View dialog = openReminders(main);
		setTime(dialog, R.id.reminder_time_in, 13, 5);
		setTime(dialog, R.id.reminder_time_out, 16, 30);
		checkDays(dialog, true, true, true, true, true, true, true);
		dialog.findViewById(R.id.button_pos).performClick();
		assertEquals(app.getString(R.string.reminders_okay), ShadowToast.getTextOfLatestToast());
		// Only the clock-in reminder is scheduled at first. One alarm per action is enforced by
		// findAlarm.
		ScheduledAlarm alarm = alarm(AlarmReceiver.NOTIF_TIMECARD_REMINDER);
		assertEquals(today(13, 5), alarm.triggerAtTime);

		// 13:05, the app closed: no activity, a new process
		main.finish();
		freshProcess();
		setDeviceTime(13, 5);
		fire(alarm);
		// The notification id is the string resource of its text, reminder_in, which is how the
		// shadow is queried.
		Notification n = shadowOf(notifications).getNotification(R.string.reminder_in);
		assertEquals(app.getString(R.string.reminder_title), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.reminder_in), n.extras.getString(Notification.EXTRA_TEXT));
		// Firing the clock-in reminder re-arms the same action for the clock-out time, 16:30
		// today.
		assertEquals(today(16, 30), alarm(AlarmReceiver.NOTIF_TIMECARD_REMINDER).triggerAtTime);

		// Tapping it opens the clock over Home; clocking in takes the reminder away
		MainActivity opened = openMain(shadowOf(n.contentIntent).getSavedIntent());
		waitFor("clock", () -> currentFragment(opened) instanceof ClockFragment
				&& currentFragment(opened).getView().findViewById(R.id.button_again) != null);
		// Clocking in from this screen returns to Home and must cancel the pending clock-in
		// notification.
		currentFragment(opened).getView().findViewById(R.id.button_again).performClick();
		waitFor("home", () -> currentFragment(opened) instanceof HomeFragment);
		assertNull(shadowOf(notifications).getNotification(R.string.reminder_in));
	}

	@Test
	public void remindersSkipDaysNotChosenAndClearRemovesThem() throws Exception {
		setDeviceTime(12, 0);
		MainActivity main = login("wes", "wes-pass");

		// Refused: the same time twice, or no day
		View dialog = openReminders(main);
		// The days are otherwise valid, so equal in and out times are the only reason to refuse
		// here.
		setTime(dialog, R.id.reminder_time_in, 7, 0);
		setTime(dialog, R.id.reminder_time_out, 7, 0);
		checkDays(dialog, false, true, true, true, true, true, false);
		dialog.findViewById(R.id.button_pos).performClick();
		assertEquals(app.getString(R.string.error_same_time), ShadowToast.getTextOfLatestToast());
		// With the times now different, clearing every day makes the no-days check the one that
		// refuses.
		setTime(dialog, R.id.reminder_time_out, 15, 0);
		checkDays(dialog, false, false, false, false, false, false, false);
		dialog.findViewById(R.id.button_pos).performClick();
		assertEquals(app.getString(R.string.error_no_days), ShadowToast.getTextOfLatestToast());
		// Neither refusal may leave an alarm behind.
		assertNull(findAlarm(AlarmReceiver.NOTIF_TIMECARD_REMINDER));

		// A night shift, in at 22:00 and out at 06:00, on tomorrow's weekday only: the first
		// reminder is tomorrow's clock-out, early in the day
		boolean[] days = new boolean[7];
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
		// the Sunday-first array. A Wednesday tomorrow gives 4 - 1 = index 3.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		days[tomorrow.get(Calendar.DAY_OF_WEEK) - 1] = true;
		setTime(dialog, R.id.reminder_time_in, 22, 0);
		setTime(dialog, R.id.reminder_time_out, 6, 0);
		checkDays(dialog, days);
		dialog.findViewById(R.id.button_pos).performClick();
		assertEquals(app.getString(R.string.reminders_okay), ShadowToast.getTextOfLatestToast());
		ScheduledAlarm alarm = alarm(AlarmReceiver.NOTIF_TIMECARD_REMINDER);
		// Tomorrow at 06:00 is today's 06:00 plus 86 400 000 ms.
		assertEquals(today(6, 0) + 24 * 3600 * 1000L, alarm.triggerAtTime);
		fire(alarm);
		assertEquals(app.getString(R.string.reminder_out),
				shadowOf(notifications).getNotification(R.string.reminder_out).extras.getString(Notification.EXTRA_TEXT));

		// The dialog opens on what was saved
		dialog = openReminders(main);
		// getCurrentHour returns an Integer, hence the cast before comparing with an int.
		assertEquals(22, (int) ((TimePicker) dialog.findViewById(R.id.reminder_time_in)).getCurrentHour());
		assertEquals(6, (int) ((TimePicker) dialog.findViewById(R.id.reminder_time_out)).getCurrentHour());
		// Cancelling keeps what was saved, so the clear below starts from a live reminder.
		dialog.findViewById(R.id.button_neg).performClick();

		// Clearing must remove both the pending alarm and the clock-out notification already
		// shown.
		tapSettingsRow(main, R.string.setting_reminder_clear);
		assertEquals(app.getString(R.string.reminders_clear), ShadowToast.getTextOfLatestToast());
		assertNull(findAlarm(AlarmReceiver.NOTIF_TIMECARD_REMINDER));
		assertNull(shadowOf(notifications).getNotification(R.string.reminder_out));
	}

	@Test
	public void theFirstSyncQueuesTheDailyScheduleWhichOpensTheClockOnIt() throws Exception {
		// The returned offset is added, in seconds, to the server start time below.
		int offset = setDeviceTime(12, 0);
		// Sam's schedule 2 (job 2, task 3) is a night shift from three hours from now to 7:00 the
		// next morning. The clock is moved to 6:00 through the time zone, which lands on today or
		// on the next day by the hour the test runs at; either way the shift is on that day.
		editServer(state -> {
			JSONObject sched = find(state.getJSONArray("sched"), 2);
			// Schedule times are Unix seconds, hence currentTimeMillis / 1000. Adding 16 hours to
			// a start three hours after 12:00 gives 07:00.
			int start = (int) (System.currentTimeMillis() / 1000) + offset + 3 * 3600;
			sched.put("start_utc", start);
			sched.put("end_utc", start + 16 * 3600);
		});
		MainActivity main = login("sam", "sam-pass");
		// Logging in runs the first sync, which queues the daily alarm for tomorrow at 06:00 but
		// posts nothing yet.
		ScheduledAlarm daily = alarm(AlarmReceiver.NOTIF_SCHEDULE_DAILY);
		assertEquals(today(6, 0) + 24 * 3600 * 1000L, daily.triggerAtTime);
		assertEquals(0, shadowOf(notifications).size());

		// 6:00
		main.finish();
		freshProcess();
		setDeviceTime(6, 0);
		fire(daily);
		// The notification is polled for, because fire only idles the main looper once.
		waitFor("daily notification", () -> shadowOf(notifications).getNotification(R.string.sched_notif_today) != null);
		Notification n = shadowOf(notifications).getNotification(R.string.sched_notif_today);
		assertEquals(app.getString(R.string.sched_notif_today), n.extras.getString(Notification.EXTRA_TITLE));
		// Only the suffix naming the job and task is checked. The whole text is passed as the
		// failure message.
		assertTrue(n.extras.getString(Notification.EXTRA_TEXT), n.extras.getString(Notification.EXTRA_TEXT).endsWith(" Harbour Office Fit-out, Drywall"));
		// After firing, the daily alarm is set again for the next 06:00.
		assertEquals(today(6, 0) + 24 * 3600 * 1000L, alarm(AlarmReceiver.NOTIF_SCHEDULE_DAILY).triggerAtTime);

		// The clock opens on it, though it is not within the hour
		MainActivity opened = openMain(shadowOf(n.contentIntent).getSavedIntent());
		// Opening the notification removes it before the clock screen is even checked.
		assertEquals(0, shadowOf(notifications).size());
		waitFor("clock", () -> currentFragment(opened) instanceof ClockFragment
				&& currentFragment(opened).getView().findViewById(R.id.button_clock_in) != null);
		currentFragment(opened).getView().findViewById(R.id.button_clock_in).performClick();
		View form = shadowOf(app).getLatestPopupWindow().getContentView();
		// The clock-in form opens with the scheduled job and task already selected.
		assertEquals("Harbour Office Fit-out", selected(form.findViewById(R.id.job_select)));
		assertEquals("Drywall", selected(form.findViewById(R.id.task_select)));
		// The form is dismissed without clocking in.
		form.findViewById(R.id.dialog_action_neg).performClick();
	}

	@Test
	public void aChangeToMyScheduleIsNotifiedAndOpensMyProfile() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		assertEquals(0, shadowOf(notifications).size());

		// The office moves Sam's schedule 2 by an hour, and Lee's schedule 3
		editServer(state -> {
			// Each edited record gets _mod one past the state's issued value, and the sync that
			// follows is expected to report the change.
			int stamp = state.getInt("issued") + 1;
			for (int id : new int[] {2, 3}) {
				JSONObject sched = find(state.getJSONArray("sched"), id);
				sched.put("start_utc", sched.getInt("start_utc") + 3600);
				sched.put("end_utc", sched.getInt("end_utc") + 3600);
				sched.put("_mod", stamp);
			}
		});
		// The sync is started from the Settings row instead of sync_now, so the path a user takes
		// is covered.
		openDrawerRow(main, R.string.menu_settings);
		tapSettingsRow(main, R.string.setting_sync_now);
		waitFor("changed notification", () -> shadowOf(notifications).getNotification(R.string.sched_notif_changed) != null);
		Notification n = shadowOf(notifications).getNotification(R.string.sched_notif_changed);
		assertEquals(app.getString(R.string.sched_notif_changed), n.extras.getString(Notification.EXTRA_TITLE));
		String text = n.extras.getString(Notification.EXTRA_TEXT);
		// The text ends with the job and task of schedule 2.
		assertTrue(text, text.endsWith(" Harbour Office Fit-out, Drywall"));

		MainActivity opened = openMain(shadowOf(n.contentIntent).getSavedIntent());
		waitFor("profile", () -> currentFragment(opened) instanceof ProfileFragment);
		assertEquals(0, shadowOf(notifications).size());
		// Back from the profile opened by the notification leads to Home.
		opened.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("home", () -> currentFragment(opened) instanceof HomeFragment);
	}

	/* ---------------------------------------------------------------------------------------- */

	private View openReminders(MainActivity main) {
		// Settings is opened only when it isn't already current, so the helper works when called
		// again from that screen.
		if (!(currentFragment(main) instanceof SettingsFragment))
			openDrawerRow(main, R.string.menu_settings);
		tapSettingsRow(main, R.string.setting_reminders);
		PopupWindow p = shadowOf(app).getLatestPopupWindow();
		assertTrue(p.isShowing());
		return p.getContentView();
	}

	private static void setTime(View dialog, int picker, int hour, int minute) {
		TimePicker p = dialog.findViewById(picker);
		p.setCurrentHour(hour);
		p.setCurrentMinute(minute);
	}

	/** Sunday to Saturday. */
	private static void checkDays(View dialog, boolean... days) {
		// Ids are in Sunday-first order, matching the DAY_OF_WEEK - 1 index. The days array needs
		// at least seven values or the loop throws.
		int[] ids = {R.id.check_sun, R.id.check_mon, R.id.check_tues, R.id.check_wed, R.id.check_thurs,
				R.id.check_fri, R.id.check_sat};
		for (int i = 0; i < ids.length; i++)
			((CheckBox) dialog.findViewById(ids[i])).setChecked(days[i]);
	}

	/** Today at this local time, in ms. */
	private static long today(int hour, int minute) {
		// Uses the default time zone. Seconds and milliseconds are zeroed so the result equals an
		// alarm trigger time exactly.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private ScheduledAlarm findAlarm(int action) {
		ScheduledAlarm found = null;
		// Alarms are told apart by the ALARM_ACTION int extra of their saved intent, read as 0
		// when absent. Two alarms with the same action fail the test.
		for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getIntExtra(AlarmReceiver.ALARM_ACTION, 0) == action) {
				if (found != null)
					fail("two alarms for action " + action);
				found = a;
			}
		}
		// Null when no alarm carries the action, which the refusal and clear checks rely on.
		return found;
	}

	private ScheduledAlarm alarm(int action) {
		ScheduledAlarm a = findAlarm(action);
		if (a == null)
			fail("no alarm for action " + action);
		return a;
	}

	/** The alarm goes off: AlarmManager sends its broadcast to AlarmReceiver. */
	private void fire(ScheduledAlarm alarm) {
		shadowOf(alarms).fireAlarm(alarm);
		// Idling the main looper runs the broadcast the fired alarm queued, before the test checks
		// its effects.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String selected(DropDownSelect select) {
		return ((TextView) select.findViewById(R.id.selection)).getText().toString();
	}

	private static JSONObject find(JSONArray arr, int id) {
		// Elements are read with optJSONObject, so the array must hold objects. A missing id
		// throws AssertionError instead of returning null.
		for (int i = 0; i < arr.length(); i++)
			if (arr.optJSONObject(i).optInt("id") == id)
				return arr.optJSONObject(i);
		throw new AssertionError("no record " + id);
	}
}

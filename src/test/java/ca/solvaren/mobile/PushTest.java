package ca.solvaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import ca.solvaren.mobile.fragments.NewsFragment;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.services.GcmInstanceIdListenerService;
import ca.solvaren.mobile.services.PushNotificationListenerService;
import ca.solvaren.mobile.services.SyncService;

/**
 * Push messages: registration with the push service when the main screen starts, the sync a
 * message asks for, and the periodic sync that stands in when registration fails.
 */
public class PushTest extends AppTestCase {

	@Test
	public void mainScreenRegistersTokenAndSubscribesTopics() throws Exception {
		login("sam", "sam-pass");
		waitFor("token registered", () -> PreferenceUtils.get_gcm_token(app) != null);
		String token = PreferenceUtils.get_gcm_token(app);
		assertEquals(token, server.state().getJSONObject("gcm_tokens").optString("1"));
		assertEquals(new HashSet<>(Arrays.asList("/topics/global", "/topics/org1")),
				app.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE).getStringSet(token, null));

		// The push service replaces the token and tells the app, which sends the new one
		InstanceID.getInstance(app).deleteInstanceID();
		Robolectric.buildService(GcmInstanceIdListenerService.class).create().startCommand(0, 1);
		waitFor("new token registered", () -> PreferenceUtils.get_gcm_token(app) != null
				&& !token.equals(PreferenceUtils.get_gcm_token(app)));
		assertEquals(PreferenceUtils.get_gcm_token(app), server.state().getJSONObject("gcm_tokens").optString("1"));
	}

	@Test
	public void pushMessageWithSyncSendsLocalChanges() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		// Reading a news item stays on the device until the next sync
		openDrawerRow(main, R.string.menu_news);
		waitFor("news list", () -> currentFragment(main) instanceof NewsFragment && main.findViewById(R.id.news_list) != null
				&& ((LinearLayout) main.findViewById(R.id.news_list)).getChildCount() > 0);
		((LinearLayout) main.findViewById(R.id.news_list)).getChildAt(0).performClick();
		assertEquals(0, serverRecords("news_views").length());

		// The app is in the background and its process gone when the message comes; the last sync
		// of a fresh process is long ago, so the queued sync starts at once
		freshProcess();
		Robolectric.buildService(PushNotificationListenerService.class,
				new Intent().putExtra("from", "/topics/global").putExtra("sync", "1")).create().startCommand(0, 1);
		waitFor("news view pushed", () -> serverRecords("news_views").length() > 0);
		assertEquals(1, serverRecords("news_views").getJSONObject(0).optInt("u_id"));
	}

	@Test
	public void failedRegistrationFallsBackToPeriodicSync() {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		waitFor("login form", () -> login.get().findViewById(R.id.button_settings) != null);

		// The settings screen is the main screen without a login: the server refuses its token
		login.get().findViewById(R.id.button_settings).performClick();
		MainActivity settings = openMain(waitForStarted(login.get(), MainActivity.class));
		ShadowAlarmManager.ScheduledAlarm alarm = waitForSyncAlarm(true);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(10 * 60 * 1000L, alarm.getIntervalMs());

		// When it fires, the service stays until the sync it queued reports back
		Service sync = Robolectric.buildService(SyncService.class, shadowOf(alarm.operation).getSavedIntent())
				.create().startCommand(0, 1).get();
		assertFalse(shadowOf(sync).isStoppedBySelf());
		waitFor("fallback sync done", () -> shadowOf(sync).isStoppedBySelf());

		// A registration that works ends it
		settings.finish();
		login.restart().start().resume();
		LoginActivity form = login.get();
		type(form, R.id.input_username, "sam");
		type(form, R.id.input_password, "sam-pass");
		form.findViewById(R.id.button_login).performClick();
		openMain(waitForStarted(form, MainActivity.class));
		assertNull(waitForSyncAlarm(false));
	}

	@Test
	public void periodicSyncDueWhileAnotherRunsIsRunAfterIt() throws Exception {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		waitFor("login form", () -> login.get().findViewById(R.id.button_settings) != null);
		login.get().findViewById(R.id.button_settings).performClick();
		openMain(waitForStarted(login.get(), MainActivity.class));
		ShadowAlarmManager.ScheduledAlarm alarm = waitForSyncAlarm(true);
		settleBackgroundWork();

		// The last sync began 29 s ago, so a push message's sync is put off a second; meanwhile
		// the user syncs, and the alarm fires and joins the sync put off
		Field lastSync = SyncService.class.getDeclaredField("last_sync");
		lastSync.setAccessible(true);
		lastSync.setInt(null, (int) (System.currentTimeMillis() / 1000) - 29);
		Robolectric.buildService(PushNotificationListenerService.class,
				new Intent().putExtra("from", "/topics/global").putExtra("sync", "1")).create().startCommand(0, 1);
		SyncService.sync_now(app, null);
		Service sync = Robolectric.buildService(SyncService.class, shadowOf(alarm.operation).getSavedIntent())
				.create().startCommand(0, 1).get();

		// The put-off sync comes due while the user's sync still waits for its answer; it runs
		// once that one is over
		Thread.sleep(1500);
		waitFor("fallback sync done", () -> shadowOf(sync).isStoppedBySelf());
	}

	private ShadowAlarmManager.ScheduledAlarm waitForSyncAlarm(boolean present) {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		final ShadowAlarmManager.ScheduledAlarm[] found = new ShadowAlarmManager.ScheduledAlarm[1];
		waitFor("sync alarm " + (present ? "set" : "cancelled"), () -> {
			found[0] = null;
			for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
				Intent i = shadowOf(a.operation).getSavedIntent();
				if (i.getComponent() != null && i.getComponent().getClassName().equals(SyncService.class.getName()))
					found[0] = a;
			}
			return (found[0] != null) == present;
		});
		return found[0];
	}
}

/*
 * Runs the version check path against two extra test servers started once for the class, each
 * seeded from a copy of the shared data with its own "server" entry. Tests point the hostname
 * preference at one of them, start VersionService through Robolectric's service controller, read
 * the notification it posts under NOTIFICATION_ID, and build UpdateActivity from that
 * notification's saved content intent. The alarm helper finds the repeating alarm scheduled for
 * VersionService. The service and activity helpers take intents off Robolectric's started queues,
 * so an intent that does not match is dropped and cannot be found later. The servers are stopped
 * after all tests.
 */
package ca.solvaren.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.FileHelper;
import ca.solvaren.mobile.services.VersionService;
import ca.solvaren.mobile.stubs.StandInServer;

/**
 * Version checks (hourly alarm and each main screen refresh), the update notification, the
 * version gate on server replies, and the update screen that downloads the package.
 */
public class UpdateTest extends AppTestCase {

	/** latest_version 2: the installed version 1 may still be used. */
	private static StandInServer newer;
	/**
	 * start(0) lets the server pick a free port, and the port it returns is kept here.
	 */
	private static int newerPort;
	/** min_version 2 and no package to download: version 1 is refused. */
	private static StandInServer refusing;
	private static int refusingPort;

	@BeforeClass
	public static void startVersionServers() throws Exception {
		// Both servers run for the whole class; their ports go into the hostname preference per
		// test.
		newer = serverWith("{\"org\": 1, \"min_version\": 1, \"latest_version\": 2, \"apk\": \"app-update.apk\"}");
		newerPort = newer.start(0);
		refusing = serverWith("{\"org\": 1, \"min_version\": 2, \"latest_version\": 2}");
		refusingPort = refusing.start(0);
	}

	@AfterClass
	public static void stopVersionServers() {
		newer.stop();
		refusing.stop();
	}

	/** A server on a copy of the seed data whose "server" entry is replaced. */
	private static StandInServer serverWith(String serverInfo) throws Exception {
		// Every seed file is copied into a fresh temp directory, so rewriting seed.json leaves the
		// shared data untouched.
		File data = Files.createTempDirectory("seed").toFile();
		for (File f : new File("stubs/server/data").listFiles())
			Files.copy(f.toPath(), new File(data, f.getName()).toPath());
		File seed = new File(data, "seed.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
		// Only the "server" key is replaced; every other seed entry is written back unchanged.
		json.put("server", new JSONObject(serverInfo));
		Files.write(seed.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		// A second temp directory is passed as the server's working directory, apart from the data
		// copy.
		return new StandInServer(data, Files.createTempDirectory("stand-in-server").toFile());
	}

	@Test
	public void checkForUpdateDownloadsThePackageAndOpensTheInstaller() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		openDrawerRow(main, R.string.menu_settings);
		tapSettingsRow(main, R.string.setting_update);
		// The activity is built from the intent MainActivity started, as the system would.
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class,
				waitForStarted(main, UpdateActivity.class)).setup().get();
		assertEquals(app.getString(R.string.update_optional), text(update, R.id.update_message));

		update.findViewById(R.id.button_update).performClick();
		// The installer is opened with ACTION_VIEW, so the wait matches on action, not class.
		Intent install = waitForStarted(update, Intent.ACTION_VIEW);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Without the read-grant flag the installer could not open the content Uri.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The installer reads the downloaded file through the app's FileProvider
		assertEquals("ca.solvaren.mobile.provider", install.getData().getAuthority());
		File apk = FileHelper.get_download_file(app, install.getData().getLastPathSegment());
		// The Uri's path must end with the download file's folder and name, which ties it to the
		// file resolved by its last segment.
		assertTrue(install.getData().getPath().endsWith(apk.getParentFile().getName() + "/" + apk.getName()));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/app-update.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void availableUpdateIsNotifiedAtMostOnceADay() throws Exception {
		// Set before login so the main screen's refresh checks the server that offers version 2.
		PreferenceUtils.set_hostname(app, "127.0.0.1:" + newerPort);
		login("sam", "sam-pass");

		// The main screen's refresh starts a check
		runVersionCheck(waitForService(VersionService.class));
		Notification n = updateNotification();
		assertEquals(app.getString(R.string.update_notification_available), n.extras.getString(Notification.EXTRA_TEXT));
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class,
				shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		assertEquals(app.getString(R.string.update_optional), text(update, R.id.update_message));

		// The user dismisses it. Later that day, in a new process, the hourly check posts nothing.
		notifications().cancelAll();
		freshProcess();
		// Set again after freshProcess so the hourly check reaches the same server.
		PreferenceUtils.set_hostname(app, "127.0.0.1:" + newerPort);
		runVersionCheck(hourlyAlarm());
		// The check runs but posts nothing, because a notification was already shown that day.
		assertNull(updateNotification());
	}

	@Test
	public void refusedVersionForcesTheUpdateScreen() {
		PreferenceUtils.set_hostname(app, "127.0.0.1:" + refusingPort);
		// startApp schedules the hourly alarm that is run next, before any login.
		LoginActivity login = startApp();

		// The hourly check, set when the app starts, finds the version refused
		runVersionCheck(hourlyAlarm());
		Notification n = updateNotification();
		assertEquals(app.getString(R.string.update_notification_necessary), n.extras.getString(Notification.EXTRA_TEXT));
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class,
				shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		assertEquals(app.getString(R.string.update_required), text(update, R.id.update_message));

		// This server has no package to hand out
		update.findViewById(R.id.button_update).performClick();
		// This server offers no package, so the download fails and a toast reports it.
		waitFor("download failure", () -> app.getString(R.string.update_download_fail).equals(ShadowToast.getTextOfLatestToast()));

		// Any reply that refuses the version opens the update screen, here the login's
		waitFor("login form", () -> login.findViewById(R.id.input_username) != null);
		type(login, R.id.input_username, "sam");
		type(login, R.id.input_password, "sam-pass");
		login.findViewById(R.id.button_login).performClick();
		// The refusal from the login reply starts UpdateActivity from the login screen.
		Intent forced = waitForStarted(login, UpdateActivity.class);
		// The forced start carries FLAG_ACTIVITY_NEW_TASK.
		assertTrue((forced.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// After the refusal, the login form is enabled again so the user can retry.
		waitFor("form enabled again", () -> login.findViewById(R.id.input_username).isEnabled());
	}

	/** Runs the version service for a start intent, as Android does, until it stops itself. */
	private static void runVersionCheck(Intent start) {
		// startCommand(0, 1) passes flags 0 and start id 1, as a first start.
		Service service = Robolectric.buildService(VersionService.class, start).create().startCommand(0, 1).get();
		// The check runs asynchronously; it ends when the service calls stopSelf.
		waitFor("version check", () -> shadowOf(service).isStoppedBySelf());
	}

	/** The intent that the hourly version alarm starts the service with. */
	private Intent hourlyAlarm() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Returns the first scheduled alarm whose saved intent targets VersionService, and asserts
		// that it repeats every POLL_INTERVAL.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(VersionService.class.getName())) {
				assertEquals(VersionService.POLL_INTERVAL, alarm.getIntervalMs());
				return intent;
			}
		}
		// No alarm for VersionService was scheduled.
		throw new AssertionError("no version alarm");
	}

	private Intent waitForService(Class<? extends Service> target) {
		final Intent[] found = new Intent[1];
		// Each poll takes the next started-service intent off the queue; an intent for another
		// service is dropped.
		waitFor(target.getSimpleName() + " started", () -> {
			Intent i = shadowOf(app).getNextStartedService();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(target.getName()))
				found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	private static Intent waitForStarted(android.app.Activity from, String action) {
		final Intent[] found = new Intent[1];
		// Unlike the class-based wait, this matches the started activity by action; non-matching
		// intents are still taken off the queue.
		waitFor(action + " started", () -> {
			Intent i = shadowOf(from).getNextStartedActivity();
			if (i != null && action.equals(i.getAction()))
				found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification updateNotification() {
		// Returns null when no notification is posted under NOTIFICATION_ID, as after cancelAll.
		return shadowOf(notifications()).getNotification(VersionService.NOTIFICATION_ID);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

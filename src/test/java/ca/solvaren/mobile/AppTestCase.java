package ca.solvaren.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import ca.solvaren.mobile.fragments.SettingsFragment;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.obj.Auth;
import ca.solvaren.mobile.net.NetworkHelper;
import ca.solvaren.mobile.services.LocationService;
import ca.solvaren.mobile.services.SyncService;
import ca.solvaren.mobile.services.VersionService;
import ca.solvaren.mobile.stubs.StandInServer;

/**
 * Drives the app as a user does against the stand-in server: one fresh server per test class, the
 * app pointed at it through its own server settings, and the login screen as the way in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Static so it is shared by the class's tests; reseedServer and editServer replace it.
	 */
	protected static StandInServer server;
	/**
	 * Kept so every restart listens where the app's hostname setting points.
	 */
	protected static int port;

	protected Application app;

	/** The stand-in server's work folder; uploaded files are under files/. */
	protected static File serverWork;

	@BeforeClass
	public static void startServer() throws Exception {
		serverWork = Files.createTempDirectory("stand-in-server").toFile();
		server = new StandInServer(new File("stubs/server/data"), serverWork);
		port = server.start(0);
	}

	/**
	 * Starts the server over from its seed on the same port, for a test class whose tests change
	 * the same records.
	 */
	protected static void reseedServer() throws Exception {
		server.stop();
		// A new work folder makes the restart begin from the seed rather than the saved state that
		// editServer reuses.
		serverWork = Files.createTempDirectory("stand-in-server").toFile();
		server = new StandInServer(new File("stubs/server/data"), serverWork);
		server.start(port);
	}

	public interface ServerEdit {
		void apply(JSONObject state) throws Exception;
	}

	/**
	 * Changes the server's data the way its back office would: the server is stopped, its saved
	 * state edited, and a new one started from it on the same port. An edited record that the app
	 * should receive on its next sync needs a "_mod" above the state's "issued".
	 */
	protected static void editServer(ServerEdit edit) throws Exception {
		// Stopped first, so state.json is not changed under the running server, and the new server
		// starts from the edited file.
		server.stop();
		File saved = new File(serverWork, "state.json");
		// Read and written as UTF-8 both ways, so non-ASCII text in records survives the edit.
		JSONObject state = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		edit.apply(state);
		Files.write(saved.toPath(), state.toString().getBytes("UTF-8"));
		server = new StandInServer(new File("stubs/server/data"), serverWork);
		server.start(port);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * The app keeps process-wide statics (cached preferences, network helpers, the in-memory
	 * cache, sync flags, FileProvider's roots); each test starts from a fresh process as far as
	 * they are concerned.
	 */
	@Before
	public void freshProcess() throws Exception {
		// Reset first; the hostname and https settings are written afterwards so the reset cannot
		// undo them.
		resetStatics(PreferenceUtils.class, Logger.class, Config.class, Cache.class, SyncService.class,
				VersionService.class, NetworkHelper.class, FileProvider.class);
		Auth.reset();
		app = RuntimeEnvironment.getApplication();
		PreferenceUtils.set_hostname(app, "127.0.0.1:" + port);
		PreferenceUtils.set_https(app, false);
	}

	/**
	 * Captured when the class loads, before any setDeviceTime, so each test restores the real
	 * zone.
	 */
	private static final TimeZone machineZone = TimeZone.getDefault();

	@After
	public void leaveNothingRunning() throws Exception {
		// Background work is settled before the zone is restored, so a pending sync still runs
		// under the test's clock.
		settleBackgroundWork();
		TimeZone.setDefault(machineZone);
	}

	/**
	 * Sets the device's clock to this time of day, through its time zone, so that a test of
	 * "today", of a time later today or of an alarm going off does not depend on the hour it runs
	 * at. Returns the zone's offset in seconds: the app reads schedule times as local times
	 * written as UTC, while the stand-in server drops a schedule whose end_utc has passed as UTC,
	 * so the offset is never negative.
	 */
	protected static int setDeviceTime(int hour, int minute) {
		long day = 24 * 3600 * 1000L;
		// UTC time of day is now % day. The offset is target minus that, wrapped into [0, day).
		// E.g. UTC 14:00, wanted 09:00: 9h - 14h + 24h = 19h. The local date may then be a day
		// after the UTC date. The offset stays under 86,400,000, so the int cast is exact.
		long offset = ((hour * 60 + minute) * 60 * 1000L - System.currentTimeMillis() % day + day) % day;
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test/Clock"));
		return (int) (offset / 1000);
	}

	/**
	 * A device with GPS and network location on and the location permission granted. A bound
	 * service is not created under Robolectric, so LocationService is created here and its binder
	 * handed to bindService, as BIND_AUTO_CREATE does on a device. Fixes are fed through the
	 * returned manager's shadow (simulateLocation).
	 */
	protected LocationManager locationDevice() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Created before bindService is called, so the binder handed over belongs to a created
		// service.
		locationService = Robolectric.buildService(LocationService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
				locationService.get().onBind(new Intent(app, LocationService.class)));
		return lm;
	}

	private ServiceController<LocationService> locationService;

	/**
	 * What a test leaves running must not reach into the next one: a location request still open
	 * (its timer runs 15 minutes on a real executor) is answered by destroying the service, and a
	 * sync put off by SyncService.queue_sync (up to 30 s, also on a real executor, with this
	 * test's context) is waited for, about 40 s at most.
	 */
	protected void settleBackgroundWork() throws Exception {
		if (locationService != null)
			locationService.destroy();
		// Private SyncService fields read by name; renaming them there breaks this wait.
		Field enqueued = SyncService.class.getDeclaredField("sync_enqueued");
		Field syncing = SyncService.class.getDeclaredField("sync_in_progress");
		enqueued.setAccessible(true);
		syncing.setAccessible(true);
		// 800 polls of 50 ms is about 40 s. The main looper is idled each time, so callbacks a
		// sync posts there can run and let it finish.
		for (int i = 0; i < 800 && (enqueued.getBoolean(null) || syncing.getBoolean(null)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/**
	 * Runs SyncService.sync_now and waits for its answer. A sync already running (one that
	 * queue_sync started) answers NETWORK_BUSY at once; then it is tried again once that one is
	 * over, so what the app holds now reaches the server.
	 */
	protected NetworkHelper.NETWORK_ERROR syncNow() {
		final NetworkHelper.NETWORK_ERROR[] result = new NetworkHelper.NETWORK_ERROR[1];
		// result[0] is cleared each try. A BUSY answer given at once retries. An answer still to
		// come leaves null, which ends this loop, and the next wait waits for it.
		waitFor("a sync of its own", () -> {
			result[0] = null;
			SyncService.sync_now(app, (error, count) -> result[0] = error);
			return result[0] != NetworkHelper.NETWORK_ERROR.NETWORK_BUSY;
		});
		waitFor("the sync", () -> result[0] != null);
		return result[0];
	}

	private static void resetStatics(Class<?>... classes) throws Exception {
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m))
					continue;
				f.setAccessible(true);
				// Collections are cleared in place, final ones included, since a final field
				// cannot be replaced.
				if (List.class.isAssignableFrom(f.getType())) {
					if (f.get(null) != null)
						((List<?>) f.get(null)).clear();
					continue;
				}
				if (Map.class.isAssignableFrom(f.getType())) {
					if (f.get(null) != null)
						((Map<?, ?>) f.get(null)).clear();
					continue;
				}
				// Other final statics are constants and stay as they are. Primitives other than
				// boolean, int and long are left unchanged.
				if (Modifier.isFinal(m))
					continue;
				Class<?> t = f.getType();
				if (t == boolean.class)
					f.setBoolean(null, false);
				else if (t == int.class)
					f.setInt(null, 0);
				else if (t == long.class)
					f.setLong(null, 0L);
				else if (!t.isPrimitive())
					f.set(null, null);
			}
		}
	}

	/** Runs the main looper and waits, up to about 40 s, for the condition. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// The main looper is idled before each check, so posted callbacks run before the condition
		// is read.
		for (int i = 0; i < 800; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Starts the app at its launcher, as Android does. */
	protected LoginActivity startApp() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		return login;
	}

	/** Logs in through the login form and returns the main screen it opens. */
	protected MainActivity login(String user, String pass) {
		LoginActivity login = startApp();
		waitFor("login form", () -> login.findViewById(R.id.input_username) != null);
		type(login, R.id.input_username, user);
		type(login, R.id.input_password, pass);
		login.findViewById(R.id.button_login).performClick();
		Intent next = waitForStarted(login, MainActivity.class);
		return openMain(next);
	}

	/** The last main screen that openMain started, to pause, resume or recreate it as Android does. */
	protected ActivityController<MainActivity> mainController;

	protected MainActivity openMain(Intent intent) {
		mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity main = mainController.get();
		waitFor("main screen", () -> currentFragment(main) != null);
		return main;
	}

	protected static Intent waitForStarted(Activity from, Class<? extends Activity> target) {
		final Intent[] found = new Intent[1];
		waitFor(target.getSimpleName() + " started", () -> {
			// Each call takes the started intent off the queue, so intents for other activities
			// found first are dropped.
			Intent i = shadowOf(from).getNextStartedActivity();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(target.getName()))
				found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** Answers the system's permission dialog that the app opened. */
	protected void answerPermissions(Activity a, boolean grant) {
		IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		// The requested names are read from the request and sent back with one result for each.
		String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		int[] results = new int[names.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		// Granted on the app too, so a later permission check agrees with the answer.
		if (grant)
			shadowOf(app).grantPermissions(names);
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static Fragment currentFragment(Activity a) {
		// Runs pending transactions, so a fragment just committed is found.
		a.getFragmentManager().executePendingTransactions();
		return a.getFragmentManager().findFragmentById(R.id.main_content);
	}

	/** Opens a drawer row by its title, as a tap on it does. */
	protected static void openDrawerRow(MainActivity main, int titleId) {
		String title = main.getString(titleId);
		for (int listId : new int[] {R.id.drawer_upper, R.id.drawer_lower}) {
			ListView list = main.findViewById(listId);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
					list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
					// Called for its pending-transaction side effect, so the opened screen is in
					// place on return.
					currentFragment(main);
					return;
				}
			}
		}
		fail("no drawer row " + title);
	}

	/** The records of a state key that the server holds now. */
	protected static JSONArray serverRecords(String key) {
		return server.state().optJSONArray(key);
	}

	protected static JSONObject serverRecord(String key, int id) {
		JSONArray arr = serverRecords(key);
		for (int i = 0; arr != null && i < arr.length(); i++)
			if (arr.optJSONObject(i).optInt("id") == id)
				return arr.optJSONObject(i);
		return null;
	}

	protected static View shown(View root, int id) {
		View v = root.findViewById(id);
		assertNotNull(v);
		// A view inside a row built apart from the screen is not shown, but it passes on its own
		// VISIBLE.
		assertTrue(v.isShown() || v.getVisibility() == View.VISIBLE);
		return v;
	}

	/** The rows of the screen's list, as the first text each row shows. */
	protected static List<String> listRows(MainActivity main) {
		return rows((ListView) currentFragment(main).getView().findViewById(R.id.list));
	}

	protected static void tapListRow(MainActivity main, String text) {
		tapRow(main, currentFragment(main).getView().findViewById(R.id.list), text);
	}

	/** The first shown text of each row. */
	protected static List<String> rows(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(texts(list.getAdapter().getView(i, null, list)).get(0));
		return names;
	}

	/** Taps the list row that shows the text, as a user does. */
	protected static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no recycled view builds a fresh row, not the one on screen.
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		fail("no row " + text + " in " + rows(list));
	}

	/** Taps the row, then lets the screen it opens take its place. */
	protected static void tapRow(MainActivity main, ListView list, String text) {
		tapRow(list, text);
		currentFragment(main);
	}

	/** Every shown text under the view, in layout order. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A view that is not VISIBLE is skipped with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Taps a Settings row by its title's string id, as the rows' ids are. */
	protected void tapSettingsRow(MainActivity main, int row) {
		waitFor("settings", () -> currentFragment(main) instanceof SettingsFragment && currentFragment(main).getView() != null);
		ListView list = currentFragment(main).getView().findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemId(i) == row) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, row);
				return;
			}
		fail("no settings row " + app.getString(row));
	}
}

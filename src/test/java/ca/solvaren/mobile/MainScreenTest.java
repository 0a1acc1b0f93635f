/*
 * Exercises MainActivity's shell after a login. It checks which drawer rows show for a user with
 * and without permissions, that each row opens its fragment, the news row's unread count, Back
 * down the fragment stack, and reopening the drawer over the settings screen. Robolectric draws no
 * frames and binds no real services, so helpers step the drawer's slide by hand and register
 * service binders with the shadow application. The logout test runs end to end. The running trip
 * must be pushed, push registration and reminders cleared, and the login screen started.
 */
package ca.solvaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ca.solvaren.mobile.fragments.HomeFragment;
import ca.solvaren.mobile.fragments.NewsFragment;
import ca.solvaren.mobile.fragments.ProfileFragment;
import ca.solvaren.mobile.fragments.SelectUserFragment;
import ca.solvaren.mobile.fragments.SettingsFragment;
import ca.solvaren.mobile.fragments.SupervisorFragment;
import ca.solvaren.mobile.fragments.documents.DocumentTypesFragment;
import ca.solvaren.mobile.fragments.equipment.EquipmentListFragment;
import ca.solvaren.mobile.fragments.equipment.EquipmentProfileFragment;
import ca.solvaren.mobile.fragments.inspections.InspectionTypesFragment;
import ca.solvaren.mobile.fragments.jobs.SelectJobFragment;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.services.LocationService;
import ca.solvaren.mobile.services.TripTrackingService;
import ca.solvaren.mobile.services.receivers.AlarmReceiver;
import ca.solvaren.mobile.ui.notifications.TimecardReminder;

/**
 * The main screen's shell: the drawer and its rows, the unread news badge, Back down the fragment
 * stack, and logging out.
 */
public class MainScreenTest extends AppTestCase {

	@Test
	public void drawerRowsOpenTheirScreens() {
		MainActivity main = login("sam", "sam-pass");
		// For this login the upper list holds these eight rows in this order. Settings, opened
		// below, is not among them.
		assertEquals(Arrays.asList(main.getString(R.string.menu_home), main.getString(R.string.menu_profile),
				main.getString(R.string.menu_people), main.getString(R.string.menu_news),
				main.getString(R.string.menu_jobs), main.getString(R.string.menu_docs),
				main.getString(R.string.menu_super), main.getString(R.string.menu_insp)), rows(main, R.id.drawer_upper));

		// Each pair is a row's string id and the fragment class that row must open. Home comes
		// last, so the loop ends on the home screen.
		Object[][] opens = {{R.string.menu_profile, ProfileFragment.class}, {R.string.menu_people, SelectUserFragment.class},
				{R.string.menu_news, NewsFragment.class}, {R.string.menu_jobs, SelectJobFragment.class},
				{R.string.menu_docs, DocumentTypesFragment.class}, {R.string.menu_super, SupervisorFragment.class},
				{R.string.menu_insp, InspectionTypesFragment.class}, {R.string.menu_settings, SettingsFragment.class},
				{R.string.menu_home, HomeFragment.class}};
		for (Object[] row : opens) {
			openDrawerRow(main, (Integer) row[0]);
			// Compares the exact class, so a subclass would fail.
			assertEquals(row[1], currentFragment(main).getClass());
		}
	}

	@Test
	public void rowsThatNeedAPermissionAreHiddenWithoutIt() {
		MainActivity main = login("wes", "wes-pass");
		// Without the permissions behind the later rows, this login sees only the first five.
		assertEquals(Arrays.asList(main.getString(R.string.menu_home), main.getString(R.string.menu_profile),
				main.getString(R.string.menu_people), main.getString(R.string.menu_news),
				main.getString(R.string.menu_jobs)), rows(main, R.id.drawer_upper));
	}

	@Test
	public void newsBadgeCountsUnreadNews() {
		MainActivity main = login("sam", "sam-pass");
		// Two news items start unread.
		waitFor("badge of two unread", () -> "2".equals(newsBadge(main)));

		openDrawerRow(main, R.string.menu_news);
		waitFor("news list", () -> main.findViewById(R.id.news_list) != null
				&& ((LinearLayout) main.findViewById(R.id.news_list)).getChildCount() == 2);
		((LinearLayout) main.findViewById(R.id.news_list)).getChildAt(0).performClick();

		// The drawer is opened again before the badge is read, and the count must drop to one.
		openDrawerWithMenuKey(main);
		waitFor("badge of one unread", () -> "1".equals(newsBadge(main)));
	}

	@Test
	public void backGoesDownTheStackToHomeAndStops() {
		MainActivity main = login("sam", "sam-pass");
		openDrawerRow(main, R.string.menu_super);
		ListView menu = currentFragment(main).getView().findViewById(R.id.list);
		int notes = -1;
		// The notes row is found by its item id, a string resource, rather than by position. It is
		// then clicked through the list as a tap would be.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItemId(i) == R.string.super_notes)
				notes = i;
		menu.performItemClick(menu.getAdapter().getView(notes, null, menu), notes, R.string.super_notes);
		assertTrue(currentFragment(main) instanceof SelectJobFragment);

		// Back pops the job picker, then the supervisor menu, and then stays on Home without
		// finishing the activity.
		back(main);
		assertTrue(currentFragment(main) instanceof SupervisorFragment);
		back(main);
		assertTrue(currentFragment(main) instanceof HomeFragment);
		back(main);
		assertTrue(currentFragment(main) instanceof HomeFragment);
		assertFalse(main.isFinishing());
	}

	@Test
	public void drawerOverTheSettingsScreenKeepsTheScreenChosenFromIt() {
		login("sam", "sam-pass");
		// The screen the login form's settings button opens, here with a user logged in
		MainActivity main = openMain(new Intent(app, MainActivity.class)
				.putExtra(MainActivity.EXTRA_FRAG_INTENT, MainActivity.FRAG_INTENT_SETTINGS));
		assertTrue(currentFragment(main) instanceof SettingsFragment);
		openDrawerWithMenuKey(main);
		openDrawerRow(main, R.string.menu_news);
		settleDrawer(main);
		// The depth is recorded only after the closing slide has settled.
		int depth = main.getFragmentManager().getBackStackEntryCount();

		openDrawerWithMenuKey(main);
		assertTrue(currentFragment(main) instanceof NewsFragment);
		// Opening the drawer again must keep the news screen and push no further entry.
		assertEquals(depth, main.getFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void logOutStopsTheTripPushesItAndClearsTheUser() {
		// Fine location is granted so that trip tracking can start.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		TripTrackingService trips = servicesBindAsOnADevice();
		MainActivity main = login("sam", "sam-pass");
		waitFor("push registration", () -> server.state().optJSONObject("gcm_tokens").has("1"));
		// Queues a timecard reminder so the test can check that logout cancels it.
		TimecardReminder.set_reminders(app, 7, 0, 15, 30, false, true, true, true, true, true, false);
		assertTrue(reminderQueued());
		startTripInTheFord(main);

		openDrawerRow(main, R.string.menu_logout);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.logout_conf), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs the work the dialog posted. Cancelling must leave the session and the trip
		// running.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Client.is_logged_in(app));
		assertTrue(trips.isTrackingInProgress());

		openDrawerRow(main, R.string.menu_logout);
		// Confirming the dialog starts the login screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = waitForStarted(main, LoginActivity.class);

		assertFalse(trips.isTrackingInProgress());
		JSONArray pushed = serverRecords("trips");
		// Stopping the trip pushes exactly one record, for equipment 4 driven by user 1.
		assertEquals(1, pushed.length());
		assertEquals(4, pushed.optJSONObject(0).optInt("e_id"));
		assertEquals(1, pushed.optJSONObject(0).optInt("by"));
		assertFalse(server.state().optJSONObject("gcm_tokens").has("1"));
		assertFalse(Client.is_logged_in(app));
		// After logout the stored reminder-in preference reads -1 and no timecard alarm is queued.
		assertEquals(-1, PreferenceUtils.get_reminder_in_pref(app));
		assertFalse(reminderQueued());
		assertTrue(main.isFinishing());

		// The login screen is built from the started Intent to show that it presents the form
		// rather than logging in again.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		waitFor("login form", () -> login.findViewById(R.id.input_username) != null);
	}

	private boolean reminderQueued() {
		// Scans the alarms scheduled with AlarmManager for one whose saved intent carries the
		// timecard-reminder action. 0 is the fallback when the extra is missing.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmReceiver.ALARM_ACTION, 0) == AlarmReceiver.NOTIF_TIMECARD_REMINDER)
				return true;
		return false;
	}

	/**
	 * Binding with BIND_AUTO_CREATE creates the service and hands back its binder, and unbinding
	 * calls no onServiceDisconnected; Robolectric needs to be told both.
	 */
	private TripTrackingService servicesBindAsOnADevice() {
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// Each service is created here and its binder registered, so a bind from the app reaches
		// this instance. trips is returned so the test can read its tracking state.
		LocationService loc = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
				loc.onBind(new Intent(app, LocationService.class)));
		TripTrackingService trips = Robolectric.buildService(TripTrackingService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TripTrackingService.class),
				trips.onBind(new Intent(app, TripTrackingService.class)));
		return trips;
	}

	/** Home, Vehicles, All, the Ford's profile and its start-trip button. */
	private static void startTripInTheFord(MainActivity main) {
		main.findViewById(R.id.button_vehicles).performClick();
		waitFor("vehicle list", () -> currentFragment(main) instanceof EquipmentListFragment
				&& main.findViewById(R.id.equip_all) != null);
		main.findViewById(R.id.equip_all).performClick();
		// The list is searched and clicked inside the wait, since the rows may still be loading
		// when All is clicked.
		waitFor("the Ford", () -> {
			ListView list = main.findViewById(R.id.equip_list);
			for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
				TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.equip_name);
				if (name != null && "Ford F-150".equals(name.getText().toString())) {
					list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
					return true;
				}
			}
			return false;
		});
		waitFor("start trip button", () -> {
			View start = main.findViewById(R.id.vehicle_track_start);
			return currentFragment(main) instanceof EquipmentProfileFragment && start != null
					&& start.getVisibility() == View.VISIBLE;
		});
		main.findViewById(R.id.vehicle_track_start).performClick();
		// Idling the main looper runs the work that the start button posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> rows(MainActivity main, int listId) {
		ListView list = main.findViewById(listId);
		List<String> out = new ArrayList<>();
		// Each label is String.valueOf of an adapter item, read straight from the list with the
		// given id.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(String.valueOf(list.getAdapter().getItem(i)));
		return out;
	}

	private static String newsBadge(MainActivity main) {
		ListView list = main.findViewById(R.id.drawer_upper);
		int at = rows(main, R.id.drawer_upper).indexOf(main.getString(R.string.menu_news));
		// Builds the news row from the adapter and reads its count view. A count that isn't
		// VISIBLE reads as the empty string.
		TextView count = list.getAdapter().getView(at, null, list).findViewById(R.id.count);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	/**
	 * The MENU key slides the drawer open. Robolectric draws no frames, so the test runs the
	 * drawer's per-frame scroll step itself until the slide settles.
	 */
	private static void openDrawerWithMenuKey(MainActivity main) {
		// Only ACTION_DOWN is sent for MENU.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		DrawerLayout container = main.findViewById(R.id.drawer_container);
		waitFor("drawer open", () -> {
			// Each poll advances the clock by one 16 ms frame and calls computeScroll, which moves
			// the drawer one step of its slide.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			container.computeScroll();
			return container.isDrawerOpen(main.findViewById(R.id.drawer));
		});
	}

	/** Lets the drawer's closing slide run to its end, as drawn frames do. */
	private static void settleDrawer(MainActivity main) {
		DrawerLayout container = main.findViewById(R.id.drawer_container);
		waitFor("drawer closed", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			container.computeScroll();
			return !container.isDrawerOpen(main.findViewById(R.id.drawer));
		});
	}

	private static void back(MainActivity main) {
		// Both down and up are sent, since an activity handles Back on the key release.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		currentFragment(main);
	}
}

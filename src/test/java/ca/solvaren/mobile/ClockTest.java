/*
 * Robolectric tests that drive the clock screens through MainActivity's real UI, then check what a
 * sync left in the stub server's records. A test logs in, reaches ClockFragment through openClock
 * or waitForClock, and fills the clock-in popup with pick. It confirms, waits for HomeFragment to
 * return, then calls sync so that punches and lastPunch can read the server's punches. The
 * location manager set in device is shared with fix, which feeds GPS fixes into the app. Between
 * two punches of one user, tests wait for the next wall-clock second, because the server tells a
 * user's punches apart by their second.
 */
package ca.solvaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ca.solvaren.mobile.fragments.ClockFragment;
import ca.solvaren.mobile.fragments.HomeFragment;
import ca.solvaren.mobile.fragments.ProfileFragment;
import ca.solvaren.mobile.net.NetworkHelper;
import ca.solvaren.mobile.services.LocationService;
import ca.solvaren.mobile.services.SyncService;
import ca.solvaren.mobile.ui.widgets.DropDownSelect;

/**
 * The time clock: clocking oneself in (job, task, location, important notes), out and to another
 * job, "go again", the schedule preselect, the job list rules, the GPS requirement, and a
 * supervisor clocking employees.
 */
public class ClockTest extends AppTestCase {

	/**
	 * Device location manager, set before each test; fix simulates locations on it and the GPS
	 * test turns its GPS provider off.
	 */
	private LocationManager lm;

	@Before
	public void device() throws Exception {
		// Each test starts from the seeded clock states (Wes out, Lee in on job 1)
		reseedServer();
		lm = locationDevice();
	}

	@Test
	public void clockInSendsShiftLocationAndShowsImportantNotesOnce() {
		MainActivity main = login("wes", "wes-pass");
		View form = openClockInForm(openClock(main));
		pick(form.findViewById(R.id.job_select), "Maple Street Renovation");
		pick(form.findViewById(R.id.task_select), "Framing");
		form.findViewById(R.id.dialog_action_pos).performClick();
		// Whole epoch seconds at the first clock-in, kept so the second clock-in below can wait
		// until the clock has moved past this second.
		long second = System.currentTimeMillis() / 1000;

		// Only job 1's unviewed important note shows, then the clock goes home
		View notes = waitForPopup(R.id.notes);
		assertEquals(Arrays.asList("Gate code is 4412. Keep the side gate locked."), texts(notes.findViewById(R.id.notes)));
		assertEquals(app.getString(R.string.clock_in_success), ShadowToast.getTextOfLatestToast());
		notes.findViewById(R.id.button_pos).performClick();
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);

		fix(43.7, -79.4, 8);
		sync();
		sync(); // the location goes once the shift has its server id
		// User 2 is Wes; status 1 marks an in punch and 0 an out punch, as the switch and
		// clock-out tests below show.
		JSONObject punch = lastPunch(2);
		assertEquals(1, punch.optInt("status"));
		assertEquals(1, punch.optInt("job_id"));
		assertEquals(2, punch.optInt("t_id"));
		assertEquals(43.7, punch.optDouble("gps_lat"), 1e-6);
		assertEquals(-79.4, punch.optDouble("gps_long"), 1e-6);
		assertEquals(8, punch.optInt("gps_acc"));
		// The server's user record carries the job currently clocked into; clocking out sets it
		// back to 0, as the next test checks.
		assertEquals(1, serverRecord("users", 2).optInt("j_id"));
		// count returns how many note_views records have id 1, so exactly one view of note 1 was
		// recorded.
		assertEquals(1, count(serverRecords("note_views"), "id", 1));

		// Out and back in on the same job: the note has been seen. The server tells one user's
		// punches apart by their second.
		openClock(main).getView().findViewById(R.id.button_clock_out).performClick();
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);
		waitFor("the next second", () -> System.currentTimeMillis() / 1000 > second);
		form = openClockInForm(openClock(main));
		pick(form.findViewById(R.id.job_select), "Maple Street Renovation");
		pick(form.findViewById(R.id.task_select), "Framing");
		form.findViewById(R.id.dialog_action_pos).performClick();
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);
		assertEquals(app.getString(R.string.clock_in_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void switchJobThenClockOut() {
		MainActivity main = login("lee", "lee-pass");
		View clock = openClock(main).getView();
		// Lee is seeded clocked in, so the screen shows the current job and task and switches jobs
		// with button_pos instead of opening a clock-in form.
		assertEquals("Maple Street Renovation, Framing", text(clock, R.id.last_clock_details));
		pick(clock.findViewById(R.id.job_select), "Harbour Office Fit-out");
		pick(clock.findViewById(R.id.task_select), "Drywall");
		clock.findViewById(R.id.button_pos).performClick();
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);
		assertEquals(app.getString(R.string.clock_switch_success), ShadowToast.getTextOfLatestToast());

		clock = openClock(main).getView();
		assertEquals("Harbour Office Fit-out, Drywall", text(clock, R.id.last_clock_details));
		clock.findViewById(R.id.button_clock_out).performClick();
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);
		assertEquals(app.getString(R.string.clock_out_success), ShadowToast.getTextOfLatestToast());

		sync();
		List<JSONObject> punches = punches(3);
		// punches sorts by time then id, so the switch's in punch is second to last and the
		// clock-out last; seeded punches may come before them.
		JSONObject in = punches.get(punches.size() - 2);
		assertEquals(1, in.optInt("status"));
		assertEquals(2, in.optInt("job_id"));
		assertEquals(3, in.optInt("t_id"));
		assertEquals(0, punches.get(punches.size() - 1).optInt("status"));
		assertEquals(0, serverRecord("users", 3).optInt("j_id"));
	}

	@Test
	public void goAgainRepeatsTheLastShift() {
		MainActivity main = login("wes", "wes-pass");
		View clock = openClock(main).getView();
		// Wes's seeded last shift is shown here, and button_again repeats it directly without the
		// clock-in form.
		assertEquals("Harbour Office Fit-out, Drywall", text(clock, R.id.last_clock_details));
		shown(clock, R.id.button_again).performClick();
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);
		assertEquals(app.getString(R.string.clock_in_success), ShadowToast.getTextOfLatestToast());

		sync();
		JSONObject punch = lastPunch(2);
		assertEquals(1, punch.optInt("status"));
		assertEquals(2, punch.optInt("job_id"));
		assertEquals(3, punch.optInt("t_id"));
	}

	@Test
	public void aScheduleStartingWithinTheHourPreselectsItsJobAndTask() throws Exception {
		// The returned offset is added to the real epoch seconds below, so start_utc lands 1800
		// seconds (half an hour) after the device's shifted time, inside the one-hour window.
		int offset = setDeviceTime(12, 0);
		// Sam's schedule 2 (job 2, task 3) now starts in half an hour
		editServer(state -> {
			JSONObject sched = find(state.getJSONArray("sched"), 2);
			int start = (int) (System.currentTimeMillis() / 1000) + offset + 1800;
			sched.put("start_utc", start);
			// The schedule runs 3600 seconds from its start.
			sched.put("end_utc", start + 3600);
		});
		MainActivity main = login("sam", "sam-pass");
		View form = openClockInForm(openClock(main));
		assertEquals("Harbour Office Fit-out", selected(form.findViewById(R.id.job_select)));
		assertEquals("Drywall", selected(form.findViewById(R.id.task_select)));
		form.findViewById(R.id.dialog_action_pos).performClick();
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);

		sync();
		JSONObject punch = lastPunch(1);
		assertEquals(2, punch.optInt("job_id"));
		assertEquals(3, punch.optInt("t_id"));
	}

	@Test
	public void jobListKeepsTheCategoryAndPutsTheMostUsedFirst() {
		MainActivity main = login("sam", "sam-pass");
		openDrawerRow(main, R.string.menu_settings);
		// This setting limits the clock's job list to one category, picked from the selector
		// popup.
		tapSettingsRow(main, R.string.setting_category_restrict);
		waitFor("categories", () -> shadowOf(app).getLatestPopupWindow() != null
				&& shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.selector_list) != null);
		tapRow(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.selector_list), "Residential");
		openDrawerRow(main, R.string.menu_home);

		// Residential jobs only; with equal counts by name
		View form = openClockInForm(openClock(main));
		assertEquals(Arrays.asList("Maple Street Renovation", "Oak Avenue Deck"), options(form.findViewById(R.id.job_select)));
		pick(form.findViewById(R.id.job_select), "Oak Avenue Deck");
		String custom = app.getString(R.string.custom_list_item);
		// The task list begins with the custom entry; the two unused tasks follow by name, Deck
		// boards before Demolition.
		assertEquals(Arrays.asList(custom, "Deck boards", "Demolition"), options(form.findViewById(R.id.task_select)));
		pick(form.findViewById(R.id.task_select), "Demolition");
		form.findViewById(R.id.dialog_action_pos).performClick();
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);
		openClock(main).getView().findViewById(R.id.button_clock_out).performClick();
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);
		// The server tells one user's punches apart by their second
		long second = System.currentTimeMillis() / 1000;
		waitFor("the next second", () -> System.currentTimeMillis() / 1000 > second);

		// The job and the task used come first; then a custom task
		form = openClockInForm(openClock(main));
		assertEquals(Arrays.asList("Oak Avenue Deck", "Maple Street Renovation"), options(form.findViewById(R.id.job_select)));
		pick(form.findViewById(R.id.job_select), "Oak Avenue Deck");
		// After one use, Demolition moves ahead of Deck boards, just as Oak Avenue Deck moved
		// ahead of Maple Street Renovation.
		assertEquals(Arrays.asList(custom, "Demolition", "Deck boards"), options(form.findViewById(R.id.task_select)));
		pick(form.findViewById(R.id.task_select), custom);
		View text = waitForPopup(R.id.text_field);
		((EditText) text.findViewById(R.id.text_field)).setText("  Haul railings  ");
		text.findViewById(R.id.dialog_action_pos).performClick();
		form.findViewById(R.id.dialog_action_pos).performClick();
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);

		fix(43.7, -79.4, 8);
		sync();
		List<JSONObject> punches = punches(1);
		// Sam's three punches: in on Demolition, out, and in on the custom task.
		assertEquals(3, punches.size());
		// The out punch carries job 0; Oak Avenue Deck is job 3.
		assertEquals(Arrays.asList(3, 0, 3), Arrays.asList(punches.get(0).optInt("job_id"), punches.get(1).optInt("job_id"), punches.get(2).optInt("job_id")));
		assertEquals(1, punches.get(0).optInt("t_id"));
		// A custom task is sent as t_id 0 with its text in t_cust.
		assertEquals(0, punches.get(2).optInt("t_id"));
		assertEquals("Haul railings", punches.get(2).optString("t_cust"));
	}

	@Test
	public void withGpsRequiredAndNoLocationThePunchIsRefused() throws Exception {
		// GPS is required for user 2 on the server before login, and the GPS provider is then
		// turned off on the device.
		editServer(state -> find(state.getJSONArray("users"), 2).put("gps_req", 1));
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity main = login("wes", "wes-pass");
		currentFragment(main).getView().findViewById(R.id.button_clock).performClick();
		waitFor("refused", () -> app.getString(R.string.error_gps_disabled).equals(ShadowToast.getTextOfLatestToast()));
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);

		// Also when the screen is paused and resumed while its data still loads
		ShadowToast.reset();
		// The latch blocks AsyncTask's serial executor, so any task the clock screen queues there
		// waits behind it; the screen is still loading during pause and resume, and countDown lets
		// it finish.
		CountDownLatch loading = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				loading.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		currentFragment(main).getView().findViewById(R.id.button_clock).performClick();
		// Idling the main looper lets the click's work run up to the blocked executor before the
		// activity is paused.
		shadowOf(Looper.getMainLooper()).idle();
		mainController.pause().resume();
		loading.countDown();
		waitFor("refused again", () -> app.getString(R.string.error_gps_disabled).equals(ShadowToast.getTextOfLatestToast()));
		waitFor("home again", () -> currentFragment(main) instanceof HomeFragment);
	}

	@Test
	public void locationGrantedAfterTheServiceWentAwayStillClocksIn() {
		// With the permission denied, the clock button first asks for location through an activity
		// started for result.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity main = login("wes", "wes-pass");
		currentFragment(main).getView().findViewById(R.id.button_clock).performClick();
		waitFor("location asked for", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		// The service goes away while the dialog is shown
		((ClockFragment) currentFragment(main)).onServiceDisconnected(new ComponentName(app, LocationService.class));
		// answerPermissions answers the request with a grant; the clock screen must still open
		// even though the service was disconnected.
		answerPermissions(main, true);

		View form = openClockInForm(waitForClock(main));
		pick(form.findViewById(R.id.job_select), "Harbour Office Fit-out");
		pick(form.findViewById(R.id.task_select), "Drywall");
		form.findViewById(R.id.dialog_action_pos).performClick();
		waitFor("clocked in", () -> app.getString(R.string.clock_in_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void supervisorClocksEmployeesInAndOut() {
		MainActivity main = login("sam", "sam-pass");
		View people = openSupervisorClock(main);
		people.findViewById(R.id.people_position).performClick(); // clocked out
		tapRow(people.findViewById(R.id.list_people), "Wes Tran");
		people.findViewById(R.id.button_search).performClick(); // next
		View form = openClockInForm(waitForClock(main));
		pick(form.findViewById(R.id.job_select), "Harbour Office Fit-out");
		pick(form.findViewById(R.id.task_select), "Framing");
		form.findViewById(R.id.dialog_action_pos).performClick();
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);
		assertEquals(app.getString(R.string.clock_in_success), ShadowToast.getTextOfLatestToast());
		sync();
		JSONObject wesIn = lastPunch(2);
		assertEquals(1, wesIn.optInt("status"));
		assertEquals(2, wesIn.optInt("job_id"));
		assertEquals(2, wesIn.optInt("t_id"));
		// by holds the id of the user who made the punch; Sam is user 1.
		assertEquals(1, wesIn.optInt("by"));

		people = openSupervisorClock(main); // clocked in: Lee and now Wes
		ListView list = people.findViewById(R.id.list_people);
		// Both rows are tapped so that one clock-out below ends both employees' shifts.
		tapRow(list, "Lee Park");
		tapRow(list, "Wes Tran");
		people.findViewById(R.id.button_search).performClick();
		waitForClock(main).getView().findViewById(R.id.button_clock_out).performClick();
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);
		assertEquals(app.getString(R.string.clock_out_success), ShadowToast.getTextOfLatestToast());
		sync();
		// Users 2 and 3 are Wes and Lee.
		for (int u : new int[] {2, 3}) {
			assertEquals(0, lastPunch(u).optInt("status"));
			assertEquals(1, lastPunch(u).optInt("by"));
			assertEquals(0, serverRecord("users", u).optInt("j_id"));
		}
	}

	@Test
	public void aPunchTheSyncBringsShowsOnMyProfile() throws Exception {
		MainActivity main = login("wes", "wes-pass");
		assertEquals(app.getString(R.string.status_out), profileStatus(main));
		// The office clocks Wes in on Maple Street Renovation, Framing; the sync brings the punch alone
		settleBackgroundWork();
		// _created and _mod one past the server's issued counter make the punch newer than
		// anything the device received, so the next sync brings it.
		editServer(state -> state.getJSONArray("punches").put(new JSONObject().put("id", 4).put("u_id", 2)
				.put("status", 1).put("time", (int) (System.currentTimeMillis() / 1000)).put("job_id", 1).put("t_id", 2)
				.put("_created", state.getInt("issued") + 1).put("_mod", state.getInt("issued") + 1)));
		sync();
		assertEquals(app.getString(R.string.status_in_at, "Maple Street Renovation"), profileStatus(main));
	}

	/* ---------------------------------------------------------------------------------------- */

	/** Opens My Profile from home and returns the clock status it shows. */
	private String profileStatus(MainActivity main) {
		openDrawerRow(main, R.string.menu_home);
		openDrawerRow(main, R.string.menu_profile);
		// The profile counts as loaded once its name is filled; only then is the status read.
		waitFor("my profile", () -> currentFragment(main) instanceof ProfileFragment
				&& currentFragment(main).getView().findViewById(R.id.name) != null
				&& text(currentFragment(main).getView(), R.id.name).length() > 0);
		return text(currentFragment(main).getView(), R.id.status);
	}

	private ClockFragment openClock(MainActivity main) {
		currentFragment(main).getView().findViewById(R.id.button_clock).performClick();
		return waitForClock(main);
	}

	private ClockFragment waitForClock(MainActivity main) {
		// The screen is ready when either clock button exists, since which one shows depends on
		// whether the user is clocked in.
		waitFor("clock screen", () -> currentFragment(main) instanceof ClockFragment
				&& currentFragment(main).getView() != null
				&& (currentFragment(main).getView().findViewById(R.id.button_clock_in) != null
				|| currentFragment(main).getView().findViewById(R.id.button_clock_out) != null));
		return (ClockFragment) currentFragment(main);
	}

	private View openClockInForm(ClockFragment clock) {
		clock.getView().findViewById(R.id.button_clock_in).performClick();
		// The clock-in form is a popup, recognised by its job select.
		return waitForPopup(R.id.job_select);
	}

	private View openSupervisorClock(MainActivity main) {
		openDrawerRow(main, R.string.menu_super);
		waitFor("supervisor", () -> currentFragment(main).getView() != null
				&& currentFragment(main).getView().findViewById(R.id.list) != null);
		// The supervisor list holds a row for the supervisor clock, matched by its string.
		tapRow(currentFragment(main).getView().findViewById(R.id.list), app.getString(R.string.super_clock));
		waitFor("employees", () -> currentFragment(main).getView() != null
				&& currentFragment(main).getView().findViewById(R.id.list_people) != null);
		return currentFragment(main).getView();
	}

	private View waitForPopup(int id) {
		// An older popup stays the latest until a new one opens, so the wait also requires that it
		// is showing and holds the given view id.
		waitFor("popup", () -> {
			PopupWindow p = shadowOf(app).getLatestPopupWindow();
			return p != null && p.isShowing() && p.getContentView().findViewById(id) != null;
		});
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	/** Opens a drop-down and taps the row with this text. */
	private void pick(DropDownSelect select, String name) {
		select.findViewById(R.id.dropdown_selector).performClick();
		// Assumes the drop-down's list is now the latest popup.
		tapRow(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.selector_list), name);
	}

	/** The rows a drop-down offers, read from its opened list, which is then closed. */
	private List<String> options(DropDownSelect select) {
		select.findViewById(R.id.dropdown_selector).performClick();
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		ListView list = popup.findViewById(R.id.selector_list);
		List<String> names = rows(list);
		// Tapping the background closes the list, so the next pick opens a fresh one.
		popup.findViewById(R.id.background).performClick();
		return names;
	}

	private static String selected(DropDownSelect select) {
		return ((TextView) select.findViewById(R.id.selection)).getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a GPS fix stamped now, simulates it on the shadow location manager, and idles the
	 * main looper so listeners get it before the caller goes on.
	 */
	private void fix(double lat, double lng, float acc) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(acc);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Pushes and polls now; a sync the app queued may be running, which answers busy. */
	private void sync() {
		// result starts as NETWORK_BUSY so the first poll starts a sync. null means one is in
		// flight; a busy answer starts another; any other answer ends the wait. Example: BUSY
		// starts one, null waits, BUSY from a queued sync starts another, then NO_ERROR returns.
		final NetworkHelper.NETWORK_ERROR[] result = {NetworkHelper.NETWORK_ERROR.NETWORK_BUSY};
		waitFor("sync", () -> {
			if (result[0] == null)
				return false;
			if (result[0] != NetworkHelper.NETWORK_ERROR.NETWORK_BUSY)
				return true;
			result[0] = null;
			// The callback stores the sync's error, which the next poll reads.
			SyncService.sync_now(app, (e, c) -> result[0] = e);
			return false;
		});
	}

	/** The user's punches on the server, oldest first. */
	private static List<JSONObject> punches(int user) {
		List<JSONObject> out = new ArrayList<>();
		JSONArray all = serverRecords("punches");
		for (int i = 0; i < all.length(); i++)
			if (all.optJSONObject(i).optInt("u_id") == user)
				out.add(all.optJSONObject(i));
		// Punches in the same second are ordered by id.
		out.sort((a, b) -> a.optInt("time") != b.optInt("time") ? Integer.compare(a.optInt("time"), b.optInt("time"))
				: Integer.compare(a.optInt("id"), b.optInt("id")));
		return out;
	}

	private static JSONObject lastPunch(int user) {
		List<JSONObject> p = punches(user);
		// Fails the test when the user has no punches.
		assertFalse(p.isEmpty());
		return p.get(p.size() - 1);
	}

	private static int count(JSONArray arr, String key, int value) {
		int n = 0;
		// A null array counts as zero matches.
		for (int i = 0; arr != null && i < arr.length(); i++)
			if (arr.optJSONObject(i).optInt(key) == value)
				n++;
		return n;
	}

	private static JSONObject find(JSONArray arr, int id) {
		for (int i = 0; i < arr.length(); i++)
			if (arr.optJSONObject(i).optInt("id") == id)
				return arr.optJSONObject(i);
		// Fails the test instead of returning null when the id is absent.
		throw new AssertionError("no record " + id);
	}
}

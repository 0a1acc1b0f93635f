/*
 * Drives the equipment screens of MainActivity under Robolectric the way a user would, by clicking
 * views and reading back rows, dialogs, toasts and notifications, and then checks the records the
 * sync pushed to the test server through serverRecord and serverRecords. Most tests start with
 * openList (login, then a Home button) and reach a profile through clickRow and waitForProfile.
 * Fragments, syncs and server writes finish asynchronously, so every check on them polls through
 * waitFor. SyncService keeps static state that the tests read and reset by reflection, and
 * letSyncDebouncePass must run before any action whose pushed sync a test waits on. Vehicle tests
 * call bindableTripService before the profile opens so that its binds reach live service
 * instances.
 */
package ca.solvaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import ca.solvaren.mobile.fragments.ProfileFragment;
import ca.solvaren.mobile.fragments.equipment.EquipmentListFragment;
import ca.solvaren.mobile.fragments.equipment.EquipmentProfileFragment;
import ca.solvaren.mobile.fragments.jobs.JobProfileFragment;
import ca.solvaren.mobile.services.LocationService;
import ca.solvaren.mobile.services.SyncService;
import ca.solvaren.mobile.services.TripTrackingService;

/**
 * Tools and vehicles from Home: the lists, checking a piece out and in, its profile, problem
 * reports and pictures, all as pushed to the server by the sync the screens queue.
 */
public class EquipmentTest extends AppTestCase {

	/** A sync still running would answer the next test's login. */
	@Test
	public void browseYoursAndAllByType() {
		// The list opens on the user's own tab, where Sam has only the ladder checked out.
		MainActivity main = openList("sam", R.id.button_tools);
		assertEquals("Your tools", text(main, R.id.equip_your));
		assertEquals(Arrays.asList("Werner 8ft Ladder"), rows(main));

		// The all tab groups tools by type. Tapping a type row lists that type's tools, and the
		// action bar tap goes back to the types.
		main.findViewById(R.id.equip_all).performClick();
		assertEquals(Arrays.asList("Ladders", "Power Tools"), rows(main));
		clickRow(main, "Power Tools");
		assertEquals(Arrays.asList("DeWalt Hammer Drill", "Makita Circular Saw"), rows(main));
		main.findViewById(R.id.action_bar_full).performClick();
		assertEquals(Arrays.asList("Ladders", "Power Tools"), rows(main));

		// Back leaves the tools list for Home, where the vehicles button is.
		pressBack(main);
		main.findViewById(R.id.button_vehicles).performClick();
		waitForList(main);
		assertEquals("You have no vehicles checked out.", text(main, R.id.no_label));
		main.findViewById(R.id.equip_all).performClick();
		// One vehicle type only, so the vehicles are listed without a type row
		assertEquals(Arrays.asList("Chevrolet Express Van", "Ford F-150"), rows(main));
	}

	@Test
	public void checkOutToJobOrSelfAndReturn() {
		MainActivity main = openList("sam", R.id.button_tools);
		main.findViewById(R.id.equip_all).performClick();
		clickRow(main, "Power Tools");
		// Called before the tap, so the sync that the check-out queues starts at once and does not
		// wait on a timer thread.
		letSyncDebouncePass();
		rowButton(main, "DeWalt Hammer Drill").performClick();
		// With null, any popup that is showing counts. The dialog's view is kept so the later self
		// check-out can wait for a different popup.
		View dialog = waitForPopup(null);
		dialog.findViewById(R.id.sel_job).performClick();
		pickFromSelector("Harbour Office Fit-out");
		assertEquals("Harbour Office Fit-out", ((TextView) dialog.findViewById(R.id.job_text)).getText().toString());
		dialog.findViewById(R.id.assign_job).performClick();
		assertEquals("Equipment checked out.", ShadowToast.getTextOfLatestToast());
		// The server record is polled until the job id lands. A check-out to a job still sets
		// owner_id to 1 but names the job, not the user, in owner_name.
		waitFor("check-out pushed", () -> serverRecord("equipment", 1).optInt("job_id") == 2);
		JSONObject drill = serverRecord("equipment", 1);
		assertEquals(1, drill.optInt("owner_id"));
		assertEquals("Harbour Office Fit-out", drill.optString("owner_name"));

		// The list reloads after a check-out, so it is awaited again before the tab switch.
		waitForList(main);
		main.findViewById(R.id.equip_your).performClick();
		// The drill now shows among Sam's tools, ahead of the ladder in the order asserted.
		assertEquals(Arrays.asList("DeWalt Hammer Drill", "Werner 8ft Ladder"), rows(main));
		letSyncDebouncePass();
		// On the user's own tab the row button returns the piece directly, with no dialog, and the
		// toast follows at once.
		rowButton(main, "DeWalt Hammer Drill").performClick();
		assertEquals("Equipment returned.", ShadowToast.getTextOfLatestToast());
		// A return clears both owner_id and job_id to 0.
		waitFor("return pushed", () -> serverRecord("equipment", 1).optInt("owner_id") == 0);
		assertEquals(0, serverRecord("equipment", 1).optInt("job_id"));

		waitForList(main);
		main.findViewById(R.id.equip_all).performClick();
		clickRow(main, "Power Tools");
		letSyncDebouncePass();
		rowButton(main, "DeWalt Hammer Drill").performClick();
		// The latest popup may still be the first dialog's view, so the wait skips it by identity.
		waitForPopup(dialog).findViewById(R.id.assign_me).performClick();
		waitFor("self check-out pushed", () -> serverRecord("equipment", 1).optInt("owner_id") == 1);
		assertEquals(0, serverRecord("equipment", 1).optInt("job_id"));
		assertEquals("Sam Carter", serverRecord("equipment", 1).optString("owner_name"));

		// The equip_track rows for the drill, in server order, record check-out, return, check-out
		// as statuses 1, 0, 1.
		List<Integer> statuses = new ArrayList<>();
		JSONArray track = serverRecords("equip_track");
		for (int i = 0; i < track.length(); i++)
			if (track.optJSONObject(i).optInt("e_id") == 1)
				statuses.add(track.optJSONObject(i).optInt("status"));
		assertEquals(Arrays.asList(1, 0, 1), statuses);
	}

	@Test
	public void profileShowsDetailsAndStatusOpensOwner() {
		// The vehicle profile binds the trip service, so the binds must reach real services before
		// it opens.
		bindableTripService();
		MainActivity main = openList("sam", R.id.button_vehicles);
		main.findViewById(R.id.equip_all).performClick();
		clickRow(main, "Ford F-150");
		waitForProfile(main);
		assertEquals("Ford F-150", text(main, R.id.title));
		assertEquals("Vehicle Details", text(main, R.id.card_heading));
		// A vehicle that nobody holds shows Available as its owner line.
		assertEquals("Available", text(main, R.id.owner));
		// The details block holds field names, their values and the reported-problems card as
		// separate texts.
		List<String> texts = texts(main.findViewById(R.id.details));
		assertTrue(texts.containsAll(Arrays.asList("make", "Ford", "plate", "BXKT 482", "Reported Problems",
				"Check engine light is on")));

		// Two backs go from the profile to the vehicle list and then to Home.
		pressBack(main);
		pressBack(main);
		main.findViewById(R.id.button_tools).performClick();
		waitForList(main);
		clickRow(main, "Werner 8ft Ladder");
		waitForProfile(main);
		assertEquals("Checked out to job Maple Street Renovation", text(main, R.id.owner));
		// The owner line is a link. For a job it opens JobProfileFragment, whose content loads
		// later and so is polled.
		main.findViewById(R.id.owner).performClick();
		assertTrue(currentFragment(main) instanceof JobProfileFragment);
		waitFor("the job's profile", () -> texts(currentFragment(main).getView()).contains("Maple Street Renovation"));

		// Back twice returns from the job's profile to the ladder's profile and then to the tools
		// list.
		pressBack(main);
		pressBack(main);
		waitForList(main);
		main.findViewById(R.id.equip_all).performClick();
		clickRow(main, "Power Tools");
		clickRow(main, "Makita Circular Saw");
		waitForProfile(main);
		// A tool held by a person names that person, and the link opens their ProfileFragment.
		assertEquals("Checked out by Lee Park", text(main, R.id.owner));
		main.findViewById(R.id.owner).performClick();
		assertTrue(currentFragment(main) instanceof ProfileFragment);
		waitFor("Lee's profile", () -> texts(currentFragment(main).getView()).contains("Lee Park"));
	}

	@Test
	public void leavingAVehicleReleasesATripServiceThatWasLost() {
		bindableTripService();
		MainActivity main = openVehicle();
		EquipmentProfileFragment profile = (EquipmentProfileFragment) currentFragment(main);
		// The service's process dies; Android tells the binding, which it keeps
		profile.onServiceDisconnected(new ComponentName(app, TripTrackingService.class));
		pressBack(main);
		// Leaving the profile must unbind its connection even though the service was reported lost
		// before.
		assertFalse(shadowOf(app).getBoundServiceConnections().contains(profile));
		waitForList(main);
	}

	@Test
	public void reportProblem() {
		MainActivity main = openList("sam", R.id.button_tools);
		clickRow(main, "Werner 8ft Ladder");
		waitForProfile(main);
		main.findViewById(R.id.report).performClick();
		View dialog = waitForPopup(null);
		// Sending with an empty text field is refused with a toast. The same dialog view stays in
		// use for the retry.
		dialog.findViewById(R.id.dialog_action_pos).performClick();
		assertEquals("Describe the problem before sending the report.", ShadowToast.getTextOfLatestToast());

		letSyncDebouncePass();
		((TextView) dialog.findViewById(R.id.text_field)).setText("  Top rung is cracked ");
		dialog.findViewById(R.id.dialog_action_pos).performClick();
		assertEquals("Problem reported.", ShadowToast.getTextOfLatestToast());
		waitFor("problem card", () -> texts(main.findViewById(R.id.details)).contains("Top rung is cracked"));
		waitFor("problem pushed", () -> serverRecords("problems") != null && serverRecords("problems").length() == 1);
		JSONObject problem = serverRecords("problems").optJSONObject(0);
		// 3 is the ladder's id, the same piece whose picture owner is e3 in the picture test.
		assertEquals(3, problem.optInt("e_id"));
		assertEquals("Top rung is cracked", problem.optString("problem"));
	}

	@Test
	public void changePictureFromGallery() throws Exception {
		MainActivity main = openList("sam", R.id.button_tools);
		// The permission is granted before the tap, so the gallery choice runs with it already
		// held.
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		clickRow(main, "Werner 8ft Ladder");
		waitForProfile(main);
		main.findViewById(R.id.image).performClick();
		// Tapping the picture shows a list dialog, and its item 1 is the gallery choice.
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose an existing picture", choice.getListView().getAdapter().getItem(1));
		shadowOf(choice).clickOnItem(1);
		// Robolectric records the pick request instead of launching it, and receiveResult later
		// answers it with the file's Uri.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// A real 8×8 JPEG is written to disk so the returned Uri points at a readable image file.
		File photo = File.createTempFile("ladder", ".jpg");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		letSyncDebouncePass();
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitFor("picture saved", () -> "Profile picture updated.".equals(ShadowToast.getTextOfLatestToast()));
		// The equipment's profile field goes from 0 to the id of the uploaded picture. That
		// picture's record names e3 as its owner.
		waitFor("picture uploaded", () -> serverRecord("equipment", 3).optInt("profile") != 0);
		int pic = serverRecord("equipment", 3).optInt("profile");
		assertEquals("e3", serverRecord("profile_pics", pic).optString("owner"));
	}

	@Test
	public void vehicleTripKeepsPointsOver25mAndOpensFromItsNotification() {
		// The controller is kept so the test can call requestLocation, startCommand and destroy on
		// the same instance the profile is bound to.
		ServiceController<TripTrackingService> service = bindableTripService();
		MainActivity main = startTrip(service);
		assertEquals("Trip started.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.vehicle_track_end).getVisibility());

		// The first point, one 10 m on (dropped) and one 40 m from the first (kept); the service
		// asks for each next point as its alarm does.
		long t = System.currentTimeMillis();
		fix(43.65, t);
		assertTrue(service.get().requestLocation());
		fix(43.65009, t + 20000);
		assertTrue(service.get().requestLocation());
		fix(43.65036, t + 40000);
		float[] meters = new float[1];
		// The expected distance is computed with the platform's own formula, from the first kept
		// point to the last one, both at longitude -79.38. It is truncated to whole metres as the
		// notification text and the trip record use.
		Location.distanceBetween(43.65, -79.38, 43.65036, -79.38, meters);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Advancing the clock a second lets the scheduled notification update run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Notification n = shadowOf(nm).getNotification(TripTrackingService.NOTIFICATION_ID);
		assertEquals("Trip tracking", shadowOf(n).getContentTitle().toString());
		assertTrue(shadowOf(n).getBigText().toString().contains((int) meters[0] + "m"));

		// The notification's content intent, replayed into a new MainActivity, opens the vehicle's
		// profile directly.
		MainActivity fromNotification = openMain(shadowOf(n.contentIntent).getSavedIntent());
		waitForProfile(fromNotification);
		assertEquals("Ford F-150", text(fromNotification, R.id.title));
		waitFor("end offered", () -> fromNotification.findViewById(R.id.vehicle_track_end).getVisibility() == View.VISIBLE);
		letSyncDebouncePass();
		fromNotification.findViewById(R.id.vehicle_track_end).performClick();
		assertEquals("Trip ended.", ShadowToast.getTextOfLatestToast());
		// Ending the trip removes every notification, the tracking one included.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		waitFor("trip pushed", () -> serverRecords("trips") != null && serverRecords("trips").length() == 1);
		JSONObject trip = serverRecords("trips").optJSONObject(0);
		assertEquals(4, trip.optInt("e_id"));
		assertEquals(1, trip.optInt("u_id"));
		assertEquals((int) meters[0], trip.optInt("distance"));
		JSONArray locs = trip.optJSONArray("locs");
		// Only two points are stored, the first and the 40 m one, and the second of them is the
		// last fix given.
		assertEquals(2, locs.length());
		assertEquals(43.65036, locs.optJSONObject(1).optDouble("lat"), 1e-9);

		// Back from a profile opened by the notification lands on the Vehicles list.
		pressBack(fromNotification);
		waitForList(fromNotification);
		assertEquals("Vehicles", text(fromNotification, R.id.title));
	}

	@Test
	public void gpsTurnedOffBeforeTheFirstFixEndsTheTripWithoutAPoint() {
		ServiceController<TripTrackingService> service = bindableTripService();
		startTrip(service);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Idling delivers the provider change. The toast joins the interrupt and no-GPS messages
		// with ": ".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.error_trip_interrupt) + ": " + app.getString(R.string.error_trip_no_gps),
				ShadowToast.getTextOfLatestToast());
		assertFalse(service.get().isTrackingInProgress());

		// Once the service is gone, its notification updates stop too: nothing is left to run
		service.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// A next scheduled task time of Duration.ZERO means the main looper has nothing queued.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	/** Sam's Ford F-150 from all vehicles, once its profile offers a trip. */
	private MainActivity openVehicle() {
		MainActivity main = openList("sam", R.id.button_vehicles);
		main.findViewById(R.id.equip_all).performClick();
		clickRow(main, "Ford F-150");
		waitForProfile(main);
		// waitForProfile only checks that the details view exists, so the start button's
		// visibility is polled on its own.
		waitFor("start offered", () -> main.findViewById(R.id.vehicle_track_start).getVisibility() == View.VISIBLE);
		return main;
	}

	/** With location on, opens the vehicle and starts a trip as the service's start command does. */
	private MainActivity startTrip(ServiceController<TripTrackingService> service) {
		// Fine location is granted before the start tap.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// A phone with location on: Robolectric starts with the network provider off
		for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
			shadowOf(lm).setProviderEnabled(p, true);
		MainActivity main = openVehicle();
		// The tap only asks for the service to start. startedService finds the recorded intent,
		// and startCommand delivers it to the controller's instance.
		main.findViewById(R.id.vehicle_track_start).performClick();
		service.withIntent(startedService(TripTrackingService.class)).startCommand(0, 1);
		return main;
	}

	private Intent startedService(Class<?> service) {
		// Drains the started-service queue in order and skips intents for other services, which
		// are consumed and lost. It fails if none names the class.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
			if (service.getName().equals(i.getComponent().getClassName()))
				return i;
		throw new AssertionError(service.getSimpleName() + " not started");
	}

	/** A GPS fix at the latitude given, 5 m accurate. */
	private void fix(double latitude, long time) {
		// Longitude stays at -79.38, so successive fixes differ only in latitude and their
		// distances follow from it.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(-79.38);
		l.setAccuracy(5);
		l.setTime(time);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Idling the main looper delivers the simulated fix to the registered listeners before the
		// caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- helpers ----

	private static void pressBack(MainActivity main) {
		// The back key goes straight to the activity's onKeyDown, with no key-up event.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		currentFragment(main);
	}

	/**
	 * A vehicle's profile binds TripTrackingService, which binds LocationService. Robolectric only
	 * records bindService, so both services are created here and handed to the binds that reach them.
	 * As on a device, unbinding does not report a lost service.
	 */
	private ServiceController<TripTrackingService> bindableTripService() {
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// Each service's binder from onBind is registered for an intent naming its class, so a
		// bindService with an equal intent receives that binder.
		ServiceController<LocationService> loc = Robolectric.buildService(LocationService.class).create();
		Intent locIntent = new Intent(app, LocationService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(locIntent,
				new ComponentName(app, LocationService.class), loc.get().onBind(locIntent));
		ServiceController<TripTrackingService> trip = Robolectric.buildService(TripTrackingService.class).create();
		Intent tripIntent = new Intent(app, TripTrackingService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(tripIntent,
				new ComponentName(app, TripTrackingService.class), trip.get().onBind(tripIntent));
		// The trip controller is returned, while the location controller stays reachable only
		// through its registered binder.
		return trip;
	}

	private MainActivity openList(String user, int button) {
		// Each fixture account's password is its user name followed by -pass.
		MainActivity main = login(user, user + "-pass");
		main.findViewById(button).performClick();
		waitForList(main);
		return main;
	}

	private static void waitForList(MainActivity main) {
		// All three conditions are needed, because a fragment can be current before its view, or
		// the list in it, exists.
		waitFor("equipment list", () -> currentFragment(main) instanceof EquipmentListFragment
				&& currentFragment(main).getView() != null
				&& currentFragment(main).getView().findViewById(R.id.equip_list) != null);
	}

	private static void waitForProfile(MainActivity main) {
		waitFor("equipment profile", () -> currentFragment(main) instanceof EquipmentProfileFragment
				&& currentFragment(main).getView() != null
				&& currentFragment(main).getView().findViewById(R.id.details) != null);
	}

	/**
	 * A sync queued less than 30 s after the start of the last one (the login's) waits out the rest
	 * on a timer thread that would outlive the test. Once no sync runs, the last one is dated back,
	 * so the sync the next action queues starts at once, as it does for a user who waited.
	 */
	static void letSyncDebouncePass() {
		// The wait comes first, so last_sync is reset only when no sync is running. Setting it to
		// 0 puts the last start far more than 30 s back.
		waitForSyncEnd();
		syncState("last_sync", 0);
	}

	static void waitForSyncEnd() {
		waitFor("no sync running", () -> !(Boolean) syncState("sync_in_progress", null));
	}

	/**
	 * A null value only reads the field, and any other value writes it first and then reads it
	 * back. This means the helper cannot store null. The fields are static, hence the null target.
	 * Reflection failures become AssertionError so the callers need no throws clause.
	 */
	private static Object syncState(String name, Object value) {
		try {
			Field f = SyncService.class.getDeclaredField(name);
			f.setAccessible(true);
			if (value != null)
				f.set(null, value);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static String text(MainActivity main, int id) {
		// Reads from the current fragment's view, so it holds only after waitForList or
		// waitForProfile has passed.
		return ((TextView) currentFragment(main).getView().findViewById(id)).getText().toString();
	}

	private static ListView list(MainActivity main) {
		return currentFragment(main).getView().findViewById(R.id.equip_list);
	}

	/** The names shown in the list rows, tools and types alike. */
	private static List<String> rows(MainActivity main) {
		ListView list = list(main);
		List<String> out = new ArrayList<>();
		// A hidden list yields no rows, whatever the adapter still holds.
		if (list.getVisibility() != View.VISIBLE)
			return out;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh by the adapter instead of taken from the on-screen children,
			// so every row is counted even before layout.
			View row = list.getAdapter().getView(i, null, list);
			TextView name = row.findViewById(R.id.equip_name);
			// Type rows have no equip_name, so their type_name is read instead.
			if (name == null)
				name = row.findViewById(R.id.type_name);
			out.add(name.getText().toString());
		}
		return out;
	}

	private static int position(MainActivity main, String name) {
		// Takes the first row with that name and fails when none matches.
		int i = rows(main).indexOf(name);
		assertTrue("no row " + name, i >= 0);
		return i;
	}

	private static void clickRow(MainActivity main, String name) {
		ListView list = list(main);
		int i = position(main, name);
		// performItemClick passes a freshly built row, its position and its adapter id to the
		// list's item-click listener.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		currentFragment(main);
	}

	/** The check-out or return button of a row. */
	private static View rowButton(MainActivity main, String name) {
		ListView list = list(main);
		// The button comes from a view the adapter has just built, not from the row on screen.
		View button = list.getAdapter().getView(position(main, name), null, list).findViewById(R.id.equip_button);
		assertNotNull(button);
		return button;
	}

	/** Waits for a popup other than the one given and returns its content. */
	static View waitForPopup(View previous) {
		Application app = RuntimeEnvironment.getApplication();
		waitFor("popup", () -> {
			PopupWindow p = shadowOf(app).getLatestPopupWindow();
			// The previous content is compared by identity, so a reshown popup with the same view
			// does not count as new.
			return p != null && p.isShowing() && p.getContentView() != previous;
		});
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	/** Taps the row of the open selector popup (jobs, tasks) that shows the name. */
	static void pickFromSelector(String name) {
		Application app = RuntimeEnvironment.getApplication();
		// Uses the latest popup window, so the selector must already be open when this is called.
		tapRow(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.selector_list), name);
	}
}

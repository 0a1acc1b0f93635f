/*
 * Tests the people list with its sort and search, and the profile screen, driving
 * SelectUserFragment and ProfileFragment through the drawer and reading what they show as strings.
 * rows flattens the list adapter into header and name texts, which tapRow and rowView search by
 * text. openedProfile waits for the named profile and collects every visible text in layout order,
 * so tests find fields by their offset from a label such as Schedule or Recent Jobs. Picture tests
 * feed gallery or camera results back to the activity, force a sync with syncNow, and compare the
 * bytes the server stored under serverWork with the local file.
 */
package ca.solvaren.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import ca.solvaren.mobile.fragments.ProfileFragment;
import ca.solvaren.mobile.fragments.SelectUserFragment;
import ca.solvaren.mobile.fragments.jobs.JobProfileFragment;
import ca.solvaren.mobile.local.Cache;

/**
 * The people directory (drawer "People") and the profile screen: browsing, sorting and searching
 * the other users, calling them, my own and a colleague's profile, and changing my picture, which
 * the next sync uploads.
 */
public class PeopleTest extends AppTestCase {

	@Test
	public void browseSearchAndOpenAColleague() {
		MainActivity main = login("sam", "sam-pass");
		openPeople(main);
		// Each single-letter header is followed by the names under it. The logged-in user is not
		// among the rows.
		assertEquals(Arrays.asList("L", "Lee Park", "W", "Wes Tran"), rows(main));

		main.findViewById(R.id.button_search).performClick();
		// Opening search hides the sort bar.
		assertEquals(View.GONE, main.findViewById(R.id.sort_bar).getVisibility());
		// Upper-case input still finds the row below, so the search ignores case.
		type(main, R.id.search_bar, "WES");
		waitFor("search result", () -> rows(main).equals(Arrays.asList("Wes Tran")));

		tapRow(main, "Wes Tran");
		List<String> texts = openedProfile(main, "Wes Tran");
		// Sam may see everyone's schedule; Wes's shifts show without their times
		assertTrue(texts.containsAll(Arrays.asList("Laborer", "Not clocked in", "416-555-0120", "wes.tran@example.com",
				"Schedule", "Maple Street Renovation, Framing", "Harbour Office Fit-out, Drywall", "Recent Jobs")));
		// image_edit is gone on another user's profile. On the user's own profile it is visible,
		// as a later test checks.
		assertEquals(View.GONE, main.findViewById(R.id.image_edit).getVisibility());
		// A colleague's shift shows its date and job, not its times
		int jobs = texts.indexOf("Recent Jobs");
		// Offsets count every shown text, empty ones included, so the job name sits two places
		// after the label.
		assertEquals("Harbour Office Fit-out", texts.get(jobs + 2));
	}

	@Test
	public void sortByJobOrPositionIsKept() {
		MainActivity main = login("wes", "wes-pass");
		openPeople(main);
		main.findViewById(R.id.people_position).performClick();
		// Sorting by position puts position headers before the names under them.
		assertEquals(Arrays.asList("Carpenter", "Lee Park", "Site Supervisor", "Sam Carter"), rows(main));
		main.findViewById(R.id.people_job).performClick();
		List<String> byJob = Arrays.asList("Maple Street Renovation", "Lee Park", "Not clocked in", "Sam Carter");
		assertEquals(byJob, rows(main));

		openDrawerRow(main, R.string.menu_home);
		openPeople(main);
		// The chosen sort survives leaving the screen and coming back.
		assertEquals(byJob, rows(main));
		// The header of those not clocked in names no job
		tapRow(main, "Not clocked in");
		// Tapping the not-clocked-in header leaves the list in place instead of opening a job.
		assertTrue(currentFragment(main) instanceof SelectUserFragment);
	}

	@Test
	public void colleagueFromAJobWithoutScheduleRights() {
		MainActivity main = login("wes", "wes-pass");
		openPeople(main);
		main.findViewById(R.id.people_job).performClick();
		tapRow(main, "Maple Street Renovation");
		// The job profile is ready once its view contains the member's name.
		waitFor("job profile", () -> currentFragment(main) instanceof JobProfileFragment
				&& texts(currentFragment(main).getView()).contains("Sam Carter"));
		assertEquals("Maple Street Renovation", ((TextView) main.findViewById(R.id.title)).getText().toString());

		findText(currentFragment(main).getView(), "Sam Carter").performClick();
		List<String> texts = openedProfile(main, "Sam Carter");
		// Sam is on schedule 2, but Wes may not see others' schedules
		assertTrue(texts.contains("Site Supervisor"));
		// Without schedule rights the Schedule section is absent altogether.
		assertFalse(texts.contains("Schedule"));
		assertEquals(View.GONE, main.findViewById(R.id.image_edit).getVisibility());
		// Resetting the shadow first means a null latest dialog proves the tap on the picture
		// opened none.
		ShadowAlertDialog.reset();
		main.findViewById(R.id.image).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void callAColleagueAfterThePermission() {
		MainActivity main = login("sam", "sam-pass");
		openPeople(main);
		rowView(main, "Wes Tran").findViewById(R.id.person_call).performClick();
		// Refusing the permission request the tap raised must show the denial toast and start no
		// call.
		answerPermissions(main, false);
		assertEquals(main.getString(R.string.error_permission_denied), ShadowToast.getTextOfLatestToast());
		// calls drains the started-activity queue, so each check sees only the calls started since
		// the previous one.
		assertEquals(Arrays.asList(), calls(main));

		rowView(main, "Wes Tran").findViewById(R.id.person_call).performClick();
		// Granting on the second tap starts one ACTION_CALL with a tel: Uri.
		answerPermissions(main, true);
		assertEquals(Arrays.asList("tel:416-555-0120"), calls(main));
	}

	@Test
	public void myProfileShowsScheduleToolsAndTimecard() {
		MainActivity main = login("lee", "lee-pass");
		openDrawerRow(main, R.string.menu_profile);
		List<String> texts = openedProfile(main, "Lee Park");
		assertTrue(texts.containsAll(Arrays.asList("Carpenter", "Clocked in at Maple Street Renovation",
				"416-555-0130", "lee.park@example.com", main.getString(R.string.user_tools), "Makita Circular Saw")));
		assertFalse(texts.contains(main.getString(R.string.user_vehicles)));
		// Only Lee's own schedules, soonest first: job 1 tomorrow, job 3 in three days
		int sched = texts.indexOf("Schedule"), jobs = texts.indexOf("Recent Jobs");
		assertEquals(Arrays.asList("Maple Street Renovation, Framing", "Oak Avenue Deck, Deck boards"),
				Arrays.asList(texts.get(sched + 3), texts.get(sched + 6)));
		assertFalse(texts.contains("Harbour Office Fit-out, Drywall"));
		// The open shift from the timecard, clocked in two hours ago
		assertEquals("Maple Street Renovation, Framing", texts.get(jobs + 3));
		// The open shift's time line ends with how long it has run, two hours here.
		assertTrue(texts.get(jobs + 2), texts.get(jobs + 2).endsWith("(2h)"));
		// Own profile, so the picture edit marker is shown.
		assertEquals(View.VISIBLE, main.findViewById(R.id.image_edit).getVisibility());
	}

	@Test
	public void newPictureFromTheGalleryIsUploadedOnce() throws Exception {
		MainActivity main = login("wes", "wes-pass");
		openDrawerRow(main, R.string.menu_profile);
		openedProfile(main, "Wes Tran");
		// READ_MEDIA_IMAGES is granted up front, so choosing an existing picture goes straight to
		// the picker.
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		// A 12x9 JPEG written with ImageIO. Its width of 12 identifies it once it is shown.
		File photo = photo(12, 9);
		choosePicture(main, 1);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// The picker result comes back with the file's Uri as its data, as a gallery app returns
		// it.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitFor("picture saved", () -> main.getString(R.string.profile_success).equals(ShadowToast.getTextOfLatestToast()));
		waitFor("picture shown", () -> shownPicture(main) != null);
		assertEquals(12, shownPicture(main).getWidth());

		syncNow(main);
		// Polled because the upload happens during the sync. User 2's profile field changes from 0
		// to the new picture record's id.
		waitFor("picture uploaded", () -> serverRecord("users", 2).optInt("profile") != 0);
		JSONObject pic = serverRecord("profile_pics", serverRecord("users", 2).optInt("profile"));
		assertEquals("u2", pic.optString("owner"));
		// The server holds exactly the bytes of the chosen file.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), serverFile(pic));
		// Marked uploaded: the next sync sends it no more
		int pics = serverRecords("profile_pics").length();
		syncNow(main);
		assertEquals(pics, serverRecords("profile_pics").length());
	}

	@Test
	public void newPictureFromTheCamera() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		openDrawerRow(main, R.string.menu_profile);
		openedProfile(main, "Sam Carter");
		// The current picture is downloaded first
		waitFor("current picture", () -> shownPicture(main) != null);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		choosePicture(main, 0);
		// With no app able to handle image capture, choosing a new picture only shows
		// error_no_camera.
		assertEquals(main.getString(R.string.error_no_camera), ShadowToast.getTextOfLatestToast());

		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		// Registering a resolver for ACTION_IMAGE_CAPTURE makes the package manager report a
		// camera app, so the next choice starts it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture, camera);
		choosePicture(main, 0);
		IntentForResult cancelled = shadowOf(main).getNextStartedActivityForResult();
		// A cancelled capture gives the same toast and stays on the profile.
		shadowOf(main).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
		assertEquals(main.getString(R.string.error_no_camera), ShadowToast.getTextOfLatestToast());
		assertTrue(currentFragment(main) instanceof ProfileFragment);

		choosePicture(main, 0);
		Intent shot = shadowOf(main).getNextStartedActivityForResult().intent;
		// The app names the file for the shot in EXTRA_OUTPUT. The content resolver shadow then
		// serves the photo's bytes at that Uri.
		Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = photo(10, 10);
		// What the camera app writes to the picture it was handed
		shadowOf(app.getContentResolver()).registerInputStream(output, new FileInputStream(photo));
		shadowOf(main).receiveResult(shot, Activity.RESULT_OK, null);
		waitFor("picture saved", () -> main.getString(R.string.profile_success).equals(ShadowToast.getTextOfLatestToast()));
		syncNow(main);
		// User 1 starts with picture 1, so any other id means a new picture was uploaded.
		waitFor("picture uploaded", () -> serverRecord("users", 1).optInt("profile") != 1);
		JSONObject pic = serverRecord("profile_pics", serverRecord("users", 1).optInt("profile"));
		assertEquals("u1", pic.optString("owner"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), serverFile(pic));
	}

	@Test
	public void aColleaguesNewerPictureIsDownloaded() throws Exception {
		MainActivity main = login("lee", "lee-pass");
		openPeople(main);
		tapRow(main, "Sam Carter");
		openedProfile(main, "Sam Carter");
		JSONObject pic = serverRecord("profile_pics", 1);
		// The server copy's width, read with ImageIO, lets the wait tell the downloaded bitmap
		// apart from whatever was shown before.
		int width = ImageIO.read(new ByteArrayInputStream(serverFile(pic))).getWidth();
		waitFor("picture shown", () -> shownPicture(main) != null && shownPicture(main).getWidth() == width);
		// The download is kept in the app cache as profile/u<id>.jpg, here u1.jpg.
		File local = new File(new File(app.getCacheDir(), "profile"), "u1.jpg");
		assertArrayEquals(serverFile(pic), Files.readAllBytes(local.toPath()));
		// The cached users record marks the picture as cached with profile_cached set to 1.
		waitFor("picture noted as cached", () -> cachedUser(main, 1).optInt("profile_cached") == 1);
	}

	@Test
	public void aOneWordNameAndAMissingPicture() throws Exception {
		// The back office names Sam (users[0]) by one word and gives him a picture it does not have
		editServer(state -> state.getJSONArray("users").getJSONObject(0).put("name", "Sam").put("profile", 99));
		// The finally block reseeds, so the one-word name and the missing picture don't reach
		// later tests.
		try {
			MainActivity main = login("lee", "lee-pass");
			openPeople(main);
			// A one-word name still gets a header from its first letter.
			assertEquals(Arrays.asList("S", "Sam", "W", "Wes Tran"), rows(main));
			tapRow(main, "Sam");
			// Picture 99 has no file on the server, so opening the profile ends in the download
			// error toast.
			waitFor("download error", () -> main.getString(R.string.error_download_pic).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			reseedServer();
		}
	}

	// ---- helpers ----

	private static void openPeople(MainActivity main) {
		openDrawerRow(main, R.string.menu_people);
		// The list is ready once SelectUserFragment is current and its view contains list_people.
		waitFor("people list", () -> currentFragment(main) instanceof SelectUserFragment
				&& currentFragment(main).getView().findViewById(R.id.list_people) != null);
	}

	private static ListView list(MainActivity main) {
		return currentFragment(main).getView().findViewById(R.id.list_people);
	}

	/** The rows as shown: a header's text, or a user's name. */
	private static List<String> rows(MainActivity main) {
		ListView list = list(main);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView t = row.findViewById(R.id.person_heading);
			// A row is a header when it has a person_heading view. Otherwise its person_name text
			// is used.
			out.add((t != null ? t : (TextView) row.findViewById(R.id.person_name)).getText().toString());
		}
		return out;
	}

	private static View rowView(MainActivity main, String text) {
		ListView list = list(main);
		int i = rows(main).indexOf(text);
		assertTrue("no row " + text, i >= 0);
		// The adapter builds a new row view for this call, with no view to reuse.
		return list.getAdapter().getView(i, null, list);
	}

	private static void tapRow(MainActivity main, String text) {
		ListView list = list(main);
		int i = rows(main).indexOf(text);
		assertTrue("no row " + text, i >= 0);
		// performItemClick passes the row view, position and id to the list's item listener, as a
		// tap would.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		currentFragment(main);
	}

	/** Waits for the profile of the named user and returns the texts it shows, in order. */
	private static List<String> openedProfile(MainActivity main, String name) {
		waitFor(name + "'s profile", () -> currentFragment(main) instanceof ProfileFragment
				&& currentFragment(main).getView().findViewById(R.id.name) != null
				&& name.equals(((TextView) currentFragment(main).getView().findViewById(R.id.name)).getText().toString()));
		return allShownTexts(currentFragment(main).getView());
	}

	/** Every shown text, empty ones too, so that each field keeps its place after its label. */
	private static List<String> allShownTexts(View v) {
		List<String> out = new ArrayList<>();
		// A view that isn't visible hides its whole subtree, so its children are never visited.
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		// Children are visited depth first in index order, which gives the texts in layout order.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(allShownTexts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	private static View findText(View v, String text) {
		// Depth first, this returns the first TextView whose text equals the given text, or null.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps my picture and the dialog row: 0 a new picture, 1 an existing one. */
	private static void choosePicture(MainActivity main, int row) {
		main.findViewById(R.id.image).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The row's label is checked before the click, so a change in row order fails here instead
		// of picking the wrong source.
		assertEquals(main.getString(row == 0 ? R.string.picture_new : R.string.picture_existing),
				dialog.getListView().getAdapter().getItem(row));
		shadowOf(dialog).clickOnItem(row);
	}

	/** The picture shown in place of the placeholder icon, which has padding round it. */
	private static Bitmap shownPicture(MainActivity main) {
		ImageView image = currentFragment(main).getView().findViewById(R.id.image);
		// The placeholder icon has top padding. A missing view, non-zero padding or a non-bitmap
		// drawable all mean no picture is shown yet.
		if (image == null || image.getPaddingTop() != 0 || !(image.getDrawable() instanceof BitmapDrawable))
			return null;
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/** The numbers of the calls started since the last look. */
	private static List<String> calls(Activity a) {
		List<String> out = new ArrayList<>();
		// getNextStartedActivity removes each intent as it returns it, so the loop ends when the
		// queue is empty and skips non-call intents.
		for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity())
			if (Intent.ACTION_CALL.equals(i.getAction()))
				out.add(i.getDataString());
		return out;
	}

	private static File photo(int width, int height) throws Exception {
		// A blank JPEG of the given size in a temporary file.
		File f = File.createTempFile("profile", ".jpg");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	private static byte[] serverFile(JSONObject pic) throws Exception {
		// Server files are read from serverWork/files under the record's file name.
		return Files.readAllBytes(new File(new File(serverWork, "files"), pic.getString("file")).toPath());
	}

	/** The sync the screen queued waits up to 30 s; the test pushes at once. */
	private static void syncNow(MainActivity main) {
		boolean[] done = new boolean[1];
		// The callback only flags completion. Sync errors are not checked here.
		ca.solvaren.mobile.services.SyncService.sync_now(main, (err, n) -> done[0] = true);
		waitFor("sync", () -> done[0]);
	}

	private static JSONObject cachedUser(MainActivity main, int id) {
		JSONObject[] cache = new JSONObject[1];
		// Cache.get answers through a callback, so the result is polled for. A missing id yields
		// an empty object whose optInt returns 0.
		Cache.get(main, json -> cache[0] = json, "users");
		waitFor("cached users", () -> cache[0] != null);
		JSONArray users = cache[0].optJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			if (users.optJSONObject(i).optInt("id") == id)
				return users.optJSONObject(i);
		return new JSONObject();
	}
}

package ca.solvaren.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import ca.solvaren.mobile.fragments.HomeFragment;
import ca.solvaren.mobile.fragments.ReceiptFragment;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.services.SyncService;
import ca.solvaren.mobile.ui.widgets.DropDownSelect;

/**
 * Expense receipts, opened from Home: the form and its required fields, the upload that the next
 * sync makes, and the camera picture that is dropped when the form is left.
 */
public class ReceiptTest extends AppTestCase {

	@Before
	public void noReceiptsYet() throws Exception {
		reseedServer();
	}

	@Test
	public void submittedReceiptIsUploadedByTheNextSync() throws Exception {
		MainActivity main = openForm("sam", "sam-pass");
		File photo = photo();
		pickFromGallery(main, Activity.RESULT_OK, photo);
		choose(main, R.id.job_select, "Maple Street Renovation");
		choose(main, R.id.task_select, "Framing");
		choose(main, R.id.supplier_select, "Metro Hardware");
		// Three decimals on purpose: the upload below expects 12.34, so the amount is cut to cents
		// rather than rounded up to 12.35.
		type(main, R.id.amount, "12.349");
		main.findViewById(R.id.claim).performClick();

		// Must run before the submit click, because the click itself queues the sync.
		nextSyncRunsAtOnce();
		// before and after bracket the click in whole seconds, the unit of the record's time
		// field, so the stored time must fall between them.
		int before = (int) (System.currentTimeMillis() / 1000);
		main.findViewById(R.id.button_pos).performClick();
		int after = (int) (System.currentTimeMillis() / 1000);
		assertEquals(main.getString(R.string.receipt_success), ShadowToast.getTextOfLatestToast());
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);

		// The expected ids are those the seeded server holds for the chosen names: Maple Street
		// Renovation is job 1, Framing task 2, Metro Hardware supplier 2, and sam is user 1; claim
		// is 1 because the claim box was clicked.
		JSONObject sent = uploaded();
		assertEquals(1, sent.getInt("u_id"));
		assertEquals(1, sent.getInt("j_id"));
		assertEquals(2, sent.getInt("t_id"));
		assertEquals(2, sent.getInt("s_id"));
		assertEquals(12.34, sent.getDouble("amount"), 0);
		assertEquals(1, sent.getInt("claim"));
		assertTrue(sent.getInt("time") >= before && sent.getInt("time") <= after);
		// The record names the uploaded file relative to the server's files directory; its bytes
		// must equal the picked JPEG byte for byte.
		assertArrayEquals(Files.readAllBytes(photo.toPath()),
				Files.readAllBytes(new File(serverWork, "files/" + sent.getString("file")).toPath()));
		// After a successful upload the pending entry leaves the cache and the receipts cache
		// directory is emptied.
		waitFor("local copy deleted", () -> !Cache.getNewPics(app).has("receipts"));
		assertEquals(0, new File(app.getCacheDir(), "receipts").list().length);
	}

	@Test
	public void missingPictureJobOrAmountKeepsTheFormFromBeingSent() throws Exception {
		MainActivity main = openForm("sam", "sam-pass");
		// Each required field is marked by a trailing " *" on its heading, hint or empty selection
		// text.
		assertEquals(main.getString(R.string.receipt_image_heading) + " *", text(main, R.id.upload_image_heading));
		assertEquals(main.getString(R.string.select_job_hint) + " *", ((TextView) main.findViewById(R.id.job_select).findViewById(R.id.selection)).getText().toString());
		assertEquals(main.getString(R.string.receipt_amount_hint) + " *", ((EditText) main.findViewById(R.id.amount)).getHint().toString());
		assertFalse(submitEnabled(main));

		// No camera app: the picture the form reserved for it does not count as taken
		main.findViewById(R.id.take_picture).performClick();
		// No capture app is registered in this test, so the camera button only toasts, and the job
		// and amount filled next still leave submit disabled.
		assertEquals(main.getString(R.string.error_no_camera), ShadowToast.getTextOfLatestToast());
		choose(main, R.id.job_select, "Harbour Office Fit-out");
		type(main, R.id.amount, "40");
		assertFalse(submitEnabled(main));

		// A cancelled gallery pick carries no data intent and must not count as a picture.
		pickFromGallery(main, Activity.RESULT_CANCELED, null);
		assertFalse(submitEnabled(main));

		pickFromGallery(main, Activity.RESULT_OK, photo());
		assertTrue(submitEnabled(main));

		// Zero is rejected as soon as it is typed: a toast appears, submit turns off again, the
		// form stays open and nothing is queued for upload.
		type(main, R.id.amount, "0");
		assertEquals(main.getString(R.string.invalid_amount), ShadowToast.getTextOfLatestToast());
		assertFalse(submitEnabled(main));
		assertTrue(currentFragment(main) instanceof ReceiptFragment);
		assertFalse(Cache.getNewPics(app).has("receipts"));
	}

	@Test
	public void jobsFollowTheCategoryAndTasksFollowTheJob() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		// Set after login but before the form opens, so the job list is built under category 1 and
		// offers only the two jobs asserted below.
		PreferenceUtils.set_category_id_restriction(app, 1);
		main = openForm(main);
		List<String> jobs = options(main, R.id.job_select);
		assertEquals(Arrays.asList("Maple Street Renovation", "Oak Avenue Deck"), sorted(jobs));
		// Suppliers are compared in order, "other" first; jobs and tasks are compared sorted
		// because their order is not part of the check.
		assertEquals(Arrays.asList(main.getString(R.string.other), "Lakeside Lumber", "Metro Hardware"), options(main, R.id.supplier_select));

		pickFromGallery(main, Activity.RESULT_OK, photo());
		choose(main, R.id.job_select, "Maple Street Renovation");
		choose(main, R.id.task_select, "Framing");
		// Changing the job clears the chosen task back to its prompt, so Framing from job 1 cannot
		// be sent with job 3.
		choose(main, R.id.job_select, "Oak Avenue Deck");
		assertEquals(main.getString(R.string.clock_select_task),
				((TextView) main.findViewById(R.id.task_select).findViewById(R.id.selection)).getText().toString());
		List<String> tasks = options(main, R.id.task_select);
		assertEquals(main.getString(R.string.other), tasks.get(0));
		assertEquals(Arrays.asList("Deck boards", "Demolition"), sorted(tasks.subList(1, tasks.size())));
		// 4.20 lost a cent when it was cut in binary floating point
		type(main, R.id.amount, "4.20");

		// The task was cleared and no supplier or claim was set, so the upload must carry 0 for
		// t_id, s_id and claim.
		nextSyncRunsAtOnce();
		main.findViewById(R.id.button_pos).performClick();
		JSONObject sent = uploaded();
		assertEquals(3, sent.getInt("j_id"));
		assertEquals(0, sent.getInt("t_id"));
		assertEquals(0, sent.getInt("s_id"));
		assertEquals(4.2, sent.getDouble("amount"), 0);
		assertEquals(0, sent.getInt("claim"));
	}

	@Test
	public void aCancelledOrUnusedCameraPictureIsDeletedButNotAPickedOne() throws Exception {
		// A resolvable capture activity makes the camera button start an intent instead of
		// toasting that there is no camera.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		MainActivity main = openForm("sam", "sam-pass");

		// A cancelled capture is no picture
		main.findViewById(R.id.take_picture).performClick();
		Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
		// The form reserves an output Uri for the camera before the capture runs; a cancelled
		// result must delete exactly that Uri.
		Uri cancelled = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(main).receiveResult(capture, Activity.RESULT_CANCELED, null);
		choose(main, R.id.job_select, "Harbour Office Fit-out");
		type(main, R.id.amount, "40");
		assertFalse(submitEnabled(main));
		assertEquals(Arrays.asList(cancelled), shadowOf(app.getContentResolver()).getDeletedUris());

		main.findViewById(R.id.take_picture).performClick();
		capture = shadowOf(main).getNextStartedActivityForResult().intent;
		Uri taken = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
		assertTrue(submitEnabled(main));
		// Leaving with a taken but unsent picture deletes it too, appended after the cancelled
		// one.
		back(main);
		assertTrue(currentFragment(main) instanceof HomeFragment);
		assertEquals(Arrays.asList(cancelled, taken), shadowOf(app.getContentResolver()).getDeletedUris());

		main = openForm(main);
		pickFromGallery(main, Activity.RESULT_OK, photo());
		back(main);
		assertTrue(currentFragment(main) instanceof HomeFragment);
		// A gallery pick belongs to the gallery, so leaving adds no deletion and the list stays at
		// the two camera Uris.
		assertEquals(Arrays.asList(cancelled, taken), shadowOf(app.getContentResolver()).getDeletedUris());
	}

	private MainActivity openForm(String user, String pass) {
		return openForm(login(user, pass));
	}

	/** Home's receipt button, with the camera and picture permissions granted. */
	private MainActivity openForm(MainActivity main) {
		// Granted each time the form opens, so both entry points get the permissions before the
		// button is clicked.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
		main.findViewById(R.id.button_receipt).performClick();
		waitFor("receipt form", () -> currentFragment(main) instanceof ReceiptFragment
				&& main.findViewById(R.id.job_select) != null);
		return main;
	}

	/** A small JPEG on disk, as a gallery app hands back. */
	private static File photo() throws Exception {
		File f = File.createTempFile("receipt", ".jpg");
		f.deleteOnExit();
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		// One pixel is set so the encoded image is not uniform; the upload test compares these
		// bytes with the server's copy.
		img.setRGB(3, 3, 0xff8800);
		ImageIO.write(img, "jpg", f);
		return f;
	}

	private static void pickFromGallery(MainActivity main, int result, File photo) {
		main.findViewById(R.id.upload_picture).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A null photo sends the result with no data intent, as a cancelled pick does.
		shadowOf(main).receiveResult(pick, result, photo == null ? null : new Intent().setData(Uri.fromFile(photo)));
	}

	/** The names a dropdown offers, read off its open popup, which is then closed. */
	private List<String> options(MainActivity main, int selectId) {
		ListView list = openDropDown(main, selectId);
		List<String> names = rows(list);
		// Tapping the popup's background closes it, so the next dropdown opened finds its own
		// popup as the latest one.
		list.getRootView().findViewById(R.id.background).performClick();
		return names;
	}

	/** Opens a dropdown and taps the row with the given name. */
	private void choose(MainActivity main, int selectId, String name) {
		tapRow(openDropDown(main, selectId), name);
	}

	private ListView openDropDown(MainActivity main, int selectId) {
		DropDownSelect select = main.findViewById(selectId);
		select.findViewById(R.id.dropdown_selector).performClick();
		// The dropdown lists its rows in a PopupWindow, so the list is read from the latest popup
		// rather than from the activity's views.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView().findViewById(R.id.selector_list);
	}

	private static boolean submitEnabled(MainActivity main) {
		return main.findViewById(R.id.button_pos).isEnabled();
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static List<String> sorted(List<String> names) {
		List<String> copy = new ArrayList<>(names);
		// A null comparator sorts by natural String order; the copy leaves the caller's list
		// untouched.
		copy.sort(null);
		return copy;
	}

	private static void back(MainActivity main) {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Idling the main looper lets the fragment change from the back key finish before the
		// caller checks the current fragment.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The one receipt the server holds, once the sync has uploaded it. */
	private static JSONObject uploaded() {
		// The receipts collection can be absent on the server before the first upload, hence the
		// null check before its length.
		waitFor("receipt uploaded", () -> serverRecords("receipts") != null && serverRecords("receipts").length() > 0);
		JSONArray all = serverRecords("receipts");
		// Exactly one record is required, so a receipt sent twice fails here.
		assertEquals(1, all.length());
		return all.optJSONObject(0);
	}

	/**
	 * The sync that the submit queues runs at once rather than after SyncService's 30 s gap from
	 * the login sync, as it does once that gap has passed.
	 */
	private static void nextSyncRunsAtOnce() throws Exception {
		Field syncing = SyncService.class.getDeclaredField("sync_in_progress");
		Field last = SyncService.class.getDeclaredField("last_sync");
		syncing.setAccessible(true);
		last.setAccessible(true);
		// The flag is static and read by reflection; waiting for it to clear keeps the login sync
		// from still running when the timestamp is reset.
		waitFor("no sync running", () -> {
			try {
				return !syncing.getBoolean(null);
			} catch (IllegalAccessException e) {
				// setAccessible makes this unreachable; it is rethrown as an unchecked error so
				// the condition lambda declares no checked exception.
				throw new AssertionError(e);
			}
		});
		// A last sync at epoch second 0 puts the 30 s gap long past, so the next queued sync
		// starts at once.
		last.setInt(null, 0);
	}
}

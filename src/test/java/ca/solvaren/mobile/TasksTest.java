/*
 * Drives a job's supervisor screens for task schedules, deficiencies and extras, reusing
 * JobsTest's static helpers to open rows and find lists, popups and cached ids. Each test logs in,
 * opens a supervisor row for one job, then acts on task rows: it marks flags, adds or renames
 * tasks, or attaches pictures through the gallery or camera intents, with their results fed back
 * by Robolectric. Changes stay on the device until syncNow returns NO_ERROR. After that the test
 * server's tasks and task_pics records are checked, and uploaded files are compared byte for byte
 * with PICTURE. The helpers below wait for the task list and picture grid, click items in alert
 * dialogs, and search server records by name or task id.
 */
package ca.solvaren.mobile;

import static ca.solvaren.mobile.JobsTest.openSupervisorRow;
import static ca.solvaren.mobile.JobsTest.listOf;
import static ca.solvaren.mobile.JobsTest.popup;
import static ca.solvaren.mobile.JobsTest.rowWith;
import static ca.solvaren.mobile.JobsTest.cachedIds;
import static ca.solvaren.mobile.JobsTest.text;
import static ca.solvaren.mobile.net.NetworkHelper.NETWORK_ERROR.NO_ERROR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import ca.solvaren.mobile.fragments.TaskListFragment;
import ca.solvaren.mobile.fragments.TaskPicsFragment;
import ca.solvaren.mobile.local.Cache;

/**
 * A job's task schedule, deficiencies and extras from the supervisor menu: marking tasks, adding
 * and renaming them, and the pictures taken for them.
 */
public class TasksTest extends AppTestCase {

	/**
	 * Relative to the working directory; it is the source for both picked and captured pictures
	 * and for the byte comparisons after upload.
	 */
	private static final File PICTURE = new File("stubs/server/data/picture.jpg");

	@Test
	public void scheduleMarksTasksCompleteAndImportant() {
		MainActivity main = login("sam", "sam-pass");
		openSupervisorRow(main, "Job Schedule", "Maple Street Renovation");
		// Fetched again after every tap, because the list is rebuilt and the old ListView may be
		// replaced.
		ListView tasks = taskList(main);
		assertEquals("Tasks", text(main, R.id.title));
		// Open tasks first, the important one ahead; completed ones last.
		assertEquals(Arrays.asList("Framing", "Drywall", "Demolition"), rows(tasks));

		// rowWith finds the Drywall row that has this button, and the click goes to that row's own
		// button.
		rowWith(tasks, "Drywall", R.id.button_complete).findViewById(R.id.button_complete).performClick();
		// After the complete tap, Drywall moves to the end of the list.
		waitFor("completed task last", () -> rows(taskList(main)).equals(Arrays.asList("Framing", "Demolition", "Drywall")));
		rowWith(taskList(main), "Drywall", R.id.button_important).findViewById(R.id.button_important).performClick();
		// The important tap brings Drywall back ahead of Demolition.
		waitFor("important task first", () -> rows(taskList(main)).equals(Arrays.asList("Framing", "Drywall", "Demolition")));

		assertEquals(NO_ERROR, syncNow());
		// Only this job's flags change; the task's other job keeps its own.
		assertEquals("1:1:1,2:0:0", serverRecord("tasks", 3).optString("jobs"));
	}

	@Test
	public void addAndRenameExtraGetsServerId() {
		MainActivity main = login("sam", "sam-pass");
		openSupervisorRow(main, "Extras", "Maple Street Renovation");
		assertEquals(Arrays.asList("Extra outlet in kitchen"), rows(taskList(main)));
		assertEquals("Extras", text(main, R.id.title));

		main.findViewById(R.id.button_add).performClick();
		View dialog = popup().getContentView();
		assertEquals("New Extra", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		((TextView) dialog.findViewById(R.id.text_field)).setText("Second dishwasher line ");
		// Marking the new extra important in the dialog puts it ahead of the existing extra.
		dialog.findViewById(R.id.button_important).performClick();
		dialog.findViewById(R.id.button_pos).performClick();
		waitFor("new extra listed first", () -> rows(taskList(main)).equals(
				Arrays.asList("Second dishwasher line", "Extra outlet in kitchen")));

		assertEquals(NO_ERROR, syncNow());
		JSONObject pushed = serverTask("Second dishwasher line");
		assertNotNull(pushed);
		// A task added from the Extras screen reaches the server as type 2, with a job 1 entry of
		// 1:1:0 from the important tap.
		assertEquals(2, pushed.optInt("type"));
		assertEquals("1:1:0", pushed.optString("jobs"));
		int id = pushed.optInt("id");
		// The server's id replaces the local one in the cached tasks.
		assertTrue(cachedIds(Cache.TASKS).contains(id));

		// The add asked for a refresh after the sync, so the list now holds the server id.
		waitFor("list with server id", () -> taskList(main).getAdapter().getItemId(0) == id);
		rowWith(taskList(main), "Second dishwasher line", R.id.button_edit).findViewById(R.id.button_edit).performClick();
		dialog = popup().getContentView();
		assertEquals("Edit Extra", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		((TextView) dialog.findViewById(R.id.text_field)).setText("Dishwasher line");
		dialog.findViewById(R.id.button_pos).performClick();
		waitFor("renamed extra", () -> rows(taskList(main)).contains("Dishwasher line"));

		assertEquals(NO_ERROR, syncNow());
		assertEquals("Dishwasher line", serverRecord("tasks", id).optString("name"));
		// Renaming changes only the name; the job flags stay as they were pushed.
		assertEquals("1:1:0", serverRecord("tasks", id).optString("jobs"));
	}

	@Test
	public void galleryPictureTaggedAfterIsPreviewedAndUploaded() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		openSupervisorRow(main, "Deficiencies", "Maple Street Renovation");
		assertEquals(Arrays.asList("Cracked window pane"), rows(taskList(main)));
		assertEquals("Deficiencies", text(main, R.id.title));
		// Both permissions are granted because which one is checked for image reads depends on the
		// Android level.
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);

		rowWith(taskList(main), "Cracked window pane", R.id.button_add_pic).findViewById(R.id.button_add_pic).performClick();
		// Deficiency pictures take a before/after tag, chosen in a popup before the source dialog.
		popup().getContentView().findViewById(R.id.tag_after).performClick();
		pickFromDialog(main, "Choose an existing picture");
		// Choosing the gallery starts an ACTION_PICK activity for a result, which the test answers
		// itself.
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		// A temp copy gives the result a file Uri while PICTURE itself stays untouched.
		File chosen = File.createTempFile("chosen", ".jpg");
		Files.copy(PICTURE.toPath(), chosen.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		waitFor("picture saved", () -> "Picture saved.".equals(ShadowToast.getTextOfLatestToast()));

		// A pick cancelled later saves nothing, not the earlier picture again
		rowWith(taskList(main), "Cracked window pane", R.id.button_add_pic).findViewById(R.id.button_add_pic).performClick();
		popup().getContentView().findViewById(R.id.tag_after).performClick();
		pickFromDialog(main, "Choose an existing picture");
		pick = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals("The picture could not be saved.", ShadowToast.getTextOfLatestToast());

		// The local preview shows before the upload.
		rowWith(taskList(main), "Cracked window pane", R.id.button_view_pics).findViewById(R.id.button_view_pics).performClick();
		// Only one preview shows, the saved pick; the cancelled pick added none.
		assertEquals(1, previews(main));

		assertEquals(NO_ERROR, syncNow());
		// The upload runs after the sync call returns, so the server record is polled for.
		waitFor("uploaded picture", () -> serverPic(4) != null);
		JSONObject pic = serverPic(4);
		// The after-tagged picture arrives with type 2, while the untagged camera picture below
		// arrives with type 0.
		assertEquals(1, pic.optInt("j_id"));
		assertEquals(2, pic.optInt("type"));
		assertTrue(Arrays.equals(Files.readAllBytes(PICTURE.toPath()),
				Files.readAllBytes(new File(serverWork, "files/" + pic.getString("file")).toPath())));
	}

	@Test
	public void cameraPictureForScheduledTaskIsSaved() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		openSupervisorRow(main, "Job Schedule", "Maple Street Renovation");
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Registering an activity for ACTION_IMAGE_CAPTURE lets the capture intent resolve under
		// Robolectric's package manager.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

		// A cancelled camera saves nothing; a regular task takes no before/after tag.
		rowWith(taskList(main), "Drywall", R.id.button_add_pic).findViewById(R.id.button_add_pic).performClick();
		pickFromDialog(main, "Take a new picture");
		ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		shadowOf(main).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
		assertEquals("The picture could not be saved.", ShadowToast.getTextOfLatestToast());

		rowWith(taskList(main), "Drywall", R.id.button_add_pic).findViewById(R.id.button_add_pic).performClick();
		pickFromDialog(main, "Take a new picture");
		shot = shadowOf(main).getNextStartedActivityForResult();
		// The app names the output Uri in EXTRA_OUTPUT; the test needs it to supply the picture's
		// bytes.
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(output);
		// The camera app writes the picture where it was asked to.
		shadowOf(app.getContentResolver()).registerInputStream(output, new FileInputStream(PICTURE));
		// The result carries no data Intent; the picture is read from the Uri named in
		// EXTRA_OUTPUT.
		shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
		waitFor("picture saved", () -> "Picture saved.".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(NO_ERROR, syncNow());
		waitFor("uploaded picture", () -> serverPic(3) != null);
		assertEquals(0, serverPic(3).optInt("type"));
		assertTrue(Arrays.equals(Files.readAllBytes(PICTURE.toPath()),
				Files.readAllBytes(new File(serverWork, "files/" + serverPic(3).getString("file")).toPath())));
	}

	@Test
	public void taskPicturesDownloadAndOpenFullSize() {
		MainActivity main = login("sam", "sam-pass");
		openSupervisorRow(main, "Job Schedule", "Maple Street Renovation");
		tapRow(main, taskList(main), "Framing");
		rowWith(taskList(main), "Framing", R.id.button_view_pics).findViewById(R.id.button_view_pics).performClick();
		// Framing's one picture is downloaded from the server and shown as a single preview.
		assertEquals(1, previews(main));

		LinearLayout grid = main.findViewById(R.id.container);
		((LinearLayout) grid.getChildAt(0)).getChildAt(0).performClick();
		final Intent[] view = new Intent[1];
		// The lambda stores each intent it takes off the queue, so the first started activity is
		// kept once it appears.
		waitFor("picture opened", () -> (view[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals("image/*", view[0].getType());
		// The viewer gets a content Uri, not a file path, for the full-size picture.
		assertEquals("content", view[0].getData().getScheme());
	}

	@Test
	public void aPreviewTheServerCannotSendShowsTheError() throws Exception {
		// A picture of Demolition on Maple Street whose file the server has lost
		editServer(state -> state.getJSONArray("task_pics").put(new JSONObject().put("id", 9).put("t_id", 1)
				.put("j_id", 1).put("type", 0).put("time", 1000).put("url", "9_1000.jpg").put("file", "missing.jpg")));
		MainActivity main = login("sam", "sam-pass");
		openSupervisorRow(main, "Job Schedule", "Maple Street Renovation");
		tapRow(main, taskList(main), "Demolition");
		rowWith(taskList(main), "Demolition", R.id.button_view_pics).findViewById(R.id.button_view_pics).performClick();
		// No ImageView is created for the lost file; the grid shows the download error text
		// instead.
		assertEquals(0, previews(main));
		assertTrue(texts(main.findViewById(R.id.container)).contains(main.getString(R.string.error_download_pic)));
	}

	// ---------------------------------------------------------------------------------------------

	private static ListView taskList(MainActivity main) {
		// Waits through JobsTest.listOf until the task list fragment's list under R.id.task_list
		// is showing.
		return listOf(main, TaskListFragment.class, R.id.task_list);
	}

	/** Waits for the picture grid and returns how many previews it shows. */
	private static int previews(MainActivity main) {
		// Requires at least one child in the grid, so a grid showing only an error row still ends
		// the wait and counts 0.
		waitFor("picture grid", () -> currentFragment(main) instanceof TaskPicsFragment
				&& main.findViewById(R.id.container) != null
				&& ((LinearLayout) main.findViewById(R.id.container)).getChildCount() > 0);
		LinearLayout grid = main.findViewById(R.id.container);
		int count = 0;
		// Only ImageViews count; for example, a row holding just the error text adds nothing.
		for (int r = 0; r < grid.getChildCount(); r++) {
			LinearLayout row = (LinearLayout) grid.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++)
				if (row.getChildAt(i) instanceof ImageView)
					count++;
		}
		return count;
	}

	private static void pickFromDialog(MainActivity main, String item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		ListView items = dialog.getListView();
		// Matches the visible item text with equals, so the label must be exact, including case.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (item.equals(items.getAdapter().getItem(i))) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		// Reaching here means no item matched; the message names the label that was looked for.
		throw new AssertionError("no dialog item " + item);
	}

	private static JSONObject serverTask(String name) {
		JSONArray all = serverRecords("tasks");
		// Returns the first task with that exact name, or null when no server task has it.
		for (int i = 0; i < all.length(); i++)
			if (name.equals(all.optJSONObject(i).optString("name")))
				return all.optJSONObject(i);
		return null;
	}

	/** The picture the app uploaded for the task, if any. */
	private static JSONObject serverPic(int taskId) {
		JSONArray all = serverRecords("task_pics");
		for (int i = 0; i < all.length(); i++)
			if (all.optJSONObject(i).optInt("t_id") == taskId && all.optJSONObject(i).has("by"))
				return all.optJSONObject(i);
		return null;
	}
}

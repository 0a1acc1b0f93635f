/*
 * Drives the jobs screens through a logged-in MainActivity. It picks a job from the jobs list by
 * sort and by search, and reads the job profile's cards and the map, call and email intents it
 * starts. It also adds, edits, flags and deletes job notes from the supervisor menu, then syncs
 * and checks the server's records. The @BeforeClass hook edits the server state once before any
 * test runs, so every test in the class sees that contact without a phone. Each navigation step
 * waits through listOf until the expected fragment and its list adapter exist, rather than
 * assuming the screen is ready.
 */
package ca.solvaren.mobile;

import static ca.solvaren.mobile.net.NetworkHelper.NETWORK_ERROR.NO_ERROR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ca.solvaren.mobile.fragments.SupervisorFragment;
import ca.solvaren.mobile.fragments.jobs.JobNotesFragment;
import ca.solvaren.mobile.fragments.jobs.JobProfileFragment;
import ca.solvaren.mobile.fragments.jobs.SelectJobFragment;
import ca.solvaren.mobile.local.Cache;

/**
 * The job picker, the job profile and the supervisor's job notes, driven from the drawer as a
 * user does. The static helpers are shared with TasksTest.
 */
public class JobsTest extends AppTestCase {

	/** Every seeded contact has a phone; here Harbour's, Ravi Shah, has none, so his card offers email. */
	@BeforeClass
	public static void contactWithoutPhone() throws Exception {
		// Index 1 of the server's contacts keeps its record but gets an empty phone string. Its
		// card still shows, with the phone button hidden.
		editServer(state -> state.getJSONArray("contacts").getJSONObject(1).put("phone", ""));
	}

	@Test
	public void pickJobBySortAndSearchOpensItsProfile() {
		MainActivity main = login("lee", "lee-pass");
		openDrawerRow(main, R.string.menu_jobs);
		ListView list = listOf(main, SelectJobFragment.class, R.id.list_jobs);
		// text() reads from the current fragment's view, so this is the picker's own title.
		assertEquals("Jobs", text(main, R.id.title));
		// Lee last clocked in on Maple Street; the others follow by name.
		assertEquals(Arrays.asList("Maple Street Renovation", "Harbour Office Fit-out", "Oak Avenue Deck"), rows(list));

		// Sorting by name reorders the same three rows alphabetically, which moves the last
		// clocked-in job out of first place.
		main.findViewById(R.id.job_sort_name).performClick();
		assertEquals(Arrays.asList("Harbour Office Fit-out", "Maple Street Renovation", "Oak Avenue Deck"), rows(list));

		main.findViewById(R.id.button_search).performClick();
		type(main, R.id.search_bar, "oak");
		// The filtered rows are waited on rather than read at once after typing.
		waitFor("filtered jobs", () -> rows(list).equals(Arrays.asList("Oak Avenue Deck")));

		tapRow(main, list, "Oak Avenue Deck");
		// The profile counts as open only once its location field is inflated. The title read next
		// therefore belongs to the profile, not the picker.
		waitFor("job profile", () -> currentFragment(main) instanceof JobProfileFragment
				&& main.findViewById(R.id.job_location1) != null);
		assertEquals("Oak Avenue Deck", text(main, R.id.title));

		// Without coordinates the map opens on the address.
		main.findViewById(R.id.map_preview).performClick();
		// With 0,0 as the centre, the maps app searches the percent-encoded address in q. The job
		// name in parentheses is the pin label, and z=16 is the zoom.
		assertEquals("geo:0,0?q=9%20Oak%20Avenue%2C%20Mississauga%2C%20ON%2C%20CA(Oak%20Avenue%20Deck)&z=16",
				shadowOf(main).getNextStartedActivity().getData().toString());
	}

	@Test
	public void jobProfileShowsItsCardsAndStartsMapAndCallIntents() {
		MainActivity main = login("sam", "sam-pass");
		openProfile(main, "Maple Street Renovation");

		// These strings are checked in sequence by assertInOrder, so each card heading must come
		// after the previous card's entries and before its own.
		List<String> shown = texts(currentFragment(main).getView());
		assertEquals("125 Maple Street", text(main, R.id.job_location1));
		// The schedule line joins both workers on the shift because this login sees all schedules.
		// withoutAllSchedulesOnlyOwnShiftsShow checks the opposite case.
		assertInOrder(shown, "Notes", "Gate code is 4412. Keep the side gate locked.", "Dumpster swap on Thursday morning.",
				"Schedule", "Wes Tran, Lee Park",
				"Supervisors", "Sam Carter",
				"Subcontractors", "Bright Electric Ltd", "Northline Plumbing",
				"Suppliers", "Lakeside Lumber",
				"Contacts", "Homeowner", "Dana Wells",
				"Tools", "Werner 8ft Ladder");
		// Beyond order, the profile must leave out a supplier that isn't on this job, and it must
		// show no Vehicles heading.
		assertFalse(shown.contains("Metro Hardware"));
		assertFalse(shown.contains("Vehicles"));

		// The map preview can't be downloaded here; the map still opens in a maps app.
		main.findViewById(R.id.map_preview).performClick();
		Intent map = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// When the job has coordinates, the geo URI centres on them and repeats them as the query,
		// labelled with the job name. Compare the address-only form in
		// pickJobBySortAndSearchOpensItsProfile.
		assertEquals("geo:43.6762,-79.293?q=43.6762,-79.293(Maple%20Street%20Renovation)&z=16",
				map.getData().toString());

		// ACTION_CALL dials directly, which Android allows only with CALL_PHONE, so the permission
		// is granted before the click.
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		// rowWith returns the smallest view showing this subcontractor's name with a phone button.
		// The click therefore hits that card's button and no other contact's.
		rowWith(currentFragment(main).getView(), "Northline Plumbing", R.id.contact_phone).findViewById(R.id.contact_phone).performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:416-555-0202", call.getData().toString());
	}

	@Test
	public void contactWithoutPhoneOffersEmail() {
		MainActivity main = login("sam", "sam-pass");
		openProfile(main, "Harbour Office Fit-out");
		View card = rowWith(currentFragment(main).getView(), "Ravi Shah", R.id.contact_email);
		// The empty phone removes the phone button from layout (GONE rather than INVISIBLE).
		assertEquals(View.GONE, card.findViewById(R.id.contact_phone).getVisibility());
		card.findViewById(R.id.contact_email).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		// ACTION_SEND carries recipients in EXTRA_EMAIL as a String array; here it holds exactly
		// one address.
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList("ravi.shah@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
	}

	@Test
	public void withoutAllSchedulesOnlyOwnShiftsShow() {
		// This login lacks the all-schedules view. The schedule card therefore lists the worker's
		// own name alone, never joined with a coworker's.
		MainActivity main = login("wes", "wes-pass");
		openProfile(main, "Maple Street Renovation");
		List<String> shown = texts(currentFragment(main).getView());
		assertTrue(shown.contains("Schedule"));
		assertTrue(shown.contains("Wes Tran"));
		assertFalse(shown.contains("Wes Tran, Lee Park"));
	}

	@Test
	public void supervisorMenuKeepsItsRowsWhenShownAgain() {
		// The login is done by hand rather than through login() so the test keeps the
		// ActivityController, which the pause and resume below need.
		LoginActivity login = startApp();
		waitFor("login form", () -> login.findViewById(R.id.input_username) != null);
		type(login, R.id.input_username, "sam");
		type(login, R.id.input_password, "sam-pass");
		login.findViewById(R.id.button_login).performClick();
		// The Intent that the login screen started is replayed into a controller, so
		// MainActivity's lifecycle stays under the test's control.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				waitForStarted(login, MainActivity.class)).setup();
		MainActivity main = c.get();
		waitFor("main screen", () -> currentFragment(main) != null);
		openDrawerRow(main, R.string.menu_super);
		// The menu has five rows on first show, and the same five must be back, in this order,
		// after the pause and resume.
		assertEquals(5, listOf(main, SupervisorFragment.class, R.id.list).getAdapter().getCount());

		// Leaving the app and coming back refreshes the menu.
		c.pause().resume();
		assertEquals(Arrays.asList("Clock Employees In or Out", "Job Notes", "Job Schedule", "Deficiencies", "Extras"),
				rows(listOf(main, SupervisorFragment.class, R.id.list)));
	}

	@Test
	public void addAndEditJobNoteArePushed() {
		MainActivity main = login("sam", "sam-pass");
		ListView notes = openNotes(main, "Oak Avenue Deck");
		// The chosen job starts with no notes, so the empty-state view is shown.
		assertEquals(0, notes.getAdapter().getCount());
		shown(currentFragment(main).getView(), R.id.no_notes);

		main.findViewById(R.id.button_add).performClick();
		// The add button opens a PopupWindow, which popup() reads back.
		View dialog = popup().getContentView();
		assertEquals("New Note", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		((TextView) dialog.findViewById(R.id.text_field)).setText("  Crane arrives Monday ");
		// Important is toggled before saving, so the pushed record must carry important = 1.
		dialog.findViewById(R.id.button_important).performClick();
		dialog.findViewById(R.id.button_pos).performClick();
		assertEquals("Note saved.", ShadowToast.getTextOfLatestToast());
		// The note is saved trimmed, so the spaces typed around the text are gone from the list
		// row. Waiting for a count of one also proves only one note was added.
		assertEquals(Arrays.asList("Crane arrives Monday"), rows(notesList(main, 1)));
		assertEquals(View.GONE, main.findViewById(R.id.no_notes).getVisibility());

		// The sync pushes the note and swaps its local id for the server's.
		assertEquals(NO_ERROR, syncNow());
		JSONObject pushed = serverNote("Crane arrives Monday");
		assertNotNull(pushed);
		// The note is tied to the job picked in openNotes; 3 is that job's id on the server.
		assertEquals(3, pushed.optInt("j_id"));
		assertEquals(1, pushed.optInt("important"));
		int id = pushed.optInt("id");
		assertTrue(id > 0);
		// The server-assigned id must be positive and must now appear in the local cache, which
		// shows that the local id was replaced.
		assertTrue(cachedIds(Cache.JOB_NOTES).contains(id));

		// The open list still holds the local id; the note is opened again as a user comes back.
		tapRow(main, openNotes(main, "Oak Avenue Deck"), "Crane arrives Monday");
		dialog = popup().getContentView();
		assertEquals("Edit Note", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertEquals("Crane arrives Monday", ((TextView) dialog.findViewById(R.id.text_field)).getText().toString());
		((TextView) dialog.findViewById(R.id.text_field)).setText("Crane arrives Tuesday");
		dialog.findViewById(R.id.button_pos).performClick();
		// The list still holds one row after the edit, so the save changed the note rather than
		// adding another.
		waitFor("edited note listed", () -> rows(notesList(main, 1)).contains("Crane arrives Tuesday"));

		assertEquals(NO_ERROR, syncNow());
		// The edit reaches the same server id, and the important flag set at creation survives a
		// change to the text alone.
		assertEquals("Crane arrives Tuesday", serverRecord("j_notes", id).optString("note"));
		assertEquals(1, serverRecord("j_notes", id).optInt("important"));
	}

	@Test
	public void flagUnflagAndDeleteJobNoteArePushed() {
		MainActivity main = login("sam", "sam-pass");
		String note = "Freight elevator is booked 7 to 9 am.";
		ListView notes = openNotes(main, "Harbour Office Fit-out");

		// The first click flags the note, so after sync server record 3, this note's seeded id,
		// must read important = 1.
		rowWith(notes, note, R.id.button_important).findViewById(R.id.button_important).performClick();
		assertEquals(NO_ERROR, syncNow());
		assertEquals(1, serverRecord("j_notes", 3).optInt("important"));

		// The list is fetched again after each sync. A count of one confirms this job still holds
		// only this note.
		rowWith(notesList(main, 1), note, R.id.button_important).findViewById(R.id.button_important).performClick();
		assertEquals(NO_ERROR, syncNow());
		assertEquals(0, serverRecord("j_notes", 3).optInt("important"));

		rowWith(notesList(main, 1), note, R.id.button_del).findViewById(R.id.button_del).performClick();
		// Deleting empties the list locally (count 0) before any sync runs.
		notesList(main, 0);
		assertEquals(NO_ERROR, syncNow());
		// The deleted note stays on the server, marked with _del rather than removed.
		assertTrue(serverRecord("j_notes", 3).has("_del"));
	}

	// ---------------------------------------------------------------------------------------------

	private void openProfile(MainActivity main, String job) {
		openDrawerRow(main, R.string.menu_jobs);
		tapRow(main, listOf(main, SelectJobFragment.class, R.id.list_jobs), job);
		waitFor("job profile", () -> currentFragment(main) instanceof JobProfileFragment
				&& main.findViewById(R.id.job_location1) != null);
	}

	private ListView openNotes(MainActivity main, String job) {
		openSupervisorRow(main, "Job Notes", job);
		return notesList(main, -1);
	}

	/**
	 * A negative count skips the wait on the number of rows, which openNotes uses when the count
	 * is unknown. listOf runs first so the count is read only once the notes screen and its
	 * adapter exist.
	 */
	private static ListView notesList(MainActivity main, int count) {
		listOf(main, JobNotesFragment.class, R.id.list_notes);
		if (count >= 0)
			waitFor(count + " notes", () -> listOf(main, JobNotesFragment.class, R.id.list_notes).getAdapter().getCount() == count);
		// The list is looked up again rather than reused from the wait.
		return listOf(main, JobNotesFragment.class, R.id.list_notes);
	}

	/**
	 * Searches the server's notes linearly for an exact text match and returns the first one, or
	 * null. Tests therefore give their notes unique texts.
	 */
	private static JSONObject serverNote(String note) {
		JSONArray all = serverRecords("j_notes");
		for (int i = 0; i < all.length(); i++)
			if (note.equals(all.optJSONObject(i).optString("note")))
				return all.optJSONObject(i);
		return null;
	}

	/** Supervisor menu row, then the job in the picker it opens. */
	static void openSupervisorRow(MainActivity main, String row, String job) {
		openDrawerRow(main, R.string.menu_super);
		tapRow(main, listOf(main, SupervisorFragment.class, R.id.list), row);
		ListView jobs = listOf(main, SelectJobFragment.class, R.id.list_jobs);
		// The picker's title must name the supervisor row that opened it; this is checked before
		// the job is tapped.
		assertEquals(row, text(main, R.id.title));
		tapRow(main, jobs, job);
	}

	/** Waits for the screen and for its list to have an adapter. */
	static ListView listOf(MainActivity main, Class<?> screen, int listId) {
		// All three conditions are tested on each poll. findViewById is repeated each time instead
		// of holding a view that might be replaced.
		waitFor(screen.getSimpleName() + " list", () -> screen.isInstance(currentFragment(main))
				&& main.findViewById(listId) != null
				&& ((ListView) main.findViewById(listId)).getAdapter() != null);
		return main.findViewById(listId);
	}

	static String text(MainActivity main, int id) {
		// Searches only the current fragment's view. A view under that id that isn't a TextView
		// fails with ClassCastException.
		return ((TextView) currentFragment(main).getView().findViewById(id)).getText().toString();
	}

	/** The smallest view under root (or row of a list) that shows the text and holds the button. */
	static View rowWith(View root, String text, int buttonId) {
		// For a list, each row is built fresh from the adapter (getView with no recycled view) and
		// tested for the text and the button.
		if (root instanceof ListView) {
			ListView list = (ListView) root;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (texts(row).contains(text) && row.findViewById(buttonId) != null)
					return row;
			}
		} else if (root.findViewById(buttonId) != null && texts(root).contains(text)) {
			if (root instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
					View found = rowWith(((ViewGroup) root).getChildAt(i), text, buttonId);
					if (found != null)
						return found;
				}
			return root;
		}
		// Null when nothing matches, which includes a list row that shows the text but lacks the
		// button.
		return null;
	}

	static void assertInOrder(List<String> shown, String... expected) {
		// at marks where the next search begins, so each expected string must come after the
		// previous match. Gaps are allowed, and repeats are matched separately.
		int at = 0;
		for (String e : expected) {
			int found = shown.subList(at, shown.size()).indexOf(e);
			assertTrue(e + " missing or out of order in " + shown, found >= 0);
			// Example with shown [A, X, B] and expected A, B: A is found at 0, so at becomes 1. B
			// is then found at offset 1 in [X, B], so at becomes 3.
			at += found + 1;
		}
	}

	static PopupWindow popup() {
		// Only the most recent popup window is checked, and it must still be showing.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(p);
		assertTrue(p.isShowing());
		return p;
	}

	/** Ids of the records of a cache key, read as the screens read them. */
	static List<Integer> cachedIds(String key) {
		// Cache.get answers through a callback, so the result goes into a one-slot array that the
		// lambda can assign.
		final JSONObject[] out = new JSONObject[1];
		Cache.get(RuntimeEnvironment.getApplication(), ds -> out[0] = ds, key);
		waitFor("cache " + key, () -> out[0] != null);
		List<Integer> ids = new ArrayList<>();
		JSONArray arr = out[0].optJSONArray(key);
		// A key with no array gives an empty list, and a record without an id adds 0 through
		// optInt.
		for (int i = 0; arr != null && i < arr.length(); i++)
			ids.add(arr.optJSONObject(i).optInt("id"));
		return ids;
	}
}

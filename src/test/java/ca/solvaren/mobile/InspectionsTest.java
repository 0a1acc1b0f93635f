/*
 * Drives the inspection screens as a user would. It goes from the drawer to the inspection types,
 * then to one type's inspections, then to the form. There it fills meta fields and questions
 * through dropdown popups, sliders and radio buttons, and submits. After syncNow it checks the
 * stored server responses, read as id=value strings so that order does not matter. Meta fields are
 * found by their title and questions by their position. The class-wide setup gives the server a
 * weather report, so the suggested weather and temperature appear whenever the server is
 * reachable.
 */
package ca.solvaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import ca.solvaren.mobile.fragments.inspections.FillInspectionFragment;
import ca.solvaren.mobile.fragments.inspections.InspectionListFragment;
import ca.solvaren.mobile.fragments.inspections.InspectionTypesFragment;
import ca.solvaren.mobile.net.NetworkHelper;
import ca.solvaren.mobile.ui.widgets.DropDownSelect;

/**
 * Filling an inspection: the types, the inspections of a type, and the form, whose meta fields
 * are suggested by the server (or guessed locally without it) and whose response reaches the
 * server on the next sync.
 */
public class InspectionsTest extends AppTestCase {

	/**
	 * The single inspection listed under Site Safety, and the job every test fills it for.
	 */
	private static final String CHECKLIST = "Daily Site Safety Checklist";
	private static final String MAPLE = "Maple Street Renovation";

	/** The server reports the same weather for every job: rain at 291.4 K. */
	@BeforeClass
	public static void rainOnTheServer() throws Exception {
		// 291.4 K is shown on the form as 18.25 °C (291.4 − 273.15), and weather 5 is shown as
		// Rain.
		editServer(state -> state.getJSONObject("server").put("weather", new JSONObject().put("weather", 5).put("temp", 291.4)));
	}

	@Test
	public void samFillsAnInspectionAndTheSyncPushesIt() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		View form = openChecklist(main);
		pickMaple(form);
		assertEquals(Arrays.asList("Rain"), picked(meta(form, "Weather")));
		assertEquals("18.25", ((EditText) meta(form, "Temperature").findViewById(R.id.input)).getText().toString());
		assertEquals(Arrays.asList("Lee Park"), picked(meta(form, "Labourers")));
		assertEquals(Arrays.asList("Bright Electric Ltd", "Northline Plumbing"), sorted(picked(meta(form, "Subcontractors"))));
		assertEquals(Arrays.asList("Makita Circular Saw", "Werner 8ft Ladder"), sorted(picked(meta(form, "Equipment"))));
		assertEquals(Arrays.asList("Sam Carter"), picked(meta(form, "Supervisors")));

		// Slider progress 3 displays as 4/5 and is stored as 4, so the shown and stored score is
		// the progress plus one.
		answerAll(form, "Loose boards by the stairs", R.id.yn_yes, 3);
		assertEquals("4/5", ((TextView) question(form, 3).findViewById(R.id.status)).getText().toString());
		submit(main, form);
		assertEquals(app.getString(R.string.insp_resp_saved), ShadowToast.getTextOfLatestToast());
		waitFor("back at the list", () -> currentFragment(main) instanceof InspectionListFragment);

		// The response stays on the device until this sync sends it.
		assertEquals(NetworkHelper.NETWORK_ERROR.NO_ERROR, syncNow());
		JSONObject response = serverResponse("Loose boards by the stairs");
		assertEquals(1, response.getInt("insp_id"));
		assertEquals(1, response.getInt("j_id"));
		assertEquals(1, response.getInt("u_id"));
		// A multi-choice field gives one pair per chosen item under the same id, as
		// Labourers-style fields 4, 5 and 6 do here. Field 1 holds the weather code 5 and field 2
		// the temperature.
		assertEquals(new HashSet<>(Arrays.asList("1=5", "2=18.25", "3=3", "4=1", "4=2", "5=2", "5=3", "6=1")),
				pairs(response.getJSONArray("meta")));
		// The dropdown answers are stored as option ids, and the two safety items each add their
		// own 105 pair.
		assertEquals(new HashSet<>(Arrays.asList("101=Loose boards by the stairs", "102=yes", "103=4", "104=1003",
				"105=1005", "105=1007")), pairs(response.getJSONArray("ans")));
	}

	@Test
	public void aRequiredQuestionLeftEmptyIsRefusedAndOptionalOnesMayStayEmpty() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		View form = openChecklist(main);
		pickMaple(form);

		// Submitting with only the job picked is refused, and the form stays open.
		submit(main, form);
		assertEquals(app.getString(R.string.error_empty_fields), ShadowToast.getTextOfLatestToast());
		assertTrue(currentFragment(main) instanceof FillInspectionFragment);
		int red = app.getResources().getColor(R.color.red);
		int black = app.getResources().getColor(R.color.black);
		// Questions 2 to 4 are required and turn red, while the text question and the safety items
		// are optional and stay black.
		int[] expected = {black, red, red, red, black};
		for (int q = 1; q <= 5; q++)
			assertEquals("question " + q, expected[q - 1], questionTitle(form, q).getCurrentTextColor());

		((RadioButton) question(form, 2).findViewById(R.id.yn_no)).performClick();
		((SeekBar) question(form, 3).findViewById(R.id.slider)).setProgress(1);
		pick(question(form, 4).findViewById(R.id.dropdown), "Roof");
		submit(main, form);
		assertEquals(app.getString(R.string.insp_resp_saved), ShadowToast.getTextOfLatestToast());
		waitFor("back at the list", () -> currentFragment(main) instanceof InspectionListFragment);

		// With no text answered, the response is found by its Roof option id, 1004.
		assertEquals(NetworkHelper.NETWORK_ERROR.NO_ERROR, syncNow());
		JSONObject response = null;
		JSONArray all = serverRecords("insp_resps");
		for (int i = 0; i < all.length(); i++)
			if (pairs(all.getJSONObject(i).getJSONArray("ans")).contains("104=1004"))
				response = all.getJSONObject(i);
		// Optional questions left empty send no answer at all.
		assertEquals(new HashSet<>(Arrays.asList("102=no", "103=2", "104=1004")), pairs(response.getJSONArray("ans")));
	}

	@Test
	public void withoutTheServerTheCrewAndEquipmentOnTheJobAreGuessed() {
		MainActivity main = login("lee", "lee-pass");
		View form = openChecklist(main);
		// The network is removed before the job is picked, so the suggestions have to come from
		// local data.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pick(meta(form, "Job"), MAPLE);
		waitFor("the local guesses", () -> !picked(meta(form, "Labourers")).isEmpty());
		assertEquals(Arrays.asList("Lee Park"), picked(meta(form, "Labourers")));
		assertEquals(Arrays.asList("Makita Circular Saw", "Werner 8ft Ladder"), sorted(picked(meta(form, "Equipment"))));
		assertEquals(Collections.emptyList(), picked(meta(form, "Subcontractors")));
		assertEquals(Collections.emptyList(), picked(meta(form, "Supervisors")));
		assertEquals(Collections.emptyList(), picked(meta(form, "Weather")));
		assertEquals("", ((EditText) meta(form, "Temperature").findViewById(R.id.input)).getText().toString());

		// What the guesses leave out is the user's to fill: weather, temperature and supervisors
		answerAll(form, "Dust", R.id.yn_yes, 2);
		submit(main, form);
		assertEquals(app.getString(R.string.error_empty_fields), ShadowToast.getTextOfLatestToast());
		int red = app.getResources().getColor(R.color.red);
		// Required meta fields the guesses left empty turn red. Subcontractors stays black while
		// empty, so it is optional.
		for (String title : new String[] {"Weather", "Temperature", "Supervisors"})
			assertEquals(title, red, ((TextView) meta(form, title).findViewById(R.id.title)).getCurrentTextColor());
		for (String title : new String[] {"Job", "Labourers", "Subcontractors", "Equipment"})
			assertEquals(title, app.getResources().getColor(R.color.black),
					((TextView) meta(form, title).findViewById(R.id.title)).getCurrentTextColor());
	}

	@Test
	public void theFormCanBeFilledFromTheLastResponseForThatJob() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		View first = openChecklist(main);
		pickMaple(first);
		answerAll(first, "First visit", R.id.yn_yes, 4);
		submit(main, first);
		waitFor("back at the list", () -> currentFragment(main) instanceof InspectionListFragment);
		// A later response for the same job
		long earlier = System.currentTimeMillis() / 1000;
		// Waiting for the wall clock to pass into a new second makes the second response fall in a
		// later second than the first.
		waitFor("the next second", () -> System.currentTimeMillis() / 1000 > earlier);
		View second = openForm(main);
		pickMaple(second);
		// The fill-from-last prompt already appears for the second form. Declining it leaves the
		// form empty.
		assertEquals(View.VISIBLE, second.findViewById(R.id.prompt_overlay).getVisibility());
		second.findViewById(R.id.prompt_no).performClick();
		answerAll(second, "Second visit", R.id.yn_no, 1);
		// Adds a third safety item on top of the two that answerAll picks.
		pick(question(second, 5).findViewById(R.id.dropdown), "Fire extinguisher");
		submit(main, second);
		waitFor("back at the list", () -> currentFragment(main) instanceof InspectionListFragment);

		View form = openForm(main);
		pickMaple(form);
		View prompt = form.findViewById(R.id.prompt_overlay);
		assertEquals(View.VISIBLE, prompt.getVisibility());
		// The prompt names the day of the last response in the "MMM d" form, in Canada's locale.
		String day = new SimpleDateFormat("MMM d", Locale.CANADA).format(new Date());
		assertEquals(app.getString(R.string.insp_suggest_response, day),
				((TextView) form.findViewById(R.id.prompt_main)).getText().toString());
		// Accepting fills the form from the newest response, the second visit: its text, its no,
		// progress 1 shown as 2/5, Exterior and all three items.
		form.findViewById(R.id.prompt_yes).performClick();
		assertEquals(View.GONE, prompt.getVisibility());

		assertEquals("Second visit", ((EditText) question(form, 1).findViewById(R.id.text_field)).getText().toString());
		assertEquals(R.id.yn_no, ((RadioGroup) question(form, 2).findViewById(R.id.yesno)).getCheckedRadioButtonId());
		assertEquals(1, ((SeekBar) question(form, 3).findViewById(R.id.slider)).getProgress());
		assertEquals("2/5", ((TextView) question(form, 3).findViewById(R.id.status)).getText().toString());
		assertEquals("Exterior", ((TextView) question(form, 4).findViewById(R.id.selection)).getText().toString());
		assertEquals(Arrays.asList("Eye wash station", "Fire extinguisher", "First aid kit"),
				sorted(picked(question(form, 5).findViewById(R.id.dropdown))));
	}

	@Test
	public void anInspectionEditedOnTheServerReplacesTheOneKept() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		// Background work from the login settles first, so the server edit lands after the initial
		// download.
		settleBackgroundWork();
		// The office renames the vehicle check and drops its notes question
		editServer(state -> {
			// Index 1 in the server's list is the vehicle check. Its notes question is at index 1
			// among its questions.
			JSONObject check = state.getJSONArray("insps").getJSONObject(1);
			check.put("name", "Pre-Trip Truck Check");
			check.getJSONArray("ques").remove(1);
			// _mod is set one past the state's issued value, so the edit is newer than anything
			// issued before.
			check.put("_mod", state.getInt("issued") + 1);
		});
		assertEquals(NetworkHelper.NETWORK_ERROR.NO_ERROR, syncNow());

		openDrawerRow(main, R.string.menu_insp);
		waitForList(main, InspectionTypesFragment.class);
		tapListRow(main, "Vehicle");
		waitForList(main, InspectionListFragment.class);
		assertEquals(Arrays.asList("Pre-Trip Truck Check"), listRows(main));
		tapListRow(main, "Pre-Trip Truck Check");
		waitFor("the form", () -> currentFragment(main) instanceof FillInspectionFragment
				&& currentFragment(main).getView().findViewById(R.id.insp_content) != null);
		// Only one question is left on the rebuilt form after the server's edit.
		assertEquals(1, ((ViewGroup) currentFragment(main).getView().findViewById(R.id.insp_questions)).getChildCount());
	}

	/** Drawer, type, then the checklist, as the user goes; returns the form once it is built. */
	private static View openChecklist(MainActivity main) {
		openDrawerRow(main, R.string.menu_insp);
		waitForList(main, InspectionTypesFragment.class);
		// The type list must show exactly both types, and the Site Safety list only the checklist.
		assertEquals(Arrays.asList("Site Safety", "Vehicle"), listRows(main));
		tapListRow(main, "Site Safety");
		waitForList(main, InspectionListFragment.class);
		assertEquals("Site Safety Inspections", ((TextView) currentFragment(main).getView().findViewById(R.id.title)).getText().toString());
		assertEquals(Arrays.asList(CHECKLIST), listRows(main));
		return openForm(main);
	}

	private static View openForm(MainActivity main) {
		// Also used after a submit returns to the list, so the list is awaited again before the
		// tap.
		waitForList(main, InspectionListFragment.class);
		tapListRow(main, CHECKLIST);
		waitFor("the form", () -> currentFragment(main) instanceof FillInspectionFragment
				&& currentFragment(main).getView().findViewById(R.id.insp_content) != null);
		return currentFragment(main).getView();
	}

	/** Picks the job and waits for the server's suggestions, which always name its supervisor. */
	private void pickMaple(View form) {
		pick(meta(form, "Job"), MAPLE);
		// The supervisor field is filled only once the suggestions arrive, so its being non-empty
		// marks their arrival.
		waitFor("the server's suggestions", () -> !picked(meta(form, "Supervisors")).isEmpty());
	}

	/** Text, yes/no, rating (slider position), "Exterior", and two safety items. */
	private void answerAll(View form, String text, int yesNo, int rating) {
		((EditText) question(form, 1).findViewById(R.id.text_field)).setText(text);
		((RadioButton) question(form, 2).findViewById(yesNo)).performClick();
		((SeekBar) question(form, 3).findViewById(R.id.slider)).setProgress(rating);
		// Each pick opens its own dropdown popup. Picking twice on question 5 adds two items to a
		// multi-select.
		pick(question(form, 4).findViewById(R.id.dropdown), "Exterior");
		pick(question(form, 5).findViewById(R.id.dropdown), "First aid kit");
		pick(question(form, 5).findViewById(R.id.dropdown), "Eye wash station");
	}

	private static void submit(MainActivity main, View form) {
		form.findViewById(R.id.btn_submit).performClick();
		currentFragment(main);
	}

	private static JSONObject serverResponse(String text) throws Exception {
		JSONArray all = serverRecords("insp_resps");
		for (int i = 0; i < all.length(); i++)
			if (pairs(all.getJSONObject(i).getJSONArray("ans")).contains("101=" + text))
				return all.getJSONObject(i);
		// fail throws, so the null return is never reached.
		fail("no response " + text + " in " + all);
		return null;
	}

	private static HashSet<String> pairs(JSONArray arr) throws Exception {
		HashSet<String> out = new HashSet<>();
		// A set ignores order, and distinct values under one id stay apart because each forms its
		// own string.
		for (int i = 0; i < arr.length(); i++)
			out.add(arr.getJSONObject(i).getInt("id") + "=" + arr.getJSONObject(i).getString("val"));
		return out;
	}

	private static View meta(View form, String title) {
		ViewGroup fields = form.findViewById(R.id.insp_meta);
		for (int i = 0; i < fields.getChildCount(); i++) {
			View m = fields.getChildAt(i);
			// Returns the first field whose title text matches, and fails when none does.
			if (title.equals(((TextView) m.findViewById(R.id.title)).getText().toString()))
				return m;
		}
		fail("no field " + title);
		return null;
	}

	/** The n-th question (from 1), as numbered on the form. */
	private static View question(View form, int n) {
		// Children of the questions container are indexed from 0, hence n - 1.
		return ((ViewGroup) form.findViewById(R.id.insp_questions)).getChildAt(n - 1);
	}

	private static TextView questionTitle(View form, int n) {
		return question(form, n).findViewById(R.id.question_title);
	}

	/** Opens the dropdown of a field and taps the choice with that name in its popup. */
	private void pick(View field, String name) {
		// Accepts either the dropdown itself or a field that contains one.
		DropDownSelect select = field instanceof DropDownSelect ? (DropDownSelect) field : field.findViewById(R.id.select);
		select.findViewById(R.id.dropdown_selector).performClick();
		tapRow(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.selector_list), name);
	}

	/** The names a dropdown shows as chosen. */
	private static List<String> picked(View field) {
		DropDownSelect select = field instanceof DropDownSelect ? (DropDownSelect) field : field.findViewById(R.id.select);
		List<String> out = new ArrayList<>();
		ViewGroup chosen = select.findViewById(R.id.selected_items);
		// A multi-select shows its choices as child views. A single select shows one text, which
		// counts as unpicked while it equals the hint.
		if (chosen.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < chosen.getChildCount(); i++)
				out.add(((TextView) chosen.getChildAt(i).findViewById(R.id.text)).getText().toString());
			return out;
		}
		String single = ((TextView) select.findViewById(R.id.selection)).getText().toString();
		if (!single.equals(select.getHint()))
			out.add(single);
		return out;
	}

	private static List<String> sorted(List<String> names) {
		// Sorts the list given, in place, and returns that same list.
		Collections.sort(names);
		return names;
	}

	private static void waitForList(MainActivity main, Class<?> screen) {
		// The fragment's view must contain the list before rows can be read from it.
		waitFor(screen.getSimpleName(), () -> screen.isInstance(currentFragment(main))
				&& currentFragment(main).getView().findViewById(R.id.list) != null);
	}
}

/*
 * Exercises the settings screen end to end under Robolectric: each test logs in and opens settings
 * from the drawer, or opens it from the login form's settings button, then taps rows and checks
 * toasts, popups, fragment changes, local cache contents and the records the test server holds
 * afterwards. The private helpers at the bottom find the settings list, the category popup, the
 * job list and the cached jobs. Many of them poll with waitFor, because the app fills lists, reads
 * the cache and calls the server asynchronously. The server-row test depends on call order: each
 * settings visit must finish the activity and resume the paused login controller before the next
 * visit or the login attempt.
 */
package ca.solvaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ca.solvaren.mobile.fragments.AboutFragment;
import ca.solvaren.mobile.fragments.HomeFragment;
import ca.solvaren.mobile.fragments.NewsFragment;
import ca.solvaren.mobile.fragments.ReceiptFragment;
import ca.solvaren.mobile.fragments.SettingsFragment;
import ca.solvaren.mobile.fragments.jobs.SelectJobFragment;
import ca.solvaren.mobile.lib.PreferenceUtils;
import ca.solvaren.mobile.local.Cache;

/**
 * The Settings screen, from the drawer or the login screen's settings button: each row as the user
 * taps it, and what reaches the server or stays on the device.
 */
public class SettingsTest extends AppTestCase {

	/**
	 * The login only succeeds if both rows took effect: the server row replaces the host and the
	 * https row turns https off.
	 */
	@Test
	public void serverRowsPointTheAppAtTheServer() {
		// Somewhere else than the stand-in server, so only the rows can make the login work
		PreferenceUtils.set_hostname(app, "127.0.0.1:1");
		// Starts with https on, so the single https tap below toggles it off and shows
		// setting_https_off.
		PreferenceUtils.set_https(app, true);
		// setup() drives the login activity to resumed, so its views exist when the settings
		// button is looked up.
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();

		// With no session, the list holds just the developer heading and its two rows, compared in
		// order.
		MainActivity settings = openSettingsFromLogin(login);
		// Without a login only the developer rows are offered
		assertEquals(Arrays.asList(app.getString(R.string.setting_head_developer), app.getString(R.string.setting_server),
				app.getString(R.string.setting_https)), rows(settingsList(settings)));
		// The server row opens a text dialog as a popup window, the latest one shown by the
		// application.
		tapSettingsRow(settings, R.string.setting_server);
		View dialog = shadowOf(app).getLatestPopupWindow().getContentView();
		((EditText) dialog.findViewById(R.id.text_field)).setText(" 127.0.0.1:" + port + " ");
		dialog.findViewById(R.id.dialog_action_pos).performClick();
		assertEquals(app.getString(R.string.setting_server_success), ShadowToast.getTextOfLatestToast());
		// Saving the server finishes the settings activity, which is why the login controller is
		// brought back next.
		assertTrue(settings.isFinishing());
		// Settings was started over the paused login, so the controller is restarted before
		// settings is opened again.
		backToLogin(login);

		settings = openSettingsFromLogin(login);
		// The https row acts at once: no dialog, only the toast naming the new state.
		tapSettingsRow(settings, R.string.setting_https);
		assertEquals(app.getString(R.string.setting_https_off), ShadowToast.getTextOfLatestToast());
		// The back key also finishes settings when it was opened from the login form.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(settings.isFinishing());
		backToLogin(login);

		LoginActivity form = login.get();
		type(form, R.id.input_username, "sam");
		type(form, R.id.input_password, "sam-pass");
		form.findViewById(R.id.button_login).performClick();
		// The login starts MainActivity by intent; openMain builds it from that intent, and it
		// should land on the home fragment.
		MainActivity main = openMain(waitForStarted(form, MainActivity.class));
		assertTrue(currentFragment(main) instanceof HomeFragment);
	}

	@Test
	public void changePasswordReachesTheServer() {
		// Returns with the settings fragment already showing, so the password row can be tapped
		// directly.
		MainActivity main = openSettings("lee", "lee-pass");
		tapSettingsRow(main, R.string.setting_password);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		fillPasswords(popup, "lee-pass", "lee-new", "lee-new");
		// The change goes to the server, so the success toast is polled for instead of read once.
		waitFor("password changed", () -> app.getString(R.string.setting_pass_success).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(popup.isShowing());
		// The server's users record 3 must now hold the new password exactly as typed.
		assertEquals("lee-new", serverRecord("users", 3).optString("password"));
	}

	@Test
	public void wrongOldPasswordAndMismatchShowTheirMessages() {
		MainActivity main = openSettings("wes", "wes-pass");
		tapSettingsRow(main, R.string.setting_password);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		View dialog = popup.getContentView();

		// The mismatch is caught before any request: the error toast is already there without
		// waiting, and both new-password fields are emptied.
		fillPasswords(popup, "wes-pass", "one", "other");
		assertEquals(app.getString(R.string.error_confirm), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(dialog, R.id.pass_new) + text(dialog, R.id.pass_conf));

		// A wrong old password reaches the server, so the refusal toast comes later and is polled
		// for.
		fillPasswords(popup, "not-it", "new-pass", "new-pass");
		waitFor("refused", () -> app.getString(R.string.setting_pass_incorrect).equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal only the old-password field is cleared, the dialog stays open and the
		// screen is not closed.
		assertEquals("", text(dialog, R.id.pass_old));
		assertTrue(popup.isShowing());
		assertFalse(main.isFinishing());
		// The server record keeps the original password, so neither attempt changed it.
		assertEquals("wes-pass", serverRecord("users", 2).optString("password"));
	}

	@Test
	public void categoryRestrictionLimitsTheJobLists() {
		MainActivity main = openSettings("sam", "sam-pass");
		tapSettingsRow(main, R.string.setting_category_restrict);
		// The popup list starts with the "all categories" entry, then the category names in this
		// order.
		assertEquals(Arrays.asList(app.getString(R.string.cat_restrict_all), "Commercial", "Residential"),
				rows(categoryList()));
		// Choosing a category saves the restriction at once; the toast confirms it before any list
		// is reopened.
		tapRow(categoryList(), "Commercial");
		assertEquals(app.getString(R.string.cat_restrict_set), ShadowToast.getTextOfLatestToast());

		// Opening the job list through the drawer shows only jobs in the chosen category, here one
		// of the three.
		assertEquals(Arrays.asList("Harbour Office Fit-out"), rows(jobList(main)));

		openDrawerRow(main, R.string.menu_home);
		currentFragment(main).getView().findViewById(R.id.button_receipt).performClick();
		// The receipt form's job selector appears after the fragment swap, so both are polled for.
		waitFor("receipt form", () -> currentFragment(main) instanceof ReceiptFragment && main.findViewById(R.id.job_select) != null);
		main.findViewById(R.id.job_select).findViewById(R.id.dropdown_selector).performClick();
		// The receipt form's job dropdown follows the same restriction as the job list.
		assertEquals(Arrays.asList("Harbour Office Fit-out"), rows(popupList()));

		// "All Categories" lifts the restriction
		openDrawerRow(main, R.string.menu_settings);
		tapSettingsRow(main, R.string.setting_category_restrict);
		tapRow(categoryList(), app.getString(R.string.cat_restrict_all));
		assertEquals(app.getString(R.string.cat_restrict_removed), ShadowToast.getTextOfLatestToast());
		// With the restriction lifted, all three jobs return, the same count the cache holds in
		// the clear-cache test.
		assertEquals(3, jobList(main).getAdapter().getCount());
	}

	@Test
	public void menuButtonSettingShowsOrHidesHomeDrawerButton() {
		MainActivity main = login("sam", "sam-pass");
		View button = currentFragment(main).getView().findViewById(R.id.button_menu);
		// The home screen's menu button shows by default, before the setting is ever tapped.
		assertEquals(View.VISIBLE, button.getVisibility());

		openDrawerRow(main, R.string.menu_settings);
		// Each tap flips the setting; the toast names the new state: hide first, show on the
		// second tap.
		tapSettingsRow(main, R.string.setting_toggle_menu);
		assertEquals(app.getString(R.string.setting_toggle_menu_hide), ShadowToast.getTextOfLatestToast());
		openDrawerRow(main, R.string.menu_home);
		// The home fragment is reopened through the drawer so it lays out again with the new
		// setting.
		assertEquals(View.GONE, currentFragment(main).getView().findViewById(R.id.button_menu).getVisibility());

		openDrawerRow(main, R.string.menu_settings);
		tapSettingsRow(main, R.string.setting_toggle_menu);
		assertEquals(app.getString(R.string.setting_toggle_menu_show), ShadowToast.getTextOfLatestToast());
		openDrawerRow(main, R.string.menu_home);
		assertEquals(View.VISIBLE, currentFragment(main).getView().findViewById(R.id.button_menu).getVisibility());
	}

	@Test
	public void syncNowSendsLocalChangesAndShowsTheResult() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		// Reading a news item stays on the device until the next sync
		openDrawerRow(main, R.string.menu_news);
		// News rows are added to a LinearLayout asynchronously, so the test waits until at least
		// one child exists before tapping the first.
		waitFor("news list", () -> currentFragment(main) instanceof NewsFragment && main.findViewById(R.id.news_list) != null
				&& ((LinearLayout) main.findViewById(R.id.news_list)).getChildCount() > 0);
		((LinearLayout) main.findViewById(R.id.news_list)).getChildAt(0).performClick();

		openDrawerRow(main, R.string.menu_settings);
		tapSettingsRow(main, R.string.setting_sync_now);
		// Sync now pushes the pending change and reports through a toast, which is polled for.
		waitFor("sync result", () -> app.getString(R.string.sync_success).equals(ShadowToast.getTextOfLatestToast()));
		// Exactly one news_views record reaches the server, carrying u_id 1.
		assertEquals(1, serverRecords("news_views").length());
		assertEquals(1, serverRecords("news_views").getJSONObject(0).optInt("u_id"));
	}

	@Test
	public void clearCacheWipesLocalDataOnlyAfterConfirming() {
		MainActivity main = openSettings("sam", "sam-pass");
		tapSettingsRow(main, R.string.setting_clear_cache);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		// Clearing asks first; the popup's title is the warning heading.
		assertEquals(app.getString(R.string.setting_clear_warn_heading), text(popup.getContentView(), R.id.title));
		popup.getContentView().findViewById(R.id.button_neg).performClick();
		// The negative button leaves the cache as it was, with its three jobs.
		assertEquals(3, cachedJobs().length());

		tapSettingsRow(main, R.string.setting_clear_cache);
		// The confirmation popup is fetched again because tapping the row opens a new one.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.button_pos).performClick();
		waitFor("cache cleared", () -> app.getString(R.string.cache_clear_success).equals(ShadowToast.getTextOfLatestToast()));
		// After confirming, the cached job list reads empty; cachedJobs maps a missing list to an
		// empty array.
		assertEquals(0, cachedJobs().length());
	}

	@Test
	public void sendDebugLogsUploadsThemAndDeletesTheRotatedOnes() throws Exception {
		MainActivity main = openSettings("sam", "sam-pass");
		File dir = new File(app.getCacheDir(), "log");
		// The debug log is created asynchronously after login, so its file is polled for.
		waitFor("debug log written", () -> new File(dir, "debug.log").isFile());
		// A log rotated earlier, under the name the logger gives it
		File rotated = new File(dir, "debug_1700000000000.log");
		// The extra file sits in the same log folder, so the upload should pick it up beside the
		// current log.
		Files.write(rotated.toPath(), "rotated lines".getBytes(StandardCharsets.UTF_8));

		tapSettingsRow(main, R.string.setting_send_debug);
		waitFor("logs sent", () -> app.getString(R.string.log_send_success).equals(ShadowToast.getTextOfLatestToast()));
		List<String> names = new ArrayList<>();
		// serverRecords is read again on each pass, so the loop sees the server's list as it
		// stands at that moment.
		for (int i = 0; i < serverRecords("logs").length(); i++)
			names.add(serverRecords("logs").getJSONObject(i).optString("name"));
		assertTrue(names.containsAll(Arrays.asList("debug.log", "debug_1700000000000.log")));
		// The rotated file is deleted after it is sent, while the current debug.log stays on disk.
		assertFalse(rotated.exists());
		assertTrue(new File(dir, "debug.log").exists());
	}

	@Test
	public void aboutShowsTheInstalledVersion() {
		MainActivity main = openSettings("sam", "sam-pass");
		tapSettingsRow(main, R.string.setting_about);
		// The About row swaps in the about fragment asynchronously, so the fragment type is polled
		// for.
		waitFor("about", () -> currentFragment(main) instanceof AboutFragment);
		assertEquals("Version 1", text(currentFragment(main).getView(), R.id.about_version));
	}

	private MainActivity openSettings(String user, String pass) {
		// Logs in as the given user, opens settings from the drawer and checks the settings
		// fragment is showing.
		MainActivity main = login(user, pass);
		openDrawerRow(main, R.string.menu_settings);
		assertTrue(currentFragment(main) instanceof SettingsFragment);
		return main;
	}

	/** Taps the login form's settings button and opens the screen it starts. */
	private MainActivity openSettingsFromLogin(ActivityController<LoginActivity> login) {
		// The login layout may not be inflated yet, so the settings button is polled for.
		waitFor("login form", () -> login.get().findViewById(R.id.button_settings) != null);
		login.get().findViewById(R.id.button_settings).performClick();
		Intent intent = waitForStarted(login.get(), MainActivity.class);
		// Pausing and stopping the login matches what happens when another activity covers it;
		// backToLogin relies on the stopped state.
		login.pause().stop();
		MainActivity settings = openMain(intent);
		assertTrue(currentFragment(settings) instanceof SettingsFragment);
		return settings;
	}

	/**
	 * restart().start().resume() is only a valid lifecycle step after the pause and stop in
	 * openSettingsFromLogin.
	 */
	private static void backToLogin(ActivityController<LoginActivity> login) {
		login.restart().start().resume();
	}

	/**
	 * Fills old, new and confirm in that order, then submits with the positive button.
	 */
	private static void fillPasswords(PopupWindow popup, String old, String pass, String confirm) {
		View dialog = popup.getContentView();
		((EditText) dialog.findViewById(R.id.pass_old)).setText(old);
		((EditText) dialog.findViewById(R.id.pass_new)).setText(pass);
		((EditText) dialog.findViewById(R.id.pass_conf)).setText(confirm);
		dialog.findViewById(R.id.button_pos).performClick();
	}

	private JSONObject cachedData(String key) {
		// A one-slot array lets the callback lambda hand back its result to this method.
		final JSONObject[] data = new JSONObject[1];
		// A null result becomes an empty object, so waitFor still ends when the key was never
		// cached.
		Cache.get(app, d -> data[0] = d == null ? new JSONObject() : d, key);
		waitFor("cache read", () -> data[0] != null);
		return data[0];
	}

	private JSONArray cachedJobs() {
		// A cleared or missing cache gives an empty array, so the length checks read 0 instead of
		// failing on null.
		JSONArray jobs = cachedData("jobs").optJSONArray("jobs");
		return jobs == null ? new JSONArray() : jobs;
	}

	/** The drawer's job list, once it shows. */
	private static ListView jobList(MainActivity main) {
		// Opens the job list through the drawer on every call, leaving whatever fragment was
		// showing.
		openDrawerRow(main, R.string.menu_jobs);
		// The list view can exist before its adapter is set, so the adapter is polled for as well.
		waitFor("job list", () -> currentFragment(main) instanceof SelectJobFragment && main.findViewById(R.id.list_jobs) != null
				&& ((ListView) main.findViewById(R.id.list_jobs)).getAdapter() != null);
		return main.findViewById(R.id.list_jobs);
	}

	/** The category popup's list, once it shows. */
	private ListView categoryList() {
		// Waits until the first row is the "all categories" entry, so a popup left over from
		// earlier is not mistaken for the category list.
		String all = app.getString(R.string.cat_restrict_all);
		waitFor("categories", () -> shadowOf(app).getLatestPopupWindow() != null
				&& popupList().getAdapter().getCount() > 0 && rows(popupList()).get(0).equals(all));
		return popupList();
	}

	private ListView popupList() {
		// Reads whichever popup window was shown last, without waiting for it.
		return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.selector_list);
	}

	private static ListView settingsList(MainActivity main) {
		// The settings rows live in the current fragment's view under R.id.list.
		return currentFragment(main).getView().findViewById(R.id.list);
	}

	private static String text(View root, int id) {
		// Works only for views that are TextViews; any other view type throws ClassCastException.
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}

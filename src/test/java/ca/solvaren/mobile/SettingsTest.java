package ca.solvaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ca.solvaren.mobile.fragments.HomeFragment;
import ca.solvaren.mobile.fragments.SettingsFragment;
import ca.solvaren.mobile.lib.PreferenceUtils;

/**
 * The Settings screen, from the drawer or the login screen's settings button: each row as the user
 * taps it, and what reaches the server or the device.
 */
public class SettingsTest extends AppTestCase {

	@Test
	public void serverRowsPointTheAppAtTheServer() {
		// Somewhere else than the stand-in server, so only the rows can make the login work
		PreferenceUtils.set_hostname(app, "127.0.0.1:1");
		PreferenceUtils.set_https(app, true);
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();

		MainActivity settings = openSettingsFromLogin(login);
		tapRow(settings, R.string.setting_server);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		((android.widget.EditText) popup.getContentView().findViewById(R.id.text_field)).setText(" 127.0.0.1:" + port + " ");
		popup.getContentView().findViewById(R.id.dialog_action_pos).performClick();
		assertEquals(app.getString(R.string.setting_server_success), ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());
		backToLogin(login);

		settings = openSettingsFromLogin(login);
		tapRow(settings, R.string.setting_https);
		assertEquals(app.getString(R.string.setting_https_off), ShadowToast.getTextOfLatestToast());
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(settings.isFinishing());
		backToLogin(login);

		LoginActivity form = login.get();
		type(form, R.id.input_username, "sam");
		type(form, R.id.input_password, "sam-pass");
		form.findViewById(R.id.button_login).performClick();
		MainActivity main = openMain(waitForStarted(form, MainActivity.class));
		assertTrue(currentFragment(main) instanceof HomeFragment);
	}

	/** Taps the login form's settings button and opens the screen it starts. */
	private MainActivity openSettingsFromLogin(ActivityController<LoginActivity> login) {
		waitFor("login form", () -> login.get().findViewById(R.id.button_settings) != null);
		login.get().findViewById(R.id.button_settings).performClick();
		Intent intent = waitForStarted(login.get(), MainActivity.class);
		login.pause().stop();
		MainActivity settings = openMain(intent);
		assertTrue(currentFragment(settings) instanceof SettingsFragment);
		return settings;
	}

	private static void backToLogin(ActivityController<LoginActivity> login) {
		login.restart().start().resume();
	}

	/** Taps a Settings row by its title. */
	private static void tapRow(MainActivity main, int titleId) {
		ListView list = currentFragment(main).getView().findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == titleId) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, titleId);
				return;
			}
		}
		fail("no settings row " + main.getString(titleId));
	}
}

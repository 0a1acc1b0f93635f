/*
 * Drives LoginActivity through its form and its start-up choices against the test server. Each
 * test checks the Client session fields, the toast shown on each failure, and that the form stays
 * usable afterwards. Screens are chained by waiting for the Intent one screen starts and opening
 * the next activity from it. Stored preferences, the token or package info are changed before a
 * fresh startApp so the new start reads them.
 */
package ca.solvaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import ca.solvaren.mobile.fragments.HomeFragment;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.lib.PreferenceUtils;

/**
 * The way in: the login form, the first sync, the automatic login with a remembered token, and
 * the session cleared by an app update.
 */
public class LoginTest extends AppTestCase {

	@Test
	public void logInSyncsAndOpensHome() {
		MainActivity main = login("sam", "sam-pass");
		assertTrue(currentFragment(main) instanceof HomeFragment);
		assertEquals(1, Client.get_user_id(app));
		// The stored token must be a key of the server's logins table, and that session must name
		// the same user id as the client.
		JSONObject session = server.state().optJSONObject("logins").optJSONObject(Client.get_token(app));
		assertEquals(1, session.optInt("u_id"));
	}

	@Test
	public void formErrorsShowTheirMessageAndGiveTheFormBack() throws Exception {
		LoginActivity login = startApp();
		waitFor("login form", () -> login.findViewById(R.id.input_username) != null);

		// A blank password is refused with error_blank.
		submit(login, "sam", "");
		assertFormBackWith(login, R.string.error_blank);

		// A known user with another user's password gets error_auth.
		submit(login, "sam", "wes-pass");
		assertFormBackWith(login, R.string.error_auth);

		// A port nothing listens on; the server setting is read when the screen starts
		int closed;
		// Port 0 asks the OS for a free port. Closing the socket straight away leaves a port with
		// nothing listening on it.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		PreferenceUtils.set_hostname(app, "127.0.0.1:" + closed);
		login.finish();
		LoginActivity again = startApp();
		waitFor("login form", () -> again.findViewById(R.id.input_username) != null);
		submit(again, "sam", "sam-pass");
		assertFormBackWith(again, R.string.error_connect);
		// A failed connection stores no token.
		assertEquals("", Client.get_token(app));
	}

	@Test
	public void rememberMeDecidesWhetherTheNextStartSkipsTheForm() {
		LoginActivity first = startApp();
		waitFor("login form", () -> first.findViewById(R.id.input_username) != null);
		((CheckBox) first.findViewById(R.id.check_remember)).setChecked(false);
		submit(first, "sam", "sam-pass");
		openMain(waitForStarted(first, MainActivity.class));

		LoginActivity second = startApp();
		waitFor("login form", () -> second.findViewById(R.id.input_username) != null);
		// The unchecked state of the checkbox is itself kept, and no session survives the restart.
		assertFalse(((CheckBox) second.findViewById(R.id.check_remember)).isChecked());
		assertFalse(Client.is_logged_in(app));
		((CheckBox) second.findViewById(R.id.check_remember)).setChecked(true);
		submit(second, "sam", "sam-pass");
		openMain(waitForStarted(second, MainActivity.class));
		String token = Client.get_token(app);

		LoginActivity third = startApp();
		Intent next = waitForStarted(third, MainActivity.class);
		// With remember on, the third start goes straight to MainActivity and the form's fields
		// are never inflated.
		assertNull(third.findViewById(R.id.input_username));
		MainActivity main = openMain(next);
		assertTrue(currentFragment(main) instanceof HomeFragment);
		// The session is the same one as before, not a new login.
		assertEquals(token, Client.get_token(app));
		assertEquals(1, Client.get_user_id(app));
	}

	@Test
	public void unknownTokenBringsTheFormBackWithSessionExpired() {
		login("wes", "wes-pass");
		// The server never issued this token, so the check at the next start fails.
		Client.set_token(app, "never-issued");

		LoginActivity login = startApp();
		waitFor("login form", () -> login.findViewById(R.id.input_username) != null);
		assertFormBackWith(login, R.string.error_session_expire);
		assertFalse(Client.is_logged_in(app));
	}

	@Test
	public void appUpdateClearsTheSessionFirst() {
		login("sam", "sam-pass");
		waitFor("push registration", () -> server.state().optJSONObject("gcm_tokens").has("1"));
		// Raising the installed versionCode to 2 makes the next start see an app update.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;

		LoginActivity login = startApp();
		waitFor("login form", () -> login.findViewById(R.id.input_username) != null);
		// No activity is started, so the form stays even though a session existed.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(Client.is_logged_in(app));
		// The recorded session version moves to the new code, and user 1's push registration is
		// removed from the server.
		assertEquals(2, PreferenceUtils.get_session_app_version(app));
		assertFalse(server.state().optJSONObject("gcm_tokens").has("1"));
	}

	private static void submit(LoginActivity login, String user, String pass) {
		// Fills both fields and clicks login; the caller waits for the outcome.
		type(login, R.id.input_username, user);
		type(login, R.id.input_password, pass);
		login.findViewById(R.id.button_login).performClick();
	}

	private static void assertFormBackWith(LoginActivity login, int message) {
		String text = login.getString(message);
		// Waits for the toast of the given string resource, then checks that both fields and the
		// button are enabled again so the user can retry.
		waitFor("message " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(login.findViewById(R.id.input_username).isEnabled());
		assertTrue(login.findViewById(R.id.input_password).isEnabled());
		assertTrue(login.findViewById(R.id.button_login).isEnabled());
	}
}

package ca.solvaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ca.solvaren.mobile.fragments.HomeFragment;
import ca.solvaren.mobile.lib.Client;

public class LoginTest extends AppTestCase {

	@Test
	public void logInSyncsAndOpensHome() {
		MainActivity main = login("sam", "sam-pass");
		assertTrue(currentFragment(main) instanceof HomeFragment);
		assertEquals(1, Client.get_user_id(app));
	}
}

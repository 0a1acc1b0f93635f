package ca.solvaren.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.LinearLayout;

import org.junit.Test;

import ca.solvaren.mobile.fragments.ProfileFragment;
import ca.solvaren.mobile.fragments.SelectUserFragment;

public class PeopleTest extends AppTestCase {

	static String dump(View v, String ind) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) sb.append(ind).append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup && !(v instanceof ListView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(dump(((ViewGroup) v).getChildAt(i), ind + " "));
		if (v instanceof ListView) {
			ListView l = (ListView) v;
			for (int i = 0; i < l.getAdapter().getCount(); i++) sb.append(dump(l.getAdapter().getView(i, null, l), ind + "L "));
		}
		return sb.toString();
	}

	@Test
	public void explore() {
		MainActivity main = login("sam", "sam-pass");
		openDrawerRow(main, R.string.menu_profile);
		waitFor("profile", () -> currentFragment(main) instanceof ProfileFragment && currentFragment(main).getView().findViewById(R.id.name) != null);
		waitFor("x", () -> false == false);
		System.out.println("PROFILE\n" + dump(currentFragment(main).getView(), ""));
		openDrawerRow(main, R.string.menu_people);
		waitFor("people", () -> currentFragment(main) instanceof SelectUserFragment && currentFragment(main).getView().findViewById(R.id.list_people) != null);
		System.out.println("PEOPLE\n" + dump(currentFragment(main).getView(), ""));
	}

	@Test
	public void explorePic() throws Exception {
		MainActivity main = login("wes", "wes-pass");
		openDrawerRow(main, R.string.menu_profile);
		waitFor("profile", () -> currentFragment(main) instanceof ProfileFragment && currentFragment(main).getView().findViewById(R.id.name) != null);
		System.out.println("PROFILE\n" + dump(currentFragment(main).getView(), ""));
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		currentFragment(main).getView().findViewById(R.id.image).performClick();
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("DIALOG " + d.getListView().getAdapter().getItem(0) + " / " + d.getListView().getAdapter().getItem(1));
		shadowOf(d).clickOnItem(1);
		android.content.Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		System.out.println("PICK " + pick);
		java.io.File f = java.io.File.createTempFile("pic", ".jpg");
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(img, "jpg", f);
		shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(f)));
		waitFor("toast", () -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
		System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		System.out.println("FRAG " + currentFragment(main));
		System.out.println("FILES " + java.util.Arrays.toString(new java.io.File(app.getCacheDir(), "profile").list()));
	}
}

/*
 * Walks a logged-in user from the tools list to the scanner and hands MainActivity the scanner's
 * result. The scanner reads its frame from a QR image the test writes to a file under the app's
 * external files directory. Equipment and material codes open a dialog driven through
 * EquipmentTest's popup and selector helpers, and the outcome is read from the test server's
 * records once the sync has pushed it. Codes of another type, an unknown id or plain text end on
 * Home with an invalid-code toast; with no frame the result is a cancel, which ends on Home with
 * no toast.
 */
package ca.solvaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import ca.solvaren.mobile.fragments.HomeFragment;
import ca.solvaren.mobile.fragments.ScanFragment;

/**
 * The scan button of the tools list: the scanner reads a QR code from its frame, and the code
 * leads to checking equipment out or to recording material use, pushed by the sync.
 */
public class ScanTest extends AppTestCase {

	/** A sync still running would answer the next test's login. */
	@Test
	public void scanEquipmentChecksItOutToAJobOrToYourself() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		// The code is JSON giving a type and an id; "equip" with id 1 opens the check-out dialog
		// for equipment 1.
		scan(main, "{\"type\":\"equip\",\"id\":1}");
		View dialog = EquipmentTest.waitForPopup(null);
		dialog.findViewById(R.id.sel_job).performClick();
		EquipmentTest.pickFromSelector("Oak Avenue Deck");
		// Called just before each action that queues a push, here and in the tests below.
		EquipmentTest.letSyncDebouncePass();
		dialog.findViewById(R.id.assign_job).performClick();
		assertEquals("Equipment checked out.", ShadowToast.getTextOfLatestToast());
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);
		// Job 3 is Oak Avenue Deck on the seeded server; a job check-out also sets the owner name
		// to the job's name.
		waitFor("check-out pushed", () -> serverRecord("equipment", 1).optInt("job_id") == 3);
		assertEquals("Oak Avenue Deck", serverRecord("equipment", 1).optString("owner_name"));

		scan(main, "{\"type\":\"equip\",\"id\":5}");
		EquipmentTest.letSyncDebouncePass();
		// The earlier dialog is passed in, unlike the null of the first wait.
		EquipmentTest.waitForPopup(dialog).findViewById(R.id.assign_me).performClick();
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);
		// Checking out to yourself records sam's user id 1 and full name as owner and leaves
		// job_id at 0.
		waitFor("self check-out pushed", () -> serverRecord("equipment", 5).optInt("owner_id") == 1);
		assertEquals(0, serverRecord("equipment", 5).optInt("job_id"));
		assertEquals("Sam Carter", serverRecord("equipment", 5).optString("owner_name"));
	}

	@Test
	public void scanMaterialRecordsItsUseOnAJobTask() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		scan(main, "{\"type\":\"mat\",\"id\":2}");
		View dialog = EquipmentTest.waitForPopup(null);
		View submit = dialog.findViewById(R.id.button_checkout);
		dialog.findViewById(R.id.sel_job).performClick();
		EquipmentTest.pickFromSelector("Maple Street Renovation");
		dialog.findViewById(R.id.sel_task).performClick();
		EquipmentTest.pickFromSelector("Framing");
		// The quantity starts at 0, so submit stays off even with job and task chosen.
		assertFalse("a quantity of 0 cannot be recorded", submit.isEnabled());
		dialog.findViewById(R.id.plus5).performClick();
		dialog.findViewById(R.id.minus1).performClick();
		// Plus 5 then minus 1 from 0 gives 4, the amount expected on the server.
		assertEquals("4", ((TextView) dialog.findViewById(R.id.quantity)).getText().toString());
		assertTrue(submit.isEnabled());

		EquipmentTest.letSyncDebouncePass();
		submit.performClick();
		assertEquals("Material recorded.", ShadowToast.getTextOfLatestToast());
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);
		// Exactly one record, so a use pushed twice fails the wait.
		waitFor("material pushed", () -> serverRecords("material_track") != null
				&& serverRecords("material_track").length() == 1);
		JSONObject use = serverRecords("material_track").optJSONObject(0);
		// m_id comes from the scanned code's id; job 1 and task 2 are the Maple Street Renovation
		// and Framing picked above.
		assertEquals(2, use.optInt("m_id"));
		assertEquals(1, use.optInt("j_id"));
		assertEquals(2, use.optInt("t_id"));
		assertEquals(4, use.optInt("amount"));
	}

	@Test
	public void otherCodesShowInvalidAndCancelGoesHome() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		// An unknown type, an unknown equipment id and text that is not JSON must each be refused
		// the same way.
		for (String code : new String[] {"{\"type\":\"tool\",\"id\":1}", "{\"type\":\"equip\",\"id\":99}", "DW-20931"}) {
			// Cleared before each scan so the assertion sees only this scan's toast, and so the
			// cancel below can expect none.
			ShadowToast.reset();
			scan(main, code);
			waitFor("home after " + code, () -> currentFragment(main) instanceof HomeFragment);
			assertEquals(code, "This code is not a valid equipment or material code.", ShadowToast.getTextOfLatestToast());
		}

		ShadowToast.reset();
		scan(main, null);
		waitFor("home after cancel", () -> currentFragment(main) instanceof HomeFragment);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the scanner from the tools list and hands it a frame with the code (no frame when
	 * null, which the scanner answers as cancelled); its result goes back to the app.
	 */
	private void scan(MainActivity main, String code) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		main.findViewById(R.id.button_tools).performClick();
		waitFor("tools list", () -> currentFragment(main).getView() != null
				&& currentFragment(main).getView().findViewById(R.id.button_scan) != null);
		currentFragment(main).getView().findViewById(R.id.button_scan).performClick();
		assertTrue(currentFragment(main) instanceof ScanFragment);
		Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());

		File frame = new File(app.getExternalFilesDir(null), "scanner/frame.png");
		frame.getParentFile().mkdirs();
		// An earlier frame is removed so a null code leaves no file, which the scanner answers as
		// cancelled.
		frame.delete();
		if (code != null) {
			// The 240 by 240 module grid is painted black where a module is set and white
			// elsewhere, then saved as PNG.
			BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < m.getWidth(); x++)
				for (int y = 0; y < m.getHeight(); y++)
					img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
			ImageIO.write(img, "png", frame);
		}
		// setup runs the scanner through its lifecycle so it reads the frame and sets a result;
		// that code and intent are handed back to the activity that started it.
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, scanner).setup().get();
		shadowOf(main).receiveResult(scanner, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}
}

package ca.solvaren.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ca.solvaren.mobile.fragments.ClockFragment;
import ca.solvaren.mobile.fragments.HomeFragment;
import ca.solvaren.mobile.services.LocationService;
import ca.solvaren.mobile.services.SyncService;
import ca.solvaren.mobile.ui.widgets.DropDownSelect;

public class ClockTest extends AppTestCase {

	private LocationManager lm;

	@Before
	public void device() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// bindService with BIND_AUTO_CREATE creates the service and hands back its binder
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
				service.onBind(new Intent(app, LocationService.class)));
	}

	static String dump(View v, String ind) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) sb.append(ind).append(((TextView) v).getText()).append(" en=" + v.isEnabled()).append('\n');
		if (v instanceof android.view.ViewGroup && !(v instanceof ListView))
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(dump(((android.view.ViewGroup) v).getChildAt(i), ind + " "));
		if (v instanceof ListView) {
			ListView l = (ListView) v;
			for (int i = 0; i < l.getAdapter().getCount(); i++) sb.append(dump(l.getAdapter().getView(i, null, l), ind + "L "));
		}
		return sb.toString();
	}

	private ClockFragment openClock(MainActivity main) {
		currentFragment(main).getView().findViewById(R.id.button_clock).performClick();
		waitFor("clock screen", () -> currentFragment(main) instanceof ClockFragment
				&& (currentFragment(main).getView().findViewById(R.id.button_clock_in) != null
				|| currentFragment(main).getView().findViewById(R.id.button_clock_out) != null));
		return (ClockFragment) currentFragment(main);
	}

	/** Opens a drop-down and taps the row with this text. */
	private void pick(DropDownSelect select, String name) {
		select.findViewById(R.id.dropdown_selector).performClick();
		PopupWindow p = shadowOf(app).getLatestPopupWindow();
		ListView list = p.getContentView().findViewById(R.id.selector_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(String.valueOf(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText()))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				return;
			}
		}
		fail("no row " + name + " in\n" + dump(p.getContentView(), ""));
	}

	@Test
	public void explore() throws Exception {
		MainActivity main = login("wes", "wes-pass");
		ClockFragment clock = openClock(main);
		System.out.println("CLOCK\n" + dump(clock.getView(), ""));
		clock.getView().findViewById(R.id.button_clock_in).performClick();
		PopupWindow form = shadowOf(app).getLatestPopupWindow();
		System.out.println("FORM\n" + dump(form.getContentView(), ""));
		pick(form.getContentView().findViewById(R.id.job_select), "Oak Avenue Deck");
		System.out.println("FORM\n" + dump(form.getContentView(), ""));
		pick(form.getContentView().findViewById(R.id.task_select), "Demolition");
		form.getContentView().findViewById(R.id.dialog_action_pos).performClick();
		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(43.7); l.setLongitude(-79.4); l.setAccuracy(8); l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		final boolean[] done = {false};
		SyncService.sync_now(app, (e, c) -> done[0] = true);
		waitFor("sync", () -> done[0]);
		done[0] = false;
		SyncService.sync_now(app, (e, c) -> done[0] = true);
		waitFor("sync", () -> done[0]);
		System.out.println("PUNCHES " + serverRecords("punches"));
		System.out.println("LOCS " + serverRecords("shift_locs"));
		System.out.println("USER " + serverRecord("users", 2));
	}
}

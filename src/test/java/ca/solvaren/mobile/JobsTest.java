package ca.solvaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ca.solvaren.mobile.fragments.jobs.JobProfileFragment;
import ca.solvaren.mobile.fragments.jobs.SelectJobFragment;

/**
 * The job picker and the job profile, driven from the drawer as a user does.
 */
public class JobsTest extends AppTestCase {

	@Test
	public void pickJobFromDrawerShowsItsProfile() {
		MainActivity main = login("sam", "sam-pass");
		openDrawerRow(main, R.string.menu_jobs);
		ListView list = jobList(main);

		tapRow(main, list, "Maple Street Renovation");
		waitFor("job profile", () -> currentFragment(main) instanceof JobProfileFragment
				&& main.findViewById(R.id.job_location1) != null);
		List<String> texts = texts(currentFragment(main).getView());
		System.out.println(texts);
	}

	private ListView jobList(MainActivity main) {
		waitFor("job list", () -> currentFragment(main) instanceof SelectJobFragment
				&& main.findViewById(R.id.list_jobs) != null
				&& ((ListView) main.findViewById(R.id.list_jobs)).getAdapter() != null);
		return main.findViewById(R.id.list_jobs);
	}

	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.addAll(texts(list.getAdapter().getView(i, null, list)));
		return names;
	}

	private static void tapRow(MainActivity main, ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				currentFragment(main);
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + rows(list));
	}

	/** Every shown text under the view, in layout order. */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}

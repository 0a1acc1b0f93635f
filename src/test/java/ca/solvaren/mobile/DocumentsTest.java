package ca.solvaren.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ca.solvaren.mobile.fragments.documents.DocumentListFragment;
import ca.solvaren.mobile.fragments.documents.DocumentTypesFragment;
import ca.solvaren.mobile.fragments.documents.ViewDocumentFragment;
import ca.solvaren.mobile.local.FileHelper;

public class DocumentsTest extends AppTestCase {

	@Test
	public void explore() {
		MainActivity main = login("sam", "sam-pass");
		File dir = FileHelper.get_document_dir(app);
		System.out.println("DOCS " + java.util.Arrays.toString(dir.list()));
		openDrawerRow(main, R.string.menu_docs);
		waitFor("types", () -> currentFragment(main) instanceof DocumentTypesFragment && currentFragment(main).getView().findViewById(R.id.list) != null);
		System.out.println("TYPES " + rows(main));
		tapRow(main, "Procedures");
		waitFor("list", () -> currentFragment(main) instanceof DocumentListFragment && currentFragment(main).getView().findViewById(R.id.list) != null);
		System.out.println("LIST " + rows(main));
		tapRow(main, "Ladder Procedure");
		waitFor("view", () -> currentFragment(main) instanceof ViewDocumentFragment && currentFragment(main).getView().findViewById(R.id.open_button) != null
				&& currentFragment(main).getView().findViewById(R.id.open_button).getVisibility() == View.VISIBLE);
		View v = currentFragment(main).getView();
		System.out.println("PREVIEW " + v.findViewById(R.id.preview).getVisibility() + " " + ((ImageView) v.findViewById(R.id.preview)).getDrawable());
		v.findViewById(R.id.open_button).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		System.out.println("INTENT " + i);
	}

	private static List<String> rows(MainActivity main) {
		ListView list = currentFragment(main).getView().findViewById(R.id.list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(text(list.getAdapter().getView(i, null, list)));
		return out;
	}

	private static void tapRow(MainActivity main, String text) {
		ListView list = currentFragment(main).getView().findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(text(row))) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				currentFragment(main);
				return;
			}
		}
		fail("no row " + text);
	}

	private static String text(View v) {
		if (v instanceof TextView)
			return String.valueOf(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = text(((ViewGroup) v).getChildAt(i));
				if (t != null && !t.isEmpty())
					return t;
			}
		return null;
	}
}

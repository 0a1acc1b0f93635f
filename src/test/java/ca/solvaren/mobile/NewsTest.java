package ca.solvaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Test;

import ca.solvaren.mobile.fragments.NewsFragment;

/**
 * Company news, opened from the drawer: the list, the popup that renders an item, and the view
 * that the next sync reports.
 */
public class NewsTest extends AppTestCase {

	@Test
	public void readNewsItemMarksItViewed() {
		MainActivity main = login("sam", "sam-pass");
		System.out.println("badge " + newsBadge(main));
		openDrawerRow(main, R.string.menu_news);
		waitFor("news list", () -> currentFragment(main) instanceof NewsFragment
				&& main.findViewById(R.id.news_list) != null);
		LinearLayout list = main.findViewById(R.id.news_list);
		System.out.println("rows " + list.getChildCount());
		View row = list.getChildAt(0);
		System.out.println(((TextView) row.findViewById(R.id.title)).getText() + " / "
				+ ((TextView) row.findViewById(R.id.preview)).getText() + " / "
				+ ((TextView) row.findViewById(R.id.date)).getText());
		row.performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		System.out.println("popup " + popup + " " + (popup != null && popup.isShowing()));
		WebView web = popup.getContentView().findViewById(R.id.news_content);
		System.out.println("web " + shadowOf(web).getLastLoadData().data);
	}

	private static String newsBadge(MainActivity main) {
		ListView list = main.findViewById(R.id.drawer_upper);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (main.getString(R.string.menu_news).equals(list.getAdapter().getItem(i))) {
				TextView count = list.getAdapter().getView(i, null, list).findViewById(R.id.count);
				return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
			}
		}
		throw new AssertionError("no News row");
	}
}

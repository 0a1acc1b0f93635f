/*
 * Drives the news screen against a reseeded server whose first news item has been rewritten to
 * HTML. Each test logs in, opens the list through the drawer and taps rows to show the item popup.
 * It then checks that reading lowers the drawer badge, dims the title across a rebuild, and leaves
 * exactly one view record on the server after a forced sync. The helpers all locate rows by index
 * in the news_list LinearLayout. openNews returns that list only once it holds two children, so
 * every test assumes the seed has exactly two news items.
 */
package ca.solvaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import ca.solvaren.mobile.fragments.NewsFragment;
import ca.solvaren.mobile.services.SyncService;

/**
 * Company news, opened from the drawer: the list, the popup that renders an item's HTML, and the
 * view that lowers the drawer's unread count and goes to the server with the next sync.
 */
public class NewsTest extends AppTestCase {

	/**
	 * Inline markup lets the test tell the raw HTML handed to the WebView apart from the list
	 * row's preview, which shows the same words without tags.
	 */
	private static final String SAFETY_HTML = "<p>Toolbox talks every <b>morning</b> at 7:30 this week.</p>";

	/** The back office writes news 1 ("Site safety week") as HTML. */
	@Before
	public void htmlNews() throws Exception {
		// Reseeding first gives each test the same starting data, so the edit below and any
		// earlier reads don't carry over between tests.
		reseedServer();
		editServer(state -> {
			JSONArray news = state.getJSONArray("news");
			// Matches by id rather than position. If no item has id 1, nothing changes and the
			// title and content assertions fail later.
			for (int i = 0; i < news.length(); i++)
				if (news.getJSONObject(i).getInt("id") == 1)
					news.getJSONObject(i).put("content", SAFETY_HTML);
		});
	}

	@Test
	public void readingAnItemRendersItAndCountsItRead() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		// The badge must reach 2 before anything is read, so the later drop to 1 can only come
		// from this read.
		waitFor("two unread", () -> "2".equals(newsBadge(main)));
		LinearLayout list = openNews(main);
		assertEquals("Site safety week", title(list, 0));
		assertEquals("Toolbox talks every morning at 7:30 this week.",
				((TextView) list.getChildAt(0).findViewById(R.id.preview)).getText().toString());
		assertEquals("Holiday schedule", title(list, 1));

		// Epoch seconds taken on either side of the click bound the time the app stamps on the
		// view record. The final check accepts any value in [before, after].
		int before = (int) (System.currentTimeMillis() / 1000);
		list.getChildAt(0).performClick();
		int after = (int) (System.currentTimeMillis() / 1000);
		// The Robolectric application shadow returns the most recently shown popup, which is the
		// item popup the click just opened.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View shown = popup.getContentView();
		assertEquals("Site safety week", ((TextView) shown.findViewById(R.id.title)).getText().toString());
		// ShadowWebView records the last loadData call, so the HTML and MIME type are compared
		// without rendering anything.
		ShadowWebView.LoadData rendered = shadowOf((WebView) shown.findViewById(R.id.news_content)).getLastLoadData();
		assertEquals(SAFETY_HTML, rendered.data);
		assertEquals("text/html", rendered.mimeType);
		// The positive button closes the popup. The badge is only checked after that.
		shown.findViewById(R.id.button_pos).performClick();
		assertFalse(popup.isShowing());

		// The badge is polled only after the drawer has been slid open again.
		openDrawer(main);
		waitFor("one unread", () -> "1".equals(newsBadge(main)));

		boolean[] synced = new boolean[1];
		// A sync is forced rather than waited for. The callback only flags completion, and its
		// error and count are ignored.
		SyncService.sync_now(app, (error, count) -> synced[0] = true);
		waitFor("sync", () -> synced[0]);
		// Exactly one view record is expected, for user 1 and news item 1, stamped inside the
		// click window measured above.
		JSONArray views = serverRecords("news_views");
		assertEquals(1, views.length());
		JSONObject view = views.getJSONObject(0);
		assertEquals(1, view.optInt("u_id"));
		assertEquals(1, view.optInt("id"));
		assertTrue(view.optInt("time") >= before && view.optInt("time") <= after);
	}

	@Test
	public void readItemsStayDimmedWhenTheListIsOpenedAgain() {
		MainActivity main = login("wes", "wes-pass");
		LinearLayout list = openNews(main);
		// The colour of the still-unread first title is kept as the reference for what unread
		// looks like after the list is rebuilt.
		int unread = titleColor(list, 0);
		list.getChildAt(1).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.button_pos).performClick();
		// The second title takes the black_sel colour as soon as it is read, without the list
		// being reopened.
		assertEquals(main.getColor(R.color.black_sel), titleColor(list, 1));

		// Going to Home and back rebuilds the list. The dimmed colour must therefore come from the
		// stored read state, not from the old views.
		openDrawerRow(main, R.string.menu_home);
		list = openNews(main);
		assertEquals("Holiday schedule", title(list, 1));
		assertEquals(main.getColor(R.color.black_sel), titleColor(list, 1));
		assertEquals(unread, titleColor(list, 0));
	}

	private static LinearLayout openNews(MainActivity main) {
		openDrawerRow(main, R.string.menu_news);
		// The list is ready once NewsFragment is current and its list holds both seeded items. A
		// list with fewer rows keeps the wait going.
		waitFor("news list", () -> currentFragment(main) instanceof NewsFragment
				&& main.findViewById(R.id.news_list) != null
				&& ((LinearLayout) main.findViewById(R.id.news_list)).getChildCount() == 2);
		return main.findViewById(R.id.news_list);
	}

	private static String title(LinearLayout list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
	}

	private static int titleColor(LinearLayout list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getCurrentTextColor();
	}

	/**
	 * The MENU key slides the drawer open; under Robolectric nothing draws frames, so the slide is
	 * stepped here the way each frame's draw pass steps it.
	 */
	private static void openDrawer(MainActivity main) {
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		DrawerLayout container = main.findViewById(R.id.drawer_container);
		View drawer = main.findViewById(R.id.drawer);
		// Each pass idles the main looper for 16 ms, about one frame, then calls computeScroll to
		// advance the slide. 100 passes give the animation 1.6 s before the assertion fails.
		for (int i = 0; i < 100 && !container.isDrawerOpen(drawer); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			container.computeScroll();
		}
		assertTrue(container.isDrawerOpen(drawer));
	}

	/** The unread count shown on the drawer's News row, or "" when it is hidden. */
	private static String newsBadge(MainActivity main) {
		ListView list = main.findViewById(R.id.drawer_upper);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The row is found by its label, not its position. Its view is built fresh from the
			// adapter with no view to reuse, so it shows the current count.
			if (main.getString(R.string.menu_news).equals(list.getAdapter().getItem(i))) {
				TextView count = list.getAdapter().getView(i, null, list).findViewById(R.id.count);
				return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
			}
		}
		// Reached only when no adapter item equals the News label.
		throw new AssertionError("no News row");
	}
}

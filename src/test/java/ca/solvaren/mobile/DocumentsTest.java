/*
 * Robolectric tests that open company documents through the drawer, then check files on the device
 * and records on the stub server. openDocument walks from the types list to one document's screen,
 * waiting at each step. Before its last tap it waits past the last sync's second, so the view
 * counts as new and assertViewed finds it in doc_views after syncNow. docFile locates a document's
 * file by name prefix in the document directory, and seedFile reads the server's copy for a
 * byte-by-byte comparison.
 */
package ca.solvaren.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ca.solvaren.mobile.fragments.HomeFragment;
import ca.solvaren.mobile.fragments.documents.DocumentListFragment;
import ca.solvaren.mobile.fragments.documents.DocumentTypesFragment;
import ca.solvaren.mobile.fragments.documents.ViewDocumentFragment;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.local.FileHelper;
import ca.solvaren.mobile.net.NetworkHelper;

/**
 * Company documents: the types, the documents of a type, and one document, which is downloaded
 * when it is not on the device and whose viewing reaches the server.
 */
public class DocumentsTest extends AppTestCase {

	@Test
	public void samReadsAnHtmlDocumentAndTheViewReachesTheServer() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		// The sync at login fetched the files of both documents
		assertArrayEquals(seedFile("safety-policy.html"), Files.readAllBytes(docFile("1_").toPath()));
		assertArrayEquals(seedFile("ladder-procedure.pdf"), Files.readAllBytes(docFile("2_").toPath()));

		openDocument(main, "Safety", "Site Safety Policy");
		View page = currentFragment(main).getView();
		assertEquals("Site Safety Policy", titleOf(main));
		WebView web = page.findViewById(R.id.web_view);
		waitFor("the document in the web view", () -> web.getVisibility() == View.VISIBLE);
		// The HTML document loads into the web view from its local file, and the open button stays
		// hidden.
		assertEquals("file://" + docFile("1_").getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, page.findViewById(R.id.open_button).getVisibility());

		assertEquals(NetworkHelper.NETWORK_ERROR.NO_ERROR, syncNow());
		// Sam is user 1, and document 1 is the one just read.
		assertViewed(1, 1);
	}

	@Test
	public void aPdfNotOnTheDeviceIsDownloadedAndOpensInAViewer() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		File pdf = docFile("2_");
		// Deleting the file makes the screen download it again.
		assertTrue(pdf.delete());

		openDocument(main, "Procedures", "Ladder Procedure");
		View page = currentFragment(main).getView();
		View open = page.findViewById(R.id.open_button);
		// The open button shows once the download has finished, so the file is back after this
		// wait.
		waitFor("the open button", () -> open.getVisibility() == View.VISIBLE);
		assertArrayEquals(seedFile("ladder-procedure.pdf"), Files.readAllBytes(pdf.toPath()));
		assertEquals("Ladder Procedure", titleOf(main));
		assertEquals(View.GONE, page.findViewById(R.id.web_view).getVisibility());

		open.performClick();
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		// The viewer receives a content URI from the app's own provider, with read permission
		// granted, rather than a file path.
		assertEquals("content", viewer.getData().getScheme());
		assertEquals(app.getPackageName() + ".provider", viewer.getData().getAuthority());
		assertEquals(pdf.getName(), viewer.getData().getLastPathSegment());
		assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		assertEquals(NetworkHelper.NETWORK_ERROR.NO_ERROR, syncNow());
		assertViewed(1, 2);
	}

	@Test
	public void aDocumentThatCannotBeDownloadedSendsTheUserHome() throws Exception {
		MainActivity main = login("sam", "sam-pass");
		File html = docFile("1_");
		assertTrue(html.delete());
		openRow(main, R.string.menu_docs, DocumentTypesFragment.class);
		tapListRow(main, "Safety");
		waitForList(main, DocumentListFragment.class);
		// The device loses its network
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tapListRow(main, "Site Safety Policy");

		waitFor("home", () -> currentFragment(main) instanceof HomeFragment);
		assertEquals(app.getString(R.string.error_doc_download), ShadowToast.getTextOfLatestToast());
		// The failed download leaves no file behind.
		assertFalse(html.exists());
	}

	@Test
	public void theDocumentsRowNeedsThePermission() {
		MainActivity main = login("lee", "lee-pass");
		List<String> rows = drawerRows(main);
		assertFalse(rows.contains(main.getString(R.string.menu_docs)));
		// Lee lacks the documents permission but still sees other rows, such as inspections.
		assertTrue(rows.contains(main.getString(R.string.menu_insp)));
	}

	private void openDocument(MainActivity main, String type, String document) {
		openRow(main, R.string.menu_docs, DocumentTypesFragment.class);
		assertEquals(Arrays.asList("Procedures", "Safety"), listRows(main));
		tapListRow(main, type);
		waitForList(main, DocumentListFragment.class);
		assertEquals(type + " Documents", titleOf(main));
		assertEquals(Arrays.asList(document), listRows(main));
		// A view is sent when it is later than the last sync, which is counted in seconds
		int last = Client.get_last_sync(app);
		waitFor("a second after the last sync", () -> System.currentTimeMillis() / 1000 > last);
		tapListRow(main, document);
		waitFor("the document", () -> currentFragment(main) instanceof ViewDocumentFragment
				&& currentFragment(main).getView().findViewById(R.id.open_button) != null);
	}

	private static void openRow(MainActivity main, int row, Class<?> screen) {
		openDrawerRow(main, row);
		waitForList(main, screen);
	}

	private static void waitForList(MainActivity main, Class<?> screen) {
		// The screen class's simple name labels the wait.
		waitFor(screen.getSimpleName(), () -> screen.isInstance(currentFragment(main))
				&& currentFragment(main).getView().findViewById(R.id.list) != null);
	}

	private static void assertViewed(int user, int doc) {
		JSONArray views = serverRecords("doc_views");
		for (int i = 0; i < views.length(); i++) {
			JSONObject v = views.optJSONObject(i);
			if (v.optInt("u_id") == user && v.optInt("id") == doc) {
				// A matching view must carry a nonzero time.
				assertNotEquals(0, v.optInt("time"));
				return;
			}
		}
		// The failure message includes every view record for diagnosis.
		fail("no view of document " + doc + " in " + views);
	}

	private File docFile(String prefix) {
		// Files are matched by name prefix inside the app's document directory.
		File[] files = FileHelper.get_document_dir(app).listFiles((d, name) -> name.startsWith(prefix));
		assertNotNull(files);
		assertEquals(1, files.length);
		return files[0];
	}

	private static byte[] seedFile(String name) throws Exception {
		// Read from the stub server's data folder, relative to the working directory.
		return Files.readAllBytes(new File("stubs/server/data", name).toPath());
	}

	private static String titleOf(MainActivity main) {
		return ((TextView) currentFragment(main).getView().findViewById(R.id.title)).getText().toString();
	}

	private static List<String> drawerRows(MainActivity main) {
		List<String> out = new ArrayList<>();
		ListAdapter adapter = ((ListView) main.findViewById(R.id.drawer_upper)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			out.add(String.valueOf(adapter.getItem(i)));
		return out;
	}
}

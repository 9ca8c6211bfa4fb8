/*
 * Drives the in-app browser of DownloadCenterActivity under Robolectric: launching, typing links,
 * toolbar buttons, tabs, history rows and handing downloads to the service. Each test launches
 * through launch. Every helper that may post work calls idle, which runs the main looper and looks
 * the browser fragment up again by its tag, so browser stays null until the browser has been
 * shown. Robolectric's WebView loads nothing, so visit replays the client callbacks a real page
 * load fires. Results are read back from the webpage and history tables through
 * DownloadDatabaseHelper and BrowserHistoryDb.
 */
package com.dalsavio.da.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsavio.app.AppHost;
import com.dalsavio.app.R;
import com.dalsavio.da.browser.db.BrowserHistoryDb;
import com.dalsavio.da.browser.view.BottomImageButton;
import com.dalsavio.da.browser.view.webpage.BrowserFragment;
import com.dalsavio.da.data.provider.DownloadDatabaseHelper;
import com.dalsavio.da.ui.activity.DownloadCenterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	/**
	 * The asset page that opening the browser and the home button load.
	 */
	private static final String HOME = "file:///android_asset/home.html";
	private ActivityController<DownloadCenterActivity> controller;
	private DownloadCenterActivity activity;
	private BrowserFragment browser;

	@Before
	public void setUp() throws Exception {
		AppHost.resetStatics();
		// Written with commit, which is synchronous, so the value is stored before the activity is
		// built.
		RuntimeEnvironment.getApplication().getSharedPreferences("downloads", 0).edit()
				.putBoolean("need_show", false).commit();
	}

	private void launch(Intent intent) {
		// setup runs create, start, postCreate, resume and visible, so the views exist and are
		// attached before any click.
		controller = Robolectric.buildActivity(DownloadCenterActivity.class, intent).setup();
		activity = controller.get();
		idle();
	}

	private void openBrowser() {
		launch(new Intent(Intent.ACTION_MAIN));
		click(R.id.browser_item);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Looked up again after every idle because the fragment arrives through a transaction; it
		// stays null while no browser has been shown.
		browser = (BrowserFragment) activity.getSupportFragmentManager().findFragmentByTag("browser");
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private WebView webView() {
		// Each tab is a child fragment, and the current one is the only one not hidden that has a
		// view. The WebView is the first child of the web_view container. Returns null when no tab
		// is showing.
		for (Fragment f : browser.getChildFragmentManager().getFragments()) {
			if (!f.isHidden() && f.getView() != null) {
				return (WebView) ((ViewGroup) f.getView().findViewById(R.id.web_view)).getChildAt(0);
			}
		}
		return null;
	}

	private void type(String link) {
		EditText input = activity.findViewById(R.id.link_input_et);
		input.setText(link);
		// Fires the IME search action as the keyboard would; that action is what makes the browser
		// load the text.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
	}

	private int count(String sql, String... args) {
		// Queries the app's database directly. The query must return one row whose first column is
		// a number; the cursor is closed once it is read.
		Cursor c = DownloadDatabaseHelper.getInstance(activity).getReadableDatabase().rawQuery(sql, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** The web view commits url (after any redirect) and loads it, with its callbacks. */
	private void visit(String url, String title, Bitmap icon) {
		WebView w = webView();
		ShadowWebView s = shadowOf(w);
		// Pushing the entry first keeps the shadow's history and getUrl in step with the page
		// being reported.
		s.pushEntryToHistory(url);
		// Callbacks in the order of a real load: started, title, optional icon, full progress,
		// finished. The rows checked after visit depend on them.
		s.getWebViewClient().onPageStarted(w, url, null);
		s.getWebChromeClient().onReceivedTitle(w, title);
		if (icon != null) {
			s.getWebChromeClient().onReceivedIcon(w, icon);
		}
		s.getWebChromeClient().onProgressChanged(w, 100);
		s.getWebViewClient().onPageFinished(w, url);
		idle();
	}

	private void assertShown(int tab, String url, String title) {
		// The message carries url and title, so a failure shows which page was not recorded. The
		// webpage row's _id is the tab id.
		assertEquals(url + " " + title, 1, count("SELECT COUNT(*) FROM webpage WHERE _id=? AND url=? AND title=?",
				String.valueOf(tab), url, title));
	}

	private int latestTab() {
		// The first column of the latest webpage row is taken as the current tab's id.
		Cursor c = BrowserHistoryDb.queryLatest(activity);
		c.moveToFirst();
		return c.getInt(0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void browserItemOpensHomePage() throws Exception {
		openBrowser();
		assertFalse(browser.isHidden());
		assertEquals(HOME, shadowOf(webView()).getLastLoadedUrl());
		// Pages in the browser must refuse mixed content.
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView().getSettings().getMixedContentMode());
		assertEquals(activity.getString(R.string.home_page),
				((EditText) activity.findViewById(R.id.link_input_et)).getText().toString());
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/browser.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void searchLoadsLinkAndRecordsHistory() {
		openBrowser();
		type("example.com/a.html");
		assertEquals("http://example.com/a.html", shadowOf(webView()).getLastLoadedUrl());
		visit("http://example.com/a.html", "A", null);
		assertEquals(1, count("SELECT COUNT(*) FROM history WHERE url=? AND web_page_index=?",
				"http://example.com/a.html", String.valueOf(latestTab())));
		// A link already in history is not prompted for again.
		assertFalse(BrowserHistoryDb.shouldPrompt(activity, Uri.parse("http://example.com/a.html")));
	}

	@Test
	public void toolbarActsOnPage() {
		openBrowser();
		WebView w = webView();
		ShadowWebView s = shadowOf(w);
		type("a.com");
		// The two history entries give back and forward somewhere to go.
		s.pushEntryToHistory("http://a.com");
		type("b.com");
		s.pushEntryToHistory("http://b.com");
		s.getWebChromeClient().onReceivedTitle(w, "B");
		assertTrue(activity.findViewById(R.id.back).isEnabled());
		click(R.id.back);
		assertEquals(1, s.getGoBackInvocations());
		assertEquals("http://a.com", w.getUrl());
		click(R.id.next);
		assertEquals(1, s.getGoForwardInvocations());
		click(R.id.home);
		assertEquals(HOME, s.getLastLoadedUrl());
		click(R.id.refresh);
		assertEquals(1, s.getReloadInvocations());
		// Progress below 100 puts refresh into its loading state. A click then does not reload, so
		// the reload count stays 1.
		s.getWebChromeClient().onProgressChanged(w, 50);
		BottomImageButton refresh = activity.findViewById(R.id.refresh);
		assertTrue(refresh.isLoading());
		click(R.id.refresh);
		assertEquals(1, s.getReloadInvocations());
	}

	@Test
	public void newWindowAddsTabAndWarnsAtTwenty() {
		openBrowser();
		// Opening made the first tab; one click makes two, both in the list and as child
		// fragments.
		click(R.id.add_new_window_tv);
		ListView list = activity.findViewById(R.id.history_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(activity.getResources().getQuantityString(R.plurals.has_opened_web_count, 2, 2),
				((TextView) activity.findViewById(R.id.open_webview_tip)).getText().toString());
		assertEquals(2, browser.getChildFragmentManager().getFragments().size());
		// Clicks up to the twentieth tab show no toast. The twenty-first is refused with
		// webview_toomuch, and the count stays at 20.
		for (int i = 2; i < 20; i++) {
			click(R.id.add_new_window_tv);
		}
		assertNull(ShadowToast.getLatestToast());
		click(R.id.add_new_window_tv);
		assertEquals(activity.getString(R.string.webview_toomuch), ShadowToast.getTextOfLatestToast());
		assertEquals(20, list.getAdapter().getCount());
	}

	@Test
	public void historyRecordsThePageShown() {
		openBrowser();
		int tab = latestTab();
		WebView w = webView();
		type("a.com");
		visit("http://a.com/", "A", null);
		assertShown(tab, "http://a.com/", "A");
		// a link that the server redirects
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://b.com/");
		// The page reached after the redirect is recorded, not the address that was followed.
		visit("http://www.b.com/", "B", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		assertShown(tab, "http://www.b.com/", "B");
		// the real WebView moves back only later, when the page loads
		shadowOf(w).setCanGoBack(true);
		click(R.id.back);
		// the destination, titled here with its address as Robolectric titles history items
		assertShown(tab, "http://a.com/", "http://a.com/");
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://c.com/");
		visit("http://c.com/", "C", null);
		assertEquals(1, count("SELECT COUNT(*) FROM webpage WHERE _id=? AND web_thumb IS NULL", String.valueOf(tab)));
	}

	@Test
	public void tapSwitchesTabAndCloseRemovesIt() {
		openBrowser();
		int firstTab = latestTab();
		type("first.com");
		click(R.id.add_new_window_tv);
		WebView newPage = webView();
		ListView list = activity.findViewById(R.id.history_list);
		// The row is built straight from the adapter. Position 1 is the older tab, first.com,
		// since clicking it brings that page back.
		list.getAdapter().getView(1, null, list).performClick();
		idle();
		assertNotSame(newPage, webView());
		assertEquals("http://first.com", webView().getUrl());
		// Closing that tab deletes its webpage row and every history row carrying its tab id.
		list.getAdapter().getView(1, null, list).findViewById(R.id.history_close_btn).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(0, count("SELECT COUNT(*) FROM history WHERE web_page_index=?", String.valueOf(firstTab)));
		assertEquals(0, count("SELECT COUNT(*) FROM webpage WHERE _id=?", String.valueOf(firstTab)));
	}

	@Test
	public void pageDownloadBecomesTaskAndShowsDownloads() {
		// A shared link opens the browser at launch, so webView has a tab whose download listener
		// can be called.
		launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "http://example.com/f.zip"));
		// Drops services started during launch, so the next started service is the download's.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// A zip of length 10 with empty user agent and content disposition. It must reach the
		// service as an intent whose data is the link, and the activity switches to the downloads
		// fragment.
		shadowOf(webView()).getDownloadListener().onDownloadStart("http://example.com/f.zip", "", "",
				"application/zip", 10);
		idle();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Uri.parse("http://example.com/f.zip"), service.getData());
		assertTrue(browser.isHidden());
		assertFalse(activity.getSupportFragmentManager().findFragmentByTag("downloads").isHidden());
	}

	@Test
	public void sharedOrViewedLinkOpensInBrowser() {
		launch(new Intent(Intent.ACTION_MAIN));
		assertNull(browser);
		// pause, newIntent, resume delivers an intent to the running activity. The shared text has
		// words around the link, and only the URL is loaded.
		controller.pause().newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "look http://example.com/s")).resume();
		idle();
		assertFalse(browser.isHidden());
		assertEquals("http://example.com/s", shadowOf(webView()).getLastLoadedUrl());
		controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/v"))).resume();
		idle();
		assertEquals("http://example.org/v", shadowOf(webView()).getLastLoadedUrl());
	}
}

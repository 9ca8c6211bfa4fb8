/*
 * Each tab is one fragment that owns a WebView, created in onCreateView and destroyed in
 * onDestroy. The WebView clients keep progress, title and favicon in fields and mirror them into
 * BrowserHistoryDb. recordHistory adds a row whose id goes to recordId, and later title and icon
 * updates target that row. Each change calls notifyChanged, which forwards through ChangeNotifier
 * to the callbacks registered by setCallback. setStartUrl must run before the view is created to
 * affect the first load. Downloads go to DownloadUtils and refresh the hosting
 * DownloadCenterActivity.
 */
package com.dalsavio.da.browser.view.webpage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalsavio.app.R;
import com.dalsavio.da.browser.db.BrowserHistoryDb;
import com.dalsavio.da.browser.history.BrowserCallback;
import com.dalsavio.da.browser.history.ChangeNotifier;
import com.dalsavio.da.browser.view.WebLoadProgressbar;
import com.dalsavio.da.ui.activity.DownloadCenterActivity;
import com.dalsavio.da.util.DownloadUtils;

/**
 * Create a new WebView for each WebPageFragment
 * 
 */
public class WebPageFragment extends Fragment {
	private RelativeLayout rootView;
	private RelativeLayout container;
	private WebLoadProgressbar progressBar;
	public String title;
	private Bitmap favicon;
	private LinearLayout webContainer;
	private WebView webView; 
	private String currentUrl;
	/**
	 * Highest progress reported since the last page start; onPageStarted resets it to 0.
	 */
	private int progress;
	public static final String BROWSER_DEFAULT_URL = "file:///android_asset/home.html";
	public int tabId;
	/**
	 * Loaded once when the WebView is built; it defaults to the bundled home page.
	 */
	public String startUrl = BROWSER_DEFAULT_URL;
	private ChangeNotifier changeNotifier = new ChangeNotifier();
	/**
	 * Row id that title, icon and completion updates write to; -1 until a record has been added.
	 */
	public int recordId = -1;
	/**
	 * While true, the next download callback is swallowed; the callback always clears the flag.
	 */
	private boolean firstDownload = true;
	public static final int ENTER_DOWNLOAD_CENTER =2;
	public static final int ENTER_DOWNLOAD_POLLING =1;
	/**
	 * Chooses the argument to refreshSections: polling passes true, the default center mode passes
	 * false.
	 */
	private int downloadMode = ENTER_DOWNLOAD_CENTER;

	private void initViews() {
		container = (RelativeLayout) rootView.findViewById(R.id.webview_layout);
		progressBar = (WebLoadProgressbar) container.findViewById(R.id.web_load_pb);
		webContainer = (LinearLayout) container.findViewById(R.id.web_view);
		initWebView();
	}
	private int recordHistory(String url, int tab) {
		return BrowserHistoryDb.addRecord(getContext(), url, tab);
	}
	private void initWebView() {
		webView = new WebView(getContext().getApplicationContext());
		WebSettings settings = webView.getSettings();
		webView.getSettings().setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);
		settings.setSaveFormData(false);
		settings.setDomStorageEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		// Mixed-content mode exists only from API 21 on.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// http and https links load in this WebView, update currentUrl and return true.
				// Other schemes go to an external browsable ACTION_VIEW intent and return false,
				// and a missing handler is caught. A null URL returns false.
				boolean result = false;
				if (url != null) {
					if (url.toLowerCase().startsWith("http://")
							|| url.toLowerCase().startsWith("https://")) {
						view.loadUrl(url);
						currentUrl = url;
						result = true;
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException ex) {
							ex.printStackTrace();
						}
					}
				}
				return result;
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				// Resetting progress restarts the increasing-only check in onProgressChanged for
				// the new page.
				progress = 0;
				title = null;
				WebPageFragment.this.favicon = favicon;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Reports that do not raise progress are ignored. At 100 the bar is hidden, a row
				// is recorded if currentUrl is set, and the row gets the title and favicon. Below
				// 100 the bar shows a fraction, e.g. 45 becomes 0.45f.
				if (progress < newProgress) {
					progress = newProgress;
					if (progress == 100) {
						progressBar.setVisibility(View.INVISIBLE);
						progressBar.setProgress(0.0F);
						if (currentUrl != null) {
							recordId = recordHistory(view.getUrl(), tabId);
						}
						BrowserHistoryDb.updateRecord(getContext(), title, favicon,
								recordId);
					} else {
						progressBar.setVisibility(View.VISIBLE);
						progressBar
								.setProgress((float) newProgress
										/ 100);
					}
					notifyChanged();
				}
			}
			
			@Override
			public void onReceivedIcon(final WebView view, final Bitmap icon) {
				favicon = icon;
				BrowserHistoryDb.updateIcon(getContext(), favicon,recordId);
				notifyChanged();
			}

			@Override
			public void onReceivedTitle(WebView view, String newTitle) {
				// This exact title is replaced by the home page string before being stored.
				if ("download:local".equals(newTitle)) {
					title = getContext().getString(R.string.home_page);
				} else {
					title = newTitle;
				}
				BrowserHistoryDb.updateTitle(getContext(), title, recordId);
				notifyChanged();
			}
		});
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// the first download callback is skipped unless disabled via setFirstDownload(false)
				if (!firstDownload) {
					DownloadUtils.startDownloadUrl(getContext(), url);
					// Casts the host to DownloadCenterActivity, so this fragment must be hosted by
					// one.
					if(downloadMode == ENTER_DOWNLOAD_POLLING){
						((DownloadCenterActivity) getActivity()).refreshSections(true);
					}else{
						((DownloadCenterActivity) getActivity()).refreshSections(false);
					}
				}
				firstDownload = false;
			}
		});
		webView.clearSslPreferences();
		webContainer.addView(webView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// The start URL loads only after the WebView is in the layout.
		loadPage(startUrl);
	}
	public int getTabId() {
		return tabId;
	}
	public void goHome(){
		if(webView != null) {
			setCurrentUrl(BROWSER_DEFAULT_URL);
		}
	}
	public void stopLoading(){
		if(webView != null) {
			webView.stopLoading();
		}
	}
	public boolean canGoBack(){
		return webView !=null?webView.canGoBack():false;
	}
	public void goBack(){
		if(webView != null && webView.canGoBack()) {
			// The target history item is read before navigating, so its URL, title and favicon can
			// be recorded as a new history row.
			WebBackForwardList list = webView.copyBackForwardList();
			WebHistoryItem item = list.getItemAtIndex(list.getCurrentIndex() - 1);
			webView.goBack();
			recordId = recordHistory(item.getUrl(), tabId);
			BrowserHistoryDb.updateRecord(getContext(), item.getTitle(), item.getFavicon(),recordId);
		}
	}
	public void goForward(){
		if(webView != null && webView.canGoForward()) {
			WebBackForwardList list = webView.copyBackForwardList();
			// Mirrors goBack, reading the item one step ahead.
			WebHistoryItem item = list.getItemAtIndex(list.getCurrentIndex() + 1);
			webView.goForward();
			recordId = recordHistory(item.getUrl(), tabId);
			BrowserHistoryDb.updateRecord(getContext(), item.getTitle(), item.getFavicon(),recordId);
		}
	}
	public boolean canGoForward(){
		return webView != null?webView.canGoForward():false;
	}
	public void notifyChanged() {
		if(changeNotifier != null) {
			changeNotifier.notifyChange();
		}
	}
	public int getProgress(){
		return progress;
	}
	public String getDisplayTitle() {
		 // An empty title falls back to getUrlOrHome.
		 return (title != null && title.length() > 0) ? title : getUrlOrHome();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (RelativeLayout) inflater.inflate(R.layout.webview_layout, container, false);
		initViews();
		return rootView;
	}
	public String getCurrentUrl() {
		return webView != null ? webView.getUrl() : null;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	public void setCallback(BrowserCallback callback) {
		if(changeNotifier != null) {
			changeNotifier.register(callback);
		}
	}
	public void setFirstDownload(boolean firstDownload) {
		this.firstDownload = firstDownload;
	}
	/**
	 * The home URL maps to the home page string when attached. The failure page or null maps to
	 * null, and any other URL is returned unchanged.
	 */
	public String getUrlOrHome() {
		String url = webView != null ? webView.getUrl() : null;
		if (url == null || BROWSER_DEFAULT_URL.equals(url)
				|| "file:///android_asset/failed.html".equals(url)) {
			if (getContext() != null && BROWSER_DEFAULT_URL.equals(url)) {
				url = getContext().getString(R.string.home_page);
			}
			else {
				url = null;
			}
		}
		return url;
	}
	public void setTabId(int id) {
		tabId = id;
	}
	public WebPageFragment() {
		super();
	}
	public void setStartUrl(String urlOrKeywords) {
		startUrl = urlOrKeywords;
	}
	public void reload(){
		if (webView != null) {
			webView.reload();
		}
	}
	public void loadPage(String url) {
		if(webView != null) {
			if(url==null||BROWSER_DEFAULT_URL.equals(url)) {
				webView.loadUrl(BROWSER_DEFAULT_URL);
				setStartUrl(BROWSER_DEFAULT_URL);
			} else {
				if (url != null && !url.startsWith("http")) {
					url = "http://" + url;
				}
				webView.loadUrl(url);
			}
		}
	}
	public void setDownloadMode(int downloadMode){
		this.downloadMode = downloadMode;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	/**
	 * Null is ignored. Otherwise the page loads and a history row is added, always for the home
	 * URL and for others only while the WebView exists.
	 */
	public void setCurrentUrl(String url) {
		currentUrl = url;
		if(currentUrl!=null){
			loadPage(currentUrl);
			if(!currentUrl.equals(BROWSER_DEFAULT_URL)){
				if(webView != null) {
					recordId = recordHistory(currentUrl, tabId);
				}
			}else{
				recordId = recordHistory(BROWSER_DEFAULT_URL, tabId);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(webView != null){
			// resumeTimers and pauseTimers act on all WebViews in the process, not only this tab.
			webView.resumeTimers();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if(webView != null){
			webView.pauseTimers();
		}
	}
	@Override
	public void onDestroy() {
		if(webView != null){
			// Nulling webView afterwards makes every public method a no-op on a destroyed view.
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
}

/*
 * Hosts the browser screen inside a DownloadSlidingMenu that holds a URL bar, the bottom
 * navigation buttons and a tab list read from BrowserHistoryDb. A HistoryManager, created in
 * onCreate, owns the WebPageFragment tabs and reports back through BrowserCallback. onTabSelected
 * stores currentTabIndex, and onPageChanged redraws the toolbar from that page. Every toolbar
 * action resolves the page through getCurrentPage and delegates to it. onCreateView must call
 * initViews before initHistoryList, because updateCount needs countButton. An openUrl call made
 * before the fragment has a context is parked in pendingLoad/pendingUrl and replayed once the view
 * exists.
 */
package com.dalsavio.da.browser.view.webpage;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsavio.app.R;
import com.dalsavio.da.browser.db.BrowserHistoryDb;
import com.dalsavio.da.browser.history.BrowserCallback;
import com.dalsavio.da.browser.history.HistoryAdapter;
import com.dalsavio.da.browser.history.HistoryManager;
import com.dalsavio.da.browser.view.BottomImageButton;
import com.dalsavio.da.ui.activity.AddQrcDownloadTaskActivity;
import com.dalsavio.da.ui.view.DownloadSlideButton;
import com.dalsavio.da.ui.view.DownloadSlidingMenu;
import com.dalsavio.da.util.DownloadUtils;

/**
 * Manage tabs, toolbar and history list.
 * 
 */
public class BrowserFragment extends Fragment implements View.OnClickListener, BrowserCallback {
	private EditText linkInput;
	private ImageButton qrcButton;
	private RelativeLayout gotoDownloadButton;
	private DownloadSlideButton abButton;
	private TextView addNewWindowTv;
	private ListView historyList;
	private Cursor cursor;
	private HistoryAdapter historyAdapter;
	private DownloadSlidingMenu slidingMenu;
	private LinearLayout bottomOptBar;
	private BottomImageButton backButton, nextButton, homeButton, refreshButton;
	private BottomImageButton countButton;
	private TextView openWebviewTip;
	private HistoryManager tabManager;
	/**
	 * Set only by openUrl when there is no context yet; onCreateView consumes it once and then
	 * clears both fields.
	 */
	private boolean pendingLoad = false;
	private String pendingUrl;
	/**
	 * Stays -1 until a tab is selected; getCurrentPage and onResume treat -1 as tab 0.
	 */
	private int currentTabIndex = -1;
	/**
	 * True from the creation to the destruction of the URL bar's text-selection action mode;
	 * callers read it through isActionModeActive.
	 */
	private boolean actionModeActive = false;
	private Handler gotoDownloadHandler;
	/**
	 * Given to HistoryAdapter; any message it receives toggles this fragment's sliding menu, and
	 * the message contents are ignored.
	 */
	private Handler updateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	if(slidingMenu!=null){
        		slidingMenu.startAutoSlide();
        	}
        }
	};
	/**
	 * An outside sliding menu: abButton is added as its listener, and it receives this fragment's
	 * slidingMenu in onCreateView.
	 */
	private DownloadSlidingMenu bindedMenu;
	private Cursor queryHistory(){
		return BrowserHistoryDb.queryAll(getContext());
	}
	/**
	 * Tab manager and adapter share one cursor over all history rows, so the tab count and the
	 * list rows match; this fragment receives item selections.
	 */
	private void initHistoryList() {
		cursor = queryHistory();
		tabManager.loadAll(cursor);
		openWebviewTip = (TextView) slidingMenu.findViewById(R.id.open_webview_tip);
		historyAdapter = new HistoryAdapter(getContext(), updateHandler, cursor, true);
		historyAdapter.setItemSelection(this);
		historyList = (ListView) slidingMenu.findViewById(R.id.history_list);
		historyList.setAdapter(historyAdapter);
		addNewWindowTv = (TextView) slidingMenu.findViewById(R.id.add_new_window_tv);
		addNewWindowTv.setOnClickListener(this);
		updateCount(historyAdapter.getCount());
	}

	private WebPageFragment getPage(int tabIndex){
		if(tabManager!=null){
			return tabManager.getItem(tabIndex);
		}
		return null;
	}

	private WebPageFragment getCurrentPage(){
		// Falls back to tab 0 before any tab has been selected.
		return getPage(currentTabIndex==-1?0:currentTabIndex);
	}

	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private String stripScheme(String url) {
		if (url != null) {
			if (url.contains("//")) {
				url = url.substring(url.indexOf("//") + "//".length());
			}
		} else {
			url = null;
		}
		return url;
	}

	/**
	 * Removes a single trailing slash, so "a.com/" becomes "a.com"; null passes through.
	 */
	private String stripTrailingSlash(String url) {
		if (url != null) {
			if (url.endsWith("/")) {
				url = url.substring(0, url.length() - 1);
			}
		} else {
			url = null;
		}
		return url;
	}

	private void initViews() {
		abButton = (DownloadSlideButton) slidingMenu.findViewById(R.id.browser_ab_btn);
		abButton.setOnClickListener(this);
		if(bindedMenu!=null){
			bindedMenu.addListener(abButton);
		}
		linkInput = (EditText) slidingMenu.findViewById(R.id.link_input_et);
		linkInput.setSingleLine();
		// On focus the full URL is shown and selected for editing; on blur the page title is
		// restored.
		linkInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				WebPageFragment currentPage = getCurrentPage();
				if (currentPage != null) {
					if (hasFocus) {
						linkInput.setText(currentPage.getUrlOrHome());
						linkInput.selectAll();
					} else {
						String text = currentPage.getDisplayTitle();

						linkInput.setText(text);
					}
				}
			}
		});
		linkInput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Focusability is switched back on here because the search action turns it off
				// after each navigation.
				if (!linkInput.hasFocus()) {
					linkInput.setFocusable(true);
					linkInput.setFocusableInTouchMode(true);
					linkInput.requestFocus();
					showKeyboard(v);
				}
			}
		});
		linkInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the search action navigates, but every action returns true, so the editor
				// treats all of them as handled.
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					String url = v.getText().toString();
					navigateTo(url);
					linkInput.clearFocus();
					linkInput.setFocusable(false);
					hideKeyboard(v);
					break;
				}
				return true;
			}
		});
		linkInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			public boolean onPrepareActionMode(ActionMode mode, Menu pMenu) {
				return false;
			}
			
			// Hides the keyboard whenever text selection ends and clears the flag that
			// onCreateActionMode set.
			public void onDestroyActionMode(ActionMode mode) {
				actionModeActive = false;
				hideKeyboard(linkInput);
			}
			
			public boolean onCreateActionMode(ActionMode mode, Menu pMenu) {
				actionModeActive = true;
				return true;
			}
			
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}
		});

		qrcButton = (ImageButton) slidingMenu.findViewById(R.id.qrc_btn);
		qrcButton.setOnClickListener(this);

		gotoDownloadButton = (RelativeLayout) slidingMenu.findViewById(R.id.goto_download_btn);
		gotoDownloadButton.setOnClickListener(this);

		bottomOptBar = (LinearLayout) slidingMenu.findViewById(R.id.browser_bottom_opt_bar);

		backButton = (BottomImageButton) slidingMenu.findViewById(R.id.back);
		backButton.setImageSrc(R.drawable.back_bg);
		backButton.setOnClickListener(this);

		nextButton = (BottomImageButton) slidingMenu.findViewById(R.id.next);
		nextButton.setImageSrc(R.drawable.next_bg);
		nextButton.setOnClickListener(this);

		homeButton = (BottomImageButton) slidingMenu.findViewById(R.id.home);
		homeButton.setImageSrc(R.drawable.home);
		homeButton.setOnClickListener(this);

		refreshButton = (BottomImageButton) slidingMenu.findViewById(R.id.refresh);
		refreshButton.setImageSrc(R.drawable.refresh);
		refreshButton.setOnClickListener(this);

		countButton = (BottomImageButton) slidingMenu.findViewById(R.id.count);
		countButton.setImageSrc(R.drawable.web_count);
		// Shows 0 until initHistoryList sets the real tab count.
		countButton.setCount(0);
		countButton.setOnClickListener(this);
	}

	private void openQrcActivity() {
		Intent intent = new Intent(getContext(), AddQrcDownloadTaskActivity.class);
		startActivity(intent);
	}

	private void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}
	
	private void updateToolbar(WebPageFragment webPage) {
		if (linkInput != null) {
			String text = webPage.getDisplayTitle();
			if (text == null || text.length() <= 0) {
				text = stripTrailingSlash(stripScheme(webPage.getUrlOrHome()));
				if (text == null) {
					text = getString(R.string.home_page);
				}
			}

			if (!linkInput.hasFocus()) {
				linkInput.setText(text);
			}
		}
		int progress = webPage.getProgress();
		// Progress strictly between 0 and 100 counts as loading. The refresh button then shows a
		// close icon and its loading state, and onClick uses that state to choose between stop and
		// reload.
		if (progress > 0 && progress < 100) {
			refreshButton.setImageSrc(R.drawable.web_close);
			refreshButton.showLoading();
		} else {
			refreshButton.setImageSrc(R.drawable.refresh);
			refreshButton.hideLoading();
		}
		if (backButton != null) {
			// Back and next are enabled and clickable only when the page's WebView history allows
			// that move.
			if (webPage.canGoBack()) {
				backButton.setState(true, R.drawable.back_enabled);
				backButton.setClickable(true);
			} else {
				backButton.setState(false, R.drawable.back_disabled);
				backButton.setClickable(false);
			}
		}
		if (nextButton != null) {
			if (webPage.canGoForward()) {
				nextButton.setState(true, R.drawable.next_enabled);
				nextButton.setClickable(true);
			} else {
				nextButton.setState(false, R.drawable.next_disabled);
				nextButton.setClickable(false);
			}
		}
	}

	@Override
	public void onPageChanged() {
		WebPageFragment currentPage = getCurrentPage();
		if (currentPage != null) {
			updateToolbar(currentPage);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root is the sliding menu itself, and every later findViewById searches
		// inside it.
		slidingMenu = (DownloadSlidingMenu) inflater.inflate(R.layout.browsers_layout, container, false);
		initViews();
		initHistoryList();
		if(bindedMenu!=null){
			bindedMenu.setBindedMenu(slidingMenu);
		}
		// Replays a URL that openUrl received before the view existed.
		if (pendingLoad) {
			loadUrlInNewTab(pendingUrl);
			pendingLoad = false;
			pendingUrl = null;
		}
		return slidingMenu;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-selects the current tab (-1 meaning 0) and hands the tab manager to the adapter.
		if(historyAdapter!=null){
			historyAdapter.selectPosition(currentTabIndex == -1?0:currentTabIndex);
		}
		if (historyAdapter != null) {
			historyAdapter.setManager(tabManager);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before onCreateView, with the child fragment manager and R.id.web_fragment as
		// the container for tab fragments.
		tabManager = new HistoryManager(getContext(), this, getChildFragmentManager(),R.id.web_fragment);
	}

	/**
	 * Adds a home-tab row to the database before pushLatest, so the manager can pick it up. It
	 * then selects position 0, and loadUrlInNewTab configures getPage(0) as the new tab. The menu
	 * slides only when updateSlidingMenu is true.
	 */
	private void openNewTab(boolean updateSlidingMenu){
		BrowserHistoryDb.addHomeTab(getContext());
		if(tabManager != null) {
			tabManager.pushLatest();
		}
		if(historyAdapter != null){
			historyAdapter.selectPosition(0);
		}
		if(slidingMenu!=null&&updateSlidingMenu){
			slidingMenu.startAutoSlide();
		}
	}
	
	public void setGotoDownloadHandler(Handler handler){
		gotoDownloadHandler = handler;
	}
	/**
	 * May run before or after onCreateView; if abButton already exists it is registered here,
	 * otherwise initViews registers it.
	 */
	public void setBindedMenu(DownloadSlidingMenu slidingMenu){
		bindedMenu = slidingMenu;
		if(abButton!=null){
			bindedMenu.addListener(abButton);
		}
	}
	@Override
	public void onTabSelected(int tabIndex) {
		// The index is stored before showAt, so callbacks fired while showing the tab already
		// resolve to it.
		currentTabIndex = tabIndex;
		WebPageFragment currentPage = getPage(tabIndex);
		tabManager.showAt(tabIndex);
		if(currentPage!=null){
			updateToolbar(currentPage);
		}
	}
	
	public DownloadSlidingMenu getSlidingMenu(){
		return slidingMenu;
	}
	private void goHome() {
		WebPageFragment currentPage = getCurrentPage();
		if (currentPage != null) {
			currentPage.goHome();
		}
	}
	private void stopLoading(){
		WebPageFragment currentPage = getCurrentPage();
		if (currentPage != null) {
			currentPage.stopLoading();
		}
	}
	private void goBack() {
		WebPageFragment currentPage = getCurrentPage();
		if(currentPage!=null){
			currentPage.goBack();
		}
	}

	public void navigateTo(String urlOrKeywords) {
		WebPageFragment currentPage = getCurrentPage();
		if(currentPage!=null){
			currentPage.setCurrentUrl(urlOrKeywords);
		}
	}

	private void goForward() {
		WebPageFragment currentPage = getCurrentPage();
		if (currentPage != null) {
			currentPage.goForward();
		} 
	}
	
	private void updateCount(int count) {
		if (openWebviewTip != null) {
			// The count is both the plural quantity and the format argument, e.g. 3 selects the
			// plural form and prints 3.
			openWebviewTip.setText(getResources().getQuantityString(R.plurals.has_opened_web_count, count, count));
		}
		if (countButton != null) {
			countButton.setCount(count);
		}
	}
	
	/**
	 * Requeries all rows, swaps the cursor into the adapter, reattaches the list and refreshes the
	 * tab count.
	 */
	public void refreshHistory() {
		cursor = queryHistory();
		historyAdapter.changeCursor(cursor);
		historyList = (ListView) slidingMenu.findViewById(R.id.history_list);
		historyList.setAdapter(historyAdapter);

		updateCount(historyAdapter.getCount());
	}

	/**
	 * Opens a home tab without sliding the menu, then sets up tab 0 for the URL. It disables
	 * skipping of the first download and selects polling mode. The start URL is loaded when that
	 * tab's WebView is created.
	 */
	private void loadUrlInNewTab(String urlOrKeywords) {
		openNewTab(false);
		WebPageFragment currentPage = getPage(0);
		if (currentPage != null) {
			currentPage.setFirstDownload(false);
			currentPage.setDownloadMode(WebPageFragment.ENTER_DOWNLOAD_POLLING);
			currentPage.setStartUrl(urlOrKeywords);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home:
			goHome();
			break;
		case R.id.browser_ab_btn:
			if(bindedMenu!=null){
				bindedMenu.startAutoSlide();
			}
			break;
		case R.id.goto_download_btn:
			if(gotoDownloadHandler!=null){
				// Passes the request to the handler supplied by setGotoDownloadHandler; nothing is
				// sent when none is set.
				gotoDownloadHandler.obtainMessage(11).sendToTarget();
			}
			break;
		case R.id.qrc_btn:
			openQrcActivity();
			break;
		case R.id.back:
			goBack();
			break;
		case R.id.next:
			goForward();
			break;
		case R.id.refresh:
			// The refresh button also acts as stop while updateToolbar has it in its loading
			// state.
			if (refreshButton.isLoading()) {
				stopLoading();
			} else {
				reloadPage();
			}
			break;
		case R.id.count:
			slidingMenu.startAutoSlide();
			break;
		case R.id.add_new_window_tv:
			if(historyAdapter!=null){
				int count = historyAdapter.getCount();
				// Tabs are capped at 20; at the cap a toast is shown and no tab is opened.
				if(count>=20){
					Toast.makeText(getContext(), getResources().getString(R.string.webview_toomuch), Toast.LENGTH_LONG).show();
					break;
				}
			}
			openNewTab(true);
			break;
		default:
			break;
		}
	}

	public void reloadPage() {
		WebPageFragment currentPage = getCurrentPage();
		if(currentPage != null) {
			currentPage.reload();
		}
	}

	/**
	 * Reuses tab 0 when it still shows the default home page. Otherwise it opens a new tab if the
	 * fragment has a context, or defers the URL until onCreateView.
	 */
	public void openUrl(String text) {
		String url = DownloadUtils.extractUrl(text);
		WebPageFragment currentPage = getPage(0);
		if(currentPage!=null&&WebPageFragment.BROWSER_DEFAULT_URL.equals(currentPage.getCurrentUrl())){
			currentPage.setFirstDownload(false);
			currentPage.setDownloadMode(WebPageFragment.ENTER_DOWNLOAD_POLLING);
			currentPage.setCurrentUrl(url);
		}else if (getContext() != null) {
			pendingLoad = false;
			loadUrlInNewTab(url);
		} else {
			// no activity yet: load once the view is created
			pendingLoad = true;
			pendingUrl = url;
		}
	}

	/**
	 * Returns true when the page's own history consumed the back press; false leaves it to the
	 * caller.
	 */
	public boolean handleBackPressed() {
		WebPageFragment currentPage = getCurrentPage();
		if(currentPage !=null &&currentPage.canGoBack()){
			currentPage.goBack();
			return true;
		}
		return false;
	}

	public boolean isMenuOpen() {
		// False until the view has been created.
		return slidingMenu!=null?slidingMenu.canSlide():false ;
	}

	public boolean isActionModeActive() {
		return actionModeActive;
	}

	public void toggleMenu() {
		if(slidingMenu!=null){
			slidingMenu.startAutoSlide();
		}
	}

	public void onHidden() {
	}
}

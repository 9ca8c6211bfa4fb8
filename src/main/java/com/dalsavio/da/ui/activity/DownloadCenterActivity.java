/*
 * Hosts a downloads screen and an in-app browser in one container, and switches between them from
 * a side menu of nine sections (0 to 8). Menu clicks and messages from fragments and dialogs go
 * through selectSection, which tracks the click, shows one fragment, updates the list filter or
 * title and highlights the menu item. The selectedSection field is shared by the menu, the back
 * key and the handler, and it records which of the two fragments is showing. A shared-preference
 * flag decides whether an intro pager covers the menu until it is dismissed. Content observers
 * reload the lists or the browser history when their providers change.
 */
package com.dalsavio.da.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsavio.app.R;
import com.dalsavio.da.browser.db.BrowserHistoryDb;
import com.dalsavio.da.browser.provider.BrowserHistoryUri;
import com.dalsavio.da.browser.provider.BrowserUri;
import com.dalsavio.da.browser.view.webpage.BrowserFragment;
import com.dalsavio.da.data.adapter.DownloadPagerAdapter;
import com.dalsavio.da.data.provider.DownloadUri;
import com.dalsavio.da.data.stats.EventTracker;
import com.dalsavio.da.service.DownloadProtectService;
import com.dalsavio.da.service.DownloadService;
import com.dalsavio.app.ui.fragment.DownloadContentFragment;
import com.dalsavio.app.ui.fragment.DownloadListFragment;
import com.dalsavio.da.ui.view.DownloadSlidingMenu;
import com.dalsavio.app.ui.view.dialog.ClipperDialog;
import com.dalsavio.app.ui.view.dialog.PersistDownloadDialog;
import com.dalsavio.da.ui.view.indicator.CircleIndicator;
import com.dalsavio.da.ui.view.indicator.IndicatorPagerAdapter;
import com.dalsavio.da.util.DownloadUtils;

import java.util.ArrayList;

public class DownloadCenterActivity extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * Created in initFragments and only added to the container on the first show, so both fields
	 * are non-null once onCreate has run.
	 */
	private DownloadContentFragment downloadFragment;
	private BrowserFragment browserFragment;
	
	private CoordinatorLayout coordinatorLayout;
	private ViewPager viewPager;
	private CircleIndicator indicator;
	/**
	 * Registered in onCreate and unregistered and nulled in onDestroy.
	 */
	private ContentObserver downloadStatusObserver, browserObserver;
	
	/* slide menu */
	private DownloadSlidingMenu slidingMenu;
	
	private RelativeLayout allItemLayout;
	private TextView allItemTextView;
	private CheckBox allItemCheckBox;
	
	private RelativeLayout archiveItemLayout;
	private TextView archiveItemTextView;
	private CheckBox archiveItemCheckBox;
	
	private RelativeLayout programItemLayout;
	private TextView programItemTextView;
	private CheckBox programItemCheckBox;
	
	private RelativeLayout videoItemLayout;
	private TextView videoItemTextView;
	private CheckBox videoItemCheckBox;
	
	private RelativeLayout musicItemLayout;
	private TextView musicItemTextView;
	private CheckBox musicItemCheckBox;
	
	private RelativeLayout imageItemLayout;
	private TextView imageItemTextView;
	private CheckBox imageItemCheckBox;
	
	private RelativeLayout documentItemLayout;
	private TextView documentItemTextView;
	private CheckBox documentItemCheckBox;
	
	private RelativeLayout otherItemLayout;
	private TextView otherItemTextView;
	private CheckBox otherItemCheckBox;
	
	private RelativeLayout browserItemLayout;
	private TextView browserItemTextView;
	private CheckBox browserItemCheckBox;
	/* end slide menu */
	
	/* shared pref */
	public final String prefsName = "downloads";
	public final String needShowKey = "need_show";
	public final boolean persistEnabled = true;
	public final String selectedSectionKey = "seleced_section";
	
	private ClipperDialog clipperDialog;
	
	public final int allSectionIndex = 0;
	/**
	 * Number of pages given to the intro pager adapter.
	 */
	private final int pageCount = 3;
	
	private FragmentManager fragmentManager;
	
	/**
	 * Index of the highlighted section, or -1 before the first selection. Because -1 matches no
	 * case in resetSectionItem, the first selection has no old item to clear.
	 */
	private int selectedSection = -1;
	
	/**
	 * Indexed by section number, so the order must match the case numbers used in selectSection,
	 * onClick and the two item methods. Section 3 maps to download_type_video, for example.
	 */
	private final int[] sectionNameResIds = new int[] {
			R.string.download_type_all,
			R.string.download_type_archive,
			R.string.download_type_apk,
			R.string.download_type_video,
			R.string.download_type_music,
			R.string.download_type_image,
			R.string.download_type_file,
			R.string.download_type_others,
			R.string.download_type_browser
	};
	
	/**
	 * Tags used with findFragmentByTag to tell whether each fragment has already been added to the
	 * container.
	 */
	private final String downloadsTag = "downloads";
	private final String browserTag = "browser";
	
	/**
	 * Goes back to the all section and, when showDownloads is true, also tells the browser
	 * fragment it is hidden. The download fragment's all tab is clicked last, after selectSection
	 * has shown that fragment.
	 */
	public void refreshSections(boolean showDownloads) {
		
		selectSection(allSectionIndex);
		
		if(browserFragment != null && showDownloads)
			browserFragment.onHidden();
		
		if(downloadFragment != null)
			downloadFragment.clickAllTab();
	}

	private void hideKeyboard(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * The uri argument is a message payload and must be null or a Uri, because of the cast. With
	 * null, the add-task screen opens with no "uri" extra.
	 */
	private void openAddTaskWithUri(Object uri) {
		
		Intent intent = new Intent(this, AddNewDownloadTaskActivity.class);
		
		if(uri != null)
			intent.putExtra("uri", ((Uri)uri).toString());
		
		startActivity(intent);
	}
	
	private boolean isUriInDownloads(Uri uri) {
		
		if(uri == null)
			return false;
		
		return DownloadUtils.isInDownloads(getApplicationContext(), uri);
	}

	/**
	 * On each touch-down, a focused EditText that was touched outside its bounds loses focus and
	 * the soft keyboard is hidden. The event is then always passed on to the normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View currentFocus = getCurrentFocus();
			if (clearFocusIfTouchedOutside(currentFocus, event)) {
				hideKeyboard(currentFocus.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Returns true only when the focused view is an EditText, the touch lies outside its window
	 * rectangle, and the browser fragment exists with no action mode active. For an EditText at
	 * (100,200) that is 300 by 50, the box runs from x 100 to 400 and y 200 to 250, so a touch at
	 * (50,220) counts as outside. A touch exactly on an edge also counts as outside, because the
	 * comparisons are strict.
	 */
	private boolean clearFocusIfTouchedOutside(View view, MotionEvent event) {
		
		boolean touchedOutside = false;
		
		if (view != null && (view instanceof EditText)) {
			int[] viewRect = new int[2];
			view.getLocationInWindow(viewRect);
			int editTextLeft = viewRect[0];
			int editTextTop = viewRect[1];
			int editTextBottom = editTextTop + view.getHeight();
			int editTextRight = editTextLeft + view.getWidth();
			if (event.getX() > editTextLeft && event.getX() < editTextRight
					&& event.getY() > editTextTop && event.getY() < editTextBottom) {
				touchedOutside = false;
			} else if(browserFragment != null &&
					!browserFragment.isActionModeActive()) {
				touchedOutside = true;
			}
			// Making the view unfocusable as well as clearing focus keeps it from taking focus
			// again on its own.
			if (touchedOutside) {
				view.clearFocus();
				view.setFocusable(false);
			}
		}
		
		return touchedOutside;
	}
	
	/**
	 * Only result code 19 is acted on, and it closes this activity. The request code and any other
	 * result are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch(resultCode) {
		
		case 19:
			finish();
			
			break;
			
		}
	}
	
	/**
	 * Puts a single menu item back to its unselected colours and unchecks it. A section outside 0
	 * to 8, such as the initial -1, does nothing.
	 */
	private void resetSectionItem(int section) {
		
		int unselectedBgColor = getResources().getColor(R.color.slide_item_unselected_color);
		int unselectedTextColor = getResources().getColor(R.color.slide_txt_unselected_color);
		
		switch(section) {
		
		case allSectionIndex:
			allItemLayout.setBackgroundColor(unselectedBgColor);
			allItemCheckBox.setChecked(false);
			allItemTextView.setTextColor(unselectedTextColor);
			
			break;
			
		case 1:
			archiveItemLayout.setBackgroundColor(unselectedBgColor);
			archiveItemCheckBox.setChecked(false);
			archiveItemTextView.setTextColor(unselectedTextColor);
			
			break;
			
		case 2:
			programItemLayout.setBackgroundColor(unselectedBgColor);
			programItemCheckBox.setChecked(false);
			programItemTextView.setTextColor(unselectedTextColor);
			
			break;
			
		case 3:
			videoItemLayout.setBackgroundColor(unselectedBgColor);
			videoItemCheckBox.setChecked(false);
			videoItemTextView.setTextColor(unselectedTextColor);
			
			break;
			
		case 4:
			musicItemLayout.setBackgroundColor(unselectedBgColor);
			musicItemCheckBox.setChecked(false);
			musicItemTextView.setTextColor(unselectedTextColor);
			
			break;
			
		case 5:
			imageItemLayout.setBackgroundColor(unselectedBgColor);
			imageItemCheckBox.setChecked(false);
			imageItemTextView.setTextColor(unselectedTextColor);
			
			break;
			
		case 6:
			documentItemLayout.setBackgroundColor(unselectedBgColor);
			documentItemCheckBox.setChecked(false);
			documentItemTextView.setTextColor(unselectedTextColor);
			
			break;
			
		case 7:
			otherItemLayout.setBackgroundColor(unselectedBgColor);
			otherItemCheckBox.setChecked(false);
			otherItemTextView.setTextColor(unselectedTextColor);
			
			break;
			
		case 8:
			browserItemLayout.setBackgroundColor(unselectedBgColor);
			browserItemCheckBox.setChecked(false);
			browserItemTextView.setTextColor(unselectedTextColor);
			
			break;
		}
	}
	
	/**
	 * The color resources are looked up in each case.
	 */
	private void selectSectionItem(int section) {
		
		switch(section) {
		
		case allSectionIndex:
			allItemLayout.setBackgroundColor(getResources().getColor(R.color.slide_item_selected_color));
			allItemCheckBox.setChecked(true);
			allItemTextView.setTextColor(getResources().getColor(R.color.slide_txt_selected_color));	
			
			break;
			
		case 1:
			archiveItemLayout.setBackgroundColor(getResources().getColor(R.color.slide_item_selected_color));
			archiveItemCheckBox.setChecked(true);
			archiveItemTextView.setTextColor(getResources().getColor(R.color.slide_txt_selected_color));
			
			break;
			
		case 2:
			programItemLayout.setBackgroundColor(getResources().getColor(R.color.slide_item_selected_color));
			programItemCheckBox.setChecked(true);
			programItemTextView.setTextColor(getResources().getColor(R.color.slide_txt_selected_color));
			
			break;
			
		case 3:
			videoItemLayout.setBackgroundColor(getResources().getColor(R.color.slide_item_selected_color));
			videoItemCheckBox.setChecked(true);
			videoItemTextView.setTextColor(getResources().getColor(R.color.slide_txt_selected_color));
			
			break;
			
		case 4:
			musicItemLayout.setBackgroundColor(getResources().getColor(R.color.slide_item_selected_color));
			musicItemCheckBox.setChecked(true);
			musicItemTextView.setTextColor(getResources().getColor(R.color.slide_txt_selected_color));
			
			break;
			
		case 5:
			imageItemLayout.setBackgroundColor(getResources().getColor(R.color.slide_item_selected_color));
			imageItemCheckBox.setChecked(true);
			imageItemTextView.setTextColor(getResources().getColor(R.color.slide_txt_selected_color));
			
			break;
			
		case 6:
			documentItemLayout.setBackgroundColor(getResources().getColor(R.color.slide_item_selected_color));
			documentItemCheckBox.setChecked(true);
			documentItemTextView.setTextColor(getResources().getColor(R.color.slide_txt_selected_color));
			
			break;
			
		case 7:
			otherItemLayout.setBackgroundColor(getResources().getColor(R.color.slide_item_selected_color));
			otherItemCheckBox.setChecked(true);
			otherItemTextView.setTextColor(getResources().getColor(R.color.slide_txt_selected_color));
			
			break;
			
		case 8:
			browserItemLayout.setBackgroundColor(getResources().getColor(R.color.slide_item_selected_color));
			browserItemCheckBox.setChecked(true);
			browserItemTextView.setTextColor(getResources().getColor(R.color.slide_txt_selected_color));
			
			break;
		}
		
		// The old item is reset after the new one is highlighted, unless section equals
		// selectedSection, whose item was just highlighted again.
		if(selectedSection != section)
			resetSectionItem(selectedSection);
		
		selectedSection = section;
		
		if(slidingMenu != null &&
				slidingMenu.canSlide())
			slidingMenu.startAutoSlide();
	}
	
	/**
	 * The intro pager's coordinator layout and the sliding menu are shown alternately, never both
	 * at once.
	 */
	private void setCoordinatorVisible(boolean visible) {
		if(visible) {
			coordinatorLayout.setVisibility(View.VISIBLE);
			slidingMenu.setVisibility(View.GONE);
		} else {
			coordinatorLayout.setVisibility(View.GONE);
			slidingMenu.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * True for a SEND intent that carries EXTRA_TEXT or a VIEW intent that has a data URI.
	 * onResume uses this test to send the link to the browser section.
	 */
	private boolean isShareOrViewIntent(Intent intent) {
		return
				(Intent.ACTION_SEND.equals(intent.getAction()) && intent.getStringExtra(Intent.EXTRA_TEXT) != null) ||
				(Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getDataString() != null);
	}
	
	/**
	 * The title starts as the app name, and the case labels decide both the tracked event and the
	 * title.
	 */
	private void selectSection(int section) {
		
		String title = getString(R.string.app_name);
		
		switch(section) {
		
		case allSectionIndex:
			
			EventTracker.trackEvent("click", "TypeMenuAll");
			
			title = getString(R.string.app_name);
			
			break;
			
		// Cases 1 to 7 fall through to the shared title assignment, and each section guard lets
		// only the matching event be tracked. For section 3, execution enters at case 3, tracks
		// TypeMenuVideo, passes cases 4 to 7 without tracking, and sets the title from
		// sectionNameResIds[3].
		case 1:
			if(section == 1)
				EventTracker.trackEvent("click", "TypeMenuArchive");
			
		case 2:
			if(section == 2)
				EventTracker.trackEvent("click", "TypeMenuProgram");
			
		case 3:
			if(section == 3)
				EventTracker.trackEvent("click", "TypeMenuVideo");
			
		case 4:
			if(section == 4)
				EventTracker.trackEvent("click", "TypeMenuMusic");
			
		case 5:
			if(section == 5)
				EventTracker.trackEvent("click", "TypeMenuImage");
			
		case 6:
			if(section == 6)
				EventTracker.trackEvent("click", "TypeMenuDocument");
			
		case 7:
			if(section == 7)
				EventTracker.trackEvent("click", "TypeMenuOther");
			
			title = getString(sectionNameResIds[section]);
			
			break;
			
		// The browser section keeps the default title, which goes unused because the branch below
		// shows the browser fragment.
		case 8:
			if(section == 8)
				EventTracker.trackEvent("click", "TypeMenuBrowser");
			
			break;
		}
		
		// Sections 0 to 7 share the download fragment, and the section number becomes the storage
		// type filter of every list page. Each page in the adapter is cast to
		// DownloadListFragment, so the adapter must hold only that type.
		if(section != 8) {
			
			showDownloadFragment();
			
			if(downloadFragment != null) {
				final TextView typeTextView = downloadFragment.getTypeText();
				
				if(typeTextView != null)
					typeTextView.setText(title);
				
				DownloadPagerAdapter dpAdapter = downloadFragment.getPagerAdapter();
				
				if(dpAdapter != null) {
					ArrayList<Fragment> all = dpAdapter.getFragments();
					
					if(all != null &&
							all.size() > 0) {
						for(Fragment f:all)
							((DownloadListFragment)f).setStorageType(section);
					}
				}
			}
		} else
			showBrowserFragment();
		
		selectSectionItem(section);
	}
	
	/**
	 * commitAllowingStateLoss is used because this runs from onDestroy, which can follow
	 * onSaveInstanceState, and a plain commit after saved state throws IllegalStateException.
	 */
	private void removeFragments() {
		
		final FragmentTransaction ft = beginTransaction();
		
		ft.remove(downloadFragment);
		ft.remove(browserFragment);
		
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * fragmentManager is already set by beginTransaction when it is checked here. The fragment is
	 * added only when its tag is missing, so repeated calls just show it. The browser is hidden
	 * only when it has been added, and the handlers are rebound after the commit.
	 */
	private void showDownloadFragment() {
		
		final FragmentTransaction ft = beginTransaction();
		
		if(fragmentManager != null &&
				fragmentManager.findFragmentByTag(downloadsTag) == null)
			ft.add(R.id.download_content, downloadFragment, downloadsTag);
		
		ft.show(downloadFragment);
		
		if(slidingMenu != null &&
				downloadFragment != null) {
			// The sliding menu may scroll only while the all tab is selected, and it ignores edge
			// gestures while the downloads fragment is on screen.
			slidingMenu.setCanSroll(downloadFragment.isAllTabSelected());
			
			slidingMenu.setIgnoreEdge(true);
		}
		
		if(fragmentManager != null &&
				fragmentManager.findFragmentByTag(browserTag) != null)
			ft.hide(browserFragment);
		
		ft.commit();
		
		bindFragments();
	}
	
	/**
	 * Mirrors showDownloadFragment: the browser is added once by tag and shown, edge gestures are
	 * handled again, and the downloads fragment is hidden if it was added.
	 */
	private void showBrowserFragment() {
		
		final FragmentTransaction ft = beginTransaction();
		
		if(fragmentManager != null &&
				fragmentManager.findFragmentByTag(browserTag) == null)
			ft.add(R.id.download_content, browserFragment, browserTag);
		
		ft.show(browserFragment);
		
		if(slidingMenu != null &&
				downloadFragment != null)
			slidingMenu.setIgnoreEdge(false);
		
		if(fragmentManager != null &&
				fragmentManager.findFragmentByTag(downloadsTag) != null)
			ft.hide(downloadFragment);
		
		ft.commit();
		
		bindFragments();
	}
	
	/**
	 * Creates the support fragment manager lazily on first use, so every transaction goes through
	 * one cached manager.
	 */
	private FragmentTransaction beginTransaction() {
		
		if(fragmentManager == null)
			fragmentManager = getSupportFragmentManager();
		
		return fragmentManager.beginTransaction();
	}
	
	private void openQrcDownloadTask() {
		startActivity(new Intent(this, AddQrcDownloadTaskActivity.class));
	}
	
	private void initViewPager() {
		
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		IndicatorPagerAdapter indicatorPagerAdapter = new IndicatorPagerAdapter(this, pageCount);
		indicatorPagerAdapter.setHandler(messageHandler);
		viewPager.setAdapter(indicatorPagerAdapter);
		indicator = (CircleIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
	}
	
	/**
	 * Stores false under the need-show key, after which isNeedShow returns false and onCreate
	 * keeps the intro hidden. commit writes synchronously.
	 */
	private void markNeedShowShown() {
		
		final SharedPreferences pref = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		final SharedPreferences.Editor editor = pref.edit();
		
		editor.putBoolean(needShowKey, false);
		
		editor.commit();
	}
	
	/**
	 * Defaults to true, so on a first run with no stored value the intro coordinator is shown.
	 */
	private boolean isNeedShow() {
		
		final SharedPreferences pref = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		return pref.getBoolean(needShowKey, true);
	}
	
	private void initFragments() {
		downloadFragment = new DownloadContentFragment();
		browserFragment = new BrowserFragment();
	}
	
	private void startDownloadServices() {
		startService(new Intent(this, DownloadService.class));
		startService(new Intent(this, DownloadProtectService.class));
	}
	
	/**
	 * Offers a download prompt for a clipboard link only when the launch intent has no EXTRA_TEXT,
	 * the intro has already been dismissed, and the "from_notificaition" extra is not set. Only
	 * the first clip item is read, and spaces are removed before parsing. The dialog appears only
	 * for an http URI that is not already in downloads, not collected, and for which
	 * BrowserHistoryDb.shouldPrompt agrees.
	 */
	private void checkClipboard() {
		
		if(getIntent().getStringExtra(Intent.EXTRA_TEXT) == null &&
				!isNeedShow() &&
				!getIntent().getBooleanExtra("from_notificaition", false)) {
			
			final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			
			if(clipboard.hasPrimaryClip()) {
				
				final ClipData data = clipboard.getPrimaryClip();
				
				if(data != null) {
					final ClipData.Item item = data.getItemAt(0);
					
					if(item != null) {
						final CharSequence url = item.getText();
						
						if(url != null) {
							final Uri uri = Uri.parse(url.toString().replace(" ", ""));
							
							if(!isUriInDownloads(uri)) {
								if(DownloadUtils.isHttpUri(uri)) {
									if(!DownloadUtils.isUrlCollected(this, uri) &&
											BrowserHistoryDb.shouldPrompt(this, uri)) {
										clipperDialog = new ClipperDialog();
										// The dialog reports back through messageHandler, the same
										// handler the fragments use.
										clipperDialog.setHandler(messageHandler);
										clipperDialog.setUri(uri);
										clipperDialog.show(getSupportFragmentManager(), "clipper");
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Each of the nine menu rows sends its clicks to onClick, and its checkbox and label are
	 * looked up inside the row rather than the whole layout.
	 */
	private void initSectionViews() {
		
		slidingMenu = (DownloadSlidingMenu) findViewById(R.id.download_sliding_menu);
		
		allItemLayout = (RelativeLayout) findViewById(R.id.all_item);
		allItemLayout.setOnClickListener(this);
		allItemCheckBox = (CheckBox) allItemLayout.findViewById(R.id.all_item_cb);
		allItemTextView = (TextView) allItemLayout.findViewById(R.id.all_item_tv);
		
		archiveItemLayout = (RelativeLayout) findViewById(R.id.archive_item);
		archiveItemLayout.setOnClickListener(this);
		archiveItemCheckBox = (CheckBox) archiveItemLayout.findViewById(R.id.archive_item_cb);
		archiveItemTextView = (TextView) archiveItemLayout.findViewById(R.id.archive_item_tv);
		
		programItemLayout = (RelativeLayout) findViewById(R.id.program_item);
		programItemLayout.setOnClickListener(this);
		programItemCheckBox = (CheckBox) programItemLayout.findViewById(R.id.program_item_cb);
		programItemTextView = (TextView) programItemLayout.findViewById(R.id.program_item_tv);
		
		videoItemLayout = (RelativeLayout) findViewById(R.id.vedio_item);
		videoItemLayout.setOnClickListener(this);
		videoItemCheckBox = (CheckBox) videoItemLayout.findViewById(R.id.vedio_item_cb);
		videoItemTextView = (TextView) videoItemLayout.findViewById(R.id.vedio_item_tv);
		
		musicItemLayout = (RelativeLayout) findViewById(R.id.music_item);
		musicItemLayout.setOnClickListener(this);
		musicItemCheckBox = (CheckBox) musicItemLayout.findViewById(R.id.music_item_cb);
		musicItemTextView = (TextView) musicItemLayout.findViewById(R.id.music_item_tv);
		
		imageItemLayout = (RelativeLayout) findViewById(R.id.image_item);
		imageItemLayout.setOnClickListener(this);
		imageItemCheckBox = (CheckBox) imageItemLayout.findViewById(R.id.image_item_cb);
		imageItemTextView = (TextView) imageItemLayout.findViewById(R.id.image_item_tv);
		
		documentItemLayout = (RelativeLayout) findViewById(R.id.document_item);
		documentItemLayout.setOnClickListener(this);
		documentItemCheckBox = (CheckBox) documentItemLayout.findViewById(R.id.document_item_cb);
		documentItemTextView = (TextView) documentItemLayout.findViewById(R.id.document_item_tv);
		
		otherItemLayout = (RelativeLayout) findViewById(R.id.other_item);
		otherItemLayout.setOnClickListener(this);
		otherItemCheckBox = (CheckBox) otherItemLayout.findViewById(R.id.other_item_cb);
		otherItemTextView = (TextView) otherItemLayout.findViewById(R.id.other_item_tv);
		
		browserItemLayout = (RelativeLayout) findViewById(R.id.browser_item);
		browserItemLayout.setOnClickListener(this);
		browserItemCheckBox = (CheckBox) browserItemLayout.findViewById(R.id.browser_item_cb);
		browserItemTextView = (TextView) browserItemLayout.findViewById(R.id.browser_item_tv);
	}
	
	/**
	 * Called after every fragment switch and in onResume, so both fragments always point at the
	 * current handler. The activity's sliding menu and the browser's menu are linked to each other
	 * in both directions.
	 */
	private void bindFragments() {
		
		if(downloadFragment != null) {
			downloadFragment.setHandler(messageHandler);
			
			if(slidingMenu != null)
				downloadFragment.setSlidingMenu(slidingMenu);
		}
		
		if(browserFragment != null) {
			browserFragment.setGotoDownloadHandler(messageHandler);
			
			if(slidingMenu != null)
				slidingMenu.setBindedMenu(browserFragment.getSlidingMenu());
			
			if(slidingMenu != null)
				browserFragment.setBindedMenu(slidingMenu);
		}
	}
	
	/**
	 * Maps each menu row id to its section number, the same numbers used in selectSection.
	 */
	@Override
	public void onClick(View v) {
		// A click on the item that is already selected does nothing, so the section is not
		// selected and its lists not reloaded again.
		switch(v.getId()) {
		
		case R.id.all_item:
			
			if(selectedSection != allSectionIndex)
				selectSection(allSectionIndex);
			
			break;
			
		case R.id.archive_item:
			
			if(selectedSection != 1)
				selectSection(1);
			
			break;
			
		case R.id.program_item:
			
			if(selectedSection != 2)
				selectSection(2);
			
			break;
			
		case R.id.vedio_item:
			
			if(selectedSection != 3)
				selectSection(3);
			
			break;
			
		case R.id.music_item:
			
			if(selectedSection != 4)
				selectSection(4);
			
			break;
			
		case R.id.image_item:
			
			if(selectedSection != 5)
				selectSection(5);
			
			break;
			
		case R.id.document_item:
			
			if(selectedSection != 6)
				selectSection(6);
			
			break;
			
		case R.id.other_item:
			
			if(selectedSection != 7)
				selectSection(7);
			
			break;
			
		case R.id.browser_item:
			
			if(selectedSection != 8)
				selectSection(8);
			
			break;
		}
	}
	
	/**
	 * The views must be found before setCoordinatorVisible and the fragments created before the
	 * final selectSection, which adds the downloads fragment and highlights the all item.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.download_center_activity_layout);
		
		initViewPager();
		
		initSectionViews();
		
		setCoordinatorVisible(isNeedShow());
		
		initFragments();
		
		checkClipboard();
		
		downloadStatusObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				
				if(downloadFragment != null)
					downloadFragment.reloadAllFragments();
			}
		};
		
		startDownloadServices();
		
		// Watches status URIs under the download provider with descendants included, and any
		// change reloads every download list.
		getContentResolver().registerContentObserver(Uri.withAppendedPath(DownloadUri.uri, "status/#"), true, downloadStatusObserver);
		
		browserObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				
				if(browserFragment != null)
					browserFragment.refreshHistory();
			}
		};
		
		// One observer covers both browser providers and refreshes the browser history on a change
		// to either.
		getContentResolver().registerContentObserver(BrowserUri.uri, true, browserObserver);
		getContentResolver().registerContentObserver(BrowserHistoryUri.uri, true, browserObserver);
		
		selectSection(allSectionIndex);
	}
	
	/**
	 * Observers are unregistered before the fragments are removed, so a late change does not reach
	 * a fragment that is being torn down.
	 */
	@Override
	public void onDestroy() {
		
		if(downloadStatusObserver != null) {
			getContentResolver().unregisterContentObserver(downloadStatusObserver);
			
			downloadStatusObserver = null;
		}
		
		if(browserObserver != null) {
			getContentResolver().unregisterContentObserver(browserObserver);
			
			browserObserver = null;
		}
		
		removeFragments();
		
		super.onDestroy();
	}
	
	/**
	 * The back key closes the sliding menu first. In the browser section it then closes the
	 * browser menu, or lets the browser handle back, or else moves the task to the background. In
	 * the other sections it clears selection mode if that is active, or else moves the task to the
	 * background. Each of these branches returns before super, so the default back handling does
	 * not run for them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(slidingMenu != null &&
					slidingMenu.canSlide()) {
				slidingMenu.startAutoSlide();
			
				return false;
			}

			if(selectedSection == 8) {
				if(browserFragment != null &&
						browserFragment.isMenuOpen()) {
					browserFragment.toggleMenu();
			
					return false;
				} else if(browserFragment != null &&
						browserFragment.handleBackPressed()) {
					return false;
				} else {
					
					moveTaskToBack(false);
					
					return false;
				}
			} else if(selectedSection != 8 &&
					downloadFragment != null) {
				
				// getCurrentFragment must return a page whenever the downloads section is shown,
				// because it is used without a null check.
				DownloadListFragment ldf = downloadFragment.getCurrentFragment();
				
				if(ldf.isSelectionMode()) {
					ldf.clearSelection();
					
					return false;
				} else {
					moveTaskToBack(false);
					
					return false;
				}
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Created as a field initializer, so it is bound to the main thread's looper and exists before
	 * onCreate hands it to views and fragments. Each message code runs one action, and unknown
	 * codes are ignored.
	 */
	private Handler messageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what) {
			
			case 2:
				
				openAddTaskWithUri(msg.obj);
				
				break;
				
			case 3:
				
				openQrcDownloadTask();
				
				break;
				
			case 4:
				
				if(downloadFragment != null)
					downloadFragment.clearCurrentSelection();
				
				break;
				
			case 5:
				
				if(downloadFragment != null)
					downloadFragment.updateSpeedInfo();
				
				break;
				
			case 6:
				
				if(downloadFragment != null)
					downloadFragment.startSelection();
				
				break;
				
			// arg1 of 1 locks the sliding menu and disables the download buttons. arg1 of 2
			// enables the buttons and allows scrolling again only when the all tab is selected.
			// Any other value changes nothing.
			case 7:
				
				int status = msg.arg1;
				
				if(slidingMenu != null) {
					if(status == 1) {
						slidingMenu.setCanSroll(false);
						
						if(downloadFragment != null &&
								downloadFragment.isButtonClickable())
							downloadFragment.setButtonClickable(false);
					} else if(status == 2 &&
							downloadFragment != null) {
						
						if(downloadFragment.isAllTabSelected())
							slidingMenu.setCanSroll(true);
						
						downloadFragment.setButtonClickable(true);
					}
				}
				
				break;
				
			case 8:
				final PersistDownloadDialog pdlg = new PersistDownloadDialog();
				pdlg.show(getSupportFragmentManager(), "persist download");
				
				break;
				
			case 9:
				selectSection(8);
				
				break;
				
			// Hides the intro for good by storing the flag before showing the menu.
			case 10:
				
				markNeedShowShown();
				setCoordinatorVisible(false);
				
				break;
				
			case 11:
				selectSection(allSectionIndex);
				
				break;
			}
		}
	};

	/**
	 * The stored intent is replaced so that onResume, which runs after this, reads the new share
	 * or view request.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		setIntent(intent);
	}

	/**
	 * The lists are reloaded and the handlers rebound on every resume, not only after onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		EventTracker.trackPage("DownloadCenterActivity");
		
		if(downloadFragment != null)
			downloadFragment.reloadAllFragments();
		
		bindFragments();
		
		if(getIntent() != null &&
				isShareOrViewIntent(getIntent())) {
			selectSection(8);
			
			if(browserFragment != null) {
				if(Intent.ACTION_SEND.equals(getIntent().getAction()))
					browserFragment.openUrl(getIntent().getStringExtra(Intent.EXTRA_TEXT));
				else if(Intent.ACTION_VIEW.equals(getIntent().getAction()))
					browserFragment.openUrl(getIntent().getDataString());
					
				// The intent is cleared only after the browser has opened the link, so a later
				// resume does not open it again.
				setIntent(null);
			}
			
			// Any clipboard prompt created in onCreate is closed when an incoming link is being
			// opened.
			if(clipperDialog != null)
				clipperDialog.dismiss();
		}
	}
	
	/**
	 * The bundle is returned without any entry stored under the "Android:support:fragments" key.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		if(outState != null)
			outState.remove("Android:support:fragments");
	}
}

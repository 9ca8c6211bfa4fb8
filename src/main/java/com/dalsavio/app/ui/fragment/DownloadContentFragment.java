/*
 * Hosts the top bar and a three-page ViewPager of task lists, with tab labels that each show a row
 * count. Each onCreateView inflates the layout, wires the views, creates new list fragments, hands
 * each one its tab TextView and selects tab 0. currentTab is the shared state: tab taps,
 * selectTab, page callbacks and getCurrentFragment all read or write it. animateTabs decides
 * whether swipe offsets may restyle the labels. Action buttons open dialogs or send messages to
 * the handler from setHandler, which is also forwarded to the list fragments, and the sliding menu
 * from setSlidingMenu can scroll only while page 0 is shown.
 */
package com.dalsavio.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsavio.app.R;
import com.dalsavio.da.data.adapter.DownloadPagerAdapter;
import com.dalsavio.app.data.download.DownloadSpeedText;
import com.dalsavio.da.data.stats.EventTracker;
import com.dalsavio.da.ui.activity.AddQrcDownloadTaskActivity;
import com.dalsavio.da.ui.view.DownloadSlideButton;
import com.dalsavio.da.ui.view.DownloadSlidingMenu;
import com.dalsavio.app.ui.view.dialog.AddTaskDialog;
import com.dalsavio.app.ui.view.dialog.MoreOperationDialog;
import com.dalsavio.da.util.DownloadUtils;

import java.util.ArrayList;

/**
 * The content fragment shown together with the sliding menu.
 */
public class DownloadContentFragment extends Fragment
        implements OnClickListener {

    private RelativeLayout rootView;

    private DownloadSlideButton typeButton;

    private TextView allTab;

    private TextView downloadingTab;

    private TextView downloadedTab;

    private ViewPager viewPager;

    private DownloadPagerAdapter pagerAdapter;

    private AllFragment allFragment;

    private DownloadingFragment downloadingFragment;

    private DownloadedFragment downloadedFragment;

    private Handler handler;

    private DownloadSlidingMenu slidingMenu;

    private TextView typeText;

    private TextView speedText;

    private TextView unitText;

    /**
     * The three tab indices must match the order in which setupPager adds the fragments to the
     * pager.
     */
    private final int tabAll = 0;

    private final int tabDownloading = 1;

    private final int tabDownloaded = 2;

    /**
     * Index of the tab shown, used to tell a swipe from a tab tap and to find the fragment that
     * selection calls act on.
     */
    private int currentTab = tabAll;

    private RelativeLayout moreButton;

    private RelativeLayout addButton;

    private RelativeLayout browserButton;

    /**
     * False after a tab tap so offset-driven restyling does not override it. Set true again when
     * the pager reports any state but 2, settling: idle, or a drag by the user.
     */
    private boolean animateTabs = true;

    private void initViews() {
        typeButton = (DownloadSlideButton) rootView
                .findViewById(R.id.type_ab_btn);
        typeButton.setOnClickListener(this);
        if (slidingMenu != null) {
            slidingMenu.addListener(typeButton);
        }

        browserButton = (RelativeLayout) rootView.findViewById(R.id.browser_ab_btn);
        browserButton.setOnClickListener(this);
        addButton = (RelativeLayout) rootView.findViewById(R.id.add_ab_btn);
        addButton.setOnClickListener(this);
        moreButton = (RelativeLayout) rootView.findViewById(R.id.more_ab_btn);
        moreButton.setOnClickListener(this);

        typeText = (TextView) rootView.findViewById(R.id.type_ab_tv);
        speedText = (TextView) rootView.findViewById(R.id.download_total_speed_tv);
        unitText = (TextView) rootView.findViewById(R.id.download_unit_tv);
        updateSpeedInfo();

        viewPager = (ViewPager) rootView.findViewById(R.id.download_viewPager);
        // A limit of 2 with three pages keeps every page alive whichever page is shown.
        viewPager.setOffscreenPageLimit(2);
        allTab = (TextView) rootView.findViewById(R.id.all_tv);
        allTab.setOnClickListener(this);
        downloadingTab = (TextView) rootView.findViewById(R.id.downloading_tv);
        downloadingTab.setOnClickListener(this);
        downloadedTab = (TextView) rootView.findViewById(R.id.downloaded_tv);
        downloadedTab.setOnClickListener(this);

        viewPager.addOnPageChangeListener(pageListener);
    }

    /**
     * Each list fragment writes its row count into the TextView it is given here. A fragment or
     * tab that is null is skipped, and its count then stays unshown.
     */
    private void bindTabViews() {
        if (allFragment != null && allTab != null) {
            allFragment.setCountText(allTab);
        }
        if (downloadingFragment != null && downloadingTab != null) {
            downloadingFragment.setCountText(downloadingTab);
        }
        if (downloadedFragment != null && downloadedTab != null) {
            downloadedFragment.setCountText(downloadedTab);
        }
    }

    /**
     * New instances are created every time the view is built. They receive the handler stored so
     * far and any later setHandler call.
     */
    private void createFragments() {
        allFragment = new AllFragment();
        downloadingFragment = new DownloadingFragment();
        downloadedFragment = new DownloadedFragment();
        setHandler(handler);
    }

    /**
     * On a rebuild currentTab may still hold an old index. In that case selectTab's
     * clearCurrentSelection reaches a new fragment that has no list yet, so the call does nothing.
     */
    private void setupPager() {
        createFragments();

        ArrayList<Fragment> items = new ArrayList<Fragment>();
        items.add(allFragment);
        items.add(downloadingFragment);
        items.add(downloadedFragment);
        pagerAdapter = new DownloadPagerAdapter(getChildFragmentManager(), items);
        viewPager.setAdapter(pagerAdapter);
        selectTab(tabAll);
    }

    /**
     * Listens to the pager for both swipes and programmatic moves. The first callback needs
     * slidingMenu to be set, because it calls it with no null check.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (position > 0) {
                slidingMenu.setCanSroll(false);
            } else {
                slidingMenu.setCanSroll(true);
            }
            // update tab selection, unless selectTab moved the pager itself
            if (position != currentTab)
                selectTab(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
            // While the pager moves, labels are restyled from the offset.
            updateTabsByOffset(position, positionOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // idle or dragging scroll state
            if (state != ViewPager.SCROLL_STATE_SETTLING) {
                // Re-enables offset styling once a tap-driven page change has settled, or when the
                // user drags, also after a tap on the tab already shown, which moves nothing.
                animateTabs = true;
            }
        }
    };

    /**
     * position is the left page of the pair being crossed, and positionOffset runs from 0 to 1
     * toward the next page. Between 0.3 and 0.7 nothing changes, so labels keep their last style.
     * For example, a drag from All to Downloading at offset 0.75 gives Downloading 16sp and the
     * selected color, and All 14sp. Position 2 has no next page, so it matches no branch. Only the
     * two labels of the pair change.
     */
    private void updateTabsByOffset(int position, float positionOffset) {
        if (animateTabs) {
            if (position == 0) {
                if (positionOffset <= 0.3) {
                    allTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    allTab.setTextColor(getResources().getColor(
                            R.color.selected_tab_txt_color));
                    downloadingTab
                            .setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    downloadingTab.setTextColor(getResources().getColor(
                            R.color.unselected_tab_txt_color));
                } else if (positionOffset >= 0.7) {
                    allTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    allTab.setTextColor(getResources().getColor(
                            R.color.unselected_tab_txt_color));
                    downloadingTab
                            .setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    downloadingTab.setTextColor(getResources().getColor(
                            R.color.selected_tab_txt_color));
                }
            } else if (position == 1) {
                if (positionOffset <= 0.3) {
                    downloadingTab
                            .setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    downloadingTab.setTextColor(getResources().getColor(
                            R.color.selected_tab_txt_color));
                    downloadedTab.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            14);
                    downloadedTab.setTextColor(getResources().getColor(
                            R.color.unselected_tab_txt_color));
                } else if (positionOffset >= 0.7) {
                    downloadingTab
                            .setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    downloadingTab.setTextColor(getResources().getColor(
                            R.color.unselected_tab_txt_color));
                    downloadedTab.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            16);
                    downloadedTab.setTextColor(getResources().getColor(
                            R.color.selected_tab_txt_color));
                }
            }
        }
    }

    /**
     * Every call here passes exactly one true flag. animateTabs is cleared first so the scroll
     * callbacks fired by setCurrentItem do not restyle labels during the move. For example, a jump
     * from All to Downloaded passes through page 1 offsets and would otherwise highlight
     * Downloading on the way.
     */
    private void selectTabs(boolean all, boolean downloading,
            boolean downloaded) {
        animateTabs = false;
        if (all) {
            allTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            allTab.setTextColor(getResources().getColor(
                    R.color.selected_tab_txt_color));
            selectTab(tabAll);
        } else {
            allTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            allTab.setTextColor(getResources().getColor(
                    R.color.unselected_tab_txt_color));
        }
        if (downloading) {
            downloadingTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            downloadingTab.setTextColor(getResources().getColor(
                    R.color.selected_tab_txt_color));
            selectTab(tabDownloading);
        } else {
            downloadingTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            downloadingTab.setTextColor(getResources().getColor(
                    R.color.unselected_tab_txt_color));
        }
        if (downloaded) {
            downloadedTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            downloadedTab.setTextColor(getResources().getColor(
                    R.color.selected_tab_txt_color));
            selectTab(tabDownloaded);
        } else {
            downloadedTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            downloadedTab.setTextColor(getResources().getColor(
                    R.color.unselected_tab_txt_color));
        }
    }

    private void openQrcTask() {
        Intent intent = new Intent(getContext(), AddQrcDownloadTaskActivity.class);
        startActivity(intent);
    }

    /**
     * clearCurrentSelection reads currentTab, so it must run before currentTab is reassigned; this
     * clears the tab being left. currentTab is set before the pager moves, so the page-selected
     * callback that the move fires does not select the tab again.
     */
    private void selectTab(int position) {
        // reset current selection
        clearCurrentSelection();

        currentTab = position;
        // change current tab;
        if (viewPager != null) {
            viewPager.setCurrentItem(position);
        }

        switch (currentTab) {
            case tabAll:
                EventTracker.trackPage("AllFragment");
                break;
            case tabDownloading:
                EventTracker.trackPage("DownloadingFragment");
                break;
            case tabDownloaded:
                EventTracker.trackPage("DownloadedFragment");
                break;
            default: 
                break;
        }
    }

    /**
     * Does nothing until setSlidingMenu has run.
     */
    public void toggleMenu() {
        if (slidingMenu != null) {
            slidingMenu.startAutoSlide();
        }
    }

    /**
     * Acts on the fragment for currentTab, so callers that switch tabs must call it before
     * currentTab changes.
     */
    public void clearCurrentSelection() {
        DownloadListFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.clearSelection();
        }
    }

    /**
     * Returns null for any currentTab outside 0 to 2, because the switch has no default.
     */
    public DownloadListFragment getCurrentFragment() {
        DownloadListFragment fragment = null;
        switch (currentTab) {
            case tabAll:
                fragment = allFragment;
                break;
            case tabDownloading:
                fragment = downloadingFragment;
                break;
            case tabDownloaded:
                fragment = downloadedFragment;
                break;
        }
        return fragment;
    }

    /**
     * enterSelectionMode acts only when the current list has rows.
     */
    public void startSelection() {
        DownloadListFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.enterSelectionMode();
        }
    }

    public boolean isAllTabSelected() {
        return currentTab == tabAll;
    }

    /**
     * The cast holds because setupPager adds only DownloadListFragment subclasses. Each reload
     * queries again with that fragment's current storage index.
     */
    public void reloadAllFragments() {
        if (pagerAdapter != null) {
            ArrayList<Fragment> fragments = pagerAdapter.getFragments();
            if (fragments != null && fragments.size() > 0) {
                for (Fragment fragment : fragments) {
                    ((DownloadListFragment) fragment).reloadData();
                }
            }
        }
    }

    /**
     * Goes through onClick, so it takes the same selectTabs path as a tap, including the
     * animateTabs reset.
     */
    public void clickAllTab() {
        if (allTab != null) {
            onClick(allTab);
        }
    }

    /**
     * The order matters: setupPager needs the pager and tab views from initViews, and bindTabViews
     * needs the fragments created by setupPager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        rootView = (RelativeLayout) inflater.inflate(
                R.layout.content_layout, container, false);

        initViews();
        setupPager();
        bindTabViews();

        return rootView;
    }

    /**
     * Runs from initViews before the pager exists. It does nothing when getActivity() returns null or when
     * the speed views are not yet created.
     */
    public void updateSpeedInfo() {
        if (getActivity() != null) {
            DownloadSpeedText speedText = DownloadUtils.getTotalSpeedText(getActivity());
            if (speedText != null) {
                if (this.speedText != null)
                    this.speedText.setText(speedText.getSpeedText());
                if (unitText != null)
                    unitText.setText(speedText.getUnitText());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Forwards to fragments that already exist. Fragments created later by onCreateView receive
     * it from createFragments.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;

        if (allFragment != null) {
            allFragment.setHandler(this.handler);
        }
        if (downloadingFragment != null) {
            downloadingFragment.setHandler(this.handler);
        }
        if (downloadedFragment != null) {
            downloadedFragment.setHandler(this.handler);
        }
    }

    /**
     * menu must not be null. Before onCreateView, typeButton is still null when it is passed to
     * addListener; initViews registers the real button once the menu is set.
     */
    public void setSlidingMenu(DownloadSlidingMenu menu) {
        slidingMenu = menu;
        slidingMenu.addListener(typeButton);
    }

    public void setButtonClickable(boolean clickable) {
        if (typeButton != null) {
            typeButton.setClickable(clickable);
        }
    }

    /**
     * Returns false while the view is not built.
     */
    public boolean isButtonClickable() {
        return typeButton != null && typeButton.isClickable();
    }

    public TextView getTypeText() {
        return typeText;
    }

    public DownloadPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * The handler passed to the dialogs, and used for message 9, is the one from setHandler and
     * may be null. Tab taps go through selectTabs, which styles the labels and moves the pager.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.browser_ab_btn:
                EventTracker.trackEvent("click", "BrowserMenu");
                if (handler != null) {
                    // open browser
                    handler.obtainMessage(9)
                            .sendToTarget();
                }
                break;
            case R.id.qrc_btn:
                openQrcTask();
                break;
            case R.id.type_ab_btn:
                toggleMenu();
                break;
            case R.id.more_ab_btn:
                EventTracker.trackEvent("click", "MoreMenu");
                MoreOperationDialog operationDialog = new MoreOperationDialog();
                operationDialog.setHandler(handler);
                operationDialog.show(getFragmentManager(), "more operation");
                break;
            case R.id.add_ab_btn:
                EventTracker.trackEvent("click", "AddMenu");
                AddTaskDialog dialog = new AddTaskDialog();
                dialog.setHandler(handler);
                dialog.show(getFragmentManager(), "add new download task");
                break;
            case R.id.all_tv:
                selectTabs(true, false, false);
                break;
            case R.id.downloading_tv:
                selectTabs(false, true, false);
                break;
            case R.id.downloaded_tv:
                selectTabs(false, false, true);
                break;
        }
    }
}

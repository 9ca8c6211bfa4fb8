/*
 * A task list whose onCreate sets dataType to 1 before the view is built. The base class passes
 * that value to DownloadUtils.queryJoinedTasks. initTitle picks the label format for the count,
 * and each resume logs a page view.
 */
package com.dalsavio.app.ui.fragment;

import android.os.Bundle;

import com.dalsavio.app.R;
import com.dalsavio.da.data.stats.EventTracker;

/**
 * Fragment to show all download tasks.
 */
public class AllFragment extends DownloadListFragment {
    @Override
    protected void initTitle() {
        titleRes = R.string.all_tab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // all tasks
        dataType = 1;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        EventTracker.trackPage("AllFragment");
    }
}

/*
 * A task list whose onCreate sets dataType to 3 before the view exists. The base class passes that
 * value to DownloadUtils.queryJoinedTasks. initTitle picks the tab label format, and each resume
 * logs a page view.
 */
package com.dalsavio.app.ui.fragment;

import android.os.Bundle;

import com.dalsavio.app.R;
import com.dalsavio.da.data.stats.EventTracker;

/**
 * Fragment to show download tasks list which tasks are finished.
 */
public class DownloadedFragment extends DownloadListFragment {
    @Override
    protected void initTitle() {
        titleRes = R.string.downloaded_tab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finished tasks
        dataType = 3;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        EventTracker.trackPage("DownloadedFragment");
    }
}

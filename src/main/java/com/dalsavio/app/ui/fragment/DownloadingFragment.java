package com.dalsavio.app.ui.fragment;

import android.os.Bundle;

import com.dalsavio.app.R;
import com.dalsavio.da.data.stats.EventTracker;

/**
 * Fragment to show download tasks which are still in progress.
 */
public class DownloadingFragment extends DownloadListFragment {
    @Override
    protected void initTitle() {
        titleRes = R.string.downloading_tab;
    }

    /**
     * The value 2 makes this list query tasks in progress; the all and downloaded tabs use 1 and
     * 3.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tasks in progress
        dataType = 2;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        EventTracker.trackPage("DownloadingFragment");
    }
}

/*
 * Shows the internal storage and, when present, the external storage as rows with capacity bars
 * and checkboxes. It passes the chosen volume root to the hosting DownloadPathSelectActivity.
 * onCreateView finds the views for both rows before updateCapacity fills them in. A tap works in
 * two steps: a tap on an unchecked row checks it and unchecks the other, and a tap on the row
 * already checked opens that volume with storage type 0 for internal or 1 for external.
 */
package com.dalsavio.app.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.dalsavio.app.R;
import com.dalsavio.da.data.stats.EventTracker;
import com.dalsavio.da.ui.activity.DownloadPathSelectActivity;
import com.dalsavio.da.ui.view.CapacityProgress;
import com.dalsavio.da.util.DownloadUtils;

import java.util.ArrayList;

/**
 * Fragment to show root path list to select.
 */
public class RootPathSelectFragment extends Fragment
        implements OnClickListener {

    private RelativeLayout internalButton;

    private RelativeLayout externalButton;

    private CapacityProgress internalProgress;

    private CapacityProgress externalProgress;

    private CheckBox internalCheck;

    private CheckBox externalCheck;

    private View rootView;

    private Handler handler;

    /**
     * Fewer than two paths means that no external volume is shown, and its row is hidden. A null
     * list falls into the else branch, so both rows are filled in.
     */
    private void updateCapacity() {
        final ArrayList<String> paths = DownloadUtils
                .refreshStoragePaths(getActivity());
        if (paths != null && paths.size() < 2) {
            internalProgress.setCapacity(
                    DownloadUtils.getUsedInternalSpace(getActivity()),
                    DownloadUtils.getAvailableInternalSpace(getActivity()));
            externalButton.setVisibility(View.GONE);
        } else {
            internalProgress.setCapacity(
                    DownloadUtils.getUsedInternalSpace(getActivity()),
                    DownloadUtils.getAvailableInternalSpace(getActivity()));
            externalProgress.setCapacity(
                    DownloadUtils.getUsedExternalSpace(getActivity()),
                    DownloadUtils.getAvailableExternalSpace(getActivity()));
        }
    }

    private void initInternal(View parentView) {
        internalButton = (RelativeLayout) parentView
                .findViewById(R.id.internal_sdcard_rl);
        internalButton.setOnClickListener(this);
        internalProgress = (CapacityProgress) parentView
                .findViewById(R.id.internal_cp);
        internalCheck = (CheckBox) parentView.findViewById(R.id.internal_cb);
    }

    /**
     * The object returned by getActivity() must be a DownloadPathSelectActivity, or this cast throws.
     */
    private void selectPath(String path, int storage) {
        ((DownloadPathSelectActivity) getActivity()).switchToPathPage(path,
                storage);
    }

    private void initExternal(View parentView) {
        externalButton = (RelativeLayout) parentView
                .findViewById(R.id.external_sdcard_rl);
        externalButton.setOnClickListener(this);
        externalCheck = (CheckBox) parentView.findViewById(R.id.external_cb);
        externalProgress = (CapacityProgress) parentView
                .findViewById(R.id.external_cp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.root_path_select_layout,
                container, false);

        // Both init calls must come first, because updateCapacity uses the progress views and
        // externalButton.
        initInternal(rootView);
        initExternal(rootView);

        updateCapacity();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Set handler to handle UI operation events.
     * 
     * @param handler
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View v) {
        // For example, the first tap on the external row only checks it and clears the internal
        // box. A second tap on the same row then calls selectPath with the secondary storage path
        // and storage type 1.
        switch (v.getId()) {
            case R.id.internal_sdcard_rl:
                if (internalCheck != null) {
                    if (!internalCheck.isChecked()) {
                        internalCheck.setChecked(true);
                        if (externalCheck != null) {
                            externalCheck.setChecked(false);
                        }
                    } else
                        selectPath(DownloadUtils.getPrimaryStoragePath(),
                                0);
                }
                break;
            case R.id.external_sdcard_rl:
                if (externalCheck != null) {
                    if (!externalCheck.isChecked()) {
                        externalCheck.setChecked(true);
                        if (internalCheck != null) {
                            internalCheck.setChecked(false);
                        }
                    } else
                        selectPath(DownloadUtils.getSecondaryStoragePath(),
                                1);
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        EventTracker.trackPage("RootPathSelectFragment");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

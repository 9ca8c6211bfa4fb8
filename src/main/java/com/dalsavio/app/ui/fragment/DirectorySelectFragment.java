/*
 * Lets the user browse the folders of a chosen storage volume and confirm one as the download
 * folder. setPath stores the path and storage type, then refreshes the tip text and the
 * DirectoryAdapter. The adapter reports a tapped folder through updateHandler, which calls setPath
 * again, so moving down goes through that handler while navigateUp moves to the parent. Confirming
 * adds a "downloadbooster" subfolder, creates it, records the path through the content provider
 * when it differs from the latest record, and then sends message 1 to the handler given by
 * setHandler. setPath may run before onCreateView; the null checks on tipView and adapter allow
 * that.
 */
package com.dalsavio.app.ui.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsavio.app.R;
import com.dalsavio.da.data.adapter.DirectoryAdapter;
import com.dalsavio.da.data.provider.PathUri;
import com.dalsavio.da.data.stats.EventTracker;
import com.dalsavio.da.util.DownloadUtils;

import java.io.File;

/**
 * Fragment to select directory to store download files.
 */
public class DirectorySelectFragment extends Fragment implements OnClickListener {
    private String path;

    private int storageType;

    private View rootView;

    private DirectoryAdapter adapter;

    private TextView tipView;

    private ListView listView;

    private TextView selectButton;

    private Handler handler;

    /**
     * Given to the adapter in initViews. Each message carries the new folder path in obj, and
     * storageType stays unchanged. Built with no Looper, so it is bound to the thread that creates
     * the fragment.
     */
    private Handler updateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String path = (String) msg.obj;
            // notify reload
            setPath(path, storageType);
        }

    };

    /**
     * Initialize UI.
     * 
     * @param view
     *            rootView
     */
    private void initViews(View view) {
        tipView = (TextView) view.findViewById(R.id.directory_tip_tv);
        listView = (ListView) view.findViewById(R.id.directory_list);
        // Built with the path stored so far, which is still null if setPath has not run yet.
        adapter = new DirectoryAdapter(getActivity(), path);
        adapter.setClickHandler(updateHandler);
        listView.setAdapter(adapter);
        selectButton = (TextView) view.findViewById(R.id.directory_btn);
        selectButton.setOnClickListener(this);
    }

    /**
     * The path field itself is extended, so confirming twice does not append the folder twice. For
     * example, "/storage/x" becomes "/storage/x/downloadbooster". sendRefresh runs even when no
     * path is set, in which case nothing is created or saved.
     */
    private void confirmPath() {
        if (path != null) {
            if (!path.endsWith(File.separator + "downloadbooster")) {
                path += File.separator + "downloadbooster";
            }

            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }

            // Store download record
            savePath(path);
        }

        sendRefresh();
    }

    /**
     * Column 1 of the latest download record is read as the last stored path. A new record is
     * inserted when that path differs, or when there is no cursor or no row. A row whose stored
     * path is null leads to no insert.
     */
    private void savePath(String path) {
        Cursor cursor = DownloadUtils.queryNearestDownload(getActivity());
        if (cursor != null && cursor.moveToFirst()) {
            String oldPath = cursor.getString(1);
            // Insert new location record info only if directory path is
            // changed
            if (oldPath != null && !oldPath.equals(path)) {
                insertPathRecord(path);
            }
        } else {
            insertPathRecord(path);
        }

        // The cursor is closed on both branches, whether or not a record was inserted.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    private void sendRefresh() {
        if (handler != null) {
            // path confirmed
            handler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * The record holds the path and the time in milliseconds, and is inserted under PathUri.uri
     * with "all" appended. An SQLException is only printed, so confirmation still continues and
     * the refresh is still sent.
     */
    private void insertPathRecord(String path) {
        ContentValues values = new ContentValues(2);
        values.put("path", path);
        values.put("date", System.currentTimeMillis());
        try {
            getActivity().getContentResolver().insert(
                    Uri.withAppendedPath(PathUri.uri,
                            "all"), values);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.directory_select_layout, container,
                false);
        initViews(rootView);
        return rootView;
    }

    /**
     * path must not be null here, because new File(null) throws. Below the storage root the
     * fragment moves to the parent folder, for example "/a/b/c" to "/a/b". At the root it sends
     * message 1, the same message that a confirm sends.
     */
    public void navigateUp() {
        if (!DownloadUtils.isStoragePath(getActivity(), path, storageType)) {
            File parent = new File(path).getParentFile();
            path = parent.getAbsolutePath();
            setPath(path, storageType);
        } else
            sendRefresh();
    }

    /**
     * True at the storage root of the chosen volume, where back closes the page, or when no path
     * is set yet.
     */
    public boolean isAtRoot() {
        return path == null || DownloadUtils.isStoragePath(getActivity(), path, storageType);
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

    /**
     * Set the current directory path and storage type.
     * 
     * @param path
     * @param storageType
     */
    public void setPath(String path, int storageType) {
        // The null checks let this run before onCreateView; initViews then builds the adapter from
        // the stored path.
        this.path = path;
        this.storageType = storageType;
        if (tipView != null) {
            tipView.setText(DownloadUtils.getStorageDisplayName(
                    getActivity(), path, storageType));
        }

        if (adapter != null) {
            adapter.setPath(this.path);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.directory_btn:
                confirmPath();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        EventTracker.trackPage("DirectorySelectFragment");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Base class for the task lists. A subclass sets dataType in onCreate and titleRes in initTitle.
 * This class queries DownloadUtils.queryJoinedTasks with dataType and storageIndex, shows either
 * the list or an empty layout, and writes the row count into the tab label set by setCountText. A
 * long press puts the DownloadCursorAdapter into edit mode; taps then toggle rows and enable the
 * delete button only while rows are selected, and a tap on delete passes the selection to a
 * DeleteTaskDialog. setStorageType and reloadData query again and swap the cursor, and
 * onDestroyView releases it.
 */
package com.dalsavio.app.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsavio.app.R;
import com.dalsavio.da.data.adapter.DownloadCursorAdapter;
import com.dalsavio.da.data.stats.EventTracker;
import com.dalsavio.app.ui.view.dialog.AddTaskDialog;
import com.dalsavio.app.ui.view.dialog.DeleteTaskDialog;
import com.dalsavio.da.util.DownloadUtils;

/**
 * Base fragment to show download tasks list data.
 */
public abstract class DownloadListFragment extends Fragment {
    protected RelativeLayout rootView;

    protected int titleRes;

    protected int dataType;

    protected TextView countText;

    protected DownloadCursorAdapter adapter;

    protected Cursor cursor;

    private ListView listView;

    private RelativeLayout emptyLayout;
    
    protected RelativeLayout createTaskButton;

    /**
     * Defaults to 0 until setStorageType runs, and the first query in initList uses the value
     * stored by then.
     */
    protected int storageIndex = 0;

    private Handler handler;

    private TextView deleteButton;

    private void initList() {
        listView = (ListView) rootView.findViewById(R.id.all_download_lv);

        // queryCursor sets the visibility of emptyLayout and listView, so both must be found
        // first. initViews runs initEmptyView before this method for that reason.
        cursor = queryCursor();
        adapter = new DownloadCursorAdapter(getActivity(), cursor, true);
        // The adapter gets the handler held at this moment; a later setHandler does not reach it,
        // while the dialogs read the field at tap time.
        adapter.setListener(handler);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Outside edit mode a tap does nothing here.
                if (adapter.isEditMode()) {
                    adapter.toggleSelection(position);

                    // A positive result from buildSelection enables delete, and zero disables it.
                    // For example, toggling off the only selected row disables the button.
                    if (adapter != null && adapter.buildSelection() > 0) {
                        if (deleteButton != null) {
                            deleteButton.setEnabled(true);
                            deleteButton.setClickable(true);
                        }
                    } else {
                        if (deleteButton != null) {
                            deleteButton.setEnabled(false);
                            deleteButton.setClickable(false);
                        }
                    }
                } 
            }

        });
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Enters edit mode and shows the delete button without changing its enabled state.
                // Returning false leaves the long press unconsumed.
                if (!adapter.isEditMode()) {
                    adapter.setEditMode(true);
                } 

                if (deleteButton != null) {
                    deleteButton.setVisibility(View.VISIBLE);
                }
                return false;
            }

        });

        deleteButton = (TextView) rootView
                .findViewById(R.id.download_del_btn);
        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog receives the ids and the "_id IN (...)" clause of the selected rows,
                // read at the moment of the tap.
                if (adapter != null) {
                    DeleteTaskDialog taskDialog = new DeleteTaskDialog();
                    taskDialog.setHandler(handler);
                    taskDialog.setTaskIds(adapter.getSelectedIds());
                    taskDialog.setSelectionClause(adapter.getSelectionClause());
                    taskDialog.show(getFragmentManager(), "Delete");
                }
            }

        });
    }

    private void initViews() {
        initEmptyView();
        initList();
    }

    protected abstract void initTitle();

    /**
     * The count is 0 for a null or empty cursor, so the tab label is formatted with titleRes and 0
     * and the empty layout is shown.
     */
    private Cursor queryCursor() {
        Cursor cursor = DownloadUtils.queryJoinedTasks(getActivity().getApplicationContext(), dataType, storageIndex);

        int count = 0;
        if (cursor == null || cursor.getCount() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            count = cursor.getCount();
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        if (countText != null) {
            countText.setText(getString(titleRes, count));
        }

        return cursor;
    }
    
    /**
     * Reads the adapter from the list rather than the field, and does nothing before the view
     * exists. The delete button is hidden, but its enabled state is left as it was.
     */
    public void clearSelection() {
        if (listView != null) {
            DownloadCursorAdapter listAdapter = (DownloadCursorAdapter) listView
                    .getAdapter();
            if (listAdapter != null) {
                listAdapter.exitEditMode();

                if (deleteButton != null) {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        }
    }
    
    public boolean isSelectionMode() {
        if (listView != null) {
            DownloadCursorAdapter listAdapter = (DownloadCursorAdapter) listView
                    .getAdapter();
            if (listAdapter != null) {
                return listAdapter.isEditMode();
            }
        }
        return false;
    }

    /**
     * Queries again with the storage index already held.
     */
    public void reloadData() {
        setStorageType(storageIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        rootView = (RelativeLayout) inflater.inflate(
                R.layout.download_layout, container, false);

        initTitle();
        initViews();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * changeCursor closes the cursor of the view being destroyed; a new view queries its own.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setCountText(TextView countText) {
        this.countText = countText;
    }

    protected void initEmptyView() {
        emptyLayout = (RelativeLayout) rootView
                .findViewById(R.id.no_download_rl);
        createTaskButton = (RelativeLayout) rootView
                .findViewById(R.id.create_new_task_btn);
        createTaskButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EventTracker.trackEvent("click", "AddButton");

                AddTaskDialog dialog = new AddTaskDialog();
                dialog.setHandler(handler);
                dialog.show(getChildFragmentManager(), "add new task");
            }
        });
    }

    /**
     * The index is stored even without a view. With a list, the adapter's display mode is updated,
     * the cursor is queried again, and changeCursor swaps it in and closes the old one.
     */
    public void setStorageType(int storageIndex) {
        this.storageIndex = storageIndex;
        if (listView != null) {
            DownloadCursorAdapter adapter = (DownloadCursorAdapter) listView
                    .getAdapter();
            if (adapter != null) {
                adapter.setDisplayMode(this.storageIndex, dataType);
                cursor = queryCursor();
                adapter.changeCursor(cursor);
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Enter selection mode.
     */
    public void enterSelectionMode() {
        // Does nothing on an empty list. Delete starts disabled until a tap selects a row.
        if (adapter != null && adapter.getCount() > 0) {
            if (!adapter.isEditMode()) {
                adapter.setEditMode(true);
            }

            if (deleteButton != null) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setEnabled(false);
                deleteButton.setClickable(false);
            }
        }
    }
}

/*
 * Binds download rows from a cursor to DownloadItemView rows and tracks, by cursor position, which
 * rows are selected in edit mode. Each bound row is turned into a DownloadItem and cached under
 * its position. buildSelection() reads that cache to turn selected positions into database ids and
 * an "_id IN (...)" clause. Changes are reported to a listener Handler: what 7 when edit mode
 * changes and what 5 after a refresh.
 */
package com.dalsavio.da.data.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.dalsavio.app.R;
import com.dalsavio.app.data.download.DownloadTransaction;
import com.dalsavio.da.data.model.DownloadItem;
import com.dalsavio.da.ui.view.DownloadItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadCursorAdapter extends CursorAdapter {
	private HashMap<Integer, Boolean> selection;
	private int displayMode = 0;
	private boolean editMode;
	private Cursor cursor;
	private Handler listener;
	private int downloadStatus = -1;
	private String selectionClause;
    private List<Integer> selectedIds;
    private boolean specialSelected;
    private Context context;

    public DownloadCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		cursor = c;
        this.context = context;
        // Holds up to 500 built items; a selected row whose item has been evicted is left out of
        // buildSelection()'s ids.
        itemCache = new LruCache<Integer, DownloadItem>(500);
		if (null != cursor) {
			initSelection(cursor.getCount());
		} else {	
			initSelection(0);
		}
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that created
	 * the adapter. refresh() posts here, so notifyDataSetChanged() happens on that thread.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			notifyDataSetChanged();
			if (null != listener) {
				Message message = listener.obtainMessage(5);
				message.sendToTarget();
			}
		}
	};
    private LayoutInflater inflater;
    private LruCache<Integer, DownloadItem> itemCache;

    /**
     * Builds a new item from columns 0-8, 10, 11 and 14-18 of the current row and caches it by
     * position, replacing whatever an earlier bind stored there.
     */
    private DownloadItem createItem(Cursor cursor) {
		final int cursorPosition = cursor.getPosition();
		DownloadItem item = null;
		if (null == item) {
			item = new DownloadItem(context, cursor.getInt(0),
					cursor.getString(1),
					cursor.getString(2), cursor.getString(3),
					cursor.getInt(4), cursor.getInt(5),
					cursor.getLong(6), cursor.getLong(7),
					cursor.getLong(8), cursor.getLong(10),
					cursor.getInt(11), cursor.getInt(14),
					cursor.getInt(15), cursor.getInt(16),
					cursor.getString(17), cursor.getInt(18));
			itemCache.put(cursorPosition, item);
		}
		return item;
	}
	
	/**
	 * Marks positions 0 to size - 1 as unselected.
	 */
	private void initSelection(int size) {
		selection = new HashMap<Integer, Boolean>(size);
		for (int i = 0; i < size; i++) {
			selection.put(i, false);
		}
	}
	
	/**
	 * Sizes the new selection from the cursor held since construction and drops every cached item.
	 */
	private void resetSelection() {
		if (selection != null) {
			selection.clear();
		}
		clearItemCache();
		initSelection(cursor == null ? 0 : cursor.getCount());
	}
	
	private void clearItemCache() {
		if (itemCache != null && itemCache.size() > 0) {
			itemCache.evictAll();
            itemCache = new LruCache<Integer, DownloadItem>(500);
        }
	}
	
	public void refresh() {
		if (null != refreshHandler) {
			refreshHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * A position not yet in the map becomes selected; otherwise its flag flips.
	 */
	public void toggleSelection(int position) {
		if (null != selection) {
			if (selection.containsKey(position)) {
				Boolean isSelected = selection.get(position);
				selection.put(position, !isSelected);
			} else {
				selection.put(position, true);
			}
			notifyDataSetChanged();
		}
	}
	
	public void setDisplayMode(int displayMode, int status) {
		this.displayMode = displayMode;
		this.downloadStatus = status;
	}
	
	public void setListener(Handler handler) {
		this.listener = handler;
	}
	
	public void setEditMode(boolean editMode) {
		if (null != listener) {
			Message msg = listener.obtainMessage(7);
			// arg1 is 1 when entering edit mode and 2 when leaving; the listener is told before
			// the field changes.
			msg.arg1 = editMode ? 1 : 2;
			msg.sendToTarget();
		}
		this.editMode = editMode;
		notifyDataSetChanged();
	}
	
	public boolean isEditMode() {
		return editMode;
	}

	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.download_reference_item_layout, parent,
                false);
    }
 
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (null == cursor) {
			return;
		}
		DownloadItemView downloadItemView = (DownloadItemView) view;
		downloadItemView.setDownloadStatus(downloadStatus);
		downloadItemView.setAdapter(this);
		downloadItemView.bindItem(createItem(cursor), editMode);
		int pos = cursor.getPosition();
		// Every row except position 0 hides border 0, the top one. Row 0 shows
		// it, as its view may be a recycled one that hid it.
		if (cursor != null && pos != 0 && cursor.getCount() > 0) {
			downloadItemView.setBorderVisibility(
					0,
					View.GONE);
		} else {
			downloadItemView.setBorderVisibility(0, View.VISIBLE);
		}
		// A missing selection entry shows as unselected, so positions beyond the initial map size
		// still bind.
		if (pos >= 0) {
			Boolean selected = selection.get(pos);
			if (selected != null) {
				downloadItemView.setSelected(selected);
			} else {
				downloadItemView.setSelected(false);
			}
		}
	}
	
	/**
	 * Leaving edit mode also clears every selection and the item cache.
	 */
	public void exitEditMode() {
		if (isEditMode()) {
			setEditMode(false);
			resetSelection();
		}
	}

	public boolean isSpecialSelected() {
		return specialSelected;
	}

	/**
	 * Builds "_id IN (...)" from the selected positions, refills selectedIds, and returns the
	 * number of selected map entries. For example, items with ids 3 and 8 give "_id IN (3,8)".
	 * specialSelected becomes true when any selected transaction has state 7381.
	 */
	public int buildSelection() {
		selectionClause = "_id IN (";
		if (selectedIds == null) {
			selectedIds = new ArrayList<Integer>();
		} else {
			selectedIds.clear();
		}
		specialSelected = false;
		int count = 0;
		for (Map.Entry<Integer, Boolean> entry : selection.entrySet()) {
			if (!entry.getValue()) {
				continue;
			}
			// count includes selected positions whose item is no longer cached, so it can exceed
			// selectedIds.size().
			count++;
			if (itemCache != null) {
                DownloadItem item = itemCache.get(entry.getKey());
				if (item != null) {
					int id = item.getId();
					selectionClause = selectionClause + id + ",";
					DownloadTransaction transaction = DownloadTransaction.findById(id);
					if (transaction != null && transaction.getState().getStateId() == 7381) {
						specialSelected = true;
					}
					selectedIds.add(item.getId());
				}
			}
		}
		// Drops the trailing comma; with nothing selected, the result is "_id IN ()".
		if (selectionClause.endsWith(",")) {
			selectionClause = selectionClause.substring(0, selectionClause.length() - 1);
		}
		selectionClause = selectionClause + ")";
		return count;
	}
	
	public String getSelectionClause() {
		return selectionClause;
	}
	
	public List<Integer> getSelectedIds() {
		return selectedIds;
	}
}

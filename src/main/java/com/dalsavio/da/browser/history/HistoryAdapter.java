/*
 * A CursorAdapter over browser history rows. It inflates history_item_layout views and binds each
 * row, built as a new HistoryItem, into a HistoryItemView. The selected row is kept in a Position:
 * its item id from column 0 and its index. selectPosition and onItemRemoved re-query the full
 * history to find the id at an index. Each index change notifies the ChangeNotifier, which
 * forwards it to the callback given to setItemSelection. onItemRemoved also tells the
 * HistoryManager from setManager to drop its page at the removed index.
 */
package com.dalsavio.da.browser.history;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.dalsavio.app.R;
import com.dalsavio.da.browser.db.BrowserHistoryDb;
import com.dalsavio.da.browser.view.HistoryItemView;
import com.dalsavio.da.util.Logger;

public class HistoryAdapter extends CursorAdapter {
	/**
	 * Stays 0 until row 0 is bound for the first time.
	 */
	private int firstItemId;
	/**
	 * Null until the first selectPosition or onItemRemoved; both getters fall back while it is
	 * null.
	 */
	private Position position;
	private Context context;
	private LruCache<Integer, HistoryItem> itemCache;
	private LayoutInflater inflater;
	private Handler handler;
	private ChangeNotifier selector;
	/**
	 * The cursor given to the constructor; it is used only for the null checks in the two
	 * selection getters, while bindView uses its own parameter.
	 */
	private Cursor cursor;
	private HistoryManager manager;

	public HistoryAdapter(Context context, Handler handler, Cursor cursor,
			boolean autoRequery) {
		super(context, cursor, autoRequery);
		this.cursor = cursor;
		this.handler = handler;
		this.context = context;
		// Keyed by cursor position, holding at most 10 items and evicting the least recently used.
		this.itemCache = new LruCache<>(10);
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		selector = new ChangeNotifier();
	}

	public class Position {
		private int itemId;
		private int index;

		public Position(int id, int index) {
			this.itemId = id;
			this.index = index;
		}

		public int getItemId() {
			return itemId;
		}

		public void setItemId(int itemId) {
			this.itemId = itemId;
		}

		public int getIndex() {
			return index;
		}

		/**
		 * Every call notifies the selection callback, even when the index is unchanged, while
		 * setItemId does not; callers therefore set the id first, so the id is already current
		 * when the listener hears about the index.
		 */
		public void setIndex(int index) {
			this.index = index;
			updateSelection(index);
		}
	}

	/**
	 * Builds a new item on every call. Columns 0 to 4 are id, record id, url, thumbnail blob and
	 * title, in the order HistoryItem's constructor takes them.
	 */
	private HistoryItem createItem(Cursor c) {
		int position = c.getPosition();
		HistoryItem item = null;
		if (item == null) {
			item = new HistoryItem(context, c.getInt(0), c.getInt(1),
					c.getString(2), c.getBlob(3), c.getString(4));
			itemCache.put(position, item);
		}
		return item;
	}

	/**
	 * Returns 0 when there is no cursor or no selection has been made yet.
	 */
	public int getSelectedIndex() {
		return cursor == null || position == null ? 0 : position.getIndex();
	}

	public void onItemRemoved(int index) {
		notifyDataSetChanged();
		if (manager != null)
			manager.updateAt(index);
		Cursor c = BrowserHistoryDb.queryAll(context);
		// A removal at or before the selection shifts it back by one, stopping at 0; for example,
		// selected 3 and removed 1 gives 2. A removal after the selection keeps it, so selected 3
		// and removed 5 gives 3.
		if (index <= getSelectedIndex()) {
			index = getSelectedIndex() - 1 < 0 ? 0: getSelectedIndex() - 1;
		} else {
			index = getSelectedIndex();
		}
		if (c != null) {
			// Clamps to the last remaining row; for example, an index of 3 with 3 rows left
			// becomes 2.
			if (index >= c.getCount())
				index = c.getCount() - 1;
			c.moveToPosition(index);
			// A new Position still goes through setItemId and setIndex below, so the callback
			// fires the first time as well.
			if (position == null) {
				position = new Position(c.getInt(0), index);
			}
			position.setItemId(c.getInt(0));
			position.setIndex(index);
			if (!c.isClosed()) {
				c.close();
			}
		}
	}

	public void setManager(HistoryManager manager) {
		this.manager = manager;
	}

	public void setItemSelection(BrowserCallback callback) {
		if(this.selector != null) {
			selector.setCallback(callback);
		}
	}

	public int getSelectedItemId() {
		// Falls back to firstItemId, which is column 0 of row 0 when that row was last bound.
		return cursor == null || position == null ? firstItemId : position.getItemId();
	}

	/**
	 * An index at or past the row count leaves the selection unchanged.
	 */
	public void selectPosition(int index) {
		Logger.log("123", "pos is " + index);
		notifyDataSetChanged();
		Cursor c = BrowserHistoryDb.queryAll(context);
		// The query's cursor is closed on both branches.
		if (c != null && c.getCount() > index) {
			c.moveToPosition(index);
			if (position == null) {
				position = new Position(c.getInt(0), index);
			}
			position.setItemId(c.getInt(0));
			position.setIndex(index);
			if (!c.isClosed()) {
				c.close();
			}
		} else if (c != null) {
			c.close();
		}
	}

	public void updateSelection(int pos) {
		if (selector != null) {
			selector.notifySelected(pos);
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (cursor != null) {
			// firstItemId is refreshed from column 0 each time row 0 is bound.
			if (cursor.getPosition() == 0) {
				firstItemId = cursor.getInt(0);
			}
			if (view != null) {
				((HistoryItemView) view).bind(this, createItem(cursor),
						cursor.getPosition(), handler);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false, so the parent's layout params apply but adding the view is left
		// to the list.
		return inflater.inflate(R.layout.history_item_layout,
				parent, false);
	}

}

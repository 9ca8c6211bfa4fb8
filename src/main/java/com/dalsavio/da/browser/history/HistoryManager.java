/*
 * Keeps one WebPageFragment per history row in a 60-slot array indexed like the history cursor,
 * and mirrors each add or remove as a FragmentManager transaction on containerId. count is the
 * number of adds minus removes, and it bounds the shifting loops. loadAll fills the slots from
 * every row. pushLatest shifts the slots up and puts the newest row in slot 0. updateAt removes
 * one slot and shifts the later ones down. showAt hides everything, then shows one slot. Each
 * fragment takes its tab id from column 0, its record id from column 1 and its start URL from
 * column 2, with listener as its callback.
 */
package com.dalsavio.da.browser.history;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dalsavio.da.browser.db.BrowserHistoryDb;
import com.dalsavio.da.browser.view.webpage.BrowserFragment;
import com.dalsavio.da.browser.view.webpage.WebPageFragment;

public class HistoryManager {
	private WebPageFragment[] items;
	private Context context;
	private BrowserFragment listener;
	private FragmentManager fragmentManager;
	private int containerId;
	private int count;

	public HistoryManager(Context context, BrowserFragment listener,
			FragmentManager fragmentManager, int containerId) {
		this.context = context;
		this.listener = listener;
		this.fragmentManager = fragmentManager;
		this.containerId = containerId;
		// The array always has 60 slots. containerId is only passed to ft.add and is not the array
		// size.
		items = new WebPageFragment[60];
	}

	/**
	 * No bounds check: an index past 59 throws ArrayIndexOutOfBoundsException, and an empty slot
	 * returns null.
	 */
	public WebPageFragment getItem(int position) {
		return items[position];
	}

	/**
	 * Commits its own transaction, even when there is nothing to hide.
	 */
	private void hideAllItems() {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (items == null || count <= 0) {
			ft.commit();
			return;
		}
		for (int i = 0; i < count; i++) {
			WebPageFragment webFragment = items[i];
			if (webFragment != null) {
				ft.hide(webFragment);
			}
		}
		ft.commit();
	}

	public void pushLatest() {
		// Walks downward so each fragment moves up before its old slot is overwritten; for
		// example, with count 2, slot 1 moves to slot 2, then slot 0 moves to slot 1. Slot i+1
		// must exist, so count has to be below 60.
		for (int i = count - 1; i >= 0; i--) {
			WebPageFragment fragment = items[i];
			if (fragment != null) {
				items[i + 1] = fragment;
			}
		}
		Cursor c = BrowserHistoryDb.queryLatest(context);
		if (c == null || !c.moveToFirst()) {
			if (c != null)
				c.close();
			return;
		}
		WebPageFragment fragment = new WebPageFragment();
		fragment.setTabId(c.getInt(0));
		fragment.setStartUrl(c.getString(2));
		fragment.setRecordId(c.getInt(1));
		c.close();
		fragment.setCallback(listener);
		items[0] = fragment;
		addItem(fragment);
	}

	/**
	 * The slot is the cursor position; the cursor stays open for the caller, and more than 60 rows
	 * would overflow the array.
	 */
	public void loadAll(Cursor c) {
		if (c == null || !c.moveToFirst())
			return;
		do {
			int pos = c.getPosition();
			WebPageFragment fragment = new WebPageFragment();
			fragment.setTabId(c.getInt(0));
			fragment.setStartUrl(c.getString(2));
			fragment.setRecordId(c.getInt(1));
			fragment.setCallback(listener);
			items[pos] = fragment;
			addItem(fragment);
		} while (c.moveToNext());
		// Rewinds so the caller can read the cursor again from its first row.
		c.moveToFirst();
	}

	/**
	 * Each add is committed in its own transaction; FragmentTransaction.commit schedules the
	 * change rather than applying it at once.
	 */
	public void addItem(WebPageFragment item) {
		if (item == null)
			return;
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(containerId, item);
		ft.commit();
		count++;
	}

	public void updateAt(int pos) {
		// With one fragment left, if the newest row's tab id differs from slot 0, slot 0 is
		// replaced by a fragment for that row and pos is ignored.
		if(count == 1) {
			Cursor c = BrowserHistoryDb.queryLatest(context);
			if (c != null && c.moveToFirst() && items[0] != null
					&& items[0].getTabId() != c.getInt(0)) {
				removeItem(items[0]);
				WebPageFragment fragment = new WebPageFragment();
				fragment.setTabId(c.getInt(0));
				fragment.setStartUrl(c.getString(2));
				fragment.setRecordId(c.getInt(1));
				c.close();
				fragment.setCallback(listener);
				items[0] = fragment;
				addItem(fragment);
				return;
			}
			if (c != null)
				c.close();
		}
		if (items[pos] != null) {
			removeItem(items[pos]);
			items[pos] = null;
			// The bound is count+1 because removeItem has already decremented count; for example,
			// with 3 fragments, updateAt(1) leaves count at 2 and the loop moves slot 2 into slot
			// 1.
			for (int i = pos + 1; i < count+1; i++) {
				WebPageFragment fragment = items[i];
				if (fragment != null) {
					items[i - 1] = fragment;
				}
			}
		}
	}

	public void removeItem(WebPageFragment item) {
		if (item == null)
			return;
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.remove(item);
		ft.commit();
		count--;
	}

	public void showAt(int pos) {
		if (items[pos] != null) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// The hide is committed in a separate transaction before the show is committed.
			hideAllItems();
			ft.show(items[pos]);
			ft.commit();
		}
	}
}

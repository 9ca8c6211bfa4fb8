/*
 * Fills one tab row, whose child views are looked up by id on every bind. The highlight comes from
 * comparing the adapter's selected index with this row's position. A click on the row calls back
 * into the adapter and then the handler; a click on the close button deletes the tab through
 * BrowserHistoryDb and then tells the adapter.
 */
package com.dalsavio.da.browser.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsavio.app.R;
import com.dalsavio.da.browser.db.BrowserHistoryDb;
import com.dalsavio.da.browser.history.HistoryAdapter;
import com.dalsavio.da.browser.history.HistoryItem;

/**
 * One row of the tab list: thumbnail, title and url, highlighted when it is the current tab. A tap
 * switches to the tab and closes the list; the close button removes the tab and its history.
 */
public class HistoryItemView extends RelativeLayout {

	public HistoryItemView(Context context) {
		this(context, null);
	}

	public HistoryItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bind(final HistoryAdapter adapter, final HistoryItem item, final int position,
			final Handler handler) {
		((ImageView) findViewById(R.id.history_thumb_iv)).setImageBitmap(item.getThumbnail());
		((TextView) findViewById(R.id.history_title_tv)).setText(item.getDisplayName());
		((TextView) findViewById(R.id.history_url_tv)).setText(item.getUrl());
		// Only the row whose position equals the adapter's selected index gets the selected color;
		// all others get the unselected one.
		boolean selected = adapter.getSelectedIndex() == position;
		setBackgroundColor(getResources().getColor(selected ? R.color.history_item_selected_color
				: R.color.history_item_unselected_color));
		// Listeners are replaced on every bind, so a reused view acts only for its latest item and
		// position.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.selectPosition(position);
				// The adapter switches the selection first; then the handler receives an empty
				// message with code 0.
				handler.sendEmptyMessage(0);
			}
		});
		findViewById(R.id.history_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row is removed from the database first, then the adapter is given the
				// position to drop.
				BrowserHistoryDb.deleteWebpage(getContext(), item.getId());
				adapter.onItemRemoved(position);
			}
		});
	}
}

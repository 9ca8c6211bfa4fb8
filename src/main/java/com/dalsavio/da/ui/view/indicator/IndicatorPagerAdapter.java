/*
 * Builds each intro page on demand from one layout, taking its text from a string array and
 * keeping the start button only on the last page, where a click goes to whatever handler has been
 * set.
 */
package com.dalsavio.da.ui.view.indicator;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsavio.app.R;

/**
 * The intro pages shown on first launch. The last page's button sends message 10 to the handler,
 * which dismisses the intro for good.
 */
public class IndicatorPagerAdapter extends PagerAdapter {
	
	private final Context context;
	private final int pageCount;
	private Handler handler;
	
	public IndicatorPagerAdapter(Context context, int pageCount) {
		this.context = context;
		this.pageCount = pageCount;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public int getCount() {
		return pageCount;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = LayoutInflater.from(context).inflate(R.layout.indicator_page_layout, container, false);
		String[] texts = context.getResources().getStringArray(R.array.intro_pages);
		((TextView) page.findViewById(R.id.intro_page_tv)).setText(texts[position % texts.length]);
		
		View startButton = page.findViewById(R.id.intro_start_btn);
		if(position == pageCount - 1) {
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Until setHandler is called the click does nothing.
					if(handler != null)
						handler.sendEmptyMessage(10);
				}
			});
		} else
			startButton.setVisibility(View.GONE);
		
		// The page is inflated unattached, so it is added here and removed again in destroyItem;
		// the view itself is the key object that isViewFromObject compares.
		container.addView(page);
		return page;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}

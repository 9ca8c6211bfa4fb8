/*
 * Holds one history row for display. At construction it decodes the thumbnail bytes into a Bitmap,
 * or draws the home_thumbnail drawable into one when no bytes are given. The built-in home page
 * asset URL is shown as the localized home_page string.
 */
package com.dalsavio.da.browser.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.dalsavio.app.R;

public class HistoryItem {

	private Bitmap thumbnail;
	private String title;
	private String url;
	private Context context;
	private int id;
	private int recordId;

	public HistoryItem(Context ctx, int id, int recordId, String url,
			byte[] thumbnail, String title) {
		context = ctx;
		this.id = id;
		this.recordId = recordId;
		if (thumbnail != null) {
			// BitmapFactory returns null for bytes it cannot decode, so the thumbnail can be null
			// here.
			this.thumbnail = BitmapFactory.decodeByteArray(thumbnail, 0,
					thumbnail.length, null);
		} else {
			this.thumbnail = drawableToBitmap(context.getResources()
					.getDrawable(R.drawable.home_thumbnail));
		}
		this.url = url;
		this.title = title;
	}

	/**
	 * The bitmap is sized to the drawable's intrinsic size. It uses RGB_565, at 2 bytes per pixel,
	 * only when the drawable reports OPAQUE, and ARGB_8888 otherwise so transparency is kept.
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();

		Bitmap bitmap = Bitmap
				.createBitmap(
						width,
						height,
						drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
								: Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bitmap);

		// A drawable's default bounds are empty, so without this nothing would be drawn onto the
		// canvas.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	public int getId() {
		return id;
	}

	public String localizeUrl(String url) {
		if ("file:///android_asset/home.html".equals(url)) {
			return context.getString(R.string.home_page);
		}
		return url;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public String getUrl() {
		if ("file:///android_asset/home.html".equals(url)) {
			return context.getString(R.string.home_page);
		}
		return url;
	}

	public String getDisplayName() {
		if (title == null) {
			return getUrl();
		} else {
			// The title also goes through localizeUrl, so a title equal to the home asset URL
			// shows the localized name.
			return localizeUrl(title);
		}
	}
}

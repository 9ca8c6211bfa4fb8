/*
 * Holds a download speed figure and its unit label for display, both built from string resources.
 * Before any setter runs, the speed is the no-speed text and the unit is the byte unit followed by
 * the per-second suffix.
 */
package com.dalsavio.app.data.download;

import android.content.Context;

import com.dalsavio.app.R;

public class DownloadSpeedText {

	private String speedText;
	private String unitText;
	private Context context;
	
	public DownloadSpeedText(Context context) {
		this.context = context;
		speedText = context.getString(R.string.no_download_speed);
		unitText = this.context.getString(R.string.b_unit) + this.context.getString(R.string.persecond);
	}
	
	public DownloadSpeedText setSpeedText(String speedText) {
		this.speedText = speedText;
		return this;
	}
	
	public String getSpeedText() {
		return speedText;
	}
	
	/**
	 * The per-second suffix is appended here, so callers pass only the bare unit; passing a unit
	 * that already ends with the suffix makes it appear twice.
	 */
	public DownloadSpeedText setUnitText(String unitText) {
		unitText += context.getString(R.string.persecond);
		this.unitText = unitText;
		return this;
	}
	
	public String getUnitText() {
		return unitText;
	}
}

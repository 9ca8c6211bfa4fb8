// Stand-in for Google Analytics (GoogleAnalytics: getInstance, newTracker), which DownloadApp uses
// to obtain its tracker. The SDK is not rebuilt: this only logs the calls and sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

	public static GoogleAnalytics getInstance(Context context) {
		Log.i("GoogleAnalytics", "getInstance " + context);
		// Returns a new object each call, unlike the library's shared instance.
		return new GoogleAnalytics();
	}

	public Tracker newTracker(String trackingId) {
		Log.i("GoogleAnalytics", "newTracker " + trackingId);
		return new Tracker();
	}
}

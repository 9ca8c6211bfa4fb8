// Stand-in for the Google Analytics Tracker, which DownloadApp creates and EventTracker sends
// events and screen views through. The SDK is not rebuilt: this only logs what it is given and
// sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

public class Tracker {

	public void enableExceptionReporting(boolean enabled) {
		// Only logs; the library's tracker would install a crash-reporting handler here.
		Log.i("Tracker", "enableExceptionReporting " + enabled);
	}

	public void sendEvent(String category, String action) {
		Log.i("Tracker", "event " + category + " / " + action);
	}

	public void sendScreenView(String screenName) {
		Log.i("Tracker", "screen view " + screenName);
	}
}

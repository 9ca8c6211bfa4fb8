package com.dalsavio.da.data.stats;

import com.dalsavio.app.DownloadApp;
import com.google.android.gms.analytics.i;

/**
 * Sends click events and page views through the app's tracker. Until DownloadApp.onCreate has
 * run there is no app instance and the calls do nothing. Calls come from the UI thread and from
 * the download service's threads, so the tracker is fetched under one lock.
 */
public class EventTracker {

	public static void trackEvent(String category, String action) {
		i tracker = getTracker();
		if (tracker != null) {
			tracker.sendEvent(category, action);
		}
	}

	public static void trackPage(String screen) {
		i tracker = getTracker();
		if (tracker != null) {
			tracker.sendScreenView(screen);
		}
	}

	private static synchronized i getTracker() {
		DownloadApp app = DownloadApp.getInstance();
		return app != null ? app.getTracker() : null;
	}
}

/*
 * Static analytics entry points: each send fetches the tracker under one class-level lock and
 * silently drops the call when none is available.
 */
package com.dalsavio.da.data.stats;

import com.dalsavio.app.DownloadApp;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends click events and page views through the app's tracker. Until DownloadApp.onCreate has
 * run there is no app instance and the calls do nothing. Calls come from the UI thread and from
 * the download service's threads, so the tracker is fetched under one lock.
 */
public class EventTracker {

	public static void trackEvent(String category, String action) {
		Tracker tracker = getTracker();
		if (tracker != null) {
			tracker.sendEvent(category, action);
		}
	}

	public static void trackPage(String screen) {
		Tracker tracker = getTracker();
		if (tracker != null) {
			tracker.sendScreenView(screen);
		}
	}

	/**
	 * The lock covers only the lookup; sendEvent and sendScreenView run after it is released.
	 */
	private static synchronized Tracker getTracker() {
		DownloadApp app = DownloadApp.getInstance();
		return app != null ? app.getTracker() : null;
	}
}

/*
 * Holds at most one callback; register and setCallback both replace it, and with none set, events
 * are dropped.
 */
package com.dalsavio.da.browser.history;

/**
 * Hands page changes and tab selections on to one BrowserCallback. Called on the UI thread.
 */
public class ChangeNotifier {
	private BrowserCallback callback;

	public void register(BrowserCallback callback) {
		this.callback = callback;
	}

	public void setCallback(BrowserCallback callback) {
		this.callback = callback;
	}

	public void notifyChange() {
		// With no callback, the event is lost, not queued for a later one.
		if (callback != null) {
			callback.onPageChanged();
		}
	}

	public void notifySelected(int pos) {
		if (callback != null) {
			callback.onTabSelected(pos);
		}
	}
}

/*
 * Callback with one method for a change of the current page and one for choosing a tab by index.
 */
package com.dalsavio.da.browser.history;

/**
 * Told by the tabs when the current page changes (progress, title, icon) and when a tab is chosen.
 */
public interface BrowserCallback {
	void onPageChanged();

	void onTabSelected(int tabIndex);
}

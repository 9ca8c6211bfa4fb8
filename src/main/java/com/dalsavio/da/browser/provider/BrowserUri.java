/*
 * Holds the content Uri announced after each change to the tab table.
 */
package com.dalsavio.da.browser.provider;

import android.net.Uri;

/**
 * The authority equals DownloadDatabaseHelper.WEBPAGE_TABLE and has no path segment.
 */
public class BrowserUri {
	public static final Uri uri = Uri.parse("content://webpage");
}

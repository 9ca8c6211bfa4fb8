/*
 * Holds the content Uri announced after each write to the history table.
 */
package com.dalsavio.da.browser.provider;

import android.net.Uri;

/**
 * The authority equals DownloadDatabaseHelper.HISTORY_TABLE and has no path segment.
 */
public class BrowserHistoryUri {
	public static final Uri uri = Uri.parse("content://history");
}

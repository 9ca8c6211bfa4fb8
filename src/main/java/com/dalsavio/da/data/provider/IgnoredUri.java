package com.dalsavio.da.data.provider;

import android.net.Uri;

/**
 * The authority equals DownloadDatabaseHelper.IGNORED_TABLE and has no path segment.
 */
public class IgnoredUri {
    public static final Uri uri = Uri.parse("content://ignored");
}

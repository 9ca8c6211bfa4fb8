package com.dalsavio.da.data.provider;

import android.net.Uri;

/**
 * The authority equals DownloadDatabaseHelper.PARTS_TABLE and has no path segment.
 */
public class PartsUri {
    public static final Uri uri = Uri.parse("content://parts");
}

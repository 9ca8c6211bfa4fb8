package com.dalsavio.da.data.provider;

import android.net.Uri;

/**
 * The authority equals DownloadDatabaseHelper.DOWNLOAD_TABLE and has no path segment.
 */
public class DownloadUri {
    public static final Uri uri = Uri.parse("content://download");
}

package com.dalsavio.da.data.provider;

import android.net.Uri;

/**
 * The authority equals DownloadDatabaseHelper.PATH_TABLE and has no path segment.
 */
public class PathUri {
    public static final Uri uri = Uri.parse("content://path");
}

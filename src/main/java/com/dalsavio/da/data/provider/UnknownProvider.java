package com.dalsavio.da.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class UnknownProvider extends ContentProvider {

    private DownloadDatabaseHelper helper;
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(DownloadDatabaseHelper.UNKNOWN_TABLE, "all", 1);
    }

    @Override
    public boolean onCreate() {
        // Takes the shared singleton, so this provider works on the same database file as every
        // other caller of getInstance.
        helper = DownloadDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case 1:
                queryBuilder.setTables(DownloadDatabaseHelper.UNKNOWN_TABLE);
                // Any query failure yields a null cursor
                try {
                    cursor = queryBuilder.query(
                            helper.getReadableDatabase(),
                            projection,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            sortOrder);
                } catch (SQLiteException e) {
                } catch (Throwable e) {
                }
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case 1:
                // The unknown table's type column is UNIQUE, and SQLiteDatabase.insert returns -1
                // instead of throwing on such a conflict. A duplicate type is therefore dropped
                // without error, and callers get null rather than the new row's URI either way.
                helper.getWritableDatabase().insert(DownloadDatabaseHelper.UNKNOWN_TABLE, null, values);
                return null;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted for any URI; 0 rows is reported every time.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // No row is changed for any URI; 0 rows is reported every time.
        return 0;
    }
}

/*
 * A ContentProvider that maps Uris under the download, parts, path and ignored authorities to
 * operations on the shared DownloadDatabaseHelper database. query reads a single table or the
 * download/params join, and insert adds rows; adding a download also writes its params row. delete
 * removes downloads only, and update covers status changes, info updates and the bookkeeping of
 * downloaded sizes. Changes to download rows are announced on one status Uri; writes to parts,
 * path and ignored rows announce nothing.
 */
package com.dalsavio.da.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.dalsavio.da.util.DownloadUtils;

/**
 * Serves the download, parts, path and ignored tables. The params table is written here only,
 * through DownloadUtils.insertParams and updateParams, and read through the download/params join.
 * download.downloaded is kept equal to the sum of its parts' downloaded counts.
 */
public class DownloadProvider extends ContentProvider {
    /**
     * Match codes used only inside this class; their values just need to be distinct.
     */
    private static final int DOWNLOAD_JOIN = 1;
    private static final int DOWNLOAD_ALL = 2;
    private static final int DOWNLOAD_ADD_IMMEDIATE = 3;
    private static final int DOWNLOAD_ADD_MULTI = 4;
    private static final int DOWNLOAD_ADD_SINGLE = 5;
    private static final int DOWNLOAD_STATUS = 6;
    private static final int DOWNLOAD_DOWNLOADED_SINGLE = 7;
    private static final int DOWNLOAD_DOWNLOADED = 8;
    private static final int PARTS_ALL = 10;
    private static final int PARTS_STATUS = 11;
    private static final int PARTS_DOWNLOADED = 12;
    private static final int PATH_NEAREST = 20;
    private static final int PATH_ALL = 21;
    private static final int IGNORED_ALL = 30;

    /**
     * Both _id columns of DownloadUtils.JOIN_COLUMNS read download._id, and the params columns
     * are null for a task that has no params row.
     */
    private static final String JOINED_TABLES = "(SELECT download.*, params.download_id AS download_id,"
            + " params.divided_count AS divided_count, params.rc AS rc, params.ep AS ep, params.path AS path,"
            + " params.reget_support AS reget_support FROM download LEFT JOIN params ON params.download_id = download._id)";

    /**
     * The download lists observe this Uri with its descendants.
     */
    private static final Uri STATUS_URI = Uri.withAppendedPath(DownloadUri.uri, "status/#");

    private static final UriMatcher uriMatcher;

    static {
        // Each pattern's authority is a table name from DownloadDatabaseHelper. # matches a
        // numeric segment only.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Patterns are matched segment by segment, so all/joinparams and all give different codes.
        uriMatcher.addURI(DownloadDatabaseHelper.DOWNLOAD_TABLE, "all/joinparams", DOWNLOAD_JOIN);
        uriMatcher.addURI(DownloadDatabaseHelper.DOWNLOAD_TABLE, "all", DOWNLOAD_ALL);
        uriMatcher.addURI(DownloadDatabaseHelper.DOWNLOAD_TABLE, "add/immediate", DOWNLOAD_ADD_IMMEDIATE);
        uriMatcher.addURI(DownloadDatabaseHelper.DOWNLOAD_TABLE, "add/multi", DOWNLOAD_ADD_MULTI);
        uriMatcher.addURI(DownloadDatabaseHelper.DOWNLOAD_TABLE, "add/single", DOWNLOAD_ADD_SINGLE);
        uriMatcher.addURI(DownloadDatabaseHelper.DOWNLOAD_TABLE, "status/#", DOWNLOAD_STATUS);
        uriMatcher.addURI(DownloadDatabaseHelper.DOWNLOAD_TABLE, "downloadedsingle", DOWNLOAD_DOWNLOADED_SINGLE);
        uriMatcher.addURI(DownloadDatabaseHelper.DOWNLOAD_TABLE, "downloaded/#", DOWNLOAD_DOWNLOADED);
        uriMatcher.addURI(DownloadDatabaseHelper.PARTS_TABLE, "all", PARTS_ALL);
        uriMatcher.addURI(DownloadDatabaseHelper.PARTS_TABLE, "status/#", PARTS_STATUS);
        uriMatcher.addURI(DownloadDatabaseHelper.PARTS_TABLE, "downloaded/#", PARTS_DOWNLOADED);
        uriMatcher.addURI(DownloadDatabaseHelper.PATH_TABLE, "nearest", PATH_NEAREST);
        uriMatcher.addURI(DownloadDatabaseHelper.PATH_TABLE, "all", PATH_ALL);
        uriMatcher.addURI(DownloadDatabaseHelper.IGNORED_TABLE, "all", IGNORED_ALL);
    }

    private DownloadDatabaseHelper helper;

    @Override
    public boolean onCreate() {
        // Uses the same helper singleton as BrowserHistoryDb, so both work on one database.
        helper = DownloadDatabaseHelper.getInstance(getContext());
        return true;
    }

    /**
     * An unknown Uri or a failing query gives null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String limit = null;
        // Only five codes can be read; write-only Uris such as add/immediate or status/# give null
        // here.
        switch (uriMatcher.match(uri)) {
            case DOWNLOAD_JOIN:
                // The join is a subquery, so callers filter and sort on its column names as if it
                // were one table.
                queryBuilder.setTables(JOINED_TABLES);
                break;
            case DOWNLOAD_ALL:
                queryBuilder.setTables(DownloadDatabaseHelper.DOWNLOAD_TABLE);
                break;
            case PARTS_ALL:
                queryBuilder.setTables(DownloadDatabaseHelper.PARTS_TABLE);
                break;
            case PATH_NEAREST:
                queryBuilder.setTables(DownloadDatabaseHelper.PATH_TABLE);
                // The caller's sort order is replaced: newest date first, ties broken by the
                // highest _id, and at most one row.
                sortOrder = "date DESC, _id DESC";
                limit = "1";
                break;
            case IGNORED_ALL:
                queryBuilder.setTables(DownloadDatabaseHelper.IGNORED_TABLE);
                break;
            default:
                return null;
        }
        try {
            // The caller owns the returned cursor and must close it.
            return queryBuilder.query(helper.getReadableDatabase(), projection, selection, selectionArgs,
                    null, null, sortOrder, limit);
        } catch (SQLiteException e) {
            // The error is printed and turned into null, the same result as an unknown Uri.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for any Uri.
        return null;
    }

    /**
     * Returns content://&lt;table&gt;/&lt;new id&gt;, or null when nothing was inserted.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Opened before matching, so even an unknown Uri opens the database.
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        switch (uriMatcher.match(uri)) {
            case DOWNLOAD_ADD_IMMEDIATE:
                id = db.insert(DownloadDatabaseHelper.DOWNLOAD_TABLE, null, values);
                // A failed insert returns -1; then no params row is written and nothing is
                // announced.
                if (id < 0) {
                    return null;
                }
                // The params row is written now so that the task appears in the join before its
                // info is fetched; the counts are corrected by add/multi or add/single.
                DownloadUtils.insertParams(getContext(), db, id, true, true);
                notifyStatusChanged();
                // The result is built on DownloadUri, not on the request Uri; callers take the id
                // from it with parseId.
                return ContentUris.withAppendedId(DownloadUri.uri, id);
            case PARTS_ALL:
                id = db.insert(DownloadDatabaseHelper.PARTS_TABLE, null, values);
                // Part, path and ignored inserts announce nothing to observers.
                return id < 0 ? null : ContentUris.withAppendedId(PartsUri.uri, id);
            case PATH_ALL:
                id = db.insert(DownloadDatabaseHelper.PATH_TABLE, null, values);
                return id < 0 ? null : ContentUris.withAppendedId(PathUri.uri, id);
            case IGNORED_ALL:
                // A url that is already stored fails the UNIQUE constraint and gives -1.
                id = db.insert(DownloadDatabaseHelper.IGNORED_TABLE, null, values);
                return id < 0 ? null : ContentUris.withAppendedId(IgnoredUri.uri, id);
            default:
                return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case DOWNLOAD_ALL:
                // Triggers delete the task's params and parts rows.
                int count = helper.getWritableDatabase().delete(DownloadDatabaseHelper.DOWNLOAD_TABLE, selection, selectionArgs);
                // Observers are told even when no row was deleted.
                notifyStatusChanged();
                return count;
            default:
                // Only download rows can be deleted; any other Uri deletes nothing and returns 0.
                return 0;
        }
    }

    /**
     * An unknown Uri, such as status/-1 for a task whose row was never inserted, changes nothing.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case DOWNLOAD_ADD_MULTI:
            case DOWNLOAD_ADD_SINGLE:
                // reget_support belongs to params, the rest to download.
                ContentValues downloadValues = new ContentValues(values);
                // getAsInteger gives null when the key is absent.
                Integer regetSupport = downloadValues.getAsInteger("reget_support");
                downloadValues.remove("reget_support");
                count = db.update(DownloadDatabaseHelper.DOWNLOAD_TABLE, downloadValues, selection, selectionArgs);
                // _id is read from the values, not from the selection; it also stays in
                // downloadValues, so it is written to the matched download row as well.
                Long id = values.getAsLong("_id");
                if (id != null) {
                    // The Uri that was used decides multi or single. A missing reget_support
                    // counts as supported, so only an explicit value other than 1, such as 0,
                    // turns it off.
                    DownloadUtils.updateParams(getContext(), db, id, uriMatcher.match(uri) == DOWNLOAD_ADD_MULTI,
                            regetSupport == null || regetSupport == 1);
                }
                notifyStatusChanged();
                return count;
            case DOWNLOAD_STATUS:
                count = db.update(DownloadDatabaseHelper.DOWNLOAD_TABLE, values, selection, selectionArgs);
                notifyStatusChanged();
                return count;
            case DOWNLOAD_DOWNLOADED_SINGLE:
                // Writes progress fields without announcing the status Uri.
                return db.update(DownloadDatabaseHelper.DOWNLOAD_TABLE, values, selection, selectionArgs);
            case DOWNLOAD_DOWNLOADED:
                // Values, selection and arguments are not used here; the id comes from the Uri's
                // last segment, and the result is the number of download rows updated.
                return sumDownloaded(db, ContentUris.parseId(uri));
            case PARTS_STATUS:
                // Part status changes announce nothing.
                return db.update(DownloadDatabaseHelper.PARTS_TABLE, values, selection, selectionArgs);
            case PARTS_DOWNLOADED:
                count = db.update(DownloadDatabaseHelper.PARTS_TABLE, values, selection, selectionArgs);
                // download_id in the values names the task whose total is recomputed, and it is
                // also written to the matched part rows. Without it, the total is not refreshed.
                Long downloadId = values.getAsLong("download_id");
                if (downloadId != null) {
                    sumDownloaded(db, downloadId);
                }
                return count;
            default:
                return 0;
        }
    }

    /**
     * Sets download.downloaded to the sum of its parts' downloaded counts.
     */
    private int sumDownloaded(SQLiteDatabase db, long downloadId) {
        // IFNULL turns the SUM over no rows, which is NULL, into 0, so a task without parts gets
        // 0. E.g. parts at 300 and 500 bytes give 800.
        SQLiteStatement statement = db.compileStatement("UPDATE download SET downloaded = (SELECT IFNULL(SUM(downloaded), 0)"
                + " FROM parts WHERE download_id = ?) WHERE _id = ?");
        // The same id fills both placeholders: the parts filter and the download row.
        statement.bindLong(1, downloadId);
        statement.bindLong(2, downloadId);
        try {
            return statement.executeUpdateDelete();
        } finally {
            // Closed in finally, so the compiled statement is released even when the update
            // throws.
            statement.close();
        }
    }

    private void notifyStatusChanged() {
        // One fixed Uri is announced whatever row changed, so observers must query again to learn
        // what changed.
        getContext().getContentResolver().notifyChange(STATUS_URI, null);
    }
}

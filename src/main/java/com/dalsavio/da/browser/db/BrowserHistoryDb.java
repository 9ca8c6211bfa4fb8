/*
 * Static helpers over the shared DownloadDatabaseHelper database that read the tab table and write
 * tabs and visit records. Every write goes to the writable database and is then announced on the
 * tab Uri or the history Uri through the content resolver. The query methods return open cursors,
 * which the caller must close. shouldPrompt checks whether a link already appears among the visit
 * records.
 */
package com.dalsavio.da.browser.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;

import com.dalsavio.da.browser.provider.BrowserHistoryUri;
import com.dalsavio.da.browser.provider.BrowserUri;
import com.dalsavio.da.browser.view.webpage.WebPageFragment;
import com.dalsavio.da.data.provider.DownloadDatabaseHelper;

import java.io.ByteArrayOutputStream;

/**
 * The webpage table holds one row per tab, the history table the pages each tab visited. The
 * triggers of DownloadDatabaseHelper keep a tab's row in step with its newest history row. Every
 * write notifies BrowserUri or BrowserHistoryUri so the open browser refreshes its tab list.
 */
public class BrowserHistoryDb {
	/** Column order read by HistoryManager and HistoryAdapter: tab id, record id, url, thumbnail, title. */
	private static final String[] WEBPAGE_COLUMNS = { "_id", "current_index", "url", "web_thumb", "title" };

	private static SQLiteDatabase getDatabase(Context context) {
		// Each call asks the helper singleton for the database; nothing is cached here.
		return DownloadDatabaseHelper.getInstance(context).getWritableDatabase();
	}

	private static void notifyChange(Context context, Uri uri) {
		context.getContentResolver().notifyChange(uri, null);
	}

	/**
	 * All tabs, newest first.
	 */
	public static Cursor queryAll(Context context) {
		return getDatabase(context).query(DownloadDatabaseHelper.WEBPAGE_TABLE, WEBPAGE_COLUMNS,
				null, null, null, null, "_id DESC");
	}

	/**
	 * The newest tab alone.
	 */
	public static Cursor queryLatest(Context context) {
		// The limit "1" returns at most one row, the one with the highest _id.
		return getDatabase(context).query(DownloadDatabaseHelper.WEBPAGE_TABLE, WEBPAGE_COLUMNS,
				null, null, null, null, "_id DESC", "1");
	}

	/**
	 * Adds a home-page tab; the existing tabs stay. Its history row comes from the insert trigger.
	 */
	public static void addHomeTab(Context context) {
		ContentValues values = new ContentValues();
		values.put("url", WebPageFragment.BROWSER_DEFAULT_URL);
		getDatabase(context).insert(DownloadDatabaseHelper.WEBPAGE_TABLE, null, values);
		notifyChange(context, BrowserUri.uri);
	}

	/**
	 * Removes a tab; the triggers delete its history and put back a home page when none is left.
	 */
	public static void deleteWebpage(Context context, int webpageId) {
		// The id is bound as an argument rather than put into the SQL text; when no row matches,
		// nothing is deleted but the change is still announced.
		getDatabase(context).delete(DownloadDatabaseHelper.WEBPAGE_TABLE, "_id=?",
				new String[] { String.valueOf(webpageId) });
		notifyChange(context, BrowserUri.uri);
	}

	/**
	 * Records a visit of the tab; the trigger makes it the tab's current record. Returns its id.
	 */
	public static int addRecord(Context context, String url, int tabId) {
		ContentValues values = new ContentValues();
		values.put("web_page_index", tabId);
		values.put("url", url);
		long id = getDatabase(context).insert(DownloadDatabaseHelper.HISTORY_TABLE, null, values);
		notifyChange(context, BrowserHistoryUri.uri);
		// insert returns -1 when the row could not be written, and that -1 reaches the caller
		// after the cast.
		return (int) id;
	}

	/**
	 * Stores the title and the icon of a record; a null value leaves that column as it was.
	 */
	public static void updateRecord(Context context, String title, Bitmap favicon, int recordId) {
		ContentValues values = new ContentValues();
		// Each value is added only when present; with both null, values stays empty and both the
		// update and the notification are skipped.
		if (title != null) {
			values.put("title", title);
		}
		if (favicon != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG compression is lossless and ignores the quality argument; the encoded bytes are
			// stored as a blob.
			favicon.compress(Bitmap.CompressFormat.PNG, 100, out);
			values.put("web_thumb", out.toByteArray());
		}
		if (values.size() > 0) {
			getDatabase(context).update(DownloadDatabaseHelper.HISTORY_TABLE, values, "_id=?",
					new String[] { String.valueOf(recordId) });
			notifyChange(context, BrowserHistoryUri.uri);
		}
	}

	public static void updateIcon(Context context, Bitmap favicon, int recordId) {
		updateRecord(context, null, favicon, recordId);
	}

	public static void updateTitle(Context context, String title, int recordId) {
		updateRecord(context, title, null, recordId);
	}

	/**
	 * False when the link, with or without its scheme, was already opened in the browser.
	 */
	public static boolean shouldPrompt(Context context, Uri uri) {
		String url = uri.toString().replace(" ", "");
		if (url.contains("//")) {
			url = url.substring(url.indexOf("//") + "//".length());
		}
		Cursor c = getDatabase(context).query(DownloadDatabaseHelper.HISTORY_TABLE, new String[] { "_id" },
				"url = ? OR url LIKE ?", new String[] { url, "%//" + url }, null, null, null);
		try {
			// Any match means the link was opened before, giving false; the finally block closes
			// the cursor even when getCount throws.
			return c.getCount() == 0;
		} finally {
			c.close();
		}
	}
}

/*
 * Creates and upgrades the SQLite file downloads.db, keeping one shared helper per process. On
 * first creation, onCreate builds the tables, then the triggers, then inserts one webpage row.
 * This order matters because the triggers name the tables, and the seed insert relies on an insert
 * trigger to create its matching history row. An upgrade from version 1 runs migrateToVersion2 in
 * one transaction. Most bookkeeping between tables lives in SQL triggers rather than Java:
 * deleting a download removes its parts and params rows, and webpage and history rows are kept in
 * step with each other.
 */
package com.dalsavio.da.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Process-wide helper for downloads.db, at schema version 2. Tables are named by the *_TABLE
 * constants.
 */
public class DownloadDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Table names shared with the providers and the SQL below. The trigger bodies spell these
     * names literally, so changing a constant alone would not change what the triggers act on.
     */
    public static final String DOWNLOAD_TABLE = "download";
    public static final String PARTS_TABLE = "parts";
    public static final String PARAMS_TABLE = "params";
    public static final String PATH_TABLE = "path";
    public static final String UNKNOWN_TABLE = "unknown";
    public static final String IGNORED_TABLE = "ignored";
    public static final String WEBPAGE_TABLE = "webpage";
    public static final String HISTORY_TABLE = "history";

    /**
     * Lazily built singleton; volatile lets the unsynchronized first check in getInstance see a
     * fully constructed helper.
     */
    private static volatile DownloadDatabaseHelper instance = null;
    /**
     * Monitor guarding the one-time construction in getInstance.
     */
    private static Object lock = new Object();

    /**
     * Opens the given file at schema version 2; raising this number is what makes SQLiteOpenHelper
     * call onUpgrade on existing files.
     */
    private DownloadDatabaseHelper(Context context, String name) {
        this(context, name, 2);
    }

    private DownloadDatabaseHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    /**
     * A null factory makes the platform use its default cursors.
     */
    private DownloadDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Double-checked locking: once the helper exists, the fast path skips the lock. The second
     * check inside the lock stops two threads that both saw null from building two helpers. Only
     * the first caller's context is used; contexts passed later are ignored.
     */
    public static DownloadDatabaseHelper getInstance(Context context) {
        if (null != instance) {
            return instance;
        }
        synchronized (lock) {
            if (null != instance) {
                return instance;
            }
            instance = new DownloadDatabaseHelper(context, "downloads.db");
        }
        return instance;
    }

    /**
     * Creates the full version-2 schema, so a fresh install never goes through migrateToVersion2.
     * IF NOT EXISTS makes each statement a no-op for a table already present. The download table
     * already has lm here, the column that the migration adds to version-1 files.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DownloadDatabaseHelper.DOWNLOAD_TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, r_url TEXT, url TEXT, file_name TEXT, type INTEGER DEFAULT 0, suffix INTEGER DEFAULT 0, begin INTEGER DEFAULT 0, end INTEGER DEFAULT 0, total REAL, lm REAL, downloaded REAL, status INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DownloadDatabaseHelper.PARTS_TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, download_id INTEGER, divide_index INTEGER DEFAULT 0, begin INTEGER DEFAULT 0, end INTEGER DEFAULT 0, total REAL, downloaded REAL, status INTEGER DEFAULT 0);");
        // The path column is NOT NULL, so inserting a params row without a path fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DownloadDatabaseHelper.PARAMS_TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, download_id INTEGER, divided_count INTEGER, rc INTEGER DEFAULT 0, ep INTEGER DEFAULT 0, path TEXT NOT NULL, reget_support INTEGER DEFAULT 1);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DownloadDatabaseHelper.PATH_TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, date  INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DownloadDatabaseHelper.UNKNOWN_TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type VARCHAR(20) UNIQUE);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DownloadDatabaseHelper.IGNORED_TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT UNIQUE);");
        // A webpage row inserted without a url gets the bundled home page asset as its url.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DownloadDatabaseHelper.WEBPAGE_TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, current_index INTEGER, url TEXT default 'file:///android_asset/home.html', web_thumb BLOB, title TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DownloadDatabaseHelper.HISTORY_TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, web_page_index INTEGER, web_thumb BLOB, title TEXT, url TEXT );");
    }

    /**
     * Call only after createTables, since every trigger here names tables that must already exist.
     */
    private void createTriggers(SQLiteDatabase db) {
        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_params_after_delete_download AFTER "
                + " DELETE ON download"
                + " BEGIN "
                + " DELETE FROM params WHERE download_id = "
                + " OLD._id;"
                + " END"
        );
        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_parts_after_delete_download AFTER "
                + " DELETE ON download"
                + " BEGIN "
                + " DELETE FROM parts WHERE download_id = "
                + " OLD._id;"
                + " END"
        );
        // Whenever a download's begin changes, every part of that download is given the same
        // begin; updates that leave begin unchanged do not touch parts.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS update_parts_after_update_begin AFTER "
                + " UPDATE ON download WHEN NEW.begin != OLD.begin"
                + " BEGIN "
                + " UPDATE parts SET begin = NEW.begin WHERE download_id = NEW._id;"
                + " END"
        );
        // Fires on any update after which downloaded is 0, even if it was already 0, and resets
        // downloaded of all that download's parts to 0.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS update_parts_after_update_downloaded AFTER "
                + " UPDATE ON download WHEN NEW.downloaded = 0 "
                + " BEGIN "
                + " UPDATE parts SET downloaded = NEW.downloaded WHERE download_id = NEW._id;"
                + " END"
        );
        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_history_after_delete_webpage AFTER "
                + " DELETE ON webpage"
                + " BEGIN "
                + " DELETE FROM history WHERE web_page_index = OLD._id;"
                + " END;"
        );

        // Each new webpage gets a first history row holding its values; the next trigger then
        // points the webpage's current_index at that history row's _id.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS insert_history_after_insert_webpage AFTER "
                + " INSERT ON webpage"
                + " BEGIN "
                + " INSERT INTO history (web_page_index,url, web_thumb, title) "
                + " VALUES( NEW._id, NEW.url, NEW.web_thumb, NEW.title);"
                + " END;"
        );
        db.execSQL("CREATE TRIGGER IF NOT EXISTS update_webpage_after_insert_history AFTER "
                + " INSERT ON history"
                + " BEGIN "
                + " UPDATE webpage SET current_index = NEW._id, url = NEW.url, web_thumb = NEW.web_thumb, title = NEW.title WHERE _id = NEW.web_page_index;"
                + " END;"
        );
        // While other history rows remain for the page, the page is pointed at the one with the
        // highest _id. Example: page 5 has history rows 10, 11 and 12; deleting 12 sets
        // current_index to 11 and copies row 11's url, thumbnail and title.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS update_webpage_after_delete_history AFTER "
                + " DELETE ON history WHEN 0 <> (SELECT COUNT(*) FROM history WHERE web_page_index = OLD.web_page_index) "
                + " BEGIN "
                + " UPDATE webpage SET"
                + " current_index= ( SELECT _id FROM history WHERE web_page_index = OLD.web_page_index ORDER BY _id DESC LIMIT 1 OFFSET 0 ),"
                + " url = ( SELECT url FROM history WHERE web_page_index = OLD.web_page_index ORDER BY _id DESC LIMIT 1 OFFSET 0 ),"
                + " web_thumb = ( SELECT web_thumb FROM history WHERE web_page_index = OLD.web_page_index ORDER BY _id DESC LIMIT 1 OFFSET 0 ),"
                + " title = ( SELECT title FROM history WHERE web_page_index = OLD.web_page_index ORDER BY _id DESC LIMIT 1 OFFSET 0 ) "
                + " WHERE _id = OLD.web_page_index;"
                + " END; "
        );
        // Deleting the last history row of a page deletes the page itself.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS update_webpage_after_delete_history_empty AFTER "
                + " DELETE ON history WHEN 0 == (SELECT COUNT(*) FROM history WHERE web_page_index = OLD.web_page_index) "
                + " BEGIN "
                + " DELETE FROM webpage WHERE _id = OLD.web_page_index; "
                + " END ;"
        );
        // Any update of a history row copies its title and thumbnail, but not its url, to its
        // page, whether or not that row is the page's current one.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS update_webpage_after_update_history_title AFTER "
                + " UPDATE ON history"
                + " BEGIN "
                + " UPDATE webpage SET title = NEW.title , web_thumb = NEW.web_thumb WHERE _id = NEW.web_page_index; "
                + " END;"
        );
        // When the last webpage row is deleted, a home-page row is inserted so the table never
        // stays empty.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS empty_re_insert AFTER "
                + " DELETE ON webpage WHEN 0 = (SELECT COUNT(*) FROM webpage) "
                + " BEGIN INSERT INTO webpage (url) VALUES ('file:///android_asset/home.html');"
                + " END;"
        );
    }

    /**
     * Upgrades a version-1 file. It adds lm to download and creates the webpage and history tables
     * and their triggers as createTables and createTriggers define them. ALTER TABLE has no IF NOT
     * EXISTS guard, so this must run only on a file whose download table lacks lm.
     */
    private void migrateToVersion2(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE download ADD COLUMN lm REAL");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DownloadDatabaseHelper.WEBPAGE_TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, current_index INTEGER, url TEXT default 'file:///android_asset/home.html', web_thumb BLOB, title TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DownloadDatabaseHelper.HISTORY_TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, web_page_index INTEGER, web_thumb BLOB, title TEXT, url TEXT );");

        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_history_after_delete_webpage AFTER "
                + " DELETE ON webpage"
                + " BEGIN "
                + " DELETE FROM history WHERE web_page_index = OLD._id;"
                + " END;"
        );

        db.execSQL("CREATE TRIGGER IF NOT EXISTS insert_history_after_insert_webpage AFTER "
                + " INSERT ON webpage"
                + " BEGIN "
                + " INSERT INTO history (web_page_index,url, web_thumb, title) "
                + " VALUES( NEW._id, NEW.url, NEW.web_thumb, NEW.title);"
                + " END;"
        );
        db.execSQL("CREATE TRIGGER IF NOT EXISTS update_webpage_after_insert_history AFTER "
                + " INSERT ON history"
                + " BEGIN "
                + " UPDATE webpage SET current_index = NEW._id, url = NEW.url, web_thumb = NEW.web_thumb, title = NEW.title WHERE _id = NEW.web_page_index;"
                + " END;"
        );
        db.execSQL("CREATE TRIGGER IF NOT EXISTS update_webpage_after_delete_history AFTER "
                + " DELETE ON history WHEN 0 <> (SELECT COUNT(*) FROM history WHERE web_page_index = OLD.web_page_index) "
                + " BEGIN "
                + " UPDATE webpage SET"
                + " current_index= ( SELECT _id FROM history WHERE web_page_index = OLD.web_page_index ORDER BY _id DESC LIMIT 1 OFFSET 0 ),"
                + " url = ( SELECT url FROM history WHERE web_page_index = OLD.web_page_index ORDER BY _id DESC LIMIT 1 OFFSET 0 ),"
                + " web_thumb = ( SELECT web_thumb FROM history WHERE web_page_index = OLD.web_page_index ORDER BY _id DESC LIMIT 1 OFFSET 0 ),"
                + " title = ( SELECT title FROM history WHERE web_page_index = OLD.web_page_index ORDER BY _id DESC LIMIT 1 OFFSET 0 ) "
                + " WHERE _id = OLD.web_page_index;"
                + " END; "
        );
        db.execSQL("CREATE TRIGGER IF NOT EXISTS update_webpage_after_delete_history_empty AFTER "
                + " DELETE ON history WHEN 0 == (SELECT COUNT(*) FROM history WHERE web_page_index = OLD.web_page_index) "
                + " BEGIN "
                + " DELETE FROM webpage WHERE _id = OLD.web_page_index; "
                + " END ;"
        );
        db.execSQL("CREATE TRIGGER IF NOT EXISTS update_webpage_after_update_history_title AFTER "
                + " UPDATE ON history"
                + " BEGIN "
                + " UPDATE webpage SET title = NEW.title , web_thumb = NEW.web_thumb WHERE _id = NEW.web_page_index; "
                + " END;"
        );
        db.execSQL("CREATE TRIGGER IF NOT EXISTS empty_re_insert AFTER "
                + " DELETE ON webpage WHEN 0 = (SELECT COUNT(*) FROM webpage) "
                + " BEGIN INSERT INTO webpage (url) VALUES ('file:///android_asset/home.html');"
                + " END;"
        );
        // Inserted last, so the insert trigger installed above gives this row its history entry
        // and current_index.
        insertDefaultWebpage(db);
    }

    /**
     * The insert trigger adds a history row for this page and sets its current_index.
     */
    private void insertDefaultWebpage(SQLiteDatabase db) {
        db.execSQL("INSERT INTO webpage (url) VALUES ('file:///android_asset/home.html');");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        createTriggers(db);
        insertDefaultWebpage(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 has a migration; an older version other than 1 runs no statements here,
        // though SQLiteOpenHelper still records the new version afterward.
        switch (oldVersion) {
            case 1:
                if (newVersion > 1) {
                    // setTransactionSuccessful is reached only when every migration statement
                    // succeeded. endTransaction in finally commits in that case and rolls back
                    // otherwise.
                    db.beginTransaction();
                    try {
                        migrateToVersion2(db);
                        db.setTransactionSuccessful();
                    } catch (SQLiteAbortException e) {
                        // An abort is only logged; the finally block then rolls the migration
                        // back, and the exception is not rethrown.
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                }
        }
    }
}

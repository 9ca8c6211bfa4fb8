/*
 * Checks the content provider behind the download tables through the DownloadUtils calls the app
 * makes: adding a task, the joined task query, parts and their downloaded bytes, and the notices
 * the list observes. setUp stores one chosen download folder through the path URI so new tasks
 * take it up. Joined rows are then read by column index, so a change in the join's column order
 * breaks these tests. The observer is registered with a null handler, so its count can be read
 * right after each call.
 */
package com.dalsavio.da.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.dalsavio.app.AppHost;
import com.dalsavio.da.util.DownloadUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class DownloadProviderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private ContentResolver resolver;
    private String dir;

    @Before
    public void setUp() throws Exception {
        AppHost.resetStatics();
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        dir = folder.getRoot().getAbsolutePath();
        // The folder the user picked, as DirectorySelectFragment stores it.
        ContentValues values = new ContentValues();
        values.put("path", dir);
        values.put("date", System.currentTimeMillis());
        // all on the path URI is the insert route for the chosen folder; the path shows up later
        // in column 17 of the join.
        resolver.insert(Uri.withAppendedPath(PathUri.uri, "all"), values);
    }

    private int addTask(String url) {
        // addImmediate returns the new row's URI. The id is its last segment, and the URI must
        // equal the download URI with that id appended.
        Uri inserted = DownloadUtils.addImmediate(context, Uri.parse(url));
        int id = Integer.parseInt(inserted.getLastPathSegment());
        assertEquals(ContentUris.withAppendedId(DownloadUri.uri, id), inserted);
        return id;
    }

    @Test
    public void addedTaskAppearsInJoinAndGetsParams() {
        int id = addTask("http://a.com/x.zip");
        // Arguments 2 and 0 list the new task. Columns 0 and 12 both hold the task id, 14 starts
        // at 5, and 17 holds the folder.
        Cursor c = DownloadUtils.queryJoinedTasks(context, 2, 0);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals(id, c.getInt(0));
        assertEquals(id, c.getInt(12));
        assertEquals(0, c.getInt(11));
        assertEquals(5, c.getInt(14));
        assertEquals(dir, c.getString(17));
        c.close();
        assertTrue(DownloadUtils.isInDownloads(context, Uri.parse("http://a.com/x.zip")));
        assertFalse(DownloadUtils.isInDownloads(context, Uri.parse("http://a.com/y.zip")));
        // A null URI answers false rather than throwing.
        assertFalse(DownloadUtils.isInDownloads(context, null));

        // The record written when the info arrives (DownloadUtils.updateTaskRecord's values):
        // reget_support goes to params, and add/single keeps one part.
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("url", "http://b.com/x.zip");
        values.put("file_name", "x.zip");
        values.put("type", 1);
        values.put("status", 1);
        values.put("reget_support", 0);
        // Exactly one row changes. The new url is what isInDownloads matches afterwards, column 14
        // drops to 1, and column 18 takes reget_support.
        assertEquals(1, resolver.update(Uri.withAppendedPath(DownloadUri.uri, "add/single"), values, "_id=" + id, null));
        c = DownloadUtils.queryJoinedTasksWhere(context, "_id = ?", new String[] { id + "" });
        assertTrue(c.moveToFirst());
        assertEquals("x.zip", c.getString(3));
        assertEquals(1, c.getInt(14));
        assertEquals(0, c.getInt(18));
        c.close();
        assertTrue(DownloadUtils.isInDownloads(context, Uri.parse("http://b.com/x.zip")));
        // Only type 1 rows in the archive section; a finished-only query does not list it.
        assertEquals(1, count(DownloadUtils.queryJoinedTasks(context, 1, 1)));
        assertEquals(0, count(DownloadUtils.queryJoinedTasks(context, 3, 0)));
    }

    /**
     * Closes the cursor after counting, so callers can pass a query straight in.
     */
    private static int count(Cursor c) {
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void downloadedFollowsThePartsAndSurvivesStatusUpdates() {
        int id = addTask("http://a.com/x.zip");
        // Two parts of a 100-byte task, indexes 0 and 1. Ids must be positive and increase in
        // insert order.
        int first = DownloadUtils.insertDivide(context, id, 0, 2, 100, 0, 7L, 0);
        int second = DownloadUtils.insertDivide(context, id, 1, 2, 100, 0, 7L, 0);
        assertTrue(first > 0 && second > first);

        // The total follows the latest value of each part, not the sum of all calls: 40 + 12 = 52,
        // not 30 + 12 + 40.
        DownloadUtils.updateDownloaded(context, id, first, 30);
        DownloadUtils.updateDownloaded(context, id, second, 12);
        DownloadUtils.updateDownloaded(context, id, first, 40);
        assertEquals(52, DownloadUtils.getDownloadedBytes(context, id));

        // A task status update must leave the parts' downloaded values as they were.
        DownloadUtils.updateTaskStatus(context, id, 91);
        // A task whose row was never inserted has id -1: nothing happens.
        DownloadUtils.updateTaskStatus(context, -1, 91);
        DownloadUtils.updateStatus(context, -1, 91);
        Cursor c = DownloadUtils.queryDivides(context, id);
        assertTrue(c.moveToFirst());
        // Column 6 holds downloaded bytes. Column 5 reads 50 for the second of the two parts of
        // 100 bytes.
        assertEquals(40, c.getLong(6));
        assertTrue(c.moveToNext());
        assertEquals(12, c.getLong(6));
        assertEquals(50, c.getLong(5));
        c.close();
        assertEquals(52, DownloadUtils.getDownloadedBytes(context, id));

        // Deleting the task removes its parts as well.
        DownloadUtils.deleteTasksWhere(context, "_id=" + id);
        assertEquals(0, count(DownloadUtils.queryDivides(context, id)));
    }

    @Test
    public void statusChangesReachTheListObserverButProgressDoesNot() {
        int id = addTask("http://a.com/x.zip");
        int part = DownloadUtils.insertDivide(context, id, 0, 1, 100, 0, 7L, 0);
        final int[] changes = new int[1];
        // As DownloadCenterActivity registers it.
        resolver.registerContentObserver(Uri.withAppendedPath(DownloadUri.uri, "status/#"), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes[0]++;
                    }
                });
        // A progress write and a part status write send no notice to this URI.
        DownloadUtils.updateDownloaded(context, id, part, 10);
        DownloadUtils.updateStatus(context, part, 10);
        assertEquals(0, changes[0]);
        DownloadUtils.updateTaskStatus(context, id, 10);
        assertEquals(1, changes[0]);
        DownloadUtils.addImmediate(context, Uri.parse("http://a.com/y.zip"));
        DownloadUtils.deleteTasksWhere(context, "_id=" + id);
        // One from the task status, then adding a task and deleting one notify once each: 1 + 1 +
        // 1 = 3.
        assertEquals(3, changes[0]);
    }
}

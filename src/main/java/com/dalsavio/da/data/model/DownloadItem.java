/*
 * Wraps one row of the download list: id, request url, file name, type codes, total size and
 * status, all fixed at construction. As an observer, it forwards each transaction event unchanged
 * to its own observers, so list views can listen on the item instead of the transaction.
 * getPartProgressList reads the parts table afresh on each call, so part progress is current even
 * though the other fields are not.
 */
package com.dalsavio.da.data.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalsavio.app.data.download.AbstractTask;
import com.dalsavio.app.data.download.DownloadObserver;
import com.dalsavio.da.data.download.DownloadPart;
import com.dalsavio.da.util.DownloadUtils;

import java.util.ArrayList;

/**
 * One row of the download list, built from a row of the download/params join. It observes the
 * row's transaction and passes every event on to its own observers.
 */
public class DownloadItem extends AbstractTask implements DownloadObserver {
    private final Context context;
    private final int id;
    private final String requestUrl;
    private final String fileName;
    private final int fileType;
    private final int fileSubType;
    private final long totalSize;
    private final int status;

    public DownloadItem(Context context, int id, String requestUrl, String url, String fileName,
                        int fileType, int fileSubType, long begin, long end, long totalSize,
                        long downloaded, int status, int dividedCount, int retryCount,
                        int errorPause, String path, int regetSupport) {
        this.context = context;
        this.id = id;
        this.requestUrl = requestUrl;
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileSubType = fileSubType;
        this.totalSize = totalSize;
        this.status = status;
    }

    @Override
    public void onDownloadChanged(AbstractTask target, int id, int oldStatus, int newStatus, String hint) {
        // The target is not passed on; observers see only the id, the statuses and the hint.
        notifyObservers(id, oldStatus, newStatus, hint);
    }

    public int getId() {
        return id;
    }

    /**
     * The address the user gave (r_url); url holds a placeholder until the info is fetched.
     */
    public Uri getUri() {
        // A null request url gives Uri.EMPTY rather than null, so callers always receive a Uri.
        return requestUrl != null ? Uri.parse(requestUrl) : Uri.EMPTY;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileType() {
        return fileType;
    }

    public int getFileSubType() {
        return fileSubType;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getStatus() {
        return status;
    }

    /**
     * One entry per part of the task, in part order.
     */
    public ArrayList<DownloadPart> getPartProgressList() {
        ArrayList<DownloadPart> parts = new ArrayList<DownloadPart>();
        // Reads the parts of this id through DownloadUtils; a null cursor is treated as no parts
        // and gives an empty list.
        Cursor cursor = DownloadUtils.queryDivides(context, id);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns 5 and 6 of that query are read as the part's total size and downloaded
                // size, in that order.
                parts.add(new DownloadPart(cursor.getLong(5), cursor.getLong(6)));
            }
            // Closed before returning; the list holds the values that were read, not the cursor.
            cursor.close();
        }
        return parts;
    }
}

/*
 * Immutable pair of one part's total size and its bytes downloaded so far, filled from the parts
 * table by DownloadItem.
 */
package com.dalsavio.da.data.download;

/**
 * The progress of one part of a task, from a row of the parts table.
 */
public class DownloadPart {
    private final long totalSize;
    private final long downloadedSize;

    public DownloadPart(long totalSize, long downloadedSize) {
        this.totalSize = totalSize;
        this.downloadedSize = downloadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }
}

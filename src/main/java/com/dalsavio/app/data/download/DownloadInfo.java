/*
 * Holds the metadata of one download task: source Uri, file name, total size, the server's
 * Last-Modified time, whether the server accepts Range requests, the part count, retry settings
 * and the save path. Several getter and setter pairs are aliases that read and write one shared
 * field, so a value set under one name is seen under all of them. Type and suffix are computed on
 * each call from the current file name. The target path and folder come from DownloadUtils, which
 * is handed this object.
 */
package com.dalsavio.app.data.download;

import android.net.Uri;

import com.dalsavio.da.data.file.FileTypes;
import com.dalsavio.da.util.DownloadUtils;

import java.io.File;
import java.util.Locale;

/**
 * The values one download task carries. Several callers use different names for one value, so
 * each group of accessors below shares one field. Type and suffix are derived from the file name.
 */
public class DownloadInfo {
    private Uri uri;
    private String fileName;
    /**
     * The name as first set; advanceFileIndex numbers copies of it, e.g. a.zip gives a(1).zip.
     */
    private String baseFileName;
    /**
     * Number of the last copy name tried by advanceFileIndex; setFileName resets it to 0, so
     * numbering starts again at (1) for a new name.
     */
    private int fileIndex;
    private long totalSize;
    /**
     * The server's Last-Modified time.
     */
    private long lastModified;
    /**
     * Shared by the resumable, reget and range accessors; it also decides whether splitCount is
     * used at all.
     */
    private boolean rangeSupported;
    /**
     * Defaults to 1, so a task whose count was never set downloads as a single part.
     */
    private int splitCount = 1;
    private int retryCount;
    /**
     * Seconds to wait before a retry.
     */
    private int errorPause;
    private String path;
    private String mimeType;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUrl() {
        return uri;
    }

    public void setUrl(Uri url) {
        this.uri = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        // Setting a name also resets the base name and the index, so a later advanceFileIndex
        // numbers this name and not an earlier one.
        this.fileName = fileName;
        this.baseFileName = fileName;
        this.fileIndex = 0;
    }

    /**
     * Numbers the name, keeping its extension, until no file of that name is in the folder.
     */
    public void advanceFileIndex() {
        if (baseFileName == null) {
            return;
        }
        // lastIndexOf splits at the final dot only: a.tar.gz becomes a.tar and .gz, giving
        // a.tar(1).gz. A name without a dot gets the number at its end, e.g. readme gives
        // readme(1).
        int dot = baseFileName.lastIndexOf('.');
        String name = dot >= 0 ? baseFileName.substring(0, dot) : baseFileName;
        String extension = dot >= 0 ? baseFileName.substring(dot) : "";
        // The folder is resolved once, before the loop, and every candidate name is checked in it.
        File dir = new File(DownloadUtils.getDownloadDir(this));
        // do-while: the index advances at least once even when the plain name is free; with
        // a(1).zip and a(2).zip present, the loop stops at a(3).zip.
        do {
            fileIndex++;
            fileName = name + "(" + fileIndex + ")" + extension;
        } while (new File(dir, fileName).exists());
    }

    /**
     * The extension in lower case without the dot, or "" when the name has none.
     */
    public String getSuffix() {
        // A null name gives -1 and so an empty suffix; for photo.JPG the result is jpg.
        int dot = fileName != null ? fileName.lastIndexOf('.') : -1;
        return dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    public int getType() {
        // Computed from the current name each time, so it follows setFileName and
        // advanceFileIndex; a suffix not in the FileTypes table gives 7.
        return FileTypes.getCategory(getSuffix());
    }

    public String getFilePath() {
        // Delegates entirely to DownloadUtils, which derives the path from this object.
        return DownloadUtils.getTargetFilePath(this);
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getTotal() {
        return totalSize;
    }

    public void setTotal(long total) {
        this.totalSize = total;
    }

    public long getFileSize() {
        return totalSize;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isResumable() {
        return rangeSupported;
    }

    public void setResumable(boolean resumable) {
        this.rangeSupported = resumable;
    }

    public boolean isRegetSupport() {
        return rangeSupported;
    }

    public void setRegetSupport(boolean regetSupport) {
        this.rangeSupported = regetSupport;
    }

    public boolean isRangeSupported() {
        return rangeSupported;
    }

    /**
     * Without Range support the file is one part, as the params row stores it.
     */
    public int getConcurrentCount() {
        // E.g. splitCount 4 without Range support gives 1, and with support gives 4.
        return rangeSupported ? splitCount : 1;
    }

    public void setConcurrentCount(int concurrentCount) {
        this.splitCount = concurrentCount;
    }

    public void setDivideCount(int divideCount) {
        this.splitCount = divideCount;
    }

    public int getSplitCount() {
        // Goes through getConcurrentCount, so it also falls back to 1 without Range support.
        return getConcurrentCount();
    }

    /**
     * The retry limit of the task.
     */
    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * The pause before a retry, in seconds.
     */
    public int getErrorPause() {
        return errorPause;
    }

    public void setErrorPause(int errorPause) {
        this.errorPause = errorPause;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setStorageName(String storageName) {
        // Writes the same field as setPath, so getPath returns whichever of the two was called
        // last.
        this.path = storageName;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}

package com.dalsavio.app.data.download;

/**
 * Monitors the changes on downloading information.
 */
public interface DownloadObserver {
    /**
     * Update event.
     *
     * @param target    the object about to be notified
     * @param id        transaction id
     * @param oldStatus old status
     * @param newStatus new status
     * @param hint      error hint
     */
    public void onDownloadChanged(AbstractTask target, int id,
                                  int oldStatus, int newStatus, String hint);
}

package com.dalsavio.app.data.download;

import com.dalsavio.da.util.DownloadUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractTask {
    protected String tag = "DownloadObservable";
    /**
     * registerObserver always uses this one key, so each call replaces the previously registered
     * observer. addObserver keys by the caller's key and can hold many observers.
     */
    private final String observerKey = "-1"
            + DownloadUtils.SEPARATOR + "-1";
    private final HashMap<String, DownloadObserver> observers;
    private Object lock = new Object();

    {
        observers = new HashMap<String, DownloadObserver>();
    }

    /**
     * Notifies all of the observers attaches to current subject.
     *
     * @param id        transaction id
     * @param oldStatus old status
     * @param newStatus new status
     * @param hint      error hint
     */
    public void notifyObservers(final int id, final int oldStatus,
                                final int newStatus, final String hint) {
        if (observers != null && observers.size() > 0) {
            synchronized (lock) {
                // Callbacks run on the notifying thread while lock is held. They go over a copy of
                // the keys, so an observer may remove itself; one removed meanwhile is skipped.
                Set<String> keys = new HashSet<String>(observers.keySet());
                for (String key : keys) {
                    DownloadObserver observer = Collections.synchronizedMap(observers).get(key);
                    if (observer != null) {
                        observer.onDownloadChanged(AbstractTask.this, id, oldStatus,
                                newStatus, hint);
                    }


                }
            }
        }
    }


    /**
     * Registers an observer into this subject.
     */
    public void registerObserver(DownloadObserver downloadObserver) {
        synchronized (lock) {
            observers.put(observerKey, downloadObserver);
        }
    }

    public void addObserver(DownloadObserver downloadObserver, String key) {
        synchronized (lock) {
            observers.put(key, downloadObserver);
        }
    }

    /**
     * Unregisters the observer stored under the given key.
     *
     * @param downloadObserver the observer which will be unregistered.
     * @param key              the key the observer was added with.
     */
    public void removeObserver(DownloadObserver downloadObserver, String key) {
        // Removes by key alone. Pass the same key that was given to addObserver.
        if (observers != null) {
            synchronized (lock) {
                Collections.synchronizedMap(observers).remove(key);
            }
        }

    }

}

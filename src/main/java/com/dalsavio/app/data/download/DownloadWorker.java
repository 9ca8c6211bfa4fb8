/*
 * Downloads one byte range of a file split into partCount parts. It writes the range at the part's
 * own offset in a shared file and saves progress and status through DownloadUtils. A worker is
 * built either from a DownloadInfo for a new part or from a saved part row, and execute() or
 * call() dispatches on the current state id. resumeDownload() fetches what is left with
 * downloadRange() and then moves the state through complete(), pause(), interrupt() or fail(),
 * which save the new status and notify observers. fail() and interrupt() instead reschedule the
 * transfer on the Timer while the retry policy allows.
 */
package com.dalsavio.app.data.download;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalsavio.da.state.TaskState;
import com.dalsavio.da.util.DownloadUtils;
import com.dalsavio.da.util.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Downloads one byte range of a file that is split into several parts.
 */

public class DownloadWorker extends TransactionBase {
    protected String tag = "DividedDownload";
    private Context context;
    private Timer timer;
    /**
     * Index of this part position.
     */
    private int partIndex;
    /**
     * Bytes of this part already written, counted from startOffset rather than from the start of
     * the file. It is volatile because the transfer may run on the caller's thread or on the Timer
     * thread.
     */
    private volatile long downloadedBytes = 0;
    private long fileSize;
    private long lastModified;
    private int partCount;
    private long startOffset;
    private long endOffset;
    private String filePath;
    private int downloadId;
    private long taskTime;
    /**
     * When false, commit() resets progress and the cursor constructor ignores saved progress, so
     * the part restarts from startOffset.
     */
    private boolean rangeSupported;
    private int recordId;
    private Uri uri;

    /**
     * For example, fileSize 10 split into 3 gives parts 0-2, 3-5 and 6-9. Integer division rounds
     * each boundary down, and the last part runs to fileSize - 1, so it takes the remainder.
     */
    public DownloadWorker(Context context, int index, DownloadInfo downloadInfo, String savingPath,
                          int downloadId, long taskTime, long lastModified) {
        this.context = context;
        timer = new Timer();
        currentState = stateIdle;
        partIndex = index;
        fileSize = downloadInfo.getFileSize();
        this.lastModified = lastModified;
        partCount = downloadInfo.getSplitCount();
        startOffset = downloadedBytes + fileSize * partIndex / partCount;
        if (partIndex != partCount - 1) {
            endOffset = fileSize * (partIndex + 1) / partCount - 1;
        } else {
            endOffset = fileSize - 1;
        }
        filePath = savingPath;
        uri = downloadInfo.getUri();
        this.downloadId = downloadId;
        this.taskTime = taskTime;
        rangeSupported = downloadInfo.isRangeSupported();
    }

    /**
     * Rebuilds a part from a saved row: column 0 is the record id, 2 the part index, 6 the saved
     * byte count and 7 the stored state value. With a null cursor, only context and timer are set.
     */
    public DownloadWorker(Context context, Cursor cursor, String tempFile, Uri uri, long fileSize,
                          int downloadId, long taskTime, boolean isResume, boolean rangeSupported, long lastModified) {
        this.context = context;
        timer = new Timer();
        if (cursor != null) {
            // Stored values 0, 1, 10, 91, 820, 7381 and 597871 map to idle, starting, downloading,
            // interrupted, paused, completed and canceled. Any other value leaves currentState as
            // it was.
            int state = cursor.getInt(7);
            switch (state) {
                case 0:
                    currentState = stateIdle;
                    break;
                case 1:
                    currentState = stateStarting;
                    break;
                case 10:
                    currentState = stateDownloading;
                    break;
                case 91:
                    currentState = stateInterrupted;
                    break;
                case 820:
                    currentState = statePaused;
                    break;
                case 7381:
                    currentState = stateCompleted;
                    break;
                case 597871:
                    currentState = stateCanceled;
                    break;
            }
            recordId = cursor.getInt(0);
            partIndex = cursor.getInt(2);
            this.fileSize = fileSize;
            this.lastModified = lastModified;
            this.rangeSupported = rangeSupported;
            // Saved progress is kept only on a resume against a server that honours Range;
            // otherwise the part starts again from its first byte.
            downloadedBytes = isResume && this.rangeSupported ? cursor.getLong(6) : 0;
            // The row count is taken as the number of parts, so the cursor must hold exactly one
            // row per part of this download.
            partCount = cursor.getCount();
            startOffset = this.fileSize * partIndex / partCount;
            if (partIndex != partCount - 1) {
                endOffset = this.fileSize * (partIndex + 1) / partCount - 1;
            } else {
                endOffset = this.fileSize - 1;
            }
            filePath = tempFile;
            this.uri = uri;
            this.downloadId = downloadId;
            this.taskTime = taskTime;
        }
    }

    private int insertRecord(Context context, int taskId, int splitIndex, int splitCount, long totalSize, long current, long begin, int state) {
        return DownloadUtils.insertDivide(context, taskId, splitIndex, splitCount, totalSize, current, begin, state);
    }

    /**
     * Saves the running byte count on the part's row; downloadRange() calls it after every block
     * written.
     */
    private void updateRecord(Context context, int taskId, int recordId, long current) {
        DownloadUtils.updateDownloaded(context, taskId, recordId, current);
    }

    private final int blockSize = 100 * 1024;
    /**
     * Set by pause(), commit(), fail(), interrupt(), remove() and the Last-Modified check to end
     * the read loop; volatile so a loop on another thread sees it.
     */
    private volatile boolean stopped;
    private boolean retryable = true;
    private DownloadTransaction retryPolicy;

    /**
     * Only the socket-timeout handler in downloadRange() assigns this, so it stays -1 until a
     * timeout occurs, and resumeDownload() routes on it.
     */
    private volatile int responseCode = -1;

    /**
     * Downloads the given byte range into the file and tells whether this part is complete.
     */
    private boolean downloadRange(Uri uri, String savingName, long rangeStart, long rangeEnd) {
        boolean isRangeDownloaded = false;
        HttpURLConnection connection = null;
        RandomAccessFile outputStream = null;
        // Every exit ends in a completeness check on downloadedBytes, so a part whose last block
        // arrived before a failure can still count as done.
        try {
            URL url = new URL(uri.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("connection", "close");
            connection.setAllowUserInteraction(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            // HTTP byte ranges include both ends, matching endOffset. A resumed part sends
            // startOffset + downloadedBytes as the start.
            connection.setRequestProperty("Range", "bytes=" + rangeStart + "-" + rangeEnd);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.connect();

            // A Last-Modified value that differs from the one passed in sets stopped, which skips
            // the read loop, so the part goes to fail() and its retries.
            long current = connection.getLastModified();
            if (current != lastModified) {
                retryable = false;
                stopped = true;
            } else {
                retryable = true;
                stopped = false;
            }
            byte[] buffer = new byte[blockSize];
            BufferedInputStream input = new ThrottledInputStream(connection.getInputStream());
            // Mode rwd writes each update of the file content to the device synchronously, and the
            // file is created if absent.
            outputStream = new RandomAccessFile(savingName, "rwd");


            outputStream.seek(rangeStart);
            // The loop ends on a thread interrupt, on stopped, at end of stream, or once the
            // part's full length is written.
            while (!Thread.currentThread().isInterrupted() && !stopped) {
                int size = input.read(buffer, 0, blockSize);
                if (size == -1) {
                    break;
                }
                outputStream.write(buffer, 0, size);
                downloadedBytes = downloadedBytes + size;
                updateRecord(context, downloadId, recordId, downloadedBytes);
                // The threshold is the inclusive range's length.
                if (downloadedBytes >= partLength()) {
                    isRangeDownloaded = true;
                    break;
                }
                // Waits 50 ms between blocks; an interrupt during the sleep lands in the
                // InterruptedException handler.
                Thread.sleep(50);
            }
            if (input != null) {
                input.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (!isRangeDownloaded) {
                isRangeDownloaded = downloadedBytes >= partLength();
            }
        } catch (InterruptedException e) {
            isRangeDownloaded = downloadedBytes >= partLength();
            // Restores the interrupt flag that the caught exception cleared, so the caller still
            // sees it.
            Thread.currentThread().interrupt();
        } catch (SocketTimeoutException ste) {
            // After a timeout, the response code is read so that resumeDownload() can tell a 403
            // or unknown response from a stall.
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            }
            isRangeDownloaded = responseCode != -1 && responseCode != 403
                    && downloadedBytes >= partLength();
        } catch (Exception e) {
            isRangeDownloaded = downloadedBytes >= partLength();
            e.printStackTrace();
        } finally {
            // Closing the file again here covers exits that skipped the close inside the try
            // block.
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isRangeDownloaded;
    }

    /**
     * For example, the part 0-332 gives 333.
     */
    private long partLength() {
        return endOffset - startOffset + 1;
    }

    /**
     * Routing: a finished range goes to complete(). Otherwise a known response code other than 403
     * goes to pause() when stopped, or to interrupt() when not. Code -1 or 403 goes to fail(). A
     * part that was paused, removed or committed while it read is no longer downloading and stops.
     */
    private void resumeDownload() {
        Logger.log(tag + " directlyRun");
        stopped = false;
        boolean isRangeDownloaded;
        // A part whose bytes are all saved skips the network. Otherwise only the rest is
        // requested: part 3-5 with 1 byte saved asks for bytes 4-5.
        if (downloadedBytes >= partLength()) {
            isRangeDownloaded = true;
        } else {
            isRangeDownloaded = downloadRange(uri, filePath, startOffset + downloadedBytes, endOffset);
        }
        if (isRangeDownloaded) {
            complete();
            if (timer != null) {
                timer.cancel();
            }
        } else if (currentState == stateDownloading) {
            if (responseCode != -1
                    && responseCode != 403) {
                if (stopped) {
                    pause();
                } else {
                    interrupt();
                }
            } else {
                fail();
            }
        }
    }

    /**
     * State id 1 goes through start(), which changes state before downloading. Ids 10, 91 and 820
     * resume directly. Any other id, or a null state, only returns the current state.
     */
    public TaskState execute() {
        if (currentState != null) {
            int state = currentState.getStateId();
            switch (state) {
                case 1:
                    start();
                    break;
                case 10:
                case 91:
                case 820:
                    resumeDownload();
                    break;
            }
        }
        return getState();
    }

    @Override
    public void registerObserver(DownloadObserver downloadObserver) {
        super.registerObserver(downloadObserver);
        if (downloadObserver instanceof DownloadTransaction) {
            setRetryPolicy((DownloadTransaction) downloadObserver);
        }
    }

    /**
     * Sets retry policy.
     *
     * @param policy retry policy.
     */
    public void setRetryPolicy(DownloadTransaction policy) {
        retryPolicy = policy;
    }

    public void commit() {
        Logger.log(tag + " commit");
        int oldState = -1;
        stopped = true;
        // Without Range support the server sends the whole file again, so the part starts over.
        if (!rangeSupported) {
            downloadedBytes = 0;
        }
        if (currentState != null) {
            oldState = currentState.getStateId();
            currentState.commit();
        }

        DownloadUtils.updateStatus(context, recordId, currentState.getStateId());
        // A part that was idle (old id 0) gets its row created here with the current progress and
        // taskTime. The returned id becomes recordId for later writes.
        if (oldState == 0) {
            recordId = insertRecord(context, downloadId, partIndex,
                    partCount, fileSize, downloadedBytes, taskTime, currentState.getStateId());
        }
    }

    public void start() {
        Logger.log(tag + " start");
        if (currentState != null) {
            currentState.start();
        }
        DownloadUtils.updateStatus(context, recordId, currentState.getStateId());
        resumeDownload();

    }

    @Override
    public TaskState call() {
        return execute();
    }

    /**
     * Pausing takes effect without consulting the retry policy: stopped ends the read loop, and
     * the status is saved and sent to observers with recordId as the id.
     */
    public void pause() {
        Logger.log(tag + " pause");
        int oldState = -1;
        stopped = true;
        if (currentState != null) {
            oldState = currentState.getStateId();
            currentState.pause();
        }
        DownloadUtils.updateStatus(context, recordId, currentState.getStateId());
        notifyObservers(recordId, oldState, currentState.getStateId(), null);
        if (timer != null) {
            timer.cancel();
            // Nulling the cancelled timer lets fail() or interrupt() create a fresh one, since a
            // cancelled Timer accepts no new tasks.
            timer = null;
        }
    }


    /**
     * This method also cancels the timer, which discards any retry still queued.
     */
    public void complete() {
        Logger.log(tag + " complete");
        int oldState = -1;
        stopped = false;
        if (currentState != null) {
            oldState = currentState.getStateId();
            currentState.complete();
        }
        DownloadUtils.updateStatus(context, recordId, currentState.getStateId());

        notifyObservers(recordId, oldState, currentState.getStateId(), null);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    public void fail() {
        Logger.log(tag + " fail");
        stopped = true;
        // With a policy, resumeDownload is rescheduled after getErrorPause() seconds while
        // tryRetry() allows it. Otherwise the state fails and observers are told.
        if (retryPolicy != null && retryPolicy.tryRetry()) {
            if (timer == null) {
                timer = new Timer();
            }
            // The retried resumeDownload() runs on the Timer's background thread. For example, an
            // error pause of 5 gives a 5000 ms delay.
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            resumeDownload();
                        }
                    }, retryPolicy.getErrorPause() * 1000L);
        } else {
            int oldState = -1;
            if (currentState != null) {
                oldState = currentState.getStateId();

                currentState.fail();
            }
            DownloadUtils.updateStatus(context, recordId, currentState.getStateId());
            notifyObservers(recordId, oldState, currentState.getStateId(), null);
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    public void interrupt() {
        Logger.log(tag + " intterupt");
        stopped = true;
        // This uses the same retry scheme as fail(). Only when retries run out does the state
        // become interrupted, and the timer is then dropped.
        if (retryPolicy != null && retryPolicy.tryRetry()) {
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            resumeDownload();
                        }
                    }, retryPolicy.getErrorPause() * 1000L);
        } else {
            int oldState = -1;
            if (currentState != null) {
                oldState = currentState.getStateId();

                currentState.interrupt();
            }
            DownloadUtils.updateStatus(context, recordId, currentState.getStateId());
            notifyObservers(recordId, oldState, currentState.getStateId(), null);
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Ends the read loop and saves the removed status. Unlike pause() or fail(), it notifies no
     * observers.
     */
    public void remove() {
        Logger.log(tag + " removed");
        stopped = true;
        if (currentState != null) {
            currentState.remove();
        }
        DownloadUtils.updateStatus(context, recordId, currentState.getStateId());
        if (timer != null) {
            timer.cancel();
        }
    }
}

/*
 * Runs one download task split across several DownloadWorker parts, each submitted to a fixed
 * thread pool sized by the task's concurrent count. A transaction is either rebuilt from a stored
 * task row and its part rows, or created fresh and then set up by setInfo and commit, which make
 * the files and workers. Workers report back through onDownloadChanged, where their combined
 * states move the task to pause, complete or fail. Each of these transitions stores the new status
 * through DownloadUtils, notifies observers and shuts the pool down. A timer reports progress
 * every 600 ms while the task is downloading, and a static map lets other code find a live
 * transaction by id until it is removed.
 */
package com.dalsavio.app.data.download;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.dalsavio.da.service.DownloadProtectService;
import com.dalsavio.da.service.DownloadService;
import com.dalsavio.da.state.TaskState;
import com.dalsavio.da.util.DownloadUtils;
import com.dalsavio.da.util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DownloadTransaction extends TransactionBase implements DownloadObserver {
    protected String TAG = DownloadTransaction.class.getSimpleName();
    /**
     * Static registry keyed by task id. The first transaction registered for an id wins; later
     * ones with the same id are not stored. A removed task leaves it.
     */
    private static HashMap<Integer, DownloadTransaction> transactionMap = new HashMap<Integer, DownloadTransaction>();

    /**
     * One worker per part, filled by createWorkersFromCursor or createWorkersFromInfo and
     * submitted together by startAll.
     */
    private ArrayList<DownloadWorker> workers;
    private DownloadInfo info;
    private ExecutorService executor;

    private int id;
    /**
     * Held until consumeProgress lets setProgress replace it; see progressSet.
     */
    private volatile double progress;
    /**
     * True after setProgress stores a value; while it is true, later setProgress calls are
     * ignored. consumeProgress clears it.
     */
    private boolean progressSet;
    private long fileKey;
    /**
     * Shared by all workers through tryRetry; syncState resets it to 0.
     */
    private volatile int retryCount = 0;

    private long startTime;
    private long downloadedBytes;
    private long totalSize;
    private long lastModified;
    private Timer timer;
    private final int PERIOD = 600;
    /**
     * Scheduled by both constructors and cancelled by fail, complete and remove. A cancelled Timer
     * accepts no new tasks, so reports stop for good on this object.
     */
    private TimerTask progressTask = new TimerTask() {

        @Override
        public void run() {
            // periodically report progress while downloading
            if (currentState.getStateId() == 10) {
                // Old and new state are both 10, and the file name is null.
                notifyObservers(id, 10, 10, null);
            }
        }
    };

    private boolean started;
    private boolean forceStopped;

    private Context context;

    private WeakReference<MediaPlayer> mediaPlayer;
    private WeakReference<Vibrator> vibrator;

    /**
     * Returns null for an id that was never registered or has already been removed.
     */
    public static DownloadTransaction findById(int id) {
        if (transactionMap != null) {
            return transactionMap.get(id);
        }
        return null;
    }

    /**
     * Resume is decided by whether the temp file already exists. If it does not, the stored
     * downloaded count is reset and an empty file is created first. The task registers only when
     * the cursor has at least one row.
     */
    private void createWorkersFromCursor(Context context, Cursor cursor, String filePath, long total, Uri uri, int id, long fileKey) {
        File file = new File(getFilePath(fileKey));
        boolean resume = file.exists();
        if (!resume) {
            DownloadUtils.resetDownloaded(context, this.id);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The temp file is prepared even when the cursor is null or has no part rows.
        if (cursor == null) return;

        // Each row describes one part, and every part gets its own worker with this transaction as
        // its observer.
        if (cursor.moveToFirst()) {
            register(this);

            do {
                DownloadWorker worker = new DownloadWorker(context, cursor, filePath, uri, total, id, fileKey, resume, info.isResumable(), info.getLastModified());
                worker.registerObserver(this);
                workers.add(worker);
            } while (cursor.moveToNext());

            if (!cursor.isClosed()) {
                cursor.close();
            }
        } else {
            cursor.close();
        }
    }

    /**
     * Builds one new worker per concurrent slot, indexes 0 up to count − 1, all writing to the
     * same temp file, and calls commit on each before adding it. Registers even when info is null,
     * in which case no workers are made.
     */
    private void createWorkersFromInfo(Context context, DownloadInfo info, int id, long fileKey, long lastModified) {
        register(this);

        if (info != null) {
            int size = info.getConcurrentCount();
            for (int i = 0; i < size; i++) {
                DownloadWorker worker = new DownloadWorker(context, i, info, getFilePath(fileKey), id, fileKey, lastModified);
                worker.registerObserver(this);
                worker.commit();
                workers.add(worker);
            }
        }
    }

    /**
     * Starts DownloadService with the file name as the "filename" extra and the URI as the intent
     * data, and also starts DownloadProtectService. syncState uses this to download a completed
     * task again.
     */
    private void startDownloadService(Context context, String targetFileName, Uri uri) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("filename", targetFileName);
        intent.setData(uri);
        context.startService(intent);
        context.startService(new Intent(context, DownloadProtectService.class));
    }

    /**
     * A null transaction is ignored.
     */
    public static void register(DownloadTransaction transaction) {
        if (transaction != null && transactionMap != null) {
            int id = transaction.getId();

            DownloadTransaction task = transactionMap.get(id);
            if (task == null) {
                transactionMap.put(id, transaction);
            }
        }
    }

    /**
     * Writes the task row, including the downloaded length and the file key; does nothing without
     * info.
     */
    private void updateDatabase(DownloadInfo info, int id, long downloadedLength, long fileKey) {
        if (info != null) {
            DownloadUtils.updateTaskRecord(context, info, info.isResumable(), this, id, downloadedLength, fileKey);
        }
    }

    /**
     * Moves the finished temp file to the target path; if no temp file exists, nothing happens.
     */
    private void renameFinishedFile(long fileKey) {
        if (info != null) {
            File tempFile = new File(DownloadUtils.getTempFilePath(info, fileKey));
            if (tempFile.exists()) {
                tempFile.renameTo(new File(DownloadUtils.getTargetFilePath(info)));
            }
        }
    }

    /**
     * Looks for an exact, case-sensitive name match among the entries of the download directory. A
     * missing directory makes listFiles return null, which counts as no match.
     */
    private boolean hasDownloadedFile(DownloadInfo info) {
        if (info != null) {
            String filename = info.getFileName();
            String saveDir = DownloadUtils.getDownloadDir(info);
            File dir = new File(saveDir);

            File[] children = dir.listFiles();

            if (children != null && children.length > 0) {
                for (File file : children) {
                    if (file != null && file.getName().equals(filename)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Begins running: clears started and forceStopped, stamps startTime, then submits every worker
     * to the pool.
     */
    private void startAll() {
        Logger.log(TAG + " directlyRun");
        started = false;
        forceStopped = false;
        startTime = System.currentTimeMillis();

        // pause, fail and complete call shutdownNow, and a shut-down pool rejects submit, so a
        // fresh pool is made here. A thread of the old pool may still wait in a read (a socket
        // read does not end on an interrupt, only when it returns or times out): it must end
        // first, or its part would run on two threads at once. A pause or remove during the wait
        // stands: no pool is made for a task that is no longer downloading.
        if (executor == null || executor.isShutdown()) {
            if (executor != null) {
                try {
                    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (currentState.getStateId() != 10) {
                    return;
                }
            }
            // The pool is sized by the concurrent count, as it is in setInfo and the cursor
            // constructor.
            executor = Executors.newFixedThreadPool(info.getConcurrentCount());
        }

        if (workers != null && workers.size() > 0) {
            for (DownloadWorker worker : workers) {
                executor.submit(worker);
            }
        }
    }

    public DownloadInfo getInfo() {
        return info;
    }

    /**
     * Returns the target path when the state id is 7381 (the completed status in the cursor
     * constructor's switch), otherwise the temp path for fileKey; returns null without info. The
     * result therefore depends on the state at the moment of the call.
     */
    public String getFilePath(long fileKey) {
        return info != null ?
                getState().getStateId() == 7381 ?
                        DownloadUtils.getTargetFilePath(info) : DownloadUtils.getTempFilePath(info, fileKey) : null;
    }

    /**
     * Only the first value after each consumeProgress sticks: setProgress(0.3) followed by
     * setProgress(0.5) leaves 0.3 until consumeProgress is called.
     */
    public void setProgress(double progress) {
        if (!progressSet) {
            this.progress = progress;
            progressSet = true;
        }
    }

    /**
     * Called by each worker when its state changes. A single failed or interrupted worker ends the
     * task only once retries are used up; otherwise the task moves only when the state sums below
     * match.
     */
    @Override
    public void onDownloadChanged(AbstractTask task, int id, int oldState, int newState, String filePath) {
        if (workers != null && workers.size() > 0) {
            int size = workers.size();
            int sum = 0;

            for (DownloadWorker worker : workers) {
                // retryCount reaches the retry limit + 1 only once tryRetry has returned false,
                // and other parts' calls may raise it further. One failed worker then fails the
                // whole task, but only while it is still downloading (id 10).
                if (worker.getState().getStateId() == 66430 && retryCount >= info.getRetryCount() + 1) {
                    if (currentState.getStateId() == 10) {
                        fail();
                    }
                    break;
                } else if (worker.getState().getStateId() == 91 && retryCount >= info.getRetryCount() + 1) {
                    autoPause();
                    break;
                }

                // Example: with two workers in states 7381 and 10 the sum is 7391, not 2 × 7381 =
                // 14762, so nothing completes yet. After a break, the sum covers only the workers
                // seen so far.
                sum += worker.getState().getStateId();
            }

            // the sum equals state * count only when every worker is in that state
            if (sum == 91 * size && currentState.getStateId() == 10) {
                autoPause();
            }

            if (sum == 7381 * size && currentState.getStateId() == 10) {
                complete();
            }

            if (sum == 66430 * size && currentState.getStateId() == 10) {
                fail();
            }
        }

        // Only calls where oldState equals newState are forwarded here, with the task's current
        // state in place of newState; task transitions notify observers themselves.
        if (oldState == newState) {
            notifyObservers(this.id, oldState, currentState.getStateId(), info.getFileName());
        }
    }

    /**
     * Sets up a task made by the second constructor with a fresh pool and an empty worker list,
     * both sized by the concurrent count. It must come before commit, whose idle branch builds the
     * files and workers from this info.
     */
    public void setInfo(DownloadInfo info) {
        this.info = info;
        this.totalSize = this.info.getTotalSize();
        this.executor = Executors.newFixedThreadPool(this.info.getConcurrentCount());
        this.workers = new ArrayList<DownloadWorker>(this.info.getConcurrentCount());
        this.lastModified = info.getLastModified();
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public long getFileKey() {
        return fileKey;
    }

    public void setForceStopped(boolean forceStopped) {
        this.forceStopped = forceStopped;
    }

    /**
     * Rebuilds a stored task from its row: column 11 picks the state, other columns fill a new
     * DownloadInfo, and the part rows from queryDivides become workers. A status not listed in the
     * switch leaves currentState unset.
     */
    public DownloadTransaction(Context context, Cursor cursor, WeakReference<MediaPlayer> player, WeakReference<Vibrator> vibrator) {
        this.context = context;
        this.mediaPlayer = player;
        this.vibrator = vibrator;

        if (cursor != null) {
            switch (cursor.getInt(11)) {
                case 10:
                    currentState = stateDownloading;
                    break;

                case 1:
                    currentState = stateStarting;
                    break;

                case 0:
                    currentState = stateIdle;
                    break;

                case 66430:
                    currentState = stateFailed;
                    break;

                case 7381:
                    currentState = stateCompleted;
                    break;

                case 597871:
                    currentState = stateCanceled;
                    break;

                case 820:
                    currentState = statePaused;
                    break;

                case 91:
                    currentState = stateInterrupted;
                    break;
            }
        }

        totalSize = cursor.getLong(8);
        info = new DownloadInfo();
        info.setFileName(cursor.getString(3));
        info.setUri(Uri.parse(cursor.getString(2)));
        info.setTotalSize(totalSize);
        lastModified = cursor.getLong(9);
        info.setLastModified(lastModified);
        int concurrentCount = cursor.getInt(14);
        info.setConcurrentCount(concurrentCount);
        info.setRetryCount(cursor.getInt(15));
        info.setErrorPause(cursor.getInt(16));
        info.setStorageName(cursor.getString(17));
        info.setResumable((cursor.getInt(18) == 1));

        // Without resume support the bytes already written count for nothing, so the count starts
        // at 0.
        if (info.isResumable()) {
            downloadedBytes = cursor.getLong(10);
        } else {
            downloadedBytes = 0l;
        }

        if (info != null) {
            executor = Executors.newFixedThreadPool(info.getConcurrentCount());
            workers = new ArrayList<DownloadWorker>(info.getConcurrentCount());
        }

        // id and fileKey must be set before getFilePath and the part query run, because both use
        // them.
        this.id = cursor.getInt(0);
        this.fileKey = cursor.getLong(6);
        createWorkersFromCursor(context, DownloadUtils.queryDivides(this.context, this.id), getFilePath(fileKey),
                info.getTotalSize(), info.getUri(), this.id, fileKey);

        // A completed or failed task is not run again (downloading a completed one again makes a
        // new task), so it reports no progress.
        if (currentState.getStateId() != 7381 && currentState.getStateId() != 66430) {
            timer = new Timer();
            timer.schedule(progressTask, 0, PERIOD);
        }
    }

    /**
     * Creates a new task in the idle state and registers it at once. info stays null until setInfo
     * is called.
     */
    public DownloadTransaction(Context context,
                               MediaPlayer player, Vibrator vibrator, int id, long fileKey, long lastModified) {
        currentState = stateIdle;
        this.context = context;
        this.mediaPlayer = new WeakReference<MediaPlayer>(player);
        this.vibrator = new WeakReference<Vibrator>(vibrator);
        downloadedBytes = 0l;

        this.id = id;
        this.fileKey = fileKey;
        this.lastModified = lastModified;

        register(this);

        timer = new Timer();
        timer.schedule(progressTask, 0, PERIOD);
    }


    /**
     * Passes info.getFilePath to observers, unlike pause, complete and remove, which pass the file
     * name.
     */
    public void fail() {
        Logger.log(TAG + " fail");
        int oldState = currentState.getStateId();

        if (currentState != null) {
            currentState.fail();
        }

        DownloadUtils.updateTaskStatus(context, this.id, currentState.getStateId());
        if (info != null) {
            notifyObservers(id, oldState, currentState.getStateId(), info.getFilePath());
        } else {
            notifyObservers(id, oldState, currentState.getStateId(), null);
        }

        // shutdownNow interrupts the workers; startAll makes a new pool if the task runs again.
        if (executor != null) {
            executor.shutdownNow();
        }

        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public TaskState call() {
        return runTask();
    }

    /**
     * State 1 (starting) goes through start, which changes and stores the state; state 10
     * (downloading) restarts the workers directly; any other state does nothing. Returns the state
     * after that.
     */
    public TaskState runTask() {
        if (currentState != null) {
            if (currentState.getStateId() == 1) {
                start();
            } else if (currentState.getStateId() == 10) {
                startAll();
            }
        }
        return getState();
    }

    public int getErrorPause() {
        // Falls back to 10 when no info is set.
        return info != null ? info.getErrorPause() : 10;
    }

    /**
     * Applies the state's commit step, then acts on the old state. An idle task gets a free file
     * name, its task row, its temp file and new workers. A completed task has its row deleted and
     * is downloaded again through the service. An interrupted, paused or downloading task commits
     * each of its workers. Returns the old state id.
     */
    public int syncState() {
        // Each sync starts a fresh retry budget.
        retryCount = 0;
        // Reloads the byte count stored for this id.
        downloadedBytes = DownloadUtils.getDownloadedBytes(context, id);
        int oldState = -1;

        if (currentState != null) {
            oldState = currentState.getStateId();
            currentState.commit();
        }

        DownloadUtils.updateTaskStatus(context, this.id, currentState.getStateId());

        if (oldState == 0) {
            // Calls advanceFileIndex for as long as a file with the current file name exists in
            // the download directory.
            while (hasDownloadedFile(info)) {
                info.advanceFileIndex();
            }

            // The row is written after the name is settled and before the files and workers are
            // made.
            updateDatabase(info, id, downloadedBytes, fileKey);

            try {
                File file = new File(DownloadUtils.getDownloadDir(info));
                if (!file.exists()) {
                    file.mkdirs();
                }

                file = new File(getFilePath(fileKey));
                if (!file.exists()) {
                    file.createNewFile();
                }

                createWorkersFromInfo(context, info, this.id, fileKey, lastModified);

                // A negative id removes the task right after its workers are built.
                if (id < 0) {
                    remove();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                remove();
            } catch (IOException e) {
                e.printStackTrace();
                // No file, so no workers: back to idle, from where the task fails instead of
                // running with nothing to do.
                currentState = stateIdle;
                fail();
            }
        } else if (oldState == 7381) {
            if (info != null) {
                Uri uri = info.getUri();
                String filename = info.getFileName();

                // The old row is deleted before the service is asked to download the same URI
                // again.
                DownloadUtils.deleteTasksWhere(context, "_id=" + id);
                if (uri != null) {
                    startDownloadService(context, filename, uri);
                }
            }
        } else if (oldState == 91 || oldState == 820 || oldState == 10) {
            if (workers != null && workers.size() > 0) {

                for (DownloadWorker worker : workers) {
                    worker.commit();
                }
            }
        }

        return oldState;
    }

    /**
     * Observers receive the state before the sync as the old state and the resulting state as the
     * new one.
     */
    public void commit() {
        Logger.log(TAG + " commit");
        int syncResult = syncState();
        notifyObservers(id, syncResult, currentState.getStateId(), info.getFilePath());
    }

    /**
     * Changes the state, stores it, then submits the workers through startAll.
     */
    public void start() {
        Logger.log(TAG + " start");

        if (currentState != null) {
            currentState.start();
        }
        DownloadUtils.updateTaskStatus(context, id, currentState.getStateId());

        startAll();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Returns the previous state id. Only workers in state 1 or 10 are paused; the timer keeps
     * running, but its task reports only in state 10.
     */
    public int pause() {
        Logger.log(TAG + " pause");
        started = false;
        int oldState = -1;

        if (currentState != null) {
            oldState = currentState.getStateId();
            currentState.pause();
        }

        DownloadUtils.updateTaskStatus(context, id, currentState.getStateId());

        if (workers != null && workers.size() > 0) {
            for (DownloadWorker worker : workers) {
                if (worker != null) {
                    if (worker.getState().getStateId() == 1 || worker.getState().getStateId() == 10) {
                        worker.pause();
                    }
                }
            }
        }

        if (executor != null) {
            executor.shutdownNow();
        }

        // A task without resume support restarts from zero, so its stored downloaded count is
        // cleared.
        if (!info.isResumable()) {
            DownloadUtils.resetDownloaded(context, id);
        }

        return oldState;
    }

    /**
     * pause alone notifies nobody; this adds the notification, and it is the path
     * onDownloadChanged uses.
     */
    public void autoPause() {
        int oldState = pause();
        notifyObservers(id, oldState, currentState.getStateId(), info.getFileName());
    }

    public void complete() {
        Logger.log(TAG + " complete");
        int oldState = -1;

        if (currentState != null) {
            oldState = currentState.getStateId();
            currentState.complete();
        }

        DownloadUtils.updateTaskStatus(context, id, currentState.getStateId());

        // Both weak references must be present; their referents may already be cleared, in which
        // case null is passed on.
        if (mediaPlayer != null && vibrator != null) {
            DownloadUtils.notifyComplete(context.getApplicationContext(), mediaPlayer.get(), vibrator.get());
        }

        // The temp file is renamed before observers hear of the completion.
        renameFinishedFile(fileKey);
        notifyObservers(id, oldState, currentState.getStateId(), info.getFileName());

        if (executor != null) {
            executor.shutdownNow();
        }

        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Removes every worker not already in state 597871, notifies, and stops the pool and the
     * timer. It then drops the id from the registry, so findById returns null and a new
     * transaction with this id can register.
     */
    public void remove() {
        Logger.log(TAG + " removed");
        int oldState = -1;

        if (currentState != null) {
            oldState = currentState.getStateId();
            currentState.remove();
        }

        DownloadUtils.updateTaskStatus(context, id, currentState.getStateId());

        if (workers != null && workers.size() > 0) {
            for (DownloadWorker worker : workers) {
                if (worker != null) {
                    if (worker.getState().getStateId() != 597871) {
                        worker.remove();
                    }
                }
            }
        }

        if (info != null) {
            notifyObservers(id, oldState, currentState.getStateId(), info.getFileName());
        } else {
            notifyObservers(id, oldState, currentState.getStateId(), null);
        }

        if (executor != null) {
            executor.shutdownNow();
        }

        if (timer != null) {
            timer.cancel();
        }
        transactionMap.remove(id);
    }

    public String getSavePath() {
        return info != null ? getState().getStateId() == 7381 ? DownloadUtils.getTargetFilePath(info)
                : DownloadUtils.getTempFilePath(info, fileKey) : null;
    }

    public synchronized boolean tryRetry() {
        // With a retry limit of 3, calls 1 to 3 return true and from the fourth on retryCount is 4
        // or more, which onDownloadChanged tests for. Synchronized because workers call this
        // concurrently.
        ++retryCount;
        if (retryCount <= info.getRetryCount()) {
            return true;
        }
        return false;
    }

    public int getId() {
        return id;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * Returns the current value and lets the next setProgress replace it.
     */
    public double consumeProgress() {
        progressSet = false;
        return progress;
    }

    /**
     * Clears the value but not progressSet, so while a value is still set, a setProgress before
     * the next consumeProgress is ignored.
     */
    public void resetProgress() {
        this.progress = 0;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isForceStopped() {
        return forceStopped;
    }
}

/*
 * Schedules download transactions in two queues: runningQueue, capped at the concurrent count, and
 * waitingQueue. Tasks enter the waiting queue through addTask, restoreAll or markStarted.
 * startNext then moves committed ones into running slots and calls runTask while slots are free
 * and the network rule allows. Completion, failure, pause and deletion all go through release,
 * which drops the task from both queues and starts the next one. State changes reported by
 * transactions are forwarded unchanged to this object's own observers.
 */
package com.dalsavio.da.data.download;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;

import com.dalsavio.app.data.download.AbstractTask;
import com.dalsavio.app.data.download.DownloadInfo;
import com.dalsavio.app.data.download.DownloadObserver;
import com.dalsavio.app.data.download.DownloadTransaction;
import com.dalsavio.app.data.download.ObjectQueue;
import com.dalsavio.da.util.DownloadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Keeps the tasks of DownloadService: up to the concurrent count run, the other committed ones
 * wait. Called only from the service's worker thread. Every transaction event is passed on to the
 * observers (the service), which post it back here as a message.
 */
public class TaskManager extends AbstractTask implements DownloadObserver {

	private Context context;
	private WeakReference<MediaPlayer> player;
	private WeakReference<Vibrator> vibrator;
	/**
	 * When true, startNext applies the Wi-Fi rule read through DownloadUtils.
	 */
	private boolean checkEnvironment;
	private Handler uiHandler;
	private boolean started;

	private ObjectQueue<DownloadTransaction> runningQueue;
	private ObjectQueue<DownloadTransaction> waitingQueue;

	public TaskManager(Context context, WeakReference<MediaPlayer> player,
			WeakReference<Vibrator> vibrator, boolean runningGrowable,
			boolean waitingGrowable, boolean checkEnvironment, int concurrentCount) {
		this.context = context;
		this.player = player;
		this.vibrator = vibrator;
		this.checkEnvironment = checkEnvironment;
		runningQueue = new ObjectQueue<DownloadTransaction>(context, concurrentCount);
		runningQueue.setGrowable(runningGrowable);
		waitingQueue = new ObjectQueue<DownloadTransaction>(context);
		waitingQueue.setGrowable(waitingGrowable);
	}

	public void setUiHandler(Handler uiHandler) {
		this.uiHandler = uiHandler;
	}

	public void addObserver(DownloadObserver observer) {
		registerObserver(observer);
	}

	@Override
	public void onDownloadChanged(AbstractTask target, int id, int oldStatus, int newStatus, String hint) {
		// The target is dropped; observers receive only the id, the old and new status and the
		// hint.
		notifyObservers(id, oldStatus, newStatus, hint);
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Restores every row of the download table once.
	 */
	public void start() {
		started = true;
		restoreAll();
	}

	/**
	 * Takes the given transactions in, or every row of the download table when none is given. A
	 * task that is still registered keeps running; one built from its row is committed again when
	 * it was downloading.
	 */
	public void restoreAll(DownloadTransaction... transactions) {
		// With arguments, only those transactions are taken in, all treated as live, and the table
		// is not read.
		if (transactions.length > 0) {
			for (DownloadTransaction trans : transactions) {
				restore(trans, true);
			}
			return;
		}
		Cursor cursor = DownloadUtils.queryJoinedTasksWhere(context, null, null);
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			// Column 0 is the task id. A transaction already in memory is reused, so a task is not
			// built twice.
			DownloadTransaction trans = DownloadTransaction.findById(cursor.getInt(0));
			boolean live = trans != null;
			if (!live) {
				// A new transaction is built from the row and registered, so findById finds it
				// later.
				trans = new DownloadTransaction(context, cursor, player, vibrator);
				DownloadTransaction.register(trans);
			}
			restore(trans, live);
		}
		cursor.close();
	}

	private void restore(DownloadTransaction trans, boolean live) {
		// Observed in every case, live ones included, so their events reach this manager.
		trans.registerObserver(this);
		int state = trans.getState().getStateId();
		// Only a live downloading task (state 10) goes straight into a free running slot. A
		// rebuilt one, or one finding no free slot, is committed again instead. State 1 goes to
		// the waiting queue, and any other state is not queued.
		if (state == 10 && live && !runningQueue.isFull()) {
			runningQueue.enqueue(trans);
		} else if (state == 10) {
			// Back to 1: the service answers with requeueTask, which queues it.
			trans.commit();
		} else if (state == 1) {
			waitingQueue.enqueue(trans);
		}
	}

	/**
	 * Applies a new concurrent count. Running tasks beyond it are paused and committed again, so
	 * they wait.
	 */
	public void applyConcurrentCount(int concurrentCount) {
		// resize returns the transactions that no longer fit, or null when none are cut, and
		// entries of the array may be null.
		DownloadTransaction[] cut = runningQueue.resize(concurrentCount);
		if (cut != null) {
			for (DownloadTransaction trans : cut) {
				if (trans != null) {
					trans.pause();
					trans.commit();
				}
			}
		}
		// Also fills any slots a larger count opened; going from 2 to 4 lets up to two waiting
		// tasks start.
		startNext();
	}

	public void addTask(Uri uri, String... names) {
		Uri resolved = DownloadUtils.resolveRedirect(context, uri);
		if (resolved == null) {
			// Not reachable: the fetch below fails the task.
			resolved = uri;
		}
		// Both the given and the resolved link are checked, so a link that redirects to a file
		// already in the list is caught too. The handler then gets message 2 and nothing is added.
		if (DownloadUtils.isInDownloads(context, uri) || DownloadUtils.isInDownloads(context, resolved)) {
			if (uiHandler != null) {
				uiHandler.obtainMessage(2).sendToTarget();
			}
			return;
		}
		// The row is inserted before the info is fetched; a null Uri means no row was written, and
		// the method stops there.
		Uri row = DownloadUtils.addImmediate(context, uri);
		if (row == null) {
			return;
		}
		// The id of the inserted row becomes the task id. WeakReference.get returns null once a
		// referent is collected, and the transaction receives the values as they are.
		DownloadTransaction trans = new DownloadTransaction(context, player.get(), vibrator.get(),
				(int) ContentUris.parseId(row), System.currentTimeMillis(), 0);
		// Registered before fail or commit, so those state changes reach the observers.
		trans.registerObserver(this);

		DownloadInfo info = DownloadUtils.fetchDownloadInfo(context, resolved);
		// A page (text/html) is no file: it comes back without a name. The parts are cut from the
		// total, so a file of unknown size (-1) would end at once, empty: it fails.
		if (info == null || info.getFileName() == null || info.getTotal() < 0) {
			// The row stays and the task is marked failed, but it is not queued.
			trans.fail();
			return;
		}
		// Only the first name is used, and a null one keeps the server's name; setFileName also
		// resets the copy numbering.
		if (names.length > 0 && names[0] != null) {
			info.setFileName(names[0]);
		}
		trans.setInfo(info);
		// Enqueued before the commit, so the task is already waiting when its state changes.
		waitingQueue.enqueue(trans);
		trans.commit();
	}

	/**
	 * The task was committed (state 1): it runs when a slot is free, else it waits.
	 */
	public void markStarted(int id) {
		// Taking the task out first and enqueueing it again below keeps it from appearing twice in
		// waitingQueue; a task not found there is looked up in the registry.
		DownloadTransaction trans = waitingQueue.removeById(id);
		if (trans == null) {
			trans = DownloadTransaction.findById(id);
		}
		// A finished task committed again lost its row to a new task of the same link: leave it.
		if (trans == null || trans.getState().getStateId() != 1 || !hasRow(id)) {
			return;
		}
		// Goes to the tail, and startNext may run it at once if a slot is free.
		waitingQueue.enqueue(trans);
		startNext();
	}

	private boolean hasRow(int id) {
		// Queries the join for this id; a null cursor counts as no row.
		Cursor cursor = DownloadUtils.queryJoinedTasksWhere(context, "_id = ?", new String[] {String.valueOf(id)});
		if (cursor == null) {
			return false;
		}
		boolean found = cursor.getCount() > 0;
		cursor.close();
		return found;
	}

	/**
	 * A task that was downloading was committed again: it waits for a slot once more.
	 */
	public void requeueTask(int id) {
		// Freeing the running slot first lets the startNext called by markStarted fill it with
		// this task or another.
		runningQueue.removeById(id);
		markStarted(id);
	}

	public void completeTask(int id) {
		// A finished task frees its slot, and the next waiting task may start.
		release(id);
	}

	public void handleFailure(int oldState, int id) {
		release(id);
	}

	public void handlePause(int oldState, int id) {
		release(id);
	}

	/**
	 * The task was removed: its row goes too.
	 */
	public void deleteTask(int oldState, int id) {
		// The row is deleted through DownloadUtils before the slot is freed.
		DownloadUtils.deleteTask(context, id);
		release(id);
	}

	/**
	 * Commits every paused task. auto (network or boot) leaves the ones the user paused; ignoreEnv
	 * lets them run without Wi-Fi.
	 */
	public void startDownloads(boolean auto, boolean ignoreEnv) {
		Cursor cursor = DownloadUtils.queryJoinedTasksWhere(context, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				DownloadTransaction trans = DownloadTransaction.findById(cursor.getInt(0));
				// Tasks without a transaction in memory are skipped; when auto is set, so are
				// those for which isForceStopped is true. && binds before ||.
				if (trans == null || auto && trans.isForceStopped()) {
					continue;
				}
				int state = trans.getState().getStateId();
				// Only these two states are committed; every other state is left alone.
				if (state == 820 || state == 91) {
					if (ignoreEnv) {
						// setStarted(true) lets startNext run the task even when the Wi-Fi rule
						// would hold it back.
						trans.setStarted(true);
					}
					trans.commit();
				}
			}
			cursor.close();
		}
		// Runs even when the query gave no cursor, so waiting tasks still get free slots.
		startNext();
	}

	public void pauseAll() {
		ArrayList<DownloadTransaction> tasks = new ArrayList<DownloadTransaction>();
		// Running tasks are taken out one by one by the id of the head, and waiting ones by
		// dequeue, so both queues are empty before any task is paused.
		while (!runningQueue.isEmpty()) {
			tasks.add(runningQueue.removeById(runningQueue.peek().getId()));
		}
		while (!waitingQueue.isEmpty()) {
			tasks.add(waitingQueue.dequeue());
		}
		for (DownloadTransaction trans : tasks) {
			int state = trans.getState().getStateId();
			// Only states 1 and 10 are auto-paused; tasks in other states just leave the queues.
			if (state == 1 || state == 10) {
				trans.autoPause();
			}
		}
	}

	private void release(int id) {
		runningQueue.removeById(id);
		// Removed from both queues, since the id may be in either or in neither.
		waitingQueue.removeById(id);
		startNext();
	}

	/**
	 * Runs waiting tasks in order while a slot is free. A task that may not run now (Wi-Fi only,
	 * no Wi-Fi, and the user did not insist) keeps waiting; one no longer committed is dropped.
	 */
	private void startNext() {
		// Blocked only when checking is on, the environment setting from DownloadUtils holds and
		// Wi-Fi is off. E.g. on mobile data with the setting on, allowed is false.
		boolean allowed = !(checkEnvironment && DownloadUtils.isDownloadInEnvironment(context)
				&& !DownloadUtils.isWifiConnected(context));
		// The size is read once, so each task present at the start is looked at no more than once,
		// and tasks put back at the tail are not met again in this pass.
		int size = waitingQueue.size();
		for (int i = 0; i < size && !runningQueue.isFull(); i++) {
			DownloadTransaction trans = waitingQueue.dequeue();
			// A task no longer in state 1 is dropped from the queue, not put back.
			if (trans.getState().getStateId() != 1) {
				continue;
			}
			if (allowed || trans.isStarted()) {
				runningQueue.enqueue(trans);
				trans.runTask();
			} else {
				// Put back at the tail, keeping its order relative to the other tasks that are
				// held back.
				waitingQueue.enqueue(trans);
			}
		}
	}
}

/*
 * Runs the download engine as a long-lived service. Start intents and TaskManager state changes
 * become numbered messages, handled one at a time on a single HandlerThread, while toasts go
 * through a handler on the creating thread. onCreate sets up the worker, the time-tick receiver,
 * the foreground request and the clipboard listener. onStartCommand then creates the TaskManager
 * lazily, applies the concurrent task count, and maps the intent's data or action to add,
 * start-all or pause-all messages. It binds DownloadProtectService and rebinds it when that
 * binding drops, and onDestroy undoes these steps and quits the worker looper.
 */
package com.dalsavio.da.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.widget.Toast;

import com.dalsavio.app.ProtectingShield;
import com.dalsavio.app.R;
import com.dalsavio.da.data.stats.EventTracker;
import com.dalsavio.app.data.download.AbstractTask;
import com.dalsavio.app.data.download.DownloadObserver;
import com.dalsavio.app.data.download.DownloadTransaction;
import com.dalsavio.da.data.download.TaskManager;
import com.dalsavio.da.ui.activity.ClipperBoardCopiedActivity;
import com.dalsavio.da.util.DownloadUtils;
import com.dalsavio.da.util.NotificationHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class DownloadService extends Service implements DownloadObserver {

	/**
	 * Process id of this app, reused as the notification id for every startForeground call here.
	 */
	private static final int processId = android.os.Process.myPid();

	private WorkerHandler workerHandler;
	private HandlerThread handlerThread;
	private Looper looper;
	private MediaPlayer player;
	private Vibrator vibrator;

	private TimeTickReceiver timeTickReceiver;
	private TaskManager taskManager;
	private ForegroundConnection foregroundConnection;

	private ProtectConnection protectConnection;
	private ServiceBinder binder;

	/**
	 * Message codes for uiHandler; they are compile-time constants so they can serve as switch
	 * labels in its handleMessage.
	 */
	private final int taskSucceededCode = 1;
	private final int taskExistsCode = 2;

	/**
	 * Kept as a field so the listener can read the current clip and onDestroy can remove the
	 * listener.
	 */
	ClipboardManager clipboardManager;
	private ClipboardManager.OnPrimaryClipChangedListener clipListener;

	/**
	 * Loads the raw resource into a player that is prepared synchronously, set to a tenth of full
	 * volume and not looping. If any step throws IOException, the player is released and null is
	 * returned, so player may be null afterwards.
	 */
	private MediaPlayer createPlayer(final Context context) {
		final MediaPlayer player = new MediaPlayer();
		try {
			final AssetFileDescriptor descriptor = context.getResources()
					.openRawResourceFd(R.raw.dc);
			try {
				player.setDataSource(descriptor.getFileDescriptor(),
						descriptor.getStartOffset(), descriptor.getLength());
			} finally {
				descriptor.close();
			}

			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setLooping(false);
			player.setVolume(0.1f, 0.1f);
			player.prepare();
		} catch (final IOException e) {
			player.release();
			return null;
		}

		return player;
	}

	/**
	 * Built without a Looper, so it is bound to the thread that creates the service, and the
	 * toasts run there. For taskSucceededCode, msg.obj must be a String.
	 */
	private Handler uiHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case taskSucceededCode:
				if (DownloadUtils.isPopMessageEnabled(DownloadService.this)) {
					String message = (String) msg.obj;
					Toast.makeText(DownloadService.this,
							getString(R.string.task_download_successed, message), Toast.LENGTH_SHORT)
						.show();
				}
				break;
			case taskExistsCode:
				Toast.makeText(DownloadService.this, R.string.task_exist, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The player and vibrator are passed as weak references, so TaskManager does not keep them
	 * alive past releasePlayer; the player reference can already be null if createPlayer failed.
	 * Registering this service as an observer routes every state change back through
	 * onDownloadChanged.
	 */
	private void createTaskManager(int concurrentCount) {
		taskManager = new TaskManager(this, new WeakReference<MediaPlayer>(
				player), new WeakReference<Vibrator>(vibrator), false, true,
				true, concurrentCount);

		// Set UI handler
		taskManager.setUiHandler(uiHandler);
		taskManager.addObserver(this);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service context.
	 */
	private void openClipperActivity(String url) {
		Intent intent = new Intent(DownloadService.this,
				ClipperBoardCopiedActivity.class);
		intent.setData(Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	private Vibrator getVibrator(Context context) {
		return (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
	}

	/**
	 * Only the text of the first clip item is checked. A URL that DownloadUtils accepts is sent to
	 * the worker as message 12, which opens ClipperBoardCopiedActivity with it; nothing is sent
	 * before initWorkers has created workerHandler.
	 */
	private void registerClipboardListener() {
		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboardManager.addPrimaryClipChangedListener(clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {

					@Override
					public void onPrimaryClipChanged() {
						ClipData clipData = clipboardManager.getPrimaryClip();
						// An empty clipboard, or a first item without text, ends here without a
						// message.
						if (clipData == null || clipData.getItemCount() == 0) {
							return;
						}
						CharSequence text = clipData.getItemAt(0).getText();
						if (text == null) {
							return;
						}
						 String url = text.toString();
						if (DownloadUtils.isValidUrl(url) && workerHandler != null) {
							Message message = workerHandler.obtainMessage(12);
							message.obj = url;
							// Handle the copied URL after a one second delay.
							workerHandler.sendMessageDelayed(message, 1000);
						}
					}
				});
	}

	/**
	 * Posting to uiHandler means the toast is shown on the thread that owns uiHandler, whatever
	 * thread calls this.
	 */
	private void notifySuccess(String msg) {
		if (uiHandler != null) {
			Message message = uiHandler.obtainMessage(taskSucceededCode);
			message.obj = msg;
			message.sendToTarget();
		}
	}

	/**
	 * Order matters: the thread must be started before getLooper, which waits for the looper to
	 * exist, and workerHandler is created last so it is bound to that looper. onStartCommand calls
	 * this again when workerHandler is null.
	 */
	private void initWorkers() {
		handlerThread = new HandlerThread("DownloadService");
		handlerThread.start();
		player = createPlayer(this);
		vibrator = getVibrator(this);
		looper = handlerThread.getLooper();
		workerHandler = new WorkerHandler(looper);
	}

	/**
	 * A second call finds player already null and only cancels the vibrator.
	 */
	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		if (vibrator != null) {
			vibrator.cancel();
		}
	}

	/**
	 * Android 4.3 and above, use an empty service and make it front with the
	 * {@link DownloadService}'s {@link Notification}. Android before 4.3, start
	 * foreground directly with an empty notification.
	 */
	private void startForegroundIfNeeded() {
		// On the newer path the actual startForeground call is made in ForegroundConnection once
		// the bind connects.
		if (Build.VERSION.SDK_INT < 18) {
			startForeground(processId, new Notification());
		} else {
			bindService(new Intent(this, ForegroundService.class),
					foregroundConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * Observer callback from TaskManager. Each (newState, oldState) pair becomes a worker message, so
	 * TaskManager is driven from the worker thread. The notification is refreshed on every call.
	 */
	@Override
	public void onDownloadChanged(AbstractTask task, int taskId, int oldState,
			int newState, String msg) {
		NotificationHelper.getInstance(this).showDownloadNotification();
		Message message = null;
		// For example, newState 1 from oldState 10 posts message 11 (requeueTask) with arg1 =
		// taskId. newState 1 from oldState 0 records "Committed" and posts message 7
		// (markStarted).
		switch (newState) {
		case 1:
			// Old state 10 requeues the task and skips the committed/started path below.
			if (oldState == 10) {
				if (workerHandler != null) {
					message = workerHandler.obtainMessage(11);
					message.arg1 = taskId;
				}
				break;
			}
			if (oldState == 0) {
				EventTracker.trackEvent("done", "Committed");
			}
			if (workerHandler != null) {
				message = workerHandler.obtainMessage(7);
				message.arg1 = taskId;
			}
			break;
		// Both states post message 6, which calls handlePause(oldState, taskId) on the worker.
		case 91:
		case 820:
			if (workerHandler != null) {
				message = workerHandler.obtainMessage(6);
				message.arg1 = oldState;
				message.arg2 = taskId;
			}
			break;
		// Shows the success toast with msg, records "Successed" only when coming from state 10,
		// then posts message 5 so that completeTask(taskId) runs on the worker.
		case 7381:
			notifySuccess(msg);
			if (oldState == 10) {
				EventTracker.trackEvent("done", "Successed");
			}
			if (workerHandler != null) {
				message = workerHandler.obtainMessage(5);
				message.arg1 = taskId;
			}
			break;
		// The failure is tracked for every old state, but the message depends on it: 0 or 1 gives
		// handleFailure(oldState, taskId), 10 gives completeTask(taskId), and any other old state
		// sends nothing.
		case 66430:
			EventTracker.trackEvent("done", "Failed");
			if (workerHandler != null) {
				if (oldState == 0 || oldState == 1) {
					message = workerHandler.obtainMessage(4);
					message.arg1 = oldState;
					message.arg2 = taskId;
				} else if (oldState == 10) {
					message = workerHandler.obtainMessage(5);
					message.arg1 = taskId;
				}
			}
			break;
		// Posts message 10, which calls deleteTask(oldState, taskId) on the worker.
		case 597871:
			if (workerHandler != null) {
				message = workerHandler.obtainMessage(10);
				message.arg1 = oldState;
				message.arg2 = taskId;
			}
			break;
		default:
			break;
		}
		// Stays null when the worker is gone or the state pair is not handled.
		if (message != null) {
			message.sendToTarget();
		}
	}

	/**
	 * A default empty service Used to make front with {@link DownloadService}
	 * 
	 */
	private class ForegroundService extends Service {

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		public class LocalBinder extends Binder {
			ForegroundService service;

			public ForegroundService getService() {
				return service;
			}
		}
	}

	/**
	 * Runs on the HandlerThread's looper, so the TaskManager calls below are serialised on that
	 * one thread. Each what code maps to one action, and arg1 and arg2 carry ids, states or counts
	 * exactly as the senders set them.
	 */
	private class WorkerHandler extends Handler {

		public WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent from onDestroy. Messages posted before it still run, but quitting the looper
			// ends the thread and drops anything queued later, including a pending clipboard
			// message.
			case 0:
				getLooper().quit();
				break;
			// obj is a URL, optionally followed by SEPARATOR and a file name as joined in
			// onStartCommand. One part adds the task with no names, two parts pass the name, and
			// any other count adds nothing.
			case 1: {
				String info = (String) msg.obj;
				if (info != null) {
					String[] infos = info
							.split(DownloadUtils.SEPARATOR);
					if (infos != null && taskManager != null) {
						if (infos.length == 1) {
							taskManager.addTask(Uri.parse(infos[0]), new String[0]);
						} else if (infos.length == 2) {
							taskManager.addTask(Uri.parse(infos[0]), new String[]{infos[1]});
						}
					}
				}
				break;
			}
			// Starts the manager only the first time, then applies arg1 as the concurrent task
			// count on every start command.
			case 2: {
				if (taskManager != null && !taskManager.isStarted()) {
					taskManager.start();
				}
				taskManager.applyConcurrentCount(msg.arg1);
				break;
			}
			case 3: {
				if (taskManager != null) {
					taskManager.restoreAll(new DownloadTransaction[0]);
				}
				break;
			}
			case 4: {
				if (taskManager != null) {
					taskManager.handleFailure(msg.arg1, msg.arg2);
				}
				break;
			}
			case 5: {
				if (taskManager != null) {
					taskManager.completeTask(msg.arg1);
				}
				break;
			}
			case 6: {
				if (taskManager != null) {
					taskManager.handlePause(msg.arg1, msg.arg2);
				}
				break;
			}
			case 7: {
				if (taskManager != null) {
					taskManager.markStarted(msg.arg1);
				}
				break;
			}
			// arg1 1 marks an explicit start-all request, and arg2 2 comes from its "ignoreenv"
			// extra. Messages from network changes or boot leave arg1 at 0 and call
			// startDownloads(true, false).
			case 8: {
				if (taskManager != null) {
					if (msg.arg1 == 1) {
						if (msg.arg2 == 2) {
							taskManager.startDownloads(false, true);
						} else {
							taskManager.startDownloads(false, false);
						}
					} else {
						taskManager.startDownloads(true, false);
					}
				}
				break;
			}
			case 9: {
				if (taskManager != null) {
					taskManager.pauseAll();
				}
				break;
			}
			case 10: {
				if (taskManager != null) {
					taskManager.deleteTask(msg.arg1, msg.arg2);
				}
				break;
			}
			case 11: {
				if (taskManager != null) {
					taskManager.requeueTask(msg.arg1);
				}
				break;
			}
			// obj is the URL string from the clipboard listener, delivered one second after the
			// copy.
			case 12: {
				openClipperActivity(msg.obj.toString());
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Workers are created first so that the clipboard listener and later messages find
	 * workerHandler. foregroundConnection must exist before startForegroundIfNeeded binds with it.
	 */
	@Override
	public void onCreate() {
		initWorkers();

		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		timeTickReceiver = new TimeTickReceiver();
		registerReceiver(timeTickReceiver, filter);

		foregroundConnection = new ForegroundConnection();
		startForegroundIfNeeded();
		
		registerClipboardListener();
		
		if (binder == null) {
			binder = new ServiceBinder();
		}
		protectConnection = new ProtectConnection();
	}

	@Override
	public void onDestroy() {
		unbindService(protectConnection);
		// Still set when the foreground bind (Android 4.3 and above) never connected.
		if (Build.VERSION.SDK_INT >= 18 && foregroundConnection != null) {
			unbindService(foregroundConnection);
		}
		clipboardManager.removePrimaryClipChangedListener(clipListener);
		if (workerHandler != null) {
			// Quitting is queued rather than immediate, so work already posted finishes first.
			workerHandler.sendEmptyMessage(0);
		}
		if (timeTickReceiver != null) {
			unregisterReceiver(timeTickReceiver);
		}
		releasePlayer();
	}

	/**
	 * Every start, even one with a null intent, refreshes the notification and binds the protect
	 * service. A null intent returns START_NOT_STICKY before the worker or TaskManager is touched.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationHelper.getInstance(this).showDownloadNotification();
		bindService(new Intent(this, DownloadProtectService.class),
				protectConnection, BIND_IMPORTANT);

		if (intent == null) {
			return START_NOT_STICKY;
		}
		if (workerHandler == null) {
			initWorkers();
		}

		// The count is read on every start and sent as message 2, so a changed setting takes
		// effect at the next start command.
		int concurrentCount = DownloadUtils.getConcurrentTaskCount(this);
		if (taskManager == null) {
			createTaskManager(concurrentCount);
		}

		if (workerHandler != null) {
			Message message = workerHandler.obtainMessage(2);
			message.arg1 = concurrentCount;
			message.sendToTarget();
		}

		// A data URI means a new download; the optional "filename" extra is joined with SEPARATOR
		// so the worker can split it again.
		Uri uri = intent.getData();
		if (uri != null) {
			Message message = workerHandler.obtainMessage(1);
			String filename = intent.getStringExtra("filename");
			if (filename != null) {
				message.obj = uri.toString() + DownloadUtils.SEPARATOR + filename;
			} else {
				message.obj = uri.toString();
			}
			message.sendToTarget();
		} else {
			// Without data, the "action" extra decides. A network change pauses all (9) when
			// isDownloadInEnvironment holds and Wi-Fi is not connected, and otherwise starts all
			// (8). Boot starts all only in the opposite case. The two explicit actions send 8 with
			// arg1 1, or send 9.
			String action = intent.getStringExtra("action");
			if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)
					|| "android.net.wifi.STATE_CHANGE".equals(action)
					|| "android.net.conn.CONNECTIVITY_CHANGE"
							.equals(action)) {
				if (DownloadUtils.isDownloadInEnvironment(this)
						&& !DownloadUtils.isWifiConnected(this)) {
					if (workerHandler != null) {
						workerHandler.obtainMessage(9).sendToTarget();
					}
				} else if (workerHandler != null) {
					workerHandler.obtainMessage(8).sendToTarget();
				}
			} else if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
				if (!DownloadUtils.isDownloadInEnvironment(this)
						|| DownloadUtils.isWifiConnected(this)) {
					if (workerHandler != null) {
						workerHandler.obtainMessage(8).sendToTarget();
					}
				}
			} else if ("com.wifiguarder.download.service.START_ALL_TASKS_ACTION".equals(action)) {
				if (workerHandler != null) {
					boolean ignoreDownloadEnv = intent.getBooleanExtra("ignoreenv", false);
					Message message = workerHandler.obtainMessage(8);
					message.arg1 = 1;
					if (ignoreDownloadEnv) {
						message.arg2 = 2;
					}
					message.sendToTarget();
				}
			} else if ("com.wifiguarder.download.service.PAUSE_ALL_TASKS_ACTION".equals(action)) {
				if (workerHandler != null) {
					workerHandler.obtainMessage(9).sendToTarget();
				}
			}
		}
		return START_STICKY;
	}

	/**
	 * Once connected, puts this service and the helper into the foreground with the same id and an
	 * empty notification. It then takes the helper out of the foreground, removing its
	 * notification, and drops the binding. Clearing the field tells onDestroy there is nothing
	 * left to unbind.
	 */
	class ForegroundConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ForegroundService foregroundService = ((ForegroundService.LocalBinder) service)
					.getService();
			startForeground(processId, new Notification());
			foregroundService.startForeground(processId, new Notification());
			foregroundService.stopForeground(true);
			unbindService(foregroundConnection);
			foregroundConnection = null;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

		}
	}

	/**
	 * When the DownloadProtectService binding drops, restarts that service and binds it again
	 * through the same connection, mirroring its ServiceReconnector.
	 */
	class ProtectConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			startService(new Intent(DownloadService.this,
					DownloadProtectService.class));
			bindService(new Intent(DownloadService.this,
					DownloadProtectService.class), protectConnection,
					BIND_IMPORTANT);
		}

	}

	class ServiceBinder extends ProtectingShield.Stub {
	}

	private class TimeTickReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Fires every minute while registered. It starts DownloadService unless it is running.
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				// Check whether the download service is running.
				ActivityManager manager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				// Scans every running service the system reports for this class name; the loop
				// continues after a match, which does not change the result.
				boolean serviceLaunched = false;
				List<ActivityManager.RunningServiceInfo> services = manager
						.getRunningServices(Integer.MAX_VALUE);
				for (ActivityManager.RunningServiceInfo info : services) {
					if (DownloadService.class.getName().equals(info.service
							.getClassName())) {
						serviceLaunched = true;
					}
				}
				if (!serviceLaunched) {
					// If not launched then start the service.
					context.startService(new Intent(context,
							DownloadService.class));
				}
			}
		}
	}
}

/*
 * Builds and posts the download status notification. Tapping it opens DownloadCenterActivity with
 * a from_notificaition extra. The text shows the counts of unfinished and completed downloads from
 * DownloadUtils. One builder is reused, so each call resets the same fields on it before building.
 */
package com.dalsavio.da.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.dalsavio.app.R;
import com.dalsavio.da.ui.activity.DownloadCenterActivity;

/**
 * Process-wide singleton for the download notification. Because notificationId stays 1, each call
 * replaces the previous notification.
 */
public class NotificationHelper {

	private static NotificationHelper instance;
	private static Object LOCK = new Object();
	private Context context;
	private final int notificationId = 1;

	/** 通知管理器 */
	public NotificationManager notificationManager = null;
	/** 通知构造器 */
	NotificationCompat.Builder builder = null;

	/**
	 * Double-checked creation under LOCK; the context is used only on the first call, and later
	 * arguments are ignored.
	 */
	public static NotificationHelper getInstance(Context context) {
		if (instance != null) {
			return instance;
		}
		synchronized (LOCK) {
			if (instance != null) {
				return instance;
			}
			instance = new NotificationHelper(context);
			return instance;
		}
	}

	private NotificationHelper(Context context) {
		// The singleton keeps the application context, so it never holds on to a caller's
		// Activity.
		this.context = context.getApplicationContext();
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new NotificationCompat.Builder(this.context);
	}

	public void showDownloadNotification() {

		Intent intent = new Intent(context, DownloadCenterActivity.class);
		intent.putExtra("from_notificaition", true);
		// NEW_TASK is needed to start an activity from a non-Activity context; CLEAR_TOP reuses an
		// existing DownloadCenterActivity and drops the activities above it.
		intent.setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras on each call.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentTitle(context.getResources().getString(R.string.app_name))
				.setContentText(context.getResources().getString(
						R.string.downloading_notification_tip, 
						DownloadUtils.countUnfinished(context), 
						DownloadUtils.countCompleted(context)))
						.setLargeIcon(BitmapFactory.decodeResource(
								context.getResources(), R.drawable.download_app_icon))
								.setContentIntent(pendingIntent)
								.setWhen(System.currentTimeMillis()).setAutoCancel(false).setOngoing(false)
								.setPriority(NotificationCompat.PRIORITY_MAX) // 设置该通知优先级
								.setSmallIcon(R.drawable.notification_icon);
		Notification notification = builder.build();
		// Assigning replaces any flags the builder set with FLAG_NO_CLEAR alone, so the user's
		// clear-all action leaves it in place.
		notification.flags = Notification.FLAG_NO_CLEAR;
			// 通过通知管理器发送通知
		if (notificationManager != null) {
			notificationManager.notify(notificationId, notification);
		}
	}
}

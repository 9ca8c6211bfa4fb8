/*
 * Forwards every received broadcast to DownloadService with only its action string, leaving the
 * service to decide what each action means.
 */
package com.dalsavio.da.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Declared in the manifest for the Wi-Fi, connectivity and boot broadcasts. Each one is handed to
 * DownloadService as its "action" extra, which pauses or starts the tasks.
 */
public class DownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, DownloadService.class);
		service.putExtra("action", intent.getAction());
		context.startService(service);
	}
}

/*
 * A companion bound service that keeps DownloadService bound: every start command binds
 * DownloadService with BIND_IMPORTANT, and when that binding drops the reconnector starts
 * DownloadService and binds it again. Clients that bind here receive an empty ProtectingShield
 * stub. The binding is released when this service is destroyed.
 */
package com.dalsavio.da.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dalsavio.app.ProtectingShield;

public class DownloadProtectService extends Service {

	private ProtectBinder binder;
	private ServiceReconnector connection;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		if (binder == null) {
			binder = new ProtectBinder();
		}
		connection = new ServiceReconnector();
	}

	@Override
	public void onDestroy() {
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		bindService(new Intent(this, DownloadService.class), connection,
				BIND_IMPORTANT);
		// START_STICKY asks the system to recreate this service after it is killed, which repeats
		// the bind.
		return START_STICKY;
	}

	class ProtectBinder extends ProtectingShield.Stub {
	}

	class ServiceReconnector implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			startService(new Intent(DownloadProtectService.this,
					DownloadService.class));
			bindService(new Intent(DownloadProtectService.this,
					DownloadService.class), connection, BIND_IMPORTANT);
		}
	}
}

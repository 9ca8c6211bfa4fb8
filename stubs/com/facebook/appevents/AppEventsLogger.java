// Stand-in for the Facebook app-events logger (AppEventsLogger.activateApp), which DownloadApp
// calls at start. The SDK is not rebuilt: this only logs the call and sends nothing.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {

	public static void activateApp(Application application) {
		// Only logs; the real logger records an activation event.
		Log.i("AppEventsLogger", "activateApp " + application);
	}
}

// Stand-in for the Facebook app-events logger (AppEventsLogger.activateApp), which DownloadApp
// calls at start. The SDK is not rebuilt: this only logs the call and sends nothing.
package com.facebook.a;

import android.app.Application;
import android.util.Log;

public class a_2 {

	public static void a(Application application) {
		Log.i("AppEventsLogger", "activateApp " + application);
	}
}

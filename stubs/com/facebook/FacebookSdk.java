// Stand-in for the Facebook SDK initialiser (FacebookSdk.sdkInitialize), which DownloadApp calls
// at start. The SDK is not rebuilt: this only logs the call and sends nothing.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {

	public static void sdkInitialize(Context context) {
		// Only logs; unlike the real SDK, nothing is initialised.
		Log.i("FacebookSdk", "sdkInitialize " + context);
	}
}

/*
 * Sets up process-wide services when the application starts. It installs a default handler for
 * uncaught exceptions, which turns the throwable's stack trace into text and appends it to a
 * per-run text file under the external-storage log directory. It then initializes the Facebook SDK
 * and publishes the instance for getInstance. getTracker lazily builds a Google Analytics tracker
 * with exception reporting turned on.
 */
package com.dalsavio.app;

import android.app.Application;
import android.os.Environment;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DownloadApp extends Application {

	Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread thread, Throwable throwable) {
			writeCrashLog(throwable);
		}
	};

	/**
	 * Returns null until onCreate has run, because instance is assigned there and only after
	 * initSdks.
	 */
	public static DownloadApp getInstance() {
		return instance;
	}

	private static DownloadApp instance;
	private static final String LOG_DIR = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/downloadbooster/log/";
	/**
	 * Computed once when the class loads, at minute resolution from the yyyy-MM-dd-HH-mm pattern,
	 * so every crash in one process run appends to the same file.
	 */
	private static final String LOG_FILE_NAME = formatTimestamp() + ".txt";

	private static String formatTimestamp() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm",
				Locale.getDefault());
		return df.format(new Date());
	}

	private void initSdks() {
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
	}

	/**
	 * Renders the trace into memory first, then appends it to the log file, creating the directory
	 * if needed; I/O failures are printed, not rethrown.
	 */
	protected void writeCrashLog(Throwable throwable) {
		PrintStream ps = null;
		ByteArrayOutputStream baos = null;
		String trace = null;
		try {
			baos = new ByteArrayOutputStream();
			ps = new PrintStream(baos);
			throwable.printStackTrace(ps);
			// Both this decode and the later getBytes use the platform default charset, so the
			// bytes written match the bytes the stream produced.
			trace = new String(baos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		File destDir = new File(LOG_DIR);
		if (!destDir.exists()) { // 若文件不存在
			destDir.mkdirs(); // 创建文件夹
		}
		File f = new File(destDir, LOG_FILE_NAME);
		try {
			// Append mode keeps earlier traces from the same run in the file.
			try (FileOutputStream fos = new FileOutputStream(f, true)) {
				fos.write(trace.getBytes());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Tracker tracker;

	public Tracker getTracker() {
		if (tracker == null) {
			// Obtain the shared Tracker instance.
			this.tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
			this.tracker.enableExceptionReporting(true);
		}
		return this.tracker;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Installed before initSdks, so a crash during SDK setup is also logged.
		Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
		initSdks();
		instance = this;

	}

}

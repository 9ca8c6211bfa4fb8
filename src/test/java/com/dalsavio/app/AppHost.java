/*
 * Static helpers shared by the Robolectric tests: two reset or prepare state so the app starts
 * clean, one polls a condition while driving whatever idle step the caller passes, and one drains
 * the shadow application's queue of started services. Reflection in setStatic lets the resets
 * replace private static fields.
 */
package com.dalsavio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.dalsavio.app.data.download.DownloadTransaction;
import com.dalsavio.da.data.provider.DownloadDatabaseHelper;
import com.dalsavio.da.service.DownloadService;
import com.dalsavio.da.util.NotificationHelper;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Test helper: what the host must do between tests and before the download service runs.
 */
public final class AppHost {
	private AppHost() {
	}

	/** Idles the given way until the condition holds, for at most 20 s, then once more. */
	public static void waitFor(BooleanSupplier condition, Runnable idle) throws InterruptedException {
		// The deadline is checked before each idle, so a condition still false after 20 s fails
		// the test with "timed out".
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle.run();
			Thread.sleep(20);
		}
		// A last idle after the condition holds lets the work it queued run before the caller's
		// asserts; a condition that is already true still gets this one idle.
		idle.run();
	}

	/** App statics outlive the previous test's database and application: start from none. */
	public static void resetStatics() throws Exception {
		setStatic(DownloadTransaction.class, "transactionMap", new HashMap<>());
		setStatic(DownloadDatabaseHelper.class, "instance", null);
		setStatic(NotificationHelper.class, "instance", null);
	}

	/**
	 * As on a device: the completion sound plays (Robolectric's player plays only a source it is
	 * told about), and the service's private inner service, in no manifest, never binds.
	 */
	public static void prepareServices(Application app) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		shadowOf(app).declareComponentUnbindable(
				new ComponentName(app, DownloadService.class.getName() + "$ForegroundService"));
	}

	/** The next started service of that class; the ones of other classes before it are dropped. */
	public static Intent nextStarted(Application app, Class<?> type) {
		Intent intent;
		// Each call consumes intents from the queue, so a later call starts after the one
		// returned, and skipped intents are gone for good.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		throw new AssertionError(type.getSimpleName() + " not started");
	}

	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}

/*
 * Two checks of app start-up under Robolectric: the default uncaught-exception handler writes the
 * exception into a log file, and opening the download center starts the download service and then
 * the protect service, in that order.
 */
package com.dalsavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalsavio.da.service.DownloadProtectService;
import com.dalsavio.da.service.DownloadService;
import com.dalsavio.da.ui.activity.DownloadCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadAppTest {

	@Test
	public void uncaughtExceptionWritesCrashLog() throws Exception {
		// Calls the handler directly instead of crashing a thread, so the test keeps running and
		// can read the log afterwards.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("crash log check"));
		// The log folder is fixed when the class loads, under the external storage of that moment.
		Field dir = DownloadApp.class.getDeclaredField("LOG_DIR");
		dir.setAccessible(true);
		String log = "";
		// Every file in the folder is read and joined, so the check holds whatever the log file is
		// named.
		for (File file : new File((String) dir.get(null)).listFiles())
			log += new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("IllegalStateException: crash log check"));
	}

	@Test
	public void launchStartsBothServices() {
		Robolectric.buildActivity(DownloadCenterActivity.class).setup();
		DownloadApp app = (DownloadApp) RuntimeEnvironment.getApplication();
		// getNextStartedService consumes the queue, so these two calls read the first and second
		// started services in launch order.
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(DownloadProtectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}

/*
 * Manual smoke run rather than a check: it asserts nothing and fails only on an exception. The
 * activity gets ACTION_MAIN or a text share, the main looper is idled in real time so timers and
 * posted work advance, and results go to standard out and PNG files. print and shot read the view
 * tree only after setup and the idling have laid it out.
 */
package com.dalsavio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsavio.da.ui.activity.DownloadCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The app's start in its host: mounts a storage volume in a temporary folder, creates the app
 * and the download center (optionally sharing -Durl=... into it), runs the main looper for
 * -Dseconds (default 3), prints what the screen shows and writes target/start*.png. On a first
 * launch it shows the intro, then presses its last button and shows the lists.
 * Run: mvn -q test -Dtest=AppStart [-Durl=http://...] [-Dseconds=5]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		File storage = DeviceStorage.mount(Files.createTempDirectory("storage").toFile(), false);
		System.out.println("storage volume: " + storage);
		String url = System.getProperty("url", "");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (!url.isEmpty())
			intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
		DownloadCenterActivity activity = Robolectric.buildActivity(DownloadCenterActivity.class, intent).setup().get();
		// Long.getLong reads the system property as a number, so a missing or non-numeric
		// -Dseconds gives 3.
		run(Long.getLong("seconds", 3));
		View intro = activity.findViewById(R.id.coordinator_layout);
		// The visibility of this layout is how the run tells a first launch, with the intro, from
		// a later one.
		if (intro.getVisibility() == View.VISIBLE) {
			System.out.println("screen: intro, page 1 of " + ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
			shot(activity, "target/start-intro.png");
			ViewPager pager = activity.findViewById(R.id.viewpager);
			// Jumping to the last page without animation makes the pager create that page, the
			// only one whose start button is visible.
			pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
			run(1);
			// The pager also keeps neighbouring pages as children, so every child is searched and
			// only the visible button is pressed.
			for (int i = 0; i < pager.getChildCount(); i++) {
				View button = pager.getChildAt(i).findViewById(R.id.intro_start_btn);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					System.out.println("pressing the intro's \"" + ((TextView) button).getText() + "\"");
					button.performClick();
				}
			}
			run(1);
		}
		print(activity);
		shot(activity, "target/start.png");
	}

	private static void run(long seconds) throws InterruptedException {
		// The do-while idles at least once, so 0 seconds still runs posted work once; each pass
		// sleeps 50 ms so real-time delays can fall due.
		long end = System.currentTimeMillis() + seconds * 1000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	private static void print(DownloadCenterActivity activity) {
		EditText address = activity.findViewById(R.id.link_input_et);
		if (address != null && address.isShown()) {
			System.out.println("screen: browser, address bar: " + address.getText());
			return;
		}
		System.out.println("screen: " + text(activity, R.id.type_ab_tv) + " | speed "
				+ text(activity, R.id.download_total_speed_tv) + text(activity, R.id.download_unit_tv));
		System.out.println("tabs: " + text(activity, R.id.all_tv) + " | " + text(activity, R.id.downloading_tv)
				+ " | " + text(activity, R.id.downloaded_tv));
		ViewGroup pager = activity.findViewById(R.id.download_viewPager);
		for (int p = 0; p < pager.getChildCount(); p++) {
			ListView list = pager.getChildAt(p).findViewById(R.id.all_download_lv);
			// Only the page whose left edge matches the pager's scroll offset is the one on
			// screen; pages off screen are skipped.
			if (list == null || pager.getChildAt(p).getLeft() != pager.getScrollX())
				continue;
			System.out.println("rows: " + list.getCount());
			for (int i = 0; i < list.getCount(); i++) {
				// Rows are built fresh from the adapter rather than read from the ListView's
				// children, so rows below the fold are printed too.
				View row = list.getAdapter().getView(i, null, list);
				System.out.println("  " + text(row, R.id.download_fn_tv) + " | " + text(row, R.id.download_size_tv)
						+ " | " + text(row, R.id.download_status_tv));
			}
			if (list.getCount() == 0)
				System.out.println("  (" + text(pager.getChildAt(p), R.id.no_download_tv) + ")");
		}
	}

	private static String text(DownloadCenterActivity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		View view = parent.findViewById(id);
		return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
	}

	private static void shot(DownloadCenterActivity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The bitmap matches the decor view's laid-out size; native graphics mode makes draw
		// produce real pixels for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + path);
	}
}

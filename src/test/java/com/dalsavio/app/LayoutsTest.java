/*
 * Inflates the download center's dialogs, list rows and settings screens inside a Robolectric host
 * activity, and checks their texts, their view classes and the row's batch slide. One test does
 * this in order. First the dialogs are shown one at a time on a plain AppCompatActivity. Then rows
 * and screens are inflated from that activity's LayoutInflater and passed through laidOut at a
 * fixed 480-pixel width, so child positions can be compared as numbers. The temporary folder rule
 * gives the directory row a real folder with one child.
 */
package com.dalsavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsavio.app.ui.view.dialog.AddTaskDialog;
import com.dalsavio.app.ui.view.dialog.ClipperDialog;
import com.dalsavio.app.ui.view.dialog.DeleteTaskDialog;
import com.dalsavio.app.ui.view.dialog.ExitDialog;
import com.dalsavio.app.ui.view.dialog.MoreOperationDialog;
import com.dalsavio.app.ui.view.dialog.PersistDownloadDialog;
import com.dalsavio.da.ui.view.CapacityProgress;
import com.dalsavio.da.ui.view.DirectoryItemView;
import com.dalsavio.da.ui.view.DownloadItemView;
import com.dalsavio.da.ui.view.LeftSlideItemView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The layouts the launch of the download center does not reach: each dialog builds its own view,
 * the list rows bind and slide, and the settings and folder screens inflate with the view classes
 * (and styleable attributes) their code casts to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The cast is unchecked, so id must name a TextView inside root; an id that is not found gives
	 * a NullPointerException on getText.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Measures exactly 480 px wide with unbounded height, then lays the view out at its measured
	 * height. Children's getLeft values only mean something after this pass.
	 */
	private static View laidOut(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, 480, view.getMeasuredHeight());
		return view;
	}

	@Test
	public void dialogsRowsAndScreensInflate() throws Exception {
		AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
		DialogFragment[] dialogs = { new AddTaskDialog(), new MoreOperationDialog(), new DeleteTaskDialog(),
				new ExitDialog(), new ClipperDialog(), new PersistDownloadDialog() };
		for (DialogFragment dialog : dialogs) {
			dialog.show(host.getSupportFragmentManager(), dialog.getClass().getSimpleName());
			// Runs the posted fragment transaction so the dialog exists before isShowing is read;
			// before that, getDialog can still be null.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(dialog.getDialog().isShowing());
		}
		// Indexes follow the array order above: 2 is DeleteTaskDialog, 4 ClipperDialog, 5
		// PersistDownloadDialog. Reordering the array breaks these lookups.
		View delete = dialogs[2].getView();
		assertEquals(host.getString(R.string.del_download_task), text(delete, R.id.tip_top_title_tv));
		assertEquals(host.getString(R.string.ok), text(delete, R.id.tip_ok_btn));
		assertEquals(host.getString(R.string.clipper_ok), text(dialogs[4].getView(), R.id.clipper_ok_btn));
		// Both clipper-style dialogs use the same clipper_ok_btn id and differ only in the string
		// put on it.
		assertEquals(host.getString(R.string.persist_ok), text(dialogs[5].getView(), R.id.clipper_ok_btn));

		LayoutInflater inflater = LayoutInflater.from(host);
		// The ListView parent with attachToRoot false supplies layout params for the row without
		// adding the row to the list.
		DownloadItemView row = (DownloadItemView) laidOut(inflater.inflate(
				R.layout.download_reference_item_layout, new ListView(host), false));
		LeftSlideItemView slide = (LeftSlideItemView) row.findViewById(R.id.download_content_rl);
		assertEquals(2, slide.getChildCount());
		// the batch part waits right of the row; selection mode slides it in by menuWidth
		assertEquals(480, slide.getChildAt(1).getLeft());
		// Target offset: the batch part starts at 480 in a 480-wide row, so sliding by menuWidth
		// moves the first child to -menuWidth and the second to 480 - menuWidth.
		int menuWidth = host.getResources().getDimensionPixelSize(R.dimen.row_batch_width);
		slide.setBatchMode(true);
		// Polls at most 60 times 50 ms, about 3 s, running the main looper and laying out again
		// each time, until the first child has slid fully. If the animation never ends, the
		// assertion below fails.
		for (int i = 0; i < 60 && slide.getChildAt(0).getLeft() != -menuWidth; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			laidOut(row);
		}
		assertEquals(480 - menuWidth, slide.getChildAt(1).getLeft());

		File folder = tmp.newFolder("music");
		new File(folder, "albums").mkdir();
		DirectoryItemView item = new DirectoryItemView(host);
		item.bind(folder);
		assertEquals("music", text(item, R.id.directory_name_tv));
		// The count string takes 1 because albums is the only child created inside music.
		assertEquals(host.getString(R.string.file_directory_child_count, 1), text(item, R.id.directory_count_tv));

		// With a null parent the root's layout params are dropped; only the view types and an
		// inflate and layout without exceptions are checked.
		View roots = laidOut(inflater.inflate(R.layout.root_path_select_layout, null));
		assertTrue(roots.findViewById(R.id.external_cp) instanceof CapacityProgress);
		for (int layout : new int[] { R.layout.download_setting_layout, R.layout.download_path_selected_layout,
				R.layout.directory_select_layout }) {
			assertTrue(laidOut(inflater.inflate(layout, null)) instanceof ViewGroup);
		}
	}
}

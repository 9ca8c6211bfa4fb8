/*
 * Lists the subdirectories of a chosen path for an Android list, newest first by last-modified
 * time. reload() rebuilds the list from currentPath and sorts it in place through toArray() and
 * quickSort(), and setPath() switches the path and reloads. Clicking a row appends that
 * directory's name to currentPath and posts the new path to the click handler without reloading
 * the list itself.
 */
package com.dalsavio.da.data.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalsavio.da.ui.view.DirectoryItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DirectoryAdapter extends BaseAdapter {
	private String currentPath;
	private List<File> directories = new ArrayList<File>();
	private Context context;
	private Handler clickHandler;
	public DirectoryAdapter(Context context, String defaultPath) {
		currentPath = defaultPath;
		this.context = context;
		reload();
	}
	
	/**
	 * The list is emptied first, so a path that is missing, is not a directory or cannot be read
	 * yields an empty list.
	 */
	private void reload() {
		if (null != currentPath) {
			if (null != directories && directories.size() > 0) {
				directories.clear();
			}

			File file = new File(currentPath);
			if (file.exists() && file.isDirectory()) {
				File[] files = file.listFiles();
				// listFiles() returns null for directories that cannot be read
				if (null != files) {
					for (File subFile : files) {
						if (subFile.isDirectory()) {
							directories.add(subFile);
						}
					}
				}
			}
			sortByModified(directories);
		}
	}
	
	/**
	 * True when a was modified at or after b, comparing absolute times. A null a is never newer,
	 * and a non-null a beats a null b.
	 */
	private boolean isNotOlder(final File a, final File b) {
		boolean newer;
		if (null == a) {
			newer = false;
		} else {
			if (null != b) {
				if (Math.abs(a.lastModified()) < Math.abs(b.lastModified())) {
					newer = false;
				} else {
					newer = true;
				}
			} else {
				newer = true;
			}
		}
		return newer;
	}
	
	/**
	 * Quicksort with the first element as pivot puts files that are not older than the pivot to
	 * its left, so the order is newest first: times 5, 9, 2 become 9, 5, 2. The array is sorted in
	 * place and returned.
	 */
	private File[] quickSort(File[] files, int left, int right) {
		if (null == files || files.length <= 0) {
			return files;
		}

		if (left < right) {
			File key = files[left];
			int low = left;
			int high = right;

			while (low < high) {

				while (low < high && !isNotOlder(files[high], key)) {
					high--;
				}
				files[low] = files[high];

				while (low < high && isNotOlder(files[low], key)) {
					low++;
				}
				files[high] = files[low];
			}
			files[low] = key;
			quickSort(files, left, low - 1);
			quickSort(files, low + 1, right);
		}
		return files;
	}
	
	/**
	 * Returns null for an empty list; sortByModified() returns before calling it in that case.
	 */
	private File[] toArray(List<File> data) {
		File[] list;
		if (null != data && data.size() > 0) {
			list = new File[data.size()];
		} else {
			return null;
		}

		Iterator<File> iterator = data.iterator();
		int i = 0;
		while (iterator.hasNext()) {
			list[i++] = iterator.next();
		}
		return list;
	}
	
	public void setClickHandler(Handler clickHandler) {
		this.clickHandler = clickHandler;
	}
	
	public void setPath(String newPath) {
		currentPath = newPath;
		reload();
	}
	
	public void sortByModified(List<File> data) {
		if (null == data || data.size() <= 0) {
			return;
		}

		int size = data.size();
		File[] sorted = quickSort(toArray(data), 0, data.size()-1);
		data.clear();
		for (int i = 0; i < size; i++) {
			data.add(sorted[i]);
		}
	}
	
	@Override
	public int getCount() {
		return null != directories ? directories.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null != directories && directories.size() > position ? 
				directories.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DirectoryItemView directoryItemView;
		if (null == convertView) {
			directoryItemView = new DirectoryItemView(context);
		} else {
			directoryItemView = (DirectoryItemView) convertView;
		}
		
		final File directory = directories.get(position);
		directoryItemView.bind(directory);
		// The listener is set again on each bind, so a recycled view reports the directory it now
		// shows.
		directoryItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				currentPath = 
						currentPath + File.separator + directory.getName();
				if (null != clickHandler) {
					Message msg = clickHandler.obtainMessage();
					msg.obj = currentPath;
					msg.sendToTarget();
				}
			}
		
		});
		return directoryItemView;
	}

}

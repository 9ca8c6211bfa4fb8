/*
 * Renders one list row for a directory: its name, the number of direct subdirectories, and its
 * last-modified date and time. The constructor inflates the row layout into this view and keeps
 * the four text views. Callers then call bind with a File for each row. A file that does not exist
 * shows a count of 0 and the current date and time instead.
 */
package com.dalsavio.da.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsavio.app.R;

import java.io.File;
import java.text.SimpleDateFormat;

public class DirectoryItemView extends RelativeLayout {
    private Context context;
    private TextView nameView;
    private TextView countView;
    private TextView dateView;
    private TextView timeView;
    
    public DirectoryItemView(Context context) {
	super(context);
	this.context = context;
	this.initViews();
    }
    
    private void initViews() {
	View view = LayoutInflater.from(this.context)
		.inflate(R.layout.directory_item_layout, this, true);
	this.nameView = (TextView) view.findViewById(R.id.directory_name_tv);
	this.countView = (TextView) view.findViewById(R.id.directory_count_tv);
	this.dateView = (TextView) view.findViewById(R.id.directory_date_tv);
	this.timeView = (TextView) view.findViewById(R.id.directory_time_tv);
    }
    
    private String countSubdirectories(File file) {
	int count = 0;
	if (file != null && file.exists()) {
	    File[] files = file.listFiles();
	    // listFiles returns null for a non-directory or on an I/O error, which leaves the count at
	    // 0. Only direct children are counted. For example, a folder with two subfolders and three
	    // files yields 2.
	    if (files != null && files.length > 0) {
		for (File item : files) {
		    if (item.isDirectory()) {
			++count;
		    }
		}
	    }
	}
	// The count is inserted as the single format argument of a string resource.
	return this.context.getString(R.string.file_directory_child_count,
		count);
    }
    
    private String formatDate(File file) {
	// A new formatter is built on every call and uses the default locale and time zone.
	SimpleDateFormat dateFormat = new SimpleDateFormat(
		"yyyy-MM-dd");
	if (file != null && file.exists()) {
	    // lastModified() returns epoch milliseconds as a long, which format accepts as a Number.
	    return dateFormat.format(file.lastModified());
	}
	return dateFormat.format(System.currentTimeMillis());
    }
    
    private String formatTime(File file) {
	SimpleDateFormat dateFormat = new SimpleDateFormat(
		"HH:mm");
	if (file != null && file.exists()) {
	    return dateFormat.format(file.lastModified());
	}
	return dateFormat.format(System.currentTimeMillis());
    }
    
    /**
     * file must be non-null, because getName() is called on it without a check. The helpers' null
     * guards never get the chance to apply.
     */
    public void bind(File file) {
	if (this.nameView != null) {
	    this.nameView.setText(file.getName());
	}
	if (this.countView != null) {
	    this.countView.setText(countSubdirectories(file));
	}
	if (this.dateView != null) {
	    this.dateView.setText(formatDate(file));
	}
	if (this.timeView != null) {
	    this.timeView.setText(formatTime(file));
	}
    }
    
}

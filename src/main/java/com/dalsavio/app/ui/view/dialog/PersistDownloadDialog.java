/*
 * Reuses the clipper layout, replacing its title and button texts with its own strings. Ok resumes
 * work in one of two ways. With a task set through setDownloadTask, it marks only that task
 * started and commits it. With no task, it sends DownloadService the start-all action with an
 * "ignoreenv" extra of true, then starts DownloadProtectService. Unlike the other dialogs, it
 * takes no Handler and posts no message.
 */
package com.dalsavio.app.ui.view.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsavio.app.R;
import com.dalsavio.app.data.download.DownloadTransaction;
import com.dalsavio.da.service.DownloadProtectService;
import com.dalsavio.da.service.DownloadService;

/**
 * Asks whether to keep downloading. Ok starts either the given task or all tasks; any other tap
 * only reaches dismiss().
 */
public class PersistDownloadDialog extends DialogFragment implements View.OnClickListener {
	
	private TextView titleTv;
	private TextView cancelBtn;
	private TextView okBtn;
		
	private RelativeLayout rootView;
	/**
	 * Null unless setDownloadTask was called, and that choice decides which branch startAllTasks
	 * takes.
	 */
	private DownloadTransaction downloadTask;
	
	private void initViews() {
		this.titleTv = (TextView) this.rootView.findViewById(R.id.clipper_top_title_tv);
		this.titleTv.setText(R.string.persist_tip);
		
		this.cancelBtn = (TextView) this.rootView.findViewById(R.id.clipper_cancel_btn);
		this.cancelBtn.setText(R.string.persist_cancel);
		this.cancelBtn.setOnClickListener(this);
		
		this.okBtn = (TextView) this.rootView.findViewById(R.id.clipper_ok_btn);
		this.okBtn.setText(R.string.persist_ok);
		this.okBtn.setOnClickListener(this);
	}
	
	private void startAllTasks() {
      	if (downloadTask != null) {
      		// The started flag is set before commit, so the committed state includes it.
      		downloadTask.setStarted(true);
      		downloadTask.commit();
      	} else {
      		Intent intent = new Intent(getActivity(), DownloadService.class);
      		// The same action sent from MoreOperationDialog carries no "ignoreenv" extra. That
      		// extra is the only difference between the two intents.
      		intent.putExtra("ignoreenv", true);
      		intent.putExtra("action", "com.wifiguarder.download.service.START_ALL_TASKS_ACTION");
      		getActivity().startService(intent);
      		
      		Intent protectIntent = new Intent(getActivity(), DownloadProtectService.class);
      		getActivity().startService(protectIntent);
      	}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (RelativeLayout) inflater.inflate(R.layout.clipper_dialog_layout, container);
		
		Dialog dialog = getDialog();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);
		
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
		
		initViews();
		
		return rootView;
	}

	public void setDownloadTask(DownloadTransaction downloadTask) {
		this.downloadTask = downloadTask;
	}
	
	@Override
	public void onClick(View v) {
		// Only ok has a case. Cancel and any other id fall through to dismiss().
		switch (v.getId()) {
			case R.id.clipper_ok_btn:
				this.startAllTasks();
				break;
		}
        dismiss();
	}

}

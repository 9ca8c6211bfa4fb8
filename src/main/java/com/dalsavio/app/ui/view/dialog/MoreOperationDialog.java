/*
 * Shows a popup menu at the top right with start all, pause all, batch options and settings. Each
 * tap logs a click event, performs or requests its action, then closes the menu. Start all and
 * pause all send explicit intents with an action extra to DownloadService, then start
 * DownloadProtectService. Batch options posts code 6, and start all may post code 8 to the host's
 * Handler instead of starting. Whether the start and pause rows accept taps is decided once, when
 * the view is built, from the current waiting and downloading counts.
 */
package com.dalsavio.app.ui.view.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dalsavio.app.R;
import com.dalsavio.da.data.stats.EventTracker;
import com.dalsavio.da.service.DownloadProtectService;
import com.dalsavio.da.service.DownloadService;
import com.dalsavio.da.ui.activity.DownloadSettingActivity;
import com.dalsavio.da.util.DownloadUtils;

public class MoreOperationDialog extends DialogFragment implements View.OnClickListener {
	
	private RelativeLayout startAllRl;
	private RelativeLayout pauseAllRl;
	private RelativeLayout batchOptRl;
	private RelativeLayout settingRl;
	
	private RelativeLayout rootView;
	private Handler handler;
	
	private void initViews() {
		this.startAllRl = (RelativeLayout) this.rootView.findViewById(R.id.start_all_rl);
		this.startAllRl.setOnClickListener(this);
		// setOnClickListener just above makes the row clickable. So setClickable(false) has to
		// come after it, or the listener would turn clicks back on. A waiting count of 0 leaves
		// the row inert.
		if (DownloadUtils.countWaiting(getContext()) <= 0) {
			startAllRl.setClickable(false);
		}
		
		this.pauseAllRl = (RelativeLayout) this.rootView.findViewById(R.id.pause_all_rl);
		this.pauseAllRl.setOnClickListener(this);
		// Same ordering applies to pause all: with 0 downloading tasks the row stops taking taps.
		if (DownloadUtils.countDownloading(getContext()) <= 0) {
			pauseAllRl.setClickable(false);
		}
		
		this.batchOptRl = (RelativeLayout) this.rootView.findViewById(R.id.batch_opt_rl);
		this.batchOptRl.setOnClickListener(this);
		
		this.settingRl = (RelativeLayout) this.rootView.findViewById(R.id.setting_rl);
		this.settingRl.setOnClickListener(this);		
	}
	
	private void startAllTasks() {
		// Let the handler ask first instead of starting right away
		if (DownloadUtils.isDownloadInEnvironment(getContext().getApplicationContext())
				&& !DownloadUtils.isWifiConnected(getContext().getApplicationContext())) {
			if (handler != null) {
				handler.obtainMessage(8).sendToTarget();
			}		
		} else {
			// The operation is chosen by the "action" extra. The protect service is then started
			// with no extras, the same pairing that pauseAllTasks uses.
			Intent intent = new Intent(getActivity(), DownloadService.class);
	  		intent.putExtra("action",
	  				"com.wifiguarder.download.service.START_ALL_TASKS_ACTION");
	  		getActivity().startService(intent);
	  			
	  		Intent protectIntent = new Intent(getActivity(), DownloadProtectService.class);
	  		getActivity().startService(protectIntent);
		}
	}
	
	private void pauseAllTasks() {
  		Intent intent = new Intent(getActivity(), DownloadService.class);
  		intent.putExtra("action", "com.wifiguarder.download.service.PAUSE_ALL_TASKS_ACTION");
  		getActivity().startService(intent);
	  			
  		Intent protectIntent = new Intent(getActivity(), DownloadProtectService.class);
  		getActivity().startService(protectIntent);
	}
	
	private void openBatchOptions() {
		if (handler != null) {
			// Code 6 asks the host to open batch options. Without a handler, the tap only logs and
			// dismisses.
			handler.obtainMessage(6).sendToTarget();
		}
	}
	
	private void openSettings() {
		Intent intent = new Intent(getActivity(), DownloadSettingActivity.class);
		// Request code 19 tags this launch in the result callback. onClick dismisses the dialog
		// right after the activity is launched.
		startActivityForResult(intent, 19);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (RelativeLayout) inflater.inflate(R.layout.more_opt_dialog_layout, container);
		
		Dialog dialog = getDialog();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);
		
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Top-right gravity pins the menu to the screen's top right corner, unlike the centered
		// dialogs.
		lp.gravity = Gravity.RIGHT | Gravity.TOP;
		window.setAttributes(lp);
		
		initViews();
		
		return rootView;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onClick(View v) {
		// Every branch ends in dismiss(), including start-all when it only sent code 8.
		switch (v.getId()) {
			case R.id.start_all_rl:
				EventTracker.trackEvent("click", "StartAllItem");
				startAllTasks();
				break;
			case R.id.pause_all_rl:
				EventTracker.trackEvent("click", "PauseAllItem");
				pauseAllTasks();
				break;
			case R.id.batch_opt_rl:
				EventTracker.trackEvent("click", "BatchOptItem");
				openBatchOptions();
				break;
			case R.id.setting_rl:
				EventTracker.trackEvent("click", "SettingItem");
				openSettings();
				break;
		}
        dismiss();
	}
	
}

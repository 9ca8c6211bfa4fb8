/*
 * Confirms leaving the app, with an optional "pause all" checkbox. On ok it pauses every download
 * if the flag is set, then sends empty message 0 to the host's Handler and closes. A change
 * listener copies the box's state into pauseAll, so confirmExit decides from that flag rather than
 * from the box. Pausing sends an explicit intent with an action extra to DownloadService and also
 * starts DownloadProtectService. The tip layout and window setup match the delete dialog; only the
 * texts differ.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsavio.app.R;
import com.dalsavio.da.service.DownloadProtectService;
import com.dalsavio.da.service.DownloadService;

public class ExitDialog extends DialogFragment implements View.OnClickListener {
	
	private TextView titleTv;
	private TextView secondTitleTv;
	private TextView cancelBtn;
	private TextView okBtn;
	private RelativeLayout topCbLayout;
	private CheckBox checkBox;
	
	private RelativeLayout rootView;
	/**
	 * Starts false and changes only through the checkbox's change listener.
	 */
	private boolean pauseAll;
	
	private Handler handler;
	
	private void initViews() {
		this.titleTv = (TextView) this.rootView.findViewById(R.id.tip_top_title_tv);
		this.titleTv.setText(R.string.exit);
		
		this.secondTitleTv = (TextView) this.rootView.findViewById(R.id.tip_top_second_title_tv);
		this.secondTitleTv.setText(R.string.pause_all_download);
		
		this.cancelBtn = (TextView) this.rootView.findViewById(R.id.tip_cancel_btn);
		this.cancelBtn.setOnClickListener(this);
		
		this.okBtn = (TextView) this.rootView.findViewById(R.id.tip_ok_btn);
		this.okBtn.setOnClickListener(this);
		
		this.topCbLayout = (RelativeLayout) this.rootView.findViewById(R.id.tip_top_cb_rl);
		this.topCbLayout.setOnClickListener(this);
		
		this.checkBox = (CheckBox) this.rootView.findViewById(R.id.tip_top_second_title_cb);
		// The listener is registered after inflation, so a checked state set by the layout itself
		// is not copied into pauseAll. Only later changes are.
		this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pauseAll = isChecked;
			}
		});
	}
	
	private void confirmExit() {
		// Pausing is requested before the handler hears of the exit, so the service intents go out
		// first.
		if (this.pauseAll)
			this.pauseAllTasks();
		if (handler != null)
			handler.sendEmptyMessage(0);
	}
	
	private void toggleCheckBox() {
		if (this.checkBox != null) {
			// setChecked fires the change listener when the state flips, so a row tap also updates
			// pauseAll.
			this.checkBox.setChecked(!this.checkBox.isChecked());
		}
	}
	
	private void pauseAllTasks() {
  		Intent intent = new Intent(getActivity(), DownloadService.class);
  		// The operation is named by a string extra under the key "action" on an explicit intent to
  		// DownloadService.
  		intent.putExtra("action",
  				"com.wifiguarder.download.service.PAUSE_ALL_TASKS_ACTION");
  		getActivity().startService(intent);
  			  		
  		// The protect service is started with no extras after the download service.
  		Intent protectIntent = new Intent(getActivity(), DownloadProtectService.class);
  		getActivity().startService(protectIntent);
  	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = (RelativeLayout) inflater.inflate(R.layout.tip_dialog_layout, container);
		
		Dialog dialog = getDialog();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);
		
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
		
		this.initViews();
		
		return rootView;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// A row tap toggles the box without closing. Only cancel and ok reach dismiss().
			case R.id.tip_top_cb_rl:
				this.toggleCheckBox();
				break;
			case R.id.tip_cancel_btn:
				dismiss();
				break;
			case R.id.tip_ok_btn:			
				this.confirmExit();
				dismiss();
				break;
		}
	}
	
}

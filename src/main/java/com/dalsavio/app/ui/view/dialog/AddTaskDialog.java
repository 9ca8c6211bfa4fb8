/*
 * Shows a centered, title-less menu of four text items on a transparent background. A tap on any
 * item logs a click event and may post a code to the host's Handler, then the dialog closes. The
 * new-task item posts 2, the QR item posts 3, the web item posts 9, and cancel posts nothing. The
 * host sets the handler through setHandler; without one, taps still log and dismiss but post no
 * message.
 */
package com.dalsavio.app.ui.view.dialog;

import android.app.Dialog;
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
import android.widget.TextView;

import com.dalsavio.app.R;
import com.dalsavio.da.data.stats.EventTracker;

public class AddTaskDialog extends DialogFragment implements View.OnClickListener {
    
	private RelativeLayout rootView;
	private TextView webviewTv;
	private TextView newTaskTv;
	private TextView qrcTv;
	private TextView cancelTv;
	
	/**
	 * Set only by setHandler and may stay null, so every path that posts a code checks it first.
	 */
	private Handler handler;
	
	/**
	 * Runs from onCreateView after inflation, so rootView is set here. Each item routes its taps
	 * to onClick on this fragment.
	 */
	private void initViews() {
		webviewTv = (TextView) rootView.findViewById(R.id.add_webview_tv);
		webviewTv.setOnClickListener(this);
				
		newTaskTv = (TextView) rootView.findViewById(R.id.add_new_tv);
		newTaskTv.setOnClickListener(this);
				
		qrcTv = (TextView) rootView.findViewById(R.id.add_qrc_new_tv);
		qrcTv.setOnClickListener(this);
				
		cancelTv = (TextView) rootView.findViewById(R.id.add_cancel);
		cancelTv.setOnClickListener(this);
	}
	
	private void notifyNewTask() {
		if (handler != null) {
			// obtainMessage binds the message to this handler, so sendToTarget delivers code 2 to
			// the host's handleMessage on the handler's thread.
			handler.obtainMessage(2).sendToTarget();
		}
	}
	
	private void notifyQrcTask() {
		if (handler != null) {
			handler.obtainMessage(3).sendToTarget();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = (RelativeLayout) inflater.inflate(R.layout.add_new_task_dialog_layout, container);
		
		Dialog dialog = getDialog();
		// requestWindowFeature has to run before the dialog's content view is set. Calling it here
		// in onCreateView, before the returned view is installed, meets that order.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background replaces the default dialog frame, so only the inflated
		// layout's own drawables show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);
		
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Center gravity puts the dialog in the middle of the screen. MoreOperationDialog uses
		// top-right instead.
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
		
		this.initViews();
		
		return this.rootView;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add_new_tv:
				EventTracker.trackEvent("click", "AddTaskByLinkItem");
				this.notifyNewTask();
				break;
			case R.id.add_webview_tv:
				EventTracker.trackEvent("click", "AddWebByLinkItem");
				if (handler != null) {
					handler.obtainMessage(9).sendToTarget();
				}
				break;
			case R.id.add_qrc_new_tv:
				EventTracker.trackEvent("click", "AddTaskByQrcItem");
				this.notifyQrcTask();
				break;
			case R.id.add_cancel:
				// Cancel only records the event. Every branch, and any unknown id, ends in dismiss().
				EventTracker.trackEvent("click", "AddTaskCancelItem");
				break;
		}
        dismiss();
	}
	
}

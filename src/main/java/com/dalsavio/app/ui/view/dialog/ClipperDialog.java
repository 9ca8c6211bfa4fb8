/*
 * Asks what to do with a uri supplied by the host, using two buttons. Ok posts message code 2 to
 * the host's Handler with the uri in msg.obj. Cancel stores the uri in the collected list through
 * DownloadUtils. The host calls setUri, and setHandler before ok can be tapped, because
 * notifyClipped reads the handler directly. The window is title-less, transparent and centered.
 */
package com.dalsavio.app.ui.view.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dalsavio.da.util.DownloadUtils;

public class ClipperDialog extends DialogFragment implements View.OnClickListener {
	
	private TextView cancelBtn;
	private TextView okBtn;
	
	private RelativeLayout rootView;
	private Handler handler;
	
	/**
	 * Passed unchanged to either the message or the collection store. This class applies no null
	 * filtering of its own.
	 */
	private Uri uri;
	
	private void initViews() {
		this.cancelBtn = (TextView) this.rootView.findViewById(R.id.clipper_cancel_btn);
		this.cancelBtn.setOnClickListener(this);
		
		this.okBtn = (TextView) this.rootView.findViewById(R.id.clipper_ok_btn);
		this.okBtn.setOnClickListener(this);	
	}
	
	private void notifyClipped() {
		Message msg = handler.obtainMessage(2);
		// The uri rides in msg.obj, so the receiver's handleMessage reads it from there when it
		// sees code 2.
		msg.obj = uri;
		msg.sendToTarget();
	}
	
	private void addToCollection() {
		// The application context is passed so the store call receives no reference to the
		// activity. getContext() returns a context while the fragment is attached, which is the
		// case during a click.
		DownloadUtils.addCollectedUrl(getContext().getApplicationContext(), uri);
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
	
	public void setUri(Uri uri) {
		this.uri = uri;
	}	
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Declining does not discard the uri; cancel saves it to the collection instead. Both
		// buttons end in dismiss().
		case R.id.clipper_cancel_btn:
			this.addToCollection();
			break;
		case R.id.clipper_ok_btn:
			this.notifyClipped();
			break;
		}
		dismiss();
	}

}

/*
 * Confirms deletion of download tasks using a checkbox row. On ok it removes rows that match the
 * host's selection clause, cancels each given task id, and posts code 4 to the host's Handler. The
 * host supplies the targets through setSelectionClause and setTaskIds. It may hide the checkbox
 * row with setCheckBoxVisible either before or after the view exists. The tip layout is reused
 * here, with this dialog's own title and subtitle text.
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
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsavio.app.R;
import com.dalsavio.da.util.DownloadUtils;

import java.util.List;

public class DeleteTaskDialog extends DialogFragment implements View.OnClickListener {

	private TextView titleTv;
	private TextView secondTitleTv;
	private TextView cancelBtn;
	private TextView okBtn;
	private RelativeLayout topCbLayout;
	private CheckBox checkBox;
	
	private RelativeLayout rootView;
	private Handler handler;
	
	private List<Integer> taskIds;
	private String selectionClause;
	/**
	 * Defaults to true, so the row shows unless the host opts out. initViews reads the value,
	 * which may have been stored before the view existed.
	 */
	private boolean checkBoxVisible = true;
	
	private void initViews() {
		this.titleTv = (TextView) this.rootView.findViewById(R.id.tip_top_title_tv);
		this.titleTv.setText(R.string.del_download_task);
		
		this.secondTitleTv = (TextView) this.rootView.findViewById(R.id.tip_top_second_title_tv);
		this.secondTitleTv.setText(R.string.del_download_file);
		
		this.cancelBtn = (TextView) this.rootView.findViewById(R.id.tip_cancel_btn);
		this.cancelBtn.setOnClickListener(this);
		
		this.okBtn = (TextView) this.rootView.findViewById(R.id.tip_ok_btn);
		this.okBtn.setOnClickListener(this);
		
		// The whole row takes taps, not only the box, and onClick toggles the box for it.
		this.topCbLayout = (RelativeLayout) this.rootView.findViewById(R.id.tip_top_cb_rl);
		this.topCbLayout.setOnClickListener(this);
		if (this.checkBoxVisible) {
			this.topCbLayout.setVisibility(View.VISIBLE);
		} else {
			this.topCbLayout.setVisibility(View.GONE);
		}
		
		// The box's state is read only in confirmDelete, so it keeps whatever the layout declares
		// until the user toggles it.
		this.checkBox = (CheckBox) this.rootView.findViewById(R.id.tip_top_second_title_cb);
	}
	
	/**
	 * Order: rows matching selectionClause are removed first, then each id is cancelled with the same
	 * checkbox state, then code 4 is sent. A null or empty taskIds skips only the cancel loop.
	 */
	private void confirmDelete() {
		DownloadUtils.deleteTasksWhere(getActivity().getApplicationContext(), selectionClause);
  					
		if (taskIds != null && taskIds.size() > 0) {
			for (Integer id : taskIds) {
				// Every id gets the same flag. For example, ids [3, 7] with the box ticked give
				// cancelTask(3, true) and then cancelTask(7, true).
				DownloadUtils.cancelTask(id, checkBox.isChecked());
			}
		}
		
		if (handler != null) {
			handler.obtainMessage(4).sendToTarget();
		}
	}
	
	private void toggleCheckBox() {
		if (this.checkBox != null) {
			// Flips the state in code, so tapping anywhere on the row acts the same as tapping the
			// box itself.
			this.checkBox.setChecked(!this.checkBox.isChecked());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (RelativeLayout) inflater.inflate(R.layout.tip_dialog_layout, container);
		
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
	
	public void setTaskIds(List<Integer> taskIds) {
		this.taskIds = taskIds;
	}
	
	public void setSelectionClause(String selectionClause) {
		this.selectionClause = selectionClause;
	}
	
	/**
	 * When called before onCreateView, topCbLayout is still null, so only the field is stored and
	 * initViews applies it later. When called after, the view is updated right away.
	 */
	public void setCheckBoxVisible(boolean visible) {
		this.checkBoxVisible = visible;
		if (this.topCbLayout != null) {
			if (this.checkBoxVisible) {
				this.topCbLayout.setVisibility(View.VISIBLE);
			} else {
				this.topCbLayout.setVisibility(View.GONE);
			}			
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Toggling keeps the dialog open. Only ok deletes, and only cancel and ok reach dismiss().
		case R.id.tip_top_cb_rl:
			this.toggleCheckBox();
			break;
		case R.id.tip_cancel_btn:
			dismiss();
			break;
		case R.id.tip_ok_btn:			
			this.confirmDelete();
			dismiss();
			break;
		}
	}

}

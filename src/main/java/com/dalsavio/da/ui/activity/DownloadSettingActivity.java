/*
 * Shows download settings as a preference fragment with a bottom button that opens an exit dialog.
 * The dialog gets this activity's Handler, and any message it sends finishes the activity with
 * result code 19 and the starting intent. onClickBack instead finishes without setting a result.
 * The settings fragment goes through the framework fragment manager, while the dialog uses the
 * support one.
 */
package com.dalsavio.da.ui.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dalsavio.app.R;
import com.dalsavio.da.data.stats.EventTracker;
import com.dalsavio.app.ui.fragment.SettingPreferenceFragment;
import com.dalsavio.app.ui.view.dialog.ExitDialog;

public class DownloadSettingActivity extends AppCompatActivity {
    private TextView bottomButton;

    /**
     * Reacts to every message the same way, whatever its what code.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            finishWithResult();
        }
    };

    private void finishWithResult(){
        // The intent that started the activity is handed back as the result data.
        setResult(19, getIntent());
        finish();
    }

    private void initViews(){
        bottomButton = (TextView)findViewById(R.id.setting_bottom_btn);
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExitDialog exitDialog = new ExitDialog();
                exitDialog.setHandler(messageHandler);
                exitDialog.show(getSupportFragmentManager(), "exit");
            }
        });
    }

    private void addSettingFragment(){
        // Uses the framework manager, the same one onResume checks for an existing fragment, so
        // the two stay in step.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        SettingPreferenceFragment fragment = new SettingPreferenceFragment();
        transaction.add(R.id.setting_content, fragment);
        transaction.commitAllowingStateLoss();
    }

    public void onClickBack(View view){
        // Unlike the dialog path, this leaves without calling setResult.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_setting_layout);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.trackPage("DownloadSettingActivity");
        // A preference fragment is added only while the container holds none, as on the first
        // resume; a resumed fragment refreshes its own rows. commitAllowingStateLoss lets the
        // commit go ahead even after state has been saved.
        if (getFragmentManager().findFragmentById(R.id.setting_content) == null)
            addSettingFragment();
    }
}

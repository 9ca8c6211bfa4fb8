/*
 * One-screen form: the OK button checks the typed link and hands it to
 * DownloadUtils.startDownloadUrl, staying open when either step refuses it; cancel, or any other
 * click, just closes.
 */
package com.dalsavio.da.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalsavio.app.R;
import com.dalsavio.da.util.DownloadUtils;

/**
 * Adds a task from a typed link. The "uri" extra, if any, fills the field.
 */
public class AddNewDownloadTaskActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText linkEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_new_download_task_layout);
        linkEdit = (EditText) findViewById(R.id.add_link_et);
        // A launch without the extra passes null, which TextView shows as empty text.
        linkEdit.setText(getIntent().getStringExtra("uri"));
        findViewById(R.id.add_link_ok_btn).setOnClickListener(this);
        findViewById(R.id.add_link_cancel_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_link_ok_btn) {
            // All spaces are removed, so "exa mple.com/f" becomes "example.com/f" before the
            // check.
            String link = linkEdit.getText().toString().replace(" ", "");
            // startDownloadUrl puts "http://" before any text, so a text without a host is
            // refused here first.
            if (!DownloadUtils.isValidUrl(link.startsWith("http") ? link : "http://" + link)) {
                Toast.makeText(this, R.string.invalide_link_result, Toast.LENGTH_SHORT).show();
                return;
            }
            // A false result keeps the form open so the link can be edited; the activity finishes
            // after OK only on success.
            if (!DownloadUtils.startDownloadUrl(this, link)) {
                return;
            }
        }
        finish();
    }
}

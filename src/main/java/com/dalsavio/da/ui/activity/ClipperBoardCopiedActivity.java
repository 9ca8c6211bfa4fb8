/*
 * Dialog activity for a copied link: onCreate runs every filter before any layout is set, so a
 * filtered link closes the activity without ever showing it, and onClick acts on the same intent
 * data.
 */
package com.dalsavio.da.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dalsavio.app.R;
import com.dalsavio.da.browser.db.BrowserHistoryDb;
import com.dalsavio.da.util.DownloadUtils;

/**
 * Asks whether to download a link copied while the service runs (the intent's data). It asks only
 * when the center's clipboard prompt would: yes adds the task, no remembers the link.
 */
public class ClipperBoardCopiedActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // The checks run in this order and any one ends it: no data, already a task, not http,
        // already collected, or the history says not to prompt.
        if (uri == null || DownloadUtils.isInDownloads(this, uri) || !DownloadUtils.isHttpUri(uri)
                || DownloadUtils.isUrlCollected(this, uri) || !BrowserHistoryDb.shouldPrompt(this, uri)) {
            finish();
            return;
        }
        setContentView(R.layout.clipper_dialog_layout);
        findViewById(R.id.clipper_ok_btn).setOnClickListener(this);
        findViewById(R.id.clipper_cancel_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clipper_ok_btn) {
            // The data is passed in its string form here, while the no branch stores the Uri
            // itself.
            DownloadUtils.startDownloadUrl(this, getIntent().getDataString());
        } else {
            DownloadUtils.addCollectedUrl(this, getIntent().getData());
        }
        finish();
    }
}

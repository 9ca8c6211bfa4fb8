/*
 * Hosts two fragments in one container for picking a download directory: a root-path list shown
 * first, and a directory browser kept hidden until switchToPathPage gives it a path and swaps the
 * two. Both fragments get the same Handler, and a message with what 1 from either of them closes
 * the activity. Back, from the toolbar or the back key, moves the browser up one level, or closes
 * the activity once the browser is at its root.
 */
package com.dalsavio.da.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.dalsavio.app.R;
import com.dalsavio.da.data.stats.EventTracker;
import com.dalsavio.app.ui.fragment.DirectorySelectFragment;
import com.dalsavio.app.ui.fragment.RootPathSelectFragment;

public class DownloadPathSelectActivity extends AppCompatActivity {
    private RootPathSelectFragment fileListFragment;
    private DirectorySelectFragment pathFragment;

    /**
     * Created while the activity is constructed, so it handles messages on that thread; codes
     * other than 1 are ignored.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // 1: close this page
                case 1:
                    finish();
                    break;
            }
        }
    };

    /**
     * Must run before showFragments, which adds these same instances; the shared handler is handed
     * over here so either fragment can close the page.
     */
    private void initFragments() {
        fileListFragment = new RootPathSelectFragment();
        fileListFragment.setHandler(messageHandler);

        pathFragment = new DirectorySelectFragment();
        pathFragment.setHandler(messageHandler);
    }

    private void showFragments(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The list is added last, so it sits above the browser, and hiding the browser leaves only
        // the list visible at start.
        transaction.add(R.id.select_content, pathFragment);
        transaction.add(R.id.select_content, fileListFragment);
        transaction.hide(pathFragment);
        transaction.commit();
    }

    public void switchToPathPage(String rootPath, int type){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // fragment open transition
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The path is set before the commit, so the browser already holds it when it becomes
        // visible.
        pathFragment.setPath(rootPath, type);
        transaction.show(pathFragment);
        transaction.hide(fileListFragment);
        transaction.commit();
    }

    public void onClickBack(View view){
        // The browser is consulted even while the root list is showing, since it is never null
        // after onCreate.
        if (pathFragment != null && pathFragment.isAtRoot()){
            finish();
        } else if (pathFragment != null){
            pathFragment.navigateUp();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_path_selected_layout);
        initFragments();
        showFragments();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // onClickBack ignores its view argument, so null is passed.
            onClickBack(null);
            return false;
        } else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.trackPage("DownloadPathSelectActivity");
    }
}

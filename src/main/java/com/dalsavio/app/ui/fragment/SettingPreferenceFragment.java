/*
 * Shows the download settings from the download_setting XML resource and links the download_path
 * row to DownloadPathSelectActivity through the row's intent.
 */
package com.dalsavio.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.dalsavio.app.R;
import com.dalsavio.da.ui.activity.DownloadPathSelectActivity;
import com.dalsavio.da.util.DownloadUtils;

/**
 * Settings rows, kept in the default preferences file that DownloadUtils' getters read. The
 * download folder row opens the folder picker.
 */
public class SettingPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.download_setting);
        // Must come after addPreferencesFromResource: the row exists only once the XML is
        // inflated, and findPreference would find nothing before that.
        findPreference("download_path").setIntent(
                new Intent(getActivity(), DownloadPathSelectActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The folder may have changed in the picker.
        findPreference("download_path").setSummary(
                DownloadUtils.getCurrentStorageLabel(getActivity()));
    }
}

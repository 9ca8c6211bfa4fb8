/*
 * Serves a FragmentPagerAdapter by index from the fragment list passed in, keeping that same list
 * rather than a copy, which getFragments() returns.
 */
package com.dalsavio.da.data.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class DownloadPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragments;

	public DownloadPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int index) {
		return fragments.get(index);
	}

	@Override
	public int getCount() {
		// A null list counts as no pages.
		return null != fragments ? fragments.size() : 0;
	}
	
	public ArrayList<Fragment> getFragments() {
		return fragments;
	}
}

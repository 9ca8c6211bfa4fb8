package com.dalsavio.da.data.adapter;

import android.support.v4.app.j;
import android.support.v4.app.o;
import android.support.v4.app.r;

import java.util.ArrayList;

/**
 * Hands out the fragment list by index. A null list reports a count of zero.
 */
public class DownloadPagerAdapter extends r {
	private ArrayList<j> fragments;

	public DownloadPagerAdapter(o fm, ArrayList<j> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public j a(int index) {
		return fragments.get(index);
	}

	@Override
	public int b() {
		return null != fragments ? fragments.size() : 0;
	}
	
	public ArrayList<j> getFragments() {
		return fragments;
	}
}

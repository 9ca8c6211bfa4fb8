/*
 * Links a preference to the number widget: the XML default is captured when parsed, and each bind
 * loads the stored int, or that default, into the widget, whose changes are written straight back.
 */
package com.dalsavio.da.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.dalsavio.app.R;

/**
 * Settings row for an int value, changed with the IncreaseReduceWidget of its widget layout and
 * stored with persistInt, as DownloadUtils reads it with getInt.
 */
public class IncreaseReducePreference extends Preference {
	
	private int defaultNumber;

	public IncreaseReducePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Remembered for onBindView, where getPersistedInt falls back to it while nothing is
		// stored; with no default in XML this is never called and the field stays 0.
		defaultNumber = a.getInt(index, 0);
		return defaultNumber;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		IncreaseReduceWidget widget = (IncreaseReduceWidget) view.findViewById(R.id.setting_number_widget);
		// Set before setNumber, which calls it too: a stored value outside the bounds is stored
		// clamped, as shown.
		widget.setOnNumChangedListener(new IncreaseReduceWidget.NumChangedListener() {
			@Override
			public void onNumChanged(int num) {
				persistInt(num);
			}
		});
		widget.setNumber(getPersistedInt(defaultNumber));
	}
}

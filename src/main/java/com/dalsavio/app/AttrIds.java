package com.dalsavio.app;

/**
 * Attribute arrays for obtainStyledAttributes. Each array lists its attrs in the index order the
 * view reads them, with ascending ids (res/values/attrs.xml declares them in that order).
 */
public class AttrIds {

	public static class Styleable {
		public static final int[] CapacityProgress = R.styleable.CapacityProgress;
		public static final int[] DownloadProgress = R.styleable.DownloadProgress;
		public static final int[] DownloadSlideButton = R.styleable.DownloadSlideButton;
		public static final int[] DownloadSlidingMenu = R.styleable.DownloadSlidingMenu;
		public static final int[] IncreaseReduceWidget = R.styleable.IncreaseReduceWidget;
		public static final int[] LeftSlideItemView = R.styleable.LeftSlideItemView;
	}
}

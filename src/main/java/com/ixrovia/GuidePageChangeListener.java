/*
 * Repaints a row of dot images whenever the ViewPager selects a page. The array index of each dot
 * has to equal its page position. Scroll callbacks are ignored.
 */
package com.ixrovia;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

/**
 * Marks the dot of the page shown grey and the others white.
 */
public class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

	private ImageView[] imageViews;

	public GuidePageChangeListener(ImageView[] imageViews) {
		this.imageViews = imageViews;
	}

	@Override
	public void onPageSelected(int position) {
		// With three dots and position 2, dots 0 and 1 turn white and dot 2 grey. Every dot is
		// reset, so no earlier grey one is left behind.
		for (int i = 0; i < imageViews.length; i++) {
			imageViews[i].setBackgroundResource(i == position ? R.drawable.circle_grey
					: R.drawable.circle_white);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}

/*
 * Serves a fixed list of prebuilt intro views to a ViewPager. Each page's view is also its key
 * object. The button on the final page starts HomeScreen and closes the hosting activity.
 */
package com.ixrovia;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The intro pages of Pokept. The last page's button leaves the intro for HomeScreen.
 */
public class GuidePageAdapter extends PagerAdapter {

	private ArrayList<View> pageViews;
	private Activity activity;

	public GuidePageAdapter(ArrayList<View> pageViews, Activity activity) {
		this.pageViews = pageViews;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return pageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so identity is the correct match.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pageViews.get(position);
		container.addView(page);
		// Only the final page gets the listener. With three pages that is position 2, which must
		// contain R.id.next1.
		if (position == pageViews.size() - 1) {
			page.findViewById(R.id.next1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(activity, HomeScreen.class));
					// Finishing the intro keeps Back from returning to it.
					activity.finish();
				}
			});
		}
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}

/*
 * Shows two action-bar tabs over a ViewPager: position 0 is the offers list and position 1 the
 * recharge fragment. A page swipe selects the matching tab and a tab selection moves the pager, so
 * the two stay in step either way. Both fragments rely on the "mobile" and "account" extras being
 * present.
 */
package com.ixrovia;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * The signed-up user's screen: tab 0 the offers, tab 1 the recharge. Both fragments read the
 * "mobile" and "account" extras of the intent that started it.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		viewPager = (ViewPager) findViewById(R.id.pager);
		// FragmentPagerAdapter calls getItem only for a position whose fragment isn't already held
		// by the fragment manager, so each fragment is built once per position.
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? new RefreshableListViewActivity() : new MoviesFragment();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Selecting a tab that is already selected goes to onTabReselected, which is
				// empty, so this and onTabSelected don't call each other endlessly.
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// Tabs must be added in adapter order, because onTabSelected uses the tab's position as
		// the page index.
		actionBar.addTab(actionBar.newTab().setText("Offers").setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText("Recharge").setTabListener(this));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}

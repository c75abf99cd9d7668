package com.ixrovia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PokeptTest {

	@Test
	public void launchShowsThreePagesAndDots() {
		Pokept activity = Robolectric.buildActivity(Pokept.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.guidePages);
		ViewGroup dots = (ViewGroup) activity.findViewById(R.id.viewGroup);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		assertEquals(R.drawable.circle_grey, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
	}
}

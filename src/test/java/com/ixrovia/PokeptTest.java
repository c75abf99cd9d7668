/*
 * Tests the launcher activity Pokept. On a first launch it shows three intro pages with matching
 * dots, starts HelloService, reports one install to the backend, and leads to HomeScreen from the
 * last page. With registration saved in the "MANGO" preferences, it goes straight to MainActivity
 * with the saved mobile and account.
 */
package com.ixrovia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PokeptTest extends AppTest {

	private static int dot(ViewGroup dots, int i) {
		return shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId();
	}

	@Test
	public void introPagesDotsAndFirstLaunch() throws Exception {
		// The install count is read first because the shared backend may already have counts from
		// earlier tests. Only an increase of 1 is checked.
		int before = backend.installs.getOrDefault("ixrovia", 0);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.ixrovia");
		assertEquals(Pokept.class.getName(), launcher.getComponent().getClassName());
		Pokept activity = Robolectric.buildActivity(Pokept.class, launcher).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.guidePages);
		ViewGroup dots = (ViewGroup) activity.findViewById(R.id.viewGroup);
		// Three pages and three dots, with dot 0 grey because page 0 is shown.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		assertEquals(R.drawable.circle_grey, dot(dots, 0));
		assertEquals(R.drawable.circle_white, dot(dots, 1));
		assertEquals(HelloService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		await(() -> backend.installs.getOrDefault("ixrovia", 0) == before + 1);

		// After moving to page 2, dot 0 is white and dot 2 grey. The next1 button exists only on
		// this last page.
		pager.setCurrentItem(2);
		assertEquals(R.drawable.circle_white, dot(dots, 0));
		assertEquals(R.drawable.circle_grey, dot(dots, 2));
		pager.findViewById(R.id.next1).performClick();
		assertEquals(HomeScreen.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registeredUserGoesStraightToMainActivity() {
		// With "registered" true, the saved mobile_num and acc_num must come through as the
		// "mobile" and "account" extras.
		app.getSharedPreferences("MANGO", 0).edit().putBoolean("registered", true)
				.putString("mobile_num", "9876543210").putString("acc_num", "100007").commit();
		Pokept activity = Robolectric.buildActivity(Pokept.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("9876543210", next.getStringExtra("mobile"));
		assertEquals("100007", next.getStringExtra("account"));
	}
}

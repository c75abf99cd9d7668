/*
 * Tests the signed-up screen. The two tabs stay in step with the pager. The offers list shows each
 * offer's fields and badge, opens details on a click and reloads on a swipe refresh. A fragment
 * view recreated during loading doesn't duplicate rows, and a reused row doesn't get a late icon
 * meant for its old position. Held backend answers create the timing each case needs.
 */
package com.ixrovia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class OffersTest extends AppTest {

	/**
	 * Supplies the "mobile" and "account" extras that both fragments read.
	 */
	static ActivityController<MainActivity> opened() {
		Intent intent = new Intent().setClassName("com.ixrovia", MainActivity.class.getName())
				.putExtra("mobile", "9876500003").putExtra("account", "100044");
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	static MainActivity main() {
		return opened().get();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Waits for the background load to fill the adapter with exactly the given number of rows.
	 * populateItems then creates row views so getChildAt can return them.
	 */
	private static ListView shownList(MainActivity main, int rows) throws InterruptedException {
		ListView list = (ListView) main.findViewById(R.id.listview);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void mainActivityHasOffersAndRechargeTabs() {
		MainActivity main = main();
		ActionBar bar = main.getActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(2, bar.getTabCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals(RefreshableListViewActivity.class,
				main.getSupportFragmentManager().getFragments().get(0).getClass());
		bar.setSelectedNavigationItem(1);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, bar.getSelectedNavigationIndex());
	}

	@Test
	public void offersListShowsRefreshesAndOpensDetails() throws Exception {
		MainActivity main = main();
		ListView list = shownList(main, 2);
		View row = list.getChildAt(0);
		// Row 0 is QUIZ: its payout of 8 is shown as "Rs 8". Rows 0 and 1 get different badges,
		// hot and new1.
		assertEquals("Quiz Master", text(row, R.id.textView));
		assertEquals("5 MB", text(row, R.id.textView1));
		assertEquals("A daily quiz with prizes", text(row, R.id.textView2));
		assertEquals("Rs 8", text(row, R.id.textView3));
		ImageView badge = (ImageView) row.findViewById(R.id.imageView2);
		assertEquals(R.drawable.hot, shadowOf(badge.getDrawable()).getCreatedFromResId());
		badge = (ImageView) list.getChildAt(1).findViewById(R.id.imageView2);
		assertEquals(R.drawable.new1, shadowOf(badge.getDrawable()).getCreatedFromResId());

		// A row click passes only the "app" extra, so AppDetailScreen falls back on the saved
		// mobile and account.
		row.performClick();
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(AppDetailScreen.class.getName(), details.getComponent().getClassName());
		assertEquals("1", ((App) details.getSerializableExtra("app")).getApp_id());

		main.findViewById(R.id.likeusbutton).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

		Path offers = backend.data.resolve("offers.tsv");
		byte[] saved = Files.readAllBytes(offers);
		try {
			// Keeping the first two lines leaves one offer, as the single row expected below
			// shows.
			Files.write(offers, Files.readAllLines(offers).subList(0, 2));
			// SwipeRefreshLayout has no public way to trigger a refresh, so its private listener
			// is called directly, as a swipe would call it.
			Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
			listener.setAccessible(true);
			((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_container))).onRefresh();
			assertEquals("Quiz Master", text(shownList(main, 1).getChildAt(0), R.id.textView));
		} finally {
			// The backend is shared, so the full file must be restored for later tests.
			Files.write(offers, saved);
		}
	}

	@Test
	public void viewRecreatedDuringLoadShowsEachOfferOnce() throws Exception {
		// Holding the answer keeps the first load running while the fragment's view is detached
		// and rebuilt. Once released, exactly 2 rows must appear, not 4.
		CountDownLatch answer = hold("app_responce.php");
		MainActivity main = main();
		FragmentManager fm = main.getSupportFragmentManager();
		Fragment offers = fm.getFragments().get(0);
		fm.beginTransaction().detach(offers).commitNow();
		fm.beginTransaction().attach(offers).commitNow();
		answer.countDown();
		ListView list = shownList(main, 2);
		Thread.sleep(300);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void recycledRowGetsNoStaleIcon() throws Exception {
		// The icon2 hold is never released here, so only icon1 arrives. It arrives after row 0 has
		// been reused for position 1, and the row must keep its default icon.
		CountDownLatch first = hold("icon1.png");
		hold("icon2.png");
		MainActivity main = main();
		ListView list = shownList(main, 2);
		View row = list.getChildAt(0);
		list.getAdapter().getView(1, row, list);
		first.countDown();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView icon = (ImageView) row.findViewById(R.id.imageView);
		assertEquals(R.drawable.default_app_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}

/*
 * Tests offer-install tracking end to end. The detail screen's install button stores a pending row
 * and opens the offer's URL. The service's refreshApps then credits an own offer only when its
 * package runs in the foreground and the device hasn't earned it before. It polls a third-party
 * offer's URL once at a time and fails such an offer after half an hour.
 */
package com.ixrovia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class InstallTest extends AppTest {
	/**
	 * network_id "0" makes QUIZ an own offer. Its payout "8" is the amount credited later.
	 */
	static final App QUIZ = new App("1", "Quiz Master", "icon1.png", "5 MB", "A daily quiz with prizes",
			"Install the app and open it once", "market://details?id=com.example.quizmaster", "android",
			"1", "12", "8", "active", "IN", "none", "0", "com.example.quizmaster");

	/**
	 * refreshApps finishes its work on other threads, so this waits until the row settles on
	 * "success" or "failed" before reading it.
	 */
	private static String statusAfterRefresh(HelloService service, DatabaseHandler db, int row)
			throws InterruptedException {
		service.refreshApps(db);
		await(() -> db.getAllApps().get(row).getStatus().matches("success|failed"));
		return db.getAllApps().get(row).getStatus();
	}

	@Test
	public void installButtonStoresPendingOfferAndOpensItsUrl() {
		// Mobile and account are given as extras, so the saved preferences are not consulted.
		Intent intent = new Intent().setClassName("com.ixrovia", AppDetailScreen.class.getName())
				.putExtra("app", QUIZ).putExtra("mobile", "9876500004").putExtra("account", "100045");
		AppDetailScreen screen = Robolectric.buildActivity(AppDetailScreen.class, intent).setup().get();
		screen.findViewById(R.id.done).performClick();
		List<LocalApp> apps = new DatabaseHandler(app).getAllApps();
		assertEquals(1, apps.size());
		LocalApp l = apps.get(0);
		assertEquals(Arrays.asList("9876500004", "100045", DEVICE, "1", QUIZ.getApp_url(), "com.example.quizmaster", "pending"),
				Arrays.asList(l.getMobile(), l.getAccount(), l.getDevice(), l.getApp_id(), l.getUrl(), l.getPackagename(), l.getStatus()));
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(QUIZ.getApp_url()), view.getData());
	}

	@Test
	public void ownOfferIsCreditedOncePerDevice() throws Exception {
		installedAndOpen("com.example.quizmaster");
		DatabaseHandler db = new DatabaseHandler(app);
		// The device DEVICE+"5" makes this device new to the backend. The first credit adds the
		// payout of 8 to account 100046.
		LocalApp pending = new LocalApp(0, "9876500005", "100046", DEVICE + "5", "1", "Quiz Master",
				QUIZ.getApp_url(), "com.example.quizmaster", String.valueOf(System.currentTimeMillis()), false, "pending");
		db.addApp(pending);
		HelloService service = Robolectric.setupService(HelloService.class);
		assertEquals("success", statusAfterRefresh(service, db, 0));
		assertEquals(8, (int) backend.balances.get("100046"));
		await(() -> "Quiz Master is installed".equals(ShadowToast.getTextOfLatestToast()));

		// The same object is inserted again as row 1 with a new id. The same device and offer fail
		// as "installed previously", row 0 stays "success", and the balance stays at 8.
		db.addApp(pending);
		assertEquals("failed", statusAfterRefresh(service, db, 1));
		await(() -> "Quiz Master is installed previously".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("success", db.getAllApps().get(0).getStatus());
		assertEquals(8, (int) backend.balances.get("100046"));
	}

	@Test
	public void onlyForegroundOpenCountsAndPhoneWithoutImeiIsCredited() throws Exception {
		// IMPORTANCE_CACHED means installed but not in front. The status moves only to
		// "installed", synchronously, and nothing is credited.
		installed("com.example.quizmaster", RunningAppProcessInfo.IMPORTANCE_CACHED);
		DatabaseHandler db = new DatabaseHandler(app);
		// This row's install time of 0 is long past half an hour, yet the own offer is still
		// expected to succeed below.
		db.addApp(new LocalApp(0, "9876500009", "100050", DEVICE + "9", "1", "Quiz Master",
				QUIZ.getApp_url(), "com.example.quizmaster", "0", false, "pending"));
		HelloService service = Robolectric.setupService(HelloService.class);
		service.refreshApps(db);
		assertEquals("installed", db.getAllApps().get(0).getStatus());

		// With no IMEI and the app in front, the same row is still credited.
		noImei();
		installedAndOpen("com.example.quizmaster");
		assertEquals("success", statusAfterRefresh(service, db, 0));
	}

	@Test
	public void statusPendingAcrossTicksIsAskedOnce() throws Exception {
		installedAndOpen("com.example.newsdaily");
		DatabaseHandler db = new DatabaseHandler(app);
		db.addApp(new LocalApp(0, "9876500010", "100051", DEVICE, "2", "News Daily",
				"http://topup-wallet.example/a/track.php?offer=9", "com.example.newsdaily",
				String.valueOf(System.currentTimeMillis()), true, "pending"));
		HelloService service = Robolectric.setupService(HelloService.class);
		// Holding track.php keeps the first poll in flight while the second refreshApps runs. That
		// second call must not send another request.
		CountDownLatch answer = hold("track.php");
		service.refreshApps(db);
		service.refreshApps(db);
		answer.countDown();
		await(() -> db.getAllApps().get(0).getStatus().matches("success|failed"));
		// The pause gives a late duplicate poll time to arrive before polls for offer 9 are
		// counted as exactly 1.
		Thread.sleep(300);
		assertEquals(1, (int) backend.polls.get("9"));
		assertEquals("success", db.getAllApps().get(0).getStatus());
	}

	@Test
	public void thirdPartyOfferTimesOutAfterHalfAnHour() throws Exception {
		installedAndOpen("com.example.newsdaily");
		DatabaseHandler db = new DatabaseHandler(app);
		db.addApp(new LocalApp(0, "9876500006", "100047", DEVICE, "2", "News Daily",
				"http://topup-wallet.example/a/track.php?offer=2", "com.example.newsdaily",
				String.valueOf(System.currentTimeMillis() - 31 * 60 * 1000), true, "pending"));
		assertEquals("failed", statusAfterRefresh(Robolectric.setupService(HelloService.class), db, 0));
		await(() -> "News Daily time up".equals(ShadowToast.getTextOfLatestToast()));
	}
}

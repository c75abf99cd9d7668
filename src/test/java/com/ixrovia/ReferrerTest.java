package com.ixrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReferrerTest extends AppTest {

	@Test
	public void referrerIsKeptSentAtSignUpAndReportedOnCredit() throws Exception {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "friend42"));
		SharedPreferences sf = app.getSharedPreferences("MANGO", 0);
		await(() -> sf.getString("referrer", "").equals("friend42"));
		assertEquals("friend42", sf.getString("referrer_reg", ""));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Notes/note").exists());

		Intent signUp = new Intent().setClassName("com.ixrovia", Registration_Success.class.getName())
				.putExtra("mobile", "9876500007").putExtra("account", "100048");
		Robolectric.buildActivity(Registration_Success.class, signUp).setup();
		await(() -> backend.users.containsKey("9876500007"));
		assertEquals("friend42", backend.users.get("9876500007").get("referred_by"));

		int before = backend.referrals.size();
		installedAndOpen("com.example.quizmaster");
		DatabaseHandler db = new DatabaseHandler(app);
		db.addApp(new LocalApp(0, "9876500007", "100048", DEVICE + "7", "1", "Quiz Master",
				InstallTest.QUIZ.getApp_url(), "com.example.quizmaster", "0", false, "pending"));
		Robolectric.setupService(HelloService.class).refreshApps(db);
		await(() -> sf.getString("referrer", "x").isEmpty());
		Map<String, String> referral = backend.referrals.get(before);
		assertEquals("friend42", referral.get("referal"));
		assertEquals(IMEI, referral.get("imei"));
		assertEquals(DEVICE, referral.get("device"));
	}
}

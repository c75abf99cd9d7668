package com.ixrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SignUpTest extends AppTest {

	private static Intent with(Class<?> screen, String... extras) {
		Intent intent = new Intent().setClassName("com.ixrovia", screen.getName());
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	private static void type(Activity activity, int field, int button, String text) {
		((EditText) activity.findViewById(field)).setText(text);
		activity.findViewById(button).performClick();
	}

	@Test
	public void homeScreenTakesOnlyValidMobileNumbers() {
		ActivityController<HomeScreen> bare = Robolectric.buildActivity(HomeScreen.class);
		bare.get().setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		bare.setup();
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		for (String wrong : new String[] { "987654321", "6876543210" }) {
			type(home, R.id.editText1, R.id.primary_button, wrong);
			assertEquals("Please enter valid mobile number", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(home).getNextStartedActivity());
		}
		type(home, R.id.editText1, R.id.primary_button, "8876543210");
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(VerifyOtpScreen.class.getName(), next.getComponent().getClassName());
		assertEquals("8876543210", next.getStringExtra("mobile"));
	}

	@Test
	public void verifyOtpScreenChecksTheCode() throws Exception {
		String mobile = "9876500001";
		VerifyOtpScreen screen = Robolectric.buildActivity(VerifyOtpScreen.class,
				with(VerifyOtpScreen.class, "mobile", mobile)).setup().get();
		await(() -> backend.otps.containsKey(mobile));
		type(screen, R.id.editText1, R.id.primary_button, " ");
		assertEquals("Please enter the verification code", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.editText1, R.id.primary_button, "12345");
		await(() -> "Invalid verification code".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(screen).getNextStartedActivity());

		type(screen, R.id.editText1, R.id.primary_button, backend.otps.get(mobile));
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(Registration_Success.class.getName(), next.getComponent().getClassName());
		assertEquals(mobile, next.getStringExtra("mobile"));
		assertEquals(backend.accounts.get(mobile), next.getStringExtra("account"));
	}

	@Test
	public void registrationRecordsTheUser() throws Exception {
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		String mobile = "9876500002";
		Registration_Success screen = Robolectric.buildActivity(Registration_Success.class,
				with(Registration_Success.class, "mobile", mobile, "account", "100042")).setup().get();
		SharedPreferences sf = app.getSharedPreferences("MANGO", 0);
		await(() -> sf.getBoolean("registered", false));
		Map<String, String> user = backend.users.get(mobile);
		assertEquals("user@example.com", user.get("email"));
		assertEquals(DEVICE, user.get("device_id"));
		assertEquals(IMEI, user.get("imei"));
		assertEquals("100042", user.get("acc_no"));
		assertEquals(mobile, sf.getString("mobile_num", ""));
		assertEquals("100042", sf.getString("acc_num", ""));

		screen.findViewById(R.id.start_earning).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(mobile, next.getStringExtra("mobile"));
		assertEquals("100042", next.getStringExtra("account"));
	}

	@Test
	public void registrationOutlastsFailedRequestsOnPhoneWithoutImei() throws Exception {
		noImei();
		int status = asked("get_user_status.php"), insert = asked("insert_user_data.php");
		backend.down = "get_user_status.php";
		Robolectric.buildActivity(Registration_Success.class,
				with(Registration_Success.class, "mobile", "9876500008", "account", "100049")).setup();
		await(() -> asked("get_user_status.php") > status);
		backend.down = "insert_user_data.php";
		await(() -> asked("insert_user_data.php") > insert);
		backend.down = null;
		await(() -> app.getSharedPreferences("MANGO", 0).getBoolean("registered", false));
		assertEquals("", backend.users.get("9876500008").get("imei"));
	}

	@Test
	public void bannedMobileIsNotRecorded() throws Exception {
		Registration_Success screen = Robolectric.buildActivity(Registration_Success.class,
				with(Registration_Success.class, "mobile", "9000000001", "account", "100043")).setup().get();
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(Account_Banned.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.start_earning).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Registration process not yet completed"));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(!backend.users.containsKey("9000000001"));
	}
}

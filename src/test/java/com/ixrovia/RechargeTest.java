package com.ixrovia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RechargeTest extends AppTest {

	/** The phone's contacts: row 1 has a number, row 2 has none. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "data1" });
			cursor.addRow(new Object[] { uri.getLastPathSegment().equals("1") ? "+919876-543210" : null });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private MainActivity main;

	private String recharge(String number, String amount) throws InterruptedException {
		((EditText) main.findViewById(R.id.editText1)).setText(number);
		((EditText) main.findViewById(R.id.editText4)).setText(amount);
		ShadowToast.reset();
		main.findViewById(R.id.button1).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null || (ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.succeed) != null));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void rechargeChecksAndTakesTheBalance() throws Exception {
		main = OffersTest.main();
		main.getActionBar().setSelectedNavigationItem(1);
		Spinner operators = (Spinner) main.findViewById(R.id.editText3);
		assertEquals("Airtel", operators.getAdapter().getItem(0).toString());
		main.findViewById(R.id.radio1).performClick();
		assertEquals("Airtel Postpaid", operators.getAdapter().getItem(0).toString());

		assertEquals("Please enter valid 10 digit mobile number", recharge("98765", "20"));
		assertEquals("Please enter valid amount greater than 20", recharge("9876543210", "5"));
		backend.balances.put("100044", 25);
		assertEquals("Insufficient Balance", recharge("9876543210", "28"));
		backend.balances.put("100044", 50);
		assertEquals("Maximum Recharge amount is Rs.30", recharge("9876543210", "40"));

		operators.setSelection(1);
		((Spinner) main.findViewById(R.id.editText5)).setSelection(2);
		recharge("9876543210", "20");
		Map<String, String> done = backend.recharges.get(backend.recharges.size() - 1);
		assertEquals("VPOS", done.get("operator"));
		assertEquals("3", done.get("circle"));
		assertEquals("9876543210", done.get("to_mobile"));
		assertEquals(30, (int) backend.balances.get("100044"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.succeed).performClick();
		assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
	}

	private void pick(String contact) {
		main.findViewById(R.id.imageView1).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/" + contact)));
	}

	@Test
	public void contactPickerFillsTheNumber() {
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		main = OffersTest.main();
		main.getActionBar().setSelectedNavigationItem(1);
		pick("1");
		assertEquals("9876543210", ((EditText) main.findViewById(R.id.editText1)).getText().toString());
		pick("2");
		assertEquals("The contact doesn't have number. Please select another", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingWhileTheBalanceIsAskedDoesNotCrash() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		ActivityController<MainActivity> screen = OffersTest.opened();
		main = screen.get();
		main.getActionBar().setSelectedNavigationItem(1);
		int before = asked("get_bal.php");
		CountDownLatch answer = hold("get_bal.php");
		((EditText) main.findViewById(R.id.editText1)).setText("9876543210");
		((EditText) main.findViewById(R.id.editText4)).setText("20");
		main.findViewById(R.id.button1).performClick();
		await(() -> asked("get_bal.php") > before);
		screen.pause().stop().destroy();
		answer.countDown();
		Thread.sleep(500);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(Collections.emptyList(), crashes);
	}
}

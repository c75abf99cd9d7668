/*
 * Requests a verification code for the mobile once on creation, then checks the code typed on each
 * button press. Both requests run on background threads, and UI changes come back through
 * runOnUiThread. On a non-"0" answer, it passes the mobile and the returned account to
 * Registration_Success and closes itself.
 */
package com.ixrovia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import info.hoang8f.widget.FButton;

/**
 * Asks the backend to text a code to the mobile of the "mobile" extra, then checks the code the
 * user types. The backend answers the user's account number, or "0" for a wrong code.
 */
public class VerifyOtpScreen extends Activity {
	/**
	 * Not cancelable, so the screen stays blocked from pressing the button until the verify
	 * thread's UI callback dismisses it.
	 */
	ProgressDialog pd;
	private String mobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verifyotp);

		mobile = getIntent().getExtras().getString("mobile");

		pd = new ProgressDialog(this);
		pd.setMessage("Loading");
		pd.setCancelable(false);

		// Network calls can't run on the main thread. A failure here is only printed, and the
		// screen stays as it is.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ConnectionUtil.getData(Constants.baseUrl + "send_otp.php?mobile=" + URLEncoder.encode(mobile));
				} catch (CustomException e) {
					e.printStackTrace();
				}
			}
		}).start();

		final EditText code = (EditText) findViewById(R.id.editText1);
		FButton b = (FButton) findViewById(R.id.primary_button);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String otp = code.getText().toString().trim();
				// The text was trimmed first, so a code of only spaces also counts as empty.
				if (otp.equalsIgnoreCase("")) {
					Toast.makeText(VerifyOtpScreen.this, "Please enter the verification code", Toast.LENGTH_SHORT).show();
					return;
				}
				pd.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						String res = null;
						try {
							res = ConnectionUtil.getData(Constants.baseUrl + "verify_otp.php?mobile=" + URLEncoder.encode(mobile) + "&otp=" + URLEncoder.encode(otp));
						} catch (CustomException e) {
							e.printStackTrace();
						}
						// null means the request failed. trim strips surrounding whitespace such
						// as a trailing newline, so "0\n" still compares equal to "0".
						final String account = res == null ? null : res.trim();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.dismiss();
								// Three outcomes: no answer gives "Problem Occured", "0" gives an
								// invalid code, and anything else, such as "100045", is taken as
								// the account number.
								if (account == null) {
									Toast.makeText(VerifyOtpScreen.this, "Problem Occured", Toast.LENGTH_SHORT).show();
								} else if (account.equalsIgnoreCase("0")) {
									Toast.makeText(VerifyOtpScreen.this, "Invalid verification code", Toast.LENGTH_SHORT).show();
								} else {
									Intent intent = new Intent(VerifyOtpScreen.this, Registration_Success.class);
									intent.putExtra("mobile", mobile);
									intent.putExtra("account", account);
									startActivity(intent);
									finish();
								}
							}
						});
					}
				}).start();
			}
		});
	}
}

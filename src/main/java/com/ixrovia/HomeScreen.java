/*
 * Opens as the first screen of the app. When the preferences mark the user as registered, it
 * forwards to MainActivity with the stored mobile and account and closes. Otherwise it styles its
 * views with a bundled font, reads a mobile number and passes it to VerifyOtpScreen.
 */
package com.ixrovia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import info.hoang8f.widget.FButton;

public class HomeScreen extends Activity {
	ProgressDialog pd ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
	
		SharedPreferences sf = getSharedPreferences("MANGO", MODE_PRIVATE);
		// finish() does not end onCreate, so the view setup below still runs for a registered user
		// before the activity closes.
		if (sf.getBoolean("registered", false)) {
			Intent intent = new Intent(HomeScreen.this, MainActivity.class);
			intent.putExtra("mobile", sf.getString("mobile_num", ""));
			intent.putExtra("account", sf.getString("acc_num", ""));
			startActivity(intent);

			finish();

		}
		Typeface custom_font = Typeface.createFromAsset(getAssets(),
				"fonts/harabara.otf");
		// The platform action bar title is found by its resource name and may not exist, which is
		// why it is checked for null before styling.
		int abTitleId = getResources().getIdentifier("action_bar_title", "id",
				"android");
		TextView abTitle = (TextView) findViewById(abTitleId);
		if (abTitle != null) {
			abTitle.setTypeface(custom_font);
		}

		TextView header = (TextView) findViewById(R.id.textView1);
		TextView title = (TextView) findViewById(R.id.textView2);
		TextView message = (TextView) findViewById(R.id.textView3);
		TextView welcomegift = (TextView) findViewById(R.id.welcomegift);
		
		welcomegift.setTypeface(custom_font);
		header.setTypeface(custom_font);
		title.setTypeface(custom_font);
		message.setTypeface(custom_font);

		pd = new ProgressDialog(this);
		pd.setMessage("Loading");
		pd.setCancelable(false);

		final EditText num = (EditText) findViewById(R.id.editText1);
		num.setTypeface(custom_font);

		FButton b = (FButton) findViewById(R.id.primary_button);
		b.setTypeface(custom_font);

		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String mobileNumber = num.getText().toString().trim();

				// A number must have at least 10 characters and start with 7, 8 or 9. For example,
				// "9876543210" passes, while "6123456789" and "98765" both show the same toast.
				if (mobileNumber.equalsIgnoreCase("") || mobileNumber.length() < 10) {
					Toast.makeText(HomeScreen.this,
							"Please enter valid mobile number", Toast.LENGTH_SHORT).show();
				}else if (!mobileNumber.startsWith("7") && !mobileNumber.startsWith("8") && !mobileNumber.startsWith("9")) {
						Toast.makeText(HomeScreen.this,
								"Please enter valid mobile number", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(HomeScreen.this,
							VerifyOtpScreen.class);

					intent.putExtra("mobile", num.getText().toString().trim());

					startActivity(intent);
					// Finishing this screen means that going back from OTP verification does not
					// return to number entry.
					finish();
				}

			}
		});

	}

}

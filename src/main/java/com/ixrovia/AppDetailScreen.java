package com.ixrovia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

/**
 * Shows one offer. Its install button records the offer as a pending LocalApp, which HelloService
 * then follows until it is credited, and opens the offer's app_url.
 */
public class AppDetailScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_details);

		final App app = (App) getIntent().getExtras().getSerializable("app");
		SharedPreferences sf = getSharedPreferences("MANGO", MODE_PRIVATE);
		String mobile = getIntent().getStringExtra("mobile");
		String account = getIntent().getStringExtra("account");
		// A click on the offer's row sends no mobile or account: the saved ones stand in.
		if (mobile == null) {
			mobile = sf.getString("mobile_num", "");
			account = sf.getString("acc_num", "");
		}
		final String userMobile = mobile;
		final String userAccount = account;

		((TextView) findViewById(R.id.textView1)).setText(app.getApp_name());
		((TextView) findViewById(R.id.textView2)).setText(app.getOffer_desc());
		((TextView) findViewById(R.id.textView3)).setText(app.getOffer_details());
		((TextView) findViewById(R.id.textView4)).setText(getResources().getString(R.string.Rs) + app.getApp_payout());

		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				// Own offers have network_id "0"; any other network is a third party whose
				// app_url itself answers whether the install counted.
				boolean thirdparty = !app.getNetwork_id().trim().equals("0");
				new DatabaseHandler(getApplicationContext()).addApp(new LocalApp(0, userMobile,
						userAccount, deviceId, app.getApp_id(), app.getApp_name(), app.getApp_url(),
						app.getPack_name(), String.valueOf(System.currentTimeMillis()), thirdparty,
						"pending"));
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getApp_url())));
			}
		});
	}
}

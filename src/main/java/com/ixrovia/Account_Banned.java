package com.ixrovia;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown when get_user_status.php answers that the mobile is banned.
 */
public class Account_Banned extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_banned);
	}
}

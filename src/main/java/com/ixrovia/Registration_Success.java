/*
 * Shows a registration-complete screen while a worker thread asks the server for the user's status
 * by mobile and account number. A status of "0" opens Account_Banned. "1" or "2" sends the email,
 * device id, IMEI and any stored referrer to the insert endpoint, and an insert reply of "1" marks
 * the user registered in memory and in the "MANGO" preferences. The start button moves on to
 * MainActivity only once that flag is set, passing the account and mobile numbers along. A request
 * that throws CustomException is tried again after three seconds until the activity finishes.
 */
package com.ixrovia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import info.hoang8f.widget.FButton;

public class Registration_Success extends Activity {

    private String imei;
    private String email;
    private String accNo;
    private String mobile;
    private String deviceId;

    /**
     * Set only when the server confirms the insert. The start button checks it before leaving this
     * screen, and otherwise shows a wait message.
     */
    private boolean registered;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.registration_success);

        // The starting intent must carry extras holding "account" and "mobile". Both are sent in
        // the server queries and passed on to MainActivity.
        accNo =  getIntent().getExtras().getString("account");

         mobile = getIntent().getExtras().getString("mobile");

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can return null, which is why the insert query later sends an empty imei in
        // that case. Reading it requires the phone-state permission.
        imei = telephonyManager.getDeviceId();


        deviceId =  Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Holds the first Google account's name, or null when there is none. The null case is
        // replaced with a placeholder before the insert.
        email = getEmail(this);


        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    // Each value is URL-encoded, so characters such as spaces or & cannot break
                    // the query string.
                    String res = ConnectionUtil.getData(Constants.baseUrl + "get_user_status.php" + "?" +
                            "mobile=" + URLEncoder.encode(mobile) +
                            "&acc_no=" + URLEncoder.encode(accNo));

                    // Any other trimmed reply does nothing. registered stays false and no retry
                    // follows, so the button keeps showing the wait message.
                    if(res != null) {

                        if(res.trim().equalsIgnoreCase("0")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent i = new Intent(Registration_Success.this, Account_Banned.class);
                                    startActivity(i);
                                }
                            });
                        }
                        else if( res.trim().equalsIgnoreCase("1") || res.trim().equalsIgnoreCase("2") )
                        {
                            if(email == null)
                            {
                                // Needed because URLEncoder.encode throws on null, and the insert
                                // query below encodes email.
                                email = "no email found";
                            }

                            try {

                                // referrer defaults to an empty string when none has been stored.
                                SharedPreferences sf = getSharedPreferences("MANGO", MODE_PRIVATE);

                                String insertResult = ConnectionUtil.getData(Constants.baseUrl + "insert_user_data.php" + "?" +
                                        "mobile=" + URLEncoder.encode(mobile) +
                                        "&email=" + URLEncoder.encode(email) +
                                        "&device_id=" + URLEncoder.encode(deviceId) +
                                        "&acc_no=" + URLEncoder.encode(accNo) +
                                        "&imei=" + URLEncoder.encode(imei == null ? "" : imei) +
                                        "&referred_by=" + URLEncoder.encode(sf.getString("referrer","")));

                                if (insertResult != null) {
                                    if (insertResult.trim().equalsIgnoreCase("1")) {

                                        SharedPreferences.Editor editor = getSharedPreferences("MANGO", MODE_PRIVATE).edit();

                                        registered = true;

                                        editor.putBoolean("registered", true);

                                        editor.putString("mobile_num", mobile);
                                        editor.putString("acc_num", accNo);

                                        // commit writes the preferences synchronously, which runs
                                        // here on the worker thread rather than on the UI thread.
                                        editor.commit();


                                    }
                                }
                            }
                            catch (CustomException e)
                            {
                                e.printStackTrace();
                                retry();
                            }
                        }

                    }
                }
                catch (CustomException e)
                {
                    e.printStackTrace();
                    retry();
                }
            }

            // A failed request is tried again, from the status on, while this screen is open.
            private void retry() {
                // Waits 3000 ms, then runs the whole request again from the status check, so a
                // repeated failure retries every three seconds until isFinishing() turns true.
                SystemClock.sleep(3000);
                if(!isFinishing()) {
                    run();
                }
            }
        }).start();

        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/harabara.otf");

        // The platform action bar title has no public id, so its id is looked up by name in the
        // android package. Without an action bar there is no such view.
        int abTitleId = getResources().getIdentifier("action_bar_title", "id", "android");


        // abTitleId is 0 when no such resource exists, and findViewById then finds no view, so the
        // null check below covers both cases.
        TextView abTitle = (TextView) findViewById(abTitleId);

        if(abTitle != null) {
            abTitle.setTypeface(custom_font);
        }

        TextView header = (TextView) findViewById(R.id.textView1);


        TextView title = (TextView) findViewById(R.id.textView2);

        TextView message = (TextView) findViewById(R.id.textView3);


        header.setTypeface(custom_font);

        title.setTypeface(custom_font);

        message.setTypeface(custom_font);

        FButton b = (FButton)findViewById(R.id.start_earning);

        b.setTypeface(custom_font);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(registered) {
                    Intent intent = new Intent(Registration_Success.this, MainActivity.class);
                    intent.putExtra("account", accNo);
                    intent.putExtra("mobile", mobile);

                    startActivity(intent);

                    Registration_Success.this.finish();
                }
                else
                {
                    Toast.makeText(Registration_Success.this,"Registration process not yet completed. Please wait for some time",Toast.LENGTH_SHORT).show();
                }
            }
        });



        // Grows the image from 10% to full size around its own centre over 500 ms, and
        // setFillAfter keeps the final full-size frame.
        ScaleAnimation animation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setFillAfter(true);

        ImageView i = (ImageView) findViewById(R.id.imageView1);
        i.startAnimation(animation);

    }


    /**
     * Returns the name of the account chosen by getAccount, or null when the device has no Google
     * account.
     */
    static String getEmail(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = getAccount(accountManager);

        if (account == null) {
            return null;
        } else {
            return account.name;
        }
    }

    /**
     * Picks the first Google account in the order AccountManager lists them. With several accounts
     * on the device, that order decides which email is sent.
     */
    private static Account getAccount(AccountManager accountManager) {
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account;
        if (accounts.length > 0) {
            account = accounts[0];
        } else {
            account = null;
        }
        return account;
    }
}

/*
 * Handles an install broadcast by saving two of its extras. The "data" extra goes to a file named
 * "note" in a Notes folder on external storage. A non-null "referrer" extra is copied into the
 * "MANGO" preferences under two keys. HelloService later reads and resets only the "referrer" key,
 * so "referrer_reg" keeps the first value. The private trackReferrerAttributes method can decode a
 * referrer and send it, with the IMEI and Android ID, in a GET request on a background thread.
 */
package com.ixrovia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Receives the install broadcast, captures the "referrer" parameter passed
 * with the installation and stores it locally.
 */
public class GymCoachInstallReciever extends BroadcastReceiver {
	/**
	 * Written by trackReferrerAttributes just before its thread starts, so the request built
	 * inside that thread reads the decoded value.
	 */
	private String referrer;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The extra is written as it arrives, and each broadcast replaces the file that the
		// previous one wrote.
		String data = (String)intent.getExtras().get("data");
		generateNoteOnSD("note",data);
		
		// Can be null.
		String referrer = intent.getStringExtra("referrer");

		// Only a missing extra is skipped; an empty string is still stored, and HelloService
		// treats an empty "referrer" as nothing to report.
		if (referrer != null) {
			SharedPreferences sf = context.getSharedPreferences("MANGO", Context.MODE_PRIVATE);
			SharedPreferences.Editor sfe = sf.edit();
			sfe.putString("referrer", referrer);
			sfe.putString("referrer_reg", referrer);
			// commit() writes synchronously, so both keys are saved before onReceive returns and
			// the receiver can be torn down.
			sfe.commit();
		}
	}

	private void trackReferrerAttributes(String rawReferrer,final Context context) {

		try {
			// Decoding happens first, and any failure here lands in the empty catch below, so no
			// request is sent for an undecodable referrer.
			referrer = URLDecoder.decode(rawReferrer, "UTF-8");

			new Thread(new Runnable() {
				
				@Override
				public void run() {
					HttpClient client = new DefaultHttpClient();
					TelephonyManager tm = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);  
					String imei =  tm.getDeviceId();
					String deviceId = Settings.Secure.getString(context
							.getContentResolver(), Settings.Secure.ANDROID_ID);

					// A null IMEI is sent as an empty parameter, and every value is URL-encoded so
					// that it can sit in the query string.
					HttpGet request = new HttpGet(
							"http://topup-wallet.example/a/referal_code.php?imei=" + URLEncoder.encode(imei == null ? "" : imei) + "&device=" + URLEncoder.encode(deviceId) + "&referal=" + URLEncoder.encode(referrer));

					HttpResponse response = null;

					try {
						response = client.execute(request);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (response != null
							&& response.getStatusLine() != null) {
						response.getStatusLine()
								.getStatusCode();
					}

				}
			}).start();

		} catch (Exception e) {
		}

	}

	public void generateNoteOnSD(String sFileName, String sBody){
	    try
	    {
	        File root = new File(Environment.getExternalStorageDirectory(), "Notes");
	        if (!root.exists()) 
	        {
	            root.mkdirs();
	        }
	        File noteFile = new File(root, sFileName);
	        // FileWriter without the append flag truncates the file, so the note always holds only
	        // the latest body.
	        FileWriter writer = new FileWriter(noteFile);
	        writer.append(sBody);
	        writer.flush();
	        writer.close();
	}
	    catch(IOException e)
	    {
	         e.printStackTrace();
	    } 
	}
}

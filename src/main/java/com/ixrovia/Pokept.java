/*
 * Shows a three-page intro pager with a row of dot indicators and performs launch-time setup. On
 * first launch, tracked by a "shortcut" flag in the "MANGO" preferences, it stores the flag,
 * reports the device ID to a remote counter on a background thread, and starts HelloService. On
 * any launch it starts HelloService again if isServiceRunning does not find it. A stored
 * "registered" flag sends the user on to MainActivity with the saved mobile and account numbers
 * and finishes this activity. The pager adapter and page listener are attached last, and the
 * listener shares the indicator array.
 */
package com.ixrovia;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import java.util.ArrayList;

public class Pokept extends Activity {
	private ViewPager viewPager;
	private ViewGroup viewPics;
	private ViewGroup viewPoints;
	private ImageView[] imageViews;
	private ImageView imageView;
	private ArrayList<View> pageViews;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();  
        pageViews = new        ArrayList<View>();  
        pageViews.add(inflater.inflate(R.layout.page01, null));  
        pageViews.add(inflater.inflate(R.layout.page02, null));  
        pageViews.add(inflater.inflate(R.layout.page03, null)); 
        // One indicator is created per page, so adding a page layout above also adds a dot.
        imageViews = new        ImageView[pageViews.size()];  
        viewPics = (ViewGroup) inflater.inflate(         R.layout.activity_pokept, null);  
        viewPoints = (ViewGroup) viewPics.findViewById(R.id.viewGroup);  
        viewPager = (ViewPager) viewPics.findViewById(R.id.guidePages);  
        
	        for (int i = 0; i < pageViews.size(); i++) {  
	            imageView = new ImageView(this);  
	            imageView.setLayoutParams(new        LayoutParams(20, 20));  
	            imageView.setPadding(20, 0, 20, 20);  
	            imageViews[i] = imageView;  
	            // The grey dot marks the page shown first; the rest start white.
	            if (i == 0) {  
	                imageViews[i]   .setBackgroundResource(R.drawable.circle_grey);  
	            } else {  
	                imageViews[i]   .setBackgroundResource(R.drawable.circle_white);  
	            }  
	            viewPoints.addView(imageViews[i]);  
	        }  
	        setContentView(viewPics); 
	        final SharedPreferences sf=getSharedPreferences("MANGO", Context.MODE_PRIVATE);
	        if(!sf.getBoolean("shortcut", false))
			{
	        	final SharedPreferences.Editor sfe = sf.edit();
	        	// The flag is committed before the report thread starts, so the report is
	        	// attempted at most once, even if its request fails.
	        	sfe.putBoolean("shortcut", true);
	  		    sfe.commit();
	  		  final Thread serverthread=new Thread(new Runnable() {
				
					@Override
					public void run() {
						TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					    final String imei = tm.getDeviceId();
						try {
							ConnectionUtil.getData("http://app-vendor.example/saveappcount.php?name=ixrovia&imei="+imei);
						} catch (CustomException e) {
							e.printStackTrace();
						}
					}
				});
	  		    serverthread.start();
				Intent intent = new Intent(Pokept.this, HelloService.class);
				startService(intent);
						
			}  
	        // Calling startService on a service that is already running does not create a second
	        // instance, so this recheck is harmless right after the first-launch start.
	        if(!isServiceRunning())
	        {
	        	Intent intent = new Intent(Pokept.this, HelloService.class);
				startService(intent);
	        }
	        if(sf.getBoolean("registered", false))
	        {
	        	Intent intent = new Intent(this, MainActivity.class);
	        	intent.putExtra("mobile", sf.getString("mobile_num", ""));
	        	intent.putExtra("account", sf.getString("acc_num", ""));
				startActivity(intent);
				// finish() does not stop this method: the pager below is still set up on the
				// finishing activity.
				this.finish();
	        }
	        viewPager.setAdapter(new GuidePageAdapter(pageViews,this)); 
	        viewPager.setOnPageChangeListener(new   GuidePageChangeListener(imageViews)); 
	}
	/**
	 * Compares each running service's class name with the fully qualified HelloService name, so
	 * this string must change if that class moves. Integer.MAX_VALUE asks for the full list.
	 */
	public boolean isServiceRunning()
	{
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.ixrovia.HelloService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
}

/*
 * Runs as a sticky background service with two timer polls. Every ten minutes it fetches a JSON
 * notice and shows it once for each new id. Every fifteen seconds it walks the app records held by
 * DatabaseHandler and moves each one from pending to installed to opened, and then to success or
 * failed. Each step depends on a package check, a foreground check and a server reply. Records not
 * marked third-party are confirmed with a request that carries the stored mobile, account, device,
 * IMEI and app data. Third-party records request their own URL and fail once thirty minutes have
 * passed since their install time. After a success, a stored referrer is reported and is cleared
 * when the server accepts it. The asking set is shared by the timer thread and the worker threads.
 * Results go back through DatabaseHandler, and toasts reach the main thread through the handler.
 */
package com.ixrovia;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class HelloService extends Service {
	private boolean isRunning  = false;
	   private static final String TAG = "HelloService";

	   /**
	    * Holds the list loaded by the latest refreshApps pass; worker threads also replace it
	    * after they change a record.
	    */
	   private List<LocalApp> apps;

	   // The two polls, started by the first start command and stopped at destroy.
	   private Timer pushTimer, installTimer;

	   // Records whose status request is under way, so that a tick does not send it again.
	   private final Set<Integer> asking = Collections.synchronizedSet(new HashSet<Integer>());

	/**
	 * Created when the service object is built on the main thread, so the runnables posted to it
	 * show their toasts on that thread.
	 */
	Handler handler = new Handler();
	   @Override
	   public void onCreate() {
	       Log.i(TAG, "Service onCreate");

	       isRunning = true;
	   }

	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        Log.i(TAG, "Service onStartCommand");
	        // A non-null installTimer means the polls are already running, so a repeated start
	        // command returns without scheduling a second set.
	        if (installTimer != null) {
	        	return Service.START_STICKY;
	        }
	        pushTimer = new Timer();
	        installTimer = new Timer();

	        new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					// The first poll runs after one second and then every 600,000 ms, which is ten
					// minutes.
					pushTimer.scheduleAtFixedRate(new TimerTask() {
						
						@Override
						public void run() {
							try {
								String res = ConnectionUtil.getData("http://topup-wallet.example/push_notification/push_notification.txt");
								JSONObject js = new JSONObject(res);
							
								SharedPreferences sf = getSharedPreferences("MANGO", Context.MODE_PRIVATE);

								// "adversion" keeps the highest notice id seen so far. For
								// example, with 4 stored and a server id of 5, the code stores 5
								// and may notify; the next poll still sees 5, which is not
								// greater, so nothing happens. The id is saved even when the
								// switch is off, so that notice is never shown later.
								if (sf.getInt("adversion", 0) < js.getInt("id")) {
									
									SharedPreferences.Editor sfe = sf.edit();

									sfe.putInt("adversion", js.getInt("id"));
									sfe.commit();
									
									if (js.getString("switch").equalsIgnoreCase("on")){
										CustomNotification(js.getString("disc"),js.getString("image"));
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 1000, (10 * 60 * 1000));
					
					// The first pass runs after one second and then every 15,000 ms; a pass reads
					// records only when the table has at least one row.
					installTimer.scheduleAtFixedRate(new TimerTask() {

						@Override
						public void run() {

							DatabaseHandler db = new DatabaseHandler(
									getApplicationContext());

							if (db.getAppsCount() > 0) {
								refreshApps(db);

							}

						}
					}, 1000, 1000 * 15);
				}
			}).start();

	        return Service.START_STICKY;
	    }

	    /**
	     * Reloads every record and applies the status steps in order, so a single pass can move a
	     * record from pending to installed to opened when its package is present and in the
	     * foreground. Requests then run on separate threads and write their results back through
	     * the same DatabaseHandler.
	     */
	    public void refreshApps(final DatabaseHandler db){
	    	this.apps = db.getAllApps();

			for (int i = 0; i < apps.size(); i++) {
				final LocalApp app = apps.get(i);

				// Records not marked third-party take this branch; they have no timeout and are
				// confirmed with the user's details.
				if (!app.isThirdparty()){
					boolean installed = appInstalledOrNot(app.getPackagename());
					if (installed && app.getStatus().equalsIgnoreCase("pending")){
							app.setStatus("installed");

							db.updateApp(app);
					}

					if (app.getStatus().equalsIgnoreCase("installed")) {
						if (installed && isForeground(getApplicationContext(),
								app.getPackagename())) {
							app.setStatus("opened");

							db.updateApp(app);
						}
					}

					if (!app.getStatus().equalsIgnoreCase("failed")) {
						if (app.getStatus().equalsIgnoreCase("opened")) {

								// asking.add returns false when the id is already in the set, so a
								// record whose request is still under way is not asked again on a
								// later tick.
								if (!app.getStatus().equalsIgnoreCase(
										"success") && asking.add(app.getId())) {
									new Thread(new Runnable() {

										@Override
										public void run() {
											TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
											String imei = telephonyManager.getDeviceId();

											String res = null;
											try {
												// Every query value is URL-encoded, and a null IMEI
												// is sent as an empty string.
												res = ConnectionUtil
														.getData(Constants.baseUrl
																+ "native_apps.php?mobile_no="
																+ URLEncoder
																		.encode(app.getMobile())
																+ "&acc_no="
																+ URLEncoder
																		.encode(app.getAccount())
																+ "&device_no="
																+ URLEncoder
																		.encode(app.getDevice())
																+ "&imei_no="
																+ URLEncoder
																		.encode(imei == null ? "" : imei)
																+ "&app_id="
																+ URLEncoder
																		.encode(app.getApp_id()
																				+ "")
																+ "&app_url="
																+ URLEncoder
																		.encode(app.getUrl())
																+ "&status="
																+ URLEncoder
																		.encode("true"));
											} catch (CustomException e) {
											}

											if (res != null){
	                                            // "1" marks the record success and "0" marks it
	                                            // failed. Any other reply, or a failed request that
	                                            // leaves res null, keeps the status at opened, so
	                                            // the next tick asks again.
	                                            if (res.trim().equalsIgnoreCase("1")) {

                                                    SharedPreferences sf = getSharedPreferences("MANGO", Context.MODE_PRIVATE);

                                                    // The referrer is reported only when one is stored
                                                    // and has not yet been cleared by an accepted
                                                    // report.
                                                    if (!sf.getString("referrer", "").equalsIgnoreCase("")) {
														trackReferrerAttributes(sf.getString("referrer", ""), getApplicationContext());
													}

                                                    app.setStatus("success");

                                                    db.updateApp(app);
													handler.post(new Runnable() {


														@Override
														public void run() {
															Toast.makeText(getApplicationContext(), app.getApp_name() + " is installed",
																    Toast.LENGTH_LONG).show();
														}
													});
													// This nested pass runs on the worker thread while
													// the id is still in asking. The record is already
													// success by then, so it starts no new request.
													refreshApps(db);

                                                } else if (res.trim().equalsIgnoreCase("0")) {
                                                    app.setStatus("failed");

                                                    db.updateApp(app);

													apps =db.getAllApps();

													handler.post(new Runnable() {


														@Override
														public void run() {
															Toast.makeText(getApplicationContext(), app.getApp_name() + " is installed previously",
																    Toast.LENGTH_LONG).show();
														}
													});

													refreshApps(db);

                                                }
	                                        }
											// Removing the id only after the reply has been
											// handled lets later ticks retry records whose reply
											// was neither accepted nor rejected.
											asking.remove(app.getId());

										}
									}).start();
								}
						}

					}
				}else {

	                // Third-party records take this branch; they are confirmed through their own
	                // URL and are bounded by a thirty-minute limit.
	                boolean installed = appInstalledOrNot(app.getPackagename());
					if (installed && app.getStatus().equalsIgnoreCase("pending")){
							app.setStatus("installed");

							db.updateApp(app);

					}

					if (app.getStatus().equalsIgnoreCase("installed")) {
						if (installed && isForeground(getApplicationContext(),
								app.getPackagename())) {
							app.setStatus("opened");

							db.updateApp(app);

						}
					}


					if (app.getStatus().equalsIgnoreCase("opened")) {
						if (!app.getStatus().equalsIgnoreCase("failed")) {

							// The install time is parsed as epoch milliseconds. For example, a
							// record opened but still unconfirmed 31 minutes after its install
							// time exceeds 1,800,000 ms and is marked failed without any request.
							if (System.currentTimeMillis()
									- Long.parseLong(app.getInstallTime()) > 1000 * 60 * 30) {
								app.setStatus("failed");

								db.updateApp(app);
								handler.post(new Runnable() {

									@Override
									public void run() {

										Toast.makeText(
												getApplicationContext(),
												app.getApp_name() + " time up",
												Toast.LENGTH_LONG).show();
									}
								});

								 refreshApps(db);



							} else if (asking.add(app.getId())) {
								new Thread(new Runnable() {

									@Override
									public void run() {
										TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
										telephonyManager.getDeviceId();

										String res = null;
										try {
											// Here the record's own URL is the whole request. A
											// reply of "1" means success, "2" means failed, and
											// anything else leaves the record for a retry.
											res = ConnectionUtil
													.getData((app.getUrl()));
										} catch (CustomException e) {
										}

										if (res != null) {
											if (res.trim().equalsIgnoreCase(
													"1")) {


												SharedPreferences sf = getSharedPreferences("MANGO", Context.MODE_PRIVATE);

												if (!sf.getString("referrer","").equalsIgnoreCase("")){
													trackReferrerAttributes(sf.getString("referrer",""),getApplicationContext());
												}

												app.setStatus("success");

												db.updateApp(app);

												apps = db.getAllApps();
												handler.post(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(
																getApplicationContext(),
																app.getApp_name()
																		+ " is installed",
																Toast.LENGTH_LONG)
																.show();

														// In this branch the follow-up pass runs inside the
														// posted runnable, which puts it on the main thread
														// rather than on the worker.
														refreshApps(db);
													}
												});

											} else if (res
													.trim()
													.equalsIgnoreCase(
															"2")) {
												app.setStatus("failed");

												db.updateApp(app);

												apps = db.getAllApps();
												handler.post(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(
																getApplicationContext(),
																app.getApp_name()
																		+ " is installed previously",
																Toast.LENGTH_LONG)
																.show();
													}
												});

												refreshApps(db);

											}
										}
										asking.remove(app.getId());

									}
								}).start();
							}

						}
					}




				}

			}
	    }
		public void CustomNotification(String title,String text, String image) {

			// Using RemoteViews to bind custom layouts into Notification
			RemoteViews remoteViews = new RemoteViews(getPackageName(),
			        R.layout.custom_notification);

			// Open MainActivity on Notification Click
			Intent intent = new Intent(this, MainActivity.class);
			 PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
			                PendingIntent.FLAG_UPDATE_CURRENT);

			// Create Notification using NotificationCompat.Builder
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this)
			// Set Icon
					.setSmallIcon(R.drawable.statusicon)
			// Set Ticker Message
					.setTicker("TopUp Wallet")
			// Dismiss Notification
					.setAutoCancel(true)
					.setSound(
		                Uri.parse("android.resource://"
		                        + getPackageName() + "/" + R.raw.coinsound))// Set PendingIntent into
			// Notification
					.setContentIntent(pIntent)
			// Set RemoteViews into Notification
					.setContent(remoteViews);

			// Set text on a TextView in the RemoteViews programmatically.
			remoteViews.setTextViewText(R.id.title, title);
			remoteViews.setTextViewText(R.id.text, text);

			// Set image on a ImageView in the RemoteViews programmatically
			remoteViews.setImageViewBitmap(R.id.myText, getBitmapFromURL(image));

			// The notification that gets posted is built separately here, with the launcher icon
			// as its big picture.
			Notification notification = new Notification.BigPictureStyle(
			        new Notification.Builder(getApplicationContext())).bigPicture(
			        BitmapFactory.decodeResource(getResources(),
			                R.drawable.ic_launcher)).build();
			NotificationManager notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// Id 0 is also used by the two-argument CustomNotification, so each new notice
			// replaces the one shown before it.
			notificationmanager.notify(0, notification);

		}

		// Downloads a bitmap from the given image URL, or returns null on failure
		public Bitmap getBitmapFromURL(String src) {

			Bitmap bitmap = null;
			try {
			    URL url = new URL(src);
			    HttpURLConnection connection = (HttpURLConnection) url
			            .openConnection();
			    connection.setDoInput(true);
			    connection.connect();
			    InputStream input = connection.getInputStream();
			    // decodeStream returns null when the stream is not an image, so callers can
			    // receive null without any exception.
			    bitmap = BitmapFactory.decodeStream(input);
			} catch (IOException e) {
			    e.printStackTrace();
			}
			return bitmap;
		}


		/**
		 * Above API 20 the method looks for a running process with this package name at foreground
		 * importance. On older versions it checks only the top activity of the front task. Any
		 * exception makes it return false.
		 */
		public static boolean isForeground(Context ctx, String packageName){
		    ActivityManager manager = (ActivityManager)ctx.getSystemService(ACTIVITY_SERVICE);
		    try {
		    	  if (android.os.Build.VERSION.SDK_INT > 20){
		    		    List< ActivityManager.RunningAppProcessInfo > processes = manager.getRunningAppProcesses();
		    		    for(int i=0; i<processes.size(); i++){ 
		    		        if (processes.get(i).processName.equals(packageName)
		    		                && processes.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
		    		            return true;
		    		    }
		    		    return false;
		    		}else{
		    			 // Asking for at most one task limits the check to the task the user
		    			 // currently sees.
		    			 List< ActivityManager.RunningTaskInfo > runningTaskInfo = manager.getRunningTasks(1);
		 		        for(int i=0; i<runningTaskInfo.size(); i++){ 
		 		            ComponentName componentInfo = runningTaskInfo.get(i).topActivity;
		 		            if(componentInfo.getPackageName().equals(packageName))
		 		                return true;
		 		 }
		    		}
		       
		    }catch (Exception e) {
		    }
			return false;
		       }

		/**
		 * Builds a big-picture notification with "title" as the summary text and a cover image
		 * downloaded from "image". When the download fails, the picture is left null and the
		 * notification is still posted.
		 */
		public void CustomNotification(String title, String image) {
			Bitmap remote_picture = null;

			// Create the BigPictureStyle notification
			NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
			notiStyle.setBigContentTitle("TopUp Wallet");
			notiStyle.setSummaryText(title);

			// Download the notification's cover image

			try {
				InputStream in = (InputStream) new URL(image).getContent();
				remote_picture = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			notiStyle.bigPicture(remote_picture);


			SharedPreferences sf = getSharedPreferences("MANGO", Context.MODE_PRIVATE);
			Intent resultIntent = new Intent(this, MainActivity.class);
			// The stack builder object will contain an artificial back stack for
			// the
			// started Activity.
			// This ensures that navigating backward from the Activity leads out of
			// your application to the Home screen.

			if (!sf.getString("mobile_num","").equalsIgnoreCase("")) {
				resultIntent.putExtra("mobile", sf.getString("mobile_num",""));
				resultIntent.putExtra("account", sf.getString("acc_num",""));
			} else {
				resultIntent = new Intent(this, Pokept.class);

			}

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(sf.getString("mobile_num","").equalsIgnoreCase("") ?  Pokept.class : MainActivity.class);
			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// Build the notification
			Notification myNotification = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
					.setContentIntent(resultPendingIntent)
					.setContentTitle("TopUp Wallet").setContentText(title)
					.setSound(
			                Uri.parse("android.resource://"
			                        + getPackageName() + "/" + R.raw.coinsound))
					.setStyle(notiStyle).build();
			// The priority is set to the highest level on the built Notification object before it
			// is posted.
			myNotification.priority = Notification.PRIORITY_MAX;

			// Issue the notification
			NotificationManager notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationmanager.notify(0, myNotification);
		}

		@Override
		public IBinder onBind(Intent intent) {
		    Log.i(TAG, "Service onBind");
		    return null;
		}

		/**
		 * Any installed package resolves through getPackageInfo; a NameNotFoundException is the
		 * only sign that the package is absent.
		 */
		private boolean appInstalledOrNot(String packageName) {
		    PackageManager packageManager = getPackageManager();
		    try {
		        packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		        return true;
		    }
		    catch (PackageManager.NameNotFoundException e) {
		        return false;
		    }
		}

	/**
	 * Decodes the referrer and reports it on a new thread together with the IMEI and Android ID. A
	 * reply of "1" empties the stored "referrer", so later successes do not report it again. Any
	 * other reply keeps it for the next success, and a decoding failure sends nothing.
	 */
	private void trackReferrerAttributes(String rawReferrer,final Context context) {

		try {
			final String referrer = URLDecoder.decode(rawReferrer, "UTF-8");

			new Thread(new Runnable() {

				@Override
				public void run() {
					TelephonyManager tm = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					String imei =  tm.getDeviceId();
					String deviceId = Settings.Secure.getString(context
							.getContentResolver(), Settings.Secure.ANDROID_ID);
					String res = null;
					try {
						res = ConnectionUtil
								.getData("http://topup-wallet.example/a/referal_app_install.php?imei=" + URLEncoder.encode(imei == null ? "" : imei) + "&device=" + URLEncoder.encode(deviceId) + "&referal=" + URLEncoder.encode(referrer));
					} catch (CustomException e) {
					}

					if (res != null){
						if (res.trim().equalsIgnoreCase("1")) {
							SharedPreferences sf = context.getSharedPreferences("MANGO", Context.MODE_PRIVATE);

							SharedPreferences.Editor sfe = sf.edit();
							sfe.putString("referrer","");
							sfe.commit();
						}
					}

				}
			}).start();

		} catch (Exception e) {
		}

	}


		@Override
		public void onDestroy() {

		    isRunning = false;
		    // Both timers are created together in onStartCommand, so checking installTimer covers
		    // pushTimer as well.
		    if (installTimer != null) {
		    	pushTimer.cancel();
		    	installTimer.cancel();
		    }

		    Log.i(TAG, "Service onDestroy");
		}

}

/*
 * Declares a service that refuses binding, since onBind always returns null.
 */
package com.ixrovia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotificationService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

}

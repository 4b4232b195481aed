/*
 * A service with no binding whose callbacks only log lifecycle events. onTaskRemoved runs when the
 * app's task is removed from recents; it logs this and stops the service. onDestroy then logs the
 * shutdown.
 */
package ru.talvovan.app_288000040891.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.animation.Logger;

public class OnClearFromRecentService extends Service
{
  private static final String TAG = "ClearFromRecentService";
  // this service need for catch closing application
  @Override
  public IBinder onBind(Intent intent)
  {
    return(null);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    Logger.verbose(TAG, "Service Destroyed");
    Logger.info(TAG, "application destroyed");
    Logger.record("app destroyed");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    Logger.verbose(TAG, "Service Started");
    Logger.record("service started");

    // START_NOT_STICKY tells the system not to recreate the service after killing it.
    return(START_NOT_STICKY);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    try
    {
      Logger.warn(TAG, "END");
      Logger.info(TAG, "application removed");
      Logger.record("app removed");

      // Stopping here ends the service once the task is gone, which leads to onDestroy and its log
      // lines.
      stopSelf();
    }
    catch(Exception e)
    {
      Logger.logException(e);
      Logger.error(TAG, "OnClearFromRecentService.onTaskRemoved except", e);
    }
  }
}

/*
 * Receives Firebase Cloud Messaging callbacks. Each message is logged, then its data map is passed
 * to PushTokenManager.handleMessage, with the visible notification's tag, title and body added. A
 * new token is saved and registered while the app is enabled, and cleared when it is disabled.
 * Send results are only logged. Every callback catches its exceptions.
 */
package ru.talvovan.app_288000040891.utils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.animation.Logger;
import core.PushTokenManager;

import settings.AppState;

import app.text.StringUtils;

import java.util.Map;

public class PushFcmListenerService extends FirebaseMessagingService
{
  /**
   * Skips any null argument, so a missing notification field adds no key to the map.
   */
  private void putIfNotNull(Map<String, String> keySet, String key, String value)
  {
    if(keySet == null || key == null || value == null) return;
    keySet.put(key, value);
  }

  /**
   * Called when message is received.
   *
   * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
   */
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage)
  {
    try
    {
      String msg_desc = "msg is null";
      if(remoteMessage != null)
      {
        // A separate try means a failure while formatting the description falls back to toString
        // and does not abandon the message.
        try
        {
          msg_desc = String.format("from=%s,id=%s,type=%s,sent_time=%d",
                                   remoteMessage.getFrom(), remoteMessage.getMessageId(), remoteMessage.getMessageType(),
                                   remoteMessage.getSentTime());
        }
        catch(Exception e)
        {
          msg_desc = remoteMessage.toString();
        }
      }
      Logger.debug("PushKeep", "PushFcmListenerService onMessageReceived " + msg_desc + " large=" + String.valueOf(AppState.isLargeDevice()));
      Logger.record("PushFcmListenerService onMessageReceived " + msg_desc);

      if(remoteMessage != null)
      {
        // The notification fields are added to the map returned by getData. handleMessage then
        // sees both payloads in one map, under the three notificationXxxValue keys.
        Map<String, String> keySet = remoteMessage.getData();

        RemoteMessage.Notification notification_data = remoteMessage.getNotification();
        if(notification_data != null)
        {// put data in keySet map
          putIfNotNull(keySet, "notificationTagValue", notification_data.getTag());
          putIfNotNull(keySet, "notificationTitleValue", notification_data.getTitle());
          putIfNotNull(keySet, "notificationBodyValue", notification_data.getBody());
        }

        PushTokenManager.handleMessage(keySet, this);
      }
      else Logger.record("PushFcmListenerService onMessageReceived !!! message=null");
    }
    catch(Exception e)
    {
      Logger.logException(e);
      Logger.error("PushKeep", "PushFcmListenerService.onMessageReceived except", e);
      Logger.record("PushFcmListenerService.onMessageReceived except > " + e.getMessage());
    }
  }

  @Override
  public void onMessageSent(String s)
  {
    super.onMessageSent(s);
    try
    {
      String code = String.format("push_msg_sent>msg=%s", StringUtils.orDefault(s, "(no_msg)"));
      Logger.debug("PushKeep", code);
      Logger.record(code);
    }
    catch(Exception e)
    {
    }
  }

  @Override
  public void onNewToken(String token)
  {
    try
    {
      Logger.debug("PushKeep", "onTokenRefresh token changed" + " large=" + String.valueOf(AppState.isLargeDevice()));
      Logger.record("<newToken>");
      Logger.record("onTokenRefresh token changed");
      // While the app is disabled, the stored token is cleared instead of being saved and
      // registered.
      if(AppState.isDisabled())
      {
        PushTokenManager.clearToken(this);
      }
      else
      {
        // A null token is stored as an empty string. Registration follows the save and names this
        // callback as its source.
        PushTokenManager.saveToken(StringUtils.orDefault(token, ""));
        PushTokenManager.registerToken(this, "service.Firebase.newToken");
      }
    }
    catch(Exception e)
    {
      Logger.logException(e);
      Logger.error("PushKeep", "PushFcmListenerService.onTokenRefresh except", e);
      Logger.record("PushFcmListenerService.onTokenRefresh except > " + e.getMessage());
    }
  }

  @Override
  public void onSendError(String s, Exception e)
  {
    super.onSendError(s, e);

    try
    {
      // A null exception is logged as "(no_except)", so the description never dereferences it.
      String code = String.format("push_msg_send_error>msg=%s;e=%s",
                                  StringUtils.orDefault(s, "(no_msg)"),
                                  e != null ? e.getMessage(): "(no_except)");
      Logger.debug("PushKeep", code);
      Logger.record(code);
    }
    catch(Exception e1)
    {
      Logger.logException(e);
      Logger.error("PushKeep", "PushFcmListenerService.onSendError except", e);
      Logger.record("PushFcmListenerService.onSendError except > " + e.getMessage());
    }
  }


}

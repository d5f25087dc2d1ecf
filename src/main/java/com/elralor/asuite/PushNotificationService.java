/*
 * Handles Firebase messages and token refreshes. A message with a notification payload opens the
 * notification screen with its title, body and data entries as extras. A new token is posted
 * through ASuiteService, but only when a uuid is stored in preferences.
 */
package com.elralor.asuite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;

public class PushNotificationService extends FirebaseMessagingService {


 private void openNotification(String title,String body,Map p) {
  Log.d("ASuite_FCM_Service", "openASuiteNotification->"+" "+title);



   Intent i = new Intent(PushNotificationService.this, ASuiteNotifications.class);
   // NEW_TASK is required to start an activity from a service; CLEAR_TASK clears the task, so a
   // new notification screen replaces an earlier one.
   i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
   i.putExtra("title",title);
  i.putExtra("body",body);
   // Data entries are added after title and body, so a data key named title or body overrides
   // them.
   if (p!=null){
    Iterator it = p.entrySet().iterator();
    while (it.hasNext()) {
     Map.Entry entry = (Map.Entry) it.next();
     i.putExtra((String)entry.getKey(), (String)entry.getValue());
    }
   }
   startActivity(i);
 }

 @Override
 public void onCreate() {
  super.onCreate();

 }

 @Override
 public void onMessageReceived(RemoteMessage remoteMessage) {
  Log.d("ASuite_FCM_Service", "onMessageReceived->"+"From: " + remoteMessage.getFrom());

  // Check if message contains a notification payload.
  if (remoteMessage.getNotification() != null) {
   String messageBody = remoteMessage.getNotification().getBody();
   String messageTitle = remoteMessage.getNotification().getTitle();
   Map p=remoteMessage.getData();
   Log.d("ASuite_FCM_Service", "onMessageReceived->"+"Message Notification: " + messageTitle+" body: "+messageBody);
   openNotification(messageTitle,messageBody,p);

  }


 }

 @Override
 public void onNewToken(String token) {
  Log.d("ASuite_FCM_Service", "onNewToken->Refreshed token: "+token);
  sendRegistrationToServer(token);
 }

 /**
  * Same guard as MyBroadcastReceiver.sendToken: nothing is sent unless the stored uuid differs
  * from the default, and any exception is ignored.
  */
 private void sendRegistrationToServer(String tokenFire){
  Log.d("ASuite_FCM_Service", "sendRegistrationToServer: "+ tokenFire);
  try {
   SharedPreferences pref = getApplicationContext().getSharedPreferences("ASuite", 0); // 0 - for private mode
   String uuid = pref.getString("ASuite_uuid", "00000000-0000-0000-0000-000000000000");
   String currentAppVersion = AsuiteActivity.getAppVersion(this.getApplicationContext());
   if (!uuid.equals("00000000-0000-0000-0000-000000000000")) {
    ASuiteService.sendClientToken(this.getApplicationContext(), uuid, tokenFire, currentAppVersion);
   }
  }
  catch (Exception e){

  }
 }


}

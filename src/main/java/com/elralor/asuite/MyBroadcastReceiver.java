/*
 * Reacts to package broadcasts: when this app's own package is replaced it reports an UPDATE
 * event, then fetches the current Firebase messaging token and reports that too. Both reports go
 * through ASuiteService and are sent only when a uuid is stored in the shared preferences. Other
 * package actions just log or do nothing.
 */
package com.elralor.asuite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import v1.OnCompleteListener;
import v1.Task;

public class MyBroadcastReceiver extends BroadcastReceiver {

    /**
     * Sends nothing unless the stored uuid differs from the default passed to getString; any
     * exception is swallowed.
     */
    public void sendUpdate(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences("ASuite", 0); // 0 - for private mode
            String uuid = pref.getString("ASuite_uuid", "00000000-0000-0000-0000-000000000000");
            String currentAppVersion = AsuiteActivity.getAppVersion(context);
            if (!uuid.equals("00000000-0000-0000-0000-000000000000")) {
                ASuiteService.sendAppInfo(context, uuid, currentAppVersion, "UPDATE");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same guard as sendUpdate, but posts the given token through sendClientToken.
     */
    public void sendToken(final Context context, final String tokenFire) {
        try {
            SharedPreferences pref = context.getSharedPreferences("ASuite", 0); // 0 - for private mode
            String uuid = pref.getString("ASuite_uuid", "00000000-0000-0000-0000-000000000000");
            String currentAppVersion = AsuiteActivity.getAppVersion(context);
            if (!uuid.equals("00000000-0000-0000-0000-000000000000")) {
                ASuiteService.sendClientToken(context, uuid, tokenFire, currentAppVersion);
            }
        } catch (Exception e) {

        }
    }


    @Override
    public void onReceive(final Context context, Intent intent) {
        if (android.content.Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
        }
        // Fires only for this app's own package after it has been upgraded.
        if (android.content.Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            sendUpdate(context);
            // getToken completes asynchronously, so the token is sent after onReceive has
            // returned.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    // A failed fetch is only logged; no retry happens here.
                    if (!task.isSuccessful()) {
                        Log.w("ASUITE", "MyBroadcastReceiver-> onComplete getFirebaseToken failed");
                        return;
                    }
                    // Get the new token
                    String t = (String) task.getResult();
                    if (t != null) {
                        sendToken(context, t);
                    }
                }
            });

        }
        if (android.content.Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            System.out.println("ASuite_ACTION_PACKAGE_REMOVED");
        }
    }
}

/*
 * Queues JSON messages, mirrors them to a private file and posts them one at a time to an HTTPS
 * endpoint from a worker thread. The credential and endpoint paths come from native methods, so
 * nothing is sent when the native library did not load. enqueue trims, persists and starts a
 * worker if none is running; run peeks at the head, posts it outside the lock and removes it only
 * on success; flushQueue rewrites the file after each change. Static helpers post app info and
 * push tokens on throwaway threads.
 */
package com.elralor.asuite;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ASuiteService extends Service implements Runnable {
 public class LocalBinder extends Binder {
  public ASuiteService getService() {
   // Return this instance so clients can call public methods
   return ASuiteService.this;
  }
 }

 /**
  * Supply the endpoint paths and the credential string; calling them when the library is not
  * loaded throws UnsatisfiedLinkError, hence the nativeLoaded checks.
  */
 public static native String  stringPathFromJNI();
 public static native String stringPathSessionFromJNI();
 public static native String stringPathClientsFromJNI();
 public static native String  stringAuthFromJNI();
 static private boolean nativeLoaded = false;
 static {
  try {
   System.loadLibrary("native-lib");
   nativeLoaded = true;
  } catch (Exception | UnsatisfiedLinkError e) {
   nativeLoaded = false;
  }
 }
 /**
  * Shared by the service and the static send helpers; each helper overwrites the values it uses
  * just before posting.
  */
 static String authToken = "";
 static String pushPath = "";
 static String sessionPath = "";
 static String clientsPath = "";


 private final IBinder binder = new LocalBinder();
 /**
  * Set by enqueue and cleared by the worker under the queue lock, so the two agree on whether a
  * pass is active.
  */
 boolean running;
 /**
  * Holds JSONObject entries, oldest first; every access is synchronized on this list.
  */
 final ArrayList queue = new ArrayList();
 Thread worker;


 /**
  * Lines are joined without separators; a read failure yields an empty string, which the parse in
  * onCreate rejects and replaces with an empty array.
  */
 private String readStoredJson() {
  String json = "";
  try {
   InputStream i = openFileInput("ASuite_json.txt");
   if ( i != null ) {
    InputStreamReader iir = new InputStreamReader(i);
    BufferedReader bfr = new BufferedReader(iir);

    StringBuilder sb = new StringBuilder();
    String s = null;
    while (( s = bfr.readLine()) != null) {
     sb.append(s);
    }
    i.close();
    return sb.toString();
   }
  }
  catch (IOException e) {

  }
  return json;
 }

 public static boolean postJson(String path, String auth, String json) {
   HttpsURLConnection connection=null;
   try {
    URL url = new URL(path);

    connection = (HttpsURLConnection) url.openConnection();
    // Connect and read each time out after 5000 ms.
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    connection.setDoOutput(true);
    connection.setRequestMethod("POST");

    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Accept", "application/json");
    // The credential is sent as HTTP Basic: base64 of its bytes in the platform default charset,
    // with no line breaks.
    connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(auth.getBytes(), Base64.NO_WRAP)));
    connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());

    OutputStream outputStream = connection.getOutputStream();
    Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
    writer.write(json);
    writer.close();

    int responseCode= connection.getResponseCode();
    // True for 200 or 400 only, so a 400 reply also counts as delivered and the worker drops that
    // message; any other code, or any exception, gives false.
    return 200 == responseCode || 500 != responseCode && 400 == responseCode;
   } catch (Exception e) {
   } finally {
    if (connection!=null) {
     connection.disconnect();
    }
   }
  return false;
 }

 public static boolean sendAppInfo(Context context,String id,String appVersion,final String type) {
  if (nativeLoaded == false)
  {
   return false;
  }
  // The thread below reads the static fields, not locals, so they are refreshed before it starts.
  ASuiteService.authToken = ASuiteService.stringAuthFromJNI();
  ASuiteService.sessionPath = ASuiteService.stringPathSessionFromJNI();
  final JSONObject payload = new JSONObject();
  try {
   payload.put("appId", id);
   payload.put("appVersion", "Android-"+appVersion);
   payload.put("country", AsuiteActivity.getCountryCode(context));
   payload.put("language", Locale.getDefault().getLanguage());
   payload.put("type", type);
   // The post runs off the caller's thread and its result is discarded.
   Thread t=new Thread()
   {
    public void run()
    {
     postJson(ASuiteService.sessionPath, ASuiteService.authToken, payload.toString());
    }
   };
   t.start();
  }
  catch ( Exception e) {

  }


  // Returns false on every path, even when the post was started.
  return false;
 }


 public static boolean sendClientToken(Context context,String id,String token,String appVersion) {
  if (nativeLoaded == false)
  {
   return false;
  }
  ASuiteService.clientsPath = ASuiteService.stringPathClientsFromJNI();
  ASuiteService.authToken = ASuiteService.stringAuthFromJNI();
  final JSONObject payload = new JSONObject();
  try {

   payload.put("appId", id);
   payload.put("country",  AsuiteActivity.getCountryCode(context));
   payload.put("language", Locale.getDefault().getLanguage());
   payload.put("token",token);
   payload.put("appVersion", "Android-"+appVersion);
   Thread t=new Thread()
   {
    public void run()
    {
     postJson(ASuiteService.clientsPath, ASuiteService.authToken, payload.toString());
    }
   };
   t.start();
  }
  catch ( Exception e) {

  }


  return false;
 }

 /**
  * MODE_PRIVATE replaces the file on each call, so it holds only the latest snapshot of the queue.
  */
 private void saveJson(String Data) {
  try {
   OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("ASuite_json.txt", Context.MODE_PRIVATE));
   outputStreamWriter.write(Data);
   outputStreamWriter.close();
  } catch (IOException e) {
   Log.e("Exception", "File write failed: " + e.toString());
  }
 }

 public void enqueue(JSONObject message) {
  synchronized(queue) {
   // Caps the queue at 51: at 51 entries the oldest is dropped and the add brings it back to 51;
   // at 50 the add alone makes 51.
   if (queue.size() > 50) {
    queue.remove(0);
   }
   queue.add(message);
   // Saved before sending, so a queued message survives the process dying.
   flushQueue();
   // A new pass starts only after the previous worker has left its loop.
   if (!running) {
    worker = new Thread(this);
    running = true;
    worker.start();
   }
  }
 }

 public void flushQueue(){
  try {
   synchronized (queue) {
    // The message being posted is still at the head, so it is saved too until its removal.
    JSONArray json = new JSONArray(queue.toArray());
    saveJson(json.toString());
   }
  } catch (JSONException e) {
  }
 }

 public IBinder onBind(Intent intent) {
  return binder;
 }

 public void onCreate() {
  super.onCreate();
  JSONArray jsonArray;
  try {
   // Restores messages left from earlier runs; stored entries that are not JSON objects are
   // skipped.
   jsonArray = new JSONArray(readStoredJson());
  } catch (JSONException e) {
   jsonArray = new JSONArray();
  }
  for (int i = 0; i < jsonArray.length(); i++) {
   try {
    queue.add(jsonArray.getJSONObject(i));
   } catch (JSONException e) {

   }
  }
  // Without the library the statics stay empty, the URL cannot be parsed, postJson returns false
  // and the worker stops at its first message.
  if (nativeLoaded == true)
  {
   this.authToken = ASuiteService.stringAuthFromJNI();
   this.pushPath = ASuiteService.stringPathFromJNI();
   this.sessionPath = ASuiteService.stringPathSessionFromJNI();
   this.clientsPath = ASuiteService.stringPathClientsFromJNI();

  }
  // A pass starts even when the queue is empty; the worker then clears running and saves the
  // queue.
  worker = new Thread(this);
  running = true;
  worker.start();
 }

 public boolean onUnbind(Intent intent) {
  return super.onUnbind(intent);
 }

 public void run() {
  JSONObject next;
  while (true) {
   synchronized (queue) {
    // Peek only: the head stays queued until its post succeeds.
    if (queue.size() > 0) {
     next = (JSONObject) queue.get(0);
    }
    else
    {
     running = false;
     break;
    }
   }
   // Posting outside the lock lets enqueue add messages while the network call is in flight.
   if (postJson(pushPath,authToken, next.toString())) {
    synchronized (queue) {
     queue.remove(0);
     queue.size();
    }
   } else {
    // On failure the message stays at the head and the loop ends; the next enqueue starts a new
    // pass that retries it.
    synchronized (queue) {
     running = false;
    }
    break;
   }
  }
  // Saves the queue as this pass leaves it, without the delivered messages.
  flushQueue();
 }
}

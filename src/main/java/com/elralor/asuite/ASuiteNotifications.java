/*
 * Shows a title and message passed as intent extras on a screen that only its cancel button
 * closes. It logs every extra, copies title and body into the two text views and clears the extras
 * from the intent, or finishes at once when the intent carries no extras.
 */
package com.elralor.asuite;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// AppCompat Activity responsible for displaying ASuite notifications
public class ASuiteNotifications extends AppCompatActivity {
 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // Window features must be requested before setContentView, so this call has to stay ahead of it.
  this.requestWindowFeature(Window.FEATURE_NO_TITLE);
  setContentView(R.layout.asuite_notifications);
  // Touches outside the window are ignored, leaving the cancel button as the way to close.
  this.setFinishOnTouchOutside(false);
  Log.d("ASUITE", "ASuiteNotifications-> onCreate()");
  if (getIntent().getExtras() != null)
  {
   for (String key : getIntent().getExtras().keySet()) {
    Object value = getIntent().getExtras().get(key);
    Log.d("ASUITE", "ASuiteNotifications-> onCreate()->  Key: " + key + " Value: " + value);
   }


   // Read here, before the removal loop below empties the intent's extras.
   String title = getIntent().getExtras().getString("title");
   String body = getIntent().getExtras().getString("body");

   //Remove the intent extras
   for (String key : getIntent().getExtras().keySet()) {
     getIntent().removeExtra(key);
   }



   TextView tv = (TextView) findViewById(R.id.asuite_notification_title);
   // A missing extra shows an empty line instead of the layout's default text.
   if (title!=null)
    tv.setText(title);
   else
    tv.setText("");
   tv = (TextView) findViewById(R.id.asuite_notification_message);
   if (body!=null)
    tv.setText(body);
   else
    tv.setText("");


   Button btn = (Button) findViewById(R.id.asuite_notification_btn_cancel);
   btn.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {
     finish();
    }
   });
  }
  else
  {
   finish();
  }
 }
}

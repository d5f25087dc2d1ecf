/*
 * Runs ASuiteService, PushNotificationService, the launcher and MyBroadcastReceiver under
 * Robolectric and checks what each one hands on. The cases are the service binding over the
 * launcher's life, the report queue kept in a file and restored on restart, push messages turned
 * into the notification screen, a tapped notification forwarded by the launcher, and the
 * package-replaced broadcast routed to the receiver. setUp stores the EULA flag and makes
 * ASuiteService bindable before every test.
 */
package com.elralor.asuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import com.elralor.asuite.stubs.Units;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

/** The launcher's service, the push messages and the update receiver. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private Application app;
    private ASuiteService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is already stored before any activity or
        // service reads the "ASuite" preferences.
        app.getSharedPreferences("ASuite", Context.MODE_PRIVATE).edit().putBoolean("ASuite_eula_accepted", true).commit();
        service = Units.bindable(ASuiteService.class);
        // With this off, Robolectric does not call onServiceDisconnected when the app unbinds.
        // Unbinding then only moves the connection to the unbound list that the first test
        // compares.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @Test
    public void theLauncherBindsTheServiceAndUnbindsOnClose() {
        ActivityController<AsuiteActivity> launcher = Robolectric.buildActivity(AsuiteActivity.class).setup();
        // Copied so that the comparison after destroy uses the set bound at start-up; exactly one
        // connection is expected.
        List<ServiceConnection> bound = new java.util.ArrayList<>(shadowOf(app).getBoundServiceConnections());
        assertEquals(1, bound.size());
        launcher.pause().stop().destroy();
        // The same connections must come back: everything bound during setup is released by the
        // end of destroy.
        assertEquals(bound, shadowOf(app).getUnboundServiceConnections());
    }

    @Test
    public void reportsQueueInTheFileKeepingAtMost51() throws Exception {
        // Sixty reports go in and the queue is capped at 51. The first 9 (n = 0 to 8) are dropped,
        // so the file starts at n = 9 and ends at n = 59.
        for (int i = 0; i < 60; i++) {
            service.enqueue(new JSONObject().put("n", i));
        }
        // no server address without the native library: nothing leaves, the oldest are dropped
        JSONArray stored = QueuedReports.of(service);
        assertEquals(51, stored.length());
        assertEquals(9, stored.getJSONObject(0).getInt("n"));
        assertEquals(59, stored.getJSONObject(50).getInt("n"));

        // a new start of the service takes the queue back from the file
        ASuiteService restarted = Robolectric.buildService(ASuiteService.class).create().get();
        // The new service loads the file on its worker thread. The test waits up to five seconds
        // for that thread before it reads queue.
        restarted.worker.join(5000);
        assertEquals(51, restarted.queue.size());
    }

    @Test
    public void aPushMessageShowsItsTitleAndBody() {
        PushNotificationService push = Robolectric.buildService(PushNotificationService.class).create().get();
        // A message with a title and a body starts ASuiteNotifications. The data map's "link"
        // entry is carried over as an extra of the same name.
        push.onMessageReceived(new RemoteMessage("sender", "Firmware", "A new version is out", Collections.singletonMap("link", "x")));
        Intent shown = shadowOf(push).getNextStartedActivity();
        assertEquals(ASuiteNotifications.class.getName(), shown.getComponent().getClassName());
        assertEquals("x", shown.getStringExtra("link"));

        // The screen is built from that same intent. It must show the title and body in its two
        // text views, and its cancel button must close it.
        ASuiteNotifications screen = Robolectric.buildActivity(ASuiteNotifications.class, shown).setup().get();
        assertEquals("Firmware", ((TextView) screen.findViewById(R.id.asuite_notification_title)).getText().toString());
        assertEquals("A new version is out", ((TextView) screen.findViewById(R.id.asuite_notification_message)).getText().toString());
        screen.findViewById(R.id.asuite_notification_btn_cancel).performClick();
        assertTrue(screen.isFinishing());

        // data-only messages are not shown
        push.onMessageReceived(new RemoteMessage("sender", null, null, Collections.singletonMap("link", "x")));
        // With no title and no body, onMessageReceived starts no activity, so the shadow has
        // nothing queued.
        assertNull(shadowOf(push).getNextStartedActivity());
    }

    @Test
    public void aTappedNotificationReachingTheLauncherIsForwarded() {
        // The count extra is sent as well, to check that only the title and body are copied onto
        // the forwarded intent.
        Intent tapped = new Intent(app, AsuiteActivity.class).putExtra("title", "Offer").putExtra("body", "Details").putExtra("count", 3);
        AsuiteActivity launcher = Robolectric.buildActivity(AsuiteActivity.class, tapped).setup().get();
        Intent forwarded = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ASuiteNotifications.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("Offer", forwarded.getStringExtra("title"));
        assertEquals("Details", forwarded.getStringExtra("body"));
        // -1 is the default that getIntExtra returns when the extra is absent, so this shows count
        // was not forwarded. After forwarding, the launcher finishes itself.
        assertEquals(-1, forwarded.getIntExtra("count", -1));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void theUpdateBroadcastReachesTheReceiver() {
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName());
        // The manifest must register MyBroadcastReceiver for ACTION_MY_PACKAGE_REPLACED in this
        // package; the first resolved receiver is expected to be it.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(replaced, 0);
        assertEquals(MyBroadcastReceiver.class.getName(), receivers.get(0).activityInfo.name);

        // A stored installation id is put in place before delivery. The test passes as long as
        // onReceive, and whatever it posts to the main looper, run without throwing.
        app.getSharedPreferences("ASuite", Context.MODE_PRIVATE).edit().putString("ASuite_uuid", "3f0c2a8e-4b7d-4a51-9c1e-2d6f8b9a0c11").commit();
        new MyBroadcastReceiver().onReceive(app, replaced);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

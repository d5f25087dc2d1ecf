/*
 * Tests the Smartkom error paths: commands without a connection, an uncaught exception, an unknown
 * reference, corrupted or unknown replies, a locked unit, a unit that refuses readjusting, and
 * loading a stored configuration that does not fit its reference. Most tests prime a status or
 * fault on the stub unit, connect, then compare toasts, alert titles and the frames the stub
 * received. Several prove that nothing was sent by comparing unit.received before and after.
 */
package com.elralor.asuite.smartkom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elralor.asuite.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ErrorPathsTest extends SmartkomTestBase {

    @Test
    public void deviceCommandsNeedAConnection() {
        start(531910);
        int[] actions = {R.id.action_menu_read, R.id.action_menu_write, R.id.action_menu_adjust, R.id.action_menu_autoprogramming};
        for (int id : actions) {
            // The toasts are reset before each action, so every check sees the message from that
            // action only.
            org.robolectric.shadows.ShadowToast.reset();
            menu(id);
            assertEquals(activity.getString(R.string.mensaje_not_connected), toast());
        }
        // None of the four commands reaches the stub while disconnected.
        assertTrue(unit.received.isEmpty());
    }

    @Test
    public void uncaughtExceptionOpensTheErrorScreenWithItsText() {
        start(531910);
        // The default handler is called directly. The intent it starts opens ErrorActivity, and
        // the built screen shows the exception's class and message in R.id.error.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("config block too short"));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), started.getComponent().getClassName());
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, started).setup().get();
        assertTrue(text(screen.findViewById(R.id.error)).contains("IllegalStateException: config block too short"));
    }

    @Test
    public void unknownReferenceIsRefusedAndTheLinkDropped() {
        // The stub answers with 531999, and that reference is refused: the invalid-reference alert
        // shows, the link drops and no (0, 0x01) frame arrives, unlike a normal connect.
        unit.reference = 531999;
        connected(531910);

        assertEquals(activity.getString(R.string.mensaje_invalid_ref_title), shadowOf(latestAlert()).getTitle().toString());
        assertFalse(unit.isLinked());
        assertFalse(activity.device.isConnected());
        assertEquals(0, unit.count(0, 0x01));
    }

    @Test
    public void badCrcOrUnknownReplyIsACommunicationError() {
        connected(531910);
        // A corrupted reply and a reply with an unknown command both end in the communication
        // error toast, and the first case also closes the progress popup.
        unit.corruptNextReply();
        menu(R.id.action_menu_read);
        assertEquals(activity.getString(R.string.mensaje_comunication_error), toast());
        assertFalse(activity.progressPopup.isShowing());

        org.robolectric.shadows.ShadowToast.reset();
        unit.answerNextWithUnknownCommand();
        menu(R.id.action_menu_write);
        assertEquals(activity.getString(R.string.mensaje_comunication_error), toast());
        assertEquals(0, unit.badFrames);
    }

    @Test
    public void lockedUnitRefusesEditsWithoutSending() {
        // With this status, write, adjust and a touch on the first adjust bar each toast
        // password-locked, and the size of unit.received does not change, so nothing is sent.
        unit.status = 0x06;
        unit.setSlot(0, 0, 22, 3);
        connected(531910);
        menu(R.id.action_menu_read);
        int sent = unit.received.size();

        menu(R.id.action_menu_write);
        assertEquals(activity.getString(R.string.mensaje_password_locked), toast());
        org.robolectric.shadows.ShadowToast.reset();
        menu(R.id.action_menu_adjust);
        assertEquals(activity.getString(R.string.mensaje_password_locked), toast());
        activity.viewPager.setCurrentItem(1);
        idle();
        org.robolectric.shadows.ShadowToast.reset();
        View bar = activity.findViewById(R.id.ajuste_f0);
        long t = SystemClock.uptimeMillis();
        // A down and up pair at (5, 1) acts as a touch on the first bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 1, 0));
        idle();
        assertEquals(activity.getString(R.string.mensaje_password_locked), toast());
        assertEquals(sent, unit.received.size());
    }

    @Test
    public void readjustIsShutWhenTheUnitDoesNotAllowIt() {
        // With status 0, page 1 shows the no-readjust text and hides the bar table, and a touch on
        // the bar sends no 0x06 frame.
        unit.status = 0;
        unit.setSlot(0, 0, 22, 3);
        connected(531910);
        menu(R.id.action_menu_read);
        activity.viewPager.setCurrentItem(1);
        idle();

        assertEquals(activity.getString(R.string.text_no_ajus), text((TextView) activity.findViewById(R.id.txt_ajus_info)));
        assertFalse(activity.findViewById(R.id.tabla_barras).isShown());
        View bar = activity.findViewById(R.id.ajuste_f0);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 1, 0));
        idle();
        assertEquals(0, unit.count(1, 0x06));
    }

    @Test
    public void loadingAConfigurationOutsideTheReferenceRangeIsRefused() {
        start(531980);
        // The configuration is written straight into the 531980 store with channel 40 in its first
        // slot, then opened through the dialog like any saved entry.
        SmartkomConfigList list = new SmartkomConfigList(531980);
        String path = list.getFilePath(activity, "config_531980.xml");
        SmartkomConfig far = new SmartkomConfig(531980);
        far.channels[0].channel = 40;    // the Americas references end at channel 36
        far.channels[0].sortKey = 40;
        list.storeConfig("far", "531980", "", "16/12/2026", "", far);
        list.writeFile(activity, path);

        menu(R.id.action_menu_open);
        AlertDialog open = fragmentDialog("DialogOpen");
        ListView rows = open.findViewById(R.id.listView_configs);
        shadowOf(rows).populateItems();
        // The row of "far" is taken as row 0 when that row's name matches, and as row 1 otherwise.
        int row = "far".equals(((widget.ConfigEntry) rows.getAdapter().getItem(0)).name) ? 0 : 1;
        shadowOf(rows).performItemClick(row);
        press(open, OK);

        // The wrong-configuration alert appears, the open dialog stays up, the configuration is
        // still the 531980 default, and no load toast is shown.
        assertEquals(activity.getString(R.string.dlg_wrong_configuration_title), shadowOf(latestAlert()).getTitle().toString());
        assertTrue(open.isShowing());
        assertTrue(activity.getConfig().isDefault(531980));
        assertEquals(null, toast());
    }
}

package com.elralor.asuite.avant12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.elralor.asuite.R;
import com.elralor.asuite.stubs.Avant12BleUnit;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;

/** The rules and error paths the jobs rest on. */
public class ErrorPathsTest extends Avant12TestBase {

    @Test
    public void deviceCommandsNeedAConnection() {
        start(532204);
        // menu calls the handler directly, so every item runs. Each must show the not-connected
        // toast, and the unit must log no command at all.
        for (int item : new int[]{R.id.action_menu_write, R.id.action_menu_read, R.id.action_menu_adjust,
                R.id.action_menu_autoprogramming, R.id.action_menu_lock}) {
            menu(item);
            assertEquals(app.getString(R.string.mensaje_not_connected), toast());
        }
        assertTrue(unit.commands().isEmpty());
    }

    @Test
    public void aLockedUnitRefusesWritesAndAdjustment() {
        // Adjustment is allowed but the unit is locked, so the lock alone must refuse both jobs,
        // with neither 0x03 nor 0x04 sent.
        unit.setStatus(Avant12BleUnit.STATUS_ADJUST_ALLOWED | Avant12BleUnit.STATUS_LOCKED);
        start(532204);
        connect();
        current().enabled = 1;
        menu(R.id.action_menu_write);
        assertEquals(app.getString(R.string.mensaje_password_locked), toast());
        menu(R.id.action_menu_adjust);
        assertEquals(app.getString(R.string.mensaje_password_locked), toast());
        assertFalse(unit.commands().contains(0x03));
        assertFalse(unit.commands().contains(0x04));
    }

    @Test
    public void aFailedWriteBeforeAnAdjustLeavesTheNextWriteWithoutAnAdjust() {
        start(532204);
        connect();
        current().enabled = 1;
        menu(R.id.action_menu_adjust);
        // The write started by the adjust confirmation gets a corrupted reply, so it fails with
        // the communication error.
        unit.corruptNextReply();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.mensaje_comunication_error), toast());

        menu(R.id.action_menu_write);
        // The next write sends 0x03 a second time but no 0x04 is ever sent: the adjustment that
        // waited on the failed write is not carried over.
        assertEquals(2, Collections.frequency(unit.commands(), 0x03));
        assertFalse(unit.commands().contains(0x04));
    }

    @Test
    public void aReplyWithABadCrcIsACommunicationError() {
        unit.setFm(true);
        start(532204);
        connect();
        unit.corruptNextReply();
        menu(R.id.action_menu_read);
        assertEquals(app.getString(R.string.mensaje_comunication_error), toast());
        // The corrupted reply fails the read, so enabled stays at 0 even though the unit has FM
        // on.
        assertEquals(0, current().enabled);
    }

    @Test
    public void aFrameOfUnknownTypeIsACommunicationError() {
        start(532204);
        connect();
        unit.sendUnknown(0x30);
        idle();
        assertEquals(app.getString(R.string.mensaje_comunication_error), toast());
        // The error is reported, but the link stays up.
        assertTrue(activity.deviceController.isConnected());
    }

    @Test
    public void anUnansweredRequestIsSentOnceMoreAfterTwoSeconds() throws Exception {
        start(532204);
        connect();
        // The unit never answers 0x02. After 2.6 s of real time the request has been sent twice,
        // and 2.3 s later it is still at two, so it is resent once and not again.
        unit.ignore(0x02);
        menu(R.id.action_menu_read);
        Thread.sleep(2600);
        idle();
        assertEquals(2, Collections.frequency(unit.commands(), 0x02));
        Thread.sleep(2300);
        assertEquals(2, Collections.frequency(unit.commands(), 0x02));
    }

    @Test
    public void anUnknownReferenceDropsTheLink() {
        unit.setReference(532299);
        start(532204);
        connect();
        assertFalse(activity.deviceController.isConnected());
        // A reference that no catalog knows ends the connection, and the alert names that
        // reference.
        assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("532299"));
    }

    @Test
    public void autoprogrammingIsOfferedByReferenceOrItalianLocale() {
        Locale before = Locale.getDefault();
        try {
            // With 532201 under the UK locale the item is hidden. Under the Italian locale it is
            // shown, read from a freshly built menu each time. The default locale is restored in
            // finally so later tests run under the original one.
            Locale.setDefault(Locale.UK);
            start(532201);
            assertFalse(optionsMenu().findItem(R.id.action_menu_autoprogramming).isVisible());
            Locale.setDefault(Locale.ITALY);
            assertTrue(optionsMenu().findItem(R.id.action_menu_autoprogramming).isVisible());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void readjustIsNotSentWhileTheUnitDoesNotAllowIt() {
        unit.setFilter(0, 0, 22, 22);
        // Status 0 leaves out the adjust-allowed flag.
        unit.setStatus(0);
        start(532204);
        connect();
        menu(R.id.action_menu_read);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        // android:switcher:<pager id>:<position> is the tag FragmentPagerAdapter gives its pages;
        // here it finds the page at position 2.
        View bar = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView().findViewById(R.id.ajuste_f0);
        long t = SystemClock.uptimeMillis();
        // A drag on the bar from y 300 up to y 50. With adjustment not allowed, no 0x06 may be
        // sent, and the unit's filter 0 must keep 3 at index 4.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 300, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 50, 0));
        idle();
        assertFalse(unit.commands().contains(0x06));
        assertEquals(3, unit.filter(0)[4]);
    }

    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog d) {
        return org.robolectric.Shadows.shadowOf(d);
    }
}

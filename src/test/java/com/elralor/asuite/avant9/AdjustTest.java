/*
 * Runs the avant9 automatic adjustment against a plugged Avant9UsbUnit while the poll thread works
 * in real time, so each check on the unit or on dialogs waits with a time limit. The tests cover a
 * full run ending on pager item 2, the low-level question answered either way or left to time out,
 * the override question that writes edited settings first, a locked unit, and connecting while the
 * unit is already adjusting.
 */
package com.elralor.asuite.avant9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.elralor.asuite.R;
import com.elralor.asuite.stubs.Avant9UsbUnit;

import org.junit.Test;

/** Automatic adjustment: progress dialogs, the low-level question, the end on the Reajuste page. */
public class AdjustTest extends Avant9TestBase {

    /**
     * Builds a unit with one used slot, channels 21 to 22, and a signal on channel 21, then plugs
     * it in before start so connecting finds it. start gets 0 so the base class keeps this unit
     * instead of making a new one.
     */
    private void startUnitWithOneFilter() {
        unit = new Avant9UsbUnit(532031);
        unit.setSlot(0, 21, 22);
        unit.setSignal(21, 1, 90, 30);
        unit.plugIn();
        start(0, 532031);
    }

    @Test
    public void adjustRunsToTheEndAndOpensTheReajustePage() {
        startUnitWithOneFilter();
        activity.getDeviceConfig().enableFlag = 1;                      // VHF input on with channel 8, FM input on
        activity.getDeviceConfig().bands[3] = 8;
        activity.getDeviceConfig().polarity = 1;
        menu(R.id.action_menu_adjust);
        // Accepts the alert the adjust item opens; the test has just edited the settings.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> activity.progressDialog != null && activity.progressDialog.isShowing(), 4000));
        // The run takes real time: up to 15 s for the unit to set ADJUSTED, then up to 4 s for the
        // progress dialog to close.
        assertTrue(waitFor(() -> (unit.flags() & Avant9UsbUnit.ADJUSTED) != 0, 15000));
        assertTrue(waitFor(() -> !activity.progressDialog.isShowing(), 4000));
        assertTrue(unit.count(0x1682) > 0);
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertTrue(activity.device.isBit2Set());
        assertEquals(90, activity.device.config.pairModes[0]);
        // the used filter's bar drawn at its level 90 (the output level 115 draws at 40), the free one empty
        Barra used = activity.findViewById(R.id.ajuste_f0);
        assertFalse(used.isIndeterminate());
        // The asserted numbers fit progress = level − 75: 90 gives 15, 88 gives 13, 92 gives 17,
        // and the output level 115 gives 40.
        assertEquals(15, used.getProgress());
        assertEquals(0, ((Barra) activity.findViewById(R.id.ajuste_f1)).getProgress());
        // the VHF and FM bars at the unit's measured 88 and 92
        assertEquals(13, ((Barra) activity.findViewById(R.id.ajuste_vhf)).getProgress());
        assertEquals(17, ((Barra) activity.findViewById(R.id.ajuste_fm)).getProgress());

        // a raise reaches the unit; the bar moves when the page reads the unit again
        long t = SystemClock.uptimeMillis();
        // Swipes up 300 px on the used bar. The unit's step for slot 0 is 6 right after dispatch,
        // while the bar waits for the next read.
        used.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
        used.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 100, 0));
        assertEquals(6, unit.slotStep(0));
        // Leaving for item 0 and coming back to item 2 makes the page read the unit again, and the
        // bar moves from 15 to 16.
        activity.viewPager.setCurrentItem(0);
        idle();
        activity.viewPager.setCurrentItem(2);
        idle();
        assertEquals(16, ((Barra) activity.findViewById(R.id.ajuste_f0)).getProgress());
    }

    @Test
    public void lowLevelQuestionContinuesOrCancels() {
        startUnitWithOneFilter();
        // Makes the unit report a low level, so the run stops on a confirm question that names
        // UHF1 and keeps the device busy.
        unit.setLowLevelMask(1);
        menu(R.id.action_menu_adjust);
        assertTrue(waitFor(() -> activity.confirmDialog != null && activity.confirmDialog.isShowing(), 6000));
        assertTrue(activity.device.isBusy());
        assertTrue(shadowOf(activity.confirmDialog).getMessage().toString().contains("UHF1"));
        // Declining clears busy, closes the progress dialog and leaves the unit neither adjusted
        // nor adjusting.
        press(activity.confirmDialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.device.isBusy());
        assertTrue(waitFor(() -> !activity.progressDialog.isShowing(), 4000));
        assertEquals(0, unit.flags() & (Avant9UsbUnit.ADJUSTED | Avant9UsbUnit.ADJUSTING));

        // The question comes back on a second run, and accepting it lets the run finish.
        menu(R.id.action_menu_adjust);
        assertTrue(waitFor(() -> activity.confirmDialog.isShowing(), 6000));
        press(activity.confirmDialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> (unit.flags() & Avant9UsbUnit.ADJUSTED) != 0, 15000));
    }

    @Test
    public void editedConfigIsWrittenBeforeAdjustingAfterTheQuestion() {
        startUnitWithOneFilter();
        activity.getDeviceConfig().slots[1].lower = 30;
        activity.getDeviceConfig().slots[1].upper = 30;
        menu(R.id.action_menu_adjust);
        AlertDialog q = latestAlert();
        assertEquals(str(R.string.mensaje_adjust_override), shadowOf(q).getMessage().toString());
        assertEquals(0, unit.count(0x1182));
        // The edited configuration is written only after the positive answer, once, with byte 5
        // holding 30.
        press(q, DialogInterface.BUTTON_POSITIVE);
        assertEquals(30, unit.config()[5]);
        assertEquals(1, unit.count(0x1182));
    }

    @Test
    public void lockedUnitRefusesToAdjust() {
        startUnitWithOneFilter();
        unit.setFlags(Avant9UsbUnit.LOCKED);
        // The lock reaches the app only through a poll, so the test waits for bit 4 before using
        // the menu.
        waitFor(() -> activity.device.isBit4Set(), 3000);
        menu(R.id.action_menu_adjust);
        assertEquals(str(R.string.mensaje_password_locked), toast());
        assertEquals(0, unit.count(0x1182));
    }

    @Test
    public void unansweredLowLevelQuestionContinuesAfterSixSeconds() {
        startUnitWithOneFilter();
        unit.setLowLevelMask(4);
        menu(R.id.action_menu_adjust);
        assertTrue(waitFor(() -> activity.confirmDialog != null && activity.confirmDialog.isShowing(), 6000));
        // Advances the paused main looper by six seconds. The unanswered question closes itself,
        // busy clears and the run goes on to ADJUSTED.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertFalse(activity.confirmDialog.isShowing());
        assertFalse(activity.device.isBusy());
        assertTrue(waitFor(() -> (unit.flags() & Avant9UsbUnit.ADJUSTED) != 0, 15000));
    }

    @Test
    public void connectingDuringAnAdjustmentWaitsForItsEnd() {
        unit = new Avant9UsbUnit(532031);
        unit.setSlot(0, 21, 22);
        unit.setFlags(Avant9UsbUnit.ADJUSTING);                       // started on the unit itself
        unit.plugIn();
        start(0, 532031);
        assertTrue(activity.device.isConnected());
        // The app is connected, yet the unit is not read while it is adjusting; a progress dialog
        // titled with the adjusting message shows instead.
        assertEquals(0, unit.count(0x0280));
        assertTrue(waitFor(() -> activity.progressDialog != null && activity.progressDialog.isShowing(), 4000));
        assertEquals(str(R.string.mensaje_adjusting), shadowOf(activity.progressDialog).getTitle().toString());

        // Once the unit reports ADJUSTED, the dialog closes, the configuration is read (slot 0's
        // lower channel 21 included) and the page turns to item 2.
        unit.setFlags(Avant9UsbUnit.ADJUSTED);
        assertTrue(waitFor(() -> !activity.progressDialog.isShowing(), 4000));
        assertTrue(unit.count(0x0280) > 0);
        assertEquals(21, activity.getDeviceConfig().slots[0].lower);
        assertEquals(2, activity.viewPager.getCurrentItem());
    }
}

/*
 * Checks how the avant9 device jobs fail. With no unit, each device menu item tested only toasts
 * "not connected." An unknown reference, a corrupted or altered reply, a lock, or a reference
 * differing from the unit's ends in an alert or an error toast, with command counts showing what
 * was sent. One test also checks that a written frame carrying 0xAA and 0xA0 arrives intact.
 */
package com.elralor.asuite.avant9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elralor.asuite.R;
import com.elralor.asuite.stubs.Avant9UsbUnit;

import org.junit.Test;

import java.util.Arrays;

/** What the device jobs do when there is no unit, a wrong unit, or a bad answer. */
public class DeviceErrorsTest extends Avant9TestBase {

    @Test
    public void withoutAUnitEveryDeviceActionSaysNotConnected() {
        start(0, 532031);
        for (int item : new int[] {R.id.action_menu_read, R.id.action_menu_write, R.id.action_menu_lock,
                R.id.action_menu_temp, R.id.action_menu_adjust}) {
            menu(item);
            assertEquals(str(R.string.mensaje_not_connected), toast());
        }
        // Neither the lock dialog nor the temperature dialog opens without a unit.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("DialogLock") == null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("DialogTemp") == null);
    }

    @Test
    public void unknownReferenceIsRejectedWithAnAlert() {
        // The plugged unit is 532099 while the launcher passed 532031. One 0x0180 frame is sent,
        // an alert shows, the app stays disconnected and no 0x0280 follows.
        start(532099, 532031);
        assertFalse(activity.device.isConnected());
        assertTrue(latestAlert().isShowing());
        assertEquals(1, unit.count(0x0180));
        assertEquals(0, unit.count(0x0280));
    }

    @Test
    public void badCrcOrForeignReplyMakesReadAndWriteFail() {
        start(532031, 532031);
        unit.setSlot(0, 30, 31);
        // The next reply to 0x0280 is corrupted, so the read toasts an error and slot 0 keeps 0
        // instead of the unit's 30.
        unit.corruptNextReplyTo(0x0280);
        menu(R.id.action_menu_read);
        assertEquals(str(R.string.mensaje_conf_read_error), toast());
        assertEquals(0, activity.getDeviceConfig().slots[0].lower);

        // echoNextReplyTo alters the reply to the next write, which must then fail with the send
        // error.
        unit.echoNextReplyTo(0x0380, 0x0280);
        activity.getDeviceConfig().polarity = 1;
        menu(R.id.action_menu_write);
        assertEquals(str(R.string.mensaje_conf_send_error), toast());
    }

    @Test
    public void unitThatAnswersConnectWithBadCrcIsNotConnected() {
        unit = new Avant9UsbUnit(532031);
        unit.corruptNextReplyTo(0x0180);
        unit.plugIn();
        start(0, 532031);
        assertFalse(activity.device.isConnected());
        assertEquals(str(R.string.mensaje_avant_connected_error), toast());
    }

    @Test
    public void writeIsRefusedWhenLockedOrForAnotherReference() {
        start(532031, 532031);
        unit.setFlags(Avant9UsbUnit.LOCKED);
        // Once the app sees the lock through a poll, the write is refused before any 0x0380 frame.
        waitFor(() -> activity.device.isBit4Set(), 3000);
        activity.getDeviceConfig().polarity = 1;
        menu(R.id.action_menu_write);
        assertEquals(str(R.string.mensaje_password_locked), toast());
        assertEquals(0, unit.count(0x0380));

        unit.setFlags(0);
        waitFor(() -> !activity.device.isBit4Set(), 3000);
        // With the lock gone, an activity reference of 532011 against the unit's 532031 makes the
        // write toast an error, still without a frame.
        activity.reference = 532011;
        menu(R.id.action_menu_write);
        assertTrue(toast().startsWith(str(R.string.mensaje_conf_send_error)));
        assertEquals(0, unit.count(0x0380));
    }

    @Test
    public void escapedLongFrameReachesTheUnitIntact() {
        start(532031, 532031);
        // 0xAA and 0xA0 land in config bytes 35 and 34. The unit must count no bad frames and hold
        // the first 49 bytes exactly as toBytes produced them.
        activity.getDeviceConfig().gainStep = (byte) 0xAA;
        activity.getDeviceConfig().rangeLimit = (byte) 0xA0;
        menu(R.id.action_menu_write);
        assertEquals(0, unit.badFrames());
        assertEquals((byte) 0xAA, unit.config()[35]);
        assertEquals((byte) 0xA0, unit.config()[34]);
        assertTrue(Arrays.equals(Arrays.copyOf(unit.config(), 49), Arrays.copyOf(activity.device.config.toBytes(), 49)));
    }

    @Test
    public void lockedUnitKeepsItsMaximumTemperature() {
        start(532031, 532031);
        unit.setTemperatures(40, 52);
        unit.setFlags(Avant9UsbUnit.LOCKED);
        waitFor(() -> activity.device.isBit4Set(), 3000);
        menu(R.id.action_menu_temp);
        // With the unit locked, resetting the maximum toasts the lock message and sends no 0x1880,
        // so the maximum stays 52.
        dialog("DialogTemp").findViewById(R.id.btn_temp_reset).performClick();
        idle();
        assertEquals(str(R.string.mensaje_password_locked), toast());
        assertEquals(52, unit.tempMax());
        assertEquals(0, unit.count(0x1880));
    }

    @Test
    public void errorReplyFromTheUnitFailsTheWrite() throws InterruptedException {
        start(532031, 532031);
        activity.device.setBusy(true);                                // no poll tells the app about the lock
        // Sleeps 1.2 s of real time, then locks the unit without the app knowing. The app sends
        // the write, one 0x0380 frame reaches the unit, and its error reply fails the write while
        // byte 47 stays 0.
        Thread.sleep(1200);
        unit.setFlags(Avant9UsbUnit.LOCKED);
        activity.getDeviceConfig().polarity = 1;
        menu(R.id.action_menu_write);
        assertEquals(str(R.string.mensaje_conf_send_error), toast());
        assertEquals(1, unit.count(0x0380));
        assertEquals(0, unit.config()[47]);
    }
}

/*
 * Tests the connection life of the avantx activity: it connects on resume and reads the unit's
 * identity, disconnects on pause or on a USB detach broadcast, refuses a unit of unknown reference
 * with an alert, and answers menu commands with a not-connected toast when no unit is attached.
 */
package com.elralor.asuite.avantx;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.elralor.asuite.R;

import org.junit.Test;

import static org.junit.Assert.*;

/** Job 1: connect on resume and identify the unit; disconnect on pause or unplug. */
public class ConnectionTest extends AvantxTestBase {

    @Test
    public void connectsOnResumeAndIdentifiesTheUnit() {
        start(532131, true);
        assertTrue(activity.connection.isConnected());
        assertEquals(532131, activity.connection.deviceReference);
        assertEquals("12345678901234", activity.connection.serialNumber);
        assertEquals(3, activity.connection.statusFlags);          // firmware major
        // On connect the config's version byte takes the unit's output level, compared as 0..255.
        assertEquals(unit.outputLevel(), activity.getConfig().version & 0xFF);
    }

    @Test
    public void disconnectsOnPauseAndReconnectsOnResume() {
        start(532131, true);
        // Pausing drops the connection; resume plus idle must open it again.
        controller.pause();
        assertFalse(activity.connection.isConnected());
        controller.resume();
        idle();
        assertTrue(activity.connection.isConnected());
    }

    @Test
    public void disconnectsWhenTheUnitIsUnplugged() {
        start(532131, true);
        Intent detach = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        detach.putExtra(UsbManager.EXTRA_DEVICE, unit.device);
        // The unit is removed before the broadcast, so the receiver finds no device left to talk
        // to.
        unit.unplug(context());
        context().sendBroadcast(detach);
        idle();
        assertFalse(activity.connection.isConnected());
    }

    @Test
    public void aUnitOfAnUnknownReferenceIsRefused() {
        // 532199 is not a known reference: no connection is kept and an alert is shown.
        start(532199, true);
        assertFalse(activity.connection.isConnected());
        assertTrue(latestAlert().isShowing());
    }

    @Test
    public void commandsWithoutAUnitSayNotConnected() {
        // With no unit, each of the four commands must only toast and do nothing else.
        start(532131, false);
        menu(R.id.action_menu_read);
        assertEquals(str(R.string.mensaje_not_connected), toast());
        menu(R.id.action_menu_write);
        assertEquals(str(R.string.mensaje_not_connected), toast());
        menu(R.id.action_menu_adjust);
        assertEquals(str(R.string.mensaje_not_connected), toast());
        menu(R.id.action_menu_lock);
        assertEquals(str(R.string.mensaje_not_connected), toast());
    }
}

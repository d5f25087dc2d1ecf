/*
 * Tests connecting to the Smartkom stub unit. The connected helper scans, picks and connects, and
 * the tests check the device fields, the connect button text and the stub's frame counts. A failed
 * device information read still connects, a refused first write shows a communication error, and
 * disconnecting drops the link so that a later pick connects again. One test checks that
 * destroying the activity unregisters its Bluetooth state receiver.
 */
package com.elralor.asuite.smartkom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;

import com.elralor.asuite.R;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

public class ConnectTest extends SmartkomTestBase {

    @Test
    public void scanPickAndConnectPollsTheUnit() {
        connected(531910);
        assertTrue(activity.device.isConnected());
        assertEquals(activity.getString(R.string.disconnect), text(activity.connectText));
        assertEquals(531910, activity.device.reference);
        assertEquals(531001, activity.device.value);
        assertEquals(unit.serial, activity.device.deviceName);
        assertEquals(1, unit.count(1, 0x01));
        assertEquals(1, unit.count(0, 0x01));
        assertEquals(0, unit.badFrames);
    }

    @Test
    public void aFailedDeviceInformationReadStillConnects() {
        unit.failingRead = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb"); // firmware revision
        connected(531910);
        assertTrue(activity.device.isConnected());
        assertEquals(activity.getString(R.string.disconnect), text(activity.connectText));
        assertEquals(1, unit.count(1, 0x01));
    }

    @Test
    public void aRefusedFirstPollShowsACommunicationError() {
        unit.refusesWrites = true;
        connected(531910);
        assertEquals(activity.getString(R.string.mensaje_comunication_error), toast());
    }

    @Test
    public void leavingTheScreenStopsListeningForBluetoothChanges() {
        start(531910);
        // The receiver is captured before destroy, so afterwards it can be compared by identity
        // with every receiver still registered on the application.
        BroadcastReceiver receiver = activity.bluetoothStateReceiver;
        controller.pause().stop().destroy();
        controller = null;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) assertNotSame(receiver, w.broadcastReceiver);
    }

    @Test
    public void disconnectDropsTheLink() {
        connected(531910);
        activity.connectText.performClick();
        idle();
        assertFalse(unit.isLinked());
        assertFalse(activity.device.isConnected());
        assertEquals(activity.getString(R.string.connect), text(activity.connectText));

        // Picking the unit again reconnects and polls once more, which brings the (1, 0x01) count
        // to 2.
        pickUnit();
        assertTrue(activity.device.isConnected());
        assertEquals(2, unit.count(1, 0x01));
    }
}

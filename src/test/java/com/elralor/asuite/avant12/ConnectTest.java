/*
 * Covers the link itself: connecting through the scan screen and disconnecting with the same
 * action-bar button, a unit that refuses writes, and unregistering the Bluetooth state receiver
 * when the screen is destroyed.
 */
package com.elralor.asuite.avant12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.widget.TextView;

import com.elralor.asuite.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

public class ConnectTest extends Avant12TestBase {

    @Test
    public void scanPickConnectAndDisconnect() {
        start(532204);
        connect();
        assertTrue(unit.isLinked());
        assertTrue(activity.deviceController.isConnected());
        // Once linked, the connect button reads Disconnect and the serial has been read from the
        // unit. Tapping the button again drops the link on both sides.
        assertEquals("Disconnect", ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.menu_text_connect)).getText().toString());
        assertEquals("A1200000012345", activity.deviceController.serialNumber);
        clickActionBar(R.id.menu_text_connect);
        assertFalse(unit.isLinked());
        assertFalse(activity.deviceController.isConnected());
    }

    @Test
    public void aRefusedFirstPollShowsACommunicationError() {
        // With writes refused, the first poll after linking fails, and this must show as the
        // communication-error toast.
        unit.refusesWrites = true;
        start(532204);
        connect();
        assertEquals(activity.getString(R.string.mensaje_comunication_error), toast());
    }

    @Test
    public void leavingTheScreenStopsListeningForBluetoothChanges() {
        start(532204);
        BroadcastReceiver receiver = activity.bluetoothStateReceiver;
        controller.pause().stop().destroy();
        // Cleared so that tearDown does not destroy the activity a second time. The receiver saved
        // before destroy must then be absent from every registered one.
        controller = null;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) assertNotSame(receiver, w.broadcastReceiver);
    }
}

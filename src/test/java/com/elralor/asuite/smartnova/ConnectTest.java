/*
 * Covers linking to the amplifier through the scan screen and the read chain that runs on connect.
 * It also covers which advertised names the scan lists and what a cancelled scan leaves behind.
 * Then it covers each way a link ends: the header, a Bluetooth-off broadcast, the amplifier
 * dropping the link, and a corrupted reply. Tests set state on amp before start or connected, then
 * check header texts, per-command counts from amp.count, and values MainActivity decoded into
 * activity.device and its two pages.
 */
package com.elralor.asuite.smartnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.GridView;
import android.widget.TextView;

import com.elralor.asuite.R;
import com.elralor.asuite.stubs.SmartnovaAmplifier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: scan and connect with the read chain; disconnect by the header or Bluetooth off. */
public class ConnectTest extends SmartnovaTestBase {

    @Test
    public void startScansConnectsAndReadsBothPages() {
        amp.setFilter(0, 0, 23, 23);
        amp.setFilter(1, 1, 31, 31);
        amp.gainsB[0] = 70;
        amp.gainsB[1] = (byte) 0xA0; // escaped on the wire
        amp.gainsA[10] = (byte) 0xA0; // its escape pair is split over two notifications
        connected(true);

        assertEquals(activity.getString(R.string.disconnect), text(R.id.menu_text_connect));
        assertEquals(activity.getString(R.string.power_amp_on), text(R.id.menu_text_power_amp));
        // Each pair names a command as amp.count records it. A powered connect must send every one
        // of them exactly once.
        int[][] chain = {{0, 1}, {0, 2}, {1, 1}, {1, 0x23}, {1, 2}, {1, 8}, {1, 9}};
        for (int[] c : chain) assertEquals(1, amp.count(c[0], c[1]));
        assertEquals(144711, activity.device.combinedValue1);
        assertEquals("SN000000012345", activity.device.serialText);
        // configuration page: input 1 and input 2 grids
        GridView grid1 = activity.findViewById(R.id.grid_channels_uhf1);
        GridView grid2 = activity.findViewById(R.id.grid_channels_uhf2);
        assertEquals("23", grid1.getAdapter().getItem(0));
        assertEquals("31", grid2.getAdapter().getItem(0));
        // readjust page: one bar per filter, sorted, with its reference level
        showPage(1);
        assertEquals("23", text(R.id.txt_f0));
        assertEquals("31", text(R.id.txt_f1));
        // Only two filters were seeded, so the third bar has no channel and shows the placeholder.
        assertEquals("--", text(R.id.txt_f2));
        // The 0xA0 bytes come back intact, both the escaped one and the one whose escape pair was
        // split over two notifications.
        assertEquals(70, activity.device.settings.gainsB[0]);
        assertEquals((byte) 0xA0, activity.device.settings.gainsB[1]);
        assertEquals((byte) 0xA0, activity.device.settings.gainsA[10]);
    }

    @Test
    public void scanListsOnlyAmplifiersNamedAfterTheirAddress() {
        // Besides amp's own advert, only TRINOVA 0708 is listed, for a count of 2. SMARTNOVA 0000
        // does not match its address 26:E5:F6. SMARTKOM C3D4 is left out although it matches
        // C3:D4.
        new SmartnovaAmplifier("00:80:E1:26:C3:D4", "SMARTKOM C3D4").advertise();
        new SmartnovaAmplifier("00:80:E1:26:E5:F6", "SMARTNOVA 0000").advertise();
        new SmartnovaAmplifier("00:80:E1:26:07:08", "TRINOVA 0708").advertise();
        start();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        BleScanActivity scanActivity = Robolectric.buildActivity(BleScanActivity.class, scan).setup().get();
        ListView list = scanActivity.findViewById(R.id.new_devices);
        assertEquals(2, list.getAdapter().getCount());
        java.util.Set<String> names = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++) names.add(((BluetoothDevice) list.getAdapter().getItem(i)).getName());
        assertTrue(names.contains(amp.name));
        assertTrue(names.contains("TRINOVA 0708"));
    }

    @Test
    public void scanWithLocationOffAsksToEnableIt() {
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        // Both location providers are off. The scan screen then asks to enable location and shows
        // an empty list with its empty text.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        start();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        BleScanActivity scanActivity = Robolectric.buildActivity(BleScanActivity.class, scan).setup().get();
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(scanActivity.getString(R.string.dlg_location_enable_message), shadowOf(ask).getMessage().toString());
        assertEquals(0, ((ListView) scanActivity.findViewById(R.id.new_devices)).getAdapter().getCount());
        assertEquals(scanActivity.getString(R.string.ble_no_devices_found),
                ((TextView) scanActivity.findViewById(R.id.empty)).getText().toString());
    }

    @Test
    public void cancelledScanLeavesTheScreenDisconnected() {
        start();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled scan returns no data, so the screen stays disconnected and shows the
        // not-connected message.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(activity.device.isConnected());
        assertEquals(activity.getString(R.string.connect), text(R.id.menu_text_connect));
        assertEquals(activity.getString(R.string.text_no_connect),
                ((TextView) activity.findViewById(R.id.smartnova_config_msg)).getText().toString());
    }

    @Test
    public void headerDisconnects() {
        connected(true);
        activity.findViewById(R.id.menu_text_connect).performClick();
        idle();
        assertFalse(amp.isLinked());
        assertFalse(activity.device.isConnected());
        assertEquals(activity.getString(R.string.connect), text(R.id.menu_text_connect));
        assertEquals(activity.getString(R.string.power_amp_off), text(R.id.menu_text_power_amp));
        // the same control opens the scan again, and the amplifier is read afresh
        activity.findViewById(R.id.menu_icon_connect).performClick();
        pickAmplifier();
        assertTrue(amp.isLinked());
        assertEquals(activity.getString(R.string.power_amp_on), text(R.id.menu_text_power_amp));
        // The count is 2 because the read chain ran once on each of the two connections.
        assertEquals(2, amp.count(1, 2));
    }

    @Test
    public void leavingTheScreenStopsListeningForBluetoothChanges() {
        start();
        // The receiver is kept before the destroy, so it can be compared against what remains
        // registered. Setting controller to null stops tearDown from destroying the screen a
        // second time.
        BroadcastReceiver receiver = activity.bluetoothStateReceiver;
        controller.pause().stop().destroy();
        controller = null;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) assertNotSame(receiver, w.broadcastReceiver);
    }

    @Test
    public void bluetoothOffDisconnects() {
        connected(true);
        // The same state-change broadcast the system sends when the adapter turns off.
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        off.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        app.sendBroadcast(off);
        idle();
        assertFalse(amp.isLinked());
        assertFalse(activity.device.isConnected());
        assertEquals(activity.getString(R.string.connect), text(R.id.menu_text_connect));
    }

    @Test
    public void linkLostByTheAmplifierResetsTheHeader() {
        connected(true);
        amp.dropLink();
        idle();
        assertFalse(activity.device.isConnected());
        assertEquals(activity.getString(R.string.power_amp_off), text(R.id.menu_text_power_amp));
        // Once the link is lost, the local configuration is back to the defaults for reference
        // 144711.
        assertTrue(activity.getConfig().isDefault(144711));
    }

    @Test
    public void corruptedReplyShowsCommunicationError() {
        // Power is set by hand because start, unlike connected, does not set it.
        amp.power = 1;
        start();
        // The next reply is corrupted before the pick, so the first reply of the read chain is the
        // bad one.
        amp.corruptNextReply();
        pickAmplifier();
        assertEquals(activity.getString(R.string.mensaje_comunication_error), ShadowToast.getTextOfLatestToast());
        // the chain stopped at the probe: no FTE config was asked
        assertEquals(0, amp.count(0, 2));
        // The chain stops, but the link itself stays up.
        assertTrue(activity.device.isConnected());
    }
}

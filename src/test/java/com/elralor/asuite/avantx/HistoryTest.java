/*
 * Tests the install history: after a read, a visit is saved when the unit is unplugged, on back
 * and on pause. The history dialog then opens a visit's location or loads its configuration. Saved
 * records are read straight from the avantx_history.xml file through a fresh Measurement store, so
 * each check sees what is on disk, not what the activity holds. From the history dialog,
 * optionsFor clicks a row and returns the newest alert. Tests pick item 0 of that alert to open
 * the location and item 1 to load the configuration.
 */
package com.elralor.asuite.avantx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import org.junit.Test;

import widget.ConfigEntry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the install history is saved automatically (back, pause, unplug) and can be viewed. */
public class HistoryTest extends AvantxTestBase {

    /**
     * Builds a new Measurement each call, so the records are reread from the file after every save
     * or delete.
     */
    private java.util.ArrayList history() {
        Measurement store = new Measurement();
        return store.listRecords(activity, store.getFilePath(activity, "avantx_history.xml"));
    }

    private AlertDialog historyDialog() {
        menu(R.id.action_menu_history);
        return (AlertDialog) ((DialogFragment) fragment("DialogHistory")).getDialog();
    }

    private AlertDialog optionsFor(int row) {
        ListView list = historyDialog().findViewById(R.id.listView_history);
        // Builds a fresh row view through the adapter and passes it with the row index as both
        // position and id, then returns the alert that the click opened.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        return latestAlert();
    }

    @Test
    public void unplugSavesTheVisitWithSerialAndConfiguration() {
        // Slot 0 is set from 2 and 44, which later shows up as code 2<<6 | 44 when the
        // configuration is loaded back.
        plug(532131).setSlot(0, 2, 44, 44);
        start(532131);
        menu(R.id.action_menu_read);
        // Detaching is simulated by a broadcast that carries the unit's own device, so the
        // activity can match it to the connected unit.
        Intent detach = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, unit.device);
        context().sendBroadcast(detach);
        idle();
        assertEquals(1, history().size());
        ConfigEntry e = (ConfigEntry) history().get(0);
        assertEquals("12345678901234", e.name);
        assertEquals("532131", e.ref);
        // No location was provided in this test, so the record's description is the no-location
        // text.
        assertEquals(str(R.string.text_no_location), e.description);
    }

    @Test
    public void backSavesOnceAndAVisitWithoutLocationHasNoMap() {
        plug(532131);
        start(532131);
        menu(R.id.action_menu_read);
        activity.onBackPressed();
        idle();
        // Back finishes the activity and leaves exactly one record, with no duplicate entry from
        // the later lifecycle steps.
        assertTrue(activity.isFinishing());
        assertEquals(1, history().size());

        startAgain();
        // Item 0 of the options opens the location; with no location stored, only a toast appears.
        optionsFor(0).getListView().performItemClick(null, 0, 0);   // open location
        idle();
        assertEquals(str(R.string.text_no_location), toast());
    }

    private void startAgain() {
        // Destroys the old activity before starting again without a unit, so the history is read
        // by a new instance.
        controller.pause().stop().destroy();
        start(532131, false);
    }

    @Test
    public void aVisitShowsItsPlaceAndLoadsItsConfiguration() {
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.39);
        here.setLongitude(2.17);
        here.setAccuracy(5);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A GPS fix at 41.39, 2.17 with 5 m accuracy is fed to the location shadow before the
        // visit, so the saved record carries coordinates.
        shadowOf(lm).simulateLocation(here);
        plug(532131).setSlot(0, 2, 44, 44);
        start(532131);
        menu(R.id.action_menu_read);
        // Pausing saves the visit. The unit is then unplugged and cleared before resume, so the
        // later steps cannot use the live unit.
        controller.pause();
        unit.unplug(context());
        unit = null;
        controller.resume();
        idle();
        // Resets the configuration, so slot 0 can only regain its code from the history record.
        activity.getConfig().reset(532131);

        optionsFor(0).getListView().performItemClick(null, 0, 0);
        idle();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getData().toString().startsWith("geo:"));
        assertTrue(map.getData().toString().contains("41.39"));

        optionsFor(0).getListView().performItemClick(null, 1, 1);   // load its configuration
        idle();
        // 2<<6 | 44 = 128 + 44 = 172, which as a byte is -84.
        assertEquals((byte) (2 << 6 | 44), activity.getConfig().slots[0].code);
    }

    @Test
    public void theMapIsAskedForThePlainCoordinates() {
        start(532131, false);
        activity.showMap(41.39, 2.17, "Roof");
        Intent map = shadowOf(activity).getNextStartedActivity();
        // Coordinates are written with six decimals, and the label follows in parentheses after
        // the repeated pair.
        assertEquals("geo:41.390000,2.170000?q=41.390000,2.170000(Roof)", map.getData().toString());
    }

    @Test
    public void aDeletedVisitLeavesTheFileOnOk() {
        plug(532131);
        start(532131);
        menu(R.id.action_menu_read);
        controller.pause();
        controller.resume();
        idle();
        AlertDialog d = historyDialog();
        ListView list = d.findViewById(R.id.listView_history);
        // Deletes row 0 from a fresh row view. The delete only reaches the file once OK is
        // pressed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_layout).performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, history().size());
    }
}

/*
 * Tests what happens when the avantx activity is left. An Americas unit queues a usage report on
 * the service, reference 532131 queues nothing, and unsaved edits make the back press ask first.
 * The report test primes the stub unit, reads it through the menu, presses back and inspects the
 * JSON that QueuedReports returns for the service. Back presses with edits only finish the
 * activity after the matching alert is accepted.
 */
package com.elralor.asuite.avantx;

import android.content.DialogInterface;

import com.elralor.asuite.QueuedReports;
import com.elralor.asuite.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;


import static org.junit.Assert.*;

/** Jobs 20 and 21: usage report queued through ASuiteService; leaving with unsaved changes. */
public class ReportLeaveTest extends AvantxTestBase {

    @Test
    public void anAmericasUnitQueuesItsReportWhenLeft() throws Exception {
        // The slot primed here comes back in the report: input 1 and channel 10 in the first
        // filter, and channel 12 as the first monitored output.
        plug(532180).setSlot(0, 1, 10, 12);
        unit.settings[0] = 0;                 // level entry: slot 0, bandwidth 0, level in off 11, on 22
        unit.settings[1] = 11;
        unit.settings[2] = 22;
        start(532180);
        // The read brings the primed slot and level values into the activity before the back
        // press, and the assertions below expect exactly those values in the report.
        menu(R.id.action_menu_read);
        activity.onBackPressed();
        idle();
        JSONArray queued = QueuedReports.of(service.get());
        assertEquals(1, queued.length());
        JSONObject report = queued.getJSONObject(0);
        assertEquals(532180, report.getInt("deviceType"));
        assertEquals("12345678901234", report.getString("deviceId"));
        assertEquals("3.0", report.getString("deviceVersion"));
        JSONObject filter = report.getJSONObject("data").getJSONArray("filters").getJSONObject(0);
        assertEquals(1, filter.getInt("input"));
        assertEquals(10, filter.getInt("ch_in"));
        JSONObject monitored = report.getJSONObject("data").getJSONArray("monitoring").getJSONObject(0);
        assertEquals(12, monitored.getInt("ch_out"));
        assertEquals(11, monitored.getInt("level_in_off"));
        assertEquals(22, monitored.getInt("level_in_on"));
    }

    @Test
    public void otherUnitsQueueNoReport() throws Exception {
        // The same read-then-back steps with 532131 leave the queue empty, so queueing depends on
        // the reference.
        start(532131, true);
        menu(R.id.action_menu_read);
        activity.onBackPressed();
        idle();
        assertEquals(0, QueuedReports.of(service.get()).length());
    }

    @Test
    public void leavingWithEditsNotOnTheUnitAsksFirst() {
        start(532131, true);
        // Started with true, the closing alert appears, and accepting it finishes the activity and
        // drops the connection. Started with false, as in the next test, the save-offering alert
        // appears, and accepting it opens the save dialog without finishing.
        activity.getConfig().setBitField(0, 1);
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        click(alert(R.string.mensaje_closing_title), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(activity.connection.isConnected());
    }

    @Test
    public void leavingWithUnsavedEditsOffersToSave() {
        start(532131, false);
        activity.getConfig().setBitField(0, 1);
        activity.onBackPressed();
        idle();
        click(alert(R.string.mensaje_closing_save_title), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(fragment("DialogSave"));
        assertFalse(activity.isFinishing());
    }
}

/*
 * Covers what happens when the smartkom screen disconnects or is left. A disconnect after a read
 * queues one report in ASuiteService with the unit's data and the live location, while leaving
 * with unsaved edits asks a save question before finishing. Tapping connectText while connected is
 * the disconnect path used here.
 */
package com.elralor.asuite.smartkom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.widget.Spinner;

import com.elralor.asuite.QueuedReports;
import com.elralor.asuite.R;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ReportLeaveTest extends SmartkomTestBase {

    /**
     * Reads the pending reports from the bound ASuiteService kept in suite.
     */
    private JSONArray queued() throws Exception {
        return QueuedReports.of(suite);
    }

    @Test
    public void disconnectQueuesTheReportWithTheLiveLocation() throws Exception {
        unit.setSlot(0, 0, 22, 3);
        connected(531910);
        menu(R.id.action_menu_read);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.41678);
        fix.setLongitude(-3.70379);
        fix.setAccuracy(8);
        // The GPS fix is delivered before the disconnect so that the report and the saved
        // preference both carry it.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();

        activity.connectText.performClick();
        idle();

        JSONArray q = queued();
        assertEquals(1, q.length());
        JSONObject report = q.getJSONObject(0);
        assertEquals("531910", report.getString("deviceType"));
        assertEquals(unit.serial, report.getString("deviceId"));
        assertEquals("1.1.25", report.getString("deviceVersion"));
        assertEquals(40.41678, report.getJSONObject("deviceLocation").getDouble("latitude"), 1e-6);
        // The read made before the disconnect is what fills the report's filters, here channel 22
        // from slot 0.
        assertEquals(22, report.getJSONObject("data").getJSONArray("filters").getJSONObject(0).getInt("ch_in"));
        // The location is also kept as a float in the ASuite preferences, hence the looser 1e-4
        // tolerance.
        assertEquals(40.41678f, app.getSharedPreferences("ASuite", 0).getFloat("ASuite_loc_lat", 0), 1e-4);
    }

    @Test
    public void noReportWithoutFreshDeviceData() throws Exception {
        // With no read there is no fresh device data, so neither the disconnect nor the later
        // pause may queue a report.
        connected(531910);
        activity.connectText.performClick();
        idle();
        controller.pause();
        assertEquals(0, queued().length());
    }

    @Test
    public void backWithUnsavedEditsAsksThenExits() {
        // Started but never connected; changing the level spinner alone counts as an unsaved edit.
        start(531910);
        ((Spinner) activity.findViewById(R.id.spinner_nivel_salida)).setSelection(2);
        idle();

        activity.findViewById(R.id.menu_icon_back).performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.mensaje_closing_save_question), shadowOf(latestAlert()).getMessage().toString());
        // Cancel answers the save question, and the screen then finishes anyway.
        press(CANCEL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhileConnectedWithoutEditsClosesTheLink() {
        connected(531910);
        activity.findViewById(R.id.menu_icon_back).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Leaving while linked drops the link to the unit as well as finishing the screen.
        assertFalse(unit.isLinked());
    }
}

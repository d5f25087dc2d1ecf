package com.elralor.asuite.avant12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.elralor.asuite.QueuedReports;
import com.elralor.asuite.R;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 18 to 20: about box, status report, leaving the screen. */
public class AppJobsTest extends Avant12TestBase {

    @Test
    public void aboutShowsTheUnitReferenceFirmwareAndSerial() {
        start(532204);
        connect();
        menu(R.id.action_menu_about);
        Dialog d = fragmentDialog("DialogAbout");
        // Each field comes from the connected unit: its reference, its firmware versions and the
        // same serial that ConnectTest reads.
        assertEquals("532204", ((TextView) d.findViewById(R.id.about_device_ref)).getText().toString());
        assertEquals("1.4.2 / B B1.3", ((TextView) d.findViewById(R.id.about_device_fw_ver)).getText().toString());
        assertEquals("A1200000012345", ((TextView) d.findViewById(R.id.about_device_sn)).getText().toString());
    }

    private JSONArray queued() throws Exception {
        return QueuedReports.of(suite);
    }

    @Test
    public void statusReportIsQueuedOnDisconnectOnlyAfterAnExchange() throws Exception {
        unit.setFilter(0, 0, 22, 22);
        start(532204);
        connect();
        clickActionBar(R.id.menu_text_connect);
        // Connecting and then disconnecting with no read in between queues nothing.
        assertEquals(0, queued().length());

        connect();
        menu(R.id.action_menu_read);
        // After a read, the same disconnect queues exactly one report.
        clickActionBar(R.id.menu_text_connect);
        JSONArray queued = queued();
        assertEquals(1, queued.length());
        JSONObject report = queued.getJSONObject(0);
        assertEquals(532204, report.getInt("deviceType"));
        assertEquals("A1200000012345", report.getString("deviceId"));
        assertEquals(210, report.getInt("deviceFamily"));
        // The first filter's ch_in is the 22 set on the unit's filter 0 before start, so the
        // report carries the configuration that was read back.
        assertEquals(22, report.getJSONObject("data").getJSONArray("filters").getJSONObject(0).getInt("ch_in"));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        start(532204);
        // Changing a field of the current config is what makes the screen treat it as unsaved.
        current().enabled = 1;
        activity.onBackPressed();
        idle();
        AlertDialog ask = latestAlert();
        assertEquals(app.getString(R.string.mensaje_closing_save_question), shadowOf(ask).getMessage().toString());
        assertFalse(activity.isFinishing());
        // Declining to save still closes the screen. Until the answer is given, the activity stays
        // open.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingWithNothingChangedClosesAtOnce() {
        start(532204);
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * A local helper, because this file does not statically import Shadows.shadowOf.
     */
    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog d) {
        return org.robolectric.Shadows.shadowOf(d);
    }
}

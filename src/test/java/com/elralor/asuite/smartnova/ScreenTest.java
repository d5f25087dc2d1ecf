/*
 * Checks the About dialog, the report queued when the screen is left, the question asked before
 * losing unsaved edits, and that rotation keeps the link. Reports are read from the ASuiteService
 * instance the base class bound. The About fields are read through the fragment tagged
 * DialogAbout.
 */
package com.elralor.asuite.smartnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.QueuedReports;
import com.elralor.asuite.R;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 12 to 15: About, telemetry report, leaving with unsaved changes, rotation. */
public class ScreenTest extends SmartnovaTestBase {

    /**
     * The fragment is found by its tag and the text is read from its dialog. This assumes About
     * was already opened through the menu.
     */
    private String about(int id) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogAbout");
        return ((TextView) f.getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsDeviceAndModuleData() {
        connected(true);
        menu(R.id.action_menu_about);
        assertEquals("144711", about(R.id.about_device_ref));
        assertEquals("2.5.1", about(R.id.about_device_fw_ver));
        assertEquals("SN000000012345", about(R.id.about_device_sn));
        assertEquals("144710", about(R.id.about_fte_ref));
        // The module firmware line joins its version, a letter and the amplifier's advertised
        // name.
        assertEquals("1.2 / B " + amp.name, about(R.id.about_fte_fw_ver));
        assertEquals("1.0", about(R.id.about_app_ver));
    }

    @Test
    public void aboutWhileDisconnectedShowsTheSelectedReference() {
        start();
        menu(R.id.action_menu_about);
        // Without a link, the reference still shows 144711 and the firmware shows the placeholder.
        assertEquals("144711", about(R.id.about_device_ref));
        assertEquals("--", about(R.id.about_device_fw_ver));
    }

    private JSONArray queued() throws Exception {
        return QueuedReports.of(suite);
    }

    @Test
    public void leavingQueuesOneReportOfTheReadConfiguration() throws Exception {
        amp.setFilter(0, 1, 33, 33);
        connected(true);
        // Going back with nothing unsaved finishes the screen and queues exactly one report of
        // what was read.
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
        JSONArray queue = queued();
        assertEquals(1, queue.length());
        JSONObject report = queue.getJSONObject(0);
        assertEquals("144711", report.getString("deviceType"));
        assertEquals("SN000000012345", report.getString("deviceId"));
        assertEquals("2.5.1", report.getString("deviceVersion"));
        assertEquals(400, report.getInt("deviceFamily"));
        JSONObject filter = report.getJSONObject("data").getJSONArray("filters").getJSONObject(0);
        assertEquals(1, filter.getInt("input"));
        assertEquals(33, filter.getInt("ch_in"));
        assertTrue(report.getJSONObject("data").has("monitoring"));
    }

    @Test
    public void nothingIsReportedWithoutPower() throws Exception {
        connected(false);
        // Only pauses the screen. With power off, the queue stays empty.
        controller.pause();
        assertEquals(0, queued().length());
    }

    @Test
    public void leavingWithUnsavedChangesAsks() {
        connected(true);
        // An unsaved level makes leaving ask. The negative button keeps the screen, while the back
        // icon with the positive button finishes it and unlinks amp.
        activity.getConfig().outLevel = 69;
        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.menu_icon_back).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(amp.isLinked());
    }

    @Test
    public void rotationKeepsTheLinkAndTheLocalEdits() {
        connected(true);
        activity.getConfig().outLevel = 67;
        // A copy of the current configuration with landscape orientation. The change recreates the
        // activity, so the field is taken again from controller.
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        idle();
        activity = controller.get();
        assertTrue(activity.device.isConnected());
        assertTrue(amp.isLinked());
        assertEquals(67, activity.getConfig().outLevel);
        assertEquals(activity.getString(R.string.power_amp_on), text(R.id.menu_text_power_amp));
    }
}

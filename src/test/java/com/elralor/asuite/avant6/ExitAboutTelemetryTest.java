/*
 * Tests what happens around leaving the screen. On pause, a 532603 queues a telemetry report and a
 * 532601 queues none. The about dialog shows the firmware, the reference and a hardware version.
 * Back asks before exiting when there are edits the unit lacks or edits not yet saved. With
 * location turned off, the app asks once to open the location settings.
 */
package com.elralor.asuite.avant6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.elralor.asuite.QueuedReports;
import com.elralor.asuite.R;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 16 to 19: telemetry queue, about, exit prompts, location settings prompt. */
public class ExitAboutTelemetryTest extends Avant6TestBase {

	@Test
	public void pauseQueuesTheReportOfA532603() throws Exception {
		plug(532603).setSerial("20240612000077");
		start();
		controller.pause();
		String json = QueuedReports.of(service.get()).toString();
		// The queued JSON must carry the serial as deviceId, the reference as deviceType and the
		// firmware as deviceVersion; the first assert prints the JSON if it fails.
		assertTrue(json, json.contains("\"deviceId\":\"20240612000077\""));
		assertTrue(json.contains("\"deviceType\":\"532603\""));
		assertTrue(json.contains("\"deviceVersion\":\"2.5.1\""));
	}

	@Test
	public void a532601SendsNoReport() throws Exception {
		plug(532601);
		start();
		controller.pause();
		// No deviceId anywhere in the queue means no report was queued for this reference.
		assertFalse(QueuedReports.of(service.get()).toString().contains("deviceId"));
	}

	@Test
	public void aboutShowsFirmwareAndReference() {
		plug(532601);
		start();
		menu(R.id.action_menu_about);
		AlertDialog about = dialogOf("DialogAbout");
		assertEquals("2.5.1", ((TextView) about.findViewById(R.id.about_fw_ver)).getText().toString());
		assertEquals("532601", ((TextView) about.findViewById(R.id.about_ref)).getText().toString());
		// The hardware version is checked only for its form: two or three dot-separated numbers,
		// such as 1.2 or 1.2.3.
		assertTrue(((TextView) about.findViewById(R.id.about_hw_ver)).getText().toString().matches("\\d+\\.\\d+(\\.\\d+)?"));
	}

	@Test
	public void backWithEditsTheUnitLacksAsksBeforeExiting() throws Exception {
		plug(532601).setSerial("20240612000042");
		start();
		// Mode 1 is an edit the unit lacks, which is what makes back ask.
		activity.getConfig().mode = 1;
		activity.onBackPressed();
		AlertDialog ask = latestAlert();
		assertFalse(activity.isFinishing());
		// Confirming finishes the activity, releases the unit and records its serial in the
		// history file.
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertFalse(activity.device.isConnected());
		assertTrue(new String(Files.readAllBytes(appFile("avant6_history.xml").toPath()), "UTF-8")
				.contains("20240612000042"));
	}

	@Test
	public void backOfflineWithUnsavedEditsOffersToSave() {
		start(532601);
		// With no edits and no unit, back exits at once.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		start(532601);
		activity.getConfig().mode = 1;
		activity.onBackPressed();
		// The positive answer opens the save dialog instead of exiting. On the next back, the
		// negative answer exits without saving.
		press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());
		assertTrue(dialog("DialogSave") != null);

		activity.onBackPressed();
		press(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void locationOffAsksOnceToOpenTheSettings() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are off, which is what brings up the prompt at start.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		plug(532601);
		start();
		AlertDialog ask = latestAlert();
		assertEquals(activity.getString(R.string.dlg_location_enable_title), shadowOf(ask).getTitle().toString());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// The alert record is cleared so that the pause and resume can show whether the prompt
		// returns; it must not.
		ShadowAlertDialog.reset();
		controller.pause().resume();
		idle();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}

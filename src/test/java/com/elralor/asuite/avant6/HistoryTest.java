/*
 * Tests the install history file avant6_history.xml. On pause or unplug, the connected unit is
 * recorded under its serial with its reference, last known location and configuration, and a
 * reconnect updates that same entry. The history dialog can open a map at the location, load the
 * stored configuration, or delete the entry. The last test checks that a damaged entry in an
 * existing file does not lose the entries after it when the file is saved.
 */
package com.elralor.asuite.avant6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.elralor.asuite.R;

import java.nio.file.Files;

import org.junit.Test;

/** Jobs 12 and 13: the install history recorded automatically, and its dialog. */
public class HistoryTest extends Avant6TestBase {

	/**
	 * Sets a GPS last known location with 5 m accuracy; the history records it as zone "lat,lon".
	 */
	private void fixAt(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private String history() throws Exception {
		return new String(Files.readAllBytes(appFile("avant6_history.xml").toPath()), "UTF-8");
	}

	/**
	 * Counts literal occurrences of part. Splitting with limit -1 keeps trailing empty strings, so
	 * n occurrences give n+1 pieces. For example, "a<b<" split on "<" gives "a", "b" and "", a
	 * count of 2. Pattern.quote makes part match literally.
	 */
	private int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void pauseRecordsTheUnitWithItsLocationAndAReconnectUpdatesTheSameEntry() throws Exception {
		fixAt(40.4168, -3.7038);
		// Slot value 22 is checked later, when the configuration is loaded from the history.
		plug(532601).setSerial("20240612000042").setSlot(0, 0, 22);
		start();
		controller.pause();
		String xml = history();
		assertTrue(xml.contains("name=\"20240612000042\""));
		assertTrue(xml.contains("ref=\"532601\""));
		assertTrue(xml.contains("zone=\"40.4168,-3.7038\""));

		// Resume reconnects the same serial, and the next pause must update its entry, leaving one
		// <Avant6 element.
		controller.resume();
		idle();
		controller.pause();
		assertEquals(1, count(history(), "<Avant6 "));
	}

	@Test
	public void unplugRecordsAndReleasesTheUnit() throws Exception {
		plug(532601).setSerial("20240612000042");
		start();
		// After the unplug is delivered, the unit is released and recorded, and the reference
		// field is enabled again.
		unit.unplug(app);
		idle();
		assertFalse(activity.device.isConnected());
		assertEquals(activity.getString(R.string.mensaje_avant_not_connected), toast());
		assertTrue(history().contains("name=\"20240612000042\""));
		assertTrue(activity.referencesText.isEnabled());
	}

	@Test
	public void historyDialogShowsTheLocationLoadsTheConfigurationAndDeletes() throws Exception {
		fixAt(40.4168, -3.7038);
		plug(532601).setSerial("20240612000042").setSlot(0, 0, 22);
		start();
		controller.pause();
		// The unit is unplugged before resume, so the history dialog is used with no unit
		// connected.
		unit.unplug(app);
		controller.resume();
		idle();
		// The reset means loading from the history must bring back channel 22.
		activity.getConfig().reset(532601);

		menu(R.id.action_menu_history);
		AlertDialog hist = dialogOf("DialogHistory");
		ListView list = hist.findViewById(R.id.listView_history);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		AlertDialog options = latestAlert();
		// Option 0 of the row's menu starts a map intent whose geo URI gives the coordinates with
		// six decimals, so 40.4168 becomes 40.416800.
		options.getListView().performItemClick(null, 0, 0);
		idle();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertTrue(map.getDataString(), map.getDataString().startsWith("geo:40.416800,-3.703800?q=40.416800,-3.703800("));

		list.performItemClick(row, 0, 0);
		// Option 1 loads the stored configuration into the activity.
		latestAlert().getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals(22, ((Version) activity.getConfig().groups[0].get(0)).major);

		menu(R.id.action_menu_history);
		hist = dialogOf("DialogHistory");
		list = hist.findViewById(R.id.listView_history);
		// The row's delete control marks the entry for removal, and OK saves the file with no
		// entry left.
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete_layout).performClick();
		press(hist, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, count(history(), "<Avant6 "));
	}

	@Test
	public void aDamagedEntryDoesNotCostTheEntriesAfterItWhenTheHistoryIsSaved() throws Exception {
		appFile("avant6_history.xml").getParentFile().mkdirs();
		// The first entry's filter id is "x", which is not a number; the second entry is well
		// formed.
		Files.write(appFile("avant6_history.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
				+ "<Configurations>"
				+ "<Avant6 ref=\"532601\" zone=\"0.0,0.0\" name=\"20230101000001\" date=\"01/01/2023 10:00:00\" description=\"a\">"
				+ "<dc>-86</dc><filter id=\"x\" ch_in=\"0\" ch_out=\"0\"> </filter><fm_on>0</fm_on></Avant6>"
				+ "<Avant6 ref=\"532601\" zone=\"0.0,0.0\" name=\"20230101000002\" date=\"01/01/2023 11:00:00\" description=\"b\">"
				+ "<dc>-86</dc><filter id=\"0\" ch_in=\"0\" ch_out=\"0\"> </filter><fm_on>0</fm_on></Avant6>"
				+ "</Configurations>").getBytes("UTF-8"));
		plug(532601).setSerial("20240612000042");
		start();
		controller.pause();
		String xml = history();
		// After saving, both the new unit and the second old entry must be in the file.
		assertTrue(xml.contains("name=\"20240612000042\""));
		assertTrue(xml.contains("name=\"20230101000002\""));
	}
}

/*
 * Robolectric tests of connecting to a stub USB unit when the activity starts. Each test plugs in
 * a unit with a reference number, starts the activity, and checks the result in the device state,
 * the toast, the header text and any alert. References 532601 and 532603 connect. Reference 532699
 * is refused with an alert, and a unit that gives no reply produces the connection-error toast.
 */
package com.elralor.asuite.avant6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elralor.asuite.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class ConnectTest extends Avant6TestBase {

	@Test
	public void connectsOnResumeAndIdentifiesTheUnit() {
		// The serial set on the stub is checked below to reach activity.device.serial unchanged.
		plug(532603).setSerial("20240612000042");
		start();
		assertTrue(activity.device.isConnected());
		assertEquals(532603, activity.device.reference);
		assertEquals("20240612000042", activity.device.serial);
		// The exact status byte is pinned, so any change in how the unit's reply is read shows up
		// here.
		assertEquals(2, activity.device.statusByte1);
		assertEquals("AVANT 6   " + activity.getString(R.string.mensaje_connected), ShadowToast.getTextOfLatestToast());
		// While connected, the reference field is disabled; HistoryTest checks that it is enabled
		// again after unplugging.
		assertFalse(activity.referencesText.isEnabled());
		assertTrue(activity.referencesText.getText().toString().contains("REF.532603"));
		// The stub must not count any frame sent during the connection as bad.
		assertEquals(0, unit.getBadFrames());

		// Pausing releases the unit, so the connection lasts from resume to pause.
		controller.pause();
		assertFalse(activity.device.isConnected());
	}

	/**
	 * At a 411dp-wide phone size with native graphics, the laid-out header must keep "REF.532601"
	 * on one line: its first and last characters must fall on the same layout line.
	 */
	@Test
	@Config(qualifiers = "w411dp-h891dp-xxhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void onAPhoneTheHeaderShowsTheReferenceUnbroken() {
		plug(532601);
		start();
		String title = activity.referencesText.getText().toString();
		int at = title.indexOf("REF.532601");
		android.text.Layout shown = activity.referencesText.getLayout();
		assertEquals(shown.getLineForOffset(at), shown.getLineForOffset(at + "REF.532601".length() - 1));
	}

	@Test
	public void theUnitsOutputLevelIsShownAndWrittenBackUnchanged() {
		plug(532601).setOutputLevel(100);
		start();
		android.widget.Spinner level = page().findViewById(R.id.spinner_nivel_salida);
		// The spinner holds byte values, so the expected item is the byte 100, not the int.
		assertEquals((byte) 100, level.getSelectedItem());
		// The FM level text follows the output level; with 100 it reads 90.
		assertEquals("90", ((android.widget.TextView) page().findViewById(R.id.nivel_fm)).getText().toString());
		// Writing back with no edits must leave the unit's level at 100, so reading and writing do
		// not shift the value.
		menu(R.id.action_write_config);
		waitFor(() -> activity.getString(R.string.mensaje_conf_send).equals(toast()));
		assertEquals(100, unit.getOutputLevel());
	}

	@Test
	public void anUnknownReferenceIsRefusedWithAnAlert() {
		// 532699 is not a reference this screen accepts, so connecting stops at an alert titled as
		// an invalid reference.
		plug(532699);
		start();
		assertFalse(activity.device.isConnected());
		android.app.AlertDialog alert = latestAlert();
		assertEquals(activity.getString(R.string.mensaje_invalid_ref_title),
				org.robolectric.Shadows.shadowOf(alert).getTitle().toString());
	}

	@Test
	public void aSilentUnitGivesTheConnectionError() {
		// The stub is set to give no reply to the next request, and the connection attempt is that
		// request.
		plug(532601).failNextReply(com.elralor.asuite.stubs.Avant6UsbUnit.Fault.NO_REPLY);
		start();
		assertFalse(activity.device.isConnected());
		assertEquals(activity.getString(R.string.mensaje_avant_connected_error), toast());
	}
}

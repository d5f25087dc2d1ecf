/*
 * Tests reading the connected unit's configuration into the activity, writing an edited one back,
 * and running an adjustment. Each refusal these rest on is also tested: no unit, a PIN-locked
 * unit, a reference mismatch, and a damaged reply. Most tests plug a stub unit, start the activity
 * and use the menu, then check the stub's stored state or how many requests of a given code it
 * received.
 */
package com.elralor.asuite.avant6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.elralor.asuite.R;
import com.elralor.asuite.stubs.Avant6UsbUnit;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 4, 5 and 6: read, write and adjust, with the refusals they rest on. */
public class DeviceConfigTest extends Avant6TestBase {

	@Test
	public void readTakesTheUnitsConfiguration() {
		plug(532601);
		start();
		// The slots are set after connecting, so only the read can bring them in: 21 and 35 must
		// appear as the major of the first entry of groups 0 and 1.
		unit.setSlot(0, 0, 21).setSlot(1, 1, 35);
		menu(R.id.action_menu_read);
		assertEquals(activity.getString(R.string.mensaje_conf_read), toast());
		assertEquals(21, ((Version) activity.getConfig().groups[0].get(0)).major);
		assertEquals(35, ((Version) activity.getConfig().groups[1].get(0)).major);
	}

	@Test
	public void writeSendsTheEditedConfigurationAndReadsItBack() {
		plug(532601);
		start();
		AvantConfig config = activity.getConfig();
		// There are three edits: bit field 0 set to 1, channel 40 added to group 1, and a limit of
		// 95. After the write, each one is checked on the stub.
		config.setBitField(0, 1);
		config.groups[1].add(new Version((byte) 40, (byte) 40, (byte) 0));
		config.limit = 95;
		menu(R.id.action_write_config);
		waitFor(() -> activity.getString(R.string.mensaje_conf_send).equals(toast()));
		// The stub's header after the write is pinned to 0xA9 for this edited configuration.
		assertEquals(0xA9, unit.getHeader());
		assertEquals(Arrays.asList(40), unit.getChannels(1));
		assertEquals(95, unit.getOutputLevel());
		// The write reads back afterwards, so the device's config must then equal the edited one.
		assertTrue(config.equals(activity.device.config));
	}

	@Test
	public void adjustShowsProgressUntilTheUnitIsDone() {
		plug(532601);
		start();
		menu(R.id.action_adjust);
		// Exactly one 0x1182 request is sent as soon as the menu item runs, before any waiting.
		assertEquals(1, unit.count(0x1182));
		// waitFor holds until the stub has received a 0x1282 request and a progress dialog is
		// showing.
		waitFor(() -> unit.count(0x1282) >= 1 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		assertEquals(activity.getString(R.string.mensaje_adjusting),
				org.robolectric.Shadows.shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getTitle());
		// The dialog must close, and by then the stub must have stopped adjusting.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(unit.isAdjusting());
	}

	@Test
	public void adjustOfAnEditedConfigurationAsksThenWritesAndAdjusts() {
		plug(532601);
		start();
		// Setting mode to 1 makes the configuration differ from the unit, so adjusting first asks
		// whether to write.
		activity.getConfig().mode = 1;
		menu(R.id.action_menu_adjust);
		AlertDialog ask = latestAlert();
		// Nothing is sent until the question is answered.
		assertEquals(0, unit.count(0x1182));
		press(ask, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> unit.count(0x1182) == 1);
		// The write that precedes the adjustment carries mode 1 to the stub.
		assertEquals(1, unit.getMode());
	}

	@Test
	public void readWriteAdjustNeedTheUnit() {
		// The activity is started with a reference but no plugged unit, so read, write and adjust
		// each give the not-connected toast.
		start(532601);
		menu(R.id.action_menu_read);
		assertEquals(activity.getString(R.string.mensaje_not_connected), toast());
		menu(R.id.action_menu_write);
		assertEquals(activity.getString(R.string.mensaje_not_connected), toast());
		menu(R.id.action_adjust);
		assertEquals(activity.getString(R.string.mensaje_not_connected), toast());
	}

	@Test
	public void aLockedUnitRefusesWriteAndAdjust() {
		// With a PIN set, write and adjust must both stop before sending: the 0x0380 count stays
		// at zero and the mode stays 0.
		plug(532601).setPin(1234);
		start();
		activity.getConfig().mode = 1;
		menu(R.id.action_write_config);
		assertEquals(activity.getString(R.string.mensaje_password_locked), toast());
		menu(R.id.action_adjust);
		assertEquals(activity.getString(R.string.mensaje_password_locked), toast());
		assertEquals(0, unit.count(0x0380));
		assertEquals(0, unit.getMode());
	}

	@Test
	public void writeIsRefusedForAnotherReference() {
		plug(532601);
		start();
		// The activity's reference is changed to 532603 while the unit is 532601. The toast must
		// start with the send error, and no 0x0380 request goes out.
		activity.reference = 532603;
		menu(R.id.action_write_config);
		assertTrue(toast().startsWith(activity.getString(R.string.mensaje_conf_send_error)));
		assertEquals(0, unit.count(0x0380));
	}

	@Test
	public void aReplyWithABadCrcOrAnUnknownEchoIsAReadError() {
		plug(532601);
		start();
		unit.setSlot(0, 0, 21);
		quiet();
		// A fault applies to the next reply only, so another fault is set before the second read.
		unit.failNextReply(Avant6UsbUnit.Fault.BAD_CRC);
		menu(R.id.action_menu_read);
		assertEquals(activity.getString(R.string.mensaje_conf_read_error), toast());
		unit.failNextReply(Avant6UsbUnit.Fault.UNKNOWN_ECHO);
		menu(R.id.action_menu_read);
		assertEquals(activity.getString(R.string.mensaje_conf_read_error), toast());
		// Neither failed read may bring in the slot value 21, so group 0 stays empty.
		assertTrue(activity.getConfig().groups[0].isEmpty());
	}
}

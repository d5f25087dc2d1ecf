/*
 * Tests the lock dialog and the temperature dialog. The lock dialog locks an unlocked unit with a
 * PIN and unlocks it when the same PIN is entered again, and it refuses PINs that are out of range
 * or wrong. The temperature dialog shows the unit's current and maximum temperature and resets the
 * maximum, unless the unit is locked.
 */
package com.elralor.asuite.avant6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.elralor.asuite.R;

import org.junit.Test;

/** Jobs 8 and 9: PIN lock / unlock, temperature dialog and reset of the maximum. */
public class LockTemperatureTest extends Avant6TestBase {

	/**
	 * Opens the lock dialog, types the PIN and confirms; the same steps lock or unlock, depending
	 * on the unit's state.
	 */
	private void enterPin(String pin) {
		menu(R.id.action_menu_lock);
		AlertDialog d = dialogOf("DialogLock");
		((EditText) d.findViewById(R.id.password)).setText(pin);
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void lockThenUnlockWithThePin() {
		plug(532601);
		start();
		enterPin("1234");
		assertEquals(activity.getString(R.string.mensaje_password_ok), toast());
		assertTrue(unit.isLocked());
		assertEquals(1234, unit.getPin());
		// After locking, the activity's device reports status flag 4.
		assertTrue(activity.device.isStatusFlag4());

		enterPin("1234");
		assertEquals(activity.getString(R.string.mensaje_password_ok), toast());
		assertFalse(unit.isLocked());
	}

	@Test
	public void pinsOutside1To9999AndWrongPinsAreRefused() {
		plug(532601);
		start();
		// Empty, 0 and 10000 are each refused, and none of them sends a 0x1882 request to the
		// unit.
		for (String bad : new String[] { "", "0", "10000" }) {
			enterPin(bad);
			assertEquals(activity.getString(R.string.mensaje_password_error), toast());
		}
		assertEquals(0, unit.count(0x1882));

		// With the unit locked on 4321, the wrong PIN 1111 is refused and the unit stays locked.
		unit.setPin(4321);
		enterPin("1111");
		assertEquals(activity.getString(R.string.mensaje_password_error), toast());
		assertTrue(unit.isLocked());
	}

	@Test
	public void lockNeedsTheUnit() {
		start(532601);
		menu(R.id.action_lock);
		assertEquals(activity.getString(R.string.mensaje_not_connected), toast());
	}

	@Test
	public void temperatureDialogShowsTheUnitAndResetsTheMaximum() {
		// The stub reports 38 as the current temperature and 61 as the maximum; both are shown
		// with a " °C" suffix.
		plug(532601).setTemperature(38, 61);
		start();
		menu(R.id.action_menu_temp);
		AlertDialog d = dialogOf("DialogTemp");
		assertEquals("38 °C", ((TextView) d.findViewById(R.id.temperature_act)).getText().toString());
		assertEquals("61 °C", ((TextView) d.findViewById(R.id.temperature_max)).getText().toString());
		d.findViewById(R.id.btn_temp_reset).performClick();
		// The reset brings the maximum down to the current 38.
		assertEquals(38, unit.getMaxTemperature());
	}

	@Test
	public void temperatureResetIsRefusedWhileLocked() {
		plug(532601).setTemperature(38, 61).setPin(7);
		start();
		menu(R.id.action_menu_temp);
		dialogOf("DialogTemp").findViewById(R.id.btn_temp_reset).performClick();
		assertEquals(activity.getString(R.string.mensaje_password_locked), toast());
		// While the unit is locked, the maximum stays 61.
		assertEquals(61, unit.getMaxTemperature());
	}
}

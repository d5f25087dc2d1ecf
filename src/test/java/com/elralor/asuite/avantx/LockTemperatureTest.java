/*
 * Tests the lock and temperature menus against the unit. enterPassword opens the lock dialog again
 * on each call, types the text and confirms it, so one call locks and a repeated call with the
 * same password unlocks.
 */
package com.elralor.asuite.avantx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 16 and 17: lock / unlock with a password; temperature and reset of the maximum. */
public class LockTemperatureTest extends AvantxTestBase {

    private void enterPassword(String text) {
        menu(R.id.action_menu_lock);
        AlertDialog d = (AlertDialog) ((DialogFragment) fragment("DialogLock")).getDialog();
        ((EditText) d.findViewById(R.id.password)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aPasswordLocksTheUnitAndTheSameOneUnlocksIt() {
        start(532131, true);
        enterPassword("1234");
        assertEquals(str(R.string.mensaje_password_ok), toast());
        // A successful lock is seen in three places: the unit is locked, the unit holds 1234 as a
        // number, and the activity's connection reports locked, which also makes the write menu
        // refuse with a toast.
        assertTrue(unit.locked());
        assertEquals(1234, unit.password);
        assertTrue(activity.connection.isLocked());
        menu(R.id.action_menu_write);
        assertEquals(str(R.string.mensaje_password_locked), toast());

        // A wrong password only shows the error toast and keeps the unit locked.
        enterPassword("4321");
        assertEquals(str(R.string.mensaje_password_error), toast());
        assertTrue(unit.locked());
        enterPassword("1234");
        assertFalse(unit.locked());
        assertFalse(activity.connection.isLocked());
    }

    @Test
    public void passwordsOutside1To9999AreRefusedBeforeTheUnit() {
        start(532131, true);
        // Covers 0 and 10000 just outside 1..9999, plus an empty text and a non-numeric text. Each
        // must be refused, and the unit stays unlocked.
        for (String bad : new String[]{"0", "10000", "", "12a"}) {
            enterPassword(bad);
            assertEquals(str(R.string.mensaje_password_error), toast());
        }
        assertFalse(unit.locked());
    }

    @Test
    public void theTemperatureDialogShowsTheUnitAndResetsTheMaximum() {
        start(532131, true);
        menu(R.id.action_menu_temp);
        AlertDialog d = (AlertDialog) ((DialogFragment) fragment("DialogTemp")).getDialog();
        // The dialog shows the unit's current reading, 41, and its stored maximum, 55, each
        // followed by " °C".
        assertEquals("41 °C", ((TextView) d.findViewById(R.id.temperature_act)).getText().toString());
        assertEquals("55 °C", ((TextView) d.findViewById(R.id.temperature_max)).getText().toString());
        d.findViewById(R.id.btn_temp_reset).performClick();
        idle();
        // Reset sets the unit's maximum to the current 41. The dialog's label updates later, so
        // the test waits up to 4000 ms for it.
        assertEquals(41, unit.maxTemperature);
        TextView max = d.findViewById(R.id.temperature_max);
        waitFor(() -> max.getText().toString().equals("41 °C"), 4000);
        assertEquals("41 °C", max.getText().toString());
    }

    @Test
    public void theTemperatureNeedsAUnit() {
        start(532131, false);
        menu(R.id.action_menu_temp);
        // Without a unit, the menu shows only the not-connected toast and adds no DialogTemp
        // fragment.
        assertEquals(str(R.string.mensaje_not_connected), toast());
        assertNull(fragment("DialogTemp"));
    }
}

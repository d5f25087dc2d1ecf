/*
 * Tests reading the configuration from the AvantxUsbUnit and writing it back through the action
 * menu. Each test checks the toast and then either the activity's ConfigData or the unit's stored
 * bytes and write counters. Failure cases are set up on the unit or the activity before the menu
 * item: a reference mismatch, the lock flag, a corrupted or wrong-command reply, and a refused
 * command.
 */
package com.elralor.asuite.avantx;

import android.content.DialogInterface;
import android.widget.Spinner;

import com.elralor.asuite.R;

import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 3 and 4: read the configuration from the unit, write it back. */
public class ConfigTransferTest extends AvantxTestBase {

    @Test
    public void readCopiesTheUnitConfiguration() {
        start(532131, true);
        // The read packs the 1 and the 40 into one byte: 1 << 6 | 40 = 64 + 40 = 104.
        unit.setSlot(0, 1, 40, 40);
        // Byte 66 of the unit's config is expected back as the version field.
        unit.config[66] = 0x60;
        menu(R.id.action_menu_read);
        assertEquals(str(R.string.mensaje_conf_read), toast());
        ConfigData c = activity.getConfig();
        assertEquals((byte) (1 << 6 | 40), c.slots[0].code);
        assertEquals(0x60, c.version);
        assertEquals(1, c.slotLists[1].size());
    }

    @Test
    public void writeSendsTheEditedConfiguration() {
        start(532131, true);
        // page() gives the fragment now shown by the pager; its output-level spinner is what
        // changes the config's version byte.
        Spinner level = page().getView().findViewById(R.id.spinner_nivel_salida);
        level.setSelection(3);
        idle();
        byte wanted = activity.getConfig().version;
        // & 0xFF turns the signed byte into 0..255; the assert ensures the write has a visible
        // effect on the unit.
        assertNotEquals(unit.outputLevel(), wanted & 0xFF);
        menu(R.id.action_menu_write);
        // The write finishes in the background, so both the write count and the toast are polled.
        waitFor(() -> unit.configWrites == 1 && toast().equals(str(R.string.mensaje_conf_send)), 5000);
        assertEquals(str(R.string.mensaje_conf_send), toast());
        assertEquals(wanted & 0xFF, unit.outputLevel());
    }

    @Test
    public void writeSendsTheSettingsBackWhereTheFirmwareHasThem() {
        // The settings are filled before start so the activity reads them on connect; they are
        // then zeroed on the unit (Arrays.fill stops before 162), so only a write can restore
        // them.
        plug(532133);
        unit.settings[150] = 7;          // input 1 LTE level off / on
        unit.settings[151] = 9;
        unit.settings[159] = 0x05;       // LTE on inputs 1 and 3
        start(532133);
        java.util.Arrays.fill(unit.settings, 150, 162, (byte) 0);
        // An edit gives the write something to send besides the settings.
        activity.getConfig().setBitField(0, 1);
        menu(R.id.action_menu_write);
        waitFor(() -> unit.settingsWrites == 1, 5000);
        assertEquals(1, unit.configWrites);
        assertEquals(7, unit.settings[150]);
        assertEquals(9, unit.settings[151]);
        assertEquals(0x05, unit.settings[159]);
    }

    @Test
    public void writeIsRefusedOnAReferenceMismatchOrALock() {
        start(532131, true);
        // A reference that differs from the unit's must refuse the write; startsWith allows more
        // text after the error message.
        activity.reference = 532111;
        menu(R.id.action_menu_write);
        assertTrue(toast().startsWith(str(R.string.mensaje_conf_send_error)));
        activity.reference = 532131;
        // Sets bit 0x20 in the unit's flags, which the activity is expected to report as a
        // password lock.
        unit.flags |= 0x20;
        pause(1200);                                   // status poll picks up the lock
        menu(R.id.action_menu_write);
        assertEquals(str(R.string.mensaje_password_locked), toast());
        // Neither refused attempt may have written the config.
        assertEquals(0, unit.configWrites);
    }

    @Test
    public void aCorruptOrUnknownReplyFailsTheRead() {
        start(532131, true);
        // The reply to 0x0280 is corrupted, then answered as 0x0999; both reads must fail, and the
        // third read shows normal replies again.
        unit.corruptReplyTo = 0x0280;
        menu(R.id.action_menu_read);
        assertEquals(str(R.string.mensaje_conf_read_error), toast());
        unit.misanswer = 0x0280;
        unit.misanswerWith = 0x0999;
        menu(R.id.action_menu_read);
        assertEquals(str(R.string.mensaje_conf_read_error), toast());
        menu(R.id.action_menu_read);
        assertEquals(str(R.string.mensaje_conf_read), toast());
    }

    @Test
    public void aWriteTheUnitAnswersWithAnErrorFrameIsReported() {
        start(532131, true);
        // The unit answers 0x0380 with an error frame; dcMode(0) stays 2 rather than the edited 1,
        // so the write did not apply.
        unit.refused.add(0x0380);
        activity.getConfig().setBitField(0, 1);
        menu(R.id.action_menu_write);
        waitFor(() -> str(R.string.mensaje_conf_send_error).equals(toast()), 5000);
        assertEquals(str(R.string.mensaje_conf_send_error), toast());
        assertEquals(2, unit.dcMode(0));
    }
}

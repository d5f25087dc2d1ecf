/*
 * Checks the reference picker, the settings dialog and the about dialog of the smartkom screen.
 * The reference comes either from the start intent or, when start(0) passes none, from
 * DialogReferences. Settings switch the level units and write the BLE timeout to the unit, and
 * about shows values read from the connected unit.
 */
package com.elralor.asuite.smartkom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.elralor.asuite.R;

import org.junit.Test;

public class SettingsAboutTest extends SmartkomTestBase {

    @Test
    public void referenceIsPickedWhenTheStartDoesNotFixIt() {
        start(0);
        // With no reference in the start intent the picker opens by itself, and its OK button
        // stays disabled until a reference is chosen.
        AlertDialog refs = fragmentDialog("DialogReferences");
        assertFalse(refs.getButton(OK).isEnabled());
        refs.findViewById(R.id.dialog_references_ref_1).performClick();
        press(refs, OK);

        // The picked reference is kept on the activity and under last_smartkom_ref in the ASuite
        // preferences, and it is shown in the title text.
        assertEquals(531982, activity.currentRef);
        assertEquals(531982, app.getSharedPreferences("ASuite", 0).getInt("last_smartkom_ref", 0));
        assertEquals("SMARTKOM - REF.531982", text(activity.referencesText));
    }

    @Test
    public void referenceFixedByTheStartOpensNoPicker() {
        start(531920);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DialogReferences"));
        // When the start intent fixed the reference, even a tap on the references text opens no
        // picker.
        activity.referencesText.performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DialogReferences"));
        assertEquals(531920, activity.currentRef);
    }

    @Test
    public void settingsChangeUnitsAndWriteTheBleTimeout() {
        connected(531910);
        // device.getSignalQuality() starts at 120, and the timeout spinner selects item 2 for it,
        // so its items count hours.
        assertEquals(120, activity.device.getSignalQuality());

        menu(R.id.action_menu_settings);
        AlertDialog settings = fragmentDialog("dialogSettings");
        assertTrue(((RadioButton) settings.findViewById(R.id.dlg_settings_rdb_dbuv)).isChecked());
        assertEquals(2, ((Spinner) settings.findViewById(R.id.dlg_settings_ble_spinner_timeout)).getSelectedItem());
        ((RadioButton) settings.findViewById(R.id.dlg_settings_rdb_dbmv)).performClick();
        ((Spinner) settings.findViewById(R.id.dlg_settings_ble_spinner_timeout)).setSelection(6);
        press(settings, OK);

        // Spinner position 6 is written to the unit as 720 minutes, and the device's value
        // follows.
        assertEquals(720, unit.timeoutMinutes);
        assertEquals(720, activity.device.getSignalQuality());
        // Choosing dBmV sets units to 1 both in memory and in the preferences, and the
        // output-level spinner moves to its item 0x19.
        assertEquals(1, activity.units);
        assertEquals(1, app.getSharedPreferences("ASuite", 0).getInt("ASuite_units", 0));
        assertEquals((byte) 0x19, ((Spinner) activity.findViewById(R.id.spinner_nivel_salida)).getSelectedItem());
    }

    @Test
    public void aTimeoutUnderAnHourShowsAndKeepsOneHour() {
        // A timeout under an hour shows as item 1 and, once OK is pressed with no change, is
        // written back as 60 minutes.
        unit.timeoutMinutes = 30;
        connected(531910);
        menu(R.id.action_menu_settings);
        AlertDialog settings = fragmentDialog("dialogSettings");
        assertEquals(1, ((Spinner) settings.findViewById(R.id.dlg_settings_ble_spinner_timeout)).getSelectedItem());
        press(settings, OK);
        assertEquals(60, unit.timeoutMinutes);
    }

    @Test
    public void settingsAlwaysOnWritesZero() {
        connected(531910);
        menu(R.id.action_menu_settings);
        AlertDialog settings = fragmentDialog("dialogSettings");
        ((RadioButton) settings.findViewById(R.id.dlg_settings_ble_allways_on_yes)).performClick();
        press(settings, OK);
        assertEquals(0, unit.timeoutMinutes);
    }

    @Test
    public void aboutShowsTheUnitItsAmplifierAndSerial() {
        connected(531910);
        menu(R.id.action_menu_about);
        AlertDialog about = fragmentDialog("DialogAbout");

        assertEquals("531910", text((TextView) about.findViewById(R.id.about_device_ref)));
        assertEquals("1.1.25", text((TextView) about.findViewById(R.id.about_device_fw_ver)));
        assertEquals(unit.serial, text((TextView) about.findViewById(R.id.about_device_sn)));
        assertEquals("531001", text((TextView) about.findViewById(R.id.about_fte_ref)));
        // The second firmware line puts unit.name after "4.2 / B ".
        assertEquals("4.2 / B " + unit.name, text((TextView) about.findViewById(R.id.about_fte_fw_ver)));
        // The amplifier row is GONE for this unit, so it takes no space in the dialog.
        assertEquals(View.GONE, about.findViewById(R.id.about_device_amp).getVisibility());
    }
}

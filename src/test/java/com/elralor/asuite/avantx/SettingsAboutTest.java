/*
 * Tests the units menu, the advanced settings dialog and the about dialog of the avantx activity.
 * The units choice is checked both on the activity field and in the "ASuite_units" preference.
 * Menu visibility is read from the activity's own options menu, which shows the units and advanced
 * settings entries for some references only. The about test compares the dialog's text views with
 * the connected unit's firmware, hardware and reference.
 */
package com.elralor.asuite.avantx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 18 and 19: units dBµV / dBmV, advanced settings (532182), about dialog. */
public class SettingsAboutTest extends AvantxTestBase {

    /**
     * The default of -1 separates "never saved" from a stored 0, which is dBµV in the test below.
     */
    private int savedUnits() {
        return context().getSharedPreferences("ASuite", Context.MODE_PRIVATE).getInt("ASuite_units", -1);
    }

    @Test
    public void theUnitsMenuSwitchesBetweenDbuvAndDbmv() {
        start(532181, false);
        assertTrue(shadowMenuVisible(R.id.action_menu_units));
        menu(R.id.action_menu_units_dBmV);
        assertEquals(1, activity.units);
        assertEquals(1, savedUnits());
        menu(R.id.action_menu_units_dBuV);
        assertEquals(0, activity.units);
        assertEquals(0, savedUnits());
    }

    private boolean shadowMenuVisible(int id) {
        android.view.Menu m = activity.optionsMenu;
        // This reads the activity's menu object directly, so it throws if the options menu has not
        // been created yet.
        return m.findItem(id).isVisible();
    }

    @Test
    public void advancedSettingsSetUnitsAndChannelTypeOn532182Only() {
        start(532182, false);
        menu(R.id.action_menu_advanced_settings);
        AlertDialog d = (AlertDialog) ((DialogFragment) fragment("DialogSettings")).getDialog();
        ((RadioButton) d.findViewById(R.id.dlg_settings_rdb_dbmv)).setChecked(true);
        ((RadioButton) d.findViewById(R.id.dlg_settings_rdb_catv)).setChecked(true);
        ((RadioButton) d.findViewById(R.id.dlg_settings_rdb_2_analog)).setChecked(true);
        // Confirming with dBmV sets units to 1, and the CATV choice sets the variant flag to 1.
        // Only the low byte of the variant is compared, and for these three choices it reads 0x21.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, activity.units);
        assertEquals(1, activity.getConfig().getVariantFlag());
        assertEquals(0x21, activity.getConfig().getVariant() & 0xFF);
    }

    @Test
    public void advancedSettingsAreHiddenElsewhere() {
        start(532131, false);
        // Under 532131 both items are hidden, while 532181 in the first test shows the units item.
        assertFalse(shadowMenuVisible(R.id.action_menu_advanced_settings));
        assertFalse(shadowMenuVisible(R.id.action_menu_units));
    }

    @Test
    public void aboutShowsTheFirmwareHardwareAndReferenceOfTheUnit() {
        start(532131, true);
        menu(R.id.action_menu_about);
        AlertDialog d = (AlertDialog) ((DialogFragment) fragment("DialogAbout")).getDialog();
        assertEquals("3.0", ((TextView) d.findViewById(R.id.about_fw_ver)).getText().toString());
        assertEquals("1.2", ((TextView) d.findViewById(R.id.about_hw_ver)).getText().toString());
        assertEquals("532131", ((TextView) d.findViewById(R.id.about_ref)).getText().toString());
    }
}

package com.elralor.asuite.avant12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.elralor.asuite.R;

import org.junit.Test;

/** Jobs 2 to 7 and 17: reference, read, write, adjust, autoprogramming, lock, settings. */
public class DeviceJobsTest extends Avant12TestBase {

    @Test
    public void launcherTileOpensThePickerAndTheChosenReferenceSticks() {
        start(null);
        Dialog picker = fragmentDialog("DialogReferences");
        assertTrue(picker.isShowing());
        // Picks the second option in the picker. Confirming must select 532202, show it in the
        // action-bar title and store it under last_avant12_ref.
        picker.findViewById(R.id.dialog_references_ref_2).performClick();
        ((AlertDialog) picker).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(532202, activity.referenceId);
        assertEquals("AVANT 12 SAT - REF.532202", ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.menu_references)).getText().toString());
        assertEquals(532202, app.getSharedPreferences("ASuite", Context.MODE_PRIVATE).getInt("last_avant12_ref", 0));
    }

    @Test
    public void readConfigurationFromTheUnit() {
        unit.setFilter(0, 0, 22, 22);
        // Filter 1 reads back with polarity 2 and position 31, taken from its second and fourth
        // arguments. Filter 0 reads back with lnbType 22, and input 1 in mode 1.
        unit.setFilter(1, 2, 30, 31);
        unit.setInputMode(1, 1);
        unit.setFm(true);
        start(532204);
        connect();
        menu(R.id.action_menu_read);
        assertEquals(1, current().enabled);
        assertEquals(1, current().inputModes[1]);
        assertEquals(22, current().channels[0].lnbType);
        assertEquals(31, current().channels[1].position);
        assertEquals(2, current().channels[1].polarity);
        // A read must send both 0x02 and 0x08; their order is not checked.
        assertTrue(unit.commands().containsAll(java.util.Arrays.asList(0x02, 0x08)));
    }

    @Test
    public void writeConfigurationAndSatTable() {
        start(532204);
        connect();
        current().enabled = 1;
        current().inputModes[2] = 0;
        menu(R.id.action_menu_write);
        // The first write carries enabled and the input modes, seen on the unit as FM on and input
        // 2 in mode 0.
        assertTrue(unit.fmOn());
        assertEquals(0, unit.inputMode(2));

        current().slot = 5;
        current().table.entries[0].active = true;
        current().table.entries[0].frequency = 1210;
        // A second write, with slot 5 and an active first table entry, reaches the unit as source
        // 5 and 1210 on user band 0.
        menu(R.id.action_menu_write);
        assertEquals(5, unit.satSource());
        assertEquals(1210, unit.userBandFrequency(0));
    }

    @Test
    public void automaticAdjustmentRunsAndRereadsTheResult() {
        unit.setFilter(0, 0, 22, 22);
        start(532204);
        connect();
        menu(R.id.action_menu_read);
        menu(R.id.action_menu_adjust);
        java.util.List<Integer> cmds = unit.commands();
        // 0x04 must have been sent after the commands of the connect and the read. A 0x02 must
        // follow it: the re-read that brings the unit's new level into current().levels.
        int adjust = cmds.lastIndexOf(0x04);
        assertTrue(adjust > 0);
        assertTrue(cmds.subList(adjust, cmds.size()).contains(0x02));
        assertEquals(118, unit.channelLevel(0));
        assertEquals(unit.channelLevel(0), current().levels[0]);
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void adjustAfterWritingChangesWithTheSatTableStillStarts() {
        start(532204);
        connect();
        current().slot = 5;
        current().table.entries[0].active = true;
        current().table.entries[0].frequency = 1680;
        // With unsaved table changes, adjust asks first. Confirming must send 0x03, then 0x13,
        // then 0x04, in that order, and the table's 1680 must reach user band 0.
        menu(R.id.action_menu_adjust);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        java.util.List<Integer> cmds = unit.commands();
        assertTrue(cmds.indexOf(0x13) > cmds.indexOf(0x03));
        assertTrue(cmds.lastIndexOf(0x04) > cmds.indexOf(0x13));
        assertEquals(1680, unit.userBandFrequency(0));
    }

    @Test
    public void autoprogrammingAfterConfirmationFillsTheChannels() {
        start(532204);
        connect();
        // The item is shown for 532204; ErrorPathsTest checks the 532201 case by locale.
        assertTrue(optionsMenu().findItem(R.id.action_menu_autoprogramming).isVisible());
        menu(R.id.action_menu_autoprogramming);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        java.util.List<String> shown = new java.util.ArrayList<>();
        // Sixty steps of 100 ms advance the main looper 6 s in all. At each step the progress
        // message is sampled and kept only when it differs from the last one kept, so the list is
        // the sequence of distinct messages.
        for (int step = 0; step < 60; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // The message view is the second child of the first child of the dialog's content
            // view.
            TextView message = (TextView) ((ViewGroup) ((ViewGroup) activity.progressDialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
            String text = activity.progressDialog.isShowing() && message.getVisibility() == View.VISIBLE ? message.getText().toString() : "";
            if (!text.isEmpty() && (shown.isEmpty() || !text.equals(shown.get(shown.size() - 1)))) shown.add(text);
        }
        // Four channels are found: three on V/UHF 1 (22, 27, 34) and one on V/UHF 2 (41). The uhf1
        // list therefore has three rows, with 27 second.
        assertEquals(java.util.Arrays.asList("V/UHF 1 - CH 22", "V/UHF 1 - CH 27", "V/UHF 1 - CH 34", "V/UHF 2 - CH 41"), shown);
        ListView uhf1 = activity.findViewById(R.id.list_uhf1);
        assertEquals(3, uhf1.getAdapter().getCount());
        assertEquals("27", ((TextView) uhf1.getAdapter().getView(1, null, uhf1).findViewById(R.id.ch_in)).getText().toString());
        // The unit ends in mode 2. The config holds the found channels, with the fourth at 41 and
        // polarity 1.
        assertEquals(2, unit.mode());
        assertEquals(22, current().channels[0].lnbType);
        assertEquals(41, current().channels[3].lnbType);
        assertEquals(1, current().channels[3].polarity);
    }

    @Test
    public void lockAndUnlockWithThePin() {
        start(532204);
        connect();
        // The same PIN locks and then unlocks. A wrong PIN while locked leaves the unit locked and
        // shows the error toast.
        enterPin("1234");
        assertTrue(unit.isLocked());
        assertEquals(app.getString(R.string.mensaje_password_locked), toast());
        enterPin("4321");
        assertTrue(unit.isLocked());
        assertEquals(app.getString(R.string.mensaje_password_error), toast());
        enterPin("1234");
        assertFalse(unit.isLocked());
        assertEquals(app.getString(R.string.mensaje_password_unlocked), toast());
    }

    @Test
    public void pinOutsideOneToNineThousandNineHundredNinetyNineIsRefused() {
        start(532204);
        connect();
        // Zero, five digits, letters and an empty field are all refused before anything is sent:
        // no 0x11 reaches the unit.
        for (String pin : new String[]{"0", "10000", "abc", ""}) {
            enterPin(pin);
            assertEquals(app.getString(R.string.mensaje_password_error), toast());
            assertFalse(unit.commands().contains(0x11));
        }
    }

    @Test
    public void settingsSendTheTimeoutToTheUnitAndKeepTheUnits() {
        start(532204);
        connect();
        // Before the dialog opens, the controller reports a signal level of 120 from the unit.
        assertEquals(120, activity.deviceController.getSignalLevel());
        menu(R.id.action_menu_settings);
        Dialog d = fragmentDialog("dialogSettings");
        ((RadioButton) d.findViewById(R.id.dlg_settings_rdb_dbmv)).setChecked(true);
        ((Spinner) d.findViewById(R.id.dlg_settings_ble_spinner_timeout)).setSelection(6);
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Spinner position 6 must reach the unit as 720 minutes. Choosing dBmV must set units to
        // 1, both in the activity and under ASuite_units.
        assertEquals(12 * 60, unit.timeoutMinutes());
        assertEquals(1, activity.units);
        assertEquals(1, app.getSharedPreferences("ASuite", Context.MODE_PRIVATE).getInt("ASuite_units", 0));
    }

    /**
     * Opens the lock dialog, types the PIN and confirms; the caller checks the resulting toast.
     */
    private void enterPin(String pin) {
        menu(R.id.action_menu_lock);
        Dialog d = fragmentDialog("DialogPassword");
        ((EditText) d.findViewById(R.id.password)).setText(pin);
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

}

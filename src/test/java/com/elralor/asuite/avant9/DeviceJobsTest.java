/*
 * Runs each avant9 job that talks to a plugged unit and checks both the app and the unit's
 * recorded state. The jobs are connecting on resume, disconnecting on pause and on unplug,
 * reading, writing, locking with a pin, the temperature dialog and the about dialog. Counts of
 * command codes and the unit's config bytes show what reached the unit.
 */
package com.elralor.asuite.avant9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.elralor.asuite.R;
import com.elralor.asuite.stubs.Avant9UsbUnit;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.util.Arrays;

/** The jobs that talk to the unit: connect, read, write, lock, temperature, about. */
public class DeviceJobsTest extends Avant9TestBase {

    @Test
    public void resumeConnectsAndIdentifiesTheUnit() {
        start(532031, 532031);
        assertTrue(activity.device.isConnected());
        assertEquals(532031, activity.device.reference);
        assertTrue(toast().contains(str(R.string.mensaje_connected)));
        // While connected the reference text is disabled; unplugging enables it again.
        assertFalse(activity.referencesText.isEnabled());
        assertTrue(activity.referencesText.getText().toString().contains("532031"));
        assertEquals(0, unit.badFrames());
    }

    @Test
    public void pauseDisconnectsAndUnplugWarnsAboutUnsentEdits() {
        start(532031, 532031);
        unit.setFlags(Avant9UsbUnit.MONITORING);
        int before = unit.commands().size();
        // Pausing disconnects. Only frames recorded after before are searched for 0x1782, and
        // MONITORING must end cleared.
        controller.pause();
        assertFalse(activity.device.isConnected());
        assertTrue(unit.commands().subList(before, unit.commands().size()).contains(0x1782));   // monitor(0) on the way out
        assertEquals(0, unit.flags() & Avant9UsbUnit.MONITORING);

        controller.resume();
        idle();
        assertTrue(activity.device.isConnected());
        activity.getDeviceConfig().polarity = 1;                                      // an edit never sent
        // Unplugging with an unsent edit disconnects, toasts, re-enables the reference text and
        // shows an alert.
        unit.unplug(activity);
        idle();
        assertFalse(activity.device.isConnected());
        assertEquals(str(R.string.mensaje_avant_not_connected), toast());
        assertTrue(activity.referencesText.isEnabled());
        assertNotNull(latestAlert());
        assertTrue(latestAlert().isShowing());
    }

    @Test
    public void readShowsTheUnitConfiguration() {
        start(532031, 532031);
        // The unit's slot 0 at 25 to 27 must reach both the config and the two slot 0 labels.
        unit.setSlot(0, 25, 27);
        menu(R.id.action_menu_read);
        assertEquals(str(R.string.mensaje_conf_read), toast());
        assertEquals(25, activity.getDeviceConfig().slots[0].lower);
        assertEquals(27, activity.getDeviceConfig().slots[0].upper);
        assertEquals("25", ((TextView) activity.findViewById(R.id.txt_f0_ini)).getText().toString());
        assertEquals("27", ((TextView) activity.findViewById(R.id.txt_f0_fin)).getText().toString());
    }

    @Test
    public void writeSendsTheConfigurationToTheUnit() {
        start(532031, 532031);
        activity.getDeviceConfig().slots[2].lower = 40;
        activity.getDeviceConfig().slots[2].upper = 42;
        activity.getDeviceConfig().polarity = 1;
        menu(R.id.action_write_config);
        assertEquals(str(R.string.mensaje_conf_send), toast());
        byte[] c = unit.config();
        // Slot 2's lower and upper land in bytes 8 and 9, polarity in byte 47, and the first 49
        // bytes match toBytes.
        assertEquals(40, c[8]);
        assertEquals(42, c[9]);
        assertEquals(1, c[47]);
        assertArrayEquals(Arrays.copyOf(activity.getDeviceConfig().toBytes(), 49), Arrays.copyOf(c, 49));
    }

    @Test
    public void lockAndUnlockWithThePin() {
        start(532031, 532031);
        // The first pin sets 1234 and locks the unit, a wrong pin leaves it locked, and the same
        // pin again unlocks it.
        enterPassword("1234");
        assertEquals(str(R.string.mensaje_password_ok), toast());
        assertEquals(1234, unit.pin());
        assertTrue(activity.device.isBit4Set());

        enterPassword("4321");
        assertEquals(str(R.string.mensaje_password_error), toast());
        assertTrue(activity.device.isBit4Set());

        enterPassword("1234");
        assertEquals(str(R.string.mensaje_password_ok), toast());
        assertEquals(0, unit.flags() & Avant9UsbUnit.LOCKED);
    }

    @Test
    public void pinOutsideOneToNineThousandNineHundredNinetyNineIsRefused() {
        start(532031, 532031);
        // Each of 0, 10000, a non-number and an empty string is refused with an error toast and no
        // 0x1882 frame, so the unit's pin stays -1.
        for (String pin : new String[] {"0", "10000", "abc", ""}) {
            int frames = unit.commands().size();
            enterPassword(pin);
            assertEquals(str(R.string.mensaje_password_error), toast());
            assertEquals(0, unit.count(0x1882));
            assertTrue(unit.commands().size() >= frames);
        }
        assertEquals(-1, unit.pin());
    }

    @Test
    public void temperatureDialogShowsAndResetsTheMaximum() {
        start(532031, 532031);
        unit.setTemperatures(44, 58);
        // Waits for a poll to bring the maximum 58 into the app. The dialog then shows 58 and 44,
        // and reset makes the unit's maximum the current 44.
        waitFor(() -> activity.device.probeC == 58, 3000);
        menu(R.id.action_menu_temp);
        AlertDialog d = dialog("DialogTemp");
        assertTrue(waitFor(() -> ((TextView) d.findViewById(R.id.temperature_max)).getText().toString().startsWith("58"), 3000));
        assertTrue(((TextView) d.findViewById(R.id.temperature_act)).getText().toString().startsWith("44"));
        d.findViewById(R.id.btn_temp_reset).performClick();
        idle();
        assertEquals(44, unit.tempMax());
        assertTrue(waitFor(() -> ((TextView) d.findViewById(R.id.temperature_max)).getText().toString().startsWith("44"), 3000));
    }

    @Test
    public void temperatureDialogKeepsRefreshingAfterTheAppReturns() {
        start(532031, 532031);
        menu(R.id.action_menu_temp);
        AlertDialog d = dialog("DialogTemp");
        // After pause, stop, start and resume, new readings of 52 and 61 must still reach the open
        // dialog.
        controller.pause().stop();
        controller.start().resume();
        idle();
        unit.setTemperatures(52, 61);
        assertTrue(waitFor(() -> ((TextView) d.findViewById(R.id.temperature_act)).getText().toString().startsWith("52"), 4000));
    }

    @Test
    public void aboutShowsFirmwareAndReferenceWithEulaLink() {
        start(532031, 532031);
        menu(R.id.action_menu_about);
        AlertDialog d = dialog("DialogAbout");
        // Expects firmware 2.14 and reference 532031 in the dialog; the EULA link opens a second
        // dialog titled with the app name.
        assertTrue(((TextView) d.findViewById(R.id.about_fw_ver)).getText().toString().contains("2.14"));
        assertTrue(((TextView) d.findViewById(R.id.about_ref)).getText().toString().contains("532031"));
        d.findViewById(R.id.about_view_eula).performClick();
        idle();
        AlertDialog eula = latestAlert();
        assertTrue(eula != d && eula.isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf(eula).getTitle().toString());
    }

    /**
     * Opens the lock dialog, types the pin and presses the positive button; the result shows in
     * the toast.
     */
    private void enterPassword(String pin) {
        menu(R.id.action_menu_lock);
        AlertDialog d = dialog("DialogLock");
        ((EditText) d.findViewById(R.id.password)).setText(pin);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }
}

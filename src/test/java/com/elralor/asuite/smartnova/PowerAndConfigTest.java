/*
 * Exercises the power header, reading the configuration from the amplifier and writing the local
 * one back. It also checks the gates on these actions: no link, no power, and the amplifier's
 * modeFlag. Each test connects with or without power, acts through the header views or the menu
 * helper, and reads the outcome from toasts, amp.power, amp.count and the local MixerConfig.
 */
package com.elralor.asuite.smartnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.elralor.asuite.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Jobs 3, 4 and 5: power on/off, read the configuration, write it, and their gates. */
public class PowerAndConfigTest extends SmartnovaTestBase {

    @Test
    public void headerPowersTheAmplifierOnAndOff() {
        amp.setFilter(0, 2, 40, 40);
        connected(false);
        assertEquals(activity.getString(R.string.power_amp_off), text(R.id.menu_text_power_amp));
        // With power off, the connect chain never sends the (1, 1) command.
        assertEquals(0, amp.count(1, 1));

        activity.findViewById(R.id.menu_icon_power_amp).performClick();
        // Advances the main looper through 2000 ms of simulated time, so work posted with a delay
        // after power-on also runs.
        idleFor(2000);
        assertEquals(1, amp.power);
        assertEquals(activity.getString(R.string.power_amp_on), text(R.id.menu_text_power_amp));
        // powered, the amplifier is polled and read
        assertEquals(40, activity.getConfig().filters[0].channel);

        // The power header's text view toggles too, and turning power off resets the local
        // configuration to its defaults.
        activity.findViewById(R.id.menu_text_power_amp).performClick();
        idle();
        assertEquals(0, amp.power);
        assertEquals(activity.getString(R.string.power_amp_off), text(R.id.menu_text_power_amp));
        assertTrue(activity.getConfig().isDefault(144711));
    }

    @Test
    public void powerNeedsAConnection() {
        // No amplifier is picked, so there is no link and the power click only shows a toast.
        start();
        activity.findViewById(R.id.menu_icon_power_amp).performClick();
        idle();
        assertEquals(activity.getString(R.string.mensaje_not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(0, amp.power);
    }

    @Test
    public void theMenuListsEachActionOnce() {
        start();
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) shown.add(menu.getItem(i).getTitle().toString());
        }
        // The visible titles contain no duplicates: a set of them is as large as the list.
        assertEquals(new HashSet<>(shown).size(), shown.size());
        for (int title : new int[]{R.string.action_menu_write, R.string.action_menu_read, R.string.action_menu_adjust,
                R.string.action_menu_autoprogramming}) {
            assertTrue(shown.contains(activity.getString(title)));
        }
    }

    @Test
    public void readAsksBeforeOverwritingLocalEdits() {
        connected(true);
        // This local edit makes the screen differ from the device, so the read must ask before
        // overwriting. The reset clears older dialogs, so getLatestAlertDialog sees only new ones.
        activity.getConfig().outLevel = 70;
        amp.setFilter(3, 1, 33, 33);
        ShadowAlertDialog.reset();

        menu(R.id.action_menu_read);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        assertEquals(activity.getString(R.string.mensaje_override_question),
                shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(70, activity.getConfig().outLevel);

        // action_read_config reads as well and asks the same question. Confirming it replaces the
        // edit with what amp reports, 75 for the level this test never set.
        menu(R.id.action_read_config);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(75, activity.getConfig().outLevel);
        assertEquals(33, activity.getConfig().filters[3].channel);
    }

    @Test
    public void readWithoutLocalEditsTakesTheDeviceAtOnce() {
        connected(true);
        amp.setFilter(0, 0, 27, 27);
        ShadowAlertDialog.reset();
        menu(R.id.action_menu_read);
        // Null since the reset means no question was asked, because nothing local had changed.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(27, activity.getConfig().filters[0].channel);
    }

    @Test
    public void writeSendsTheLocalConfiguration() {
        connected(true);
        // Adds a local entry on input index 2 at channel 45, which the write then sends in slot 0.
        activity.getConfig().filterGroups[2].add(new ChannelEntry((byte) 45, (byte) 45, (byte) 2, (byte) 0, (byte) 3));
        activity.getConfig().outLevel = 68;
        menu(R.id.action_menu_write);
        assertEquals(2, amp.filter(0)[0]);
        assertEquals(45, amp.filter(0)[3]);
        assertEquals(68, amp.config[97]);
        // After a write, the local config equals device.settings, so nothing counts as unsaved.
        assertTrue(activity.getConfig().equals(activity.device.settings));

        activity.getConfig().outLevel = 62;
        // action_write_config is a second id that also writes.
        menu(R.id.action_write_config);
        assertEquals(62, amp.config[97]);
    }

    @Test
    public void writeIsGatedByLinkPowerAndLock() {
        start();
        menu(R.id.action_menu_write);
        assertEquals(activity.getString(R.string.mensaje_not_connected), ShadowToast.getTextOfLatestToast());
        // The unlinked screen is destroyed before connected builds a new one and replaces
        // controller.
        controller.pause().stop().destroy();

        connected(false);
        ShadowToast.reset();
        menu(R.id.action_menu_write);
        assertEquals(activity.getString(R.string.mensaje_not_connected), ShadowToast.getTextOfLatestToast());
        // Linked but unpowered gives the same toast, and count(1, 3) staying 0 shows nothing was
        // written.
        assertEquals(0, amp.count(1, 3));
    }

    @Test
    public void lockedOrBlockedAmplifierIsNotWritten() {
        // modeFlag 0x06 gives the locked toast and no write.
        amp.modeFlag = 0x06;
        connected(true);
        activity.getConfig().outLevel = 66;
        menu(R.id.action_menu_write);
        assertEquals(activity.getString(R.string.mensaje_password_locked), ShadowToast.getTextOfLatestToast());
        assertEquals(0, amp.count(1, 3));

        // With modeFlag 0x0A, the write is dropped without any toast.
        amp.modeFlag = 0x0A;
        menu(R.id.action_menu_read);
        ShadowToast.reset();
        activity.getConfig().outLevel = 66;
        menu(R.id.action_menu_write);
        assertEquals(0, amp.count(1, 3));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog d) {
        return org.robolectric.Shadows.shadowOf(d);
    }
}

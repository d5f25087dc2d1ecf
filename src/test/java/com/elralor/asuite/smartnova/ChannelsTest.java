/*
 * Drives the channel picker dialogs of the three inputs, the output level spinner and the units
 * menu through MainActivity. Each test seeds filters on amp, connects, and reaches one channel
 * cell by its number through the helpers below. It then checks the local MixerConfig, the grid on
 * the screen, and, after the write menu action, what the amplifier's filter and config arrays
 * hold.
 */
package com.elralor.asuite.smartnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elralor.asuite.OnScreen;
import com.elralor.asuite.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 8, 9 and 10: channel groups of the three inputs, output level, units. */
public class ChannelsTest extends SmartnovaTestBase {

    /**
     * Clicks the input header and runs the main looper so the dialog is built and shown, then
     * returns the latest dialog. The cast fails if the click opened no AlertDialog.
     */
    private AlertDialog openInput(int headerId) {
        activity.findViewById(headerId).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Channels start at 21 with eight cells per row, and rows are counted from layout_fila1.
     * Example: channel 30 gives i = 9, so row index 1 + 9 / 8 = 2 (layout_fila2) and child 9 % 8 =
     * 1. Channel 48 gives row index 4 and child 3. Channel 53 would ask for index 5 and throw,
     * since rowId holds five ids.
     */
    private TextView cell(AlertDialog dialog, int channel) {
        int i = channel - 21;
        LinearLayout row = dialog.findViewById(rowId(1 + i / 8));
        return (TextView) row.getChildAt(i % 8);
    }

    /**
     * Index 0 is never reached from cell, because cell always adds 1 to the row.
     */
    private static int rowId(int row) {
        int[] ids = {R.id.layout_fila0, R.id.layout_fila1, R.id.layout_fila2, R.id.layout_fila3, R.id.layout_fila4};
        return ids[row];
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickingChannelsFillsTheInputAndReachesTheDevice() {
        // Puts filter slot 0 on input index 1 at channel 30, so the first input's dialog shows
        // that cell as taken.
        amp.setFilter(0, 1, 30, 30);
        connected(true);
        AlertDialog dialog = openInput(R.id.channels_uhf1);
        assertFalse(cell(dialog, 30).isEnabled()); // held by input 2
        // The qualifiers and native graphics mode give the dialog a measured layout, so OnScreen
        // can check that a cell in the last row is really visible.
        OnScreen.assertCellShown(dialog, cell(dialog, 48));
        // The cells are clicked out of order. The checks below show the group and the grid sorted
        // ascending, with 22 ahead of 26.
        cell(dialog, 26).performClick();
        cell(dialog, 22).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        MixerConfig cfg = activity.getConfig();
        assertEquals(2, cfg.filterGroups[0].size());
        assertEquals(22, ((ChannelEntry) cfg.filterGroups[0].get(0)).channel);
        GridView grid = activity.findViewById(R.id.grid_channels_uhf1);
        assertEquals("22", grid.getAdapter().getItem(0));
        assertEquals("26", grid.getAdapter().getItem(1));
        // At this screen size the channel label must not wrap.
        assertEquals(1, ((TextView) grid.getChildAt(0).findViewById(R.id.grid_item_label)).getLineCount());

        // After the write, the first input's two channels fill slots 0 and 1 in order, and input
        // 1's channel 30 moves to slot 2 still carrying input index 1. Index 3 of each filter
        // holds the channel.
        menu(R.id.action_menu_write);
        assertEquals(22, amp.filter(0)[3]);
        assertEquals(26, amp.filter(1)[3]);
        assertEquals(30, amp.filter(2)[3]);
        assertEquals(1, amp.filter(2)[0]);
    }

    @Test
    public void cancelAndDeleteAllAsk() {
        amp.setFilter(0, 2, 44, 44);
        connected(true);
        AlertDialog dialog = openInput(R.id.channels_uhf3);
        // Both clicks are discarded by the negative button, so the group still holds only 44.
        cell(dialog, 44).performClick(); // deselect
        cell(dialog, 45).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(44, ((ChannelEntry) activity.getConfig().filterGroups[2].get(0)).channel);

        dialog = openInput(R.id.channels_uhf3);
        // The neutral button asks first. Confirming empties the selection but leaves the channel
        // dialog open, and only its positive button commits the empty group.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.pregunta_eliminar), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, activity.getConfig().filterGroups[2].size());
    }

    @Test
    public void inputsAreLockedWithoutPower() {
        // Linked but with power off, the input headers are disabled and the message area explains
        // why.
        connected(false);
        assertFalse(activity.findViewById(R.id.channels_uhf1).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.smartnova_config_msg).getVisibility());
        assertEquals(activity.getString(R.string.text_no_power), text(R.id.smartnova_config_msg));
    }

    @Test
    public void outputLevelIsKeptAndWritten() {
        connected(true);
        Spinner level = activity.findViewById(R.id.spinner_nivel_salida);
        level.setSelection(3); // 72 dBuV
        idle();
        assertEquals(72, activity.getConfig().outLevel);
        menu(R.id.action_menu_write);
        // config[97] is the byte where the written output level lands.
        assertEquals(72, amp.config[97]);
    }

    @Test
    public void unitsMenuSwitchesTheLevelListAndTheWrittenLevelIsTheStoredValue() {
        connected(true);
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar)
                activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.action_menu_units).isVisible());
        Spinner level = activity.findViewById(R.id.spinner_nivel_salida);

        // With dBuV chosen, the list starts at 75 and the preference stores 0. With dBmV chosen,
        // the list starts at 15 and the preference stores 1.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_menu_units_dBuV));
        idle();
        assertEquals((byte) 75, level.getItemAtPosition(0));
        assertEquals(0, app.getSharedPreferences("ASuite", 0).getInt("ASuite_units", -1));

        activity.onOptionsItemSelected(menu.findItem(R.id.action_menu_units_dBmV));
        idle();
        assertEquals((byte) 15, level.getItemAtPosition(0));
        assertEquals(1, app.getSharedPreferences("ASuite", 0).getInt("ASuite_units", -1));
        // Position 3 reads 12 dBmV. The write still sends 72, because 12 + 60 = 72 dBuV, so the
        // units choice only relabels the stored level.
        level.setSelection(3); // 12 dBmV
        idle();
        menu(R.id.action_menu_write);
        assertEquals(72, amp.config[97]);
    }

    /**
     * Robolectric's generic shadowOf is not statically imported here, so this typed wrapper
     * returns the ShadowAlertDialog whose getMessage the tests read.
     */
    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog d) {
        return org.robolectric.Shadows.shadowOf(d);
    }
}

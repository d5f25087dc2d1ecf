/*
 * Tests the Smartkom configuration page: the DC mode dialog of an input, the channel picker of
 * each input, the output level spinner in dBmV, the channel limit of a reference, and deleting all
 * channels. Dialogs are opened by clicking the page's views and fetched with
 * fragmentDialog("dialog"). Results are checked both in the configuration's arrays and in the
 * grids and text views. One test runs with native graphics at a fixed screen size, so the picker's
 * layout really places the "48" cell.
 */
package com.elralor.asuite.smartkom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.elralor.asuite.OnScreen;
import com.elralor.asuite.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConfigPageTest extends SmartkomTestBase {

    private GridView grid(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void dcModeOfAnInputIsChosenInItsDialog() {
        start(531910);
        // Picking ON in the uhf2 dialog changes portModes[1] only; portModes[0] keeps its 2, so
        // each input holds its own mode.
        activity.findViewById(R.id.layout_dc_uhf2).performClick();
        idle();
        AlertDialog dc = fragmentDialog("dialog");
        ((RadioButton) dc.findViewById(R.id.rB_on)).performClick();
        press(dc, OK);

        assertEquals(1, activity.getConfig().portModes[1]);
        assertEquals("ON", text((TextView) activity.findViewById(R.id.textView_uhf2_DC)));
        assertEquals(2, activity.getConfig().portModes[0]);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void channelsOfAnInputArePickedAndOtherInputsChannelsDisabled() {
        start(531910);
        View area = activity.findViewById(R.id.channels_uhf1); // no channels yet: a tap on the empty channel area
        long t = SystemClock.uptimeMillis();
        // The down and up events go to the centre of the area, whose width and height come from
        // the screen size set by @Config.
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, area.getWidth() / 2f, area.getHeight() / 2f, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, area.getWidth() / 2f, area.getHeight() / 2f, 0));
        idle();
        AlertDialog dialog = fragmentDialog("dialog");
        // At this screen size the cell labelled "48" must be visible on screen.
        OnScreen.assertCellShown(dialog, findText(dialog.getWindow().getDecorView(), "48"));
        // Channels are tapped out of order, 30 then 21, yet the grid lists 21 first and
        // channels[0] holds 21, so the picked channels are kept sorted.
        tap(dialog, "30");
        tap(dialog, "21");
        press(dialog, OK);

        assertEquals("21", grid(R.id.grid_channels_uhf1).getAdapter().getItem(0));
        assertEquals("30", grid(R.id.grid_channels_uhf1).getAdapter().getItem(1));
        assertEquals(21, activity.getConfig().channels[0].channel);
        assertEquals(0, activity.getConfig().channels[1].mode);

        // In the uhf2 picker, channel 21 is disabled because uhf1 already uses it.
        activity.findViewById(R.id.channels_uhf2).performClick();
        idle();
        assertFalse(findText(fragmentDialog("dialog").getWindow().getDecorView(), "21").isEnabled());
    }

    @Test
    public void outputLevelInDbmvIsStoredInDbuv() {
        app.getSharedPreferences("ASuite", 0).edit().putInt("ASuite_units", 1).commit();
        start(531910);
        Spinner level = activity.findViewById(R.id.spinner_nivel_salida);
        // With the units preference set to 1 before start, the spinner items are bytes in dBmV,
        // starting at 0x19. The stored level stays in dBµV, so choosing position 5 stores 0x50.
        assertEquals((byte) 0x19, level.getSelectedItem());

        level.setSelection(5);
        idle();
        assertEquals(0x50, activity.getConfig().level);
    }

    @Test
    public void channelBeyondTheLimitIsRefused() {
        start(531980);
        activity.findViewById(R.id.channels_uhf1).performClick();
        idle();
        AlertDialog dialog = fragmentDialog("dialog");
        // Reference 531980 accepts 32 channels. Tapping 2 through 33 fills the list, and tapping
        // 34 raises a separate max-channels alert and does not add the channel.
        for (int ch = 2; ch <= 33; ch++) tap(dialog, String.valueOf(ch));
        AlertDialog channels = dialog;
        tap(dialog, "34");
        AlertDialog refusal = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(channels, refusal);
        assertEquals(activity.getString(R.string.dlg_channels_max_channels_title), ShadowAlertDialog.getLatestDialog() == null ? null
                : org.robolectric.Shadows.shadowOf(refusal).getTitle().toString());
        press(refusal, OK);
        press(channels, OK);

        // After both dialogs are closed the group holds 32 channels, and the last one, index 31,
        // is 33.
        assertEquals(32, activity.getConfig().channelGroups[0].size());
        assertEquals(33, activity.getConfig().channels[31].channel);
    }

    @Test
    public void deleteAllAsksAndCancelKeepsTheChannels() {
        start(531910);
        activity.findViewById(R.id.channels_uhf1).performClick();
        idle();
        AlertDialog dialog = fragmentDialog("dialog");
        tap(dialog, "22");
        // The neutral button asks before deleting everything. Cancelling keeps the single picked
        // channel 22, and accepting on the second round empties the group.
        press(dialog, NEUTRAL);
        press(CANCEL);
        press(dialog, OK);
        assertEquals(1, activity.getConfig().channelGroups[0].size());

        activity.findViewById(R.id.channels_uhf1).performClick();
        idle();
        dialog = fragmentDialog("dialog");
        press(dialog, NEUTRAL);
        press(OK);
        press(dialog, OK);
        assertTrue(activity.getConfig().channelGroups[0].isEmpty());
    }
}

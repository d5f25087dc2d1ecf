/*
 * Tests the Smartkom adjust and autoprogramming commands against the stub unit on the virtual
 * clock. Each command shows a progress popup while the stub works for SmartkomUnit.WORK_MS; then
 * the popup closes and the unit is read again. The stub's per-command frame counts show which
 * requests went out. Edits not yet sent must be written before an adjust, once the user confirms.
 */
package com.elralor.asuite.smartkom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.elralor.asuite.R;
import com.elralor.asuite.stubs.SmartkomUnit;

import java.util.Arrays;

import org.junit.Test;

public class AdjustTest extends SmartkomTestBase {

    /** The text the progress popup shows, or null when it is not showing. */
    private String progressText() {
        // This returns null both when the popup was never created and when it is hidden, so the
        // tests compare with null directly.
        if (activity.progressPopup == null || !activity.progressPopup.isShowing()) return null;
        return findText(activity.progressPopup.getWindow().getDecorView());
    }

    /**
     * A depth-first search that returns the text of the first shown TextView; hidden TextViews are
     * skipped.
     */
    private static String findText(View v) {
        if (v instanceof TextView && v.isShown()) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = findText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void adjustShowsProgressThenRereadsTheMeasuredUnit() {
        unit.setSlot(0, 0, 22, 5);
        connected(531910);
        menu(R.id.action_menu_read);

        menu(R.id.action_menu_adjust);
        // Idling 200 ms lets the request go out while the stub is still working, so the popup
        // still shows the adjusting message.
        idleFor(200);
        assertEquals(1, unit.count(1, 0x04));
        assertEquals(activity.getString(R.string.mensaje_adjusting), progressText());

        idleFor(SmartkomUnit.WORK_MS);
        assertEquals(null, progressText());
        // The count of 2 includes the read at the start of the test. The reread after the adjust
        // brings highValues[0] of 72 and a level of 3 for channel 0.
        assertEquals(2, unit.count(1, 0x02));
        assertEquals(72, activity.device.config.highValues[0]);
        assertEquals(3, activity.getConfig().channels[0].level);
    }

    @Test
    public void autoprogrammingAsksThenShowsTheChannelsFound() {
        connected(531910);

        menu(R.id.action_menu_autoprogramming);
        press(OK);
        idleFor(200);
        assertEquals(1, unit.count(1, 0x05));
        assertEquals(activity.getString(R.string.mensaje_searching), progressText());

        idleFor(SmartkomUnit.WORK_MS);
        assertEquals(null, progressText());
        // The stub reports channels 22, 25 and 28 on input 0, and the grid lists them in order, so
        // item 1 is "25". The input's DC reads AUTO after the search.
        assertEquals(Arrays.asList(22, 25, 28), unit.channels(0));
        GridView grid = activity.findViewById(R.id.grid_channels_uhf1);
        assertEquals("25", grid.getAdapter().getItem(1));
        assertEquals("AUTO", text((TextView) activity.findViewById(R.id.textView_uhf1_DC)));
    }

    @Test
    public void adjustWithUnsentEditsWritesFirstWhenConfirmed() {
        connected(531910);
        activity.getConfig().level = 70;

        menu(R.id.action_menu_adjust);
        // Choosing the menu item alone sends no write. The write and then the adjust follow the OK
        // on the question, and pendingAction is back at -1 once both are done.
        assertEquals(0, unit.count(1, 0x03));
        press(OK);
        idleFor(200);

        assertEquals(1, unit.count(1, 0x03));
        assertEquals(1, unit.count(1, 0x04));
        assertEquals(70, unit.outputLevel());
        assertTrue(activity.pendingAction == -1);
        assertFalse(unit.state == 0);
    }

    @Test
    public void aFailedWriteBeforeAnAdjustLeavesTheNextWriteWithoutAnAdjust() {
        connected(531910);
        activity.getConfig().level = 70;
        menu(R.id.action_menu_adjust);
        // The corrupted reply fails the write, and the adjust that was waiting behind it is
        // dropped. The next plain write sends 0x03 again, two in total, with no 0x04, and the unit
        // state stays 0.
        unit.corruptNextReply();
        press(OK);
        idleFor(200);
        assertEquals(activity.getString(R.string.mensaje_comunication_error), toast());

        menu(R.id.action_menu_write);
        idleFor(200);
        assertEquals(2, unit.count(1, 0x03));
        assertEquals(0, unit.count(1, 0x04));
        assertTrue(unit.state == 0);
    }
}

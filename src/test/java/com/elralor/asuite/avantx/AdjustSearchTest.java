/*
 * Tests the adjust and autoprogramming menu commands of the avantx activity against an
 * AvantxUsbUnit. Each test starts with the unit plugged in, picks the menu item, confirms an alert
 * when one is asked, counts the starts recorded by the unit, then polls with waitFor until a
 * ProgressDialog with the expected title appears and the unit's results reach the activity's
 * config.
 */
package com.elralor.asuite.avantx;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.elralor.asuite.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 and 6: automatic adjustment and autoprogramming, each with its progress dialog. */
public class AdjustSearchTest extends AvantxTestBase {

    /**
     * Matches only ProgressDialog instances, by exact title text against the resource string.
     */
    private boolean progressShown(int titleId) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && str(titleId).equals(String.valueOf(shadowOf(d).getTitle()))) return true;
        }
        return false;
    }

    @Test
    public void adjustRunsOnTheUnitWithProgressAndRereadsTheLevels() {
        start(532131, true);
        unit.setSlot(0, 0, 30, 30);
        menu(R.id.action_menu_read);
        menu(R.id.action_menu_adjust);                       // configuration equals the unit's: no question
        assertEquals(1, unit.adjustStarts);
        // waitFor here returns nothing and does not fail on timeout, so the check is repeated as
        // an assert.
        waitFor(() -> progressShown(R.string.mensaje_adjusting), 4000);
        assertTrue(progressShown(R.string.mensaje_adjusting));
        // Polls until the reread gives mask 115 for slot 0 and the progress dialog has closed, for
        // up to 8 s.
        waitFor(() -> activity.getConfig().masks[0] == 115 && !activity.progressDialog.isShowing(), 8000);
        assertFalse(activity.progressDialog.isShowing());
        assertEquals(115, activity.getConfig().masks[0]);
        assertTrue(activity.connection.isBusy());
    }

    @Test
    public void adjustWithEditsAsksThenWritesAndAdjusts() {
        start(532131, true);
        // An edit makes the config differ from the unit's, so adjust first asks for confirmation
        // and starts nothing.
        activity.getConfig().setBitField(1, 1);
        menu(R.id.action_menu_adjust);
        assertEquals(0, unit.adjustStarts);
        click(alert(R.string.mensaje_adjust_override_title), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> unit.adjustStarts == 1, 5000);
        // Confirming writes the config once before adjusting, and dcMode(1) of 1 shows the edit
        // reached the unit.
        assertEquals(1, unit.configWrites);
        assertEquals(1, unit.dcMode(1));
    }

    @Test
    public void autoprogrammingSearchesWithProgressAndLoadsTheChannelsFound() {
        // Reference 532133 supports autoprogramming; the last test shows 532131 does not.
        start(532133, true);
        menu(R.id.action_menu_autoprogramming);
        click(alert(R.string.action_menu_autoprogramming), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, unit.searchStarts);
        waitFor(() -> progressShown(R.string.mensaje_searching), 4000);
        assertTrue(progressShown(R.string.mensaje_searching));
        waitFor(() -> activity.getConfig().slots[0].arg != 0, 10000);
        // Only the low byte of the slot argument is compared with the unit's, which is 21.
        assertEquals(unit.slotArg(0), activity.getConfig().slots[0].arg & 0xFF);
        assertEquals(21, unit.slotArg(0));
    }

    @Test
    public void autoprogrammingIsRefusedWhereTheFirmwareLacksIt() {
        start(532131, true);
        menu(R.id.action_menu_autoprogramming);
        assertEquals(str(R.string.not_supported), toast());
        assertEquals(0, unit.searchStarts);
    }
}

/*
 * Robolectric tests drive the Avant9 edit widgets by clicking views, picking spinner entries and
 * confirming dialogs, then check both the labels and the DeviceConfig that getDeviceConfig
 * returns. The phone test walks two pager pages and the tablet test finds the same controls
 * without changing page. Each test reads the config object once and keeps asserting on that
 * instance, so edits are expected to change it in place rather than replace it. pickFilterRange is
 * the shared path for every channel-grid dialog: open, check layout, click channels in order,
 * confirm.
 */
package com.elralor.asuite.avant9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import com.elralor.asuite.OnScreen;
import com.elralor.asuite.R;
import com.elralor.asuite.stubs.Avant9UsbUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Editing the configuration on its pages: phone (two pages) and tablet (one page). */
public class EditPagesTest extends Avant9TestBase {

    /**
     * Casts the found view to TextView, so an id that names another widget type fails with
     * ClassCastException rather than returning text.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Channel tags are clicked in argument order inside one dialog, and the positive button
     * applies them; with one channel given, the asserts below show the range grows from the slot's
     * existing lower end.
     */
    private void pickFilterRange(int filtroId, int... channels) {
        activity.findViewById(filtroId).performClick();
        idle();
        AlertDialog d = dialog("dialog");
        // The cell tagged 60 must be laid out on screen before any click, so a grid clipped by the
        // dialog size fails here rather than on a later click.
        OnScreen.assertCellShown(d, d.getWindow().getDecorView().findViewWithTag(60));
        // getRootView climbs from the first row to the whole dialog tree, so a channel tag in any
        // row is found.
        for (int ch : channels) d.findViewById(R.id.layout_fila0).getRootView().findViewWithTag(ch).performClick();
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void phonePagesEditUhfVhfFmFiAndLevels() {
        start(0, 532031);
        // Kept as a local and never refetched, so every later assert checks that the same object
        // was edited.
        DeviceConfig c = activity.getDeviceConfig();

        pickFilterRange(R.id.filtro0, 21, 23);
        assertEquals(21, c.slots[0].lower);
        assertEquals(23, c.slots[0].upper);
        assertEquals("21", text(R.id.txt_f0_ini));
        assertEquals("23", text(R.id.txt_f0_fin));

        pickFilterRange(R.id.filtro1, 30, 37);                       // 8 channels: the far end is ignored
        // With the eighth channel dropped, the range ends on the first pick alone: 30..30.
        assertEquals(30, c.slots[1].upper);
        pickFilterRange(R.id.filtro1, 36);                           // 7 channels
        // A second dialog with only 36 keeps the lower end 30 from before, giving 30..36, which is
        // seven channels.
        assertEquals(30, c.slots[1].lower);
        assertEquals(36, c.slots[1].upper);

        activity.findViewById(R.id.layout_uhf1).performClick();
        idle();
        AlertDialog uhf = dialog("dialog");
        uhf.findViewById(R.id.rB_on).performClick();
        press(uhf, DialogInterface.BUTTON_POSITIVE);
        // Only the low two bits of flags are checked; choosing ON must leave them at 1 whatever
        // the other bits hold.
        assertEquals(1, c.flags & 3);
        assertEquals("ON", text(R.id.textView_uhf1_DC));

        ((Spinner) activity.findViewById(R.id.spinner_nivel_salida)).setSelection(11);
        idle();
        assertEquals(104, c.baseValue);                               // 100 shown, +4 on SAT

        // FM, VHF and FI controls are on the second phone page; switching and idling lets that
        // page's views exist before findViewById.
        activity.viewPager.setCurrentItem(1);
        idle();
        activity.findViewById(R.id.fm_on).performClick();
        // The on/off views change the config at once, with no dialog and no idle.
        assertEquals(1, c.polarity);
        activity.findViewById(R.id.vhf_on).performClick();
        assertEquals(1, c.enableFlag);

        activity.findViewById(R.id.filtroVHF).performClick();
        idle();
        AlertDialog vhf = dialog("dialog");
        // As with the UHF grid, the far VHF cell must be visible before clicking.
        OnScreen.assertCellShown(vhf, vhf.getWindow().getDecorView().findViewWithTag(12));
        vhf.findViewById(R.id.layout_vhf_fila0).getRootView().findViewWithTag(7).performClick();
        vhf.findViewById(R.id.layout_vhf_fila0).getRootView().findViewWithTag(11).performClick();
        press(vhf, DialogInterface.BUTTON_POSITIVE);
        // Per these asserts channel 7 lands in bands[2] and channel 11 in bands[6]; both fit an
        // index of channel minus 5.
        assertEquals(7, c.bands[2]);
        assertEquals(11, c.bands[6]);

        activity.findViewById(R.id.txt_fi_lnb).performClick();
        idle();
        AlertDialog lnb = dialog("dialog");
        lnb.findViewById(R.id.switch_remoto_local).performClick();
        lnb.findViewById(R.id.rB_HH).performClick();
        press(lnb, DialogInterface.BUTTON_POSITIVE);
        // The remote/local switch together with the HH radio button is expected to give filter
        // index 4.
        assertEquals(4, c.filterIndex);

        ((Spinner) activity.findViewById(R.id.spinner_at_fi)).setSelection(10);
        ((Spinner) activity.findViewById(R.id.spinner_eq_fi)).setSelection(3);
        idle();
        // The spinner values are asserted only after commitFragmentEdits, so selecting entries
        // alone is not relied on to reach the config.
        activity.commitFragmentEdits();
        assertEquals(10, c.rangeLimit);
        assertEquals(3, c.gainStep);
        // After every edit above, the whole config must still pass validation for the reference it
        // was started with.
        assertTrue(c.isValid(532031));
    }

    /**
     * On this landscape tablet layout the pager holds three pages and layoutMode is 1; fm_on is
     * clicked without a page change.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void tabletPageEditsTheSameConfiguration() {
        start(0, 532021);
        assertEquals(1, activity.layoutMode);
        assertEquals(3, activity.viewPager.getAdapter().getCount());
        DeviceConfig c = activity.getDeviceConfig();
        pickFilterRange(R.id.filtro2, 40, 41);
        assertEquals(40, c.slots[2].lower);
        assertEquals(41, c.slots[2].upper);
        activity.findViewById(R.id.fm_on).performClick();
        assertEquals(1, c.polarity);
        assertFalse(activity.findViewById(R.id.spinner_at_fi).isEnabled());          // no FI on 532021
    }

    @Test
    public void singleChannelSlotFromTheUnitWidensFromItsChannel() {
        // The unit is created and plugged in before start, so the activity takes slot 0 from it
        // instead of from defaults.
        unit = new Avant9UsbUnit(532031);
        unit.setSlot(0, 25, 0);                                       // one channel, upper 0
        unit.plugIn();
        start(0, 532031);
        // Picking 27 alone gives 25..27: the range widens from the unit's single channel, not from
        // its upper value of 0.
        pickFilterRange(R.id.filtro0, 27);
        assertEquals(25, activity.getDeviceConfig().slots[0].lower);
        assertEquals(27, activity.getDeviceConfig().slots[0].upper);
    }

    @Test
    public void editsSurviveARotation() {
        start(0, 532031);
        pickFilterRange(R.id.filtro0, 25, 26);
        // recreate rebuilds the activity as a rotation does; the field must be refreshed from the
        // controller, or later calls would hit the destroyed instance.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(25, activity.getDeviceConfig().slots[0].lower);
        assertEquals("25", text(R.id.txt_f0_ini));
        // The filter dialog and the pager must still work on the restored config after recreation.
        pickFilterRange(R.id.filtro1, 30);
        assertEquals(30, activity.getDeviceConfig().slots[1].lower);
        activity.viewPager.setCurrentItem(1);
        idle();
        activity.findViewById(R.id.fm_on).performClick();
        assertEquals(1, activity.getDeviceConfig().polarity);
    }
}

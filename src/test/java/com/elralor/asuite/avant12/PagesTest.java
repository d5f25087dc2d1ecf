package com.elralor.asuite.avant12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import com.elralor.asuite.OnScreen;
import com.elralor.asuite.R;
import com.elralor.asuite.common.Barra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 8 to 11: readjust page, UHF inputs, FM and SAT output, monitor. */
public class PagesTest extends Avant12TestBase {

    private View page(int index) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index);
        idle();
        // Throws a NullPointerException if no fragment is tagged for that index.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index).getView();
    }

    /**
     * Sends only a down event and an up event 50 ms apart at x = 5, with no move events in
     * between. The change between yDown and yUp is what the bar reads as a swipe.
     */
    private void touch(View v, float yDown, float yUp) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, yDown, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, yUp, 0));
        idle();
    }

    @Test
    public void swipeAndTapOnABarReadjustThatChannel() {
        unit.setFilter(0, 0, 22, 22);
        unit.setFilter(1, 0, 27, 27);
        start(532204);
        connect();
        menu(R.id.action_menu_read);
        menu(R.id.action_menu_adjust);
        View root = page(2);
        Barra bar = root.findViewById(R.id.ajuste_f0);
        // both channels brought to the unit's output level 118: on the reference mark (40)
        assertEquals(40, bar.getProgress());
        assertEquals(40, ((Barra) root.findViewById(R.id.ajuste_f1)).getProgress());
        // Swiping up from y 300 to 50 raises the channel one step: byte 4 of unit filter 0 becomes
        // 4, and so does the channel's toneMode.
        touch(bar, 300, 50);
        assertEquals(4, unit.filter(0)[4]);
        assertEquals(4, current().channels[0].toneMode);
        // Reading the unit again shows that the bar follows the stored value, 41, not just the
        // touch. The other channel stays at 40.
        menu(R.id.action_menu_read);
        assertEquals(41, bar.getProgress());
        assertEquals(40, ((Barra) root.findViewById(R.id.ajuste_f1)).getProgress());
        // A tap at the bottom edge lowers the channel again: the byte becomes 3, and the next read
        // puts the bar back on 40.
        touch(bar, bar.getHeight() - 1, bar.getHeight() - 1);
        assertEquals(3, unit.filter(0)[4]);
        menu(R.id.action_menu_read);
        assertEquals(40, bar.getProgress());
    }

    /**
     * Phone-sized qualifiers and native graphics, so the label is laid out and measured as on a
     * real screen.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theReadjustPagesReferenceLabelShowsWholeOnAPhone() {
        start(532204);
        connect();
        menu(R.id.action_menu_read);
        OnScreen.assertBarLabelWhole(page(2).findViewById(R.id.ajuste_referencia));   // level and dBµV
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editUhfInputsDcChannelsLevelAndEqualiser() {
        start(532204);
        View root = page(0);
        root.findViewById(R.id.layout_dc_uhf1).performClick();
        idle();
        // Both the DC dialog and the channels dialog are shown under the tag "dialog".
        Dialog dc = fragmentDialog("dialog");
        ((RadioButton) dc.findViewById(R.id.rB_on)).setChecked(true);
        ((AlertDialog) dc).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, current().inputModes[0]);
        // Choosing ON sets inputModes[0] to 1, and the page label reads "ON".
        assertEquals("ON", ((TextView) root.findViewById(R.id.textView_uhf1_DC)).getText().toString());

        root.findViewById(R.id.channels_uhf2).performClick();
        idle();
        Dialog channels = fragmentDialog("dialog");
        // Checks that channel 48 is visible on screen in the basic channel grid, then ticks 25.
        OnScreen.assertCellShown(channels, cellWithText(channels.findViewById(R.id.dlg_channels_layout_basic), "48"));
        cellWithText(channels.findViewById(R.id.dlg_channels_layout_basic), "25").performClick();
        ((AlertDialog) channels).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming leaves exactly one SwitchSetting in group 1, with position 25.
        assertEquals(1, current().groups[1].size());
        assertEquals(25, ((SwitchSetting) current().groups[1].get(0)).position);

        ((Spinner) root.findViewById(R.id.spinner_nivel_salida)).setSelection(3);
        ((Spinner) root.findViewById(R.id.spinner_ecualizacion)).setSelection(2);
        idle();
        // limit is masked to its low 8 bits to read it unsigned. Level entry 3 gives 115, and
        // equaliser entry 2 gives minSlot 2.
        assertEquals(115, current().limit & 0xFF);
        assertEquals(2, current().minSlot);
    }

    @Test
    public void cancelInTheChannelEditorKeepsTheEntriesAsTheyWere() {
        // Gives input 1 one entry, read from the unit as 22 and 23.
        unit.setFilter(0, 0, 22, 23);
        start(532204);
        connect();
        menu(R.id.action_menu_read);
        View root = page(0);
        root.findViewById(R.id.channels_uhf1).performClick();
        idle();
        Dialog channels = fragmentDialog("dialog");
        android.widget.ListView list = channels.findViewById(R.id.dlg_channels_list);
        // Item views exist only after populateItems, which the click on entry 0 needs.
        org.robolectric.Shadows.shadowOf(list).populateItems();
        org.robolectric.Shadows.shadowOf(list).performItemClick(0);
        Spinner in = channels.findViewById(R.id.dlg_channels_spinner_ch_in);
        // Moves the input channel three places past its current value before adding a filter.
        in.setSelection(in.getSelectedItemPosition() + 3);
        idle();
        channels.findViewById(R.id.dlg_channels_add_filter).performClick();
        idle();
        ((AlertDialog) channels).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        SwitchSetting kept = (SwitchSetting) current().groups[0].get(0);
        assertEquals(22, kept.lnbType);
        assertEquals(23, kept.position);
    }

    @Test
    public void editFmAndSatOutputWithDcssUserBands() {
        start(532204);
        View root = page(1);
        ((ToggleButton) root.findViewById(R.id.fm_on)).performClick();
        ((ToggleButton) root.findViewById(R.id.sat_on)).performClick();
        idle();
        assertEquals(1, current().enabled);
        root.findViewById(R.id.spinner_at_fi).performClick();
        Spinner at = root.findViewById(R.id.spinner_at_fi);
        at.setSelection(12);
        idle();

        root.findViewById(R.id.txt_fi_lnb).performClick();
        idle();
        Dialog sat = fragmentDialog("dialog");
        sat.findViewById(R.id.rb_sat_dcss).performClick();
        ((RadioButton) sat.findViewById(R.id.rb_sat_dcss)).setChecked(true);
        // childOf returns the first CheckBox and the first EditText in this row, searching
        // depth-first.
        TableRow row = (TableRow) ((TableLayout) sat.findViewById(R.id.sat_config_dcss_table)).getChildAt(0);
        childOf(row, CheckBox.class).setChecked(true);
        childOf(row, EditText.class).setText("1420");
        ((AlertDialog) sat).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming stores slot 5, and the first table entry becomes active at 1420.
        assertEquals(5, current().slot);
        assertEquals(1420, current().table.entries[0].frequency);
        assertTrue(current().table.entries[0].active);
    }

    @Test
    public void theReferencesWithoutSatShowTheCatvOutput() {
        start(532201);
        View root = page(1);
        // Reference 532201 titles the output CATV and hides the LNB settings.
        assertEquals("CATV", ((TextView) root.findViewById(R.id.fi_title)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.layout_lnb).getVisibility());
        // Pages 2 and 3 are visited only to show that building them for this reference does not
        // throw.
        page(2);
        page(3);
    }

    @Test
    public void theCatvEqualiserListFollowsAReferenceChosenWhileTheOutputIsOff() {
        start(532204);
        page(1);
        clickActionBar(R.id.menu_references);
        Dialog picker = fragmentDialog("DialogReferences");
        // The reference is changed while page 1 is shown with its output still off.
        picker.findViewById(R.id.dialog_references_ref_1).performClick();
        ((AlertDialog) picker).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        View root = page(1);
        ((ToggleButton) root.findViewById(R.id.sat_on)).performClick();
        idle();
        // Once the output is switched on, the CATV equaliser spinner must list 21 entries for the
        // newly chosen reference.
        assertEquals(21, ((Spinner) root.findViewById(R.id.spinner_eq_fi)).getAdapter().getCount());
    }

    @Test
    public void monitorShowsTheUnitsReadingOfTheChosenChannel() {
        unit.setFilter(0, 0, 22, 22);
        unit.setFilter(1, 0, 27, 27);
        unit.setFilter(2, 0, 30, 30);
        start(532204);
        connect();
        menu(R.id.action_menu_read);
        View root = page(3);
        Spinner ch = root.findViewById(R.id.spinner_ch);
        TextView level = root.findViewById(R.id.txt_nivel);
        // Item 0 of the channel spinner is not a channel; the first filter's channel 22 sits at
        // item 1.
        assertEquals("22", ch.getAdapter().getItem(1));
        // The unit measures 22 (DVB-T) at 78 dBuV with 23.5 dB CNR, 27 (DVB-T2) at 83 with 28.5 dB
        // and nothing on 30; the SAT models show 4 dB less.
        ch.setSelection(1);
        // Selecting starts monitoring, so the test waits for the level text rather than for a
        // fixed time.
        waitFor(() -> level.getText().toString().equals("74 dB\u00b5V"), 5000);
        assertEquals(22, unit.monitoredChannel());
        assertEquals(Arrays.asList("74 dB\u00b5V", "23.5 dB", R.drawable.ic_warning, "CBER", "3.9E-4", R.drawable.ic_ok, R.drawable.dvb_t), readings(root));
        ch.setSelection(2);
        waitFor(() -> level.getText().toString().equals("79 dB\u00b5V"), 5000);
        assertEquals(27, unit.monitoredChannel());
        assertEquals(Arrays.asList("79 dB\u00b5V", "28.5 dB", R.drawable.ic_ok, "PER", "3.9E-5", R.drawable.ic_ok, R.drawable.dvb_t2), readings(root));
        ch.setSelection(3);
        // Channel 30 has no reading that would change the level text. The test counts commands
        // instead and waits until at least two more have been sent.
        int polls = unit.commands().size();
        waitFor(() -> unit.commands().size() > polls + 1, 5000);
        assertEquals(30, unit.monitoredChannel());
        // With no reading, every value shows a placeholder and every mark shows the error icon.
        assertEquals(Arrays.asList("-- dB\u00b5V", "-- dB", R.drawable.ic_error, "CBER", "-- E--", R.drawable.ic_error, R.drawable.ic_error), readings(root));
        // Goes back to item 0, so no channel is left selected when the test ends.
        ch.setSelection(0);
        idle();
    }

    /** Level, CNR with its mark, error rate title, value and mark, and the lock/standard mark, as shown. */
    private static List<Object> readings(View root) {
        List<Object> shown = new ArrayList<>();
        // The order of these ids sets the order of the list compared in the monitor test.
        for (int id : new int[]{R.id.txt_nivel, R.id.txt_cnr, R.id.image_cnr, R.id.title_cber, R.id.txt_cber, R.id.image_cber, R.id.image_lock}) {
            View v = root.findViewById(id);
            // An ImageView gives the resource id its drawable was created from; any other view is
            // cast to TextView and gives its text.
            shown.add(v instanceof ImageView ? shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() : ((TextView) v).getText().toString());
        }
        return shown;
    }

    /**
     * Checks the view itself before its children, so the first exact text match in depth-first
     * order wins. Returns null when nothing matches.
     */
    private static View cellWithText(View parent, String text) {
        if (parent instanceof TextView && text.equals(((TextView) parent).getText().toString())) return parent;
        if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                View v = cellWithText(((ViewGroup) parent).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static <T extends View> T childOf(View parent, Class<T> type) {
        // isInstance also matches subclasses, so the first view of that type or of a subclass is
        // returned, or null.
        if (type.isInstance(parent)) return type.cast(parent);
        if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                T v = childOf(((ViewGroup) parent).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }
}

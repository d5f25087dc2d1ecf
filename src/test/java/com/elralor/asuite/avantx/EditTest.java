/*
 * Robolectric tests that drive the configuration pages and their dialogs, then check the values
 * that land in the activity's ConfigData or, for autosearch, on the unit object. Each test calls
 * start with a reference number, finds views through page(), and calls idle() after every click or
 * selection so that queued UI work runs before anything is read. Dialogs are reached through the
 * fragment tag "dialog" and the dialog helper. Channel codes are checked through their top two
 * bits, which the tests compare with the index of the input's list.
 */
package com.elralor.asuite.avantx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/** Job 7: edit per input (channels, DC), output, FM, SAT/FI and LNB, autosearch. */
public class EditTest extends AvantxTestBase {

    /**
     * Casts the DialogFragment's dialog to the framework AlertDialog, so a fragment that builds
     * any other dialog class fails here with a ClassCastException rather than later in the test.
     */
    private AlertDialog dialog(String tag) {
        DialogFragment f = fragment(tag);
        return (AlertDialog) f.getDialog();
    }

    /**
     * Sends only an ACTION_DOWN at (1,1), with event time equal to down time and no ACTION_UP. The
     * FI step gives the spinner this touch just before setSelection.
     */
    private void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void aChannelRangeAddedInTheDialogLandsInTheInputList() {
        // A false second argument is used here, so the edit happens only in the activity's
        // ConfigData and nothing is checked on a unit.
        start(532131, false);
        page().getView().findViewById(R.id.channels_uhf2).performClick();
        idle();
        AlertDialog d = dialog("dialog");
        assertTrue(fragment("dialog") instanceof ChannelDialog2);
        d.findViewById(R.id.dlg_channels_add_filter).performClick();
        idle();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Index 1 is the list behind the uhf2 input that was clicked, so one added range gives one
        // entry there.
        assertEquals(1, activity.getConfig().slotLists[1].size());
        // Masking with 0xFF first turns the signed byte into 0..255 before the shift, so the top
        // two bits come out as 0..3 and never as a negative number. For example, (byte) 0x80 is
        // -128, which becomes 128 and then 2.
        assertEquals(1, ((activity.getConfig().slots[0].code & 0xFF) >> 6));
        ListView list = page().getView().findViewById(R.id.list_uhf2);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void anInputStartMovedAwayAndBackKeepsThePickedSpan() {
        start(532131, false);
        page().getView().findViewById(R.id.channels_uhf2).performClick();
        idle();
        AlertDialog d = dialog("dialog");
        Spinner in = d.findViewById(R.id.dlg_channels_spinner_ch_in);
        // Remembers the start channel the dialog proposed, so the selection can be moved one step
        // away and then restored before the end spinner is set.
        int proposed = in.getSelectedItemPosition();
        in.setSelection(proposed + 1);
        idle();
        in.setSelection(proposed);
        idle();
        ((Spinner) d.findViewById(R.id.dlg_channels_spinner_ch_in_end)).setSelection(1);
        idle();
        d.findViewById(R.id.dlg_channels_add_filter).performClick();
        idle();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, ((RankedItem) activity.getConfig().slotLists[1].get(0)).value);
    }

    @Test
    public void noMoreChannelsThanTheReferenceHoldsAreAdded() {
        start(532132, false);                    // 31 channels on this reference
        ConfigData c = activity.getConfig();
        // Fills all 31 slots with codes 1<<6 | (21+i). For example, i = 0 gives 64 | 21 = 85, so
        // every slot sits in list 1 with channels 21 to 51 and the reference has no free slot
        // left.
        for (int i = 0; i < 31; i++) {
            c.slots[i].code = (byte) (1 << 6 | (21 + i));
            c.slots[i].arg = (byte) (21 + i);
        }
        // The lists are derived from the slots, so they are rebuilt after the raw codes are
        // written directly.
        c.rebuildLists();
        page().getView().findViewById(R.id.channels_uhf1).performClick();
        idle();
        dialog("dialog").findViewById(R.id.dlg_channels_add_filter).performClick();
        idle();
        assertNotNull(alert(R.string.dlg_channels_max_channels_title));
        // The add on uhf1 must be refused, with the max-channels alert, and leave list 0 empty.
        assertEquals(0, c.slotLists[0].size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void referencesEndingIn3UseTheDabChannelDialog() {
        start(532133, false);
        page().getView().findViewById(R.id.channels_uhf4).performClick();
        idle();
        assertTrue(fragment("dialog") instanceof ChannelsDialogFragment2);
        AlertDialog d = dialog("dialog");
        ImageView add = d.findViewById(R.id.dlg_channels_add_filter);
        Bitmap on = ((BitmapDrawable) add.getDrawable()).getBitmap();
        // On a blank or uniform bitmap the centre pixel would equal the pixel at one quarter, so a
        // difference shows that some sign is drawn. Native graphics mode is needed to get real
        // pixel values.
        assertNotEquals("add shows no sign", on.getPixel(on.getWidth() / 2, on.getHeight() / 2), on.getPixel(on.getWidth() / 4, on.getHeight() / 4));
        d.findViewById(R.id.dlg_channels_dab_rdbDAB).performClick();
        // Picking the DAB radio button disables add, and its drawable must change as well,
        // compared bitmap to bitmap.
        assertFalse(add.isEnabled());
        assertFalse("disabled add looks the same", on.sameAs(((BitmapDrawable) add.getDrawable()).getBitmap()));
        // Switching back to VUHF re-enables add, so a range can be added and confirmed into list 3
        // for uhf4.
        d.findViewById(R.id.dlg_channels_dab_rdbVUHF).performClick();
        d.findViewById(R.id.dlg_channels_add_filter).performClick();
        idle();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, activity.getConfig().slotLists[3].size());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onAPhoneBothChannelDialogsShowThePickedChannels() {
        // Runs the same checks on both channel dialogs. Each pair holds a reference and the button
        // of the input to open.
        for (int[] job : new int[][] {{532131, R.id.channels_uhf1}, {532133, R.id.channels_uhf4}}) {   // ChannelDialog2, the DAB one
            start(job[0], false);
            page().getView().findViewById(job[1]).performClick();
            idle();
            AlertDialog d = dialog("dialog");
            Spinner in = d.findViewById(R.id.dlg_channels_spinner_ch_in);
            for (int i = 0; i < in.getCount(); i++) {
                // Matches items by their string form. If no item reads "23", the selection stays
                // where it was and the assertion after the loop fails.
                if (String.valueOf(in.getItemAtPosition(i)).equals("23")) in.setSelection(i);
            }
            idle();
            ((Spinner) d.findViewById(R.id.dlg_channels_spinner_ch_in_end)).setSelection(2);
            idle();
            View room = d.findViewById(R.id.dlg_channels_list);
            int[] at = new int[2];
            room.getLocationInWindow(at);
            // The right edge of the dialog's channel list in window coordinates is the limit every
            // spinner must stay within.
            int right = at[0] + room.getWidth();
            for (int id : new int[] {R.id.dlg_channels_spinner_ch_in, R.id.dlg_channels_spinner_ch_in_end,
                    R.id.dlg_channels_spinner_ch_out, R.id.dlg_channels_spinner_ch_out_end}) {
                Spinner s = d.findViewById(id);
                TextView shown = (TextView) s.getSelectedView();
                String pick = shown.getText().toString();
                s.getLocationInWindow(at);
                assertFalse(pick.isEmpty());
                // Each spinner must end inside that edge, and its selected text must measure no
                // wider than the text view's width minus its left and right padding, so the pick
                // is neither pushed off the dialog nor clipped.
                assertTrue(pick + " off the dialog", at[0] + s.getWidth() <= right);
                assertTrue(pick + " cut", shown.getPaint().measureText(pick)
                        <= shown.getWidth() - shown.getPaddingLeft() - shown.getPaddingRight());
            }
            assertEquals("23", String.valueOf(in.getSelectedItem()));
            // Tears down the activity at the end of each pass, so the second job starts from a
            // fresh activity.
            tearDown();
        }
    }

    @Test
    public void catvChannelTypeUsesTheCatvChannelDialog() {
        start(532182, false);
        // The variant is set before the click, because the dialog class is chosen when the
        // channels button is pressed.
        activity.getConfig().setVariant((byte) 1);
        page().getView().findViewById(R.id.channels_uhf1).performClick();
        idle();
        assertTrue(fragment("dialog") instanceof DeviceChannelDialog);
        AlertDialog d = dialog("dialog");
        d.findViewById(R.id.dlg_channels_add_filter).performClick();
        idle();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, activity.getConfig().slotLists[0].size());
    }

    @Test
    public void theDcDialogSetsTheSupplyOfItsInput() {
        start(532131, false);
        page().getView().findViewById(R.id.layout_dc_uhf3).performClick();
        idle();
        AlertDialog d = dialog("dialog");
        ((RadioButton) d.findViewById(R.id.rB_on)).setChecked(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Bit field 2 belongs to the third input, uhf3. Choosing ON stores 1 there and the page
        // label reads "ON".
        assertEquals(1, activity.getConfig().getBitField(2));
        assertEquals("ON", ((TextView) page().getView().findViewById(R.id.textView_uhf3_DC)).getText().toString());
    }

    @Test
    public void outputSlopeFmSatLevelAndLnbModeAreEdited() {
        start(532131, false);
        Spinner slope = page().getView().findViewById(R.id.spinner_ecualizacion);
        slope.setSelection(2);
        idle();
        // The slope spinner's items are Byte objects, and the selected byte is stored unchanged as
        // the config offset.
        assertEquals(((Byte) slope.getSelectedItem()).byteValue(), activity.getConfig().offset);

        // FM, SAT, FI and LNB controls sit on the second page, so the pager moves there and the
        // view is fetched again.
        activity.pager.setCurrentItem(1);
        idle();
        View v = page().getView();
        ToggleButton fm = v.findViewById(R.id.fm_on);
        ToggleButton sat = v.findViewById(R.id.sat_on);
        String fmOff = fm.getText().toString(), satOff = sat.getText().toString();
        fm.performClick();
        idle();
        assertEquals(1, activity.getConfig().flag);
        sat.performClick();
        idle();
        // each toggle reads differently on and off
        assertNotEquals(fmOff, fm.getText().toString());
        assertNotEquals(satOff, sat.getText().toString());
        Spinner fi = v.findViewById(R.id.spinner_at_fi);
        touch(fi);
        // Position 10 is expected to be stored as limit 10, with no conversion between them.
        fi.setSelection(10);
        idle();
        assertEquals(10, activity.getConfig().limit);
        v.findViewById(R.id.txt_fi_lnb).performClick();
        idle();
        AlertDialog d = dialog("dialog");
        ((Switch) d.findViewById(R.id.switch_remoto_local)).setChecked(true);
        ((RadioButton) d.findViewById(R.id.rB_HH)).setChecked(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The remote switch and the HH radio button together are expected to give variant 4.
        assertEquals(4, activity.getConfig().variant);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xlarge-land")
    public void onALargeScreenOnePageEditsInputsAndFm() {
        start(532131, false);
        // On an xlarge landscape screen the activity reports layout mode 1 and shows one
        // AvantxConfigFragment that holds the DC, FM and channel controls together.
        assertEquals(1, activity.layoutMode);
        assertTrue(page() instanceof AvantxConfigFragment);
        View v = page().getView();
        v.findViewById(R.id.layout_dc_uhf1).performClick();
        idle();
        AlertDialog d = dialog("dialog");
        ((RadioButton) d.findViewById(R.id.rB_auto)).setChecked(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Choosing auto on uhf1 stores 0 in bit field 0, the opposite value to the ON case for
        // uhf3.
        assertEquals(0, activity.getConfig().getBitField(0));
        v.findViewById(R.id.fm_on).performClick();
        idle();
        assertEquals(1, activity.getConfig().flag);
        v.findViewById(R.id.channels_uhf1).performClick();
        idle();
        assertTrue(fragment("dialog") instanceof ChannelDialog2);
    }

    @Test
    public void theAutosearchToggleSwitchesItOnTheUnit() {
        // Started with true and reference 532132, the page must show the autosearch layout. One
        // click sets mode 1 and timeout 30 on the unit and leaves the toggle checked.
        start(532132, true);
        ToggleButton toggle = page().getView().findViewById(R.id.autosearch_on);
        assertEquals(View.VISIBLE, page().getView().findViewById(R.id.autosearch_layout).getVisibility());
        toggle.performClick();
        idle();
        assertEquals(1, unit.autosearchMode);
        assertEquals(30, unit.autosearchTimeout);
        assertTrue(toggle.isChecked());
    }
}

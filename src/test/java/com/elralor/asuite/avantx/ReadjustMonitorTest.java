/*
 * Tests readjusting a channel's gain by swiping its bar, monitoring one channel, and building a
 * PDF measurement report saved through the document picker. Every test that uses the unit starts
 * it with slot 0 on channel 30 through startWithChannel, or does the same by hand to clear the
 * unit's flags first. Pages are reached with pager.setCurrentItem, 2 for readjust and 3 for
 * monitor and the PDF button, and slow work on the unit is waited out with waitFor and a timeout
 * in milliseconds.
 */
package com.elralor.asuite.avantx;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import com.elralor.asuite.stubs.AvantxUsbUnit;
import com.elralor.asuite.stubs.PdfNativeStandIn;
import com.elralor.asuite.stubs.UsbUnitConnection;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9 and 10: readjust a channel, monitor a channel, PDF measurement report. */
public class ReadjustMonitorTest extends AvantxTestBase {

    /**
     * Sends a DOWN at fromY and an UP at toY 50 ms later, at x = 10, with no MOVE in between. A
     * smaller toY is an upward swipe.
     */
    private void swipe(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, toY, 0));
        idle();
    }

    private MainActivity startWithChannel() {
        // Slot 0 from 0, 30, 30 gives code 0<<6 | 30: channel 30 in the first input's list.
        plug(532131).setSlot(0, 0, 30, 30);
        return start(532131);
    }

    @Test
    public void swipingABarReadjustsThatChannelOnTheUnit() {
        startWithChannel();
        menu(R.id.action_menu_adjust);
        // Waits until the unit has started one adjust, its 0x08 flag bit is clear, and the
        // progress dialog is gone, so the readjust page reads a finished adjust.
        waitFor(() -> unit.adjustStarts == 1 && (unit.flags & 0x08) == 0 && !activity.progressDialog.isShowing(), 8000);
        activity.pager.setCurrentItem(2);
        idle();
        // the channel's bar at the unit's level, mid gain on the output level 115 (drawn at 40); past it nothing
        Barra bar = page().getView().findViewById(R.id.ajuste_f0);
        assertFalse(bar.isIndeterminate());
        assertEquals(40, bar.getProgress());
        // Only slot 0 holds a channel, so the second bar stays at 0.
        assertEquals(0, ((Barra) page().getView().findViewById(R.id.ajuste_f1)).getProgress());
        swipe(bar, 300, 100);                  // up: one step more
        // One upward swipe moves the unit's level for slot 0 to 4 and counts as one readjust.
        assertEquals(4, unit.slotLevel(0));
        assertEquals(1, unit.readjusts);
        activity.pager.setCurrentItem(0);
        idle();
        activity.pager.setCurrentItem(2);      // back on the page, it reads the unit again
        idle();
        assertEquals(41, ((Barra) page().getView().findViewById(R.id.ajuste_f0)).getProgress());
    }

    @Test
    public void readjustNeedsAnAdjustedUnit() {
        plug(532131).setSlot(0, 0, 30, 30);
        // Clears the flags before start, so the unit is seen as never adjusted from the first
        // read.
        unit.flags = 0;                          // never adjusted
        start(532131);
        activity.pager.setCurrentItem(2);
        idle();
        assertEquals(str(R.string.text_no_ajus), ((TextView) page().getView().findViewById(R.id.txt_ajus_info)).getText().toString());
        swipe(page().getView().findViewById(R.id.ajuste_f0), 300, 100);
        // The swipe must not reach the unit while the page shows the not-adjusted text.
        assertEquals(0, unit.readjusts);
    }

    @Test
    public void monitoringAChannelShowsItsReadingsAndStopsOnDashes() {
        startWithChannel();
        activity.pager.setCurrentItem(3);
        idle();
        Spinner channels = page().getView().findViewById(R.id.spinner_ch);
        // Item 0 is the entry that stops monitoring, and item 1 is slot 0's channel, 30.
        assertEquals("30", channels.getAdapter().getItem(1));
        channels.setSelection(1);
        idle();
        TextView level = page().getView().findViewById(R.id.txt_nivel);
        // A reading starts with a digit, while the dashes shown before it do not, so the wait ends
        // at the first real value.
        waitFor(() -> Character.isDigit(level.getText().charAt(0)), 5000);
        // unit: level 60 + 30 % 17 + 30 = 103 dBµV; the BASIC/PRO.SAT readings are shown 4 dB lower
        assertEquals("99.5 dBµV", level.getText().toString());
        assertEquals(30, unit.monitoredChannel);
        channels.setSelection(0);
        idle();
        // Selecting item 0 stops monitoring on the unit, which then reports channel 0.
        waitFor(() -> unit.monitoredChannel == 0, 4000);
        assertEquals(0, unit.monitoredChannel);
    }

    @Test
    @Config(shadows = {UsbUnitConnection.class, PdfNativeStandIn.class})
    public void thePdfReportSweepsTheChannelsAndIsWrittenToThePickedFile() throws Exception {
        startWithChannel();
        activity.pager.setCurrentItem(3);
        idle();
        page().getView().findViewById(R.id.button_pdf).performClick();
        idle();
        DialogFragment pdf = fragment("DialogPDF");
        ((android.app.AlertDialog) pdf.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] found = new Intent[1];
        waitFor(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next;
            // Drains every intent sent for a result on each poll and keeps only the
            // CREATE_DOCUMENT one, since other requests may be queued ahead of it.
            while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (Intent.ACTION_CREATE_DOCUMENT.equals(next.intent.getAction())) found[0] = next.intent;
            }
            return found[0] != null;
        }, 15000);
        Intent create = found[0];
        assertNotNull(create);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).startsWith("AvantX-report_"));
        File out = new File(context().getCacheDir(), "report.pdf");
        Uri picked = Uri.parse("content://documents/report.pdf");
        // The chosen URI is backed by a cache file, so the bytes the activity writes can be read
        // back after the result is delivered.
        shadowOf(context().getContentResolver()).registerOutputStream(picked, new java.io.FileOutputStream(out));
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertEquals(str(R.string.pdf_saved_in), toast());
        String written = new String(java.nio.file.Files.readAllBytes(out.toPath()), "US-ASCII");
        // The file must start with the PDF header and contain at least one page object.
        assertTrue(written.startsWith("%PDF"));
        assertTrue(written.contains("/Type /Page "));
        // After the sweep, monitoring is left off on the unit.
        assertEquals(0, unit.monitoredChannel);
    }
}

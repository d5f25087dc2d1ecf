/*
 * Robolectric tests exercise the Reajuste page (pager index 2), the Monitor page (index 3) and the
 * PDF report against an Avant9UsbUnit. Most tests plug in a unit whose slot 0 spans channels
 * 21–22, with a signal set on each channel and the ADJUSTED flag raised, and only then start the
 * activity. Pages are driven by synthetic touches, spinner selections and button clicks. Results
 * are checked on the unit through its command counters, slot step and flags, and on screen through
 * labels and toasts. The PDF test answers the document-creation request with a content Uri backed
 * by a cache file and reads back the written bytes.
 */
package com.elralor.asuite.avant9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elralor.asuite.OnScreen;
import com.elralor.asuite.R;
import com.elralor.asuite.stubs.Avant9UsbUnit;
import com.elralor.asuite.stubs.PdfNativeStandIn;
import com.elralor.asuite.stubs.UsbUnitConnection;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The Reajuste and Monitor pages against an adjusted unit, and the PDF report. */
public class PagesOnUnitTest extends Avant9TestBase {

    /**
     * The unit must exist and be plugged in before start so the activity connects to it; the
     * monitor asserts show that 95 and 30 come back as the channel 21 level and SNR.
     */
    private void startAdjustedUnit(int ref) {
        unit = new Avant9UsbUnit(ref);
        unit.setSlot(0, 21, 22);
        unit.setSignal(21, 1, 95, 30);
        // Channel 22's level of 80 is expected on the monitor as "< 85 dBµV", so levels under 85
        // are shown as a bound rather than a value.
        unit.setSignal(22, 1, 80, 20);
        unit.setFlags(Avant9UsbUnit.ADJUSTED);
        unit.plugIn();
        start(0, ref);
    }

    private void showPage(int index) {
        activity.viewPager.setCurrentItem(index);
        idle();
    }

    /**
     * Sends a down at downY and an up at upY 50 ms later, both at x 10; equal y values act as a
     * tap and downY greater than upY as an upward swipe.
     */
    private static void touch(View v, float downY, float upY) {
        long t = SystemClock.uptimeMillis();
        // The obtain arguments are down time, event time, action, x, y and meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, downY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, upY, 0));
        idle();
    }

    @Test
    public void reajusteSwipeAndTapChangeOneGain() {
        startAdjustedUnit(532031);
        showPage(2);
        View bar = activity.findViewById(R.id.ajuste_f0);
        touch(bar, 400, 100);                       // swipe up
        // slotStep is read from the unit, so the gesture must send the new step, not only redraw
        // the bar.
        assertEquals(6, unit.slotStep(0));
        touch(bar, 10000, 10000);                   // tap low on the bar
        assertEquals(4, unit.slotStep(0));
        touch(activity.findViewById(R.id.ajuste_f1), 400, 100);   // a free filter: nothing sent
        // Two sends of 0x1382 in total, one per gesture on ajuste_f0; the swipe on the free filter
        // adds none.
        assertEquals(2, unit.count(0x1382));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reajusteLabelsShowWholeOnAPhone() {
        // Native graphics give real text measurement, so getLineCount reflects actual wrapping at
        // phone width.
        startAdjustedUnit(532031);
        showPage(2);
        TextView range = activity.findViewById(R.id.txt_f0);
        assertEquals("21-22", range.getText().toString());
        // One line means the "21-22" range label fits without wrapping.
        assertEquals(1, range.getLineCount());
        OnScreen.assertBarLabelWhole(activity.findViewById(R.id.ajuste_referencia));   // level and dBµV
        OnScreen.assertBarLabelWhole(activity.findViewById(R.id.ajuste_f0));
    }

    @Test
    public void reajusteReportsAFailedReadjust() {
        startAdjustedUnit(532031);
        showPage(2);
        // Spoils the unit's reply to 0x1382, so the readjust started by the swipe fails and the
        // error toast is expected.
        unit.corruptNextReplyTo(0x1382);
        touch(activity.findViewById(R.id.ajuste_f0), 400, 100);
        assertEquals(str(R.string.mensaje_reajust_error), toast());
    }

    @Test
    public void reajusteDoesNothingBeforeAnAdjustment() {
        // No ADJUSTED flag is set here, so a swipe must send nothing and the info label must show
        // the not-adjusted text.
        unit = new Avant9UsbUnit(532031);
        unit.setSlot(0, 21, 22);
        unit.plugIn();
        start(0, 532031);
        showPage(2);
        touch(activity.findViewById(R.id.ajuste_f0), 400, 100);
        assertEquals(0, unit.count(0x1382));
        assertEquals(str(R.string.text_no_ajus), ((TextView) activity.findViewById(R.id.txt_ajus_info)).getText().toString());
    }

    @Test
    public void monitorShowsLockLevelAndSnrAndStepsChannels() {
        // Reference 532021 offers monitoring and a three-entry channel spinner; entry 1 is
        // expected to show channel 21's readings.
        startAdjustedUnit(532021);
        showPage(3);
        Spinner channels = activity.findViewById(R.id.spinner_ch);
        assertEquals(3, channels.getCount());
        channels.setSelection(1);
        idle();
        TextView level = activity.findViewById(R.id.txt_nivel), snr = activity.findViewById(R.id.txt_snr);
        // Readings arrive asynchronously, so the label is polled for up to 4 s; assertTrue fails
        // if it never matches.
        assertTrue(waitFor(() -> level.getText().toString().equals("95 dBµV"), 4000));
        assertEquals("30 dB", snr.getText().toString());
        // The next button moves to channel 22, whose level 80 and SNR 20 are expected.
        activity.findViewById(R.id.button_next).performClick();
        assertTrue(waitFor(() -> level.getText().toString().equals("< 85 dBµV"), 4000));
        assertEquals("20 dB", snr.getText().toString());
        // The unit stays in monitoring mode while the page is shown; leaving for page 0 must clear
        // the flag within 4 s.
        assertTrue((unit.flags() & Avant9UsbUnit.MONITORING) != 0);
        showPage(0);
        assertTrue(waitFor(() -> (unit.flags() & Avant9UsbUnit.MONITORING) == 0, 4000));
    }

    @Test
    public void monitorIsNotOfferedOnBasicReferences() {
        // Reference 532001 has no monitor: the info label says so and the channel spinner is
        // disabled.
        startAdjustedUnit(532001);
        showPage(3);
        assertEquals(str(R.string.text_no_available), ((TextView) activity.findViewById(R.id.txt_mon_info)).getText().toString());
        assertTrue(!activity.findViewById(R.id.spinner_ch).isEnabled());
    }

    @Test
    @Config(shadows = {UsbUnitConnection.class, PdfNativeStandIn.class})
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfReportIsWrittenToThePickedFile() throws Exception {
        startAdjustedUnit(532021);
        showPage(3);
        activity.findViewById(R.id.button_pdf).performClick();
        idle();
        AlertDialog form = dialog("DialogPDF");
        ((EditText) form.findViewById(R.id.pdf_edit_user)).setText("Ana");
        ((EditText) form.findViewById(R.id.pdf_edit_place)).setText("Roof");
        ((EditText) form.findViewById(R.id.pdf_edit_desc)).setText("Mast 2");
        press(form, DialogInterface.BUTTON_POSITIVE);
        // Building the report may take long, so up to 20 s is allowed for the activity to ask for
        // a target file.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 20000));
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The suggested name is "Avant9-report_", then exactly ten digits, then ".pdf".
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).matches("Avant9-report_\\d{10}\\.pdf"));
        // Building the report sends at least four 0x1782 requests to the unit.
        assertTrue(unit.count(0x1782) >= 4);

        File out = new File(activity.getCacheDir(), "report.pdf");
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Areport.pdf");
        // The content resolver writes the picked Uri into a cache file, and the result delivered
        // next hands that Uri to the activity.
        shadowOf(activity.getContentResolver()).registerOutputStream(picked, new java.io.FileOutputStream(out));
        shadowOf(activity).receiveResult(create, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertEquals(str(R.string.pdf_saved_in), toast());
        // Read as US-ASCII because only the header and structure keywords are checked.
        String pdf = new String(java.nio.file.Files.readAllBytes(out.toPath()), "US-ASCII");
        // "%PDF" opens every PDF file, and "/Count 2" in the page tree means the report has two
        // pages.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 2"));
        // After saving, the activity starts an ACTION_VIEW intent to open the file.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        System.gc();    // the cleaners of what the report left behind run now, under native graphics
    }
}

/*
 * Checks the per-filter offset on the readjust page. Each test seeds filters on amp, connects
 * powered and shows page 1. Then it drives the bars with synthetic touch pairs and reads the
 * offset amp received at index 2 of each filter, as well as the bar text, the page buttons and the
 * info text.
 */
package com.elralor.asuite.smartnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elralor.asuite.R;
import com.elralor.asuite.common.Barra;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 11: per-filter offset on the readjust page, by swipe or tap, and its page buttons. */
public class ReadjustTest extends SmartnovaTestBase {

    /**
     * Sends a down and an up 50 ms apart at x = 10. An up above the down raises the offset, one
     * below lowers it, and equal Y values act as a tap.
     */
    private void swipe(int barId, float fromY, float toY) {
        View bar = activity.findViewById(barId);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, toY, 0);
        bar.dispatchTouchEvent(down);
        bar.dispatchTouchEvent(up);
        idle();
    }

    private MainActivity onReadjustPage(int filters) {
        // Slot i gets input i % 3 and channel 21 + i, so 14 filters cover channels 21 to 34.
        for (int i = 0; i < filters; i++) amp.setFilter(i, i % 3, 21 + i, 21 + i);
        connected(true);
        showPage(1);
        return activity;
    }

    @Test
    public void swipeUpRaisesAndSwipeDownLowersTheOffset() {
        onReadjustPage(2);
        swipe(R.id.ajuste_f1, 300, 100);
        // The stored offset is shown relative to 3: stored 4 reads "+1", and two steps down from 3
        // store 1 and read "-2".
        assertEquals(4, amp.filter(1)[2]);
        assertEquals("+1", ((Barra) activity.findViewById(R.id.ajuste_f1)).getText());

        swipe(R.id.ajuste_f0, 100, 300);
        swipe(R.id.ajuste_f0, 100, 300);
        assertEquals(1, amp.filter(0)[2]);
        assertEquals("-2", ((Barra) activity.findViewById(R.id.ajuste_f0)).getText());
    }

    @Test
    public void tapAboveOrBelowTheMiddleStepsTheOffset() {
        onReadjustPage(1);
        Barra bar = activity.findViewById(R.id.ajuste_f0);
        int h = bar.getHeight();
        // A tap at the bottom edge lowers 3 to 2, and two taps at the top then raise it to 4.
        swipe(R.id.ajuste_f0, h - 1, h - 1);
        assertEquals(2, amp.filter(0)[2]);
        swipe(R.id.ajuste_f0, 0, 0);
        swipe(R.id.ajuste_f0, 0, 0);
        assertEquals(4, amp.filter(0)[2]);
    }

    @Test
    public void offsetStopsAtItsLimitsAndEmptySlotsSendNothing() {
        amp.setFilter(0, 0, 21, 21);
        amp.config[1] = 0x60; // offset 6
        onReadjustPage(0);
        // At offset 6 a raise sends nothing, and neither does the bar of empty slot 5. count(1, 6)
        // counts the offset sends.
        swipe(R.id.ajuste_f0, 300, 100);
        swipe(R.id.ajuste_f5, 300, 100);
        assertEquals(0, amp.count(1, 6));
    }

    @Test
    public void pageButtonsShowTheNextElevenFilters() {
        // The first page holds slots 0 to 10. Next shows slots 11 to 13 (channels 32 to 34) in
        // bars 0 to 2 and leaves bar 3 empty, so bar 2's raise lands on filter 13.
        onReadjustPage(14);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.readjust_btn_before).getVisibility());
        assertEquals("21", text(R.id.txt_f0));
        activity.findViewById(R.id.readjust_btn_next).performClick();
        assertEquals("32", text(R.id.txt_f0));
        assertEquals("--", text(R.id.txt_f3));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.readjust_btn_next).getVisibility());
        swipe(R.id.ajuste_f2, 300, 100);
        assertEquals(4, amp.filter(13)[2]);
        activity.findViewById(R.id.readjust_btn_before).performClick();
        assertEquals("21", text(R.id.txt_f0));
    }

    @Test
    public void lockedOrUnsupportedAmplifierIsNotReadjusted() {
        // modeFlag 0x06 shows the locked toast and sends no offset.
        amp.modeFlag = 0x06;
        onReadjustPage(1);
        swipe(R.id.ajuste_f0, 300, 100);
        assertEquals(activity.getString(R.string.mensaje_password_locked), ShadowToast.getTextOfLatestToast());
        assertEquals(0, amp.count(1, 6));
    }

    @Test
    public void withoutAdjustSupportThePageSaysSo() {
        // With modeFlag 0, the page states there is no adjust support and ignores swipes.
        amp.modeFlag = 0;
        onReadjustPage(1);
        assertEquals(activity.getString(R.string.text_no_ajus), text(R.id.txt_ajus_info));
        swipe(R.id.ajuste_f0, 300, 100);
        assertEquals(0, amp.count(1, 6));
    }

    @Test
    public void barsAreHiddenOnceTheAmplifierIsDisconnected() {
        onReadjustPage(1);
        assertTrue(activity.findViewById(R.id.tabla_barras).isShown());
        // Disconnecting through the header hides the bar table and shows the not-connected text.
        activity.findViewById(R.id.menu_text_connect).performClick();
        idle();
        assertEquals(activity.getString(R.string.text_no_connect), text(R.id.txt_ajus_info));
        assertFalse(activity.findViewById(R.id.tabla_barras).isShown());
    }
}

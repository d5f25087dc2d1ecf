/*
 * Exercises the readjust page, where each bar stands for one filter read from the unit. A tap or a
 * vertical swipe on a bar steps that filter's level by one on the unit and in the device config,
 * and the page buttons move through the filters in pages. Every test reads the unit first and then
 * switches the ViewPager to page 1.
 */
package com.elralor.asuite.smartkom;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elralor.asuite.R;

import org.junit.Test;

public class ReadjustTest extends SmartkomTestBase {

    /**
     * Sends a down at downY and an up at upY 50 ms later, both at x = 5, then drains the main
     * looper so the level change reaches the unit before the test asserts.
     */
    private void touch(View bar, float downY, float upY) {
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, downY, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, upY, 0));
        idle();
    }

    private void readOnReadjustPage() {
        connected(531910);
        menu(R.id.action_menu_read);
        activity.viewPager.setCurrentItem(1);
        idle();
    }

    @Test
    public void tapAndSwipeStepOneFilterLevel() {
        unit.setSlot(0, 0, 25, 3);
        unit.setSlot(1, 0, 22, 3);
        readOnReadjustPage();
        View bar0 = activity.findViewById(R.id.ajuste_f0);
        View bar1 = activity.findViewById(R.id.ajuste_f1);
        assertEquals("22", text((TextView) activity.findViewById(R.id.txt_f0)));

        touch(bar0, 1, 1);                      // upper half of the bar for channel 22 (slot 1)
        assertEquals(4, unit.slot(1)[2]);
        assertEquals(4, activity.device.config.channels[1].level);
        // The bar's label shows the step from the level that was read, so going from 3 to 4 reads
        // +1.
        assertEquals("+1", ((Barra) bar0).getText());

        touch(bar1, 10, 10 + 150);              // swipe down on the bar for channel 25 (slot 0)
        assertEquals(2, unit.slot(0)[2]);
        // A 150-pixel downward swipe lowers slot 0 from 3 to 2, and the label reads -1.
        assertEquals("-1", ((Barra) bar1).getText());
    }

    @Test
    public void pageButtonsShowTheNextElevenFilters() {
        // Thirteen filters with channels 21 to 33 spread over three inputs; with eleven per page,
        // the second page holds only 32 and 33, so its third row shows -- and Next is hidden on
        // that last page.
        for (int i = 0; i < 13; i++) unit.setSlot(i, i % 3, 21 + i, 3);
        readOnReadjustPage();
        View next = activity.findViewById(R.id.readjust_btn_next);
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        assertEquals("32", text((TextView) activity.findViewById(R.id.txt_f0)));
        assertEquals("--", text((TextView) activity.findViewById(R.id.txt_f2)));
        assertEquals(View.INVISIBLE, next.getVisibility());
        activity.findViewById(R.id.readjust_btn_before).performClick();
        assertEquals("21", text((TextView) activity.findViewById(R.id.txt_f0)));
    }
}

/*
 * Drives the avant6 readjust page, pager item 1, against a plugged unit. After an automatic
 * adjustment run from the menu, swipes on one channel's bar must change only that channel's manual
 * level on the unit. The page buttons must step between pages of slots. A second test checks that
 * swipes send nothing when the unit's flags deny readjusting or when a pin lock is in force.
 */
package com.elralor.asuite.avant6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elralor.asuite.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 7: readjust one channel's level on the readjust page. */
public class ReadjustTest extends Avant6TestBase {

	/**
	 * Sends only a down and an up event, 50 ms apart at x = 5, with no move in between, then idles
	 * the looper so queued work runs; a smaller toY than fromY is an upward swipe.
	 */
	private void gesture(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, toY, 0));
		idle();
	}

	/**
	 * Idling after the page change lets the pager build or refresh the page before page() looks it
	 * up.
	 */
	private View readjustPage() {
		activity.viewPager.setCurrentItem(1);
		idle();
		return page();
	}

	@Test
	public void swipeAndTapChangeOneLevelAndTheButtonsTurnPages() {
		plug(532601);
		// Thirteen slots hold channels 21 to 33. The second page starts at slot 11, so its first
		// label reads 21 + 11 = 32 and its third bar falls on slot 13, past the last slot.
		for (int i = 0; i < 13; i++) unit.setSlot(i, i % 2, 21 + i);
		start();
		menu(R.id.action_adjust);
		// Waits until the unit has left adjusting and the latest dialog, if there is one, is
		// closed.
		waitFor(() -> !unit.isAdjusting() && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		View aj = readjustPage();
		assertEquals("21", ((TextView) aj.findViewById(R.id.txt_f0)).getText().toString());
		// after the adjustment each channel's bar shows its level, mid gain on the output level 105 (drawn at 40)
		Barra bar = aj.findViewById(R.id.ajuste_f0);
		assertFalse(bar.isIndeterminate());
		assertEquals(40, bar.getProgress());

		gesture(bar, 300, 50);
		assertEquals(4, unit.getManualLevel(0));
		gesture(aj.findViewById(R.id.ajuste_f1), 400, 600);
		assertEquals(2, unit.getManualLevel(1));
		activity.viewPager.setCurrentItem(0);
		aj = readjustPage();                       // back on the page, it reads the unit again
		// The raised channel now draws one step above 40 and the lowered one one step below.
		assertEquals(41, ((Barra) aj.findViewById(R.id.ajuste_f0)).getProgress());
		assertEquals(39, ((Barra) aj.findViewById(R.id.ajuste_f1)).getProgress());

		assertEquals(View.VISIBLE, aj.findViewById(R.id.readjust_btn_next).getVisibility());
		aj.findViewById(R.id.readjust_btn_next).performClick();
		assertEquals("32", ((TextView) aj.findViewById(R.id.txt_f0)).getText().toString());
		assertEquals(0, ((Barra) aj.findViewById(R.id.ajuste_f2)).getProgress());   // no channel there
		assertEquals(View.VISIBLE, aj.findViewById(R.id.readjust_btn_before).getVisibility());
		aj.findViewById(R.id.readjust_btn_before).performClick();
		assertEquals("21", ((TextView) aj.findViewById(R.id.txt_f0)).getText().toString());
	}

	@Test
	public void noReadjustWithoutTheUnitsPermissionOrWhenLocked() {
		// With flags 0 the page shows text_no_ajus, and a swipe then sends no 0x1382 frame.
		plug(532601).setSlot(0, 0, 21).setFlags(0);
		start();
		View aj = readjustPage();
		assertEquals(activity.getString(R.string.text_no_ajus), ((TextView) aj.findViewById(R.id.txt_ajus_info)).getText().toString());
		gesture(aj.findViewById(R.id.ajuste_f0), 300, 50);
		assertEquals(0, unit.count(0x1382));

		quiet();
		unit.setPin(12);
		unit.setFlags(0x02 | 0x04);
		// Polls at once so the app learns the new pin and flags before the swipe; a checked
		// exception fails the test as an AssertionError.
		try { activity.device.pollStatus(); } catch (Exception e) { throw new AssertionError(e); }
		gesture(aj.findViewById(R.id.ajuste_f0), 300, 50);
		assertEquals(activity.getString(R.string.mensaje_password_locked), toast());
		assertEquals(0, unit.count(0x1382));
	}
}

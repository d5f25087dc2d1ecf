/*
 * Tests editing the configuration on the activity's page with no unit plugged in: DC mode, the
 * channel grid of an input, output level, equalization, FM and DAB. Dialogs are driven with clicks
 * and button presses. The results are read from activity.getConfig() and the page's views. The
 * helpers find a channel cell by its tag, list a group's channel majors, and select a spinner item
 * with its listener run.
 */
package com.elralor.asuite.avant6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elralor.asuite.OnScreen;
import com.elralor.asuite.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 3: DC mode, channels, output level, equalization, FM and DAB. */
public class EditConfigTest extends Avant6TestBase {

	/**
	 * Searches the five rows of the channel dialog for the child whose tag, read as a Number,
	 * equals the channel. Untagged children are skipped, and a channel that is found nowhere fails
	 * the test with an AssertionError. For example, cell(chs, 41) returns the view tagged 41 in
	 * whichever row holds it.
	 */
	private View cell(AlertDialog d, int channel) {
		int[] rows = { R.id.layout_fila0, R.id.layout_fila1, R.id.layout_fila2, R.id.layout_fila3, R.id.layout_fila4 };
		for (int row : rows) {
			ViewGroup g = d.findViewById(row);
			for (int i = 0; i < g.getChildCount(); i++) {
				Object tag = g.getChildAt(i).getTag();
				if (tag != null && ((Number) tag).intValue() == channel) return g.getChildAt(i);
			}
		}
		throw new AssertionError("no cell " + channel);
	}

	/**
	 * Returns the major of each Version in the group, in list order, widened from byte to int so
	 * the list compares equal to List.of of Integers.
	 */
	private List<Integer> channels(int group) {
		List<Integer> result = new ArrayList<>();
		for (Object v : activity.getConfig().groups[group]) result.add((int) ((Version) v).major);
		return result;
	}

	/**
	 * Calls the listener directly after setSelection, passing the position as the row id too, so
	 * the edit reaches the config before idle() and the assertions.
	 */
	private void select(Spinner s, int position) {
		s.setSelection(position);
		s.getOnItemSelectedListener().onItemSelected(s, null, position, position);
		idle();
	}

	/**
	 * The test runs at a phone size with native graphics so that assertCellShown can check the
	 * laid-out cell for channel 60.
	 */
	@Test
	@Config(qualifiers = "w411dp-h891dp-xxhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void editsDcModeChannelsLevelEqualizationAndFm() {
		start(532601);
		View conf = page();
		conf.findViewById(R.id.layout_dc_uhf1).performClick();
		AlertDialog dc = dialogOf("dialog");
		((RadioButton) dc.findViewById(R.id.rB_on)).setChecked(true);
		press(dc, AlertDialog.BUTTON_POSITIVE);
		// Choosing ON for the first UHF input sets bit field 0 to 1 and changes the page's label
		// to ON.
		assertEquals(1, activity.getConfig().getBitField(0));
		assertEquals("ON", ((TextView) conf.findViewById(R.id.textView_uhf1_DC)).getText().toString());

		conf.findViewById(R.id.channels_uhf2).performClick();
		AlertDialog chs = dialogOf("dialog");
		OnScreen.assertCellShown(chs, cell(chs, 60));
		cell(chs, 7).performClick();
		cell(chs, 41).performClick();
		press(chs, AlertDialog.BUTTON_POSITIVE);
		// The two clicked channels, 7 and 41, are stored in group 1.
		assertEquals(List.of(7, 41), channels(1));
		// After this choice, the low byte of slots[0].code must be 0x47.
		assertEquals(0x47, activity.getConfig().slots[0].code & 0xFF);

		// Spinner position 5 gives a limit of 100 and equalization position 2 gives a level of 2;
		// with these, the FM level text reads 88.
		select(conf.findViewById(R.id.spinner_nivel_salida), 5);
		assertEquals(100, activity.getConfig().limit);
		select(conf.findViewById(R.id.spinner_ecualizacion), 2);
		assertEquals(2, activity.getConfig().level);
		assertEquals("88", ((TextView) conf.findViewById(R.id.nivel_fm)).getText().toString());
		// Clicking the FM button sets mode to 1.
		conf.findViewById(R.id.fm_on).performClick();
		assertEquals(1, activity.getConfig().mode);
	}

	@Test
	public void channelsOfTheOtherInputAreTakenAndTheTotalIsCapped() {
		start(532601);
		// Fills group 0 with channels 21 to 39, nineteen entries, before the grid of the other
		// input is opened.
		for (int ch = 21; ch < 40; ch++) {
			activity.getConfig().groups[0].add(new Version((byte) ch, (byte) ch, (byte) 0));
		}
		page().findViewById(R.id.channels_uhf2).performClick();
		AlertDialog chs = dialogOf("dialog");
		// Channel 21 is taken by group 0, so its cell in group 1's grid is disabled.
		assertFalse(cell(chs, 21).isEnabled());
		// The nineteen entries plus 50 make twenty. Clicking 51 brings up a refusal alert, so only
		// 50 is kept.
		cell(chs, 50).performClick();
		cell(chs, 51).performClick();
		AlertDialog refused = latestAlert();
		assertTrue(refused.isShowing());
		press(refused, AlertDialog.BUTTON_POSITIVE);
		press(chs, AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of(50), channels(1));
	}

	@Test
	public void dabOn532603RemovesVhfChannelsAfterAsking() {
		start(532603);
		View conf = page();
		conf.findViewById(R.id.channels_uhf1).performClick();
		AlertDialog chs = dialogOf("dialog");
		// Channel 6 is removed by choosing DAB below and 30 is kept, which matches the question's
		// wording about VHF channels.
		cell(chs, 6).performClick();
		cell(chs, 30).performClick();
		press(chs, AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of(6, 30), channels(0));

		conf.findViewById(R.id.dab_on).performClick();
		AlertDialog ask = latestAlert();
		assertEquals("Choosing DAB deletes the VHF channels of the other inputs. Continue?",
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		// Nothing is removed until the question is answered.
		assertEquals(List.of(6, 30), channels(0));
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of(30), channels(0));
		// After the removal, the configuration passes isBasicSetup and the DAB toggle stays
		// checked.
		assertTrue(activity.getConfig().isBasicSetup());
		assertTrue(((ToggleButton) conf.findViewById(R.id.dab_on)).isChecked());
	}
}

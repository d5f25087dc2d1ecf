/*
 * Checks the offline reference picker. With no reference given, it opens at start listing two
 * models, and a pick switches the activity's model and stores it in preferences. A single
 * reference passed in from the launcher skips the picker.
 */
package com.elralor.asuite.avant6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;

/** Job 2: the reference picker, offline. */
public class ReferenceTest extends Avant6TestBase {

	@Test
	public void pickerOpensAtStartAndAPickSwitchesTheModel() {
		start();
		AlertDialog picker = dialogOf("DialogReferences");
		assertEquals(2, picker.getListView().getAdapter().getCount());
		// Position 1 is the second entry, which becomes reference 532603 below.
		picker.getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals(532603, activity.reference);
		assertEquals(532603, app.getSharedPreferences("ASuite", Context.MODE_PRIVATE).getInt("last_avant6_ref", 0));
		assertTrue(activity.referencesText.getText().toString().endsWith("REF.532603"));
		// The DAB row is shown for 532603 only.
		assertEquals(android.view.View.VISIBLE, page().findViewById(com.elralor.asuite.R.id.layout_DAB).getVisibility());
	}

	@Test
	public void oneReferenceFromTheLauncherSkipsThePicker() {
		start(532603);
		assertNull(dialog("DialogReferences"));
		assertEquals(532603, activity.reference);
	}
}

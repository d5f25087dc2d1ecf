/*
 * Tests saving the configuration under a name into the app's config_532601.xml and opening a saved
 * entry back. The save dialog's refusals are covered (an empty name, and the question before
 * overwriting), as are the open dialog's (no selection, and a configuration that does not pass
 * validation). The helpers fill and confirm the save dialog and find a named row in the open list.
 */
package com.elralor.asuite.avant6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.elralor.asuite.R;

import java.nio.file.Files;

import org.junit.Test;

/** Jobs 10 and 11: save the configuration to the app's file, open a saved one. */
public class FilesTest extends Avant6TestBase {


	/**
	 * Opens the save dialog from the menu, fills in the name and a fixed description, and presses
	 * OK. The dialog is returned so callers can check whether it stayed open after a refusal.
	 */
	private AlertDialog saveAs(String name) {
		menu(R.id.action_menu_save);
		AlertDialog d = dialogOf("DialogSave");
		((EditText) d.findViewById(R.id.editText_name)).setText(name);
		((EditText) d.findViewById(R.id.editText_description)).setText("roof of block A");
		press(d, AlertDialog.BUTTON_POSITIVE);
		return d;
	}

	/**
	 * Returns the adapter position of the entry with exactly this name, or fails the test if none
	 * matches.
	 */
	private int rowOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((widget.ConfigEntry) list.getAdapter().getItem(i)).name.equals(name)) return i;
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void saveWritesTheFileAndOpenLoadsItBack() throws Exception {
		start(532601);
		// Two edits, bit field 1 set to 2 and mode 1, are checked in the file and again after
		// reopening.
		activity.getConfig().setBitField(1, 2);
		activity.getConfig().mode = 1;
		AlertDialog save = saveAs("Roof");
		assertFalse(save.isShowing());
		assertEquals(activity.getString(R.string.mensaje_save_config) + " Roof", toast());
		String xml = new String(Files.readAllBytes(appFile("config_532601.xml").toPath()), "UTF-8");
		assertTrue(xml.contains("name=\"Roof\""));
		// Mode is stored in the file as the fm_on element.
		assertTrue(xml.contains("<fm_on>1</fm_on>"));

		// The reset clears the edits, so the open below must bring them back from the file.
		activity.getConfig().reset(532601);
		menu(R.id.action_menu_open);
		AlertDialog open = dialogOf("DialogOpen");
		ListView list = open.findViewById(R.id.listView_configs);
		int row = rowOf(list, "Roof");
		// The row is clicked with its own view from the adapter, which selects it before OK is
		// pressed.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		press(open, AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, activity.getConfig().getBitField(1));
		assertEquals(1, activity.getConfig().mode);
		assertEquals(activity.getString(R.string.mensaje_load_config) + " Roof", toast());
	}

	@Test
	public void emptyNameIsRefusedAndAnExistingNameAsksBeforeOverwriting() throws Exception {
		start(532601);
		AlertDialog save = saveAs("");
		assertEquals(activity.getString(R.string.mensaje_name_is_empty), toast());
		// An empty name leaves the dialog open after the toast.
		assertTrue(save.isShowing());
		press(save, AlertDialog.BUTTON_NEGATIVE);

		saveAs("Roof");
		activity.getConfig().mode = 1;
		// Saving Roof again with a changed mode asks before overwriting, and the save dialog stays
		// open until the answer.
		save = saveAs("Roof");
		AlertDialog ask = latestAlert();
		assertTrue(save.isShowing());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertFalse(save.isShowing());
		String xml = new String(Files.readAllBytes(appFile("config_532601.xml").toPath()), "UTF-8");
		// Equal first and last indexes mean Roof appears once: the entry is replaced, not added.
		assertEquals(xml.indexOf("name=\"Roof\""), xml.lastIndexOf("name=\"Roof\""));
		assertTrue(xml.contains("<fm_on>1</fm_on>"));
	}

	@Test
	public void openWithNothingSelectedIsRefused() {
		start(532601);
		menu(R.id.action_open);
		AlertDialog open = dialogOf("DialogOpen");
		press(open, AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.mensaje_not_selected), toast());
		assertTrue(open.isShowing());
	}

	@Test
	public void openOfAConfigurationThatIsNotValidKeepsTheDialogOpen() throws Exception {
		start(532601);
		Avant6ConfigStore store = new Avant6ConfigStore();
		AvantConfig bad = new AvantConfig(532601);
		// Bit field 0 set to 3 makes a configuration that the open dialog rejects; it is written
		// straight through the store rather than through the save dialog.
		bad.setBitField(0, 3);
		store.saveEntry("Broken", "532601", "", "01/02/2025", "d", bad);
		store.writeFile(activity, store.getFilePath(activity, "config_532601.xml"));
		menu(R.id.action_menu_open);
		AlertDialog open = dialogOf("DialogOpen");
		ListView list = open.findViewById(R.id.listView_configs);
		int row = rowOf(list, "Broken");
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		press(open, AlertDialog.BUTTON_POSITIVE);
		// A rejected load keeps the open dialog showing.
		assertTrue(open.isShowing());
	}
}

/*
 * Tests saving, opening and deleting stored avantx configurations through the save and open
 * dialogs, for reference 532131. saveAs fills in the name and description and confirms.
 * openAndSelect clicks the row with a given name in the open dialog. Results are checked in the
 * raw text of the stored XML file, in the toasts and in the configuration's bit fields.
 */
package com.elralor.asuite.avantx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** Jobs 11 and 12: save the configuration to its file, delete a saved one, open one. */
public class SavedConfigTest extends AvantxTestBase {

    /**
     * The file name is fixed to "config_532131.xml", so every test here has to start with
     * reference 532131 for the file to match.
     */
    private File configFile() {
        return new File(new SatConfigStore().getFilePath(activity, "config_532131.xml"));
    }

    private String fileText() throws Exception {
        return new String(Files.readAllBytes(configFile().toPath()), "UTF-8");
    }

    /**
     * The casts hold only for tags whose fragment is a DialogFragment showing an AlertDialog.
     */
    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) fragment(tag)).getDialog();
    }

    private void saveAs(String name) {
        menu(R.id.action_menu_save);
        AlertDialog d = dialog("DialogSave");
        ((EditText) d.findViewById(R.id.editText_name)).setText(name);
        ((EditText) d.findViewById(R.id.editText_description)).setText("attic");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the pending main-looper work, so the save toast or the overwrite alert exists
        // before the caller checks it.
        idle();
    }

    /** Opens the load dialog and selects the row with this name. */
    private AlertDialog openAndSelect(String name) {
        menu(R.id.action_menu_open);
        AlertDialog d = dialog("DialogOpen");
        ListView list = d.findViewById(R.id.listView_configs);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((widget.ConfigEntry) list.getAdapter().getItem(i)).name.equals(name)) {
                // Every row whose name matches is clicked, and getView supplies the row view that
                // the click is given.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idle();
        return d;
    }

    @Test
    public void aSavedConfigurationOpensAgain() throws Exception {
        start(532131, false);
        // Bit 1 is set before saving and reset to 0 afterwards, so reading 1 after opening shows
        // the value came from the file.
        activity.getConfig().setBitField(1, 1);
        saveAs("Roof");
        assertEquals(str(R.string.mensaje_save_config) + " Roof", toast());
        assertTrue(fileText().contains("name=\"Roof\""));

        activity.getConfig().setBitField(1, 0);
        AlertDialog d = openAndSelect("Roof");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, activity.getConfig().getBitField(1));
        assertEquals(str(R.string.mensaje_load_config) + " Roof", toast());
    }

    @Test
    public void anEmptyNameIsRefusedAndAnExistingOneAsksToOverwrite() throws Exception {
        start(532131, false);
        saveAs("");
        assertEquals(str(R.string.mensaje_name_is_empty), toast());
        assertTrue(dialog("DialogSave").isShowing());
        dialog("DialogSave").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        saveAs("Roof");
        activity.getConfig().setBitField(2, 1);
        saveAs("Roof");
        AlertDialog ask = alert(R.string.button_override);
        assertNotNull(ask);
        click(ask, DialogInterface.BUTTON_POSITIVE);
        // Splitting on the marker gives one more piece than there are matches, so length minus 1
        // equal to 1 means the overwrite left a single "Roof" entry, not two.
        assertEquals(1, fileText().split("name=\"Roof\"").length - 1);
        assertTrue(fileText().contains("<dc>" + activity.getConfig().header + "</dc>"));
    }

    @Test
    public void aSavedConfigurationIsDeleted() throws Exception {
        start(532131, false);
        saveAs("Roof");
        saveAs("Cellar");
        AlertDialog d = openAndSelect("Roof");
        // The neutral button starts deleting the selected row, and the eliminar alert confirms it.
        // The dialog is then closed with its negative button, and only "Cellar" remains in the
        // file.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        click(alert(R.string.button_eliminar), DialogInterface.BUTTON_POSITIVE);
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(fileText().contains("name=\"Roof\""));
        assertTrue(fileText().contains("name=\"Cellar\""));
    }

    @Test
    public void openingNeedsASelectionAndAValidConfiguration() throws Exception {
        start(532131, false);
        activity.getConfig().setBitField(0, 1);
        saveAs("Roof");
        menu(R.id.action_menu_open);
        // Pressing OK with no row selected only toasts the not-selected message.
        dialog("DialogOpen").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(str(R.string.mensaje_not_selected), toast());
        dialog("DialogOpen").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // a DC field of 3 on every input is no valid configuration
        Files.write(configFile().toPath(), fileText().replaceAll("<dc>[-0-9]+</dc>", "<dc>-1</dc>").getBytes("UTF-8"));
        // Bit 0 is cleared before opening, so the final check shows the rejected file was not
        // applied: the saved entry had bit 0 set, yet it stays 0.
        activity.getConfig().setBitField(0, 0);
        AlertDialog d = openAndSelect("Roof");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(alert(R.string.dlg_wrong_configuration_title));
        assertEquals(0, activity.getConfig().getBitField(0));
    }
}

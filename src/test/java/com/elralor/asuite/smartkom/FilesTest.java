/*
 * Tests storing Smartkom configurations and moving them in and out of the app: saving, overwriting
 * and loading through the save and open dialogs, a broken stored entry, and the import/export
 * screen with zip and XML files. Stored entries are read back with SmartkomConfigList and
 * ConfigReferences.getConfigFileName, which is the store the app writes. Import/export starts from
 * the menu as DialogImportExport. File picking is simulated by taking the document intent the
 * screen starts, registering a stream for a content URI on the shadow resolver and feeding a
 * result back. The Documents provider only supplies the MIME type for those URIs.
 */
package com.elralor.asuite.smartkom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.elralor.asuite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.dialogs.ConfigReferences;
import widget.ConfigEntry;

public class FilesTest extends SmartkomTestBase {

    /**
     * Positions count from the spinner's first item; in these tests position 3 stores 82 and
     * position 4 stores 81.
     */
    private void setLevel(int position) {
        ((Spinner) activity.findViewById(R.id.spinner_nivel_salida)).setSelection(position);
        idle();
    }

    /**
     * OK is pressed with no idle afterwards, and the dialog is returned so callers can check
     * whether it stayed open after a refusal or an overwrite.
     */
    private AlertDialog saveDialog(String name) {
        menu(R.id.action_menu_save);
        AlertDialog dialog = fragmentDialog("DialogSave");
        ((EditText) dialog.findViewById(R.id.editText_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.editText_description)).setText("main mast");
        press(dialog, OK);
        return dialog;
    }

    /** The entries stored for this reference, read with the app's own list store. */
    private ArrayList<ConfigEntry> stored(Activity a, int reference) {
        // A fresh store rereads the file on each call, so the result shows what is on disk.
        SmartkomConfigList list = new SmartkomConfigList(reference);
        return list.listConfigs(a, list.getFilePath(a, ConfigReferences.getConfigFileName(reference)));
    }

    private String outLevel(ConfigEntry e) {
        // The cast holds only for entries read by SmartkomConfigList, which carry the output level
        // as a string.
        return ((SmartkomConfigList.SmartkomSettings) e).outLevel;
    }

    @Test
    public void saveStoresTheConfigurationAndAsksBeforeOverwriting() {
        start(531910);
        // Position 3 saves "82". Saving "roof" again at position 4 asks pregunta_edit and leaves
        // "82" on disk until OK. After OK there is still one entry, it now holds "81", and the
        // save dialog closes.
        setLevel(3);
        AlertDialog dialog = saveDialog("roof");
        assertTrue(toast().startsWith(activity.getString(R.string.mensaje_save_config)));
        assertEquals(1, stored(activity, 531910).size());
        assertEquals("82", outLevel(stored(activity, 531910).get(0)));

        setLevel(4);
        AlertDialog again = saveDialog("roof");
        assertEquals(activity.getString(R.string.pregunta_edit), shadowOf(latestAlert()).getMessage().toString());
        assertEquals("82", outLevel(stored(activity, 531910).get(0)));
        press(OK);
        assertEquals(1, stored(activity, 531910).size());
        assertEquals("81", outLevel(stored(activity, 531910).get(0)));
        assertTrue(!again.isShowing());
    }

    @Test
    public void aSavedEntryKeepsTheChannelLevelsReadFromTheUnit() {
        // The slot level of 5 read from the unit is saved with the entry. listConfigs reads the
        // file into the store before loadConfig(0) is asked for the first entry.
        unit.setSlot(0, 0, 22, 5);
        connected(531910);
        menu(R.id.action_menu_read);
        saveDialog("roof");

        SmartkomConfigList store = new SmartkomConfigList(531910);
        store.listConfigs(activity, store.getFilePath(activity, ConfigReferences.getConfigFileName(531910)));
        assertEquals(5, store.loadConfig(0).channels[0].level);
    }

    @Test
    public void saveWithAnEmptyNameIsRefused() {
        start(531910);
        AlertDialog dialog = saveDialog("");
        assertEquals(activity.getString(R.string.mensaje_name_is_empty), toast());
        // The refused name leaves the save dialog open and stores no entry.
        assertTrue(dialog.isShowing());
        assertEquals(0, stored(activity, 531910).size());
    }

    @Test
    public void loadReplacesTheConfigurationWithTheChosenEntry() {
        start(531910);
        setLevel(3);
        saveDialog("roof");
        // The level is set back to position 0 before opening, so a loaded 82 shows the entry was
        // applied; the spinner's selected byte follows it.
        setLevel(0);

        menu(R.id.action_menu_open);
        AlertDialog open = fragmentDialog("DialogOpen");
        ListView list = open.findViewById(R.id.listView_configs);
        // populateItems makes the rows exist for the shadow click, and the last row named "roof"
        // is the one chosen.
        shadowOf(list).populateItems();
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("roof".equals(((ConfigEntry) list.getAdapter().getItem(i)).name)) row = i;
        }
        shadowOf(list).performItemClick(row);
        press(open, OK);

        assertEquals(82, activity.getConfig().level);
        assertEquals((byte) 82, ((Spinner) activity.findViewById(R.id.spinner_nivel_salida)).getSelectedItem());
        assertTrue(toast().startsWith(activity.getString(R.string.mensaje_load_config)));
    }

    @Test
    public void loadWithNothingSelectedIsRefused() {
        start(531910);
        menu(R.id.action_menu_open);
        AlertDialog open = fragmentDialog("DialogOpen");
        // Pressing OK with no selection toasts not-selected and leaves the open dialog showing.
        press(open, OK);
        assertEquals(activity.getString(R.string.mensaje_not_selected), toast());
        assertTrue(open.isShowing());
    }

    @Test
    public void aBrokenStoredEntryKeepsTheEntriesAfterIt() throws IOException {
        start(531910);
        storeEntry(activity, 531910, "mast", 80);
        storeEntry(activity, 531910, "roof", 80);
        SmartkomConfigList store = new SmartkomConfigList(531910);
        File xml = new File(store.getFilePath(activity, ConfigReferences.getConfigFileName(531910)));
        String text = new String(java.nio.file.Files.readAllBytes(xml.toPath()), "UTF-8");
        // Replacing the first id="0" with a non-number breaks the first stored entry, "mast". The
        // list still shows "roof", so one bad entry does not stop the entries after it from being
        // read.
        java.nio.file.Files.write(xml.toPath(), text.replaceFirst("id=\"0\"", "id=\"x\"").getBytes("UTF-8"));

        menu(R.id.action_menu_open);
        ListView list = fragmentDialog("DialogOpen").findViewById(R.id.listView_configs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((ConfigEntry) list.getAdapter().getItem(i)).name);
        assertTrue(names.contains("roof"));
        assertFalse(names.contains("mast"));
    }

    // ------------------------------------------------------------ import / export

    private void storeEntry(Activity a, int reference, String name, int level) {
        SmartkomConfigList list = new SmartkomConfigList(reference);
        String path = list.getFilePath(a, ConfigReferences.getConfigFileName(reference));
        // The file is read first, so the new entry joins the entries already stored; the config
        // gets only its level and is written back to the same path.
        list.listConfigs(a, path);
        SmartkomConfig config = new SmartkomConfig(reference);
        config.level = (byte) level;
        list.storeConfig(name, String.valueOf(reference), "", "16/12/2026", "", config);
        list.writeFile(a, path);
    }

    /** Opens import/export from the menu; the entries {reference, name} are stored first. */
    private ActivityController<DialogImportExport> importExport(Object[]... entries) {
        // The activity always starts with 531910, whatever references the entries use. The screen
        // is then built from the intent the menu item started.
        start(531910);
        for (Object[] e : entries) storeEntry(activity, (Integer) e[0], (String) e[1], 80);
        menu(R.id.action_menu_import_export);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(DialogImportExport.class, intent).setup();
    }

    private void selectAllAndOk(DialogImportExport die) {
        androidx.fragment.app.DialogFragment f = (androidx.fragment.app.DialogFragment)
                die.getSupportFragmentManager().findFragmentByTag("DialogSelectConfigurations");
        AlertDialog select = (AlertDialog) f.getDialog();
        // Neutral and then OK are pressed on the selection dialog, which is found by its fragment
        // tag on the import/export activity.
        press(select, NEUTRAL);
        press(select, OK);
    }

    private static List<String> zipEntries(File zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Only entry names are collected; getNextEntry moves past each entry's data.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    @Test
    public void exportWritesTheChosenConfigurationsToAZip() throws IOException {
        // Entries for two references are stored, and both end up in one zip, each under its own
        // config_<reference>.xml name.
        ActivityController<DialogImportExport> c = importExport(new Object[]{531910, "roof"}, new Object[]{531980, "americas"});
        DialogImportExport die = c.get();

        die.findViewById(R.id.btn_export).performClick();
        idle();
        selectAllAndOk(die);
        Intent create = shadowOf(die).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File zip = new File(app.getCacheDir(), "out.zip");
        Uri uri = Uri.parse("content://docs.standin/out.zip");
        // The export asks for a target with ACTION_CREATE_DOCUMENT. The output stream is
        // registered for the URI before RESULT_OK is delivered, so the app's write lands in
        // out.zip in the cache dir; afterwards the screen finishes.
        shadowOf(die.getContentResolver()).registerOutputStream(uri, new FileOutputStream(zip));
        shadowOf(die).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        idle();

        assertEquals(activity.getString(R.string.dlg_import_export_exported), toast());
        List<String> names = zipEntries(zip);
        assertTrue(names.contains("config_531910.xml"));
        assertTrue(names.contains("config_531980.xml"));
        assertTrue(die.isFinishing());
    }

    @Test
    public void turningTheScreenWhileChoosingKeepsImportExportOpen() {
        ActivityController<DialogImportExport> c = importExport(new Object[]{531910, "roof"});
        c.get().findViewById(R.id.btn_export).performClick();
        idle();
        // recreate runs a configuration change such as a rotation. The selection dialog is found
        // again by tag on the new activity and must still be showing, and cancelling closes it.
        c.recreate();
        idle();
        AlertDialog select = (AlertDialog) ((androidx.fragment.app.DialogFragment)
                c.get().getSupportFragmentManager().findFragmentByTag("DialogSelectConfigurations")).getDialog();
        assertTrue(select.isShowing());
        press(select, CANCEL);
        assertFalse(select.isShowing());
    }

    @Test
    public void exportWithNoConfigurationsSaysSo() {
        DialogImportExport die = importExport().get();
        // no history buttons: this screen does not import or export history
        assertFalse(die.findViewById(R.id.btn_export_history).isShown());
        // With nothing stored, pressing export toasts the exported-empty message.
        die.findViewById(R.id.btn_export).performClick();
        idle();
        assertEquals(activity.getString(R.string.dlg_import_export_exported_empty), toast());
    }

    /** The document picker's provider: it only tells the type of the picked file. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) {
            // getType decides by extension: paths ending in ".zip" are application/zip and every
            // other path is text/xml. The other operations return null or 0.
            return uri.getPath().endsWith(".zip") ? "application/zip" : "text/xml";
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void importFromZipAsksOnClashAndKeepsBoth() throws IOException {
        ActivityController<DialogImportExport> c = importExport(new Object[]{531910, "roof"});
        DialogImportExport die = c.get();
        // The file to import: the stored list itself, zipped under its own name.
        SmartkomConfigList list = new SmartkomConfigList(531910);
        File xml = new File(list.getFilePath(die, "config_531910.xml"));
        File zip = new File(app.getCacheDir(), "in.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             FileInputStream in = new FileInputStream(xml)) {
            out.putNextEntry(new ZipEntry("config_531910.xml"));
            out.write(in.readAllBytes());
            out.closeEntry();
        }
        // The provider is registered under the URI's authority so the resolver can answer getType
        // for the picked file, while registerInputStream supplies the file's bytes.
        Robolectric.buildContentProvider(Documents.class).create("docs.standin");
        Uri uri = Uri.parse("content://docs.standin/in.zip");
        shadowOf(die.getContentResolver()).registerInputStream(uri, new FileInputStream(zip));

        die.findViewById(R.id.btn_import).performClick();
        Intent open = shadowOf(die).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(die).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        selectAllAndOk(die);
        // Item 1 of the clash list keeps both entries: the imported "roof" is added as "roof(1)"
        // after the one already stored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();

        assertEquals(activity.getString(R.string.dlg_import_export_imported), toast());
        ArrayList<ConfigEntry> entries = stored(die, 531910);
        assertEquals(2, entries.size());
        assertEquals("roof", entries.get(0).name);
        assertEquals("roof(1)", entries.get(1).name);
    }

    @Test
    public void importFromXmlAddsTheEntriesOfItsReference() throws IOException {
        // No entries are stored here, and the 531980 list is written outside the store, under a
        // "picked" folder in the cache dir.
        DialogImportExport die = importExport().get();
        // The file to import: a 531980 list written by the app's store elsewhere.
        SmartkomConfigList list = new SmartkomConfigList(531980);
        SmartkomConfig config = new SmartkomConfig(531980);
        list.storeConfig("americas", "531980", "", "16/12/2026", "", config);
        File xml = new File(app.getCacheDir(), "picked");
        // mkdirs creates the "picked" folder before xml is reassigned to the file inside it.
        xml.mkdirs();
        xml = new File(xml, "config_531980.xml");
        list.writeFile(die, xml.getPath());
        Robolectric.buildContentProvider(Documents.class).create("docs.standin");
        Uri uri = Uri.parse("content://docs.standin/config_531980.xml");
        shadowOf(die.getContentResolver()).registerInputStream(uri, new FileInputStream(xml));

        die.findViewById(R.id.btn_import).performClick();
        Intent open = shadowOf(die).getNextStartedActivityForResult().intent;
        shadowOf(die).receiveResult(open, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        selectAllAndOk(die);

        assertEquals(activity.getString(R.string.dlg_import_export_imported), toast());
        // The imported entry lands in the store of the file's reference, 531980, even though the
        // activity was started with 531910, and the screen finishes afterwards.
        assertEquals("americas", stored(die, 531980).get(0).name);
        assertTrue(die.isFinishing());
    }
}

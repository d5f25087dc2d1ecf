package com.elralor.asuite.avantx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 14: import / export configurations and the install history as ZIP. */
public class ImportExportTest extends AvantxTestBase {

    /** Stands in for the document picker's provider (types); content://docs/NAME is a file in the cache. */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Any last segment that ends in ".zip" is reported as application/zip; everything else,
         * including unknown names, is reported as text/xml.
         */
        @Override public String getType(Uri uri) { return uri.getLastPathSegment().endsWith(".zip") ? "application/zip" : "text/xml"; }
        static File file(Uri uri) { return new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "docs-" + uri.getLastPathSegment()); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private DialogImportExport screen;
    private ActivityController<DialogImportExport> screenController;

    /**
     * Sets up the provider again on each call. The menu item starts DialogImportExport by intent,
     * and the test builds that activity itself from the same intent, replacing screen each time.
     */
    private DialogImportExport openScreen() {
        Robolectric.setupContentProvider(Docs.class, "docs");
        menu(R.id.action_menu_import_export);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialogImportExport.class.getName(), intent.getComponent().getClassName());
        screenController = Robolectric.buildActivity(DialogImportExport.class, intent).setup();
        screen = screenController.get();
        idle();
        return screen;
    }

    private Intent picked(int requestCode) {
        ShadowActivity.IntentForResult r = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        return r.intent;
    }

    private void answer(Intent request, String name) throws Exception {
        Uri uri = Uri.parse("content://docs/" + name);
        File file = Docs.file(uri);
        if (Intent.ACTION_CREATE_DOCUMENT.equals(request.getAction())) {
            // A create request gets an output stream. Opening the FileOutputStream here creates or
            // truncates the file at once.
            shadowOf(context().getContentResolver()).registerOutputStream(uri, new java.io.FileOutputStream(file));
        } else {
            // An open request gets a supplier instead, so every read opens a new stream. An
            // IOException is rethrown unchecked because the supplier cannot throw checked
            // exceptions.
            shadowOf(context().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try { return new FileInputStream(file); } catch (java.io.IOException e) { throw new RuntimeException(e); }
            });
        }
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private AlertDialog selectDialog() {
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("DialogSelectConfigurations")).getDialog();
    }

    private List<String> zipEntries(String name) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(Docs.file(Uri.parse("content://docs/" + name))))) {
            // Names are collected in the order they are stored, so a list compare also checks that
            // there are no extra entries.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    private void saveConfig(String name) {
        SatConfigStore store = new SatConfigStore();
        String path = store.getFilePath(activity, "config_532131.xml");
        // Loads the file's existing records into the store first. The save call and the writeFile
        // call after it work on that loaded list.
        store.listRecords(activity, path);
        store.save(name, "532131", "", "01/02/2026", "d", activity.getConfig());
        store.writeFile(activity, path);
    }

    @Test
    public void configurationsAreExportedAndImportedAsZip() throws Exception {
        start(532131, false);
        saveConfig("Roof");
        openScreen();
        screen.findViewById(R.id.btn_export).performClick();
        idle();
        AlertDialog select = selectDialog();
        // With nothing checked, OK only shows the not-selected toast and leaves the dialog open,
        // so the same dialog is used again below.
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();      // nothing checked
        assertEquals(str(R.string.mensaje_not_selected), toast());
        ListView list = select.findViewById(R.id.listView_configs);
        list.performItemClick(null, 0, 0);
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent create = picked(2);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        answer(create, "configs.zip");
        assertEquals(str(R.string.dlg_import_export_exported), toast());
        // Exactly one entry is expected, named after the configuration file and not after the
        // saved record.
        assertEquals(java.util.Collections.singletonList("config_532131.xml"), zipEntries("configs.zip"));

        // import the same ZIP back: the name clashes, keep both
        openScreen();
        screen.findViewById(R.id.btn_import).performClick();
        answer(picked(3), "configs.zip");
        selectDialog().findViewById(R.id.listView_configs);
        ((ListView) selectDialog().findViewById(R.id.listView_configs)).performItemClick(null, 0, 0);
        selectDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Importing the ZIP that was just exported clashes with the existing record. Item 1 of the
        // alert keeps both, which leaves two records in the file.
        AlertDialog clash = alert(R.string.dlg_import_export_override_message);
        assertNotNull(clash);
        clash.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(str(R.string.dlg_import_export_imported), toast());
        SatConfigStore store = new SatConfigStore();
        assertEquals(2, store.listRecords(activity, store.getFilePath(activity, "config_532131.xml")).size());
    }

    @Test
    public void turningTheScreenWhileChoosingKeepsImportExportOpen() {
        start(532131, false);
        saveConfig("Roof");
        openScreen();
        screen.findViewById(R.id.btn_export).performClick();
        idle();
        // recreate builds a new activity instance, so screen is fetched again. The selection
        // dialog must have been restored with it and still close on Cancel.
        screenController.recreate();
        screen = screenController.get();
        idle();
        AlertDialog select = selectDialog();
        assertTrue(select.isShowing());
        select.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(select.isShowing());
    }

    @Test
    public void anXmlPickedFromADocumentProviderIsOfferedForImport() throws Exception {
        start(532131, false);
        saveConfig("Roof");
        File saved = new File(new SatConfigStore().getFilePath(activity, "config_532131.xml"));
        openScreen();
        screen.findViewById(R.id.btn_import).performClick();
        // getLastPathSegment decodes %3A and %2F, so the segment still ends in ".xml" and Docs
        // reports text/xml for this nested document id.
        Uri uri = Uri.parse("content://docs/document/primary%3ADownload%2Fconfig_532131.xml");
        shadowOf(context().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(saved); } catch (java.io.IOException e) { throw new RuntimeException(e); }
        });
        shadowOf(screen).receiveResult(picked(3), Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        assertEquals(1, ((ListView) selectDialog().findViewById(R.id.listView_configs)).getAdapter().getCount());
    }

    @Test
    public void theInstallHistoryIsExportedAndImportedAsZip() throws Exception {
        plug(532131);
        start(532131);
        menu(R.id.action_menu_read);                 // a read makes the visit worth a history entry
        controller.pause();                           // history saved on pause
        Measurement history = new Measurement();
        String path = history.getFilePath(activity, "avantx_history.xml");
        // Checks that the pause has already written one record before the history is exported.
        assertEquals(1, history.listRecords(activity, path).size());
        controller.resume();
        idle();

        openScreen();
        assertTrue(screen.findViewById(R.id.btn_export_history).isShown());
        screen.findViewById(R.id.btn_export_history).performClick();
        answer(picked(4), "history.zip");
        assertEquals(str(R.string.dlg_import_export_history_exported), toast());
        assertEquals(java.util.Collections.singletonList("avantx_history.xml"), zipEntries("history.zip"));

        // The history file is removed, so the one record after import can only come from the ZIP.
        new File(path).delete();
        openScreen();
        screen.findViewById(R.id.btn_import_history).performClick();
        answer(picked(5), "history.zip");
        assertEquals(str(R.string.dlg_import_export_history_imported), toast());
        assertEquals(1, history.listRecords(activity, path).size());
    }

    @Test
    public void emptyStoresAndForeignFilesAreRefused() throws Exception {
        start(532131, false);
        openScreen();
        screen.findViewById(R.id.btn_export).performClick();
        // With nothing to export, both export buttons answer with a toast and open no picker.
        assertEquals(str(R.string.dlg_import_export_exported_empty), toast());
        screen.findViewById(R.id.btn_export_history).performClick();
        assertEquals(str(R.string.dlg_import_export_history_exported_empty), toast());
        screen.findViewById(R.id.btn_import_history).performClick();
        // Nothing in this test writes docs-notes.xml, and its name is not the history file, so the
        // history import must end in the error toast.
        answer(picked(5), "notes.xml");
        assertEquals(str(R.string.dlg_import_export_history_imported_error), toast());
    }
}

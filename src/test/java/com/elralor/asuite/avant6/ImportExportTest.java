/*
 * Tests the import/export screen, DialogImportExport, which is opened from the activity's menu.
 * Export writes the chosen saved configurations into a ZIP through a document URI. Import reads an
 * XML or ZIP document, with a choice to keep both or override when names conflict. The document
 * picker is simulated by a content provider plus stream suppliers on the shadow content resolver,
 * all mapped to files under filesDir/docs. Picker results are sent back with receiveResult, and
 * the app's config_532601.xml is read directly to check what was stored.
 */
package com.elralor.asuite.avant6;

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

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 14 and 15: export configurations to a ZIP, import them from XML or ZIP. */
public class ImportExportTest extends Avant6TestBase {

	/**
	 * The authority under which Documents is registered and doc URIs are built.
	 */
	static final String DOCS = "com.elralor.asuite.test.documents";

	/** The document picker's side: files under filesDir/docs, typed by their extension. */
	public static class Documents extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Maps a URI to filesDir/docs/<last path segment>. doc() uses the same mapping for its
		 * streams, so the writer and the reader share the file.
		 */
		static File file(Uri uri) { return new File(new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "docs"), uri.getLastPathSegment()); }
		/**
		 * Only the extension decides the type: names ending in .zip are application/zip and
		 * everything else is text/xml.
		 */
		@Override public String getType(Uri uri) { return uri.getLastPathSegment().endsWith(".zip") ? "application/zip" : "text/xml"; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A document the picker hands out: its streams are the file under filesDir/docs. */
	private Uri doc(String name) {
		Uri uri = Uri.parse("content://" + DOCS + "/" + name);
		File f = Documents.file(uri);
		// The docs directory must exist before a FileOutputStream can create a file in it.
		f.getParentFile().mkdirs();
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try { return new FileInputStream(f); } catch (IOException e) { throw new RuntimeException(e); }
		});
		shadowOf(app.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
			try { return new FileOutputStream(f); } catch (IOException e) { throw new RuntimeException(e); }
		});
		return uri;
	}

	/**
	 * Writes one entry per name, each with a new 532601 configuration, into the app's
	 * config_532601.xml. listFiles is called on the path before the entries are saved and the file
	 * is written.
	 */
	private void saved(String... names) {
		Avant6ConfigStore store = new Avant6ConfigStore();
		String path = store.getFilePath(activity, "config_532601.xml");
		store.listFiles(activity, path);
		for (String n : names) store.saveEntry(n, "532601", "", "01/02/2025", "d " + n, new AvantConfig(532601));
		store.writeFile(activity, path);
	}

	private String savedXml() throws Exception {
		return new String(Files.readAllBytes(appFile("config_532601.xml").toPath()), "UTF-8");
	}

	/**
	 * The menu item only records the started intent, so DialogImportExport is built from that
	 * intent and set up here, then the looper is idled so its views are ready.
	 */
	private DialogImportExport openImportExport() {
		menu(R.id.action_menu_import_export);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ActivityController<DialogImportExport> c = Robolectric.buildActivity(DialogImportExport.class, intent).setup();
		idle();
		return c.get();
	}

	/**
	 * Finds the selection dialog by its fragment tag and presses neutral before positive, so that
	 * OK confirms with entries chosen. With nothing chosen, OK is refused, as
	 * exportNeedsSavedConfigurationsAndASelection shows.
	 */
	private void selectAllAndOk(DialogImportExport ie) {
		idle();
		AlertDialog select = (AlertDialog) ((DialogFragment) ie.getSupportFragmentManager()
				.findFragmentByTag("DialogSelectConfigurations")).getDialog();
		press(select, AlertDialog.BUTTON_NEUTRAL);
		press(select, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void exportWritesTheChosenConfigurationsIntoAZip() throws Exception {
		// The provider is set up before any doc URI is used in this test.
		Robolectric.setupContentProvider(Documents.class, DOCS);
		start(532601);
		saved("Roof", "Attic");
		DialogImportExport ie = openImportExport();
		ie.findViewById(R.id.btn_export).performClick();
		selectAllAndOk(ie);
		// The screen asks to create a document with the suggested title checked below. The result
		// hands back out.zip, and the ZIP is written to it.
		Intent create = shadowOf(ie).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		assertEquals("ASuite_Avant6_config.zip", create.getStringExtra(Intent.EXTRA_TITLE));
		shadowOf(ie).receiveResult(create, Activity.RESULT_OK, new Intent().setData(doc("out.zip")));
		assertEquals(ie.getString(R.string.dlg_import_export_exported), toast());

		// The ZIP's first entry is named after the app's file and holds both saved names.
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(Documents.file(doc("out.zip"))))) {
			ZipEntry e = zip.getNextEntry();
			assertEquals("config_532601.xml", e.getName());
			String xml = new String(zip.readAllBytes(), "UTF-8");
			assertTrue(xml.contains("name=\"Roof\"") && xml.contains("name=\"Attic\""));
		}
	}

	@Test
	public void exportNeedsSavedConfigurationsAndASelection() {
		start(532601);
		DialogImportExport ie = openImportExport();
		// no history buttons: this screen does not import or export history
		assertFalse(ie.findViewById(R.id.btn_export_history).isShown());
		// With no saved configurations, export stops with a toast before any selection dialog
		// appears.
		ie.findViewById(R.id.btn_export).performClick();
		assertEquals(ie.getString(R.string.dlg_import_export_exported_empty), toast());

		saved("Roof");
		// The screen is opened again after Roof is saved, and this time the selection dialog
		// appears.
		ie = openImportExport();
		ie.findViewById(R.id.btn_export).performClick();
		idle();
		AlertDialog select = (AlertDialog) ((DialogFragment) ie.getSupportFragmentManager()
				.findFragmentByTag("DialogSelectConfigurations")).getDialog();
		// OK with nothing selected is refused, and the selection dialog stays up.
		press(select, AlertDialog.BUTTON_POSITIVE);
		assertEquals(ie.getString(R.string.mensaje_not_selected), toast());
		assertTrue(select.isShowing());
	}

	@Test
	public void importFromXmlKeepsBothOrOverridesOnANameConflict() throws Exception {
		Robolectric.setupContentProvider(Documents.class, DOCS);
		start(532601);
		// The document gets a copy holding Roof and Cellar, then the app's file is rebuilt with
		// Roof alone. The import therefore meets one name conflict and one new entry.
		saved("Roof", "Cellar");
		File docs = Documents.file(doc("config_532601.xml"));
		docs.getParentFile().mkdirs();
		Files.copy(appFile("config_532601.xml").toPath(), docs.toPath());
		// The app's own file then holds only Roof.
		appFile("config_532601.xml").delete();
		saved("Roof");

		DialogImportExport ie = openImportExport();
		ie.findViewById(R.id.btn_import).performClick();
		Intent open = shadowOf(ie).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
		shadowOf(ie).receiveResult(open, Activity.RESULT_OK, new Intent().setData(doc("config_532601.xml")));
		selectAllAndOk(ie);
		AlertDialog choice = latestAlert();
		// Choice 1 keeps both: the imported Roof is stored as Roof(1) and Cellar is added.
		choice.getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals(ie.getString(R.string.dlg_import_export_imported), toast());
		String xml = savedXml();
		assertTrue(xml.contains("name=\"Roof\"") && xml.contains("name=\"Roof(1)\"") && xml.contains("name=\"Cellar\""));

		ie = openImportExport();
		ie.findViewById(R.id.btn_import).performClick();
		open = shadowOf(ie).getNextStartedActivityForResult().intent;
		shadowOf(ie).receiveResult(open, Activity.RESULT_OK, new Intent().setData(doc("config_532601.xml")));
		selectAllAndOk(ie);
		// The second import takes choice 0 to override. Cellar is already present from the first
		// import, so it must then appear only once.
		latestAlert().getListView().performItemClick(null, 0, 0);
		idle();
		xml = savedXml();
		assertEquals(xml.indexOf("name=\"Cellar\""), xml.lastIndexOf("name=\"Cellar\""));
	}

	@Test
	public void importFromZip() throws Exception {
		Robolectric.setupContentProvider(Documents.class, DOCS);
		start(532601);
		saved("Garage");
		File zip = Documents.file(doc("in.zip"));
		zip.getParentFile().mkdirs();
		// The ZIP holds one entry, named like the app's file, that contains Garage. The app's file
		// is then deleted, so only the import can bring Garage back.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("config_532601.xml"));
			out.write(Files.readAllBytes(appFile("config_532601.xml").toPath()));
		}
		appFile("config_532601.xml").delete();

		DialogImportExport ie = openImportExport();
		ie.findViewById(R.id.btn_import).performClick();
		Intent open = shadowOf(ie).getNextStartedActivityForResult().intent;
		shadowOf(ie).receiveResult(open, Activity.RESULT_OK, new Intent().setData(doc("in.zip")));
		selectAllAndOk(ie);
		assertTrue(savedXml().contains("name=\"Garage\""));
	}
}

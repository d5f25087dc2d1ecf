/*
 * Drives the avant12 screen through saving, deleting and loading named configurations, exporting
 * them to a zip, importing from a picked file, and writing a PDF report. Results are checked in
 * three places: the configuration store file, the documents under PickedDocuments, and the latest
 * toast. Each test starts the screen for reference 532204 with the inherited helpers, then clicks
 * menus and dialog buttons. It calls idle() after each click so work posted to the main looper has
 * run before anything is asserted. The PDF test also shadows PdfDocument.Page with PageCanvases so
 * the text drawn on each page can be read back.
 */
package com.elralor.asuite.avant12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.elralor.asuite.R;
import com.elralor.asuite.stubs.PdfNativeStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 12 to 16: PDF report, save, load, import and export of configurations. */
public class FilesTest extends Avant12TestBase {
    /**
     * A fresh root for every test, so documents written by one test are never seen by the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void documents() {
        // PickedDocuments.folder is static, so it is pointed at this test's folder before any
        // picked URI is built or any picked file is read.
        PickedDocuments.folder = tmp.getRoot();
        Robolectric.setupContentProvider(PickedDocuments.class, "picked");
    }

    /**
     * The store file that AvantConfigList builds for reference 532204. Tests read it directly to
     * see what save, delete and import left on disk.
     */
    private File store() {
        return new File(new AvantConfigList(532204).buildPath(activity, "config_avant12.xml"));
    }

    /**
     * Fills both DialogSave fields and presses positive. Any overwrite prompt the save raises is
     * left open, so callers must answer it themselves.
     */
    private void save(String name, String description) {
        menu(R.id.action_menu_save);
        Dialog d = fragmentDialog("DialogSave");
        ((EditText) d.findViewById(R.id.editText_name)).setText(name);
        ((EditText) d.findViewById(R.id.editText_description)).setText(description);
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pick(ListView list, String name) {
        // Robolectric creates no item views until asked, and performItemClick needs them to exist.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched on their ConfigEntry name, exactly and case-sensitively.
            if (name.equals(((widget.ConfigEntry) list.getAdapter().getItem(i)).name)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Fails here when the named configuration is not listed, rather than at a later, less
        // clear assertion.
        throw new AssertionError("no " + name);
    }

    @Test
    public void saveWritesTheStoreRefusesAnEmptyNameAndAsksBeforeOverwriting() throws Exception {
        start(532204);
        current().enabled = 1;
        // An empty name must be refused with a toast, and no store file may be created.
        save("", "x");
        assertEquals(app.getString(R.string.mensaje_name_is_empty), toast());
        assertFalse(store().exists());
        save("Roof", "Main mast");
        String xml = new String(Files.readAllBytes(store().toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("name=\"Roof\""));
        assertTrue(xml.contains("Main mast"));

        // Saving again under the same name raises a confirmation alert instead of writing at once.
        save("Roof", "again");
        AlertDialog ask = latestAlert();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, the entry is replaced, not duplicated: the new description is present
        // and the old one is gone.
        xml = new String(Files.readAllBytes(store().toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("again"));
        assertFalse(xml.contains("Main mast"));
    }

    @Test
    public void deleteRemovesTheSavedConfiguration() throws Exception {
        start(532204);
        save("Roof", "x");
        menu(R.id.action_menu_save);
        Dialog d = fragmentDialog("DialogSave");
        // Picks "Roof" in the save dialog's list. Neutral then asks for confirmation, positive on
        // that alert deletes, and negative closes the save dialog.
        pick(d.findViewById(R.id.listView_configs), "Roof");
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The store file still exists after the delete, but it no longer names "Roof".
        String xml = new String(Files.readAllBytes(store().toPath()), StandardCharsets.UTF_8);
        assertFalse(xml.contains("Roof"));
    }

    @Test
    public void loadReplacesTheCurrentConfigurationAndNeedsASelection() {
        start(532204);
        current().enabled = 1;
        current().inputModes[3] = 1;
        save("Hall", "fm on");
        // Resets the configuration after saving, so the loaded values of enabled and inputModes[3]
        // can only come from the file.
        current().reset(532204);
        menu(R.id.action_menu_open);
        Dialog d = fragmentDialog("DialogOpen");
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.mensaje_not_selected), toast());
        pick(d.findViewById(R.id.listView_configs), "Hall");
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Loading asks for confirmation before it replaces the current configuration.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, current().enabled);
        assertEquals(1, current().inputModes[3]);
    }

    /**
     * The menu only records a started intent, because Robolectric launches no activity by itself.
     * DialogImportExport is therefore built from that intent and taken through setup().
     */
    private ActivityController<DialogImportExport> importExport() {
        menu(R.id.action_menu_import_export);
        Intent i = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(DialogImportExport.class, i).setup();
    }

    @Test
    public void exportWritesAZipOfTheChosenConfigurations() throws Exception {
        start(532204);
        save("Roof", "x");
        ActivityController<DialogImportExport> c = importExport();
        DialogImportExport ie = c.get();
        ie.findViewById(R.id.btn_export).performClick();
        idle();
        Dialog sel = ((androidx.fragment.app.DialogFragment) ie.getSupportFragmentManager().findFragmentByTag("DialogSelectConfigurations")).getDialog();
        ((AlertDialog) sel).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With no configuration ticked, exporting is refused with the not-selected toast.
        assertEquals(app.getString(R.string.mensaje_not_selected), toast());
        shadowOf((ListView) sel.findViewById(R.id.listView_configs)).populateItems();
        // Item 0 is the only saved configuration, "Roof".
        shadowOf((ListView) sel.findViewById(R.id.listView_configs)).performItemClick(0);
        ((AlertDialog) sel).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After a selection, the app asks the system picker to create a document.
        Intent create = shadowOf(ie).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The result carries a picked URI, so the app's output stream writes to the file out.zip
        // in the test folder.
        shadowOf(ie).receiveResult(create, Activity.RESULT_OK, new Intent().setData(PickedDocuments.uri(app, "out.zip")));
        idle();
        // The zip must hold the store under the entry name config_avant12.xml, with "Roof" in it.
        try (ZipFile zip = new ZipFile(PickedDocuments.file("out.zip"))) {
            assertNotNull(zip.getEntry("config_avant12.xml"));
            String xml = new String(zip.getInputStream(zip.getEntry("config_avant12.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(xml.contains("name=\"Roof\""));
        }
    }

    @Test
    public void turningTheScreenWhileChoosingKeepsImportExportOpen() {
        start(532204);
        save("Roof", "x");
        ActivityController<DialogImportExport> c = importExport();
        c.get().findViewById(R.id.btn_export).performClick();
        idle();
        // Recreating the activity stands in for turning the screen. The fragment manager must
        // bring the selection dialog back on the new activity.
        c.recreate();
        idle();
        // Looked up on c.get(), which is the recreated activity, not the one the button was
        // clicked on.
        Dialog sel = ((androidx.fragment.app.DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("DialogSelectConfigurations")).getDialog();
        assertTrue(sel.isShowing());
        ((AlertDialog) sel).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Negative dismisses the dialog.
        assertFalse(sel.isShowing());
    }

    @Test
    public void importAddsTheConfigurationsOfAnXmlFile() throws Exception {
        start(532204);
        save("Roof", "x");
        // Copies the saved store out as in.xml, then deletes the store, so "Roof" can only reach
        // the store again by importing.
        Files.copy(store().toPath(), PickedDocuments.file("in.xml").toPath());
        store().delete();
        ActivityController<DialogImportExport> c = importExport();
        DialogImportExport ie = c.get();
        ie.findViewById(R.id.btn_import).performClick();
        Intent open = shadowOf(ie).getNextStartedActivityForResult().intent;
        shadowOf(ie).receiveResult(open, Activity.RESULT_OK, new Intent().setData(PickedDocuments.uri(app, "in.xml")));
        idle();
        Dialog sel = ((androidx.fragment.app.DialogFragment) ie.getSupportFragmentManager().findFragmentByTag("DialogSelectConfigurations")).getDialog();
        ((AlertDialog) sel).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ((AlertDialog) sel).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.dlg_import_export_imported), toast());
        assertTrue(new String(Files.readAllBytes(store().toPath()), StandardCharsets.UTF_8).contains("name=\"Roof\""));
    }

    @Test
    public void importRefusesAFileThatIsNeitherZipNorXml() throws Exception {
        start(532204);
        // A plain text file that is neither a zip nor XML.
        Files.write(PickedDocuments.file("notes.txt").toPath(), "hello".getBytes());
        DialogImportExport ie = importExport().get();
        ie.findViewById(R.id.btn_import).performClick();
        Intent open = shadowOf(ie).getNextStartedActivityForResult().intent;
        shadowOf(ie).receiveResult(open, Activity.RESULT_OK, new Intent().setData(PickedDocuments.uri(app, "notes.txt")));
        idle();
        // The import error toast is expected straight after the file is picked, with no selection
        // dialog shown.
        assertEquals(app.getString(R.string.dlg_import_export_imported_error), toast());
    }

    /** Keeps the canvas of each PDF page, whose drawn text Robolectric's canvas records. */
    @Implements(PdfDocument.Page.class)
    public static class PageCanvases {
        /**
         * Static, so it is cleared at the start of the PDF test before pages are counted.
         */
        static final List<Canvas> pages = new ArrayList<>();
        @RealObject PdfDocument.Page page;

        @Implementation
        protected Canvas getCanvas() {
            // Reads the page's private mCanvas and hands back that same canvas, so the app's
            // drawing still lands on it.
            Canvas canvas = ReflectionHelpers.getField(page, "mCanvas");
            // getCanvas may be called more than once per page; the contains check keeps each
            // canvas only once, in page order.
            if (canvas != null && !pages.contains(canvas)) pages.add(canvas);
            return canvas;
        }
    }

    /** The texts drawn on the last page in the row of the given first cell. */
    private static List<String> lastPageRow(String first) {
        // The last recorded canvas is the last page.
        ShadowCanvas page = shadowOf(PageCanvases.pages.get(PageCanvases.pages.size() - 1));
        List<String> row = new ArrayList<>();
        Float y = null;
        for (int i = 0; i < page.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent e = page.getDrawnTextEvent(i);
            // The y of the first text event equal to first becomes the row line. Events before it
            // are skipped, even when they sit at the same y.
            if (y == null && e.text.equals(first)) y = e.y;
            // Exact float equality, so only cells drawn on the same baseline join the row. If
            // first is never drawn, y stays null and the list is empty.
            if (y != null && e.y == y) row.add(e.text.trim());
        }
        return row;
    }

    @Test
    @Config(shadows = {PdfNativeStandIn.class, PageCanvases.class})
    public void pdfReportIsWrittenToThePickedDocument() throws Exception {
        PageCanvases.pages.clear();
        unit.setFilter(0, 0, 22, 22);
        unit.setFilter(1, 0, 27, 27);
        start(532204);
        connect();
        menu(R.id.action_menu_read);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        idle();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<index>", and page 3
        // holds the PDF button.
        View root = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView();
        root.findViewById(R.id.button_pdf).performClick();
        idle();
        Dialog d = fragmentDialog("DialogPDF");
        ((EditText) d.findViewById(R.id.pdf_edit_user)).setText("Ana");
        ((EditText) d.findViewById(R.id.pdf_edit_place)).setText("Roof");
        ((EditText) d.findViewById(R.id.pdf_edit_desc)).setText("Check");
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent create = null;
        // The create-document request does not come after a single idle. The loop sleeps 100 ms
        // and idles up to 200 times, about 20 s, until the request shows up.
        for (int i = 0; i < 200 && create == null; i++) {
            Thread.sleep(100);
            idle();
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
            if (r != null) create = r.intent;
        }
        assertNotNull(create);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertTrue(unit.commands().contains(0x09));
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(PickedDocuments.uri(app, "report.pdf")));
        idle();
        byte[] pdf = Files.readAllBytes(PickedDocuments.file("report.pdf").toPath());
        assertTrue(pdf.length > 0);
        // The written file must begin with a PDF 1.4 header and contain at least one page object.
        assertTrue(new String(pdf, StandardCharsets.US_ASCII).startsWith("%PDF-1.4\n"));
        assertTrue(new String(pdf, StandardCharsets.US_ASCII).contains("/Type /Page "));
        assertEquals(app.getString(R.string.pdf_saved_in), toast());
        // 22 (DVB-T) and 27 (DVB-T2) are received under 85 dBuV, which is written "< 85"; the sweep
        // leaves each once its reading has arrived.
        assertEquals(Arrays.asList("22", app.getString(R.string.title_v_uhf) + " 1", "< 85", "23.5", "3.9E-4"), lastPageRow("22"));
        assertEquals(Arrays.asList("27", app.getString(R.string.title_v_uhf) + " 1", "< 85", "28.5", "3.9E-5"), lastPageRow("27"));
        // Caps how many monitor requests channel 22 received during the report.
        assertTrue(unit.monitorRequests(22) < 5);
    }
}

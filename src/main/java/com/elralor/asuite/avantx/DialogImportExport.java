/*
 * Imports and exports configuration records and measurement history as files the user picks with
 * the system document picker. onCreate loads the three configuration stores and the history store
 * from their usual paths and keeps a snapshot of all configuration entries. The buttons start
 * pickers or a selection dialog with request codes 0 to 5, and onActivityResult continues each
 * flow when its result arrives. Exports write each store to an XML file in the cache directory and
 * zip those files into the picked document. Imports copy or unzip a picked file into the cache,
 * load its records, let the user choose, merge them into the shared stores and write the stores
 * back. selectDialog and pendingConfigs carry the user's choice from one step to the next, so each
 * result must follow the step that set them.
 */
package com.elralor.asuite.avantx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elralor.asuite.R;

import widget.ConfigEntry;
import app.config.ConfigSelectDialog;
import app.config.ProductCatalog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class DialogImportExport extends AppCompatActivity {

    TextView importButtonView;
    TextView exportButtonView;
    LinearLayout historyLayout;
    TextView importHistoryButtonView;
    TextView exportHistoryButtonView;
    Button cancelButton;
    /**
     * Set from the optional "viewHistory" extra; onCreate changes the history row's visibility
     * only when it is true.
     */
    boolean viewHistory;
    /**
     * Records of the file named for type 532131, loaded in onCreate; both merge methods add to its
     * records list directly and applyConfigImport writes it back.
     */
    RecordStore profileStore;
    /**
     * Records of the file named for type 532180, loaded, merged into and written back the same way
     * as profileStore.
     */
    RecordStore settingsStore;
    /**
     * Records of the file named for type 532182; a separate CatvConfigStore instance from
     * settingsStore, so the two files never share a list.
     */
    RecordStore modemStore;
    /**
     * History records, loaded and sorted with sortByDate(true) in onCreate; history import appends
     * to it, trims it to 1000 and rewrites it, and history export writes it to the cache.
     */
    RecordStore historyStore;
    /**
     * Holds each config store's path only while onCreate loads it; after onCreate it is the 532182
     * store's path.
     */
    String lastPath;
    /**
     * Snapshot of the three stores' records taken in onCreate, holding the same entry objects;
     * export offers it for selection and import checks new names against it.
     */
    ArrayList<ConfigEntry> allConfigs;
    /**
     * The last selection dialog shown, for export (code 0) or import (code 1); cases 1 and 2 read
     * its selected entries, so it must still be that dialog when those results arrive.
     */
    ConfigSelectDialog selectDialog;
    /**
     * Created empty in onCreate; case 2 appends the path of each XML file it writes and passes the
     * whole list to writeZip.
     */
    ArrayList<String> exportPaths;
    /**
     * Entries chosen for import, kept in a field so the duplicate-choice listener can merge them
     * after onActivityResult has already returned.
     */
    ArrayList<ConfigEntry> pendingConfigs;
    /**
     * Set to this at the end of onCreate; the handlers use it for toasts, the cache directory and
     * finishing.
     */
    AppCompatActivity activity;

    /**
     * Adds each entry to the store chosen by its type. A name already in that store is replaced by
     * makeUniqueName's variant, e.g. "Home" becomes "Home(1)" if that is free, and the entry is
     * dropped when makeUniqueName returns null.
     */
    private void mergeKeepingBoth(ArrayList<ConfigEntry> merge) {
        for (ConfigEntry config : merge) {
            ArrayList<ConfigEntry> list;
            // Routing compares file names, not raw types, so any type whose file name equals that
            // of 532131 lands in the profile store. config.ref must parse as a decimal int or
            // parseInt throws out of the loop. Entries matching none of the three names are
            // skipped.
            if (ProductCatalog.getConfigFileName(Integer.parseInt(config.ref)).equals(ProductCatalog.getConfigFileName(532131))) {
                list = profileStore.records;
            } else if (ProductCatalog.getConfigFileName(Integer.parseInt(config.ref)).equals(ProductCatalog.getConfigFileName(532180))) {
                list = settingsStore.records;
            } else if (ProductCatalog.getConfigFileName(Integer.parseInt(config.ref)).equals(ProductCatalog.getConfigFileName(532182))) {
                list = modemStore.records;
            } else {
                continue;
            }
            if (containsName(config.name, list)) {
                String ret = makeUniqueName(config.name, list);
                if (ret != null) {
                    // Renaming changes the passed-in entry itself, so the caller's pendingConfigs
                    // list sees the new name too.
                    config.name = ret;
                    list.add(config);
                }
            } else {
                list.add(config);
            }
        }
    }

    /**
     * Routes each entry the same way as mergeKeepingBoth, then removes the first record with the
     * same name and appends the new entry. The replacement therefore sits at the end of the list
     * until applyConfigImport sorts it; an entry without a match is simply appended.
     */
    private void mergeOverriding(ArrayList<ConfigEntry> toMerge) {
        for (ConfigEntry config : toMerge) {
            ArrayList<ConfigEntry> list;
            if (ProductCatalog.getConfigFileName(Integer.parseInt(config.ref)).equals(ProductCatalog.getConfigFileName(532131))) {
                list = profileStore.records;
            } else if (ProductCatalog.getConfigFileName(Integer.parseInt(config.ref)).equals(ProductCatalog.getConfigFileName(532180))) {
                list = settingsStore.records;
            } else if (ProductCatalog.getConfigFileName(Integer.parseInt(config.ref)).equals(ProductCatalog.getConfigFileName(532182))) {
                list = modemStore.records;
            } else {
                continue;
            }
            for (int idx = 0; idx < list.size(); idx++) {
                if (list.get(idx).name.equals(config.name)) {
                    list.remove(idx);
                    // Stopping at the first match removes one record only and avoids walking a
                    // list that remove has just shifted.
                    break;
                }
            }
            list.add(config);
        }
    }

    private void finishDialog() {
        finish();
    }

    /**
     * Opens the destination through the content resolver and stores each source file as one ZIP
     * entry, copying 2048 bytes at a time. Returns true only when every file was added; any
     * exception, such as an unreadable source, is printed and yields false.
     */
    private boolean writeZip(ArrayList<String> srcFiles, Uri dstUri) {
        final int BUFFER = 2048;
        byte[] buffer = new byte[BUFFER];
        try (OutputStream fileOutputStream = getContentResolver().openOutputStream(dstUri);
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
             ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream)) {

            for (String srcFile : srcFiles) {
              // ZIP file
              try (FileInputStream fileInputStream = new FileInputStream(srcFile);
                   BufferedInputStream origin = new BufferedInputStream(fileInputStream, BUFFER)) {
              // Entries are named by the file name alone, so the archive is flat and its names are
              // the ones extractZip's include lists ask for.
              ZipEntry entry = new ZipEntry(getFileName(srcFile));
              zipOutputStream.putNextEntry(entry);
              int count;
              while ((count = origin.read(buffer, 0, BUFFER)) != -1) {
                  zipOutputStream.write(buffer, 0, count);
              }
              fileInputStream.close();
              origin.close();
              }
            }
            zipOutputStream.close();
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resolves the entry name against the target directory and throws when the canonical result
     * does not start with the directory's canonical path; for example "../x.xml" under the cache
     * directory resolves to its parent, so extraction stops there.
     */
    private void checkZipEntryPath(String fileName, String unzipLocation) throws Exception{
      // Check for ZIP Path Traversal Vulnerability
      File f = new File(unzipLocation, fileName);
      String intendedDir = new java.io.File(unzipLocation).getCanonicalPath();
      String canonicalPath = f.getCanonicalPath();
      if (!canonicalPath.startsWith(intendedDir))
        throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", canonicalPath));
    }

    /**
     * Streams the ZIP at the URI and writes each entry whose name is in includeEntries, or every
     * entry when that list is null, to unzipLocation under the same name. Names must match
     * exactly, so an entry such as "cfg/a.xml" is skipped. An exception ends extraction early and
     * the paths collected so far are still returned, including the path being written when it
     * failed, since it is added before writing.
     */
    private ArrayList<String> extractZip(Uri zipUri, String unzipLocation, ArrayList<String> includeEntries) {
        ArrayList<String> extractedFiles = new ArrayList<>();

        try (InputStream fileInputStream = getContentResolver().openInputStream(zipUri);
             ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null){
                String fileName = entry.getName();
                if (includeEntries == null || includeEntries.contains(fileName)){
                // File Path Traversal verification
                checkZipEntryPath(fileName, unzipLocation);
                String newPath = unzipLocation + "/" + fileName;
                extractedFiles.add(newPath);
                try (FileOutputStream fileOutputStream = new FileOutputStream(newPath)) {
                // Copies the current entry one byte per read call; read returns -1 at the end of
                // this entry, not of the archive.
                for (int c = zipInputStream.read(); c != -1; c = zipInputStream.read()) {
                    fileOutputStream.write(c);
                }

                zipInputStream.closeEntry();
                fileOutputStream.close();
                }
                }
            }

            zipInputStream.close();
            return extractedFiles;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return extractedFiles;
    }

    /**
     * Linear, case-sensitive exact comparison of names; an empty list gives false.
     */
    private boolean containsName(String name, ArrayList<ConfigEntry> list) {
        for (ConfigEntry config : list) {
            if (config.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offers the onCreate snapshot for selection with request code 0, which leads on to the save
     * picker; with no entries only a toast appears and the activity stays open.
     */
    private void exportConfigs() {
        if (allConfigs.size() > 0) {
            // Show select configurations dialog
            selectDialog = ConfigSelectDialog.newInstance(allConfigs, getResources().getString(R.string.dlg_select_configurations_title_export));
            selectDialog.setTargetFragment(null, 0);
            selectDialog.show(getSupportFragmentManager(), "DialogSelectConfigurations");
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_exported_empty, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the system to create a ZIP document under a suggested title, with the result coming
     * back as request code 4; with no history records only a toast appears.
     */
    private void exportHistory() {
        if (historyStore.records.size() > 0) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_TITLE, "ASuite_AvantX_history.zip");
            startActivityForResult(intent, 4);
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_history_exported_empty, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the text after the last '/', e.g. "/cache/a.xml" gives "a.xml", or the whole string
     * when it has no slash. split drops trailing empty strings, so "a/" gives "a" and "/" gives an
     * empty array, hence the empty result.
     */
    private String getFileName(String path) {
        String[] fields = path.split("/");
        if (fields.length == 0) {
            return "";
        } else {
            return fields[fields.length - 1];
        }
    }

    /**
     * Returns the name unchanged when it is free; otherwise it appends "(n)" with the first free
     * n, or returns null. A trailing number below 100 in parentheses is replaced instead of
     * nested: "Cfg(3)" tries "Cfg(4)" first, and "Cfg" tries "Cfg(1)".
     */
    private String makeUniqueName(String name, ArrayList<ConfigEntry> list) {
        if (containsName(name, list)) {
            String ret = name;
            boolean endWithNumberEnclosed = name.endsWith(")");
            String baseName = name;
            int idx = 0;
            if (endWithNumberEnclosed) {
              // check the number between parentheses
              String tmp[] = baseName.split("[\\(\\)]");
              String n = tmp[tmp.length - 1];
              try {
                idx = Integer.parseInt(n);
                if (idx < 100) {
                  // Strips n and its two parentheses, e.g. "Cfg(3)" loses three characters and
                  // leaves "Cfg".
                  baseName = baseName.substring(0, baseName.length() - n.length() - 2);
                } else {
                  // Numbers of 100 or more stay part of the base name, so "Cfg(150)" tries
                  // "Cfg(150)(1)".
                  idx = 0;
                }
              } catch (NumberFormatException ex) {
                idx = 0;
              }
            }
            // Pre-increment starts one above idx, so from 0 the candidates are "(1)" to "(98)";
            // "Cfg(98)" tries nothing and returns null, because idx becomes 99 straight away.
            while (++idx < 99) {
               ret = baseName + "(" + idx + ")";
               if (!containsName(ret, list)) {
                 break;
               }
            }
            // idx reaches 99 or more only when no candidate up to 98 was free.
            if (idx >= 99) {
                ret = null;
            }
            return ret;
        }
        return name;
    }

    private void pickConfigFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Filter to show only XML or ZIP files.
        String[] mimeTypes = {"application/zip", "text/xml"};
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, 3);
    }

    /**
     * Works like pickConfigFile but accepts ZIP only and uses request code 5.
     */
    private void pickHistoryFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Filter to show only ZIP files.
        String[] mimeTypes = {"application/zip"};
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, 5);
    }

    /**
     * True when any selected name equals any existing name, compared case-sensitively and across
     * all types, so a clash with an entry of another type still raises the override prompt.
     */
    private boolean hasDuplicateName(ArrayList<ConfigEntry> configs, ArrayList<ConfigEntry> selectedConfigs) {
        for (ConfigEntry newConfig : selectedConfigs) {
            for (ConfigEntry config : configs) {
                if (config.name.equals(newConfig.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sorts each store by name and calls writeFile with its usual path, then finishes. The
     * allConfigs list built in onCreate is not refreshed and is not reused after this.
     */
    private void applyConfigImport() {
        // Each path is built from the same file name onCreate loaded from, so the sorted lists
        // replace the files read at start.
        String path = profileStore.getFilePath(this, ProductCatalog.getConfigFileName(532131));
        profileStore.sortByName();
        profileStore.writeFile(this, path);
        path = settingsStore.getFilePath(this, ProductCatalog.getConfigFileName(532180));
        settingsStore.sortByName();
        settingsStore.writeFile(this, path);
        path = modemStore.getFilePath(this, ProductCatalog.getConfigFileName(532182));
        modemStore.sortByName();
        modemStore.writeFile(this, path);
        Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_imported, Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    /**
     * Re-sorts history with sortByDate(true), the order onCreate also uses, before calling
     * writeFile with its path.
     */
    private void applyHistoryImport() {
        String path = historyStore.getFilePath(activity, "avantx_history.xml");
        historyStore.sortByDate(true);
        historyStore.writeFile(activity, path);
        Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_history_imported, Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    /**
     * Starts the save picker for the configuration ZIP with request code 2; case 2 then writes the
     * entries still selected in selectDialog.
     */
    private void createConfigDocument() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_TITLE, "ASuite_AvantX_config.zip");
        startActivityForResult(intent, 2);
    }

    /**
     * Copies the picked document to a local path in 2048-byte chunks; it returns false and prints
     * the stack trace when the source cannot be opened or a read or write fails.
     */
    public boolean copyUriToFile(Uri uri, String dstFilePath) {
        final int BUFFER = 2048;
        byte[] buffer = new byte[BUFFER];

        try (InputStream srcInputStream = getContentResolver().openInputStream(uri);
             BufferedInputStream origin = new BufferedInputStream(srcInputStream, BUFFER);
             FileOutputStream dstOutputStream = new FileOutputStream(dstFilePath)) {
            // write the file to the temporary dir
            int count;
            while ((count = origin.read(buffer, 0, BUFFER)) != -1) {
                dstOutputStream.write(buffer, 0, count);
            }
            srcInputStream.close();
            origin.close();
            dstOutputStream.flush();
            dstOutputStream.close();
            return true;
        } catch(FileNotFoundException ex) {
            ex.printStackTrace();
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Dispatches on the request code given when each picker or selection dialog was started; other
     * codes are ignored. Steps that open another dialog or picker end here and resume when that
     * result arrives under the next code: 3 then 1 for config import, 0 then 2 for config export.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        Uri uri;

        switch (requestCode) {
            // Exporting all configurations
            case 0: {
                // The export selection was confirmed; the save picker opens next, and selectDialog
                // keeps the chosen entries for case 2.
                if (resultCode == Activity.RESULT_OK) {
                    createConfigDocument();
                }
                break;
            }
            case 1: {
                // Configurations selected for import
                if (resultCode == Activity.RESULT_OK) {
                    // Read now and stored in a field, since the merge may run later from the
                    // prompt's click listener.
                    pendingConfigs = selectDialog.getSelectedConfigs();
                    // Compared with the onCreate snapshot, which holds the same names the three
                    // stores had when loaded.
                    if (hasDuplicateName(allConfigs, pendingConfigs)) {
                        // Ask the user what to do when duplicates are detected.
                        String[] itemNames = {getResources().getString(R.string.dlg_import_export_override_option_override),
                                              getResources().getString(R.string.dlg_import_export_override_option_both)};
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                        builder.setTitle(R.string.dlg_import_export_override_message);
                        builder.setItems(itemNames,                         // show a list of options
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the index in itemNames: 0 replaces same-named
                                    // records, 1 keeps both; either choice writes the stores and
                                    // finishes.
                                    switch(which) {
                                        case 0: {
                                            mergeOverriding(pendingConfigs);
                                            applyConfigImport();
                                            break;
                                        }
                                        case 1: {
                                            mergeKeepingBoth(pendingConfigs);
                                            applyConfigImport();
                                            break;
                                        }
                                        default: {
                                            break;
                                      }
                                    }
                                }
                            }
                        );
                        // Cancel only closes the prompt; nothing is merged or written and the
                        // activity stays open.
                        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss the dialog
                                }
                            }
                        );
                        builder.show();
                    } else {
                        // No selected name clashes with a saved one, so entries are mostly
                        // appended; names repeated within the selection itself are still renamed.
                        mergeKeepingBoth(pendingConfigs);
                        applyConfigImport();
                    }
                }
                break;}
            case 2: {
                // The result data contains a URI for the document or directory that
                // the user selected.
                if (resultCode == Activity.RESULT_OK && resultData != null && selectDialog != null) {
                    uri = resultData.getData();
                    File tempDir = getCacheDir();
                    ArrayList<ConfigEntry> selectedConfigs = selectDialog.getSelectedConfigs();
                    // Split configurations by XML type
                    RecordStore satStore = new SatConfigStore();
                    RecordStore catv532180Store = new CatvConfigStore();
                    RecordStore catv532182Store = new CatvConfigStore();
                    // The three checks are independent ifs, not else-if; an entry matching none of
                    // the file names is left out of the export.
                    for (ConfigEntry config : selectedConfigs) {
                        if (ProductCatalog.getConfigFileName(Integer.parseInt(config.ref)).equals(ProductCatalog.getConfigFileName(532131))) {
                            satStore.records.add(config);
                        }
                        if (ProductCatalog.getConfigFileName(Integer.parseInt(config.ref)).equals(ProductCatalog.getConfigFileName(532180))) {
                            catv532180Store.records.add(config);
                        }
                        if (ProductCatalog.getConfigFileName(Integer.parseInt(config.ref)).equals(ProductCatalog.getConfigFileName(532182))) {
                            catv532182Store.records.add(config);
                        }
                    }
                    // Store configurations in separate XMLs
                    if (satStore.records.size() > 0) {
                        // Written under the exact name extractZip accepts on import, so an
                        // exported archive can be imported again.
                        String path = tempDir.getPath() + "/" + ProductCatalog.getConfigFileName(532131);
                        satStore.writeFile(this, path);
                        exportPaths.add(path);
                    }
                    if (catv532180Store.records.size() > 0) {
                        String path = tempDir.getPath() + "/" + ProductCatalog.getConfigFileName(532180);
                        catv532180Store.writeFile(this, path);
                        exportPaths.add(path);
                    }
                    if (catv532182Store.records.size() > 0) {
                        String path = tempDir.getPath() + "/" + ProductCatalog.getConfigFileName(532182);
                        catv532182Store.writeFile(this, path);
                        exportPaths.add(path);
                    }
                    // Create zip file
                    if (writeZip(exportPaths, uri)) {
                        Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_exported, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_exported_error, Toast.LENGTH_SHORT).show();
                    }
                }
                finish();
                break;}
            case 3: {
                // The result data contains a URI for the document or directory that
                // the user selected.
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    uri = resultData.getData();
                    // The provider's reported MIME type, not the file extension, chooses the
                    // branch; a null or any other type shows the error toast and stops.
                    String mimeType = getContentResolver().getType(uri);
                    File tempDir = getCacheDir();
                    ArrayList<String> importedFiles = new ArrayList<String>();

                    if (mimeType != null && mimeType.equals("text/xml")) {
                        // Copy URI to temporary file
                        String path = tempDir + "/" + getFileName(String.valueOf(uri.getLastPathSegment()));
                        // The copy keeps the final name in the URI's last path segment. Files are
                        // later matched by whether their path contains a store's file name, so an
                        // XML named otherwise loads nothing.
                        if (copyUriToFile(uri, path)) {
                            importedFiles.add(path);
                        }
                    } else if (mimeType != null && mimeType.equals("application/zip")) {
                        // Extract zip file
                        ArrayList<String> includeEntries = new ArrayList<>();
                        // Only the three known configuration file names are extracted; any other
                        // entry in the archive is ignored.
                        includeEntries.add(ProductCatalog.getConfigFileName(532131));
                        includeEntries.add(ProductCatalog.getConfigFileName(532180));
                        includeEntries.add(ProductCatalog.getConfigFileName(532182));
                        importedFiles = extractZip(uri, tempDir.getPath(), includeEntries);
                    } else {
                        Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_imported_error, Toast.LENGTH_SHORT).show();
                        // Leaves the switch, skipping the loading and selection below.
                        break;
                    }

                    // Check extracted/copied entries
                    if (importedFiles.size() > 0) {
                        ArrayList<ConfigEntry> importedConfigs = new ArrayList<ConfigEntry>();

                        // Load configurations
                        for (String configFilePath : importedFiles) {
                            // Matching uses contains on the full path; each match parses the file
                            // with the store class for that type and collects its entries.
                            if (configFilePath.contains(ProductCatalog.getConfigFileName(532131))) {
                                RecordStore store = new SatConfigStore();
                                importedConfigs.addAll(store.listRecords(this, configFilePath));
                            }

                            if (configFilePath.contains(ProductCatalog.getConfigFileName(532180))) {
                                RecordStore store = new CatvConfigStore();
                                importedConfigs.addAll(store.listRecords(this, configFilePath));
                            }

                            if (configFilePath.contains(ProductCatalog.getConfigFileName(532182))) {
                                RecordStore store = new CatvConfigStore();
                                importedConfigs.addAll(store.listRecords(this, configFilePath));
                            }
                        }

                        // Show select configurations dialog
                        selectDialog = ConfigSelectDialog.newInstance(importedConfigs, getResources().getString(R.string.dlg_select_configurations_title_import));
                        // Code 1 sends the user's choice to case 1, where it is merged into the
                        // stores and written.
                        selectDialog.setTargetFragment(null, 1);
                        selectDialog.show(getSupportFragmentManager(), "DialogSelectConfigurations");
                    } else {
                        // Reached when the copy failed or the archive held none of the three file
                        // names.
                        Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_imported_error, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case 4: {
                // The result data contains a URI for the document or directory that
                // the user selected.
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    uri = resultData.getData();
                    File tempDir = activity.getCacheDir();
                    ArrayList<String> exportedFiles = new ArrayList<>();

                    // Store history in a temporary file
                    if (historyStore.records.size() > 0) {
                        // Named to match the single entry name case 5 extracts, so an exported
                        // history can be imported back.
                        String path = tempDir.getPath() + "/" + "avantx_history.xml";
                        historyStore.writeFile(activity, path);
                        exportedFiles.add(path);
                    }
                    // Create zip file
                    if (writeZip(exportedFiles, uri)) {
                        Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_history_exported, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_history_exported_error, Toast.LENGTH_LONG).show();
                    }
                }
                // Unlike case 2, this case does not finish, so the activity stays open after a
                // history export.
                break;
            }
            case 5: {
                // The result data contains a URI for the document or directory that
                // the user selected.
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    uri = resultData.getData();
                    // Unlike config import, a plain XML is rejected here; only a ZIP type goes on.
                    String mimeType = getContentResolver().getType(uri);
                    File tempDir = getCacheDir();
                    ArrayList<String> importedFiles = new ArrayList<String>();

                    if (mimeType != null && mimeType.equals("application/zip")) {
                        // Extract zip files
                        ArrayList<String> includeEntries = new ArrayList<>();
                        includeEntries.add("avantx_history.xml");
                        importedFiles = extractZip(uri, tempDir.getPath(), includeEntries);
                    } else {
                        Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_history_imported_error, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // Check extracted entries
                    if (importedFiles.size() > 0) {
                        for (String configFilePath : importedFiles ) {
                            if (configFilePath.contains("avantx_history.xml")) {
                                // Load history records
                                RecordStore tmpStore = new Measurement();
                                tmpStore.listRecords(activity, configFilePath);
                                ArrayList<ConfigEntry> historyToAdd = new ArrayList<>();
                                // A record counts as present only when date, ref and name all
                                // match; the same name and ref with another date is added. Records
                                // repeated within the imported file are not compared with each
                                // other.
                                for (ConfigEntry importedRecord: (ArrayList<ConfigEntry>) tmpStore.records) {
                                    boolean exists = false;
                                    for (ConfigEntry savedRecord: (ArrayList<ConfigEntry>) historyStore.records) {
                                        if (importedRecord.date.equals(savedRecord.date) && importedRecord.ref.equals(savedRecord.ref) &&
                                            importedRecord.name.equals(savedRecord.name)) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (!exists) {
                                        historyToAdd.add(importedRecord);
                                    }
                                }
                                // Append new history results
                                historyStore.records.addAll(historyToAdd);
                                // Limit history to 1000 records by removing the oldest entries
                                if (historyStore.records.size() > 1000) {
                                    // For example, 950 saved plus 80 new gives 1030, so the first
                                    // 30 records are cleared once sortByDate(false) has ordered
                                    // the list.
                                    int numToRemove = historyStore.records.size() - 1000;
                                    historyStore.sortByDate(false);
                                    if (numToRemove > 0)
                                        historyStore.records.subList(0, numToRemove).clear();
                                }
                                // Re-sorts, calls writeFile with the store's path and finishes.
                                // The include list admits only this one entry name.
                                applyHistoryImport();
                            }
                        }
                    } else {
                        Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_history_imported_error, Toast.LENGTH_LONG).show();
                    }
                }
                break;}
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity the same way the cancel button does.
        finish();
    }

    /**
     * Reads the optional extra, wires the five buttons and loads every store before any click can
     * be handled, so the handlers and onActivityResult can rely on the stores, allConfigs and
     * exportPaths being set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, which fixes the window's features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_import_export);

        // Dismiss when touching outside dialog
        setFinishOnTouchOutside(true);

        Bundle extras = getIntent().getExtras();
        viewHistory = false;
        if (extras != null && extras.containsKey("viewHistory")) {
            viewHistory = extras.getBoolean("viewHistory");
        }

        if (viewHistory) {
          historyLayout = findViewById(R.id.dlg_import_export_layout_hist);
          historyLayout.setVisibility(View.VISIBLE);
        }

        // API 26 keeps the orientation unspecified
        if (Build.VERSION.SDK_INT == 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            // All other API levels lock to landscape, following the sensor between the two
            // landscape directions.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        importButtonView = findViewById(R.id.btn_import);
        importButtonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pick file for import
                pickConfigFile();
            }
        });

        exportButtonView = findViewById(R.id.btn_export);
        exportButtonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Select configurations for export
                exportConfigs();
            }
        });

        importHistoryButtonView = findViewById(R.id.btn_import_history);
        importHistoryButtonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pick file for import
                pickHistoryFile();
            }
        });

        exportHistoryButtonView = findViewById(R.id.btn_export_history);
        exportHistoryButtonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pick file for export
                exportHistory();
            }
        });

        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishDialog();
            }
        });

        exportPaths = new ArrayList<>();
        profileStore = new SatConfigStore();
        // Each store reads its usual file; these are the lists the merge methods change and
        // applyConfigImport writes back.
        lastPath = profileStore.getFilePath(this, ProductCatalog.getConfigFileName(532131));
        profileStore.listRecords(this, lastPath);
        settingsStore = new CatvConfigStore();
        lastPath = settingsStore.getFilePath(this, ProductCatalog.getConfigFileName(532180));
        settingsStore.listRecords(this, lastPath);
        modemStore = new CatvConfigStore();
        lastPath = modemStore.getFilePath(this, ProductCatalog.getConfigFileName(532182));
        modemStore.listRecords(this, lastPath);
        // A flat copy of the three lists as loaded; later merges do not update it.
        allConfigs = new ArrayList<>();
        allConfigs.addAll(profileStore.records);
        allConfigs.addAll(settingsStore.records);
        allConfigs.addAll(modemStore.records);

        historyStore = new Measurement();
        String historyPath = historyStore.getFilePath(this, "avantx_history.xml");
        historyStore.listRecords(this, historyPath);
        historyStore.sortByDate(true);

        activity = this;
    }
}

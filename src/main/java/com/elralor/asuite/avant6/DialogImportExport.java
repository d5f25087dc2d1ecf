/*
 * Runs import and export of stored configurations as a dialog-style activity, using a FileStore
 * loaded in onCreate as the current list. Import goes pickImportFile, then request 3, which copies
 * a picked XML file or unzips the config file from a picked zip into the cache directory, parses
 * it and opens a ConfigSelectDialog. Request 1 then merges the chosen entries into the store,
 * asking whether to replace or keep both when names clash, and finishImport writes the store back.
 * Export goes startExport, request 0 for a destination document, then request 2, which writes the
 * chosen entries to a cache file and zips it there. Only entries whose ref maps to the same config
 * file name as the constant 532601 are imported or exported.
 */
package com.elralor.asuite.avant6;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elralor.asuite.R;

import widget.ConfigEntry;
import app.config.ConfigSelectDialog;
import app.gesture.ModelConfig;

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

    /**
     * Filled once in onCreate as a separate list copied from store.items, so entries added during
     * import change store.items but not this list.
     */
    ArrayList allConfigs; // List of all available configs. Returned from selectDialog to decide which will be exported
    ArrayList importedConfigs; // List of imported configurations. Returned by the importDialog
    ArrayList exportFiles; // These are the configs selected for exporting. This came from selectDialog
    /**
     * Created in startExport or in request 3 and read back in requests 1 and 2 through
     * getSelectedConfigs, so those steps need it still set.
     */
    ConfigSelectDialog selectDialog;

    TextView importButton;
    TextView exportButton;
    Button cancelButton;

    FileStore store;
    String configPath;

    /**
     * Same object as this, set at the end of onCreate and used for toasts and finish.
     */
    AppCompatActivity activity;

    /**
     * Sorts store.items by name, writes them over the config file path and closes the activity; in
     * this class import changes reach storage only through this write.
     */
    private void finishImport() {
        String path = store.getFilePath(this, ModelConfig.getConfigFileName(532601));
        store.sortByName();
        store.writeFile(this, path);
        Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_imported, Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    /**
     * With no stored configurations it only shows a toast and the activity stays open; otherwise
     * the selection dialog lists allConfigs and carries request code 0, handled by case 0 of
     * onActivityResult.
     */
    private void startExport() {
        if (allConfigs.size() > 0) {
            selectDialog = ConfigSelectDialog.newInstance(allConfigs, (String) getResources().getString(R.string.dlg_select_configurations_title_export));
            selectDialog.setTargetFragment(null, 0); // The 0 is for exporting
            selectDialog.show(getSupportFragmentManager(), "DialogSelectConfigurations");
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_exported_empty, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the last '/'-separated segment, e.g. "a/b/c.xml" gives "c.xml"; a path made only of
     * slashes splits to nothing and gives an empty string.
     */
    private String fileName(String path) {
        String split[] = path.split("/");
        if (split.length == 0)
            return "";
        else
            return split[split.length - 1];
    }

    /**
     * True as soon as any imported name equals any current name; every pair is compared, and an
     * empty list on either side gives false.
     */
    private boolean hasConflicts(ArrayList allConfigs, ArrayList importedConfigs) {
        for (ConfigEntry imported : (ArrayList<ConfigEntry>) importedConfigs) {
            for (ConfigEntry current : (ArrayList<ConfigEntry>) allConfigs) {
                if (current.name.equals(imported.name))
                    return true;
            }
        }
        return false;
    }

    private boolean hasName(String name, ArrayList allConfigs) {
        for (ConfigEntry entry : (ArrayList<ConfigEntry>) allConfigs)
            if (entry.name.equals(name))
                return true;

        return false;
    }

    /**
     * Returns name unchanged when it is free; otherwise appends (n) to a base name with the first
     * free n. A taken name ending in (k) with k below 99 restarts from its base, so taken "Cfg(3)"
     * tries "Cfg(4)" first; with k of 99 or more, or no number inside, the whole name is the base,
     * giving e.g. "Cfg(x)(1)". Returns null when every number up to 98 is taken.
     */
    private String uniqueName(String name, ArrayList allConfigs) {
        String rawName = name;
        int number = 0;

        if (hasName(name, allConfigs)) {
            if (name.endsWith(")")) {
                // Splitting on both brackets leaves the text inside the last pair as the final
                // element, since trailing empty strings are dropped: "Cfg(3)" gives "Cfg" and "3".
                String split[] = name.split("[\\(\\)]");
                String n = split[split.length - 1];
                try {
                    number = Integer.parseInt(n);
                    // Cutting n plus its two brackets strips the suffix: "Cfg(3)" has length 6 and
                    // n length 1, leaving "Cfg".
                    if (number < 99) // Maximum conflict is 98
                        rawName = name.substring(0, name.length() - n.length() - 2);
                    else
                        number = 0;
                } catch (NumberFormatException e) {
                    // Incorrect number format, use rawName
                }
            } else {
                rawName = name;
            }

            // Pre-increment makes the first try number + 1; when the loop runs out, number ends at
            // exactly 99, which the test below turns into null. A parsed 98 skips the loop
            // entirely and also yields null.
            while (++number < 99) {
                name = rawName + '(' + number + ')';
                if (!hasName(name, allConfigs))
                    return name;
            }
            if (number == 99)
                name = null; // Too many similar names, sorry
        }

        return name;
    }

    /**
     * Appends each imported entry of the matching file type to store.items, which currentConfig
     * aliases, renaming it through uniqueName on a clash and dropping it when no free name is
     * left. Integer.parseInt throws NumberFormatException for a non-numeric ref, and nothing here
     * catches it.
     */
    private void addImported(ArrayList importedConfig) {
        for (ConfigEntry imported : (ArrayList<ConfigEntry>) importedConfig) {
            if (ModelConfig.getConfigFileName(Integer.parseInt(imported.ref))
                    .equals(ModelConfig.getConfigFileName(532601))) {
                ArrayList currentConfig;
                currentConfig = store.items;

                if (hasName(imported.name, currentConfig)) {
                    String name = uniqueName(imported.name, currentConfig);
                    if (name != null) {
                        imported.name = name;
                        currentConfig.add(imported);
                    }
                } else {
                    currentConfig.add(imported);
                }
            }
        }
    }

    /**
     * For each matching entry, removes the first stored entry with the same name, if any, and
     * appends the imported one at the end; finishImport sorts by name afterwards, so position does
     * not matter. Only one same-named stored entry is removed per imported entry.
     */
    private void replaceImported(ArrayList importedConfig) {
        for (ConfigEntry imported : (ArrayList<ConfigEntry>) importedConfig) {
            if (ModelConfig.getConfigFileName(Integer.parseInt(imported.ref))
                    .equals(ModelConfig.getConfigFileName(532601))) {
                ArrayList currentConfig;
                currentConfig = store.items;
                int i = 0;
                while (i < currentConfig.size()) {
                    if (((ConfigEntry) currentConfig.get(i)).name.equals(imported.name)) {
                        currentConfig.remove(i);
                        break;
                    }
                    i++;
                }
                currentConfig.add(imported);
            }
        }
    }

    /**
     * Copies the content at uri to path in 2048-byte chunks, overwriting any existing file;
     * returns true only when the whole copy finished, and false, after printing the stack trace,
     * when opening, reading or writing fails.
     */
    public boolean copyUriToFile(Uri uri, String path) {
        boolean ret = false;
        try (InputStream is = getContentResolver().openInputStream(uri);
             BufferedInputStream bufferedInputStream = new BufferedInputStream(is, 2048);
             FileOutputStream fos = new FileOutputStream(path)) {
            int count;
            byte[] buffer = new byte[2048];

            while ((count = bufferedInputStream.read(buffer, 0, 2048)) != -1) {
                fos.write(buffer, 0, count);
            }

            is.close();
            bufferedInputStream.close();
            fos.flush();
            fos.close();
            ret = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    private void checkZipEntry(String entryName, String destinationDirectory) throws Exception {
        // Reject entries that resolve outside the destination directory (Zip Path Traversal)
        File destinationPath =  new File(destinationDirectory, entryName);
        // Both paths are made canonical so "..", "." and links resolve before the prefix test,
        // e.g. entry "../x" under /cache resolves to /x and throws.
        String canonicalDestinationDirectory =  new File(destinationDirectory).getCanonicalPath();
        String canonicalDestinationPath =  destinationPath.getCanonicalPath();

        if (!canonicalDestinationPath.startsWith(canonicalDestinationDirectory)) {
            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s",
                    canonicalDestinationPath));
        }
    }

    /**
     * Writes each wanted entry of the zip at uri into dstPath under its entry name and returns the
     * paths written; null fileNames keeps every entry, otherwise only exact name matches. Any
     * exception, including the one from checkZipEntry, is printed and ends extraction, returning
     * the paths gathered so far.
     */
    private ArrayList extractZip(Uri uri, String dstPath, ArrayList fileNames) {
        // Return the list of unzipped files
        ArrayList extractedFiles = new ArrayList();

        try (InputStream is = getContentResolver().openInputStream(uri);
             ZipInputStream zis = new ZipInputStream(is)) {
            ZipEntry zipEntry;
            String entryName;

            while ((zipEntry = zis.getNextEntry()) != null) {
                entryName = zipEntry.getName();
                if (fileNames != null && !fileNames.contains(entryName))
                    continue; // If only names are filtered and current file not present, continue

                checkZipEntry(entryName, dstPath); // Check for Path Traversal
                String dstFileName = dstPath + "/" + entryName; // All files in dst directory
                extractedFiles.add(dstFileName);
                try (FileOutputStream fout = new FileOutputStream(dstFileName)) {
                    int c;
                    // Copies one byte at a time; read returns -1 at the end of the current entry,
                    // not of the whole archive.
                    while ((c = zis.read()) != -1)
                        fout.write(c);

                    zis.closeEntry();
                    fout.close();
                }
            }

            zis.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return extractedFiles;
    }

    /**
     * Zips each listed file into the document at output, naming each entry by its base name so
     * directory parts are dropped. Returns false after printing the stack trace on any failure,
     * true otherwise.
     */
    private boolean writeZip(ArrayList inputFileNames, Uri output) {
        try (OutputStream os = getContentResolver().openOutputStream(output);
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(os);
             ZipOutputStream zos = new ZipOutputStream(bufferedOutputStream)) {
            int count;
            byte[] buffer = new byte[2048];

            // Input files into a Zip file
            for (String fileName : (ArrayList<String>) inputFileNames) {
                try (FileInputStream fis = new FileInputStream(fileName);
                     BufferedInputStream bufferedInputStream = new BufferedInputStream(fis, buffer.length)) {
                    ZipEntry zipEntry = new ZipEntry(fileName(fileName));
                    zos.putNextEntry(zipEntry);

                    while ((count = bufferedInputStream.read(buffer, 0, buffer.length)) != -1)
                        zos.write(buffer, 0, count);

                    fis.close();
                    bufferedInputStream.close();
                }
            }

            zos.close();

            if (os != null) {
                os.close();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0:
                // Export: User chose which to export and now is choosing the destination
                if (resultCode == RESULT_OK) {
                    // Asks the system document picker for a new zip file with a proposed fixed
                    // name; the chosen Uri comes back as request 2.
                    Intent createFile = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    createFile.addCategory(Intent.CATEGORY_OPENABLE);
                    createFile.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    createFile.setType("application/zip");
                    createFile.putExtra(Intent.EXTRA_TITLE, "ASuite_Avant6_config.zip");

                    startActivityForResult(createFile, 2);
                }
                break;
            case 1:
                // Import: Get the list of selected configurations and check for existing configuration names
                if (resultCode == RESULT_OK) {
                    ArrayList<ConfigEntry> importedAll = selectDialog.getSelectedConfigs();
                    // Kept in the field because the conflict dialog's click listener runs later
                    // and reads importedConfigs.
                    importedConfigs = importedAll;

                    // Compared with allConfigs, the list copied in onCreate. Cancel closes only
                    // the conflict dialog and leaves the store unchanged.
                    if (hasConflicts(allConfigs, importedConfigs)) {
                        final CharSequence[] items = {(String) getResources()
                                .getString(R.string.dlg_import_export_override_option_override),
                                (String) getResources()
                                .getString(R.string.dlg_import_export_override_option_both)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.dlg_import_export_override_message);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: // Override
                                        replaceImported(importedConfigs);
                                        finishImport();
                                        break;
                                    case 1: // Both
                                        addImported(importedConfigs);
                                        finishImport();
                                        break;
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    } else {
                        addImported(importedConfigs);
                        finishImport();
                    }
                }
                break;
            case 2:
                // Export: User chose the destination file. Write the selected configurations into it
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    File cacheDir = getCacheDir();

                    // This local allConfigs shadows the field and holds only what the user ticked
                    // in the export dialog.
                    ArrayList<ConfigEntry> allConfigs = selectDialog.getSelectedConfigs(); // All selected configurations
                    FileStore fs = new Avant6ConfigStore();

                    for (ConfigEntry config : (ArrayList<ConfigEntry>)allConfigs) {
                        if (ModelConfig.getConfigFileName(Integer.parseInt(config.ref))
                                .equals(ModelConfig.getConfigFileName(532601)))
                            fs.items.add(config); // Exported files match current device and config file type. Add config to config file
                    }

                    if (fs.items.size() > 0) {
                        // The entries are written to a cache file first and then zipped, so the
                        // zip entry carries the config file's name; when no ticked entry matches,
                        // nothing is added and writeZip gets only what exportFiles already held.
                        String fName = cacheDir.getPath() + '/' + ModelConfig.getConfigFileName(532601);
                        fs.writeFile(this, fName);
                        exportFiles.add(fName);
                    }

                    if (writeZip(exportFiles, uri))
                        Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_exported, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_exported_error, Toast.LENGTH_SHORT).show();
                }
                // Reached for every result of request 2, so cancelling the destination picker also
                // closes the activity.
                finish();
                break;
            case 3:
                // Import files from external folder
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    String type = getContentResolver().getType(uri);
                    File cacheDir = getCacheDir();
                    ArrayList openedFiles = new ArrayList();

                    // The MIME type reported by the content resolver picks the path: an XML file
                    // is copied as is, a zip is unpacked keeping only the entry named like the
                    // config file, and any other type leaves openedFiles empty and shows the error
                    // toast.
                    if (type != null && type.equals("text/xml")) {
                        // Only the last segment of the Uri's last path segment is kept, so the
                        // copy lands directly in the cache directory.
                        String fileName = cacheDir + "/" + fileName(uri.getLastPathSegment());
                        if (copyUriToFile(uri, fileName))
                            openedFiles.add(fileName);
                    } else if (type != null && type.equals("application/zip")){
                        // Here we must open and unzip the files
                        ArrayList masks = new ArrayList();
                        masks.add(ModelConfig.getConfigFileName(532601));
                        openedFiles = extractZip(uri, cacheDir.getPath(), masks);
                    }

                    ArrayList importedEntries = new ArrayList<>();
                    if (openedFiles.size() > 0) {
                        // Entries come from each file whose path contains the config file name;
                        // the selection dialog is created and shown inside the loop, once per
                        // opened file, each time with all entries gathered so far, and its request
                        // code 1 leads to the import case above.
                        for (Object fileName : openedFiles) {
                            if (((String) fileName).contains(ModelConfig.getConfigFileName(532601)))
                                importedEntries.addAll(new Avant6ConfigStore().listFiles(this, (String) fileName));

                            selectDialog = ConfigSelectDialog.newInstance(importedEntries, (String) getResources().getString(R.string.dlg_select_configurations_title_import));
                            selectDialog.setTargetFragment(null, 1); // The 1 is for importing
                            selectDialog.show(getSupportFragmentManager(), "DialogSelectConfigurations");
                        }
                    } else {
                        Toast.makeText(activity.getApplicationContext(), R.string.dlg_import_export_imported_error, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }

    }

    private void pickImportFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String[] mimetypes = {"application/zip", "text/xml"};
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

        startActivityForResult(intent, 3);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void closeDialog() {
        finish();
    }

    /**
     * Wires the three buttons, then loads the stored configurations: configPath points at the
     * config file, listFiles loads it, and allConfigs receives a copy of store.items for conflict
     * checks and export.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_import_export);
        setFinishOnTouchOutside(true);

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        // Only on API level 26 is the orientation left unspecified; every other level locks to
        // landscape following the sensor.
        if (currentapiVersion == Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        importButton = findViewById(R.id.btn_import);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImportFile();
            }
        });

        exportButton = findViewById(R.id.btn_export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startExport();
            }
        });

        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        // Created once here; request 2 appends to it before zipping.
        exportFiles = new ArrayList();

        store = new Avant6ConfigStore();
        configPath = store.getFilePath(this, ModelConfig.getConfigFileName(532601));
        store.listFiles(this, configPath);

        allConfigs = new ArrayList();
        allConfigs.addAll(store.items);

        activity = this;
    }
}

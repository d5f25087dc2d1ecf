/*
 * Imports and exports the entries of two configuration stores through the system document picker,
 * shown as a small untitled activity. onCreate loads both stores and gathers their entries into
 * allConfigs. Export opens a selection dialog, then a save picker, and writes the chosen entries
 * to cache files that are zipped into the picked document. Import opens a picker for a zip or XML
 * file, copies or extracts it into the cache dir, parses its entries, offers them in a selection
 * dialog, then merges or overwrites them into the stores and saves both. Each step is chained
 * through request codes 0 to 3 in onActivityResult, sharing the store fields, selectDialog and
 * pendingConfigs between callbacks.
 */
package com.elralor.asuite.smartkom;

import android.annotation.SuppressLint;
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
import app.dialogs.ConfigReferences;
import app.dialogs.ConfigSelectDialogFragment;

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
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class DialogImportExport extends AppCompatActivity {

    /**
     * Dialog from the current export or import run; onActivityResult reads its getSelected()
     * later, so it must not be replaced between showing it and handling its result.
     */
    ConfigSelectDialogFragment selectDialog;
    TextView importButton;
    TextView exportButton;
    Button cancelButton;

    /**
     * Stores loaded from the saved configuration files in onCreate; imports are merged into these
     * and written back by finishImport, while export builds its own local stores.
     */
    ConfigListStore primaryConfigs;
    ConfigListStore secondaryConfigs;

    /**
     * Entries of both stores as loaded in onCreate; used as the export choice list and as the
     * reference set for hasConflicts, and not refreshed after an import.
     */
    ArrayList allConfigs;
    /**
     * Kept in a field so the AlertDialog listener, which runs after case 1 has returned, can still
     * reach the selected imports.
     */
    ArrayList pendingConfigs;

    /**
     * Only assigned in onCreate, where it ends up holding the secondary store's file path.
     */
    String lastPath;
    /**
     * Cache file paths to be zipped; created in onCreate and filled in request code 2.
     */
    ArrayList exportFiles;

    /**
     * Set to this at the end of onCreate; used for toasts and for finishing after an import.
     */
    AppCompatActivity hostActivity;

    /**
     * Sends each entry to the store whose config file name matches the one derived from its ref
     * and skips entries for any other file. A name clash gets a new name from uniqueName, e.g.
     * "Home" becomes "Home(1)"; if uniqueName returns null because numbers 1 to 98 are all taken,
     * the entry is dropped. ref must be decimal text or parseInt throws NumberFormatException.
     */
    private void mergeEntries(ArrayList configs){
        Iterator<ConfigEntry> configEntryIterator = configs.iterator();
        String availableName;

        ArrayList detectedList;
        while (configEntryIterator.hasNext()){
            ConfigEntry configEntry = configEntryIterator.next();

            // Compares derived file names rather than ref values, so any ref that maps to the same
            // file name as the key goes to the same store.
            if (ConfigReferences.getConfigFileName(Integer.parseInt(configEntry.ref)).equals(ConfigReferences.getConfigFileName(531910))){
                detectedList = primaryConfigs.items;
            }else if (ConfigReferences.getConfigFileName(Integer.parseInt(configEntry.ref)).equals(ConfigReferences.getConfigFileName(531980))){
                detectedList = secondaryConfigs.items;
            }else{
                continue;
            }

            if (containsName(configEntry.name, detectedList)){
                // configuration already exists. Add with new name.
                availableName = uniqueName(configEntry.name, detectedList);
                if (availableName != null){
                    configEntry.name = availableName;
                    detectedList.add(configEntry);
                }
            }else{
                // configuration doesn't exist. Add.
                detectedList.add(configEntry);
            }
        }
    }
    /**
     * Replaces by name: the first entry in the target store with the same name is removed and the
     * import is appended at the end, so order only returns once finishImport sorts. Entries
     * without a matching store are skipped, and a name with no match is simply added.
     */
    private void overwriteEntries(ArrayList configs){
        int i;
        Iterator<ConfigEntry> configEntryIterator = configs.iterator();
        ArrayList detectedList;

        while (configEntryIterator.hasNext()){
            ConfigEntry configEntry = configEntryIterator.next();

            if (ConfigReferences.getConfigFileName(Integer.parseInt(configEntry.ref)).equals(ConfigReferences.getConfigFileName(531910))){
                detectedList = primaryConfigs.items;
            }else if (ConfigReferences.getConfigFileName(Integer.parseInt(configEntry.ref)).equals(ConfigReferences.getConfigFileName(531980))){
                detectedList = secondaryConfigs.items;
            }else{
                continue;
            }

            for (i=0;i<detectedList.size();i++){
                if (((ConfigEntry)detectedList.get(i)).name.equals(configEntry.name)){
                    detectedList.remove(i);
                    break;
                }
            }
            detectedList.add(configEntry);
        }
    }

    private void closeDialog(){
        finish();
    }
    /**
     * Streams each local file into one zip entry in the document at dstFile, using 2048-byte
     * chunks. Returns false on any exception, including failure to open the Uri or a missing
     * source file.
     */
    private boolean writeZipArchive(ArrayList files, Uri dstFile){
        ZipOutputStream out;
        OutputStream outputStream;
        int count;
        byte data[] = new byte[2048];

        try {
            outputStream = getContentResolver().openOutputStream(dstFile);
            out = new ZipOutputStream(new BufferedOutputStream(outputStream));

            Iterator<String> fileIterator = files.iterator();
            while (fileIterator.hasNext()) {
                String file = fileIterator.next();
                FileInputStream fis = new FileInputStream(file);
                BufferedInputStream origin = new BufferedInputStream(fis, 2048);
                // Entry names are bare file names, which are the same names extractZip accepts on
                // import.
                ZipEntry entry = new ZipEntry(fileNameOf(file));
                out.putNextEntry(entry);
                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
                fis.close();
                origin.close();
            }

            out.close();
            if (outputStream != null){
                outputStream.close();
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Throws unless the canonical path of filename inside destinationPath starts with the
     * canonical destination path. For example, with destination /cache, "../x" resolves to /x and
     * throws. Callers run it before writing any file into the cache dir.
     */
    private void checkEntryPath(String filename, String destinationPath) throws Exception{
        File newFile = new File(destinationPath, filename);
        String canonicalPath = new File(destinationPath).getCanonicalPath();
        String destinationFilePath = newFile.getCanonicalPath();

        if (!destinationFilePath.startsWith(canonicalPath)) {
            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", destinationFilePath));
        }
    }

    /**
     * Exact, case-sensitive linear match on entry names; the list must hold ConfigEntry items.
     */
    private boolean containsName(String name, ArrayList list){
        Iterator<ConfigEntry> iterator = list.iterator();

        while (iterator.hasNext()){
            if (iterator.next().name.equals(name)){
                return true;
            }
        }

        return false;
    }

    /**
     * With no entries it shows a toast instead of a dialog. Target request code 0 matches case 0
     * of onActivityResult, which starts the save picker.
     */
    private void showExportDialog(){
        if (allConfigs.size() > 0){
            selectDialog = ConfigSelectDialogFragment.newInstance(allConfigs,
                    getResources().getString(R.string.dlg_select_configurations_title_export));

            selectDialog.setTargetFragment(null, 0);
            selectDialog.show(getSupportFragmentManager(), "DialogSelectConfigurations");
        }else{
            Toast.makeText(hostActivity.getApplicationContext(),
                    R.string.dlg_import_export_exported_empty,
                    Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Returns the text after the last '/', e.g. "a/b/c.xml" gives "c.xml"; a path made only of
     * slashes splits to an empty array and yields "".
     */
    private String fileNameOf(String path){
        String components[] = path.split("/");
        if (components.length == 0){
            return "";
        }
        return components[components.length-1];
    }
    /**
     * Returns baseName unchanged when it is free. Otherwise it strips a trailing "(n)" with n
     * under 100 and tries the numbers after n: "Cfg(3)" is stripped to "Cfg", then "Cfg(4)",
     * "Cfg(5)" and so on are tried. Returns null when every try up to 98 is taken.
     */
    private String uniqueName(String baseName, ArrayList list){
        int number = 0;
        String strippedName=null;
        String[] nameComponents;

        if (containsName(baseName, list)){
            if (baseName.endsWith(")")){
                // possible format name(n)?
                nameComponents = baseName.split("[\\(\\)]");
                try{
                    number = Integer.parseInt(nameComponents[nameComponents.length - 1]);
                    if (number < 100){
                        // actual name(n) format
                        strippedName = baseName.substring(0, baseName.length()-nameComponents[nameComponents.length-1].length()-2);
                    }else{
                        // A number of 100 or more counts as part of the name, so numbering
                        // restarts at 1 after the whole name.
                        strippedName = baseName;
                        number = 0;
                    }
                } catch (NumberFormatException nfe){
                    strippedName = baseName;
                }
            }else{
                strippedName = baseName;
            }

            // The pre-increment makes the tries run from number+1 up to 98; when the loop ends
            // without a free name, number is 99.
            while (++number < 99){
                baseName = strippedName + "(" + number + ")";
                if (!containsName(baseName, list)){
                    return baseName;
                }
            }
            if (number >= 99){
                baseName = null;
            }
        }

        return baseName;
    }

    private void pickImportFile(){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        final String[] validTypes = new String[]{"application/zip", "text/xml"};
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, validTypes);

        this.startActivityForResult(intent, 3);
    }
    /**
     * Returns true as soon as any name in conf2 equals a name in conf1; an empty conf2 gives
     * false.
     */
    private boolean hasConflicts(ArrayList conf1, ArrayList conf2){
        int i,j;
        boolean conflict;

        for (i=0;i<conf2.size();i++){
            conflict = false;
            for (j=0;j<conf1.size();j++){
                if (((ConfigEntry)conf1.get(j)).name.equals(((ConfigEntry)conf2.get(i)).name)){
                    conflict = true;
                    break;
                }
            }
            if (conflict){
                return true;
            }
        }

        return false;
    }
    /**
     * Writes both field stores to their saved file paths, so it must run after merge or overwrite;
     * it then toasts and closes the activity.
     */
    private void finishImport(){
        String result;

        result = primaryConfigs.getFilePath(this, ConfigReferences.getConfigFileName(531910));
        // Sorting comes before writeFile, so the list handed over for the stored path is already
        // ordered.
        primaryConfigs.sortItems();
        primaryConfigs.writeFile(this, result);

        result = secondaryConfigs.getFilePath(this, ConfigReferences.getConfigFileName(531980));
        secondaryConfigs.sortItems();
        secondaryConfigs.writeFile(this, result);

        Toast.makeText(hostActivity.getApplicationContext(),
                R.string.dlg_import_export_imported,
                Toast.LENGTH_SHORT).show();

        hostActivity.finish();
    }
    /**
     * Extracts only entries whose names are in allowed (null allows all) as files directly under
     * outputDirectory, copying byte by byte, and returns their paths. Any exception, including a
     * failed path check, stops extraction and returns the paths collected so far, so an empty list
     * means nothing usable was found.
     */
    private ArrayList extractZip(Uri inputFile, String outputDirectory, ArrayList allowed){
        InputStream zipInputStream;
        ZipInputStream zIs = null;
        FileOutputStream fout = null;
        ArrayList extracted = new ArrayList<>();
        ZipEntry entry;
        int extractChar;
        String entryPath;

        try {
            zipInputStream = getContentResolver().openInputStream(inputFile);
            zIs = new ZipInputStream(zipInputStream);

            while ((entry = zIs.getNextEntry()) != null) {
                if ((allowed == null) || ((allowed != null) && (allowed.contains(entry.getName())))) {
                    checkEntryPath(entry.getName(), outputDirectory);
                    entryPath = outputDirectory + "/" + entry.getName();
                    extracted.add(entryPath);
                    fout = new FileOutputStream(entryPath);
                    while ((extractChar = zIs.read()) != -1) {
                        fout.write(extractChar);
                    }
                    zIs.closeEntry();
                    fout.close();
                }
            }
            zIs.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            try {
                if (zIs != null) {
                    zIs.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return extracted;
    }
    /**
     * Copies the document at uri to filename in 2048-byte chunks; returns true on success and
     * false on an open or I/O failure.
     */
    public boolean copyUriToFile(Uri uri, String filename){
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            BufferedInputStream origin = new BufferedInputStream(in, 2048);
            FileOutputStream fout = new FileOutputStream(filename);
            int count;
            byte data[] = new byte[2048];

            while ((count = origin.read(data, 0, 2048)) != -1) {
                fout.write(data, 0, count);
            }

            in.close();
            origin.close();
            fout.flush();
            fout.close();

            return true;
        }catch (FileNotFoundException fnf){
            fnf.printStackTrace();
        }catch (IOException ioe){
            ioe.printStackTrace();
        }
        return false;
    }

    /**
     * Each case is one step of the export or import chain. A result other than RESULT_OK ends that
     * chain, and only case 2 also closes the activity in that case.
     */
    @Override
    public void onActivityResult(int req, int res, Intent data){
        super.onActivityResult(req, res, data);
        Intent intent;
        Uri uri;
        String filename;
        String mimeType;
        ArrayList names;
        File cacheDir;
        ArrayList extractedFiles;
        String extractName;
        ArrayList selectedConfigs;
        String cName;
        // These locals shadow the store fields, so exporting and parsing an import file never
        // touch the loaded stores.
        ConfigListStore primaryConfigs;
        ConfigListStore secondaryConfigs;
        ArrayList entries;
        ArrayList importedConfigs;

        switch (req){
            case 0:{
                if (res == RESULT_OK){
                    // Opens the save picker with a suggested zip name; the chosen Uri arrives as
                    // case 2.
                    intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.setType("application/zip");
                    intent.putExtra(Intent.EXTRA_TITLE, "ASuite_Smartkom_config.zip");
                    startActivityForResult(intent, 2);
                }
                break;
            }
            case 1:{
                if (res == RESULT_OK){
                    pendingConfigs = selectDialog.getSelected();
                    // Names are checked against allConfigs, which holds both stores together, even
                    // though merge and overwrite act on each store separately.
                    if (hasConflicts(allConfigs, pendingConfigs)){
                        String overrideOptions[] = {getResources().getString(R.string.dlg_import_export_override_option_override),
                        getResources().getString(R.string.dlg_import_export_override_option_both)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.dlg_import_export_override_message);
                        // Option 0 overwrites same-named entries and option 1 keeps both by
                        // renaming the imports; either one then saves and closes.
                        builder.setItems(overrideOptions, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case 0:{
                                        overwriteEntries(pendingConfigs);
                                        finishImport();
                                        break;
                                    }
                                    case 1:{
                                        mergeEntries(pendingConfigs);
                                        finishImport();
                                        break;
                                    }
                                }
                            }
                        });
                        // Cancel only dismisses the choice; nothing is merged or written, and the
                        // activity stays open.
                        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }else{
                        mergeEntries(pendingConfigs);
                        finishImport();
                    }
                }
                break;
            }
            case 2:{
                if (res == RESULT_OK) {
                    if (data != null) {
                        uri = data.getData();
                        cacheDir = getCacheDir();
                        // selectDialog here is the export dialog from showExportDialog, so its
                        // selection is what gets written.
                        selectedConfigs = selectDialog.getSelected();
                        primaryConfigs = new SmartkomConfigList(531910);
                        secondaryConfigs = new SmartkomConfigList(531980);
                        Iterator<ConfigEntry> configEntryIterator = selectedConfigs.iterator();
                        while (configEntryIterator.hasNext()){
                            ConfigEntry configEntry = configEntryIterator.next();
                            if (ConfigReferences.getConfigFileName(Integer.parseInt(configEntry.ref)).equals(ConfigReferences.getConfigFileName(531910))){
                                primaryConfigs.items.add(configEntry);
                            }
                            if (ConfigReferences.getConfigFileName(Integer.parseInt(configEntry.ref)).equals(ConfigReferences.getConfigFileName(531980))){
                                secondaryConfigs.items.add(configEntry);
                            }
                        }

                        // Only non-empty stores produce a cache file, so the zip holds one or two
                        // entries.
                        if (primaryConfigs.items.size() > 0) {
                            // The cache file takes exactly the config file name, which then
                            // becomes its zip entry name.
                            cName = cacheDir.getPath() + "/" + ConfigReferences.getConfigFileName(531910);
                            primaryConfigs.writeFile(this, cName);
                            exportFiles.add(cName);
                        }
                        if (secondaryConfigs.items.size() > 0) {
                            cName = cacheDir.getPath() + "/" + ConfigReferences.getConfigFileName(531980);
                            secondaryConfigs.writeFile(this, cName);
                            exportFiles.add(cName);
                        }

                        if (writeZipArchive(exportFiles, uri)) {
                            Toast.makeText(hostActivity.getApplicationContext(),
                                    R.string.dlg_import_export_exported,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(hostActivity.getApplicationContext(),
                                    R.string.dlg_import_export_exported_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // Closes the activity whether the save succeeded, failed or was cancelled.
                finish();
                break;
            }
            case 3:{
                if (res == RESULT_OK) {
                    if (data != null) {
                        uri = data.getData();
                        // The type comes from the content provider; a null or any other type
                        // leaves extractedFiles empty and ends in the error toast.
                        mimeType = this.getContentResolver().getType(uri);

                        cacheDir = getCacheDir();
                        names = new ArrayList();
                        extractedFiles = new ArrayList();
                        if (mimeType != null) {
                            if (mimeType.equals("text/xml")) {
                                // The last Uri path segment names the cache copy. It goes through
                                // checkEntryPath first, and a failed check or copy leaves the list
                                // empty.
                                String importName = fileNameOf(String.valueOf(uri.getLastPathSegment()));
                                try {
                                    checkEntryPath(importName, cacheDir.getPath());
                                    filename = cacheDir + "/" + importName;
                                    if (copyUriToFile(uri, filename)) {
                                        extractedFiles.add(filename);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (mimeType.equals("application/zip")) {
                                // Only the two config file names are extracted from a zip; all
                                // other entries are ignored.
                                extractName = ConfigReferences.getConfigFileName(531910);
                                names.add(extractName);
                                extractName = ConfigReferences.getConfigFileName(531980);
                                names.add(extractName);
                                extractedFiles = extractZip(uri, cacheDir.getPath(), names);
                            }
                        }

                        if (extractedFiles.size() > 0) {
                            importedConfigs = new ArrayList();
                            Iterator<String> nameIterator = extractedFiles.iterator();
                            while (nameIterator.hasNext()) {
                                cName = nameIterator.next();

                                // Files are routed by substring match on the path, so an XML
                                // import is parsed only if its name contains one of the config
                                // file names.
                                if (cName.contains(ConfigReferences.getConfigFileName(531910))){
                                    primaryConfigs = new SmartkomConfigList(531910);
                                    entries = primaryConfigs.listConfigs(this, cName);
                                    importedConfigs.addAll(entries);
                                }
                                if (cName.contains(ConfigReferences.getConfigFileName(531980))){
                                    secondaryConfigs = new SmartkomConfigList(531980);
                                    entries = secondaryConfigs.listConfigs(this, cName);
                                    importedConfigs.addAll(entries);
                                }

                            }

                            // importedConfigs grows across iterations, and one selection dialog
                            // (code 1) is shown for all extracted files.
                            selectDialog = ConfigSelectDialogFragment.newInstance(importedConfigs,
                                    getResources().getString(R.string.dlg_select_configurations_title_import));
                            // Target code 1 matches case 1, which merges the chosen entries into
                            // the stores.
                            selectDialog.setTargetFragment(null, 1);
                            selectDialog.show(getSupportFragmentManager(), "DialogSelectConfigurations");
                        } else {
                            Toast.makeText(hostActivity.getApplicationContext(),
                                    R.string.dlg_import_export_imported_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
        }
    }
    @Override
    public void onBackPressed(){
        finish();
    }
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_import_export);

        setFinishOnTouchOutside(true);
        // On API level 26 exactly, the orientation is left unspecified; on every other level it is
        // locked to landscape, either way round by sensor.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        importButton = findViewById(R.id.btn_import);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImportFile();
            }
        });
        exportButton = findViewById(R.id.btn_export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExportDialog();
            }
        });
        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        // Both stores are loaded from their saved files before allConfigs is filled from their
        // items; export and the conflict check depend on this order.
        exportFiles = new ArrayList();
        primaryConfigs = new SmartkomConfigList(531910);
        lastPath = primaryConfigs.getFilePath(this, ConfigReferences.getConfigFileName(531910));
        primaryConfigs.listConfigs(this, lastPath);
        secondaryConfigs = new SmartkomConfigList(531980);
        lastPath = secondaryConfigs.getFilePath(this, ConfigReferences.getConfigFileName(531980));
        secondaryConfigs.listConfigs(this, lastPath);

        allConfigs = new ArrayList();
        allConfigs.addAll(primaryConfigs.items);
        allConfigs.addAll(secondaryConfigs.items);

        hostActivity = this;
    }
}

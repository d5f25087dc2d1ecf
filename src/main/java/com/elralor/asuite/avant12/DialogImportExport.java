/*
 * Activity that moves configuration entries into and out of the app through documents picked with
 * the system file picker, keeping only entries whose ref maps to the same config key as 532204.
 * Export shows a selection dialog over the entries loaded in onCreate and asks for a zip document
 * to create. It then writes the chosen entries to a cache file and zips that file into the
 * document. Import takes a zip or XML document, puts the configuration file into the cache
 * directory, and lets the user pick entries from a second selection dialog. The picked entries are
 * merged into configStore, either replacing same-named entries or being renamed, and the store is
 * rewritten. The steps chain through onActivityResult request codes 0 then 2 for export and 3 then
 * 1 for import, with the configDialog and pendingItems fields carrying data between steps.
 */
package com.elralor.asuite.avant12;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elralor.asuite.R;

import app.dialog.AdjustUtils;
import app.dialog.ConfigurationDialog;
import widget.ConfigEntry;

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

public class DialogImportExport extends AppCompatActivity
{
    TextView importButton;
    TextView exportButton;
    Button cancelButton;

    /**
     * The selection dialog shown most recently; onActivityResult reads it back through getSelected
     * in cases 2 and 1, so it must be set before those results arrive.
     */
    ConfigurationDialog configDialog;
    /**
     * Filled in onCreate as a new list holding the entries of configStore.items; used for the
     * export dialog and for conflict checks, while imports write to configStore.items itself.
     */
    ArrayList configItems;
    /**
     * Paths of files to put in the export zip; created in onCreate and only ever appended to.
     */
    ArrayList filesToExport;
    AbstractConfigStore configStore;
    AppCompatActivity owner;
    /**
     * Holds the import selection so the anonymous AlertDialog listener can still reach it after
     * the conflict prompt returns.
     */
    ArrayList pendingItems;
    String configPath;

    /**
     * Streams each listed file into the zip document at zipFileUri in 2048-byte chunks and returns
     * false if opening, reading or writing throws. Entries are named only by their last path
     * segment, so two paths with the same file name produce a duplicate entry, which
     * ZipOutputStream rejects.
     */
    private boolean writeZip(ArrayList filesToZip, Uri zipFileUri)
    {
        boolean result = true;
        String fileToCompress;
        int BUFFER = 2048;
        byte data[] = new byte[BUFFER];
        int count;

        try
        {
            OutputStream os = getContentResolver().openOutputStream(zipFileUri);

            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(os));
            FileInputStream fis = null;

            try
            {
                for (int i = 0; i < filesToZip.size(); i++)
                {
                    fileToCompress = (String) filesToZip.get(i);
                    fis = new FileInputStream(fileToCompress);
                    BufferedInputStream origin = new BufferedInputStream(fis, BUFFER);

                    // Only the bare file name goes into the zip; import later looks up the entry
                    // by this exact name.
                    ZipEntry entry = new ZipEntry(fileNameOf(fileToCompress));
                    out.putNextEntry(entry);
                    while ((count = origin.read(data, 0, BUFFER)) != -1)
                    {
                        out.write(data, 0, count);
                    }
                    fis.close();
                    origin.close();
                }
                // Closing the ZipOutputStream writes the zip central directory; the finally block
                // closes the streams again and ignores any errors.
                out.close();
                if (os != null)
                    os.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = false;
            }
            finally
            {
                try { if (fis != null) fis.close(); } catch (Exception ignored) { }
                try { out.close(); } catch (Exception ignored) { }
                try { if (os != null) os.close(); } catch (Exception ignored) { }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Throws unless the entry resolves inside destPath once both are canonicalised, e.g. dest
     * "/cache" with entry "../x" resolves to "/x", which does not start with "/cache". The
     * exception ends extractZip's loop.
     */
    private void checkZipEntryPath(String name, String destPath) throws Exception
    {
        File zipFile = new File(destPath, name);
        String fileCanonicalPath = new File(destPath).getCanonicalPath();
        String entryCanonicalPath = zipFile.getCanonicalPath();
        if (!entryCanonicalPath.startsWith(fileCanonicalPath))
        {
            // if the canonical paths of file and the file being zipped
            // do not match, it implies path traversal attempt.
            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", entryCanonicalPath));
        }
    }

    /**
     * Exact, case-sensitive name match against each ConfigEntry in the list.
     */
    private boolean hasName(String name, ArrayList items)
    {
        for (ConfigEntry config : (ArrayList<ConfigEntry>)items)
        {
            if (config.name.equals(name))
                return true;
        }

        return false;
    }

    /**
     * Returns name unchanged when it is free, otherwise the first free "base(n)" for n from
     * index+1 up to 98, or null when none is free. For example, "cfg" clashing gives "cfg(1)";
     * "cfg(3)" splits into "cfg","3", so base "cfg" and the search starts at "cfg(4)".
     */
    private String uniqueName(String name, ArrayList configItems)
    {
        String newName = name;

        int index = 0;
        boolean endsWithPar = newName.endsWith(")");

        if (hasName(newName, configItems))
        {
            String baseName = newName;
            if (endsWithPar)
            {
                // Splitting on both parentheses leaves the number as the last part; "a()" yields
                // only "a", which fails to parse and keeps the whole name as base.
                String[] parts    = newName.split("[\\(\\)]");
                String   inpar    = parts[parts.length - 1];
                try
                {
                    int parsed = Integer.parseInt (inpar);
                    // A suffix of 100 or more keeps the full name as base and sets index past the
                    // loop limit, so e.g. "x(150)" gets no candidate and null is returned.
                    if (parsed < 100)
                    {
                        baseName = newName.substring(0, newName.length() - inpar.length() - 2);
                    }
                    index = parsed;
                }
                catch (NumberFormatException ex)
                {
                }
            }

            // Find a unique name
            while (++index < 99)
            {
                newName = baseName + "(" + index + ")";
                if (!hasName(newName, configItems))
                    return newName;
            }

            // Reached only after the loop ran out, so every candidate "base(n)" was taken or the
            // starting index was already too high.
            if (index >= 99)
                newName = null;
        }

        return newName;
    }

    /**
     * Returns the text after the last "/", e.g. "/data/cache/f.xml" gives "f.xml". "/" alone
     * splits into an empty array, hence the length check and the "" result.
     */
    private String fileNameOf(String fullName)
    {
        String filename = "";

        String[] parts = fullName.split("/");
        if (parts.length > 0)
            filename = parts[parts.length - 1];

        return filename;
    }

    /**
     * Writes each wanted entry (exact name match, or every entry when wantedZipEntries is null)
     * into outputPath. It returns the paths written. On any exception, including a rejected path,
     * it stops and returns the files done so far.
     */
    private ArrayList extractZip(Uri uri, String outputPath, ArrayList wantedZipEntries)
    {
        ArrayList retList = new ArrayList();
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try
        {
            InputStream is = getContentResolver().openInputStream(uri);
            zis = new ZipInputStream(is);
            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null)
            {
                String entryName = ze.getName();
                if ((wantedZipEntries == null) || wantedZipEntries.contains(entryName))
                {
                    // Checked before the output file is opened, so an entry that escapes
                    // outputPath is never written.
                    checkZipEntryPath(entryName, outputPath);
                    String targetFile = outputPath + "/" + entryName;
                    fout = new FileOutputStream(targetFile);

                    int c;
                    // Copies one byte at a time; read returns -1 at the end of the current entry,
                    // not of the whole zip.
                    while ((c = zis.read()) != -1)
                    {
                        fout.write(c);
                    }

                    zis.closeEntry();
                    fout.close();
                    retList.add(targetFile);
                }
            }

            zis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try { if (fout != null) fout.close(); } catch (IOException ignored) { }
            try { if (zis != null) zis.close(); } catch (IOException ignored) { }
        }
        return retList;
    }

    /**
     * Adds each entry of the matching config key to configStore.items, renaming it with uniqueName
     * on a clash. If no free name is found, the entry is dropped. Entries with other keys are
     * skipped, and a non-numeric ref makes Integer.parseInt throw.
     */
    private void importItems(ArrayList items)
    {
        for (ConfigEntry entry : (ArrayList<ConfigEntry>)items)
        {
            String config = AdjustUtils.getConfigKey(Integer.parseInt(entry.ref));

            if (config.equals(AdjustUtils.getConfigKey(532204)))
            {
                ArrayList configItems = configStore.items;
                if (hasName(entry.name, configItems))
                {
                    String newName = uniqueName(entry.name, configItems);

                    if (newName != null)
                    {
                        entry.name = newName;
                        configItems.add(entry);
                    }
                }
                else
                {
                    configItems.add(entry);
                }
            }
        }
    }

    /**
     * Replaces by name. Only the first stored entry with the same name is removed, and the
     * imported entry is then appended at the end. finishImport re-sorts the list.
     */
    private void overwriteItems(ArrayList items)
    {
        for (ConfigEntry entry : (ArrayList<ConfigEntry>)items)
        {
            String config = AdjustUtils.getConfigKey(Integer.parseInt(entry.ref));
            if (config.equals(AdjustUtils.getConfigKey(532204)))
            {
                ArrayList configItems = configStore.items;

                // Remove previous one with same name
                for (int i = 0; i < configItems.size(); i++)
                {
                    ConfigEntry currentEntry = (ConfigEntry)configItems.get(i);
                    if (currentEntry.name.equals(entry.name))
                    {
                        configItems.remove(i);
                        break;
                    }
                }

                // Add the current one
                configItems.add(entry);
            }
        }
    }

    /**
     * Saves the merged store over the same path onCreate loaded from, then closes the activity;
     * owner is this activity.
     */
    private void finishImport()
    {
        // Sorting has to come before writeFile(). The export branch uses that same call to produce
        // the file it then zips from a list.
        String path = configStore.buildPath(this, AdjustUtils.getConfigKey(532204));
        configStore.sortByName();
        configStore.writeFile(this, path);
        Toast.makeText(owner.getApplicationContext(),R.string.dlg_import_export_imported, Toast.LENGTH_SHORT).show();
        owner.finish();
    }

    private void closeDialog()
    {
        finish();
    }

    /**
     * Copies the document at uri to fileName and returns true only when the whole copy, flush and
     * close succeeded; any FileNotFoundException or IOException leaves it false.
     */
    public boolean copyUriToFile(Uri uri, String fileName)
    {
        boolean result = false;
        int count;
        int BUFFER = 2048;

        byte dataBuffer[] = new byte[BUFFER];
        InputStream is = null;
        FileOutputStream fos = null;

        try
        {
            is = getContentResolver().openInputStream(uri);
            BufferedInputStream ostream = new BufferedInputStream(is, BUFFER);
            fos = new FileOutputStream(fileName);
            while ((count = ostream.read(dataBuffer, 0, BUFFER)) != -1)
            {
                fos.write(dataBuffer, 0, count);
            }
            is.close();
            ostream.close();
            fos.flush();
            fos.close();

            result = true;

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try { if (is != null) is.close(); } catch (IOException ignored) { }
            try { if (fos != null) fos.close(); } catch (IOException ignored) { }
        }

        return result;
    }

    /**
     * True as soon as any incoming entry shares a name with an existing one; an empty list on
     * either side gives false.
     */
    private boolean hasConflicts(ArrayList configItems, ArrayList items)
    {
        for (ConfigEntry newEntry : (ArrayList<ConfigEntry>)items)
        {
            for (ConfigEntry existingEntry : (ArrayList<ConfigEntry>)configItems)
            {
                if (existingEntry.name.equals(newEntry.name))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private void launchImportPicker()
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String[] mimetypes = {"application/zip", "text/xml"};

        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

        startActivityForResult(intent, 3);
    }

    /**
     * The request code 0 given to the dialog matches the export branch in onActivityResult; with
     * no loaded entries a toast is shown and the activity stays open.
     */
    private void showExportDialog()
    {
        if (configItems.size() > 0)
        {
            configDialog = ConfigurationDialog.newInstance(configItems, getResources().getString(R.string.dlg_select_configurations_title_export));
            configDialog.setTargetFragment(null, 0);
            configDialog.show(this.getSupportFragmentManager(), "DialogSelectConfigurations");
        }
        else
        {
            Toast.makeText(owner.getApplicationContext(),R.string.dlg_import_export_exported_empty, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            // Configurations selected for export: ask for the destination document
            case 0:

                if (resultCode == Activity.RESULT_OK)
                {
                    // Request code 2 brings the created document's URI back to the case below.
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("application/zip");
                    intent.putExtra(Intent.EXTRA_TITLE, "ASuite_Avant12_config.zip");

                    startActivityForResult(intent, 2);
                }
                break;
            // Destination document created: write the export zip
            case 2:

                // Whether it succeeds or is cancelled, this branch ends with finish(), so export
                // is a single pass.
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    Uri uri = data.getData();
                    File cacheDir = getCacheDir();

                    final ConfigurationDialog configurationDialog = configDialog;
                    if (configurationDialog != null)
                    {
                        ArrayList linkedList = configurationDialog.getSelected();
                        final String configFileName = AdjustUtils.getConfigKey(532204);

                        AbstractConfigStore configList = new AvantConfigList(532204);

                        // Only selected entries of the matching config key go into the export
                        // list; if none match, no cache file is written or added.
                        for (ConfigEntry entry : (ArrayList<ConfigEntry>)linkedList)
                        {
                            String config = AdjustUtils.getConfigKey(Integer.parseInt(entry.ref));
                            if (config.equals(AdjustUtils.getConfigKey(532204)))
                            {
                                configList.items.add(entry);
                            }
                        }

                        if (configList.items.size() > 0)
                        {
                            String filePath = cacheDir.getPath() + "/" + configFileName;
                            configList.writeFile(this, filePath);
                            filesToExport.add(filePath);
                        }

                        // The zip is written from filesToExport, which holds the cache file added
                        // above when there was one.
                        if (writeZip(filesToExport, uri))
                            Toast.makeText(owner.getApplicationContext(),R.string.dlg_import_export_exported, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(owner.getApplicationContext(), R.string.dlg_import_export_exported_error, Toast.LENGTH_SHORT).show();
                    }
                }
                finish();
                break;
            // Source document picked: read it and let the user select configurations
            case 3:
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    Uri uri = data.getData();
                    final String mimetype = getContentResolver().getType(uri);
                    File cacheDir = getCacheDir();

                    final String configFileName = AdjustUtils.getConfigKey(532204);
                    ArrayList extractedFiles = new ArrayList();

                    // XML is copied as is under the configuration file name; for a zip, only the
                    // entry with exactly that name is extracted, so other entries are ignored.
                    if ((mimetype != null) && mimetype.equals("text/xml"))
                    {
                        String filePath = cacheDir + "/" + configFileName;
                        // Copy the file to the temp directory
                        if (copyUriToFile(uri, filePath))
                            extractedFiles.add(filePath);
                    }
                    else
                    if ((mimetype != null) && mimetype.equals("application/zip"))
                    {
                        ArrayList validFiles = new ArrayList();

                        validFiles.add(configFileName);

                        extractedFiles = extractZip(uri, cacheDir.getPath(), validFiles);
                    }
                    else
                    {
                        Toast.makeText(owner.getApplicationContext(),R.string.dlg_import_export_imported_error, Toast.LENGTH_SHORT).show();
                        // Leaves the switch without finishing, so the user can pick another
                        // document.
                        break;
                    }

                    if (extractedFiles.size() > 0)
                    {
                        ArrayList items = new ArrayList();

                        for (String extractedFile : (ArrayList<String>)extractedFiles)
                        {
                            // Only paths that contain the configuration file name are parsed. The
                            // dialog below uses request code 1, which routes the selection to the
                            // import branch.
                            if (extractedFile.contains(configFileName))
                            {
                                AvantConfigList avantConfigList = new AvantConfigList(532204);
                                items.addAll(avantConfigList.listFiles(this, extractedFile));
                            }

                            configDialog = ConfigurationDialog.newInstance(items, getResources().getString(R.string.dlg_select_configurations_title_import));
                            configDialog.setTargetFragment(null, 1);
                            configDialog.show(this.getSupportFragmentManager(), "DialogSelectConfigurations");
                        }
                    }
                    else
                    {
                        Toast.makeText(owner.getApplicationContext(),R.string.dlg_import_export_imported_error, Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            // Configurations selected for import
            case 1:

                if (resultCode == Activity.RESULT_OK)
                {
                    // Stored in a field so the conflict choice listener below can reach it.
                    pendingItems = configDialog.getSelected();

                    if (hasConflicts(configItems, pendingItems))
                    {
                        String[] choices = new String[2];
                        choices[0] = getResources().getString(R.string.dlg_import_export_override_option_override);
                        choices[1] = getResources().getString(R.string.dlg_import_export_override_option_both);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        builder.setTitle(R.string.dlg_import_export_override_message);
                        builder.setItems(choices, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // The 'item' argument contains the index position
                            // of the selected item
                            switch (item)
                            {
                               // Choice 0 replaces entries with the same name, and choice 1 keeps
                               // both by renaming the imported ones. Either way the store is then
                               // saved and the activity closes.
                               case 0:
                                   overwriteItems(pendingItems);
                                   finishImport();
                                   break;
                                case 1:
                                    importItems(pendingItems);
                                    finishImport();
                                    break;
                                default :
                                    break;
                            }
                        }
                        });
                        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
                        {
                            // Cancelling leaves the store untouched and the activity open.
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Do nothing
                            }
                        });
                        builder.show();
                    }
                    else
                    {
                        // With no clashing names, import adds every matching entry directly.
                        importItems(pendingItems);
                        finishImport();
                    }


                }
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_import_export);
        setFinishOnTouchOutside(true);

        // Landscape is requested on every SDK level except Build.VERSION_CODES.O, where the
        // orientation is left unspecified.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        importButton = (TextView) findViewById(R.id.btn_import);
        importButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                launchImportPicker();
            }
        });

        exportButton = (TextView) findViewById(R.id.btn_export);
        exportButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
               showExportDialog();
            }
        });

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                closeDialog();
            }
        });

        filesToExport = new ArrayList<>();

        // Loads the stored configuration file; configItems is then built from configStore.items,
        // so the export dialog and conflict check see the entries present when the activity was
        // created.
        configStore = new AvantConfigList(532204);
        configPath = configStore.buildPath(this, AdjustUtils.getConfigKey(532204));
        configStore.listFiles(this, configPath);

        configItems = new ArrayList();
        configItems.addAll(configStore.items);
        owner = this;
    }
}

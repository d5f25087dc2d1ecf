/*
 * Abstract base for a store of saved configuration records: subclasses save, update, load and list
 * entries and write them to a file, while the shared records list holds the entries the two sort
 * methods reorder in place. getFilePath builds a file path under the app's external files
 * directory when external storage is mounted, otherwise under the internal files directory. Both
 * sorters cast every element of records to ConfigEntry, so the list must hold nothing else.
 */
package com.elralor.asuite.avantx;

import android.app.Activity;
import android.os.Environment;

import widget.ConfigEntry;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public abstract class RecordStore {

    abstract public void save(String contingut, String modelo, String descripcion, String observaciones, String icono, ConfigData values);

    abstract public void update(int pos, String contingut, String modelo, String descripcion, String observaciones, String icono, ConfigData values);

    abstract public int getRecordState(int record);

    abstract public ConfigData loadConfig(int pos, int model);

    abstract public ArrayList listRecords(Activity activity, String file);

    /**
     * Raw list filled by subclasses; sorting changes this list itself rather than returning a
     * copy.
     */
    protected ArrayList records=new ArrayList();

    /**
     * Get file path
     */
    protected String getFilePath(Activity activity, String filename) {
        File directory;
        // The returned path is the directory path, a slash and the filename, with the filename
        // used exactly as given.
        if (isExternalStorageMounted()) {
            directory = activity.getExternalFilesDir(null);
        } else {
            directory = activity.getApplicationContext().getFilesDir();
        }
        return directory.getPath() + "/" + filename;
    }

    /**
     * Return a boolean indicating if the external storage system
     * is mounted.
     */
    protected boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; a read-only mount reports false, so files go to
        // internal storage then.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    abstract public boolean writeFile(Activity activity, String filename);

    /**
     * Ordena la llista en funcio del nom
     */
    public void sortByName()
    {
        // Case-insensitive name order; Collections.sort is stable, so names equal apart from case
        // keep their current order.
        Collections.sort(this.records, new Comparator(){
            public int compareEntries(ConfigEntry a, ConfigEntry b)
            {
                return a.name.compareToIgnoreCase(b.name);
            }

            @Override
            public int compare(Object a, Object b) {
                return compareEntries((ConfigEntry)a, (ConfigEntry)b);
            }
        });
    }

    /**
     * Ordena la llista en funcio de la data
     * @param flag true: del mes recent al mes antic; false: del mes antic al mes recent
     */
    public void sortByDate(boolean flag)
    {
        if(flag)
        {
            Collections.sort(this.records, new Comparator() {
                // Dates are parsed with the default locale on every comparison; one that doesn't
                // match this pattern throws IllegalArgumentException out of the sort.
                DateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

                public int compareEntries(ConfigEntry a, ConfigEntry b) {
                    try {
                        // Arguments are swapped so later dates sort first.
                        return f.parse(b.date).compareTo(f.parse(a.date));
                    } catch (ParseException e) {
                        throw new IllegalArgumentException(e);
                    }
                }

                @Override
                public int compare(Object a, Object b) {
                    return compareEntries((ConfigEntry)a, (ConfigEntry)b);
                }
            });
        }
        else
        {
            Collections.sort(this.records, new Comparator() {
                DateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

                public int compareEntries(ConfigEntry a, ConfigEntry b) {
                    try {
                        // Ascending order, earliest date first.
                        return f.parse(a.date).compareTo(f.parse(b.date));
                    } catch (ParseException e) {
                        throw new IllegalArgumentException(e);
                    }
                }

                @Override
                public int compare(Object a, Object b) {
                    return compareEntries((ConfigEntry)a, (ConfigEntry)b);
                }
            });
        }
    }
}

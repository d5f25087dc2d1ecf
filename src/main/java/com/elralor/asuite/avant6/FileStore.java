/*
 * Base for stores of saved configuration entries. Subclasses fill items with ConfigEntry objects
 * and implement file writing, listing and config lookup, while this class resolves file paths and
 * sorts items in place by name or by date. getFilePath prefers the app's external files directory
 * when external storage is mounted and otherwise uses internal storage.
 */
package com.elralor.asuite.avant6;

import android.app.Activity;
import android.content.Context;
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

public abstract class FileStore {

    // Array of entries on the list storage
    protected ArrayList items = new ArrayList();

    // Get file dir, either on internal or external storage
    protected String getFilePath(Activity ac, String filename) {
        File file;
        if (isExternalStorageMounted()) {
            file = ac.getExternalFilesDir(null);
        } else {
            Context context = ac.getApplicationContext();
            file = context.getFilesDir();
        }
        // filename is appended after a slash exactly as given; no directory is created or checked
        // here.
        return file.getPath() + "/" + filename;
    }

    // Checks if external storage can be used or not
    protected boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount or any other state falls back to internal
        // storage.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public abstract boolean writeFile(Activity ac, String filename);
    public abstract void addEntry(int newEntry, String newName, String newModel, String newDate, String newCode, String newSwVersion, AvantConfig newConfig);
    public abstract void saveEntry(String oldName, String newName, String newModel, String newDate, String newCode, AvantConfig newConfig);
    public abstract ArrayList listFiles(Activity ac, String dirname) ;
    public abstract int getStatus(int model);
    public abstract AvantConfig getConfig(int model, int selection);

    public void sortByName() {
        // Sorts items in place, ignoring case; every element must be a ConfigEntry, or the cast
        // throws ClassCastException.
        Collections.sort(items, new Comparator() {
            public int compare(Object o1, Object o2) { return compareByName((ConfigEntry) o1, (ConfigEntry) o2); }

            public int compareByName(ConfigEntry e1, ConfigEntry e2) {
                return e1.name.compareToIgnoreCase(e2.name);
            }
        });
    }

    public void sortByDate(boolean newFirst) {
        if (newFirst) {
            Collections.sort(items, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareByDate((ConfigEntry) o1, (ConfigEntry) o2);
                }

                public int compareByDate(ConfigEntry e1, ConfigEntry e2) {
                    // A new formatter is created for each comparison. Dates must match dd/MM/yyyy
                    // HH:mm:ss, and any unparsable date aborts the sort with
                    // IllegalArgumentException. Comparing e2 to e1 puts later dates first.
                    DateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                    try {
                        return f.parse(e2.date).compareTo( f.parse(e1.date));
                    } catch (ParseException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            });
        } else {
            Collections.sort(items, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareByDate((ConfigEntry) o1, (ConfigEntry) o2);
                }

                public int compareByDate(ConfigEntry e1, ConfigEntry e2) {
                    DateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                    try {
                        // Comparing e1 to e2 puts the oldest first; entries with equal times keep
                        // their order because Collections.sort is stable.
                        return f.parse(e1.date).compareTo( f.parse(e2.date));
                    } catch (ParseException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            });
        }
    }

}

/*
 * Keeps a list of configuration entries and persists DeviceConfig objects. Subclasses supply
 * storing, loading, sizing and file listing, while this class builds file paths and sorts the list
 * by entry name.
 */
package com.elralor.asuite.avant12;

import android.app.Activity;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import widget.ConfigEntry;

public abstract class AbstractConfigStore {

    protected int type;
    /**
     * This raw list is shared with subclasses, and sortByName casts every element to ConfigEntry,
     * so only ConfigEntry objects may be added.
     */
    protected ArrayList items;

    public AbstractConfigStore(int x_type) {
        items = new ArrayList();
        this.type = x_type;
    }

    /**
     * Places the file in the app's external files directory when external storage is mounted, and
     * otherwise in internal storage; "cfg" becomes that directory's path plus "/cfg".
     */
    protected String buildPath(Activity actAct, String filename) {
        return (isExternalMounted() ? actAct.getExternalFilesDir(null) : (actAct.getApplicationContext().getFilesDir())).getPath() + "/" + filename;
    }

    protected boolean isExternalMounted() {
        String state = Environment.getExternalStorageState();
        // "mounted" is the Environment.MEDIA_MOUNTED state; any other state, such as read-only
        // media, gives false.
        if ("mounted".equals(state)) {
            return true;
        }
        return false;
    }

    public abstract void store(String name, String ref, String zone, String date, String description, DeviceConfig deviceConfig);

    public abstract void storeWithIndex(int index, String name, String ref, String zone, String date, String description, DeviceConfig deviceConfig);

    public abstract int sizeOf(int index);

    public abstract DeviceConfig load(int index);

    public abstract ArrayList listFiles(Activity activity, String fileName);

    public abstract boolean writeFile(Activity activity, String fileName);

    public void sortByName() {
        Collections.sort(this.items, new Comparator() {
            @Override
            public int compare(Object obj, Object obj2) {
                // Sorting ignores case, so "beta" sorts before "Gamma"; any element that is not a
                // ConfigEntry throws ClassCastException.
                return ((ConfigEntry)obj).name.compareToIgnoreCase(((ConfigEntry)obj2).name);
            }
        });
    }
}

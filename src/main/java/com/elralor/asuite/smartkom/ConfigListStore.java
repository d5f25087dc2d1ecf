/*
 * Abstract base for stores that save, list, write and load SmartkomConfig records by slot, leaving
 * the storage format to subclasses. Subclasses share the slot given at construction and the items
 * list, which sortItems orders by entry name. getFilePath decides where a config file lives,
 * preferring the app's external files directory.
 */
package com.elralor.asuite.smartkom;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import widget.ConfigEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class ConfigListStore {
    protected int slot;
    protected ArrayList items = new ArrayList();

    public ConfigListStore(int slot) {
        this.slot = slot;
    }

    public abstract void storeConfig(String name, String description, String address, String notes, String timestamp, SmartkomConfig config);

    public abstract void storeConfigAt(int slot, String name, String description, String address, String notes, String timestamp, SmartkomConfig config);

    public abstract int getSlotCount(int kind);

    public abstract ArrayList listConfigs(Activity activity, String configFileName);

    public abstract boolean writeFile(Activity activity, String name);

    public abstract SmartkomConfig loadConfig(int slot);

    /**
     * Joins the chosen directory and fileName with a slash; without mounted external storage it
     * falls back to the app's internal files directory, so one name can resolve to two locations
     * depending on storage state.
     */
    protected String getFilePath(Activity activity, String fileName) {
        String path;
        if (isExternalStorageMounted()) {
            File extFiles = activity.getExternalFilesDir(null);
            path = extFiles.getPath() + "/" + fileName;
        } else {
            Context ctx = activity.getApplicationContext();
            File filesDir = ctx.getFilesDir();
            path = filesDir.getPath() + "/" + fileName;
        }
        return path;
    }

    protected boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Sorts items in place by name, ignoring case; every element must be a ConfigEntry or the cast
     * in compare throws ClassCastException.
     */
    public void sortItems() {
        Collections.sort(items, new Comparator() {
            public int compareByName(ConfigEntry entryA, ConfigEntry entryB) {
                return entryA.name.compareToIgnoreCase(entryB.name);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareByName((ConfigEntry) o1, (ConfigEntry) o2);
            }
        });
    }
}

/*
 * Round-trips the avant9 settings through config_532031.xml using the save and open dialogs.
 * Saving writes a named entry, an empty name is refused, a repeated name asks before overwriting,
 * and delete removes one entry. Opening applies the selected entry or the default entry. The last
 * test writes the XML by hand to check that an older entry without VHF channel tags still loads
 * and that a failing entry is dropped from the file.
 */
package com.elralor.asuite.avant9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.elralor.asuite.R;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Saving to and loading from config_<ref>.xml. */
public class ConfigFilesTest extends Avant9TestBase {

    /**
     * Looks in the external files directory when storage is mounted, otherwise in the internal
     * one.
     */
    private File file() {
        boolean mounted = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
        return new File(mounted ? activity.getExternalFilesDir(null) : activity.getFilesDir(), "config_532031.xml");
    }

    private String fileText() throws Exception {
        return new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Opens the save dialog, fills the name and a fixed description, presses save and returns the
     * dialog so the caller can see whether it stayed open.
     */
    private AlertDialog openSave(String name) {
        menu(R.id.action_menu_save);
        AlertDialog d = dialog("DialogSave");
        ((EditText) d.findViewById(R.id.editText_name)).setText(name);
        ((EditText) d.findViewById(R.id.editText_description)).setText("Mast two");
        press(d, DialogInterface.BUTTON_POSITIVE);
        return d;
    }

    /**
     * Clicks the first list row whose Avant9Settings name matches, passing a view made by the
     * adapter; no match fails the test.
     */
    private static void select(AlertDialog d, String name) {
        ListView list = d.findViewById(R.id.listView_configs);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Avant9ConfigXml.Avant9Settings) list.getAdapter().getItem(i)).name.equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    @Test
    public void saveWritesTheConfigurationUnderItsName() throws Exception {
        start(0, 532031);
        activity.getDeviceConfig().slots[0].lower = 21;
        activity.getDeviceConfig().slots[0].upper = 23;
        AlertDialog d = openSave("Roof");
        // On success the dialog closes and the file holds slot 0 as F0_ini 21 and F0_fin 23.
        assertFalse(d.isShowing());
        assertEquals(str(R.string.mensaje_save_config) + " Roof", toast());
        String xml = fileText();
        assertTrue(xml.contains("name=\"Roof\""));
        assertTrue(xml.contains("<F0_ini>21</F0_ini>"));
        assertTrue(xml.contains("<F0_fin>23</F0_fin>"));
    }

    @Test
    public void emptyNameIsRefusedAndSameNameAsksToOverwrite() throws Exception {
        start(0, 532031);
        AlertDialog d = openSave("");
        assertEquals(str(R.string.mensaje_name_is_empty), toast());
        assertTrue(d.isShowing());
        assertFalse(file().exists());
        press(d, DialogInterface.BUTTON_NEGATIVE);

        // Saving Roof again after a polarity change leaves the save dialog up behind the overwrite
        // question; accepting that question closes both.
        openSave("Roof");
        activity.getDeviceConfig().polarity = 1;
        AlertDialog again = openSave("Roof");
        assertTrue(again.isShowing());
        AlertDialog question = latestAlert();
        assertEquals(str(R.string.pregunta_edit), shadowOf(question).getMessage().toString());
        press(question, DialogInterface.BUTTON_POSITIVE);
        assertFalse(again.isShowing());
        String xml = fileText();
        // Equal first and last indexes mean exactly one Roof entry remains, and it carries the new
        // polarity as FM_on 1.
        assertEquals(xml.indexOf("name=\"Roof\""), xml.lastIndexOf("name=\"Roof\""));
        assertTrue(xml.contains("<FM_on>1</FM_on>"));
    }

    @Test
    public void deleteRemovesTheEntryFromTheFile() throws Exception {
        start(0, 532031);
        openSave("Roof");
        openSave("Cellar");
        menu(R.id.action_menu_save);
        AlertDialog d = dialog("DialogSave");
        select(d, "Roof");
        // The neutral button deletes the selected entry after a confirmation; the negative button
        // then closes the dialog.
        press(d, DialogInterface.BUTTON_NEUTRAL);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(fileText().contains("Roof"));
        assertTrue(fileText().contains("Cellar"));
    }

    @Test
    public void loadAppliesTheSelectedEntry() {
        start(0, 532031);
        activity.getDeviceConfig().slots[0].lower = 30;
        activity.getDeviceConfig().slots[0].upper = 33;
        openSave("Roof");
        // Resetting to defaults first makes the loaded 30 and 33 come from the file, not from
        // memory.
        activity.getDeviceConfig().reset(532031);

        menu(R.id.action_menu_open);
        AlertDialog d = dialog("DialogOpen");
        select(d, "Roof");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(30, activity.getDeviceConfig().slots[0].lower);
        assertEquals(33, activity.getDeviceConfig().slots[0].upper);
        assertEquals(str(R.string.mensaje_load_config) + " Roof", toast());
    }

    @Test
    public void loadNeedsASelectionAndAlwaysOffersTheDefault() {
        start(0, 532031);
        activity.getDeviceConfig().slots[0].lower = 30;
        activity.getDeviceConfig().slots[0].upper = 33;
        menu(R.id.action_menu_open);
        AlertDialog d = dialog("DialogOpen");
        // Pressing open with nothing selected shows a toast and keeps the dialog up.
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.mensaje_not_selected), toast());
        assertTrue(d.isShowing());

        // The default entry restores a fresh DeviceConfig for 532031, undoing the 30 to 33 edit.
        select(d, str(R.string.config_default_name));
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(new DeviceConfig(532031), activity.getDeviceConfig());
    }

    /**
     * Builds one saved entry with slot 0 at 24 to 26, the other nine slots at 0, the given UHF_sal
     * and FM_on 1, and no VHF channel tags.
     */
    private static String entry(String name, String sal) {
        StringBuilder e = new StringBuilder("<Avant9 ref=\"532031\" zone=\"\" name=\"" + name + "\" date=\"01/02/2020\" description=\"old\">"
                + "<UHF_ce>11</UHF_ce><UHF_dc>42</UHF_dc>");
        for (int i = 0; i < 10; i++)
            e.append("<F" + i + "_ini>" + (i == 0 ? 24 : 0) + "</F" + i + "_ini><F" + i + "_fin>" + (i == 0 ? 26 : 0) + "</F" + i + "_fin>");
        return e.append("<UHF_sal>" + sal + "</UHF_sal><UHF_eq>0</UHF_eq><FI_at>1</FI_at><FI_eq>2</FI_eq><FI_lnb>3</FI_lnb>"
                + "<VHF_on>0</VHF_on><FM_on>1</FM_on></Avant9>").toString();
    }

    @Test
    public void olderFileWithoutVhfChannelsLoadsAndABadEntryIsDropped() throws Exception {
        start(0, 532031);
        // Writes the file directly so it holds two entries: Old with UHF_sal 115 and Broken with
        // UHF_sal 120.
        Files.write(file().toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><ConfigureAvant9>"
                + entry("Old", "115") + entry("Broken", "120") + "</ConfigureAvant9>").getBytes(StandardCharsets.UTF_8));

        menu(R.id.action_menu_open);
        AlertDialog d = dialog("DialogOpen");
        select(d, "Old");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Old loads: slot 0 takes 24, FM_on 1 sets polarity 1, and with no VHF channel tags
        // bands[0] stays 0.
        assertEquals(24, activity.getDeviceConfig().slots[0].lower);
        assertEquals(1, activity.getDeviceConfig().polarity);
        assertEquals(0, activity.getDeviceConfig().bands[0]);

        menu(R.id.action_menu_open);
        d = dialog("DialogOpen");
        // Opening Broken resets the settings to a fresh DeviceConfig and removes that entry from
        // the file, keeping Old.
        select(d, "Broken");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(new DeviceConfig(532031), activity.getDeviceConfig());
        assertFalse(fileText().contains("Broken"));
        assertTrue(fileText().contains("Old"));
    }
}

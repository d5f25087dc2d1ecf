/*
 * Tests how the Avant9 activity gets its reference and how Back behaves. References are picked in
 * an expandable list inside the "DialogReferences" dialog; changing reference or leaving while the
 * config has edits raises an alert whose message and buttons are checked. Edits are made by
 * setting polarity directly on the live config, which is enough for the activity to see unsaved
 * changes.
 */
package com.elralor.asuite.avant9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ExpandableListView;

import com.elralor.asuite.R;

import org.junit.Test;

/** Choosing the reference, and leaving with Back. */
public class ReferenceAndBackTest extends Avant9TestBase {

    /**
     * Expands the group so its children get flat positions, converts (group, child) to a flat
     * position and clicks it; idle lets the choice take effect.
     */
    private void chooseReference(int group, int child) {
        AlertDialog d = dialog("DialogReferences");
        ExpandableListView list = d.findViewById(R.id.expandableListView);
        list.expandGroup(group);
        // Flat positions count group headers and expanded children; if only group 2 is expanded,
        // child 1 of group 2 sits at 4 (headers 0, 1, 2, child 0 at 3).
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, 0);
        idle();
    }

    @Test
    public void launcherTileOpensTheReferencesDialogAndTheChoiceSticks() {
        // With null as the second argument the activity starts without a reference and shows the
        // references dialog at once.
        start(0, null);
        assertTrue(dialog("DialogReferences").isShowing());
        chooseReference(2, 1);
        // Passes whether the dialog fragment is gone entirely or just no longer showing.
        assertFalse(dialog("DialogReferences") != null && dialog("DialogReferences").isShowing());
        assertEquals(532022, activity.reference);
        assertTrue(activity.referencesText.getText().toString().endsWith("REF.532022"));
        // Right after choosing, the config must equal a fresh DeviceConfig for that reference,
        // compared with equals.
        assertEquals(new DeviceConfig(532022), activity.getDeviceConfig());
    }

    @Test
    public void changingReferenceWithEditsOffersToSaveFirst() {
        start(0, 532031);
        // When a reference is given, no references dialog is opened at start.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DialogReferences"));
        activity.getDeviceConfig().polarity = 1;
        activity.referencesText.performClick();
        idle();
        AlertDialog q = latestAlert();
        assertEquals(str(R.string.mensaje_changeRef_question), shadowOf(q).getMessage().toString());
        // Declining to save still leads to the references dialog; the new reference then gets a
        // fresh config, so polarity is back to 0.
        press(q, DialogInterface.BUTTON_NEGATIVE);                    // don't save
        chooseReference(1, 0);
        assertEquals(532011, activity.reference);
        assertEquals(0, activity.getDeviceConfig().polarity);
    }

    @Test
    public void connectedUnitFixesTheReference() {
        // The connected unit's reference 532021 wins over the 532031 asked for, and the reference
        // picker is disabled.
        start(532021, 532031);
        assertEquals(532021, activity.reference);
        assertFalse(activity.referencesText.isEnabled());
    }

    @Test
    public void backLeavesAtOnceWithoutChanges() {
        start(0, 532031);
        // With no edits, Back finishes at once without any question.
        activity.findViewById(R.id.menu_icon_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithUnsavedChangesAsksToSaveOrExit() {
        start(0, 532031);
        activity.getDeviceConfig().polarity = 1;
        activity.onBackPressed();
        idle();
        AlertDialog q = latestAlert();
        assertEquals(str(R.string.mensaje_closing_save_question), shadowOf(q).getMessage().toString());
        assertFalse(activity.isFinishing());
        // Saving opens the save dialog and keeps the activity open until it is done.
        press(q, DialogInterface.BUTTON_POSITIVE);                    // save
        assertTrue(dialog("DialogSave").isShowing());
        assertFalse(activity.isFinishing());

        // A second Back asks again; the negative button leaves without saving.
        activity.onBackPressed();
        idle();
        press(latestAlert(), DialogInterface.BUTTON_NEGATIVE);        // exit
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithUnsentEditsOnAUnitAsksBeforeDisconnecting() {
        // The unit is connected and matches the reference, so unsent edits raise the disconnect
        // question; the positive button disconnects, then finishes.
        start(532031, 532031);
        activity.getDeviceConfig().polarity = 1;
        activity.onBackPressed();
        idle();
        AlertDialog q = latestAlert();
        assertEquals(str(R.string.mensaje_closing_question), shadowOf(q).getMessage().toString());
        assertTrue(activity.device.isConnected());
        press(q, DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.device.isConnected());
        assertTrue(activity.isFinishing());
    }
}

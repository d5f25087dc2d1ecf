/*
 * Robolectric tests of reference selection on the avantx screen: picking a reference in the
 * references dialog, how the chosen reference changes the pager's page count, and the question
 * asked before a reference change can drop edits. Each test starts the activity through the base
 * class helpers. It then reads the result back from the activity, its configuration or the shared
 * preferences.
 */
package com.elralor.asuite.avantx;

import android.content.Context;
import android.widget.ExpandableListView;

import app.config.ReferencesDialog;

import com.elralor.asuite.R;

import org.junit.Test;

import static org.junit.Assert.*;

/** Job 2: pick the product reference in the references dialog. */
public class ReferencesTest extends AvantxTestBase {

    @Test
    public void theTileOpensTheReferencesDialogAndAChildPicksTheReference() {
        startFromTile(null);
        ReferencesDialog dialog = fragment("DialogReferences");
        assertNotNull(dialog);
        ExpandableListView list = dialog.getDialog().findViewById(R.id.expandableListView);
        // The group must be expanded first, because performItemClick takes a flat list position,
        // and that position only reaches a child row once its group is open.
        list.expandGroup(3);
        list.performItemClick(null, 5, 0);      // group 3 = 53213x, second child
        idle();
        // One pick is kept in three places: the activity field, the "last_avantx_ref" preference
        // and the configuration's model.
        assertEquals(532132, activity.reference);
        assertEquals(532132, context().getSharedPreferences("ASuite", Context.MODE_PRIVATE).getInt("last_avantx_ref", 0));
        assertEquals(532132, activity.getConfig().model);
    }

    @Test
    public void americasReferencesShowNoMonitorPage() {
        start(532182, false);
        // With 532182 the pager has three pages, page 1 titled "FM - CATV", while starting again
        // with 532131 gives four, so the page set follows the reference passed to start.
        assertEquals(3, activity.pager.getAdapter().getCount());
        assertEquals("FM - CATV", activity.pager.getAdapter().getPageTitle(1));
        start(532131, false);
        assertEquals(4, activity.pager.getAdapter().getCount());
    }

    @Test
    public void unsavedEditsAreQuestionedBeforeTheReferenceChanges() {
        start(532131, false);
        // Setting a bit field marks the configuration as edited, so the tap on the reference text
        // shows the change-reference alert and the references dialog stays closed.
        activity.getConfig().setBitField(0, 1);
        activity.referenceText.performClick();
        idle();
        assertNotNull(alert(R.string.mensaje_changeRef_title));
        assertNull(fragment("DialogReferences"));
    }
}

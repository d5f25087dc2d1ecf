/*
 * Tests the amplifier's automatic adjustment and autoprogramming jobs started from the menu, with
 * their progress dialog and the config read back afterwards. A job runs on the SmartnovaAmplifier
 * for WORK_MS, so each test advances the main looper's clock by that much before checking the
 * result. Local edits trigger a write first, and a disconnected or locked amplifier gets a toast
 * and no command. Autoprogramming always asks first, and cancelling sends nothing.
 */
package com.elralor.asuite.smartnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elralor.asuite.R;
import com.elralor.asuite.stubs.SmartnovaAmplifier;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7: automatic adjustment and autoprogramming, with their progress. */
public class AdjustTest extends SmartnovaTestBase {

    @Test
    public void adjustmentRunsAndTheResultIsReadBack() {
        amp.setFilter(0, 0, 23, 23);
        connected(true);
        // Clears earlier dialogs so the null check below sees only what the adjust action shows:
        // with no local edits it asks nothing.
        ShadowAlertDialog.reset();
        menu(R.id.action_menu_adjust);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, amp.count(1, 4));
        // While the job runs the amplifier's state is 1 for adjusting, against 2 for
        // autoprogramming below, and 0 once it is done.
        assertEquals(1, amp.state);
        assertTrue(activity.progressHelper.isShowing());
        assertEquals(activity.getString(R.string.mensaje_adjusting), progressText());

        idleFor(SmartnovaAmplifier.WORK_MS);
        assertEquals(0, amp.state);
        // the finished adjustment is read back: config, then DC state with the new gains
        assertEquals(2, amp.count(1, 2));
        assertEquals(75, activity.device.settings.gainsB[0]);
    }

    /** The visible message of the progress dialog, or null when it shows none. */
    private String progressText() {
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(activity.progressHelper.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View v = views.poll();
            if (v instanceof android.widget.TextView && v.isShown()) {
                return ((android.widget.TextView) v).getText().toString();
            }
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) v).getChildAt(i));
                }
            }
        }
        return null;
    }

    @Test
    public void adjustmentAfterLocalEditsWritesFirst() {
        connected(true);
        // A local change to outLevel makes the adjustment ask first; accepting writes 71 into
        // amp.config[97] before the adjust command is sent.
        activity.getConfig().outLevel = 71;
        menu(R.id.action_adjust);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(71, amp.config[97]);
        assertEquals(1, amp.count(1, 4));
        idleFor(SmartnovaAmplifier.WORK_MS);
        // The read after the job returns 71, so the written value survives the adjustment.
        assertEquals(71, activity.getConfig().outLevel);
    }

    @Test
    public void adjustmentNeedsAPoweredUnlockedAmplifier() {
        // connected(false) leaves the screen in a state where both jobs only toast
        // mensaje_not_connected.
        connected(false);
        menu(R.id.action_menu_adjust);
        assertEquals(activity.getString(R.string.mensaje_not_connected), ShadowToast.getTextOfLatestToast());
        menu(R.id.action_menu_autoprogramming);
        assertEquals(activity.getString(R.string.mensaje_not_connected), ShadowToast.getTextOfLatestToast());
        // Neither command code 4 nor 5 may have reached the amplifier.
        assertEquals(0, amp.count(1, 4) + amp.count(1, 5));
    }

    @Test
    public void lockedAmplifierIsNotAdjusted() {
        // With this mode flag both jobs stop at the password toast and send nothing.
        amp.modeFlag = 0x06;
        connected(true);
        menu(R.id.action_menu_adjust);
        assertEquals(activity.getString(R.string.mensaje_password_locked), ShadowToast.getTextOfLatestToast());
        menu(R.id.action_autoprogramming);
        assertEquals(activity.getString(R.string.mensaje_password_locked), ShadowToast.getTextOfLatestToast());
        assertEquals(0, amp.count(1, 4) + amp.count(1, 5));
    }

    @Test
    public void autoprogrammingFindsTheChannelsOfEachInput() {
        connected(true);
        menu(R.id.action_menu_autoprogramming);
        // Autoprogramming always asks for confirmation, even without local edits.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, amp.count(1, 5));
        assertEquals(2, amp.state);
        assertTrue(activity.progressHelper.isShowing());
        assertEquals(activity.getString(R.string.mensaje_searching), progressText());

        idleFor(SmartnovaAmplifier.WORK_MS);
        MixerConfig cfg = activity.getConfig();
        // After the job the three inputs hold 2, 1 and 3 found channels, the first of input 2
        // being channel 41.
        assertEquals(2, cfg.filterGroups[0].size());
        assertEquals(1, cfg.filterGroups[1].size());
        assertEquals(3, cfg.filterGroups[2].size());
        assertEquals(41, ((ChannelEntry) cfg.filterGroups[2].get(0)).channel);
    }

    @Test
    public void cancelledAutoprogrammingSendsNothing() {
        connected(true);
        activity.getConfig().outLevel = 64;
        menu(R.id.action_menu_autoprogramming);
        // The negative button sends no command and leaves the local outLevel of 64 untouched.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, amp.count(1, 5));
        assertEquals(64, activity.getConfig().outLevel);
    }
}

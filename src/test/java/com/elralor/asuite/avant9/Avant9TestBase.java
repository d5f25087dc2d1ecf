/*
 * Base for the avant9 activity tests, run under Robolectric with the UsbUnitConnection shadow and
 * a paused main looper, so main-thread work runs only when a helper drains the looper. start plugs
 * a unit in first, then builds the activity. menu and press each drain the looper after acting, so
 * the next assertion sees the result. Poll-thread work runs in real time and is awaited with
 * waitFor. tearDown pauses an activity that is still running.
 */
package com.elralor.asuite.avant9;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elralor.asuite.MainLooper;
import com.elralor.asuite.stubs.Avant9UsbUnit;
import com.elralor.asuite.stubs.UsbUnitConnection;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Starts avant9.MainActivity as AsuiteActivity.openAvant9Activity does, with the USB unit stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = UsbUnitConnection.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class Avant9TestBase {

    protected Avant9UsbUnit unit;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Plugs in a unit of this reference (0: none) and starts the activity with references_list {ref}. */
    protected MainActivity start(int unitRef, Integer listRef) {
        // unitRef 0 leaves unit as the test set it, so a test can configure and plug in its own
        // unit before calling start.
        if (unitRef != 0) {
            unit = new Avant9UsbUnit(unitRef);
            unit.plugIn();
        }
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (listRef != null) {
            ArrayList<Integer> refs = new ArrayList<>();
            refs.add(listRef);
            intent.putIntegerArrayListExtra("references_list", refs);
        }
        // setup takes the activity through creation to a resumed, visible state; the idle after it
        // runs what those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    @After
    public void tearDown() {
        // Pausing a still-running activity runs its pause path, which DeviceJobsTest shows
        // disconnects from the unit; a finishing activity is left alone.
        if (controller != null && activity != null && !activity.isFinishing()) {
            controller.pause();
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the poll thread works in real time, until cond holds. */
    protected static boolean waitFor(BooleanSupplier cond, long ms) {
        return MainLooper.waitFor(cond, ms);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String str(int id) {
        return activity.getString(id);
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The AlertDialog of the dialog fragment shown under this tag. */
    protected AlertDialog dialog(String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has this tag, as when the dialog was never opened.
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    protected Fragment page() {
        // Pager fragments are found by the tag FragmentPagerAdapter gives them,
        // android:switcher:<pager id>:<item>; for example, item 2 is the Reajuste page. The result
        // is null before any fragment exists.
        return activity.getSupportFragmentManager().getFragments().isEmpty() ? null
                : activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + com.elralor.asuite.R.id.pager + ":" + activity.viewPager.getCurrentItem());
    }
}

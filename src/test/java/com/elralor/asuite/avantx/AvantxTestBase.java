/*
 * Base for the avantx activity tests under Robolectric with the UsbUnitConnection shadow. Before
 * each test it grants location permissions, creates ASuiteService and registers its binder so the
 * activity's bindService reaches it. Tests plug a unit first (plug or start with true) and then
 * launch MainActivity with a one-reference "references_list" extra, or with no extras as the
 * launcher tile does. Helpers cover menus, alerts, toasts and pager fragments, and idle the main
 * looper after each UI action so posted work runs. tearDown releases the connection, destroys the
 * activity and unplugs the unit, each step skipped when absent.
 */
package com.elralor.asuite.avantx;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.elralor.asuite.MainLooper;
import com.elralor.asuite.stubs.AvantxUsbUnit;
import com.elralor.asuite.stubs.UsbUnitConnection;

import com.elralor.asuite.ASuiteService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Starts avantx.MainActivity the way the launcher does, with the USB unit stand-in plugged in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbUnitConnection.class)
public abstract class AvantxTestBase {
    /**
     * Null when the test never plugged a unit; tearDown checks for that.
     */
    protected AvantxUsbUnit unit;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected ServiceController<ASuiteService> service;

    @Before
    public void setUpPhone() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting on the application's shadow makes permission checks return granted, so no
        // permission prompt interrupts start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        service = Robolectric.buildService(ASuiteService.class).create();
        // Any bindService to this ComponentName gets the binder of the service created just above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ASuiteService.class),
                service.get().onBind(null));
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Attaches a unit (permission granted) before the activity starts. */
    protected AvantxUsbUnit plug(int reference) {
        unit = AvantxUsbUnit.plugIn(context(), reference);
        return unit;
    }

    /** Launcher with one reference (openActivityForReference) and, if asked, the unit attached. */
    protected MainActivity start(int reference, boolean plugged) {
        // The unit is plugged in before setup, so it is present when the activity resumes and
        // connects.
        if (plugged) plug(reference);
        return start(reference);
    }

    protected MainActivity start(int reference) {
        Intent intent = new Intent(context(), MainActivity.class);
        // The extra is an ArrayList of Integer holding exactly one reference.
        ArrayList<Integer> refs = new ArrayList<>();
        refs.add(reference);
        intent.putExtra("references_list", refs);
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Launcher tile: no extras. */
    protected MainActivity startFromTile(Integer plugged) {
        // A null argument starts with no unit attached.
        if (plugged != null) unit = AvantxUsbUnit.plugIn(context(), plugged);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class)).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void menu(int id) {
        // The shadow's clickMenuItem runs the activity's menu item handler as a real tap would.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String str(int id) {
        return activity.getString(id);
    }

    protected android.app.AlertDialog latestAlert() {
        return (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The shown AlertDialog with this title (null when none). */
    protected android.app.AlertDialog alert(int titleId) {
        // Keeps scanning, so when several showing alerts share the title, the last in shown order
        // is returned.
        android.app.AlertDialog found = null;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog && d.isShowing()) {
                CharSequence t = shadowOf((android.app.AlertDialog) d).getTitle();
                if (t != null && t.toString().equals(str(titleId))) found = (android.app.AlertDialog) d;
            }
        }
        return found;
    }

    protected void click(android.app.AlertDialog dialog, int which) {
        // getButton gives null for a button the dialog lacks, so the click then throws
        // NullPointerException.
        dialog.getButton(which).performClick();
        idle();
    }

    protected void clickAlert(int which) {
        latestAlert().getButton(which).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends androidx.fragment.app.Fragment> T fragment(String tag) {
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The page fragment currently shown by the pager. */
    protected androidx.fragment.app.Fragment page() {
        return page(activity.pager.getCurrentItem());
    }

    protected androidx.fragment.app.Fragment page(int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
        // position 0 looks up "android:switcher:" + R.id.pager + ":0".
        return fragment("android:switcher:" + com.elralor.asuite.R.id.pager + ":" + position);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (worker thread, AsyncTask) run while the main looper is idled. */
    protected void waitFor(BooleanSupplier condition, long ms) {
        // The result of MainLooper.waitFor is not passed on, so a timeout does not fail the test;
        // callers assert afterwards.
        MainLooper.waitFor(condition, ms);
    }

    protected void pause(long ms) {
        // The condition is never true, so this waits the full time while background polling keeps
        // running.
        waitFor(() -> false, ms);
    }

    @After
    public void tearDown() {
        // The connection is released before destroy, so work on it stops before the activity goes
        // away.
        if (activity != null && activity.connection != null) activity.connection.release();
        if (controller != null && !activity.isDestroyed()) {
            // Lifecycle errors are swallowed so that teardown still reaches the unplug step.
            try { controller.pause().stop().destroy(); } catch (RuntimeException e) { }
        }
        if (unit != null) unit.unplug(context());
    }
}

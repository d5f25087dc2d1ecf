package com.elralor.asuite.avant12;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elralor.asuite.ASuiteService;
import com.elralor.asuite.MainLooper;
import com.elralor.asuite.R;
import com.elralor.asuite.stubs.Avant12BleUnit;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import com.elralor.asuite.stubs.Units;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone as Android sets it up for the avant12 screen: the unit stand-in plugged in (Bluetooth
 * and location on, permissions granted), the app's services bindable, and MainActivity started as
 * AsuiteActivity.openAvant12Activity starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class Avant12TestBase {
    protected static final String ADDRESS = "00:11:22:33:A1:2C";
    protected Application app;
    protected Avant12BleUnit unit;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ASuiteService suite;
    private BleUartService ble;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        unit = new Avant12BleUnit(ADDRESS, 532204).plugIn(app);
        ble = Units.bindable(BleUartService.class);
        suite = Units.bindable(ASuiteService.class);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Errors are ignored because the activity may already be finishing or destroyed. Tests
            // that destroy it themselves set controller to null so this step is skipped.
            try { controller.pause().stop().destroy(); } catch (Exception e) { }
        }
        if (ble != null) ble.close();
    }

    /** Starts MainActivity as the launcher does: the tile gives no extras, a search one reference. */
    protected MainActivity start(Integer reference) {
        Intent intent = new Intent(app, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A null reference is the launcher tile: with no extra, the screen opens its reference
        // picker (see DeviceJobsTest). Otherwise the reference goes into a one-element
        // "references_list", as a search result sends it.
        if (reference != null) {
            ArrayList<Integer> refs = new ArrayList<>();
            refs.add(reference);
            intent.putIntegerArrayListExtra("references_list", refs);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads (monitor polling, report sweep) run while the main looper is idled. */
    protected void waitFor(BooleanSupplier condition, long ms) {
        MainLooper.waitFor(condition, ms);
    }

    /** Taps Connect, picks the unit in the scan list and brings the result back. */
    protected void connect() {
        activity.findViewById(R.id.menu_text_connect);
        clickActionBar(R.id.menu_text_connect);
        // The Connect tap starts the scan screen for a result. Its intent is used both to build
        // BleScanActivity and to match the result handed back.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<BleScanActivity> sc = Robolectric.buildActivity(BleScanActivity.class, scan).setup();
        idle();
        ListView list = sc.get().findViewById(R.id.new_devices);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // Feeds the scan screen's result code and intent to MainActivity as if the scan had
        // finished, which starts the connection.
        shadowOf(activity).receiveResult(scan, shadowOf(sc.get()).getResultCode(), shadowOf(sc.get()).getResultIntent());
        sc.destroy();
        idle();
    }

    protected void clickActionBar(int id) {
        View v = activity.getSupportActionBar().getCustomView().findViewById(id);
        v.performClick();
        idle();
    }

    protected void menu(int id) {
        // Calls the handler directly, so an item runs whatever its visibility in the real menu.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** The options menu as the activity builds it. */
    protected android.view.Menu optionsMenu() {
        // A new menu is built on every call, so item visibility reflects the locale and state at
        // the moment of the call.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    protected AlertDialog latestAlert() {
        // The last AlertDialog shown by any code in the test, not only by this activity.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected Dialog fragmentDialog(String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has the tag. A DialogFragment also returns null here until
        // its dialog has been created.
        return f == null ? null : ((DialogFragment) f).getDialog();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected DeviceConfig current() {
        return activity.getCurrentConfig();
    }
}

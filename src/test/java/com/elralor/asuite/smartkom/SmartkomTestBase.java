/*
 * Prepares a Robolectric phone for the smartkom screen and offers the steps the tests repeat.
 * setUpPhone grants the permissions, turns on Bluetooth LE and GPS, makes both services bindable
 * and advertises a fresh SmartkomUnit. Then start launches MainActivity with an optional
 * reference, and connected adds pickUnit, which goes through BleScanActivity. The other helpers
 * drain the main looper, fire menu items, and find and press dialogs and texts. Each helper that
 * acts on the screen drains the looper, so assertions see the settled state; the order is
 * setUpPhone, then start or connected, then the test's actions.
 */
package com.elralor.asuite.smartkom;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.ASuiteService;
import com.elralor.asuite.R;
import com.elralor.asuite.stubs.SmartkomUnit;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone as Android sets it up for the smartkom screen (Bluetooth on, BLE, location on, the
 * nearby-device and location permissions granted, the app's services bindable), the unit stand-in
 * plugged in, and MainActivity started as AsuiteActivity.openSmartkomActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class SmartkomTestBase {

    protected Application app;
    /**
     * Built fresh before each test and advertised, so a test may change its slots, config or
     * timeout before connecting.
     */
    protected SmartkomUnit unit;
    /**
     * Stays null until start; tearDown uses this to skip a test that never launched the screen.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * The ASuiteService instance the screen binds to; tests read queued reports from it.
     */
    protected ASuiteService suite;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // As on Android, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Both services the screen binds are made bindable; only the ASuiteService instance is
        // kept.
        Units.bindable(BleUartService.class);
        suite = Units.bindable(ASuiteService.class);
        unit = new SmartkomUnit();
        // The unit must be advertising before pickUnit, which clicks the first entry of the scan
        // list.
        unit.advertise();
    }

    @After
    public void tearDown() {
        // Clears any default uncaught-exception handler set during the test so it does not carry
        // into the next one.
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (controller != null) {
            try {
                // Any RuntimeException from the remaining lifecycle steps is swallowed, for
                // instance when a test has already paused or finished the activity, so teardown
                // always completes.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Starts the screen as the launcher tile for this reference does; 0 starts it with no extras. */
    protected MainActivity start(int reference) {
        Intent intent = new Intent(app, MainActivity.class);
        // Reference 0 leaves references_list out entirely, which is how SettingsAboutTest gets the
        // picker to open; any other value is sent as a one-item list.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (reference != 0) {
            ArrayList<Integer> refs = new ArrayList<>();
            refs.add(reference);
            intent.putIntegerArrayListExtra("references_list", refs);
        }
        // setup() runs the activity through create, start and resume before the looper is drained.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Taps "connect", picks the unit in the scan screen and hands the result back. */
    protected void pickUnit() {
        activity.connectText.performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<BleScanActivity> sc = Robolectric.buildActivity(BleScanActivity.class, scan).setup();
        BleScanActivity scanActivity = sc.get();
        ListView list = scanActivity.findViewById(R.id.new_devices);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        shadowOf(activity).receiveResult(scan, shadowOf(scanActivity).getResultCode(), shadowOf(scanActivity).getResultIntent());
        sc.pause().stop().destroy();
        idle();
    }

    protected MainActivity connected(int reference) {
        start(reference);
        pickUnit();
        return activity;
    }

    protected void idle() {
        // Runs every task already due on the main looper without moving the clock; delayed work
        // needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long ms) {
        // Advances the main looper's clock by ms so delayed tasks such as a unit's timed work come
        // due and run.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    protected boolean menu(int id) {
        // Calls onOptionsItemSelected directly with a RoboMenuItem, so the item need not be
        // visible in a menu; returns whether the activity handled it.
        boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
        return handled;
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected AlertDialog latestAlert() {
        // Null when no dialog has been shown yet.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses a button of the latest AlertDialog. */
    protected void press(int which) {
        latestAlert().getButton(which).performClick();
        idle();
    }

    protected void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** The AlertDialog of the dialog fragment shown under this tag. */
    protected AlertDialog fragmentDialog(String tag) {
        // Gives null when no fragment has this tag; a dialog that is not an AlertDialog fails the
        // cast.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        Dialog d = f == null ? null : f.getDialog();
        return (AlertDialog) d;
    }

    /** The first shown TextView under root whose text is this, or null. */
    protected static TextView findText(View root, String text) {
        // Searches depth-first in child order, skipping views that are not shown, and matches the
        // whole text exactly.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps the view showing this text in the dialog. */
    protected void tap(Dialog dialog, String text) {
        // Fails with a NullPointerException when no shown view carries this text.
        findText(dialog.getWindow().getDecorView(), text).performClick();
        idle();
    }

    protected String text(TextView v) {
        return v.getText().toString();
    }

    protected static final int OK = DialogInterface.BUTTON_POSITIVE;
    protected static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
    protected static final int NEUTRAL = DialogInterface.BUTTON_NEUTRAL;
}

/*
 * Prepares a fresh phone for every test: permissions granted, BLE reported, Bluetooth enabled, GPS
 * on, both services bindable, and a new amp advertising. The helpers then launch MainActivity,
 * walk the scan screen it opens and pump the main looper. The order matters: pickAmplifier reads
 * the scan intent that start or a header click produced, and connected sets amp's power before
 * either runs. tearDown destroys whatever screen controller still holds.
 */
package com.elralor.asuite.smartnova;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.elralor.asuite.ASuiteService;
import com.elralor.asuite.R;
import com.elralor.asuite.stubs.SmartnovaAmplifier;

import java.time.Duration;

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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sets up the phone as Android would for the smartnova screen (Bluetooth on, BLE, location and
 * nearby-device permissions granted, the app's services bindable), plugs in the amplifier
 * stand-in and starts MainActivity as the launcher tile does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class SmartnovaTestBase {

    protected Application app;
    protected SmartnovaAmplifier amp;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * The bound ASuiteService instance, kept so tests can read the reports it queued.
     */
    protected ASuiteService suite;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        ShadowApplication sa = shadowOf(app);
        // as on a device: unbinding does not call onServiceDisconnected
        sa.setUnbindServiceCallsOnServiceDisconnected(false);
        sa.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Units.bindable(BleUartService.class);
        // Each call makes a service bindable, and the second one's result is kept as suite.
        suite = Units.bindable(ASuiteService.class);
        amp = new SmartnovaAmplifier();
        amp.advertise();
    }

    @After
    public void tearDown() {
        // A test may set controller to null after destroying the screen itself. A test may also
        // have already paused the screen, so lifecycle errors here are swallowed.
        if (controller != null) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Starts the screen as AsuiteActivity.openSmartnovaActivity does: no extras. */
    protected MainActivity start() {
        Intent intent = new Intent(app, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setup creates, starts and resumes the screen, and the idle then runs the work it posted,
        // which opens the scan for a result.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Picks the amplifier in the scan screen MainActivity opened and hands the result back. */
    protected void pickAmplifier() {
        // The next activity started for a result, which must be the scan. If none was started,
        // this throws.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<BleScanActivity> sc = Robolectric.buildActivity(BleScanActivity.class, scan).setup();
        BleScanActivity scanActivity = sc.get();
        ListView list = scanActivity.findViewById(R.id.new_devices);
        // Populating the list builds its item views, so the click on position 0 reaches the first
        // device listed.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        Intent result = shadowOf(scanActivity).getResultIntent();
        // The scan's result code and intent are handed back as MainActivity's activity result. The
        // scan screen is then destroyed before the looper runs the read chain.
        shadowOf(activity).receiveResult(scan, shadowOf(scanActivity).getResultCode(), result);
        sc.pause().stop().destroy();
        idle();
    }

    /** Starts the screen, connects to the amplifier, and powers it on if asked. */
    protected MainActivity connected(boolean powerOn) {
        // Set before start, since the connect chain reads the power state.
        amp.power = (byte) (powerOn ? 1 : 0);
        start();
        pickAmplifier();
        return activity;
    }

    protected void showPage(int page) {
        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
        idle();
    }

    protected void idle() {
        // Runs every task already due on the main looper, but not work posted with a delay.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    protected boolean menu(int id) {
        // The menu item carries only its id, and the return value tells whether the activity
        // handled it.
        boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
        return handled;
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

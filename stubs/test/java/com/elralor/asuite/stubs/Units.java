// Part of the start runner: sets the phone up as Android would for a person who grants what the app
// asks (Bluetooth and location on, permissions granted, the app's services bindable) and plugs in the
// chosen device stand-in.
package com.elralor.asuite.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Units {

    private Units() {
    }

    /** The device stand-ins by the name given to the start command. */
    static void plugIn(String device) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phone(app);
        switch (device) {
            case "":
                break;
            case "avant9":
                new Avant9UsbUnit(532031).plugIn();
                break;
            case "avant6":
                new Avant6UsbUnit(532601).plugIn(app);
                break;
            case "avantx":
                AvantxUsbUnit.plugIn(app, 532131);
                break;
            case "avant12":
                new Avant12BleUnit("00:80:E1:12:34:56", 532204).plugIn(app);
                break;
            case "smartkom":
                new SmartkomUnit().advertise();
                break;
            case "smartnova":
                new SmartnovaAmplifier().advertise();
                break;
            default:
                throw new IllegalArgumentException("unknown device " + device
                        + ": avant6, avant9, avantx, avant12, smartkom or smartnova");
        }
    }

    /** The launcher tile a person taps for a Bluetooth family (USB units open their screen themselves). */
    static String[] tiles(String device) {
        switch (device) {
            case "avant12":
                return new String[] {"asuite_layout_prog_ant", "layout_avant12"};
            case "smartkom":
                return new String[] {"asuite_layout_prog_mast_amp", "layout_smartkom_531910"};
            case "smartnova":
                return new String[] {"asuite_layout_prog_amp", "layout_smartnova"};
            default:
                return new String[0];
        }
    }

    /** The connect control a person taps on a Bluetooth family's screen, where the screen doesn't scan by itself. */
    static String connectControl(String device) {
        return device.equals("avant12") || device.equals("smartkom") ? "menu_text_connect" : null;
    }

    private static void phone(Application app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Android creates a bound service on demand; Robolectric needs each one handed to it
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            bindable(Class.forName(info.name).asSubclass(Service.class));
        }
    }

    /** Creates the service and hands it to Robolectric for the app's bindService, as Android would create it on demand. */
    public static <T extends Service> T bindable(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }
}

/*
 * Lets the user pick a nearby SMARTNOVA or TRINOVA device over Bluetooth LE and returns its MAC
 * address to the caller as the activity result. onCreate builds the list and starts a scan through
 * setScanning. setScanning first checks location permission, location services, the Android 12
 * scan and connect permissions and the Bluetooth adapter state, and stops at the first that is
 * missing. Scan results filtered by the UART service UUID flow through scanCallback into
 * addOrUpdateDevice, which keeps the shared devices list and rssis map that DeviceAdapter renders.
 * A timed Runnable ends each scan after SCAN_PERIOD, and permission grants in
 * onRequestPermissionsResult re-enter setScanning.
 */
package com.elralor.asuite.smartnova;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elralor.asuite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleScanActivity extends AppCompatActivity {
    private BluetoothAdapter bluetoothAdapter;
    BluetoothLeScanner bluetoothLeScanner;
    /**
     * Devices shown in the list, held as BluetoothDevice objects; the same list instance is passed
     * to DeviceAdapter, so additions here appear after notifyDataSetChanged.
     */
    List devices;
    private DeviceAdapter deviceAdapter;
    /**
     * Last reported RSSI per device, keyed by MAC address string with Integer values;
     * DeviceAdapter reads it for every row, so each device in devices needs an entry here.
     */
    Map rssis;
    /**
     * True from scan start until the timeout Runnable or a stop request; the scan button toggles
     * on it.
     */
    private boolean scanning;
    private Handler handler;
    /**
     * Holds this activity for the inner dialog listener that requests location permission again.
     */
    private Activity activity;
    private ListView deviceListView;
    private TextView statusText;
    private AlertDialog locationDialog, permissionDialog;

    private ServiceConnection serviceConnection = null;

    /**
     * Shown when neither GPS nor network location is on. The positive button gets no listener at
     * build time and is wired in onShow instead, so a click opens the system location settings and
     * then dismisses the dialog explicitly; cancel just closes it.
     */
    private void showLocationDialog() {
        locationDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.dlg_location_enable_title))
                .setMessage(getResources().getString(R.string.dlg_location_enable_message))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.dlg_location_enable_button_ok, null).create();
        locationDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                locationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        locationDialog.dismiss();
                    }
                });
            }
        });
        locationDialog.show();
    }

    /**
     * Shown when location permission was denied and the system will not ask again. The positive
     * button opens this app's details page in system settings and finishes the activity, so the
     * user returns to the caller afterwards.
     */
    private void showPermissionDialog() {
        permissionDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.dlg_location_permission_title_general))
                .setMessage(getResources().getString(R.string.dlg_location_permission_message_general))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.dlg_location_enable_button_ok, null).create();
        permissionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                permissionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            finish();
                        } catch (Exception err) {
                        }
                    }
                });
            }
        });
        permissionDialog.show();
    }

    /**
     * Adds a scanned device or refreshes its RSSI, but only for names holding SMARTNOVA or TRINOVA
     * together with the last two MAC bytes. For address AA:BB:CC:DD:EE:FF the suffix is EEFF, so a
     * name like SMARTNOVA_EEFF passes while SMARTNOVA_1234 is dropped. Matching is case-sensitive,
     * and devices with no name are ignored.
     */
    private void addOrUpdateDevice(BluetoothDevice device, int rssi) {
        boolean deviceFound = false;
        String macLastChars = "";
        String deviceName = device.getName();
        String deviceMac = device.getAddress();
        String[] macElements = deviceMac.split(":");

        // A MAC that does not split into six parts leaves the suffix empty, and contains("") is
        // true, so then only the product name is checked.
        if (macElements.length == 6)
            macLastChars = macElements[4] + macElements[5];

        if (deviceName != null) {
            if ((deviceName.contains("SMARTNOVA") || deviceName.contains("TRINOVA"))
                    && deviceName.contains(macLastChars)) {
                // Duplicates are found by address, since the scanner reports the same device many
                // times during one scan.
                for (BluetoothDevice listDev : (List<BluetoothDevice>) devices) {
                    if (listDev.getAddress().equals(device.getAddress())) {
                        deviceFound = true;
                        break;
                    }
                }
                if (!deviceFound) {
                    // A new device hides the empty-state text, which is the same view as
                    // statusText, and stores its first RSSI so getView has a value for it.
                    devices.add(device);
                    ((TextView) this.findViewById(R.id.empty)).setVisibility(View.GONE);
                    rssis.put(device.getAddress(), rssi);
                    deviceAdapter.notifyDataSetChanged();
                } else {
                    Integer old_rssi = (Integer) rssis.get(deviceMac);
                    if (old_rssi != null) {
                        // Small jitter is ignored to limit list redraws: old -60 and new -61
                        // differ by 1 and keep -60, while new -63 differs by 3 and is stored.
                        if (Math.abs(old_rssi - rssi) > 1) {
                            rssis.put(device.getAddress(), rssi);
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only onScanResult is overridden, so batch results and scan failures fall to the ScanCallback
     * defaults.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        public void onScanResult(int callbackType, ScanResult result) {

            super.onScanResult(callbackType, result);
            addOrUpdateDevice(result.getDevice(), result.getRssi());
        }
    };

    /**
     * Starts a scan when flag is true and stops it when false, but both first pass the same chain
     * of checks: location permission request, location services, then on Android 12+ with target
     * 31+ the scan and connect permissions, then the adapter state. Any failed step resets the
     * status text and button label to the idle state and returns without touching the scanner.
     */
    private void setScanning(boolean flag) {

        Button b = (Button) findViewById(R.id.btn_scan_stop);
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;

        // Only prompts for fine location when it is missing; what gates the scan is the location
        // services check below.
        checkLocationPermission();
        if (!isLocationEnabled()) {
            statusText.setText(getString(R.string.ble_no_devices_found));
            b.setText(R.string.scan);
            showLocationDialog();
            return;
        }

        // Both the device and the app's target must be at API 31 or higher for BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT to be checked; a later grant calls setScanning(true) again from
        // onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= 31 && targetSdkVersion >= 31) {
            if (!checkScanPermission()) {
                statusText.setText(getString(R.string.ble_no_devices_found));
                b.setText(R.string.scan);
                return;
            }
            if (!checkConnectPermission()) {
                statusText.setText(getString(R.string.ble_no_devices_found));
                b.setText(R.string.scan);
                return;
            }
        }
        if (!bluetoothAdapter.isEnabled()) {
            statusText.setText(getString(R.string.ble_no_devices_found));
            b.setText(R.string.scan);
            Intent enableBleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // On Android 12+ the enable-Bluetooth request itself needs BLUETOOTH_CONNECT, so it is
            // only sent once that permission is held.
            if (android.os.Build.VERSION.SDK_INT >= 31 && targetSdkVersion >= 31) {
                if (checkConnectPermission())
                    startActivityForResult(enableBleIntent, 2);
            } else {
                startActivityForResult(enableBleIntent, 2);
            }
            return;
        }
        // The scanner can be null from onCreate when Bluetooth was off then, so it is fetched
        // again once the adapter is enabled.
        if (bluetoothLeScanner == null)
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (flag) {
            // Schedules the automatic stop SCAN_PERIOD milliseconds (5 s) after start; the stop
            // branch removes pending Runnables so an old timeout does not cut short a later scan.
            handler.postDelayed(new Runnable() {

                public void run() {

                    scanning = false;
                    stopScan();
                    statusText.setText(getString(R.string.ble_no_devices_found));
                    b.setText(R.string.scan);
                }

            }, SCAN_PERIOD);
            // Each new scan starts from an empty list; rssis keeps old entries, and re-added
            // devices overwrite theirs.
            devices.clear();
            deviceAdapter.notifyDataSetChanged();
            ((TextView) this.findViewById(R.id.empty)).setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.ble_scanning));
            scanning = true;

            List<ScanFilter> filters = new ArrayList();
            // Only advertisers of the UART service UUID are reported, and the name filter in
            // addOrUpdateDevice then narrows them further.
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleUartService.UART_SERVICE_UUID)).build());

            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.startScan(filters, new ScanSettings.Builder().setScanMode(2).build(), scanCallback);
            }

            b.setText(R.string.stop);
        } else {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            scanning = false;
            stopScan();
            // The status text is only reset when nothing was found, so a non-empty list keeps
            // whatever text it had.
            if (devices.size() == 0)
                statusText.setText(getString(R.string.ble_no_devices_found));
            b.setText(R.string.scan);
        }
    }

    /**
     * Renders devices as ble_device_element rows showing the name and signal strength from the
     * outer rssis map; the MAC view is filled but kept invisible.
     */
    class DeviceAdapter extends BaseAdapter {
        Context context;
        List devices;
        LayoutInflater inflater;

        public DeviceAdapter(Context context, List devices) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        public int getCount() {
            return devices.size();
        }

        public Object getItem(int position) {
            return devices.get(position);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg;

            if (convertView != null) {
                vg = (ViewGroup) convertView;
            } else
                vg = (ViewGroup) inflater.inflate(R.layout.ble_device_element, null);

            BluetoothDevice device = (BluetoothDevice) devices.get(position);
            final TextView macView = ((TextView) vg.findViewById(R.id.ble_device_element_mac));
            final TextView nameView = (TextView) vg.findViewById(R.id.ble_device_element_name);
            final TextView rssiView = (TextView) vg.findViewById(R.id.ble_device_element_rssi);
            rssiView.setVisibility(View.VISIBLE);
            // The stored RSSI is unboxed and narrowed to a byte; typical readings such as -70 fit
            // and keep their value. The lookup relies on addOrUpdateDevice having stored an entry
            // for this address.
            byte rssiVal = (byte) (int) (Integer) rssis.get(device.getAddress());
            // A zero reading leaves the RSSI text as it was in this row view.
            if (rssiVal != 0) {
                rssiView.setText("Rssi = " + String.valueOf(rssiVal));
            }
            nameView.setText(device.getName());
            macView.setText("  (MAC: " + device.getAddress() + ")");
            // INVISIBLE rather than GONE keeps the MAC view's space in the row layout.
            macView.setVisibility(View.INVISIBLE);

            return vg;
        }

    }

    /**
     * Picking a row stops the scan and ends the activity with RESULT_OK, passing the chosen
     * device's MAC address as a string under BluetoothDevice.EXTRA_DEVICE.
     */
    private ListView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener() {

        public void onItemClick(AdapterView adapterView, View view, int position, long id) {

            BluetoothDevice device = (BluetoothDevice) devices.get(position);
            stopScan();
            Bundle b = new Bundle();
            b.putString(BluetoothDevice.EXTRA_DEVICE, device.getAddress());

            Intent result = new Intent();
            result.putExtras(b);
            setResult(Activity.RESULT_OK, result);
            finish();
        }

    };

    /**
     * Method: checkConnectPermission()
     * <p>
     * used to check if app has permission to connect to BLE devices
     */
    public boolean checkConnectPermission() {

        // When the permission is missing, a request is sent and false is returned; the answer
        // arrives in onRequestPermissionsResult under REQUEST_CONNECT, which restarts scanning on
        // a grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            // For Android versions 12 and newer, request permission to connect to nearby devices
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CONNECT);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CONNECT);
            }
            return false;
        }
        return true;
    }

    /**
     * Method: checkScanPermission()
     * <p>
     * used to check if app has permission to scan for BLE devices
     */
    public boolean checkScanPermission() {

        // Same pattern as the connect check: request, return false, and let a REQUEST_SCAN grant
        // restart scanning.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED) {

            // scan permission not granted asking for it

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, REQUEST_SCAN);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, REQUEST_SCAN);
            }
            return false;
        }
        return true;
    }

    /**
     * Method: checkLocationPermission()
     * <p>
     * used to check if app has permission location of device
     */
    public boolean checkLocationPermission() {

        // Always Checking for user permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_ACCESS_LOCATION);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_ACCESS_LOCATION);
            }
            // A grant arriving under REQUEST_ACCESS_LOCATION does not restart the scan by itself;
            // the user presses scan again.
            return false;

        } else
            return true;
    }

    /**
     * Method: isLocationEnabled()
     * <p>
     * used to check if location of device is enabled or not
     * location is currently used for BLE scanning
     */
    public boolean isLocationEnabled() {

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Either GPS or network location counts as enabled; scanning is blocked only when both are
        // off.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ble_device_list);
        // Touching outside the window closes the activity, as with a dialog.
        setFinishOnTouchOutside(true);

        // Exactly API 26 gets no fixed orientation; every other version is locked to landscape,
        // following the sensor.
        if (android.os.Build.VERSION.SDK_INT == 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        activity = this;

        // Places the window at the top of the screen, 200 pixels down.
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.gravity = Gravity.TOP;
        wlp.y = 200;
        handler = new Handler(Looper.getMainLooper());

        PackageManager pm = getPackageManager();
        // Without BLE hardware or an adapter the activity closes at once after a toast, before any
        // of the view setup below.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        statusText = (TextView) findViewById(R.id.empty);

        final Button cancelButton = (Button) this.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        final Button scanButton = (Button) this.findViewById(R.id.btn_scan_stop);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The same button starts or stops, depending on the current scanning flag.
                if (!scanning)
                    setScanning(true);
                else
                    setScanning(false);
            }

        });

        // The list, adapter and RSSI map must exist before setScanning(true) below, because
        // starting a scan clears devices and scan results write to all three.
        devices = new ArrayList();
        deviceAdapter = new DeviceAdapter(this, devices);
        rssis = (Map) new HashMap();
        deviceListView = (ListView) findViewById(R.id.new_devices);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(itemClickListener);
        setScanning(true);
    }

    private void stopScan() {
        // Stopping is only attempted with a scanner present and the adapter on.
        if (bluetoothLeScanner != null && bluetoothAdapter.isEnabled())
            bluetoothLeScanner.stopScan(scanCallback);
    }

    @Override
    protected void onDestroy() {

        stopScan();
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // Closes any open location dialog before pausing; opening settings from either dialog
        // pauses this activity.
        try {
            if (locationDialog != null)
                locationDialog.dismiss();
            if (permissionDialog != null)
                permissionDialog.dismiss();
        } catch (Exception err) {
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Scan and connect grants re-run setScanning(true), which goes through its checks again
        // from the start. An empty grant array means the request was cancelled and nothing
        // happens.
        switch (requestCode) {
            case REQUEST_SCAN:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setScanning(true);
                }
                break;
            case REQUEST_CONNECT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setScanning(true);
                }
                break;
            // A grant needs no action here; the next scan start passes the check. A denial while
            // the system still allows asking shows an explanation, otherwise the settings dialog.
            case REQUEST_ACCESS_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Open dialog explaining need to enable app by itself
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Open Dialog telling user needs to enable location to use app
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getResources().getString(R.string.dlg_location_permission_title));
                        builder.setMessage(getResources().getString(R.string.dlg_location_permission_message));
                        // OK asks for the permission again, and the answer lands back in this same
                        // case.
                        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_ACCESS_LOCATION);
                            }
                        });
                        builder.create();
                        builder.show();
                    } else {
                        // Open settings manually
                        showPermissionDialog();
                    }
                }
                break;
        }
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
        // The scan is also stopped in onDestroy; stopping here already ends it once the activity
        // is no longer visible.
        stopScan();

    }

    /**
     * Scan duration in milliseconds, used by the timeout posted in setScanning.
     */
    private static final int SCAN_PERIOD = 5000;
    /**
     * Request codes that route permission answers in onRequestPermissionsResult, one per
     * permission.
     */
    private static final int REQUEST_ACCESS_LOCATION = 1;
    private static final int REQUEST_SCAN = 2;
    private static final int REQUEST_CONNECT = 3;
}

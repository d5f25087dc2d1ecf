/*
 * Runs the screen for configuring one Bluetooth-connected amplifier through a SmartNovaController,
 * using a two-page pager of config and readjust fragments. User actions from the menu, the header
 * buttons and the pages (sendAdjustment, getConfig, flushFragment) become device requests. Every
 * reply comes back as a Message on deviceHandler, which chains the next request, shows or hides a
 * timed progress dialog, and syncs deviceConfig (the edited copy) with device.settings (what the
 * amplifier reports) before calling refreshView. referenceCode decides which pages and units apply
 * and is kept in shared preferences. Location listeners start on connect, and reportLocation sends
 * a JSON report to the bound ASuiteService on disconnect, pause or exit.
 */
package com.elralor.asuite.smartnova;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.elralor.asuite.ASuiteService;
import com.elralor.asuite.AsuiteActivity;
import com.elralor.asuite.R;

import app.dialog.AboutDialog;
import app.channel.ChannelCapacity;

import com.elralor.asuite.common.CrashHandler;
import widget.DeviceException;
import widget.ProgressCallback;
import widget.ProgressDialog2;

import java.io.InvalidClassException;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{
    /**
     * Created on the first showProgress call and reused after that, so hideProgress does nothing
     * until some progress has been shown.
     */
    ProgressDialog2 progressHelper;
    TextView referenceText;
    TextView connectText;
    ImageView connectIcon;
    TextView powerAmpText;
    ImageView powerAmpIcon;
    LinearLayout backButton;

    /**
     * Set once in onCreate from the diagonal screen size: 0 for screens under 6.5 inches, 1
     * otherwise. It is passed to SectionsAdapter.
     */
    int displayMode;
    ViewPager viewPager;
    SectionsAdapter pagerAdapter;
    ActionBar actionBar;
    SmartNovaController device;
    /**
     * deviceConfig is the user's editable copy, shared with the pages through getConfig, and
     * device.settings is the amplifier's own state. Many flows compare the two with equals to
     * decide whether to prompt, copy or overwrite.
     */
    MixerConfig deviceConfig, adjustedConfig, pendingConfig;
    Point screenSize;
    /**
     * This initializer is overwritten in onCreate by the saved preference. Later it changes only
     * through changeReference and onRestoreInstanceState, and the pages are rebuilt from it.
     */
    int referenceCode=144711;   // Reference of the amplifier
    /**
     * -1 means nothing is queued. adjustConfig sets it to 4 before writeConfig, and the reply with
     * data 3 then starts the adjustment and clears it back to -1.
     */
    int pendingAction = -1;
    /**
     * Records the data code of the last reply handled. It is only read in the destination-0,
     * data-2 branch, to decide whether the long poll is delayed.
     */
    int lastCommand = -1;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Static, so it outlives this activity instance. onDeviceDisconnected uses it to remove the
     * listener updates that onDeviceConnected registered.
     */
    static LocationManager locationManager;
    private BluetoothAdapter bluetoothAdapter = null;

    int units; //0: dBuV / 1: dBmV

    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    private ASuiteService suiteService = null;
    /**
     * Builds the JSON report in reportLocation and stores the location chosen there through
     * updateLocation.
     */
    private ConfigJsonBuilder locationReporter;

    Context appContext;
    private String uuid = "";
    private GpsLocationListener gpsListener;
    private NetworkLocationListener networkListener;
    private Menu optionsMenu;

    /**
     * Keeps the latest network fix in one Location object. That object starts empty, with latitude
     * and longitude 0, and reportLocation treats 0 as having no fix yet.
     */
    private static class NetworkLocationListener implements LocationListener
    {
        Context context;
        Location location;

        public Location getLocation() {
            return location;
        }

        public NetworkLocationListener(Context context) {
            this.context = context;
            this.location = new Location(LocationManager.NETWORK_PROVIDER);
        }

        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                // Copies the values into the existing object instead of replacing it, so any
                // reference already returned by getLocation sees the new fix.
                location.set(loc);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }

    }


    /**
     * Same as the network listener but for the GPS provider. The two are kept apart so
     * reportLocation can compare their accuracy.
     */
    private static class GpsLocationListener implements LocationListener
    {
        Context context;
        Location location;

        public Location getLocation() {
            return location;
        }

        public GpsLocationListener(Context context) {
            this.context = context;
            this.location = new Location(LocationManager.GPS_PROVIDER);
        }

        @Override
        public void onLocationChanged(Location loc) {
            // A null update is ignored, so the last good fix stays in place.
            if (loc == null) {
                return;
            }

            location.set(loc);

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }


    /**
     * Receives every reply the controller posts. It runs on the main looper, so it can touch views
     * directly, and it decodes each message into cmd, data, result and destination.
     */
    private final Handler deviceHandler = new Handler(Looper.getMainLooper()) {
        // Used for the delayed long poll. A DeviceException is dropped here, so no error is shown
        // for a failed retry.
        private void retryLongPoll() {
            try {
                device.requestLongPoll();
            } catch (DeviceException e) {
            }
        }

        @Override
        public void handleMessage(Message listener) {
            byte cmd;
            byte data;
            byte result;
            byte destination;
            // Bundle.getByte returns 0 for a missing key. A message with no data therefore reads
            // as cmd 0 with result 0 and takes the disconnect path.
            Bundle bundle = listener.getData();

            cmd = bundle.getByte("DEVICE_HANDLER_TYPE");
            data = bundle.getByte("DEVICE_HANDLER_VALUE");
            result = bundle.getByte("DEVICE_HANDLER_RESULT");
            destination = bundle.getByte("DEVICE_HANDLER_ADDRESS");

            // cmd 0 reports the link state: result 0 means the link is down, and any other result
            // means it is up. Because this handler already runs on the main thread, runOnUiThread
            // runs each Runnable at once.
            if (cmd == 0) {
                if (result == 0) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Action to perform in the UI
                            reportLocation();
                            onDeviceDisconnected();
                        }
                    });
                } else {  // Connected
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Action to perform in the UI
                            onDeviceConnected();
                        }
                    });
                }
            } else if (cmd == 2) {
                // cmd 2 is a communication error: it shows a toast and closes any progress dialog.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.mensaje_comunication_error), Toast.LENGTH_SHORT).show();
                hideProgress();
            } else if (cmd == 1) {

                // Replies with destination 0 chain the startup reads. Data 1 and 3 both read the
                // FTE config but store different lastCommand values, which decide how the data-2
                // reply that follows is handled.
                if (destination == 0) {
                    switch (data)
                    {case 1:
                        try { lastCommand = 1;device.readConfigFte();} catch (Exception e) { }
                        break;
                     case 2: //It will not request configuration data when adjust is not enabled
                         // The long poll is requested only while adjust is enabled and
                         // combinedValue1 is still 0. Otherwise the chain stops and the progress
                         // dialog closes.
                         if (device.isAdjustEnabled() && device.combinedValue1 == 0) {
                             // Retry the long poll after a delay if the FTE config was just requested
                             if (lastCommand == 3) {
                                 Handler handler = new Handler(Looper.getMainLooper());
                                 // Example: the sequence data 3 (lastCommand becomes 3) then data
                                 // 2 posts retryLongPoll 2000 ms later, while data 1 then data 2
                                 // polls at once.
                                 handler.postDelayed((Runnable) () -> retryLongPoll(), 2000);
                             } else {
                                 try { device.requestLongPoll(); } catch (DeviceException e) { }
                             }
                         } else {
                             hideProgress();
                         }
                         // The view is refreshed whichever branch ran, so the power indicator
                         // follows isAdjustEnabled.
                         lastCommand = 2; refreshView();
                        break;
                    case 3:
                        try { lastCommand = 3;device.readConfigFte();} catch (Exception e) { }
                        break;
                }
             } else if (destination == 1) {


                 // Replies with destination 1 answer the config, adjust and password requests, and
                 // many cases start the next read themselves.
                 switch (data)
                 {case -16:
                     Toast.makeText(getApplicationContext(), "Command ERROR: "+result, Toast.LENGTH_SHORT).show();
                     // As a signed byte, -16 has the bit pattern 0xF0, which is 240 unsigned, the
                     // value stored here.
                     lastCommand = 240;
                     break;
                  case 35:
                     // Opens a 5 s progress dialog and reads the device config. The reply with
                     // data 8 then continues the flow.
                     try {
                         showProgress("", 5000);
                         device.readConfig();
                     } catch (Exception e) {
                     }
                     lastCommand = data;
                     break;
                  case 0:
                     // Example: result 1 keeps a 20 s "adjusting" dialog open and result 2 keeps a
                     // 35 s "searching" dialog. Any other result calls the activity's readConfig,
                     // which checks the connection and feature flags before reading.
                     if (result == 1) {
                         showProgress(getResources().getString(R.string.mensaje_adjusting), 20000);
                     } else if (result == 2) {
                         showProgress(getResources().getString(R.string.mensaje_searching), 35000);
                     } else {
                         readConfig();
                     }
                     break;
                 case 1:
                     // Set to network value
                     if (referenceCode != device.combinedValue1) {
                         changeReference(device.combinedValue1);
                     }
                     refreshView();
                     try { showProgress("", 2000); device.requestFactoryData(); } catch (Exception e) { }
                     lastCommand= 1;
                     break;
                 case 2:
                     // A failed readAdjust leaves the 2 s progress dialog to end by its timeout.
                     try { showProgress("", 2000); device.readAdjust(); } catch (DeviceException e) { }

                     lastCommand = 2; break;

                 case 3:
                     try {
                         // If device.settings drifted from what was written, it is forced back to
                         // deviceConfig. Its DC state and levels are then cleared so the next
                         // reads repopulate them.
                         if (!device.settings.equals(deviceConfig)) { //Changes where made while adjusting
                             //Keep the settings that were written
                             device.settings.copyFrom(deviceConfig);
                             //Reset default value to force readings
                             device.settings.resetDcState();
                             device.settings.resetLevels();
                         }
                         // This is where the write-then-adjust sequence from adjustConfig
                         // finishes. Without pendingAction 4, a successful write only closes the
                         // progress dialog.
                         if (pendingAction == 4) {  //Adjustment requested after writing the config
                             device.requestAdjustment();
                             pendingAction = -1;
                         } else {
                             hideProgress();
                         }
                     } catch (InvalidClassException | DeviceException e) {
                         hideProgress();
                     }
                     lastCommand= 3;
                     break;
                 case 4:
                 // These replies need no follow-up request: they only close the progress dialog
                 // and record the code.
                 case 5:
                 case 7:
                 case 16:
                     hideProgress();
                     lastCommand = data;
                     break;
                 case 6:
                     // Replaces the edited config with the device's and redraws. resetConfig
                     // already refreshes, and the second refresh runs after it returns.
                     resetConfig();
                     refreshView();
                     hideProgress();
                     lastCommand = 6;
                     break;
                 case 8: //Obtained after reading the config or its flash memory
                     // Extra data is requested only when ChannelCapacity says this reference and
                     // firmware (flagsA, flagsB, flagsC) support it. Otherwise the progress dialog
                     // closes here.
                     if (ChannelCapacity.supportsExtraData(referenceCode, device.flagsA, device.flagsB, device.flagsC)) {
                         try { showProgress("", 2000); device.requestExtraData(); } catch (DeviceException e) { }
                     } else {
                         hideProgress();
                     }

                     // Ask to overwrite current settings
                     if (!promptOverwrite()) {
                         resetConfig();
                     }

                     refreshView();
                     lastCommand= 8;
                     break;
                 case 9:
                     try {
                         // If all three flags are zero, the version is fetched again with a long
                         // poll. If not, factory data is requested when the serial text equals
                         // that all-zero string. The progress dialog closes in either case.
                         if (device.flagsA == 0 && device.flagsB == 0 && device.flagsC == 0) {
                             device.requestLongPoll();
                         } else if (device.serialText.equals("00000000000000")) {
                             device.requestFactoryData();
                         }
                     } catch (DeviceException e) { }
                     hideProgress();
                     lastCommand = 9;
                     break;
                 case 17:
                     hideProgress();
                     // Result 1 reports success, and the toast shows locked or unlocked from
                     // hasFeatureD. Any other result shows the password error.
                     if (result == 1) {
                         if (device.hasFeatureD()) {
                             Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
                         } else {
                             Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_unlocked), Toast.LENGTH_SHORT).show();
                         }
                     } else {
                         Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_error), Toast.LENGTH_SHORT).show();
                     }
                     lastCommand=17;
                     break;
                 }

             }

            }
        }
    };

    /**
     * Passed to ProgressDialog2. When it gets a message, it re-reads the FTE config if still
     * connected, then closes the dialog and shows a communication error.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message listener) {
            // 1. Verify the amplifier is connected
            if (device.isConnected()) {
                try {
                    // 2. Read the FTE config from the amplifier
                    device.readConfigFte();

                } catch (DeviceException ex) { }
            }
            hideProgress();
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.mensaje_comunication_error), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Watches the adapter state. On STATE_OFF it drops the link and resets the header to
     * disconnected and power-off without waiting for a controller reply. Any exception thrown here
     * is dropped.
     */
    BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    int extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (extra == BluetoothAdapter.STATE_OFF) {
                        if (device.isConnected())
                            device.disconnect();
                        connectText.setText(getString(R.string.connect));
                        connectIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_no_connect));

                        //Reset the view
                        powerAmpIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.smartnova_power_off));
                        powerAmpText.setText(getString(R.string.power_amp_off));

                    }
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                }
            }
            catch (Exception ex) { }

        }


    };


    /**
     * Keeps the bound ASuiteService while it is bound. reportLocation checks for null, so reports
     * are dropped while unbound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            suiteService =
                    ( (ASuiteService.LocalBinder) binder ).getService();
        }
        public void onServiceDisconnected(ComponentName name) {  suiteService = null; }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so the window flags go in
        // before super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_smartnova);
        // Replaces the process-wide default handler, so uncaught exceptions on threads without
        // their own handler go to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        // Retrieve saved values
        prefs = this.getSharedPreferences("ASuite", Context.MODE_PRIVATE);

        prefsEditor = prefs.edit();

        // Retrieve the last value used. Set default value if it doesn't exist
        referenceCode = prefs.getInt("last_smartnova_ref", 144711);

        uuid = prefs.getString("ASuite_uuid", "00000000-0000-0000-0000-000000000000");

        // Get desired output units (dBuV/dBmV)
        if (ChannelCapacity.isUnitsSelectable(referenceCode)) {
            units = prefs.getInt("ASuite_units", 1);
        } else {
            units = 0;
        }

        // All three configs are built after referenceCode is loaded, so they start with that
        // reference's defaults.
        deviceConfig = new MixerConfig(referenceCode);
        adjustedConfig = new MixerConfig(referenceCode);
        pendingConfig = new MixerConfig(referenceCode);

        // Passing deviceHandler makes every controller reply arrive through handleMessage on the
        // main thread.
        device = new SmartNovaController(deviceHandler, this);

        actionBar = getSupportActionBar();

        View v  = getLayoutInflater().inflate(R.layout.action_bar_menu_smartnova, null);
        ViewGroup.LayoutParams layout;

        layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(layout);
        actionBar.setCustomView(v);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // The custom view's parent is the support Toolbar, and clearing its insets lets the header
        // fill the full width.
        Toolbar parent =(Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0,0);
        Drawable actionbarBackground = ContextCompat.getDrawable(getApplicationContext(), R.drawable.actionbar_background);
        actionBar.setBackgroundDrawable(actionbarBackground);

        screenSize = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(screenSize);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // widthPixels divided by xdpi is float division. Example: a 1080x1920 screen at 420 dpi
        // gives 2.571 and 4.571 inches, sqrt(6.61 + 20.90) is 5.24, so mode 0. A 1600x2560 screen
        // at 240 dpi gives 12.58 inches, so mode 1.
        double x = Math.pow(metrics.widthPixels/metrics.xdpi,2);
        double y = Math.pow(metrics.heightPixels/metrics.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        if (screenInches < 6.5) {
            displayMode = 0;
        } else {
            displayMode = 1;
        }

        // Set up the ViewPager with the sections adapter.
        pagerAdapter = new SectionsAdapter(getSupportFragmentManager(), displayMode);
        viewPager = (ViewPager)findViewById(R.id.pager);  //This is the pager, not the fragments
        viewPager.setAdapter(pagerAdapter);
        // On each page switch, the newly selected fragment is sent the current reference through
        // onProgress.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Assumes every page implements ProgressCallback. This is null before
                // setPrimaryItem has run.
                ProgressCallback progress = (ProgressCallback) pagerAdapter.getCurrentFragment();
                if (progress != null) {
                    progress.onProgress(referenceCode);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        }   );

        referenceText = (TextView) v.findViewById(R.id.menu_references);
        referenceText.setText(referenceLabel(referenceCode));

        referenceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The reference label is hidden and its click handler does nothing. It is still kept up to
        // date by refreshView and resetConfig.
        referenceText.setVisibility(View.GONE);

        backButton = (LinearLayout) v.findViewById(R.id.menu_icon_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        connectText = (TextView) v.findViewById(R.id.menu_text_connect);
        connectText.setText(getString(R.string.connect));

        connectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectDevice();
            }
        });

        connectIcon = (ImageView) v.findViewById(R.id.menu_icon_connect);
        connectIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_no_connect));
        connectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectDevice();
            }
        });

        powerAmpText = (TextView) v.findViewById(R.id.menu_text_power_amp);
        powerAmpText.setText(getString(R.string.power_amp_off));

        powerAmpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePowerAmp();
            }
        });

        powerAmpIcon = (ImageView) v.findViewById(R.id.menu_icon_power_amp);
        powerAmpIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.smartnova_power_off));
        powerAmpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePowerAmp();
            }
        });

        // The notification check runs only below API level 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            AsuiteActivity.checkNotificationsEnabled(this);
        }

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the activity finishes. The early return also skips the receiver
        // registration, the service binding and the first connect.
        if (bluetoothAdapter == null) {
            // If the adapter is null, then Bluetooth is not supported
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        this.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        appContext = getApplicationContext();
        Intent suiteServiceIntent = new Intent(this, ASuiteService.class);

        // BIND_AUTO_CREATE starts the service if needed. suiteService is set later, on the
        // callback, not here.
        bindService(
                suiteServiceIntent,
                serviceConnection,
                Context.BIND_AUTO_CREATE
        );

        locationReporter = new ConfigJsonBuilder(appContext);

        // Opens the scan screen right away, since no device is connected on first creation.
        connectDevice();
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires. Cancelled results and results with no data are ignored.
     */
    ActivityResultLauncher<Intent> deviceLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),  new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() != Activity.RESULT_OK) return;

                    Intent data = result.getData();
                    if (data == null) return;

                    // The scan activity returns the device as a string extra, which is passed to
                    // connect unchanged.
                    String deviceName = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);

                    device.connect(deviceName);

                    // The 10 s progress dialog covers the connection. The cmd 0 reply, or the
                    // timeout, is what follows it.
                    showProgress("", 10000);
                }
            });

    /**
     * Collects version and identity details for the about dialog. When disconnected it shows only
     * the selected reference, with dashes and blanks for the device fields.
     */
    private void showAbout() {
        String appVersion = "--";
        String firmwareVersion;
        String reference;
        String hwVersion;
        String details;

        if (device.isConnected()) {
            // Example: flagsA 2, flagsB 5 and flagsC 0 give "2.5". With flagsC 3 the result is
            // "2.5.3", because the third part is added only when it is above zero.
            firmwareVersion = (int) device.flagsA + "." + (int) device.flagsB;
            if (device.flagsC > 0) firmwareVersion += "." + (int) device.flagsC;
            reference = "" + device.combinedValue1;
            details = (int) device.statusA + "." + (int) device.statusB;
            if (device.statusC > 0) details += "." + (int) device.statusC;
            hwVersion = "" + device.combinedRaw;
            details += " / B " + device.getDeviceName();
        } else {
            reference = "" + referenceCode;
            firmwareVersion = "--";
            hwVersion = "";
            details = "";
        }

        PackageManager manager = getApplicationContext().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    getApplicationContext().getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Create and show the dialog.
        AboutDialog.newInstance(
                getString(R.string.text_about), appVersion, reference, firmwareVersion, device.serialText, hwVersion, details)
                .show(getSupportFragmentManager(), "DialogAbout");
    }

    /**
     * Shows the units submenu only for references with selectable units and checks the item
     * matching units. Any exception, including one from a null optionsMenu, leaves the menu as it
     * is.
     */
    private void updateUnitsMenu()
    {
        try {
            MenuItem item = optionsMenu.findItem(R.id.action_menu_units);
            MenuItem itemUV = optionsMenu.findItem(R.id.action_menu_units_dBuV);
            MenuItem itemMV = optionsMenu.findItem(R.id.action_menu_units_dBmV);

            if (ChannelCapacity.isUnitsSelectable(referenceCode)) {
                item.setVisible(true);
                // A units value other than 0 or 1 leaves both items unchecked.
                if (units == 0) {
                    itemUV.setChecked(true);
                } else if (units == 1) {
                    itemMV.setChecked(true);
                }
            } else {
                item.setVisible(false);
            }
        } catch (Exception ex) {}
    }

    /**
     * commit writes the preference synchronously before the pages redraw in the new units.
     */
    private void selectDbmV() {
        units = 1;
        prefsEditor.putInt("ASuite_units", 1);
        prefsEditor.commit();

        refreshView();
    }

    private void selectDbuV() {
        units = 0;
        prefsEditor.putInt("ASuite_units", 0);
        prefsEditor.commit();

        refreshView();
    }

    /**
     * Config defaults are reset only when the old and new references differ in having selectable
     * units. Example: going from a selectable to a non-selectable reference resets both configs
     * and forces units to 0, while two selectable references keep the current config.
     */
    private void changeReference(int newRef) {
        // When changing between references with and without selectable units,
        // it forces to reset the flags (dBuV/dBmV)
        if (ChannelCapacity.isUnitsSelectable(referenceCode) && !ChannelCapacity.isUnitsSelectable(newRef) ||
            !ChannelCapacity.isUnitsSelectable(referenceCode) && ChannelCapacity.isUnitsSelectable(newRef)) {

            deviceConfig.reset(newRef);
            device.settings.reset(newRef);

            if (ChannelCapacity.isUnitsSelectable(newRef)) {
                units = prefs.getInt("ASuite_units", 1);
            } else {
                units = 0;
            }


        }


        // Must be set before notifyDataSetChanged, because getItemPosition marks every page as
        // changed and getItem reads referenceCode to build the new ones.
        referenceCode = newRef;

        // Refresh fragment views
        pagerAdapter.notifyDataSetChanged();

        // Save selection
        prefsEditor.putInt("last_smartnova_ref", referenceCode);
        prefsEditor.commit();
    }

    /**
     * Sends deviceConfig to the amplifier. It needs a link with adjust enabled and hasFeatureD
     * false. When hasFeatureB or hasFeatureC is set, it does nothing and shows no toast.
     */
    private void writeConfig() {
        synchronized (this) {
            String err = "";
            // The current page's onDone runs first so its values are in place before deviceConfig
            // is sent.
            flushFragment();

            try {
                if (device.isConnected() && device.isAdjustEnabled()) {
                    if (!device.hasFeatureD()) {
                        if (!device.hasFeatureB() && !device.hasFeatureC()) {
                            // Send configuration to amplifier
                            showProgress(getString(R.string.mensaje_conf_sending), 5000);
                            device.writeConfig(deviceConfig);
                        }
                    } else {
                        err = getString(R.string.mensaje_password_locked);
                    }
                } else {
                    err = getString(R.string.mensaje_not_connected);
                }

                if (!err.isEmpty()) {
                    Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adopts the device's reported reference and settings as the edited config, and disables the
     * reference label while connected. onDeviceDisconnected enables it again.
     */
    private void resetConfig() {
        try {

            //Set the actual 'settings' of the amplifier
            if (referenceCode != device.combinedValue1) {
                changeReference(device.combinedValue1);
            }

            // This copy is what makes deviceConfig equal device.settings, which clears the
            // unsaved-changes prompts in onBackPressed and adjustConfig.
            deviceConfig.copyFrom(device.settings);
            referenceText.setText(referenceLabel(referenceCode));
            referenceText.setEnabled(false);
            refreshView();

        } catch (InvalidClassException e1) {
        }
    }

    /**
     * Asks the amplifier for its config under an 8 s progress dialog. The reply chain then goes
     * through data 8 and promptOverwrite.
     */
    private void readConfig() {
        synchronized (this) {
            String err = "";
            if (device.isConnected() && device.isAdjustEnabled()) {
                if (!device.hasFeatureB() && !device.hasFeatureC()) {
                    try {
                        // Request configuration from amplifier
                        showProgress(getString(R.string.mensaje_conf_reading), 8000);
                        device.readConfig();
                    } catch (DeviceException ex) {
                        err = getString(R.string.mensaje_conf_read_error);
                    }
                    refreshView();
                }
            } else {
                err = getString(R.string.mensaje_not_connected);
            }
            if (!err.isEmpty()) {
                Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts an adjustment on the amplifier. If the edited config differs from the device's, it
     * first asks the user and then writes the config before adjusting.
     */
    private void adjustConfig() {
        synchronized (this) {
            // 1. Verify the amplifier is connected
            try {
                if (device.isConnected() && device.isAdjustEnabled()) {
                    if (!device.hasFeatureD()) {
                        if (!device.hasFeatureB() && !device.hasFeatureC()) {
                            // 2. Verify the current config matches the amplifier's settings
                            if (!deviceConfig.equals(device.settings)) {
                                try {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                                    alertDialogBuilder.setTitle(getString(R.string.mensaje_adjust_override_title));
                                    alertDialogBuilder.setMessage(getString(R.string.mensaje_adjust_override));
                                    alertDialogBuilder.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            //Verify the selected reference matches the connected device
                                            if (referenceCode != device.combinedValue1) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error) + ". " + ChannelCapacity.getName(device.combinedValue1) + "  " + getString(R.string.mensaje_connected), Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            // Send command to write and adjust do it after it succeeds
                                            pendingAction = 4;
                                            writeConfig();
                                        }
                                    });
                                    alertDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                        }
                                    });

                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                } catch (Exception ex)
                                {
                                    Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // With nothing to write, the adjustment starts at once.
                                device.requestAdjustment();
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.mensaje_not_connected), Toast.LENGTH_SHORT).show();
                }
            }catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), this.getString(R.string.mensaje_avant_connected_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * After a confirmation, resets the edited config to the connected device's defaults and asks
     * the amplifier to adjust from there.
     */
    private void autoProgram() {
        synchronized (this) {
            // 1. Verify the amplifier is connected
            try {
            if (device.isConnected() && device.isAdjustEnabled()) {
                if (!device.hasFeatureD()) {
                    if (!device.hasFeatureB() && !device.hasFeatureC()) {
                        try {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                            alertDialogBuilder.setTitle(getString(R.string.action_menu_autoprogramming));
                            alertDialogBuilder.setMessage(getString(R.string.mensaje_override_question));
                            alertDialogBuilder.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    try {
                                        // Reset config
                                        deviceConfig.reset(device.combinedValue1);
                                        device.requestAdjust();
                                    } catch (DeviceException ex) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            alertDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        } catch (Exception ex)
                        {
                            Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.mensaje_not_connected), Toast.LENGTH_SHORT).show();
            }
            }catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), this.getString(R.string.mensaje_avant_connected_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true when it shows a dialog, meaning the caller must not overwrite yet. A default or
     * unchanged config returns false with no dialog.
     */
    private boolean promptOverwrite() {
        // Ask to overwrite current config
        flushFragment();
        // A config still at its defaults for referenceCode holds no user edits, so it is replaced
        // without asking.
        if (!deviceConfig.isDefault(referenceCode) && !deviceConfig.equals(device.settings)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.mensaje_override_title));
            alertDialogBuilder.setMessage(getString(R.string.mensaje_override_question));
            alertDialogBuilder.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    resetConfig();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            return true;
        }

        return false;
    }

    /**
     * The same control connects or disconnects. Connecting goes through the scan screen and
     * deviceLauncher, while disconnecting waits for the cmd 0 reply to update the header.
     */
    private void connectDevice() {
        // Launch the BLE scan activity to see devices and do scan
        if (!device.isConnected()) {
            Intent serverIntent = new Intent(this, BleScanActivity.class);
            deviceLauncher.launch(serverIntent);
        } else {
            // Device is connected, so disconnect
            device.disconnect();

        }
    }

    /**
     * Example: reference 144711 gives the ChannelCapacity name followed by " REF.144711".
     */
    private String referenceLabel(int ref) {
        return ChannelCapacity.getName(ref) + " REF." + ref;
    }

    /**
     * Sets the header to connected and power-off, then starts location updates if either location
     * permission is granted. Without a permission the listener fields stay as they were.
     */
    private void onDeviceConnected() {

        connectText.setText(getString(R.string.disconnect));
        connectIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_connect));

        // Reset power amp state
        powerAmpIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.smartnova_power_off));
        powerAmpText.setText(getString(R.string.power_amp_off));
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            networkListener = new NetworkLocationListener(getApplicationContext());
            gpsListener = new GpsLocationListener(getApplicationContext());
            locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (networkEnabled) {
                    // Updates come at most every 2000 ms and after at least 1 m of movement. A
                    // disabled provider is not registered at all.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 1, networkListener);
                }

                if (gpsEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 1, gpsListener);
                }
            }
        }
    }

    /**
     * Also called from onDestroy. It removes the location updates and returns both the header and
     * device.settings to the current reference's defaults.
     */
    private void onDeviceDisconnected() {
        connectText.setText(getString(R.string.connect));
        connectIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_no_connect));

        powerAmpIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.smartnova_power_off));
        powerAmpText.setText(getString(R.string.power_amp_off));

        // Remove location updates
        if (locationManager != null) {
            if (networkListener != null) {
                locationManager.removeUpdates(networkListener);
            }
            if (gpsListener != null) {
                locationManager.removeUpdates(gpsListener);
            }
        }

        // Let user set the reference again
        referenceText.setEnabled(true);

        // Go back to initial reference
        device.settings.reset(referenceCode);
        refreshView();
    }

    /**
     * Writes FTE config 0 when adjust is currently enabled (2 s progress) and 1 otherwise (6 s
     * progress). The reply chain then refreshes the power indicator.
     */
    private void togglePowerAmp() {
        // 1. Verify the amplifier is connected
        String err = "";
        if (device.isConnected()) {
            try {
                if (device.isAdjustEnabled()) {
                    showProgress("", 2000);
                    device.writeConfigFte((byte) 0);
                } else {
                    showProgress("", 6000);
                    device.writeConfigFte((byte) 1);
                }
            } catch (DeviceException ex) {
                err = getString(R.string.mensaje_conf_send_error);
            }
        } else {
            err = getString(R.string.mensaje_not_connected);
        }

        if (!err.isEmpty()) {
            Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs only when the device has notify and adjust enabled. It picks the best available fix,
     * stores it, and queues a JSON report with the device identity and settings.
     */
    private void reportLocation()  {

        if (device.isNotifyEnabled() && device.isAdjustEnabled()) {

            boolean gpsValid = false;
            boolean networkValid = false;

            // Both listeners exist only after a connect with location permission. Until then both
            // counts are invalid and the saved location is used.
            if (gpsListener != null && networkListener != null) {
                gpsValid = gpsListener.getLocation().getLatitude() != 0 && gpsListener.getLocation().getLongitude() != 0;
                networkValid = networkListener.getLocation().getLatitude() != 0 && networkListener.getLocation().getLongitude() != 0;
            }

            // Fall back to the last saved location when no listener has a fix
            if (!gpsValid && !networkValid) {

                //Fetch location data from prefs
                float longitude = prefs.getFloat("ASuite_loc_long", 0);
                float latitude = prefs.getFloat("ASuite_loc_lat", 0);
                float altitude = prefs.getFloat("ASuite_loc_alt", 0);
                prefs.getFloat("ASuite_loc_acc", 0);

                // The saved location is used only if both coordinates are non-zero. It is marked
                // with a "simulated" extra so the report can tell it apart from a live fix.
                if (longitude != 0 && latitude != 0) {
                    Location location = new Location("");
                    location.setLongitude(longitude);
                    location.setLatitude(latitude);
                    location.setAltitude(altitude);

                    Bundle mockLocationExtras = new Bundle();
                    mockLocationExtras.putBoolean("simulated", true);
                    location.setExtras(mockLocationExtras);
                    locationReporter.updateLocation(location);
                }

            } else {

                Location location;
                // Example: a GPS accuracy of 5 and a network accuracy of 30 picks GPS, while 40
                // and 20 picks network. Network is also used when only it is valid, or when both
                // report the same accuracy.
                if (gpsValid && !networkValid) {
                    location  = gpsListener.getLocation(); //Use gps location
                    locationReporter.updateLocation(location);
                } else if (gpsValid && networkValid
                        && gpsListener.getLocation().getAccuracy() < networkListener.getLocation().getAccuracy()) {
                    location  = gpsListener.getLocation();
                    locationReporter.updateLocation(location);
                } else {
                    location  = networkListener.getLocation(); //Use network location
                    locationReporter.updateLocation(location);
                }

                // Save current data
                prefsEditor.putFloat("ASuite_loc_lat", (float) location.getLatitude());
                prefsEditor.putFloat("ASuite_loc_long", (float) location.getLongitude());
                prefsEditor.putFloat("ASuite_loc_acc", location.getAccuracy());
                prefsEditor.putFloat("ASuite_loc_alt", (float) location.getAltitude());
                // The saved values become the fallback the next time neither listener has a fix.
                prefsEditor.commit();
            }

            // Built the same way as the firmware version in showAbout.
            String version = (int) device.flagsA + "." + (int) device.flagsB;
            if (device.flagsC > 0) version += "."+(int) device.flagsC;

            try {
                // Any error while building or parsing the JSON drops the report.
                String json = locationReporter.buildJson(uuid, device.combinedValue1, device.serialText, version, device.settings);
                JSONObject obj = new JSONObject(json);

                // Send location data to ASuite service
                if (suiteService != null) {
                    suiteService.enqueue(obj);
                }
            } catch (Exception ex) { }
        }

        // Runs even when nothing was sent, so another report needs the device to turn notify back
        // on.
        device.setNotifyEnabled(false);
    }

    /**
     * An empty text hides the message line but still shows the dialog for the given timeout in ms.
     */
    private void showProgress(String text, int timeout) {
        if (progressHelper == null) {
            progressHelper = new ProgressDialog2(this, timeoutHandler);
        }
        progressHelper.setMessageVisible(!text.isEmpty());
        progressHelper.showMessage(text, timeout);
    }

    private void hideProgress() {
        if (progressHelper != null) {
            progressHelper.dismissIfShowing();
        }
    }

    // Refresh the fragment view
    public void refreshView() {
        // Brings the header and the current page in line with the link state and referenceCode.
        referenceText.setText(referenceLabel(referenceCode));
        if (device.isConnected() && device.isAdjustEnabled()) {
            powerAmpText.setText(getString(R.string.power_amp_on));
            powerAmpIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.smartnova_power_on));
        } else {
            // Go back to initial reference
            powerAmpText.setText(getString(R.string.power_amp_off));
            powerAmpIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.smartnova_power_off));
            // When not connected or adjust is disabled, both configs go back to defaults. Unsent
            // edits do not survive a refresh in that state.
            deviceConfig.reset(referenceCode);
            device.settings.reset(referenceCode);
        }
        invalidateOptionsMenu();  //Call "onPrepareOptionsMenu()" again

        // Only the visible page is notified, and other pages pick up the reference from getItem
        // when rebuilt.
        ProgressCallback progress = (ProgressCallback) pagerAdapter.getCurrentFragment();
        if (progress != null) {
            progress.onProgress(referenceCode);
        }
    }

    // Send an adjustment command according to adj slider change
    public void sendAdjustment(byte code, byte value) {
        // Called by the pages for each slider change. It uses the same gates as writeConfig, and
        // the reply with data 2 reads the adjust values back.
        synchronized (this) {
            String err = "";
            try {
                if (device.isConnected() && device.isAdjustEnabled()) {
                    if (!device.hasFeatureD()) {
                        if (!device.hasFeatureB() && !device.hasFeatureC()) {
                            // Send adjustment command
                            showProgress(getString(R.string.mensaje_adjusting), 2000);
                            device.writeAdjust(code, value);
                        }
                    } else {
                        err = getString(R.string.mensaje_password_locked);
                    }
                } else {
                    err = getString(R.string.mensaje_not_connected);
                }
                // Show error if needed
                if (!err.isEmpty()) {
                    Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // User presses back
    @Override
    public void onBackPressed() {
        // Flush the values of the current fragment
        flushFragment();

        // Check if connected
        if (device.isConnected())
        {
            // Request changes before exiting if using a device and not saved
            if (deviceConfig.isDefault(referenceCode) || deviceConfig.equals(device.settings)) {
                // Exiting without a prompt is allowed when there is nothing unsaved: the config is
                // at defaults or matches the device. The location is reported before the device is
                // released.
                if (device != null) {
                    reportLocation();
                    device.release();
                    refreshView();
                }
                finish();
            } else {
                // Unsaved edits prompt first. Exit does the same cleanup, and cancel keeps the
                // activity open.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getString(R.string.mensaje_closing_title));
                alertDialogBuilder.setMessage(getString(R.string.mensaje_closing_question));

                alertDialogBuilder.setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (device != null)
                        {
                            reportLocation();
                            device.release();
                            refreshView();
                        }
                        finish();
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        } else {
            //Exit the application
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Kept so updateUnitsMenu can find the units items later, when invalidateOptionsMenu calls
        // onPrepareOptionsMenu.
        optionsMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_smartnova, menu);
        updateUnitsMenu();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        updateUnitsMenu();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each action has two menu ids, and both ids in each pair run the same method.
        switch (item.getItemId())
        {
            case R.id.action_write_config:
                writeConfig();
                return true;
            case R.id.action_read_config:
                readConfig();
                return true;


            case R.id.action_menu_units_dBuV:
                selectDbuV();

                return true;
            case R.id.action_menu_units_dBmV:
                selectDbmV();

                return true;
            case R.id.action_autoprogramming:
                autoProgram();
                return true;
            case R.id.action_menu_autoprogramming:
                autoProgram();
                return true;
            case R.id.action_adjust:
                adjustConfig();
                return true;
            case R.id.action_menu_adjust:
                adjustConfig();
                return true;
            case R.id.action_menu_read:
                readConfig();
                return true;
            case R.id.action_menu_write:
                writeConfig();
                return true;
            case R.id.action_menu_about:
                showAbout();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // The config comes from the saved bytes, and the reference is restored afterward, as the
        // existing comment requires.
        if (inState != null && inState.containsKey("config_smartnova")) {
            try {
                MixerConfig retrieved = inState.getParcelable("config_smartnova");
                deviceConfig.fromBytes(retrieved.toBytes());
                //Reference is restored after deviceConfig reads the array
                referenceCode = inState.getInt("variante");
                refreshView();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outTemp) {
        super.onSaveInstanceState(outTemp);
        if (outTemp != null) {
            try {
                // Saves the edited config and reference under the keys onRestoreInstanceState
                // reads.
                outTemp.putParcelable("config_smartnova", deviceConfig);
                outTemp.putInt("variante", referenceCode);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the live object, not a copy, so pages that edit it change what writeConfig sends.
     */
    public MixerConfig getConfig() {
        return deviceConfig;
    }

    /**
     * Calls onDone on the visible page. It does nothing before the pager has set a primary item.
     */
    public void flushFragment() {
        ProgressCallback progress = (ProgressCallback) pagerAdapter.getCurrentFragment();

        if (progress != null) {
          progress.onDone();
        }
    }

    /**
     * Tracks which page is visible and rebuilds both pages on every notifyDataSetChanged, so they
     * always reflect referenceCode.
     */
    private class SectionsAdapter extends androidx.fragment.app.FragmentPagerAdapter
    {
        private int displayMode;
        private Fragment currentFragment;

        public SectionsAdapter(FragmentManager fm, int displayMode)
        {
            super(fm, 1); // Only the current fragment is resumed
            this.displayMode = displayMode;

        }

        /**
         * Always two pages: getItem returns ReadjustFragment for position 1 and the config fragment for
         * any other position.
         */
        @Override
        public int getCount() { return 2; }

        // Keep track of the live fragment object
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // setPrimaryItem runs on every pager layout pass. The stored reference changes only
            // when a different fragment becomes primary.
            if (currentFragment != object) {
                currentFragment = ((Fragment)object);
            }
            super.setPrimaryItem(container, position, object);
        }

        // Instantiate the fragment for the given page.
        @Override
        public Fragment getItem(int position)
        {
            // Each new page gets the current referenceCode when it is created.
            if (position == 1) {
                return ReadjustFragment.newInstance(referenceCode);
            } else {
                return SmartNovaConfigFragment.newInstance(referenceCode);
            }
        }

        public Fragment getCurrentFragment() {
            return  currentFragment;
        }

        /**
         * Force reloading of the fragments whenever it's notified.
         */
        @Override
        public int getItemPosition(Object object) {
            // Because every page reports as changed, a refresh rebuilds both pages through getItem,
            // which reads the current referenceCode.
            return -2; // POSITION_NONE
        }

        /**
         * Sets titles
         */
        @Override
        public CharSequence getPageTitle(int position)
        {
            Locale l = Locale.getDefault();

            // Both display modes currently return the same two titles. Positions other than 0 and
            // 1 return null.
            if (displayMode == 0) {
                switch (position) {
                    case 0:
                        return getString(R.string.title_section_conf).toUpperCase(l);
                    case 1:
                        return getString(R.string.title_section_aj).toUpperCase(l);
                }
            } else {
                switch (position) {
                    case 0:
                        return getString(R.string.title_section_conf).toUpperCase(l);
                    case 1:
                        return getString(R.string.title_section_aj).toUpperCase(l);
                }
            }
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Reports before pausing. reportLocation sends only when notify and adjust are enabled,
        // and it clears notify afterward.
        reportLocation();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // onDeviceDisconnected runs first to remove the location updates and reset the settings,
        // then the controller is released.
        onDeviceDisconnected();
        device.release();

        try {
            unregisterReceiver(bluetoothStateReceiver);
            // The unregister and unbind share one try block, so if unregistering throws, the
            // unbind is skipped.
            if (serviceConnection != null) {
                unbindService(serviceConnection);
            }
        } catch (Exception ex) { }

        super.onDestroy();
    }
}

/*
 * Runs the main screen for a Bluetooth-connected device. It keeps an editable configuration,
 * configCurrent, beside the device's own configuration and snapshots taken when a file is saved or
 * loaded, and the options menu reads, writes, adjusts, saves and opens configurations. Device
 * replies arrive as type/value/result bytes on messageHandler, which updates the UI, adopts the
 * device's reference and configuration, and chains follow-up requests such as an adjust after a
 * write. A two-page pager shows fragments built for the current reference, and commitFragmentEdits
 * notifies the visible fragment before each configuration comparison. While connected, GPS and
 * network listeners collect positions, which pushLocation merges with device data and queues on a
 * bound service.
 */
package com.elralor.asuite.smartkom;

import android.Manifest;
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
import android.view.LayoutInflater;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elralor.asuite.ASuiteService;
import com.elralor.asuite.AsuiteActivity;
import com.elralor.asuite.R;

import app.dialogs.AboutDialogFragment;
import app.dialogs.AppException;
import app.dialogs.ConfigReferences;
import com.elralor.asuite.common.CrashHandler;
import app.dialogs.ReferenceDialogFragment;
import app.dialogs.SelectionCallback;
import app.dialogs.SettingsDialogFragment;
import app.dialogs.WaitDialog;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    ReferencePagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * Reference the screen and its configurations are built for. 531910 is also the fallback read
     * from preferences and from the reference-selection result, and setReference stores every
     * change under last_smartkom_ref.
     */
    int currentRef = 531910;
    /**
     * Units setting from the ASuite_units preference. Its default is 1 for special references and
     * 0 otherwise, and the settings result may change it only to 0 or 1.
     */
    int units;
    ActionBar actionBar;
    Point displaySize;
    /**
     * 0 when the physical screen diagonal computed in onCreate is under 6.5 inches, otherwise 1.
     * It is handed to the pager adapter.
     */
    int screenMode;
    private Menu optionsMenu;
    Context appContext;
    ImageView connectIcon;
    TextView connectText;
    TextView referencesText;
    SmartkomDevice device;
    ReferenceDialogFragment referencesDialog;
    WaitDialog progressPopup;
    /**
     * Raw list taken from the references_list intent extra. With exactly one entry it fixes
     * currentRef and the reference selector is disabled.
     */
    ArrayList referencesList;
    /**
     * Follow-up action waiting for a device reply. -1 means none; errorHandler, the type 2 message
     * and a failed writeConfig all set it back to -1.
     */
    int pendingAction = -1;
    private SmartkomRequestBuilder smartkomApi;
    /**
     * Configuration the fragments edit. It is the one written to the device, and it receives the
     * device's configuration when applyReference runs.
     */
    private SmartkomConfig configCurrent;
    /**
     * Snapshot of configCurrent taken when the save result (request code 5) succeeds. The exit and
     * reference-change prompts are skipped while configCurrent still equals it.
     */
    private SmartkomConfig configSaved;
    /**
     * Snapshot of configCurrent taken when the open result (request code 4) succeeds. It serves
     * the same role as configSaved in the unsaved-changes checks.
     */
    private SmartkomConfig configFile;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Runs on the main looper and dispatches on three bundle bytes. Type 0 reports connection
     * state (result 0 means disconnected, anything else connected), type 2 a communication error,
     * and type 1 a device reply identified by value, with result as its outcome.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        byte type = bundle.getByte("DEVICE_HANDLER_TYPE");
        byte value = bundle.getByte("DEVICE_HANDLER_VALUE");
        byte result = bundle.getByte("DEVICE_HANDLER_RESULT");

        if (type == 0) {
          if (result == 0) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // pushLocation runs before onDisconnected, because onDisconnected resets
                // device.config to defaults and the location payload carries the device's
                // configuration.
                MainActivity.this.pushLocation();
                MainActivity.this.onDisconnected();
              }
            });
          } else {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                MainActivity.this.onConnected();
              }
            });
          }
        } else if (type == 2) {
          // A communication error closes the progress dialog and drops any waiting action, so a
          // later write acknowledgement will not start an adjust.
          Context context = getApplicationContext();
          CharSequence text = getResources().getString(R.string.mensaje_comunication_error);
          int duration = Toast.LENGTH_SHORT;
          Toast toast = Toast.makeText(context, text, duration);
          toast.show();
          dismissProgress();
          pendingAction = -1;
        } else if (type == 1) {
          // Value 35 only closes the progress dialog.
          if (value == 35) {
            dismissProgress();
          } else if (value == 1) {
            // Result -1 on value 1 means the device's reference is refused. The progress is
            // closed, the device disconnected and a dialog naming device.reference is shown. Any
            // other result switches the screen to the device's reference if it differs.
            if (result == -1) {
              MainActivity.this.dismissProgress();
              device.disconnectService();

              AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
              builder.setTitle(MainActivity.this.getString(R.string.mensaje_invalid_ref_title));
              builder.setMessage(MainActivity.this.getString(R.string.mensaje_invalid_ref) + ' ' + device.reference + ".\r\n" + MainActivity.this.getString(R.string.mensaje_invalid_ref_update));
              builder.setPositiveButton(R.string.button_ok, null);
              builder.setIcon(android.R.drawable.ic_dialog_alert);

              builder.create();
              builder.show();
            } else {
              if (currentRef != device.reference) {
                setReference(device.reference);
              }
              refreshUi();
            }
          } else if (value == 0) {
            // Value 0: result 1 shows the adjusting progress for 20000 and result 2 the searching
            // progress for 35000. Any other result starts a configuration read.
            if (result == 1) {
              showProgress(getResources().getString(R.string.mensaje_adjusting), 20000);
            } else if (result == 2) {
              showProgress(getResources().getString(R.string.mensaje_searching), 35000);
            } else {
              readConfig();
            }
          } else if (value == 3) {
            // Value 3 acknowledges a write. device.config is made to mirror configCurrent, with
            // flags and extra fields cleared, so later equals checks in adjust, confirmOverride
            // and onBackPressed see the two as matching.
            try {
              if (!device.config.equals(configCurrent)) {
                device.config.copyFrom(configCurrent);
                device.config.clearFlags();
                device.config.clearExtra();
              }
              // pendingAction 4 is set only by the adjust confirmation. The adjust waits until
              // this write acknowledgement, so the device is adjusted against the configuration
              // just sent. It is cleared to -1 once used, or when the write fails.
              if (pendingAction == 4) {
                device.requestAdjust();
                pendingAction = -1;
              } else {
                MainActivity.this.dismissProgress();
              }
            } catch (InvalidClassException | AppException e) {
              MainActivity.this.dismissProgress();
            }
          } else if (value == 17) {
            // Value 17 answers the password request sent from request code 7. Result 1 is success,
            // and the toast then tells whether flag four, the locked state, is now set.
            dismissProgress();
            if (result == 1) {
              if (device.hasFlagFour()) {
                Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
              } else {
                Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_unlocked), Toast.LENGTH_SHORT).show();
              }
            } else {
              Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_error), Toast.LENGTH_SHORT).show();
            }
          } else if (value == -16) {
            // Value -16 shows the raw result byte as a command error code.
            Toast.makeText(getApplicationContext(), "Command ERROR: " + result, Toast.LENGTH_SHORT).show();
          } else if (value == 6) {
            // Value 6 adopts the device's reference and configuration without asking.
            applyReference();
            refreshUi();
            dismissProgress();
          } else if (value == 2 || value == 8 || value == 9) {

            // confirmOverride returns true when it has shown a dialog; applyReference then runs
            // only if the user presses Continue. When it returns false there are no local edits to
            // lose, so the device's data is applied at once.
            if (!MainActivity.this.confirmOverride()) {
              applyReference();
            }
            refreshUi();
            try {
              // When all three version fields are zero the device is polled again; otherwise
              // factory data is read only when deviceName equals the fourteen-zero string.
              // Failures of either request are ignored and the progress still closes.
              boolean isBleWithStatus = device.status1 == 0 && device.status2 == 0 && device.status3 == 0;
              if (isBleWithStatus) {
                device.pollLongTime();
              } else if (device.deviceName.equals("00000000000000")) {
                device.readFactoryData();
              }
            } catch (AppException e) {
            }
            MainActivity.this.dismissProgress();
          }
        }
      }
    };
    /**
     * Handed to every WaitDialog that showProgress creates. Any message it receives closes the
     * progress, drops the waiting action and shows the communication error.
     */
    private Handler errorHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        dismissProgress();
        pendingAction = -1;

        Context context = getApplicationContext();
        CharSequence text = context.getString(R.string.mensaje_comunication_error);
        final int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
      }
    };
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Watches the adapter state. When Bluetooth turns off, the device is disconnected if connected
     * and the connect button goes back to its disconnected look. Any exception in the receiver is
     * swallowed.
     */
    BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        try {
          String action = intent.getAction();
          if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (state == BluetoothAdapter.STATE_OFF) {
              if (device.isConnected())
                device.disconnectService();
              connectText.setText(getString(R.string.connect));
              connectIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_no_connect));
            }
            int bluetoothStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
          }
        } catch (Exception ignored) {
        }
      }
    };
    /**
     * Static and set only in onConnected. onDisconnected removes both listeners' updates from it
     * when it is non-null.
     */
    static LocationManager locationManager;
    private GpsLocationListener gpsListener;
    private NetworkLocationListener networkListener;
    private ASuiteService service = null;
    /**
     * Keeps the bound ASuiteService in service. The field is null before binding and after
     * disconnection, and pushLocation skips queuing while it is null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className,
                                     IBinder service) {
        MainActivity.this.service = ((ASuiteService.LocalBinder) service).getService();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
        MainActivity.this.service = null;
      }
    };
    /**
     * Identifier sent in every location payload. onCreate reads it from the ASuite_uuid
     * preference.
     */
    private String uuid = "";

    /**
     * Sends a location payload only when the device reports data ready, and clears that flag
     * afterwards in every case. Calls with no new device data therefore send nothing.
     */
    private void pushLocation() {
      if (device.isDataReady()) {
        // Both fix checks need both listeners to exist, so before the first connection neither
        // counts. A latitude or longitude of exactly 0 is treated as no fix, which also covers the
        // listeners' initial empty locations.
        boolean hasGpsFix = gpsListener != null && networkListener != null && gpsListener.getLocation().getLatitude() != 0 && gpsListener.getLocation().getLongitude() != 0;
        boolean hasNetFix = gpsListener != null && networkListener != null && networkListener.getLocation().getLatitude() != 0 && networkListener.getLocation().getLongitude() != 0;

        Location location;
        // With no live fix, the last stored position is sent marked with a simulated extra, but
        // only if both stored coordinates are non-zero. Nothing new is stored in this branch.
        if (!hasGpsFix && !hasNetFix) {
          float longitude = prefs.getFloat("ASuite_loc_long", 0);
          float latitude = prefs.getFloat("ASuite_loc_lat", 0);
          float altitude = prefs.getFloat("ASuite_loc_alt", 0);
          float accuracy = prefs.getFloat("ASuite_loc_acc", 0);
          if (longitude != 0 && latitude != 0) {
            location = new Location("");
            location.setLongitude(longitude);
            location.setLatitude(latitude);
            location.setAltitude(altitude);
            Bundle bundle = new Bundle();
            bundle.putBoolean("simulated", true);
            location.setExtras(bundle);
            smartkomApi.updateLocation(location);
          }
        } else {
          // GPS is chosen when it alone has a fix, or when both have one and GPS reports a smaller
          // accuracy radius. Every other case uses the network fix. Example: GPS 8 m against
          // network 30 m picks GPS; equal radii pick network.
          if (hasGpsFix && !hasNetFix) {
            location = gpsListener.getLocation();
            smartkomApi.updateLocation(location);
          } else if (hasGpsFix && hasNetFix && gpsListener.getLocation().getAccuracy() < networkListener.getLocation().getAccuracy()) {
            location = gpsListener.getLocation();
            smartkomApi.updateLocation(location);
          } else {
            location = networkListener.getLocation();
            smartkomApi.updateLocation(location);
          }
          // The chosen fix is stored so the fallback branch can reuse it when no live fix is
          // available.
          prefsEditor.putFloat("ASuite_loc_lat", (float) location.getLatitude());
          prefsEditor.putFloat("ASuite_loc_long", (float) location.getLongitude());
          prefsEditor.putFloat("ASuite_loc_acc", location.getAccuracy());
          prefsEditor.putFloat("ASuite_loc_alt", (float) location.getAltitude());
          prefsEditor.commit();
        }
        // Builds the version text from the status fields: 2, 5, 0 gives "2.5" and 2, 5, 3 gives
        // "2.5.3", because the third part is added only when positive.
        String deviceSoftwareVersion = device.status1 + "." + device.status2;
        if (device.status3 > 0) {
          deviceSoftwareVersion = deviceSoftwareVersion + "." + device.status3;
        }

        try {
          // The builder's text is parsed back into a JSONObject for the service queue. Any failure
          // drops this payload silently.
          String json = smartkomApi.buildJson(uuid, device.reference, device.deviceName, deviceSoftwareVersion, device.config);
          JSONObject jsonObject = new JSONObject(json);
          if (service != null) {
            service.enqueue(jsonObject);
          }
        } catch (Exception ignored) {
        }

      }
      device.setDataReady(false);
    }

    private void showTimeoutWarning() {
      // Warns only for special references, and only when getSignalQuality returns -1.
      if (ConfigReferences.isSpecialReference(currentRef) && device.getSignalQuality() == -1) {
        Context context = getApplicationContext();
        CharSequence text = getResources().getString(R.string.mensaje_ble_timeout) + " 2 h";
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
      }
    }

    /**
     * One WaitDialog is created lazily and reused. Each call replaces the shown message and
     * timeout, and the dialog is given errorHandler.
     */
    private void showProgress(String message, int timeout) {
      if (progressPopup == null) {
        progressPopup = new WaitDialog(this, errorHandler);
      }
      progressPopup.showWithMessage(message, timeout);
    }

    private void dismissProgress() {
      if (progressPopup != null) {
        progressPopup.cancelAndDismiss();
      }
    }

    private void writeConfig() {
      // Holds the activity lock so a write cannot interleave with read, adjust or other device
      // requests. Fragment edits are committed first so the written configuration includes them.
      synchronized (this) {
        commitFragmentEdits();
        String error = "";
        try {
          if (device.isConnected()) {
            if (!device.hasFlagFour()) {
              // With flag eight or sixteen set, nothing is sent and no message is shown.
              if (!device.hasFlagEight() && !device.hasFlagSixteen()) {
                this.showProgress(getString(R.string.mensaje_conf_sending), 10000);
                device.writeConfig(configCurrent);
              }
            } else {
              error = getString(R.string.mensaje_password_locked);
            }
          } else {
            error = getString(R.string.mensaje_not_connected);
          }
          if (!error.isEmpty()) {
            Context context = getApplicationContext();
            CharSequence text = error;
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
          }
        } catch (Exception e) {
          // A failed send clears pendingAction, so an adjust waiting on this write is not started
          // later.
          pendingAction = -1;
          Context context = getApplicationContext();
          CharSequence text = getString(R.string.mensaje_conf_send_error);
          final int duration = Toast.LENGTH_SHORT;
          Toast toast = Toast.makeText(context, text, duration);
          toast.show();
        }
      }
    }

    /**
     * Makes the device the source of truth. It switches to the device's reference if needed,
     * copies device.config into configCurrent, closes any open reference dialog and disables the
     * selector. If copyFrom throws, the remaining steps are skipped.
     */
    private void applyReference() {
      try {
        if (currentRef != device.reference) {
          setReference(device.reference);
        }
        configCurrent.copyFrom(device.config);
        if (referencesDialog != null) {
          referencesDialog.dismiss();
        }
        referencesText.setText(formatReference(currentRef));
        referencesText.setEnabled(false);
        refreshUi();
      } catch (InvalidClassException ignored) {
      }
    }

    /**
     * While connected, the device version comes from the status fields and the reference from the
     * device. Supported references also show a unit version built as extra3.extra2, with .extra1
     * added when positive, together with device.value and the device name. While disconnected only
     * currentRef is shown, and the app version stays "--" if package info cannot be read.
     */
    private void showAbout() {
      String versionApp = "--";
      String versionDevice = "--";
      String fteApp = "";
      String unitVersionApp = "";
      String referencesVersionApp = "";

      if (device.isConnected()) {
        versionDevice = device.status1 + "." + device.status2;
        if (device.status3 > 0) {
          versionDevice = versionDevice + "." + device.status3;
        }
        referencesVersionApp = device.reference + "";
        if (ConfigReferences.isSupportedReference(device.reference)) {
          unitVersionApp = device.extra3 + "." + device.extra2;
          if (device.extra1 > 0) {
            unitVersionApp = unitVersionApp + "." + device.extra1;
          }
          fteApp = device.value + "";
          unitVersionApp = unitVersionApp + " / B " + device.getDeviceName();
        } else {
          // Reference 531920 appends the device name to the device version instead of the unit
          // version.
          if (531920 == device.reference) {
            versionDevice = versionDevice + " / B " + device.getDeviceName();
          }
        }
      } else {
        referencesVersionApp = currentRef + "";
      }
      Context context = getApplicationContext();
      PackageManager manager = context.getPackageManager();
      try {
        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
        versionApp = info.versionName;
      } catch (PackageManager.NameNotFoundException e) {
      }
      String title = getString(R.string.text_about);
      AboutDialogFragment dialogFragment = AboutDialogFragment.newInstance(title, versionApp, referencesVersionApp, versionDevice, device.deviceName, fteApp, unitVersionApp);
      dialogFragment.show(getSupportFragmentManager(), "DialogAbout");
    }

    private void updateMenu() {
    }

    private void setReference(int ref) {
      // Configurations are reset only when the reference crosses between special and non-special,
      // and units are then reloaded with the matching default. A change within the same class
      // keeps the current edits. Example: special to special keeps configCurrent untouched.
      if (ConfigReferences.isSpecialReference(currentRef) && !ConfigReferences.isSpecialReference(ref) || !ConfigReferences.isSpecialReference(currentRef) && ConfigReferences.isSpecialReference(ref)) {
        configCurrent.reset(ref);
        device.config.reset(ref);

        if (ConfigReferences.isSpecialReference(ref)) {
          units = prefs.getInt("ASuite_units", 1);
        } else {
          units = prefs.getInt("ASuite_units", 0);
        }
      }
      currentRef = ref;
      // Makes the adapter rebuild its pages, because getItemPosition reports every page as gone,
      // so the fragments are recreated for the new reference.
      pagerAdapter.notifyDataSetChanged();
      prefsEditor.putInt("last_smartkom_ref", currentRef);
      prefsEditor.commit();
    }

    /**
     * Requires a connection and no password lock. With flag eight or sixteen set it does nothing.
     * When the local configuration already equals the device's, the adjust is requested directly.
     */
    private void adjust() {
      synchronized (this) {
        try {
          if (!device.isConnected()) {
            Context context = getApplicationContext();
            CharSequence text = getString(R.string.mensaje_not_connected);
            final int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            return;
          }
          if (device.hasFlagFour()) {
            Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
            return;
          }
          if (!device.hasFlagEight() && !device.hasFlagSixteen()) {
            // Local edits that differ from the device need confirmation, because the adjust must
            // run against the edited configuration; the handler for value 3 performs it once the
            // write is acknowledged.
            if (!configCurrent.equals(device.config)) {
              try {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getString(R.string.mensaje_adjust_override_title));
                builder.setMessage(getString(R.string.mensaje_adjust_override));
                builder.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    // Continue refuses when the screen's reference differs from the device's, so a
                    // configuration built for one reference is never written to another.
                    if (currentRef != device.reference) {
                      Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error) + ". " + ConfigReferences.getProductName(device.reference) + "  " + getString(R.string.mensaje_connected), Toast.LENGTH_SHORT).show();
                      return;
                    }
                    // Write config first, then adjust
                    pendingAction = 4;
                    writeConfig();
                  }
                });
                builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                  }
                });

                builder.create();
                builder.show();
              } catch (Exception e) {
                Context context = getApplicationContext();
                CharSequence text = getString(R.string.mensaje_conf_send_error);
                final int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
              }
              return;
            }
            device.requestAdjust();
          }
        } catch (Exception e) {
          Context context = getApplicationContext();
          CharSequence text = getString(R.string.mensaje_avant_connected_error);
          final int duration = Toast.LENGTH_SHORT;
          Toast toast = Toast.makeText(context, text, duration);
          toast.show();
        }
      }
    }

    /**
     * Unlike adjust, this always asks, because Continue discards the local configuration. It
     * resets configCurrent to the defaults of the device's reference and then calls device.adjust.
     * The same connection, lock and flag checks apply first.
     */
    private void autoProgram() {
      synchronized (this) {
        try {
          if (!device.isConnected()) {
            Context context = getApplicationContext();
            CharSequence text = getString(R.string.mensaje_not_connected);
            final int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            return;
          }
          if (device.hasFlagFour()) {
            Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
            return;
          }
          if (!device.hasFlagEight() && !device.hasFlagSixteen()) {
            try {
              AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
              builder.setTitle(getString(R.string.action_menu_autoprogramming));
              builder.setMessage(getString(R.string.mensaje_override_question));
              builder.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // The same reference-mismatch guard as in adjust stops auto-programming under a
                  // different reference than the screen shows.
                  if (currentRef != device.reference) {
                    Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error) + ". " + ConfigReferences.getProductName(device.reference) + "  " + getString(R.string.mensaje_connected), Toast.LENGTH_SHORT).show();
                    return;
                  }
                  try {
                    configCurrent.reset(device.reference);
                    device.adjust();
                  } catch (AppException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error), Toast.LENGTH_SHORT).show();
                  }
                }
              });
              builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
              });

              builder.create();
              builder.show();
            } catch (Exception e) {
              Context context = getApplicationContext();
              CharSequence text = getString(R.string.mensaje_conf_send_error);
              final int duration = Toast.LENGTH_SHORT;
              Toast toast = Toast.makeText(context, text, duration);
              toast.show();
            }
          }
        } catch (Exception e) {
          Context context = getApplicationContext();
          CharSequence text = getString(R.string.mensaje_avant_connected_error);
          final int duration = Toast.LENGTH_SHORT;
          Toast toast = Toast.makeText(context, text, duration);
          toast.show();
        }
      }
    }

    // Returns true when the user is asked before the device configuration replaces the current one
    private boolean confirmOverride() {
      this.commitFragmentEdits();
      // A dialog is shown only when configCurrent holds non-default values that differ from the
      // device's. Continue applies the device's data; Cancel keeps the local edits and leaves the
      // screen on its own reference.
      if (!configCurrent.isDefault(currentRef) && !configCurrent.equals(device.config)) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.mensaje_override_title));
        builder.setMessage(getString(R.string.mensaje_override_question));
        builder.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            applyReference();
          }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
          }
        });

        builder.create();
        builder.show();
        return true;
      }
      return false;
    }

    private void onConnectClicked() {
      // Not connected: opens the scan screen with request code 1, and onActivityResult connects to
      // the returned address. Connected: warns, then disconnects, and the UI changes when the type
      // 0 message arrives.
      if (!device.isConnected()) {
        Intent intent = new Intent(this, BleScanActivity.class);
        startActivityForResult(intent, 1);
      } else {
        this.showTimeoutWarning();
        device.disconnectService();
      }
    }

    private String formatReference(int reference) {
      return ConfigReferences.getProductName(reference) + " - REF." + reference;
    }

    private void openImportExport() {
      Intent intent = new Intent(getApplicationContext(), DialogImportExport.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      startActivity(intent);
    }

    /**
     * Switches the connect button to disconnect and starts polling. Location listeners are created
     * only when fine or coarse permission is granted, and each enabled provider is asked for
     * updates every 2000 ms or 1 m.
     */
    private void onConnected() {
      connectText.setText(getString(R.string.disconnect));
      connectIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_connect));
      try {
        device.pollLongTime();
      } catch (AppException e) {
        Toast.makeText(getApplicationContext(), getString(R.string.mensaje_comunication_error), Toast.LENGTH_SHORT).show();
      }
      if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        // New listener objects are created on every connection, so earlier fixes do not carry
        // over.
        networkListener = new NetworkLocationListener(this.getApplicationContext());
        gpsListener = new GpsLocationListener(this.getApplicationContext());

        // Register the listener with the Location Manager to receive location updates
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
          gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
          networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
          if (networkEnabled)
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 1, networkListener);
          if (gpsEnabled)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 1, gpsListener);
        }
      }
    }

    /**
     * Stops location updates, re-enables the reference selector and resets device.config to the
     * defaults of currentRef, so later comparisons against the device configuration use defaults.
     */
    private void onDisconnected() {
      connectText.setText(getString(R.string.connect));
      connectIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_no_connect));
      if (locationManager != null) {
        if (networkListener != null)
          locationManager.removeUpdates(networkListener);
        if (gpsListener != null)
          locationManager.removeUpdates(gpsListener);
      }

      referencesText.setEnabled(true);

      device.config.reset(currentRef);
      refreshUi();
    }

    private void openFile() {
      ChannelDialog2 dialog = ChannelDialog2.newInstance();
      dialog.show(getSupportFragmentManager(), "DialogOpen");
    }

    /**
     * Reads under the activity lock. With flag eight or sixteen set, nothing is requested and no
     * message is shown. refreshUi runs right after the request is sent, before the reply arrives.
     */
    private void readConfig() {
      synchronized (this) {
        String error = "";
        if (device.isConnected()) {
          if (!device.hasFlagEight() && !device.hasFlagSixteen()) {
            try {
              this.showProgress(getString(R.string.mensaje_conf_reading), 10000);
              device.readConfig();
            } catch (AppException e) {
              error = getString(R.string.mensaje_conf_read_error);
            }
            refreshUi();
          }
        } else {
          error = getString(R.string.mensaje_not_connected);
        }
        if (!error.isEmpty()) {
          Context context = getApplicationContext();
          CharSequence text = error;
          int duration = Toast.LENGTH_SHORT;
          Toast toast = Toast.makeText(context, text, duration);
          toast.show();
        }
      }
    }

    /**
     * Unsaved edits (non-default and matching neither the saved nor the loaded snapshot) bring up
     * a prompt first. Save opens the save dialog without opening the selector; Don't save opens
     * the selector. Without edits the selector opens at once.
     */
    private void selectReference() {
      this.commitFragmentEdits();
      if (!configCurrent.isDefault(currentRef) && !configCurrent.equals(configSaved) && !configCurrent.equals(configFile)) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.mensaje_changeRef_title));
        builder.setMessage(getString(R.string.mensaje_changeRef_question));
        builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            commitFragmentEdits();
            SaveConfigDialog saveDialog = SaveConfigDialog.newInstance();
            saveDialog.show(getSupportFragmentManager(), "DialogSave");
          }
        });
        builder.setNegativeButton(R.string.button_no_save, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            referencesDialog = ReferenceDialogFragment.newInstance(currentRef);
            referencesDialog.show(getSupportFragmentManager(), "DialogReferences");
          }
        });

        builder.create();
        builder.show();
      } else {
        referencesDialog = ReferenceDialogFragment.newInstance(currentRef);
        referencesDialog.show(getSupportFragmentManager(), "DialogReferences");
      }
    }

    /**
     * Commits fragment edits before the save dialog opens, so the saved configuration includes
     * them.
     */
    private void saveConfig() {
      this.commitFragmentEdits();
      SaveConfigDialog dialog = SaveConfigDialog.newInstance();
      dialog.show(getSupportFragmentManager(), "DialogSave");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      // requestWindowFeature must be called before content is set. The flags make the window
      // fullscreen and keep the screen on while this screen is shown.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main_smartkom);
      Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        referencesList = extras.getIntegerArrayList("references_list");
      }

      prefs = getSharedPreferences("ASuite", Context.MODE_PRIVATE);
      prefsEditor = prefs.edit();

      uuid = prefs.getString("ASuite_uuid", "00000000-0000-0000-0000-000000000000");
      // A single-entry references list takes priority; otherwise the last used reference is
      // restored, defaulting to 531910.
      if (referencesList != null && referencesList.size() == 1) {
        currentRef = (int) referencesList.get(0);
      } else {
        currentRef = prefs.getInt("last_smartkom_ref", 531910);
      }
      if (ConfigReferences.isSpecialReference(currentRef)) {
        units = prefs.getInt("ASuite_units", 1);
      } else {
        units = prefs.getInt("ASuite_units", 0);
      }

      // All three configurations start at the same reference, so before any save, load or read
      // they compare equal to each other.
      configCurrent = new SmartkomConfig(currentRef);
      configSaved = new SmartkomConfig(currentRef);
      configFile = new SmartkomConfig(currentRef);
      device = new SmartkomDevice(messageHandler, this);

      actionBar = this.getSupportActionBar();

      LayoutInflater inflator = getLayoutInflater();
      View v = inflator.inflate(R.layout.action_bar_menu_smartkom, null);
      v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

      actionBar.setCustomView(v);
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      Toolbar parent = (Toolbar) v.getParent();//first get parent toolbar of current action bar
      parent.setContentInsetsAbsolute(0, 0);

      Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.actionbar_background);
      actionBar.setBackgroundDrawable(drawable);

      displaySize = new Point();
      getWindowManager().getDefaultDisplay().getSize(displaySize);

      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);

      // Physical diagonal in inches from pixels and dpi. Example: 1080 px at 400 dpi is 2.7 in
      // wide and 2340 px at 400 dpi is 5.85 in high, giving sqrt(7.29 + 34.22) = 6.44, under 6.5,
      // so screenMode is 0.
      double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
      double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
      double screenDiagonal = Math.sqrt(x + y);

      if (screenDiagonal < 6.5)
        screenMode = 0;
      else
        screenMode = 1;

      pagerAdapter = new ReferencePagerAdapter(getSupportFragmentManager(), screenMode);          // pager
      viewPager = (ViewPager) findViewById(R.id.pager);
      viewPager.setAdapter(pagerAdapter);
      viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
          // Tells the newly shown page which reference is active. The adapter's current fragment
          // is updated through setPrimaryItem.
          SelectionCallback fragment = (SelectionCallback) pagerAdapter.getCurrentFragment();
          if (fragment != null) {
            fragment.onSelect(currentRef);
          }
        }
      });

      referencesText = v.findViewById(R.id.menu_references);
      referencesText.setText(formatReference(currentRef));

      // With a single reference the selector is disabled and never gets a click listener. With
      // several, the selection dialog is opened right away.
      if (referencesList != null && referencesList.size() == 1) {
        referencesText.setEnabled(false);
      } else {
        referencesText.setEnabled(true);
        referencesText.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            selectReference();
          }
        });

        selectReference();
      }

      LinearLayout iconBack = v.findViewById(R.id.menu_icon_back);
      iconBack.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onBackPressed();
        }
      });

      connectText = v.findViewById(R.id.menu_text_connect);
      connectText.setText(getString(R.string.connect));
      connectText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onConnectClicked();
        }
      });

      connectIcon = v.findViewById(R.id.menu_icon_connect);
      connectIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_no_connect));
      connectIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onConnectClicked();
        }
      });

      // On SDK levels below 29 the notification check from AsuiteActivity runs.
      if (Build.VERSION.SDK_INT < 29) {
        AsuiteActivity.checkNotificationsEnabled(this);
      }

      // Without a Bluetooth adapter the activity finishes here, so the receiver, service binding
      // and request builder below are never set up.
      if ((bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()) == null) {
        Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
        finish();
        return;
      }

      registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

      appContext = getApplicationContext();
      Intent intent = new Intent(MainActivity.this, ASuiteService.class);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

      // The request builder is created last, after binding the service that queues its payloads.
      smartkomApi = new SmartkomRequestBuilder(appContext);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      optionsMenu = menu;
      getMenuInflater().inflate(R.menu.menu_main_smartkom, menu);
      updateMenu();

      return true;
    }

    @Override
    public void onDestroy() {
      // Stops location updates and resets the device configuration before closing the device.
      // Unregister and unbind failures are ignored.
      this.onDisconnected();
      this.device.close();
      try {
        unregisterReceiver(bluetoothStateReceiver);
        if (serviceConnection != null) {
          unbindService(serviceConnection);
        }
      } catch (Exception ignored) {
      }
      super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      switch (item.getItemId()) {
        case R.id.action_menu_about -> {
          showAbout();
          return true;
        }
        case R.id.action_menu_read, R.id.action_read_config -> {
          readConfig();
          return true;
        }
        case R.id.action_menu_write, R.id.action_write_config -> {
          writeConfig();
          return true;
        }
        case R.id.action_menu_settings -> {
          showSettings();
          return true;
        }
        case R.id.action_menu_adjust, R.id.action_adjust -> {
          adjust();
          return true;
        }
        case R.id.action_menu_autoprogramming, R.id.action_autoprogramming -> {
          autoProgram();
          return true;
        }
        case R.id.action_menu_save, R.id.action_save -> {
          saveConfig();
          return true;
        }
        case R.id.action_menu_open, R.id.action_open -> {
          openFile();
          return true;
        }
        case R.id.action_menu_import_export -> {
          openImportExport();
          return true;
        }
        default -> {
          return super.onOptionsItemSelected(item);
        }
      }
    }

    @Override
    public void onPause() {
      // Sends any pending location data whenever the screen loses focus.
      this.pushLocation();
      super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);
      updateMenu();
      return true;
    }

    /**
     * Copies the saved configuration's bytes into the existing configCurrent instead of replacing
     * it, so the object shared with getConfig callers stays the same. The keys match those written
     * in onSaveInstanceState.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      if (savedInstanceState != null && savedInstanceState.containsKey("config_smartkom")) {
        try {
          SmartkomConfig config = savedInstanceState.getParcelable("config_smartkom");
          this.configCurrent.fromBytes(config.toBytes());
          currentRef = savedInstanceState.getInt("variante");
          this.refreshUi();
          if (referencesDialog != null)
            referencesDialog.dismiss();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void onResume() {
      super.onResume();
      // Re-enables the reference selector on every resume; refreshUi sets it again according to
      // the connection state.
      referencesText.setEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (outState != null) {
        try {
          // Stores the configuration and the reference under the keys onRestoreInstanceState reads
          // back.
          outState.putParcelable("config_smartkom", configCurrent);
          outState.putInt("variante", currentRef);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * Returns the live editable configuration, the same object the activity writes and compares,
     * so caller changes show up here.
     */
    public SmartkomConfig getConfig() {
      return configCurrent;
    }

    /**
     * Calls onReset on the pager's current fragment. Nothing happens before the pager has set a
     * primary item.
     */
    public void commitFragmentEdits() {
      SelectionCallback currentFragment = (SelectionCallback) pagerAdapter.getCurrentFragment();
      if (currentFragment != null) {
        currentFragment.onReset();
      }
    }

    public void showSettings() {
      if (ConfigReferences.isSpecialReference(currentRef)) {
        // Passes the current units and the value from getSignalQuality as the initial settings;
        // request code 9 in onActivityResult applies the returned values.
        SettingsDialogFragment.newInstance(units, device.getSignalQuality()).show(getSupportFragmentManager(), "dialogSettings");
      } else {
        SettingsDialogFragment.newInstance(units, device.getSignalQuality()).show(getSupportFragmentManager(), "dialogSettings");
      }
    }

    /**
     * The selector is enabled only while disconnected. invalidateOptionsMenu triggers
     * onPrepareOptionsMenu, and the visible fragment is refreshed for currentRef.
     */
    public void refreshUi() {
      if (device.isConnected()) {
        referencesText.setEnabled(false);
      } else {
        referencesText.setEnabled(true);
      }
      referencesText.setText(formatReference(currentRef));
      this.invalidateOptionsMenu();

      SelectionCallback fragment = (SelectionCallback) pagerAdapter.getCurrentFragment();
      if (fragment != null) {
        fragment.onSelect(currentRef);
      }
    }

    /**
     * Returns the result of sendShort when connected and not locked. The locked and disconnected
     * cases show a toast and return false, and an exception returns false silently. The request
     * code 9 handler relies on this boolean to decide whether to store the new value.
     */
    public boolean writeTimeout(int value) {
      synchronized (this) {
        try {
          String error = "";
          if (device.isConnected()) {
            if (!device.hasFlagFour())
              return device.sendShort(value);
            error = getString(R.string.mensaje_password_locked);
          } else {
            error = getString(R.string.mensaje_not_connected);
          }
          if (!error.isEmpty()) {
            Context context = getApplicationContext();
            CharSequence texto = error;
            int duracion = Toast.LENGTH_SHORT;
            Toast aviso = Toast.makeText(context, texto, duracion);
            aviso.show();
          }
        } catch (Exception e) {
          return false;
        }
        return false;
      }
    }

    /**
     * Sends a single-channel readjust with the given mark and value, under the same connection,
     * lock and flag checks as writeConfig, and with a short progress timeout of 2000.
     */
    public void sendAdjustment(byte mark, byte value) {
      synchronized (this) {
        try {
          String error = "";
          if (device.isConnected()) {
            if (!device.hasFlagFour()) {
              if (!device.hasFlagEight() && !device.hasFlagSixteen()) {
                showProgress(getString(R.string.mensaje_adjusting), 2000);
                device.readjustChannel(mark, value);
              }
            } else {
              error = getString(R.string.mensaje_password_locked);
            }
          } else {
            error = getString(R.string.mensaje_not_connected);
          }
          if (!error.isEmpty()) {
            Context context = getApplicationContext();
            CharSequence texto = error;
            int duracion = Toast.LENGTH_SHORT;
            Toast aviso = Toast.makeText(context, texto, duracion);
            aviso.show();
          }
        } catch (Exception e) {
          Context context = getApplicationContext();
          CharSequence texto = getString(R.string.mensaje_conf_send_error);
          int duracion = Toast.LENGTH_SHORT;
          Toast aviso = Toast.makeText(context, texto, duracion);
          aviso.show();
        }
      }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Request code 4 (file opened) snapshots configCurrent into configFile, so the
      // unsaved-changes prompts treat the loaded configuration as unchanged.
      if (requestCode == 4 && resultCode == RESULT_OK) {
        try {
          configFile.copyFrom(configCurrent);
          refreshUi();
          String filename = data.getStringExtra("filename");
          Context context = getApplicationContext();
          Toast.makeText(context, getString(R.string.mensaje_load_config) + " " + filename, Toast.LENGTH_SHORT).show();
        } catch (InvalidClassException ignored) {
          return;
        }
      }
      // Request code 5 (file saved) snapshots configCurrent into configSaved for the same purpose.
      if (requestCode == 5 && resultCode == RESULT_OK) {
        try {
          configSaved.copyFrom(configCurrent);
          String filename = data.getStringExtra("filename");
          Context context = getApplicationContext();
          Toast.makeText(context, getString(R.string.mensaje_save_config) + " " + filename, Toast.LENGTH_SHORT).show();
        } catch (InvalidClassException ignored) {
          return;
        }
      }
      // Request code 8 returns the chosen reference, defaulting to 531910. setReference runs only
      // when it differs from currentRef.
      if (requestCode == 8 && resultCode == RESULT_OK) {
        int variante = data.getIntExtra("referencia", 531910);
        int lastSmartkomRef = currentRef;
        if (lastSmartkomRef != variante) {
          setReference(variante);
        }
        refreshUi();
      }
      // Request code 7 returns a password. writeLock sends it, and the reply arrives as value 17
      // on messageHandler.
      if (requestCode == 7 && resultCode == RESULT_OK) {
        String password = data.getStringExtra("password");
        try {
          if (this.device.isConnected()) {
            showProgress("", 5000);
            this.device.writeLock(password);
          } else {
            String error = getString(R.string.mensaje_not_connected);
            Context context = getApplicationContext();
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
          }
        } catch (AppException e) {
          Toast.makeText(getApplicationContext(), getString(R.string.mensaje_avant_connected_error), Toast.LENGTH_SHORT).show();
        }
      }
      // Request code 1 is the scan result. A connection to the returned address is started and the
      // progress waits for the type 0 or type 1 messages.
      if (requestCode == 1 && resultCode == RESULT_OK) {
        if (data != null) {
          String address = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
          this.device.connect(address);
          showProgress("", 10000);
        }
      }
      if (requestCode == 9 && resultCode == RESULT_OK) {
        int newUnits = data.getIntExtra("units", units);
        int newTimeout = data.getIntExtra("timeout_min", -1);

        // Units change only to 0 or 1 and are stored so setReference and onCreate pick them up.
        if (newUnits != units && (newUnits == 1 || newUnits == 0)) {
          units = newUnits;
          prefsEditor.putInt("ASuite_units", units);
          prefsEditor.commit();
        }

        // A timeout is sent only when it differs from the current value and is 0 or at least 10.
        // Example: 5 is ignored; 15 is written, and stored with setSignal only if writeTimeout
        // returns true. The default of -1 when the extra is missing is never sent.
        if (newTimeout != device.getSignalQuality() && (newTimeout == 0 || newTimeout >= 10)) {
          if (!writeTimeout(newTimeout)) {
            Context context = getApplicationContext();
            CharSequence text = getString(R.string.mensaje_conf_send_error);
            final int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
          } else {
            device.setSignal(newTimeout);
          }
        }
        refreshUi();
      }

    }

    @Override
    public void onBackPressed() {
      this.commitFragmentEdits();
      // While connected, the prompt appears only when local edits differ from the device's
      // configuration. Exiting warns about the timeout, pushes the location and closes the device
      // before finishing.
      if (device.isConnected()) {
        if (!configCurrent.isDefault(currentRef) && !configCurrent.equals(device.config)) {
          AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
          builder.setTitle(getString(R.string.mensaje_closing_title));
          builder.setMessage(getString(R.string.mensaje_closing_question));
          builder.setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              if (device != null) {
                showTimeoutWarning();
                pushLocation();
                device.close();
                refreshUi();
              }
              finish();
            }
          });
          builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
          });

          builder.create();
          builder.show();
        } else {
          if (device != null) {
            showTimeoutWarning();
            pushLocation();
            device.close();
            refreshUi();
          }
          finish();
        }
      } else {
        // While disconnected, the prompt appears only when the edits match neither the saved
        // snapshot, the loaded snapshot nor the device's configuration. Save opens the save dialog
        // and leaves the screen open; Exit finishes without saving.
        if (!configCurrent.isDefault(currentRef) && !configCurrent.equals(configSaved) && !configCurrent.equals(configFile) && !configCurrent.equals(device.config)) {
          AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
          builder.setTitle(getString(R.string.mensaje_closing_save_title));
          builder.setMessage(getString(R.string.mensaje_closing_save_question));
          builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              commitFragmentEdits();
              SaveConfigDialog saveDialog = SaveConfigDialog.newInstance();
              saveDialog.show(getSupportFragmentManager(), "DialogSave");
            }
          });
          builder.setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              finish();
            }
          });

          builder.create();
          builder.show();
        } else {
          finish();
        }
      }
    }

    /**
     * Builds the two pages for currentRef and remembers which fragment is primary, so the activity
     * can call SelectionCallback methods on the visible page.
     */
    private class ReferencePagerAdapter extends FragmentPagerAdapter {
      private int mode;
      private Fragment currentFragment;

      public ReferencePagerAdapter(FragmentManager fm, int mode) {
        // Behavior 1 is the FragmentPagerAdapter mode in which only the current fragment is
        // resumed.
        super(fm, 1);
        this.mode = mode;
      }

      @Override
      public int getCount() {
        // Two pages: getItem builds the readjust fragment for position 1 and the configuration fragment
        // for every other position.
        return 2;
      }

      @Override
      public int getItemPosition(Object object) {
        // -2 is POSITION_NONE, so every notifyDataSetChanged recreates both pages, which is how a
        // reference change reaches the fragments.
        return -2;
      }

      @Override
      public CharSequence getPageTitle(int position) {
        // Titles are upper-cased with the default locale. Positions other than 0 and 1 get null.
        Locale l = Locale.getDefault();

        if (mode == 0) {
          if (position == 0) {
            return getString(R.string.title_section_conf).toUpperCase(l);
          } else if (position == 1) {
            return getString(R.string.title_section_aj).toUpperCase(l);
          }
        } else {
          if (position == 0) {
            return getString(R.string.title_section_conf).toUpperCase(l);
          } else if (position == 1) {
            return getString(R.string.title_section_aj).toUpperCase(l);
          }
        }
        return null;
      }

      @Override
      public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Records the fragment the pager shows, which getCurrentFragment returns to
        // commitFragmentEdits, refreshUi and the page listener.
        if (currentFragment != object) {
          currentFragment = ((Fragment) object);
        }
        super.setPrimaryItem(container, position, object);
      }

      @Override
      public Fragment getItem(int position) {
        if (position == 1) {
          // Pages are built for the reference current at creation time. setReference calls notifyDataSetChanged on
          // the adapter after changing currentRef.
          return ReadjustFragment.newInstance(currentRef);
        } else {
          return SmartkomConfigFragment.newInstance(currentRef);
        }
      }

      public Fragment getCurrentFragment() {
        return currentFragment;
      }
    }

    /**
     * Keeps one Location object and overwrites it in place with each update, so getLocation always
     * returns the same instance. Until the first update its coordinates are 0, which pushLocation
     * treats as no fix.
     */
    private static class NetworkLocationListener implements LocationListener {
      Context context;
      Location location;

      public NetworkLocationListener(Context context) {
        this.context = context;
        this.location = new Location(LocationManager.NETWORK_PROVIDER);
      }

      public Location getLocation() {
        return location;
      }

      @Override
      public void onLocationChanged(Location newLocation) {
        // Null updates are skipped so the last fix is kept.
        if (newLocation == null)
          return;

        this.location.set(newLocation);
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
      }

      @Override
      public void onProviderEnabled(String provider) {
      }

      @Override
      public void onProviderDisabled(String provider) {
      }
    }

    /**
     * Same in-place update scheme as the network listener, for the GPS provider.
     */
    private static class GpsLocationListener implements LocationListener {
      Context context;
      Location location;

      public GpsLocationListener(Context context) {
        this.context = context;
        this.location = new Location(LocationManager.GPS_PROVIDER);
      }

      public Location getLocation() {
        return location;
      }

      @Override
      public void onLocationChanged(Location newLocation) {
        // Null updates are skipped so the last GPS fix is kept.
        if (newLocation == null)
          return;

        this.location.set(newLocation);
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
      }

      @Override
      public void onProviderDisabled(String provider) {
      }

      @Override
      public void onProviderEnabled(String provider) {
      }
    }


}

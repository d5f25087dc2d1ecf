/*
 * Edits, reads and writes the configuration of a USB-attached device. The edited state is one
 * ConfigData that the pager's fragments display. onResume scans attached USB devices, opens a
 * UsbDeviceController and copies the device's status register into that ConfigData. Menu actions
 * read, write, adjust, autoprogram, lock, load and save; most require a connected, unlocked device
 * with no search running. The controller gets the main-thread handler, whose messages drive the
 * adjust and search progress dialogs and trigger a re-read when a phase ends. Three ConfigData
 * copies (edited, last saved, last loaded) are compared to warn about changes that would be lost.
 * On pause, back or detach, the current fix goes into a local history file and, for some devices,
 * a JSON payload is queued to a bound service.
 */
package com.elralor.asuite.avantx;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.ui.AboutDialogFragment;
import app.config.CommandException;
import widget.ConfigEntry;
import com.elralor.asuite.common.CrashHandler;
import widget.InvalidReferenceException;
import app.config.ProductCatalog;
import app.config.ReferencesDialog;
import app.config.SelectionListener;
import app.config.SettingsDialog;

import com.elralor.asuite.ASuiteService;
import com.elralor.asuite.AsuiteActivity;
import com.elralor.asuite.R;

import java.io.InvalidClassException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds the "ASuite_units" choice, the last used reference, the installation UUID and the last
     * uploaded location. Each write through prefsEditor is followed by commit(), which persists
     * synchronously.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Filled from the "references_list" intent extra. When it holds exactly one entry, that entry
     * fixes the reference and the reference picker is not opened at startup.
     */
    ArrayList referencesList;
    /**
     * The reference currently being edited. It selects page titles, fragments, menu items and
     * ConfigData defaults. onCreate replaces the initial value from referencesList or from prefs.
     */
    int reference = 532131;
    /**
     * Measurement units, 0 or 1: setUnitsDbuV stores 0 and setUnitsDbmV stores 1. When nothing is
     * stored yet, reference 532180 defaults to 1 and all others to 0.
     */
    int units;
    TextView referenceText;
    /**
     * Created once in onCreate and then used by nearly every action; open(), disconnect() and
     * release() change its connected state, not the object itself.
     */
    UsbDeviceController connection;
    UsbDevice usbDevice;
    UsbManager usbManager;
    ReferencePagerAdapter pagerAdapter;
    ActionBar actionBar;
    Menu optionsMenu;
    PendingIntent usbPermissionIntent = null;
    Point displaySize;

    /**
     * 0 for screens whose diagonal is under 6.5 inches, 1 otherwise. It chooses the short or full
     * edition name in the title and the page set in ReferencePagerAdapter.
     */
    public int layoutMode;

    /**
     * Rebuilt by the handler for each adjust or search phase. Message 0 treats a showing dialog as
     * the sign that a phase has just ended.
     */
    ProgressDialog progressDialog;
    ReferencesDialog referencesDialog;
    /**
     * Kept so adjust() can refuse to start while a write is still running.
     */
    WriteConfigTask writeTask = null;
    AdjustTask adjustTask = null;

    ViewPager pager;

    /**
     * The configuration the user is editing and that write and adjust send to the device.
     */
    private ConfigData configData;
    /**
     * Snapshot taken when a save succeeds (request 2). Back and reference changes compare against
     * it to tell whether edits are already saved.
     */
    private ConfigData savedConfig;
    /**
     * Snapshot taken when a configuration is loaded (requests 1 and 12). It serves the same
     * unsaved-changes test as savedConfig.
     */
    private ConfigData originalConfig;
    /**
     * Set by serviceConnection once the bind completes and cleared on disconnect. uploadLocation
     * only enqueues payloads while it is non-null.
     */
    private ASuiteService service = null;
    /**
     * Read from prefs in onCreate and passed into every upload payload.
     */
    private String uuid = "";
    boolean historyPending = false;
    boolean sendPending = false;
    private GpsListener gpsListener;
    private NetworkListener networkListener;
    /**
     * Static and set by startLocationUpdates. onDestroy, the detach receiver and the permission
     * result use it to unregister the two listeners.
     */
    static LocationManager locationManager;
    private DataToServerBuilder serverClient;
    Context appContext;
    /**
     * Limits the location-settings prompt in onResume to one showing. onCreate resets it to false.
     */
    boolean permissionDialogShown = false;

    /**
     * Stores units 1 globally rather than per reference, so the per-reference default applied
     * elsewhere only matters until a choice is first stored. refreshUi then updates the title,
     * menu checks and current page.
     */
    private void setUnitsDbmV() {
        units = 1;

        prefsEditor.putInt("ASuite_units", units);
        prefsEditor.commit();

        refreshUi();
    }

    /**
     * The counterpart of setUnitsDbmV, storing units 0 in the same preference key.
     */
    private void setUnitsDbuV() {
        units = 0;

        prefsEditor.putInt("ASuite_units", units);
        prefsEditor.commit();

        refreshUi();
    }

    /**
     * The current page is notified through pauseFragment before anything is checked. The write is
     * refused with a toast when the selected reference differs from the connected device, or when
     * the unit is locked. It is silently skipped while a search or autosearch runs. The lock on
     * the activity only covers the checks and the task launch; the write itself runs later on
     * WriteConfigTask's background thread.
     */
    private void writeConfig() {
        synchronized (MainActivity.this) {
            pauseFragment();
            try {
                if (connection.isConnected()) {
                    // Writing data laid out for one reference into a device of another is blocked;
                    // the toast names the product actually connected.
                    if (reference != connection.deviceReference) {
                        String errMsg = getString(R.string.mensaje_conf_send_error) + ". " + ProductCatalog.getProductFamily(connection.deviceReference) + " " + ProductCatalog.getEditionName(connection.deviceReference) + "  " + getString(R.string.mensaje_connected);
                        Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!connection.isLocked()) {
                        if (!connection.isSearchActive() && !connection.isAutosearchActive()) {
                            writeTask = new WriteConfigTask();
                            writeTask.execute();
                        }
                    } else {
                        String errMsg = getString(R.string.mensaje_password_locked);
                        Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String errMsg = getString(R.string.mensaje_not_connected);
                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                String errMsg = getString(R.string.mensaje_conf_send_error);
                Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Makes the editor mirror the connected device. When the device reference differs, it is
     * stored as the last reference, units are reloaded with that reference's default, configData
     * is reset to its defaults, and the pager rebuilds its pages. Then the device's status
     * register is copied over configData, discarding local edits. The reference label is disabled
     * so no other reference can be picked while connected.
     */
    private void updateReference() {
        try {
            if (reference != this.connection.deviceReference) {
                reference = this.connection.deviceReference;

                prefsEditor.putInt("last_avantx_ref", reference);
                prefsEditor.commit();

                if (reference == 532180)
                    units = prefs.getInt("ASuite_units", 1);
                else
                    units = prefs.getInt("ASuite_units", 0);

                configData.reset(reference);
                // Fragments are created with a reference baked in, so the pager must drop them
                // when the reference changes.
                pagerAdapter.notifyDataSetChanged();
            }
            // Runs on every call, not just on a reference change, so even with the same reference
            // the editor ends up equal to the device register.
            configData.copyFrom(this.connection.statusRegister);

            if (referencesDialog != null)
                referencesDialog.dismiss();

            referenceText.setText(referenceTitle(reference));
            referenceText.setEnabled(false);

            refreshUi();
        } catch (InvalidClassException ex) {
        }
    }

    /**
     * Asks the user to switch on location services, with the positive button opening the system
     * location settings.
     */
    private void showLocationSettingsDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.dlg_location_enable_title))
                .setMessage(getResources().getString(R.string.dlg_location_enable_message_avantx))
                .setPositiveButton(R.string.dlg_location_enable_button_ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The positive button was given a null listener, so its click handler is replaced once the
        // dialog is shown. That way the click can launch the settings screen before dismissing the
        // dialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Builds the about box. While connected, the software version is statusFlags.statusMode, with
     * statusLevel appended only when above 0. For example flags 2, mode 1, level 0 gives "2.1",
     * and level 3 gives "2.1.3". The second version is built the same way from gain, offset and
     * count. While disconnected, both stay "--" and the selected reference is shown instead of the
     * device's.
     */
    private void showAbout() {

        String ref = "";
        String sw = "--";
        String svn = "--";

        if (this.connection.isConnected()) {
            ref = this.connection.deviceReference + "";
            sw = (int) this.connection.statusFlags + "." + (int) this.connection.statusMode;

            if (this.connection.statusLevel > 0)
                sw += "." + (int) this.connection.statusLevel;

            svn = (int) this.connection.statusGain + "." + (int) this.connection.statusOffset;

            if (this.connection.statusCount > 0)
                svn += "." + (int) this.connection.statusCount;

        } else {
            ref = this.reference + "";
        }

        // The app's own versionName is looked up; if the package cannot be found, "--" is kept.
        PackageManager manager = this.getApplicationContext().getPackageManager();
        String version = "--";

        try {
            PackageInfo info = manager.getPackageInfo(this.getApplicationContext().getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            //We will use "--" as version name
        }

        AboutDialogFragment dlg = AboutDialogFragment.newInstance(getString(R.string.text_about), version, sw, svn, ref);
        dlg.show(getSupportFragmentManager(), "DialogAbout");
    }

    /**
     * Needs either fine or coarse permission, otherwise nothing is registered. GPS and network
     * listeners each get updates every 2000 ms or 1 m, and each is seeded with its provider's last
     * known fix. setLocation ignores null, so a provider with no last fix leaves that listener at
     * latitude and longitude 0. Fresh listeners are created on every call, so callers must first
     * remove the previous ones from locationManager, as onRequestPermissionsResult does.
     */
    private void startLocationUpdates() {
        try {
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                networkListener = new NetworkListener(getApplicationContext());
                gpsListener = new GpsListener(getApplicationContext());


                locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

                if (locationManager != null) {
                    String locationProvider = LocationManager.GPS_PROVIDER;
                    locationManager.requestLocationUpdates(locationProvider, 2000, 1, gpsListener);
                    Location lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
                    gpsListener.setLocation(lastKnownLocation);

                    locationProvider = LocationManager.NETWORK_PROVIDER;
                    locationManager.requestLocationUpdates(locationProvider, 2000, 1, networkListener);
                    lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
                    networkListener.setLocation(lastKnownLocation);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs from onCreateOptionsMenu and onPrepareOptionsMenu. Every refreshUi invalidates the
     * menu, so visibility follows the latest reference, units and connection state.
     */
    private void updateMenuItems() {
        try {
            MenuItem menuMenu = optionsMenu.findItem(R.id.action_menu_units);
            MenuItem menu_dBuV = optionsMenu.findItem(R.id.action_menu_units_dBuV);
            MenuItem menu_dBmV = optionsMenu.findItem(R.id.action_menu_units_dBmV);
            MenuItem menuExpert = optionsMenu.findItem(R.id.action_menu_advanced_settings);
            MenuItem menuHistory = optionsMenu.findItem(R.id.action_menu_history);
            MenuItem action_autoprogramming = optionsMenu.findItem(R.id.action_autoprogramming);
            MenuItem menuAutoprogramming = optionsMenu.findItem(R.id.action_menu_autoprogramming);

            // The units submenu exists only for references 532180 and 532181; the checked entry
            // follows units, and a value other than 0 or 1 checks neither.
            if (reference == 532180 || reference == 532181) {
                menuMenu.setVisible(true);

                if (units == 0)
                    menu_dBuV.setChecked(true);
                else if (units == 1)
                    menu_dBmV.setChecked(true);
            } else {
                menuMenu.setVisible(false);
            }

            // Autoprogramming, both toolbar and overflow entries, is offered only for a connected
            // device whose firmware passes isFullVersionAtLeast.
            if (this.connection.isConnected() && ProductCatalog.isFullVersionAtLeast(reference, this.connection.statusFlags, this.connection.statusMode, this.connection.statusLevel)) {
                menuAutoprogramming.setVisible(true);
                action_autoprogramming.setVisible(true);
            } else {
                menuAutoprogramming.setVisible(false);
                action_autoprogramming.setVisible(false);
            }

            if (reference == 532182) {
                menuExpert.setVisible(true);
            } else {
                menuExpert.setVisible(false);
            }

            if (ProductCatalog.isKnownReference(reference))
                menuHistory.setVisible(true);
            else
                menuHistory.setVisible(false);

        } catch (Exception ex) {
        }
    }

    /**
     * Gated like writeConfig, and it also returns silently while WriteConfigTask is running. When
     * configData already equals the device register there is nothing to send, so adjustUnit is
     * called directly on the UI thread. Otherwise the user must confirm that the edits will
     * overwrite the unit. After that, AdjustTask writes configuration and settings and then
     * adjusts.
     */
    private void adjust() {
        synchronized (MainActivity.this) {
            try {
                if (connection.isConnected()) {
                    if (!connection.isLocked()) {
                        if (!connection.isSearchActive() && !connection.isAutosearchActive()) {
                            if (writeTask != null) {
                                if (writeTask.getStatus() == AsyncTask.Status.RUNNING)
                                    return;
                            }

                            if (configData.equals(connection.statusRegister)) {
                                connection.adjustUnit();
                                return;
                            }

                            try {
                                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                                alert.setTitle(getString(R.string.mensaje_adjust_override_title));
                                alert.setMessage(getString(R.string.mensaje_adjust_override));
                                alert.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Checked again inside the click handler, because a
                                        // different device may have been attached while the dialog
                                        // was open.
                                        if (reference != connection.deviceReference) {
                                            String errMsg = getString(R.string.mensaje_conf_send_error) + ". " + ProductCatalog.getProductFamily(connection.deviceReference) + " " + ProductCatalog.getEditionName(connection.deviceReference) + "  " + getString(R.string.mensaje_connected);
                                            Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        adjustTask = new AdjustTask();
                                        adjustTask.execute();
                                    }
                                });

                                alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Canceled.
                                    }
                                });

                                alert.create();
                                alert.show();
                            } catch (Exception ex) {
                                String errMsg = getString(R.string.mensaje_conf_send_error);
                                Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        String errMsg = getString(R.string.mensaje_password_locked);
                        Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String errMsg = getString(R.string.mensaje_not_connected);
                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                }
            } catch (CommandException ex) {
                String errMsg = getString(R.string.mensaje_avant_connected_error);
                Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only reference 532182 has advanced settings. The dialog receives the units and the
     * configuration's variant byte. The request-10 branch of onActivityResult handles results
     * carrying "units" and "ch_type".
     */
    private void showAdvancedSettings() {
        if (reference == 532182) {
            byte chType = (byte) (configData.getVariant());
            SettingsDialog dlg = SettingsDialog.newInstance(units, chType);
            dlg.show(getSupportFragmentManager(), "DialogSettings");
        }
    }

    /**
     * Gated like writeConfig, and it also requires firmware that passes isFullVersionAtLeast,
     * otherwise a "not supported" toast appears. After confirmation, configData is reset to the
     * device reference's defaults before startSearch. The handler's message 2 shows search
     * progress from connection.searchValue and searchCount.
     */
    private void showAutoprogramming() {
        synchronized (MainActivity.this) {
            try {
                if (this.connection.isConnected()) {
                    if (!this.connection.isLocked()) {
                        if (!this.connection.isSearchActive() && !this.connection.isAutosearchActive()) {
                            if (ProductCatalog.isFullVersionAtLeast(connection.deviceReference, this.connection.statusFlags, this.connection.statusMode, this.connection.statusLevel)) {
                                try {
                                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                                alert.setTitle(getString(R.string.action_menu_autoprogramming));
                                alert.setMessage(getString(R.string.mensaje_override_question));
                                alert.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (reference != connection.deviceReference) {
                                            String errMsg = getString(R.string.mensaje_conf_send_error) + ". " + ProductCatalog.getProductFamily(connection.deviceReference) + " " + ProductCatalog.getEditionName(connection.deviceReference) + "  " + getString(R.string.mensaje_connected);
                                            Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        try {
                                            // Local edits are discarded before the search so they
                                            // cannot be mistaken for the search result.
                                            configData.reset(connection.deviceReference);
                                            connection.startSearch();
                                        } catch (CommandException ex) {
                                            String errMsg = getString(R.string.mensaje_avant_connected_error);
                                            Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                                alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Canceled.
                                    }
                                });

                                alert.create();
                                alert.show();
                                } catch (Exception ex) {
                                    String errMsg = getString(R.string.mensaje_conf_send_error);
                                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.not_supported), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        String errMsg = getString(R.string.mensaje_password_locked);
                        Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String errMsg = getString(R.string.mensaje_not_connected);
                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                String errMsg = getString(R.string.mensaje_avant_connected_error);
                Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true when a dialog was shown. In that case the Continue button calls
     * updateReference, so the caller must not call it as well. Returns false when configData is
     * still the default for the reference or already matches the device register, meaning the
     * caller can adopt the device state without asking. Cancel keeps the local edits and leaves
     * the reference as it was.
     */
    private boolean confirmOverride() {
        pauseFragment();

        if (!configData.isDefault(reference) && !configData.equals(connection.statusRegister)) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(getString(R.string.mensaje_override_title));
            alert.setMessage(getString(R.string.mensaje_override_question));
            alert.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    updateReference();
                }
            });

            alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.create();
            alert.show();
            return true;
        }
        return false;
    }

    private void showHistory() {
        HistoryDialog historyDialog = HistoryDialog.newInstance();
        historyDialog.show(this.getSupportFragmentManager(), "DialogHistory");
    }

    /**
     * Opens the import/export screen. "viewHistory" is true only for references ProductCatalog
     * knows. CLEAR_TOP returns to an existing instance of that screen, and EXCLUDE_FROM_RECENTS
     * keeps it out of the recents list.
     */
    private void importExport() {
        Intent intent = new Intent(getApplicationContext(), DialogImportExport.class);

        Bundle b = new Bundle();
        if (ProductCatalog.isKnownReference(this.reference))
            b.putBoolean("viewHistory", true);
        else
            b.putBoolean("viewHistory", false);
        intent.putExtras(b);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    /**
     * Shows the password dialog only while connected. The entered password comes back through
     * request 4 in onActivityResult.
     */
    private void showLock() {
        if (this.connection.isConnected()) {
            PasswordDialog pdlg = PasswordDialog.newInstance();
            pdlg.show(this.getSupportFragmentManager(), "DialogLock");
        } else {
            String errMsg = getString(R.string.mensaje_not_connected);
            Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loading a file is silently refused while connected to an isSatProVariant device whose
     * autosearchMode is 1.
     */
    private void openConfig() {
        if (this.connection.isConnected() && ProductCatalog.isSatProVariant(reference) && this.connection.autosearchMode == 1) {
            return;
        }
        LoadConfigDialog dlg = LoadConfigDialog.newInstance();
        dlg.show(this.getSupportFragmentManager(), "DialogOpen");
    }

    /**
     * Reads configuration from the device. Settings are read only if the firmware passes
     * isAdvancedVersionAtLeast. The serial is read only for compatible firmware whose serialNumber
     * is still the zero string. The autosearch state is read for isSatProVariant devices. All
     * reads happen before the state is adopted, so updateReference copies a fresh register. During
     * a search or autosearch nothing is read.
     */
    private void readConfig() {
        synchronized (MainActivity.this) {
            String errMsg = "";
            if (this.connection.isConnected()) {
                if (!this.connection.isSearchActive() && !this.connection.isAutosearchActive()) {
                    try {
                        this.connection.readConfig();
                        errMsg = getString(R.string.mensaje_conf_read);

                        if (ProductCatalog.isAdvancedVersionAtLeast(reference, this.connection.statusFlags, this.connection.statusMode, this.connection.statusLevel))
                            this.connection.readSettings();

                        if (ProductCatalog.isCompatibleVersion(this.connection.deviceReference, this.connection.statusFlags, this.connection.statusMode, this.connection.statusLevel)) {
                            if (this.connection.serialNumber.equals("00000000000000")) {
                                this.connection.readSerial();
                            }
                        }

                        if (ProductCatalog.isSatProVariant(this.connection.deviceReference))
                            this.connection.readAutosearch();

                        // A SatPro variant in autosearch mode 1 is adopted without asking; other
                        // devices go through confirmOverride, which may leave the decision to a
                        // dialog.
                        if (this.connection.isConnected() && ProductCatalog.isSatProVariant(reference) && this.connection.autosearchMode == 1) {
                            updateReference();
                        } else {
                            if (!confirmOverride())
                                updateReference();
                        }
                    } catch (CommandException e) {
                        errMsg = getString(R.string.mensaje_conf_read_error);
                    }

                    refreshUi();
                }
            } else {
                errMsg = getString(R.string.mensaje_not_connected);
            }

            // The read-success toast appears even when confirmOverride then lets the user cancel
            // adopting the device state.
            Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Before opening the reference picker, unsaved edits are checked: not the default, and
     * different from both the saved and the loaded snapshot. If there are such edits, the user can
     * save, which opens only the save dialog, or discard, which opens the picker. Unlike
     * onBackPressed, equality with the device register does not count as saved here.
     */
    private void showReferences() {
        pauseFragment();

        if (!configData.isDefault(reference) && !configData.equals(savedConfig) && !configData.equals(originalConfig)) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(getString(R.string.mensaje_changeRef_title));
            alert.setMessage(getString(R.string.mensaje_changeRef_question));
            alert.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    pauseFragment();

                    SaveConfigDialog scd = SaveConfigDialog.newInstance();
                    scd.show(getSupportFragmentManager(), "DialogSave");
                }
            });

            alert.setNegativeButton(R.string.button_no_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    referencesDialog = ReferencesDialog.newInstance();
                    referencesDialog.show(getSupportFragmentManager(), "DialogReferences");
                }
            });

            alert.create();
            alert.show();
        } else {
            referencesDialog = ReferencesDialog.newInstance();
            referencesDialog.show(this.getSupportFragmentManager(), "DialogReferences");
        }
    }

    /**
     * With layoutMode 0 the short edition name is used to fit narrow screens. Either way the
     * result reads family, two spaces, edition, then " - REF." and the number, for example "... -
     * REF.532131".
     */
    private String referenceTitle(int reference) {
        if (layoutMode == 0)
            return ProductCatalog.getProductFamily(reference) + "  " + ProductCatalog.getShortEditionName(reference) + " - REF." + reference;
        else
            return ProductCatalog.getProductFamily(reference) + "  " + ProductCatalog.getEditionName(reference) + " - REF." + reference;
    }

    /**
     * Runs only when the controller reports a reset request (handler message 0 sets it after a
     * progress phase) and the device reference is known. The chosen fix, reverse-geocoded address,
     * serial, reference and device register are recorded in "avantx_history.xml". A record is
     * updated instead of added when findMatchingEntry finds the same unit recently.
     */
    private void saveLocationHistory() {
        if (connection.isResetRequested() && ProductCatalog.isKnownReference(connection.deviceReference)) {
            Boolean validGps = false;
            Boolean validNetwork = false;

            Location location;

            RecordStore store = new Measurement();
            String filePath = store.getFilePath(this, "avantx_history.xml");
            store.listRecords(this, filePath);

            // A listener counts as valid only when both latitude and longitude are non-zero, since
            // a listener never fed a fix stays at 0,0.
            if (gpsListener != null && networkListener != null) {
                if (gpsListener.getLocation().getLatitude() != 0 && gpsListener.getLocation().getLongitude() != 0)
                    validGps = true;
                else
                    validGps = false;

                if (networkListener.getLocation().getLatitude() != 0 && networkListener.getLocation().getLongitude() != 0)
                    validNetwork = true;
                else
                    validNetwork = false;
            } else {
                validGps = false;
                validNetwork = false;
            }

            // Fix selection: with neither valid, an empty fix at 0,0 is used. With GPS only, GPS
            // is used. With both, GPS wins only if its accuracy radius is strictly smaller, e.g. 5
            // m against 20 m; on a tie, or with the network fix alone, the network fix is used.
            if (!validGps && !validNetwork) {
                location = new Location("gps");
            } else if (validGps && !validNetwork) {
                location = gpsListener.getLocation();
            } else if (validGps && validNetwork && (gpsListener.getLocation().getAccuracy() < networkListener.getLocation().getAccuracy())) {
                location = gpsListener.getLocation();
            } else {
                location = networkListener.getLocation();
            }

            String product = String.valueOf(reference);
            String position = location.getLatitude() + "," + location.getLongitude();
            String serial = connection.serialNumber;
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            String date = sdf.format(c.getTime());
            String geoLocation = getString(R.string.text_no_location);

            // Only longitude is tested, so the empty 0,0 fix skips geocoding and keeps the "no
            // location" text.
            if (location.getLongitude() == 0) {
                geoLocation = getString(R.string.text_no_location);
            } else {
                // Geocoding runs on its own thread but is waited for on the calling thread for at
                // most 3 seconds. On a timeout or failure the task is cancelled and the "no
                // location" text stays.
                ExecutorService ex = Executors.newSingleThreadExecutor();
                Future future = ex.submit(new ReverseGeocodeTask(location.getLatitude(), location.getLongitude()));
                try {
                    geoLocation = (String) future.get(3, TimeUnit.SECONDS);
                } catch (TimeoutException | ExecutionException | InterruptedException ex1) {
                    future.cancel(true);
                }
                ex.shutdownNow();
            }

            int id = findMatchingEntry(store, serial, date, location);

            if (id != -1) {
                store.update(id, serial, product, position, date, geoLocation, connection.statusRegister);
            } else {
                // The list is capped just above 1000 records. With 1001 records, one is removed
                // and the new one saved, so the size stays at 1001.
                if (store.records.size() > 1000) {
                    //Delete the oldest entry and save the new one
                    store.sortByDate(false);
                    store.records.remove(0);
                }

                store.save(serial, product, position, date, geoLocation, connection.statusRegister);
            }

            // The file is always written in the sortByDate(true) order, which findMatchingEntry
            // also relies on.
            store.sortByDate(true);
            store.writeFile(this, filePath);
        }
    }

    private void saveConfig() {
        pauseFragment();

        SaveConfigDialog scd = SaveConfigDialog.newInstance();
        scd.show(this.getSupportFragmentManager(), "DialogSave");
    }

    /**
     * Runs only on a reset request for devices passing isAmericasEdition. First it updates
     * serverClient with the best fix, chosen as in saveLocationHistory, and stores that fix in
     * prefs. Then, if the firmware version is known, it builds a JSON payload with the device
     * state and queues it on the bound service.
     */
    private void uploadLocation() {

        if (connection.isResetRequested() && ProductCatalog.isAmericasEdition(connection.deviceReference, connection.statusFlags, connection.statusMode, connection.statusLevel)) {
            Location location;
            int gpsValid;
            int networkValid;

            if (gpsListener != null && networkListener != null) {
                if (gpsListener.getLocation().getLatitude() != 0 && gpsListener.getLocation().getLongitude() != 0)
                    gpsValid = 1;
                else
                    gpsValid = 0;

                if (networkListener.getLocation().getLatitude() != 0 && networkListener.getLocation().getLongitude() != 0)
                    networkValid = 1;
                else
                    networkValid = 0;
            } else {
                gpsValid = 0;
                networkValid = 0;
            }

            // With no live fix, the last stored location is reused, but only if both stored
            // latitude and longitude are non-zero. The copy carries a "simulated" extra set to
            // true so it can be told apart from a live reading.
            if (gpsValid == 0 && networkValid == 0) {
                float longitude = prefs.getFloat("ASuite_loc_long", (float) 0);
                float latitude = prefs.getFloat("ASuite_loc_lat", (float) 0);
                float altitude = prefs.getFloat("ASuite_loc_alt", (float) 0);
                float accuracy = prefs.getFloat("ASuite_loc_acc", (float) 0);

                if ((longitude != 0) && (latitude != 0)) {
                    location = new Location("");
                    location.setLongitude(longitude);
                    location.setLatitude(latitude);
                    location.setAltitude(altitude);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("simulated", true);
                    location.setExtras(bundle);

                    serverClient.updateLocation(location);
                }

            } else {
                if (gpsValid != 0 && networkValid == 0) {
                    location = gpsListener.getLocation();
                    serverClient.updateLocation(location);
                } else if (gpsValid != 0 && networkValid != 0 && (gpsListener.getLocation().getAccuracy() < networkListener.getLocation().getAccuracy())) {
                    location = gpsListener.getLocation();
                    serverClient.updateLocation(location);
                } else {
                    location = networkListener.getLocation();
                    serverClient.updateLocation(location);
                }

                // Only a live fix is stored, so the fallback above always holds the most recent
                // real reading.
                prefsEditor.putFloat("ASuite_loc_lat", (float) location.getLatitude());
                prefsEditor.putFloat("ASuite_loc_long", (float) location.getLongitude());
                prefsEditor.putFloat("ASuite_loc_acc", (float) location.getAccuracy());
                prefsEditor.putFloat("ASuite_loc_alt", (float) location.getAltitude());
                prefsEditor.commit();
            }

            // A statusFlags of 0 means no firmware version was read, and no payload is sent. The
            // version string follows showAbout, e.g. 2, 1, 0 becomes "2.1".
            if (this.connection.statusFlags != 0) {
                String version = (int) this.connection.statusFlags + "." + (int) this.connection.statusMode;

                if (this.connection.statusLevel > 0)
                    version += "." + (int) this.connection.statusLevel;

                try {
                    // The payload text is parsed back into a JSONObject for the service queue.
                    // Build or parse errors, or a missing service, drop this upload silently.
                    String str = serverClient.buildPayload(uuid, connection.deviceReference, connection.serialNumber, version, connection.statusRegister, connection.messageQueue, connection.settings);
                    JSONObject jObj = new JSONObject(str);
                    if (service != null)
                        service.enqueue(jObj);
                } catch (Exception ex) {
                }
            }
        }
    }

    private void showTemperature() {
        if (this.connection.isConnected()) {
            TemperatureDialog tempDialog = TemperatureDialog.newInstance();
            tempDialog.show(this.getSupportFragmentManager(), "DialogTemp");
        } else {
            String errMsg = getString(R.string.mensaje_not_connected);
            Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rewrites the title and invalidates the options menu, which re-runs updateMenuItems through
     * onPrepareOptionsMenu. It then tells the current page the reference. Every page fragment must
     * implement SelectionListener for the cast, and before the pager sets a primary item there is
     * no fragment to notify.
     */
    public void refreshUi() {
        referenceText.setText(referenceTitle(reference));
        invalidateOptionsMenu();

        SelectionListener listener = (SelectionListener) pagerAdapter.getCurrentFragment();

        if (listener != null)
            listener.onReferenceSelected(reference);
    }

    /**
     * Returns true only when both fine and coarse are granted; otherwise it asks for fine location
     * with request code 1, which onRequestPermissionsResult handles.
     */
    public boolean checkLocationPermission() {
        int fineLocationState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fineLocationState != PackageManager.PERMISSION_GRANTED || coarseLocationState != PackageManager.PERMISSION_GRANTED) {
            // If we do not have permission, then request permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
            return false;
        }
        return true;
    }

    public ConfigData getConfig() {
        return this.configData;
    }

    /**
     * Returns the index of a history record that describes the same installation, or -1. Records
     * are visited in sortByDate(true) order, and the search stops at the first record 2 hours or
     * more older than newDate, so records past it are never checked. A real serial, not empty and
     * not the zero string, matches by record name. Without one, both the record and the new fix
     * must lack a serial, have non-zero latitudes and lie under 200 m apart.
     */
    public int findMatchingEntry(RecordStore store, String serial, String newDate, Location location) {
        //Calculate the difference in time between one record and another.
        try {
            DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            Date newTime = sdf.parse(newDate);
            store.sortByDate(true);

            for (int i = 0; i < store.records.size(); i++) {
                ConfigEntry entry = (ConfigEntry) store.records.get(i);

                // Seconds between the new record and this entry
                Date entryTime = sdf.parse(entry.date);
                // Seconds between the new date and the record's date. For example, new 10:00:00
                // and record 08:30:00 gives 5400, which is still examined, while 07:59:00 gives
                // 7260 and ends the search. A record dated after newDate gives a negative
                // difference and is examined.
                long difference = (newTime.getTime() - entryTime.getTime()) / 1000;

                // The record's zone holds "latitude,longitude", the format saveLocationHistory
                // writes.
                String[] latlong = entry.zone.split(",");
                double latitude = Double.parseDouble(latlong[0]);
                double longitude = Double.parseDouble(latlong[1]);

                Location entryLocation = new Location("gps");
                entryLocation.setLatitude(latitude);
                entryLocation.setLongitude(longitude);

                //Distancia entre los dos puntos
                float distance = location.distanceTo(entryLocation);

                if (difference >= (2 * 60 * 60)) //Two hours
                    return -1;

                if (!serial.equals("") && !serial.equals("00000000000000")) {
                    if (entry.name.equals(serial))
                        return i;
                } else if ((entry.name.equals("") || entry.name.equals("00000000000000")) && (entryLocation.getLatitude() != 0) && (location.getLatitude() != 0)) {
                    if (distance < 200) // Two hundred meters
                        return i;
                }
            }
        } catch (Exception ex) {
        }
        return -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 (load file): configData has already been filled, so it is snapshotted as the
        // loaded state and the file name is shown.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                try {
                    originalConfig.copyFrom(configData);
                    refreshUi();

                    String filename = data.getStringExtra("filename");
                    Toast.makeText(getApplicationContext(), getString(R.string.mensaje_load_config) + " " + filename, Toast.LENGTH_SHORT).show();
                } catch (InvalidClassException ex) {
                }
            }
        }

        // Request 2 (save): snapshotting savedConfig makes the back and reference-change checks
        // treat the current edits as saved.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                try {
                    savedConfig.copyFrom(configData);
                    String filename = data.getStringExtra("filename");
                    Toast.makeText(getApplicationContext(), getString(R.string.mensaje_save_config) + " " + filename, Toast.LENGTH_SHORT).show();
                } catch (InvalidClassException ex) {
                }
            }
        }

        // Request 4 (password): lockUnit returning 1 means the password was accepted; any other
        // value reports an error.
        if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                String password = data.getStringExtra("password");

                try {
                    String errMsg;

                    if (this.connection.isConnected()) {
                        int result = this.connection.lockUnit(password);

                        if (result == 1) {
                            errMsg = getString(R.string.mensaje_password_ok);
                        } else {
                            errMsg = getString(R.string.mensaje_password_error);
                        }

                        refreshUi();
                    } else {
                        errMsg = getString(R.string.mensaje_not_connected);
                    }

                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                } catch (CommandException ex) {
                    String errMsg = getString(R.string.mensaje_avant_connected_error);
                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Request 7 (reference picked): if the extra is missing, 532131 is used. A changed
        // reference is persisted, its units default reloaded, configData reset and the pages
        // rebuilt, as updateReference does, but without copying a device register.
        if (requestCode == 7) {
            if (resultCode == RESULT_OK) {
                int newRef = data.getIntExtra("referencia", 532131);

                if (reference != newRef) {
                    reference = newRef;

                    prefsEditor.putInt("last_avantx_ref", reference);
                    prefsEditor.commit();

                    if (reference == 532180)
                        units = prefs.getInt("ASuite_units", 1);
                    else
                        units = prefs.getInt("ASuite_units", 0);

                    configData.reset(reference);
                    pagerAdapter.notifyDataSetChanged();
                }

                refreshUi();
            }
        }

        // Request 10 (advanced settings): units are accepted only as 0 or 1. For reference 532182
        // the variant is always set; a missing "ch_type" gives -1, and -1 & 0xFF is 255, which
        // becomes byte -1.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                int newUnits = data.getIntExtra("units", units);
                int newChType = data.getIntExtra("ch_type", -1);

                if (newUnits != units) {
                    if (newUnits == 1 || newUnits == 0) {
                        units = newUnits;

                        prefsEditor.putInt("ASuite_units", units);
                        prefsEditor.commit();
                    }
                }

                if (reference == 532182) {
                    configData.setVariant((byte) (newChType & 0xFF));
                }

                refreshUi();
            }
        }

        // Request 12 (import): "ref" arrives as a string and is parsed. Unlike request 7, the last
        // reference preference and units are left as they were. The imported data is copied into
        // configData and snapshotted as the loaded state.
        if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                try {
                    int newRef = Integer.parseInt(data.getStringExtra("ref"));
                    ConfigData newData = data.getParcelableExtra("config");

                    if (reference != newRef) {
                        reference = newRef;
                        pagerAdapter.notifyDataSetChanged();
                    }

                    configData.copyFrom(newData);

                    originalConfig.copyFrom(configData);
                    refreshUi();

                    String filename = data.getStringExtra("description");
                    Toast.makeText(getApplicationContext(), getString(R.string.mensaje_load_config) + " " + filename, Toast.LENGTH_SHORT).show();
                } catch (InvalidClassException ex) {
                }
            }
        }
    }

    /**
     * With a device connected, it leaves at once when there is nothing unwritten (default config
     * or equal to the register); otherwise exit must be confirmed. Leaving uploads the location,
     * records history, clears the reset flag and disconnects. Without a device, it leaves when
     * edits are default, saved, loaded or equal to the last register, and otherwise offers save or
     * exit. Choosing save only opens the save dialog and stays.
     */
    @Override
    public void onBackPressed() {
        Log.i("ASUITE-MAIN", "MainActivity-> onBackPressed()");

        pauseFragment();

        if (this.connection.isConnected()) {
            if (configData.isDefault(reference) || configData.equals(this.connection.statusRegister)) {
                if (connection != null) {
                    uploadLocation();
                    saveLocationHistory();

                    connection.setResetRequested(false);
                    connection.disconnect();

                    refreshUi();
                }

                finish();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle(getString(R.string.mensaje_closing_title));
                alert.setMessage(getString(R.string.mensaje_closing_question));
                alert.setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (connection != null) {
                            uploadLocation();
                            saveLocationHistory();

                            connection.setResetRequested(false);
                            connection.disconnect();

                            refreshUi();
                        }

                        finish();
                    }
                });

                alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                alert.create();
                alert.show();
            }
        } else {
            if (configData.isDefault(reference) || configData.equals(savedConfig) || configData.equals(originalConfig) || configData.equals(connection.statusRegister)) {
                finish();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle(getString(R.string.mensaje_closing_save_title));
                alert.setMessage(getString(R.string.mensaje_closing_save_question));
                alert.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        pauseFragment();

                        SaveConfigDialog scd = SaveConfigDialog.newInstance();
                        scd.show(getSupportFragmentManager(), "DialogSave");
                    }
                });

                alert.setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });

                alert.create();
                alert.show();
            }
        }
    }

    /**
     * Window flags and the no-title feature are set before super.onCreate and setContentView,
     * since window features must be requested before content is added. The reference is chosen
     * from the single intent entry or from prefs, and units and the three ConfigData copies are
     * created for it. The controller is built with the handler field, which is initialized at its
     * declaration and therefore already exists here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        // Set the content view..
        setContentView(R.layout.activity_main_avantx);

        // Set up exception handler
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // A crash handler is installed as the default for all threads before any further setup.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            referencesList = extras.getIntegerArrayList("references_list");
        }

        prefs = getSharedPreferences("ASuite", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        //Check if UUID was already generated
        uuid = prefs.getString("ASuite_uuid", "00000000-0000-0000-0000-000000000000");

        if (referencesList != null && referencesList.size() == 1)
            reference = (Integer) referencesList.get(0);
        else
            reference = prefs.getInt("last_avantx_ref", 532131);

        if (reference == 532180)
            units = prefs.getInt("ASuite_units", 1);
        else
            units = prefs.getInt("ASuite_units", 0);

        this.configData = new ConfigData(reference);
        this.savedConfig = new ConfigData(reference);
        this.originalConfig = new ConfigData(reference);
        this.connection = new UsbDeviceController(handler);

        actionBar = getSupportActionBar();

        View v = getLayoutInflater().inflate(R.layout.action_bar_menu, null);

        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        actionBar.setCustomView(v);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // The custom view's parent is the support Toolbar; zeroing its content insets lets the
        // custom bar span the full width.
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        // Set action bar background.
        Drawable back = ContextCompat.getDrawable(getApplicationContext(), R.drawable.actionbar_background);
        actionBar.setBackgroundDrawable(back);

        // Screen size in pixels and diagonal in inches, used to pick the layout mode
        displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Diagonal in inches from pixel counts and dpi. For example 1080 x 1920 pixels at 420 dpi
        // gives 2.571 and 4.571 inches, sqrt(6.61 + 20.90) ≈ 5.25, so layoutMode 0.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

        if (screenInches < 6.5)
            layoutMode = 0;
        else
            layoutMode = 1;

        pagerAdapter = new ReferencePagerAdapter(this.getSupportFragmentManager(), layoutMode);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // When the user swipes, the newly selected page is told the reference so it can redraw
            // for it.
            @Override
            public void onPageSelected(int position) {
                SelectionListener listener = (SelectionListener) pagerAdapter.getCurrentFragment();

                if (listener != null)
                    listener.onReferenceSelected(reference);
            }
        });

        referenceText = (TextView) v.findViewById(R.id.menu_references);
        referenceText.setText(referenceTitle(reference));
        referenceText.setEnabled(true);

        referenceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReferences();
            }
        });

        // The reference picker opens at start unless the launching intent fixed exactly one
        // reference.
        if (referencesList == null || referencesList.size() != 1)
            showReferences();

        LinearLayout back1 = (LinearLayout) v.findViewById(R.id.menu_icon_back);
        back1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (Build.VERSION.SDK_INT < 29)
            AsuiteActivity.checkNotificationsEnabled(this);

        appContext = this.getApplicationContext();
        this.serverClient = new DataToServerBuilder(appContext);

        // BIND_AUTO_CREATE starts the service if needed. The binder arrives asynchronously in
        // serviceConnection, so service stays null until then.
        Intent i = new Intent(this, ASuiteService.class);
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);

        //Check location permission
        checkLocationPermission();
        startLocationUpdates();
        permissionDialogShown = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main_avantx, menu);

        // Kept for updateMenuItems, which reads its items on every refresh.
        optionsMenu = menu;
        updateMenuItems();

        return true;
    }

    /**
     * Location listeners are unregistered from the shared static manager. Unbinding is wrapped
     * because it throws when the service is not bound.
     */
    @Override
    public void onDestroy() {
        if (locationManager != null) {
            if (networkListener != null)
                locationManager.removeUpdates(networkListener);
            if (gpsListener != null)
                locationManager.removeUpdates(gpsListener);
        }

        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
            }
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Toolbar icons (action_*) and overflow entries (action_menu_*) run the same handlers.
        switch (id) {
            case R.id.action_open:
                openConfig();
                return true;
            case R.id.action_menu_open:
                openConfig();
                return true;
            case R.id.action_save:
                saveConfig();
                return true;
            case R.id.action_menu_save:
                saveConfig();
                return true;
            case R.id.action_menu_import_export:
                importExport();
                return true;
            case R.id.action_lock:
                showLock();
                return true;
            case R.id.action_menu_lock:
                showLock();
                return true;
            case R.id.action_read_config:
                readConfig();
                return true;
            case R.id.action_menu_read:
                readConfig();
                return true;
            case R.id.action_adjust:
                adjust();
                return true;
            case R.id.action_menu_adjust:
                adjust();
                return true;
            case R.id.action_autoprogramming:
                showAutoprogramming();
                return true;
            case R.id.action_menu_autoprogramming:
                showAutoprogramming();
                return true;
            case R.id.action_write_config:
                writeConfig();
                return true;
            case R.id.action_menu_write:
                writeConfig();
                return true;
            case R.id.action_menu_temp:
                showTemperature();
                return true;
            case R.id.action_menu_advanced_settings:
                showAdvancedSettings();
                return true;
            case R.id.action_menu_units_dBuV:
                setUnitsDbuV();
                return true;
            case R.id.action_menu_units_dBmV:
                setUnitsDbmV();
                return true;
            case R.id.action_menu_history:
                showHistory();
                return true;
            case R.id.action_menu_about:
                showAbout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Uploads, records history, clears the reset flag and disconnects whenever the activity leaves
     * the foreground, so the device is released and reopened in onResume. Unregistering the detach
     * receiver is wrapped because it throws if it was never registered.
     */
    @Override
    public void onPause() {
        Log.i("ASUITE-MAIN", "MainActivity-> onPause()");

        if (connection != null) {
            uploadLocation();
            saveLocationHistory();

            connection.setResetRequested(false);
            connection.disconnect();

            refreshUi();
        }

        try {
            unregisterReceiver(usbReceiver);
        } catch (Exception ex) {
        }

        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateMenuItems();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a grant for request 1 restarts location; the old listeners are removed first so the
        // new ones replace them.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (locationManager != null) {
                if (networkListener != null)
                    locationManager.removeUpdates(networkListener);
                if (gpsListener != null)
                    locationManager.removeUpdates(gpsListener);
            }
            startLocationUpdates();
        }
    }

    /**
     * Restores the edited data and the reference saved by onSaveInstanceState under "config_ax"
     * and "variante", then rebuilds the pages for that reference. The reference is set after the
     * data, and units are not recomputed.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey("config_ax")) {
            try {
                ConfigData configAx = savedInstanceState.getParcelable("config_ax");
                configData.setData(configAx.getData());

                reference = savedInstanceState.getInt("variante");

                pagerAdapter.notifyDataSetChanged();
                refreshUi();

                if (referencesDialog != null)
                    referencesDialog.dismiss();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // From API 23 the PendingIntent is marked immutable; FLAG_UPDATE_CURRENT refreshes any
        // existing one with the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            usbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(this.getPackageName() + ".USB_PERMISSION"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            usbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(this.getPackageName() + ".USB_PERMISSION"), PendingIntent.FLAG_UPDATE_CURRENT);

        referenceText.setEnabled(true);

        usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        // Opens the first attached device that matches the vendor and product IDs, already has USB
        // permission and exposes at least one interface. The loop breaks after that one device,
        // even when opening it raised a CommandException.
        for (UsbDevice item : deviceList.values()) {
            usbDevice = item;

            if (usbDevice.getVendorId() == 0x2d7d && (usbDevice.getProductId() == 0x0003 || usbDevice.getProductId() == 0x0005 || usbDevice.getProductId() == 0x0007)) {
                if (usbManager.hasPermission(usbDevice)) {
                    if (usbDevice.getInterfaceCount() > 0) {
                        try {
                            connection.open(getApplicationContext(), usbDevice);

                            // The same adoption rule as readConfig: a SatPro variant in autosearch
                            // mode 1 is taken over directly, others go through confirmOverride.
                            if (this.connection.isConnected() && ProductCatalog.isSatProVariant(reference) && this.connection.autosearchMode == 1) {
                                updateReference();
                            } else {
                                if (!confirmOverride())
                                    updateReference();
                            }

                            // Prompts to enable location only when permission exists but location
                            // is off, the device is known or an Americas edition, and the prompt
                            // has not been shown yet.
                            if (AsuiteActivity.hasLocationPermission(getApplicationContext()) && !AsuiteActivity.isLocationEnabled(getApplicationContext())) {
                                if ((ProductCatalog.isKnownReference(this.connection.deviceReference) || ProductCatalog.isAmericasEdition(this.connection.deviceReference, this.connection.statusFlags, this.connection.statusMode, this.connection.statusLevel)) && permissionDialogShown == false) {
                                    showLocationSettingsDialog();
                                    permissionDialogShown = true;
                                }
                            }

                            String errMsg = ProductCatalog.getProductFamily(connection.deviceReference) + " " + ProductCatalog.getEditionName(connection.deviceReference) + "  " + getString(R.string.mensaje_connected);
                            Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                        } catch (InvalidReferenceException ex) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(this);

                            alert.setTitle(getString(R.string.mensaje_invalid_ref_title));
                            alert.setMessage(getString(R.string.mensaje_invalid_ref) + " " + connection.deviceReference + ".\r\n" + getString(R.string.mensaje_invalid_ref_update));
                            alert.setPositiveButton(R.string.button_ok, null);
                            alert.setIcon(android.R.drawable.ic_dialog_alert);

                            alert.create();
                            alert.show();
                            return;
                        } catch (CommandException ex) {
                            String errMsg = getString(R.string.mensaje_avant_connected_error);
                            Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                        }

                        break;
                    }
                }
            }
        }

        // While connected, the reference picker is closed because the device dictates the
        // reference.
        if (this.connection.isConnected()) {
            if (referencesDialog != null) {
                referencesDialog.dismiss();
            }
        }

        // Detach events are received only between here and onPause.
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, usbFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            try {
                outState.putParcelable("config_ax", configData);
                outState.putInt("variante", reference);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        Log.i("ASUITE-MAIN", "MainActivity-> onStop()");

        super.onStop();
    }

    /**
     * Opens a map app at the given point with a labelled pin. Locale.ENGLISH keeps a dot as the
     * decimal separator. For example 40.5, -3.7, "A" gives
     * "geo:40.500000,-3.700000?q=40.500000,-3.700000(A)".
     */
    public void showMap(double latitude, double longitude, String tag) {
        String str = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)", latitude, longitude, latitude, longitude, tag);
        Uri gmmIntentUri = Uri.parse(str);

        Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        startActivity(intent);
    }

    /**
     * Bound to the main looper, so messages from the controller are handled on the UI thread,
     * where dialogs may be shown. Its fields keep search display state between messages.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        private int state = 0;
        private String statusText = "";
        // The last search band seen; a change restarts the progress bar.
        private int lastBand = 0;
        // The last channel accepted in range, shown when the current message has none.
        private int lastChannel = 0;
        private Boolean idle = false;
        private int retries = 0;

        @Override
        public void handleMessage(Message msg) {
            // Limits are looked up for the current reference on every message; minUn and maxUn
            // bound the channel numbers case 2 accepts.
            int minLn = ProductCatalog.getLimitA(reference, 0);
            int maxUn = ProductCatalog.getTimeout(reference, 0);
            int minUn = ProductCatalog.getCodeLength(reference, 0);
            int maxLn = ProductCatalog.getLimitB(reference, 0);

            switch (msg.what) {
                case 0:
                    // A progress dialog still showing when message 0 arrives means an adjust or
                    // search phase has just ended. The dialog is closed, and after a 500 ms pause
                    // that blocks the UI thread, configuration, settings and serial are read
                    // again. Setting the reset request marks that there is fresh data to upload
                    // and record. Only after a successful read is the device state adopted through
                    // updateReference, overwriting configData.
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        statusText = "";
                        lastChannel = 0;
                        boolean readOk = true;

                        if (connection.isConnected() && !connection.isSearchActive() && !connection.isAutosearchActive()) {
                            try {
                                Thread.sleep(500);
                                connection.readConfig();
                                if (ProductCatalog.isAdvancedVersionAtLeast(reference, connection.statusFlags, connection.statusMode, connection.statusLevel))
                                    connection.readSettings();

                                if (ProductCatalog.isCompatibleVersion(connection.deviceReference, connection.statusFlags, connection.statusMode, connection.statusLevel)) {
                                    if (connection.serialNumber.equals("00000000000000")) {
                                        connection.readSerial();
                                    }
                                }

                                connection.setResetRequested(true);
                            } catch (Exception ex) {
                                readOk = false;
                                Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_read_error), Toast.LENGTH_SHORT).show();
                            }
                        }

                        if (readOk)
                            updateReference();
                        state = 0;
                    }

                    // While monitoring, monitor(0) is sent whenever the monitor page is not the
                    // current one; a failure is ignored.
                    if (connection.isMonitoring() && !(pagerAdapter.getCurrentFragment() instanceof MonitorFragment)) {
                        try {
                            connection.monitor(0);
                        } catch (CommandException e) {
                        }
                    }
                    break;
                case 1:
                // Messages 1 and 3 replace any showing dialog with a new indeterminate "adjusting"
                // dialog that cannot be cancelled.
                case 3:
                    statusText = "";

                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setTitle(getString(R.string.mensaje_adjusting));
                        progressDialog.setMessage("");
                        progressDialog.setProgressNumberFormat(null);
                        progressDialog.setProgressPercentFormat(null);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.avant9_progress_indeterminate_horizontal_holo_light));
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    } else {
                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setTitle(getString(R.string.mensaje_adjusting));
                        progressDialog.setMessage("");
                        progressDialog.setIndeterminate(true);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setProgressNumberFormat(null);
                        progressDialog.setProgressPercentFormat(null);
                        progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.avant9_progress_indeterminate_horizontal_holo_light));
                        progressDialog.show();
                    }

                    state = 1;
                    break;
                case 2:
                    // The label shows the band as searchValue + 1, e.g. searchValue 0 shows as 1.
                    statusText = getResources().getString(R.string.title_v_uhf) + " " + (connection.searchValue + 1) + ": ";
                    // A new band resets the channel memory and restarts the bar at 0 of 48.
                    if (lastBand != connection.searchValue) {
                        lastBand = connection.searchValue;
                        lastChannel = 0;

                        progressDialog.setMax(48);
                        progressDialog.setProgress(0);
                    }

                    // A channel is shown only when searchCount lies within [minUn, maxUn], is
                    // non-zero and searchStatus is 0x01. Otherwise the last accepted channel is
                    // kept, or " ... " is shown if none was accepted.
                    if (connection.searchCount >= minUn && connection.searchCount <= maxUn && connection.searchCount != 0 && connection.searchStatus == 0x01) {
                        lastChannel = connection.searchCount;
                        statusText += " " + getString(R.string.text_ch) + " " + connection.searchCount;
                    } else {
                        if (lastChannel >= minUn && lastChannel <= maxUn && lastChannel != 0)
                            statusText += " " + getString(R.string.text_ch) + " " + lastChannel;
                        else
                            statusText += " ... ";
                    }

                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.setTitle(getString(R.string.mensaje_searching));
                        progressDialog.setMessage(statusText);

                        // Bar position from searchCount: 0 gives 0; 5 to 20 give count - 5 (12
                        // gives 7); 21 and above give 8 + count - 21 (21 gives 8, 60 gives 47).
                        // Counts 1 to 4 leave the bar where it was.
                        if (connection.searchCount == 0)
                            progressDialog.setProgress(0);
                        else if (connection.searchCount >= 21)
                            progressDialog.setProgress(8 + connection.searchCount - 21);
                        else if (connection.searchCount >= 5)
                            progressDialog.setProgress(connection.searchCount - 5);

                    } else {
                        // With no dialog showing, the first search message only creates an empty
                        // 48-step bar; the text and position follow from the next messages.
                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setTitle(getString(R.string.mensaje_searching));
                        progressDialog.setMessage("");
                        progressDialog.setIndeterminate(true);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setProgress(0);
                        progressDialog.setProgressNumberFormat(null);
                        progressDialog.setProgressPercentFormat(null);
                        progressDialog.setProgressDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.avant9_progress_horizontal_holo_light));
                        progressDialog.setMax(48);
                        progressDialog.show();
                    }

                    state = 2;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Supplies the pages for the current reference and layout. Every page fragment is created with
     * the reference at that moment, which is why reference changes call notifyDataSetChanged. It
     * also tracks the visible page for refreshUi, pauseFragment and the handler.
     */
    private class ReferencePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        private Fragment currentFragment;
        private int mode;

        public ReferencePagerAdapter(FragmentManager fm, int mode) {
            // Behavior 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT: only the visible page reaches
            // the resumed state.
            super(fm, 1);
            this.mode = mode;
        }

        @Override
        public int getCount() {
            // Americas models have no monitor page. The counts here must match the cases in
            // getPageTitle and getItem, which return null for any other position.
            if (ProductCatalog.isAmericasModel(reference)) {
                if (mode == 0)
                    return 3;
                else
                    return 2;
            } else {
                if (mode == 0)
                    return 4;
                else
                    return 3;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is reported as changed, so notifyDataSetChanged makes the pager destroy
            // and instantiate all pages again. This is how a new reference or page count reaches
            // the pager.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();

            if (ProductCatalog.isAmericasModel(reference)) {
                //Mode 1 Full Display
                //Mode 0 Reduced Display
                if (mode == 0) {
                    switch (position) {
                        case 0:
                            return getString(R.string.title_avantx_conf1).toUpperCase(l);
                        case 1:
                            return "FM - CATV";
                        case 2:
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
            } else {
                if (mode == 0) {
                    switch (position) {
                        case 0:
                            return getString(R.string.title_avantx_conf1).toUpperCase(l);
                        case 1:
                            return getString(R.string.title_avantx_conf2).toUpperCase(l);
                        case 2:
                            return getString(R.string.title_section_aj).toUpperCase(l);
                        case 3:
                            return getString(R.string.title_section_mon).toUpperCase(l);
                    }
                } else {
                    switch (position) {
                        case 0:
                            return getString(R.string.title_section_conf).toUpperCase(l);
                        case 1:
                            return getString(R.string.title_section_aj).toUpperCase(l);
                        case 2:
                            return getString(R.string.title_section_mon).toUpperCase(l);
                    }
                }
            }

            return null;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the page the pager has made primary, which getCurrentFragment returns.
            if (currentFragment != object) {
                currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int i) {
            // Layout mode 0 splits configuration over two pages, UHF and FM/SAT, while mode 1
            // shows it on one AvantxConfigFragment page.
            if (ProductCatalog.isAmericasModel(reference)) {
                if (mode == 0) {
                    switch (i) {
                        case 0:
                            return UhfConfigFragment.newInstance(reference);
                        case 1:
                            return FmSatConfigFragment.newInstance(reference);
                        case 2:
                            return ReadjustFragment.newInstance(reference);
                    }
                } else {
                    switch (i) {
                        case 0:
                            return AvantxConfigFragment.newInstance(reference);
                        case 1:
                            return ReadjustFragment.newInstance(reference);
                    }
                }
            } else {
                if (mode == 0) {
                    switch (i) {
                        case 0:
                            return UhfConfigFragment.newInstance(reference);
                        case 1:
                            return FmSatConfigFragment.newInstance(reference);
                        case 2:
                            return ReadjustFragment.newInstance(reference);
                        case 3:
                            return MonitorFragment.newInstance(reference);
                    }
                } else {
                    switch (i) {
                        case 0:
                            return AvantxConfigFragment.newInstance(reference);
                        case 1:
                            return ReadjustFragment.newInstance(reference);
                        case 2:
                            return MonitorFragment.newInstance(reference);
                    }
                }
            }

            return null;
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }
    }

    /**
     * Turns a coordinate into an address line for the history record, run on the executor in
     * saveLocationHistory.
     */
    class ReverseGeocodeTask implements Callable {
        double latitude, longitude;

        public ReverseGeocodeTask(double lat, double lon) {
            latitude = lat;
            longitude = lon;
        }

        @Override
        public String call() {
            String addressLine;
            try {
                Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                // Asks for at most one address and uses its first line. Any failure, including an
                // empty result list, falls back to the coordinates at five decimals in the default
                // locale, e.g. "40.41677, -3.70379".
                List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
                Address address = addressList.get(0);
                addressLine = address.getAddressLine(0);
            } catch (Exception ex) {
                addressLine = String.format("%.5f", latitude) + ", " + String.format("%.5f", longitude);
            }
            return addressLine;
        }
    }

    //GpsListener & NetworkListener are used to get location updates
    public static class GpsListener implements LocationListener {
        Context context;
        Location location;

        public GpsListener(Context context) {
            this.context = context;
            location = new Location(LocationManager.GPS_PROVIDER);
        }

        public Location getLocation() {
            return this.location;
        }

        public void setLocation(Location location) {
            if (location != null)
                this.location.set(location);
        }

        @Override
        public void onLocationChanged(Location location) {
            // A null update is ignored so the last known fix is kept.
            if (location == null) return;

            this.location.set(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    }

    /**
     * Same behavior as GpsListener for the network provider; the two are compared by accuracy when
     * choosing a fix.
     */
    public static class NetworkListener implements LocationListener {
        Context context;
        Location location;

        public NetworkListener(Context context) {
            this.context = context;
            location = new Location(LocationManager.NETWORK_PROVIDER);
        }

        public Location getLocation() {
            return this.location;
        }

        public void setLocation(Location location) {
            if (location != null)
                this.location.set(location);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location == null) return;

            this.location.set(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    }

    /**
     * On detach, location and history are recorded while the controller still holds the device
     * data, and location updates stop. Whether the device was connected is captured before
     * release() so the "disconnected" toast and the warning appear only for a live disconnect. The
     * warning concerns edits that differed from the device and were never written.
     */
    BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (connection != null) {
                    uploadLocation();
                    saveLocationHistory();

                    connection.setResetRequested(false);
                }

                if (locationManager != null) {
                    if (networkListener != null)
                        locationManager.removeUpdates(networkListener);
                    if (gpsListener != null)
                        locationManager.removeUpdates(gpsListener);
                }

                if (progressDialog != null) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                Boolean showMessage = false;

                if (connection != null) {
                    showMessage = connection.isConnected();

                    if (showMessage) {
                        String errMsg = getString(R.string.mensaje_avant_not_connected);
                        Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                    }

                    connection.release();
                }

                // The reference label is enabled again because no device now dictates the
                // reference.
                referenceText.setEnabled(true);

                pauseFragment();

                if (showMessage && !configData.isDefault(reference) && !configData.equals(connection.statusRegister)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

                    alert.setTitle(getString(R.string.mensaje_disconnect_warning_title));
                    alert.setMessage(getString(R.string.mensaje_disconnect_warning));
                    alert.setPositiveButton(R.string.button_ok, null);
                    alert.setIcon(android.R.drawable.ic_dialog_alert);

                    alert.create();
                    alert.show();
                }

                // The register is reset to the reference's defaults, so later equality checks
                // compare the edits against defaults rather than the vanished device.
                connection.statusRegister.reset(reference);
                refreshUi();
            }

        }
    };

    /**
     * Only provides and clears the service field that uploadLocation queues payloads on.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            service = ((ASuiteService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }
    };

    /**
     * Sends the edited configuration off the UI thread. Polling is paused so it does not
     * interleave with the write. Config and settings are written, and the config is read back so
     * the register reflects what the device stored. The finally block resumes polling on every
     * path.
     */
    private class WriteConfigTask extends AsyncTask<Void, Void, Boolean> {

        long startTime;

        @Override
        protected void onPreExecute() {
            startTime = Calendar.getInstance().getTimeInMillis();
            Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_sending), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                //Stop device polling
                connection.setPaused(true);

                //Write active  configuration
                connection.writeConfig(configData);

                //Write settings
                connection.writeSettings();

                //Read configuration
                connection.readConfig();

                //Start device polling
                connection.setPaused(false);
            } catch (CommandException e) {
                //Resume polling on exception
                connection.setPaused(false);

                return false;
            } finally {
                //Resume polling
                connection.setPaused(false);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Show success or failure toast for save
            String errMsg = "";

            // onPostExecute runs on the UI thread, so the refresh and toast happen there.
            if (success) {
                refreshUi();
                errMsg = getString(R.string.mensaje_conf_send);
            } else
                errMsg = getString(R.string.mensaje_conf_send_error);

            Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Like WriteConfigTask but without the read-back; polling resumes before adjustUnit so the
     * device can be polled during the adjust. Only a failure is reported by toast here.
     */
    private class AdjustTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_sending), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                //Stop device polling
                connection.setPaused(true);

                //Write active  configuration
                connection.writeConfig(configData);

                //Write settings
                connection.writeSettings();

                //Start device polling
                connection.setPaused(false);

                //Command adjust
                connection.adjustUnit();
            } catch (CommandException e) {

                //Resume polling on exception
                connection.setPaused(false);

                return false;
            } finally {
                //Resume polling
                connection.setPaused(false);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Show a toast only on failure
            if (!success) {
                String errMsg = getString(R.string.mensaje_conf_send_error);
                Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Calls onCleared on the visible page before actions that may change or replace the data it
     * shows; before the pager sets a page it does nothing.
     */
    public void pauseFragment() {
        SelectionListener frag;

        frag = (SelectionListener) pagerAdapter.getCurrentFragment();

        if (frag != null)
            frag.onCleared();
    }
}

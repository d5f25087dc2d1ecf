/*
 * Drives a Bluetooth-connected device from a four-page tabbed screen: the user picks a reference,
 * edits a configuration, and reads, writes, adjusts, auto-programs or locks the device through
 * deviceController. Commands go out as AvantDevice calls, and replies come back as Messages to
 * messageHandler on the main looper, which uses pendingAction and adjustState to chain multi-step
 * flows and refresh the UI. currentConfig holds the user's edits; it is compared with the device's
 * deviceConfig and with the savedConfig and loadedConfig snapshots to decide when to warn before
 * overwriting, changing reference or leaving. A timed progress dialog covers each request, and
 * errorHandler, handed to that dialog, clears pending work. While connected, location listeners
 * run, and pending status reports carrying the best known location are queued to the bound
 * ASuiteService.
 */
package com.elralor.asuite.avant12;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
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

import com.elralor.asuite.common.CrashHandler;
import widget.DeviceException;
import com.elralor.asuite.avantx.MainActivity.GpsListener;
import com.elralor.asuite.avantx.MainActivity.NetworkListener;
import widget.ProgressCallback;
import widget.ProgressDialog2;

import app.dialog.AboutDialog;
import app.dialog.AdjustUtils;
import app.dialog.PasswordDialog;
import app.dialog.ReferencesDialog;
import app.dialogs.SettingsDialogFragment;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	SectionsPagerAdapter pagerAdapter;
	ViewPager viewPager;
	ActionBar actionBar;
	ImageView connectIcon;
	TextView connectText;
	TextView referencesText;
	ReferencesDialog referencesDialog;
	ArrayList<Integer> referencesList;
	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;

	/**
	 * The configuration being edited on the pages; fragments reach the same object through
	 * getCurrentConfig, and flushFragment must run before it is read so the visible page's edits
	 * are in it.
	 */
	private DeviceConfig currentConfig;
	/**
	 * Snapshot of currentConfig taken when a save returns RESULT_OK (request 5); used only in
	 * equals checks that tell whether edits are unsaved.
	 */
	private DeviceConfig savedConfig;
	/**
	 * Snapshot of currentConfig taken when a load returns RESULT_OK (request 4); counts as
	 * "nothing to lose" in the same checks as savedConfig.
	 */
	private DeviceConfig loadedConfig;
	/**
	 * -1 means no follow-up; 4 is set when the user confirms an adjust that needs a config write
	 * first, so the write replies (cases 3 and 19) or the end of phase 3 start the adjust and
	 * reset it to -1.
	 */
	int pendingAction = -1;
	private Menu optionsMenu;

	/**
	 * Selected reference, persisted under "last_avant12_ref"; page fragments are created with it
	 * and are told about changes through onProgress.
	 */
	int referenceId = 532204;
	int layoutType;
	int units;
	/**
	 * Decides whether a write acknowledged by reply 3 continues with writeSatDcss of the table;
	 * only used for auto-reference configurations in slot 5.
	 */
	boolean sendConfigOnSave = true;
	Point screenSize;

	AvantDevice deviceController;
	ProgressDialog2 progressDialog;
	/**
	 * 0 when idle; 1, 2 or 3 records the last progress phase reported in reply 0, so the closing
	 * reply 0 knows whether to reread the config or continue an adjust.
	 */
	private int adjustState;
	private GpsListener gpsListener;
	private NetworkListener networkListener;
	Context appContext;
	private DeviceReportBuilder locationReporter;
	MonitorFragment monitorFragment;

	private BluetoothAdapter bluetoothAdapter = null;

	private BluetoothManager bluetoothManager = null;


	/**
	 * Loaded from preferences in onCreate and placed in every status report.
	 */
	private String deviceUuid = "";

	/**
	 * Static, so the instance that last connected owns it; onDeviceDisconnected removes both
	 * listeners from it.
	 */
	static LocationManager locationManager;
	boolean gpsEnabled = false;
	boolean networkEnabled = false;

	/**
	 * Set when the bound service connects and cleared when it drops; sendStatusToService skips
	 * queuing while it is null.
	 */
	private ASuiteService asuiteService = null;

	/**
	 * Runs on the main looper; each message carries its type, command code and result as three
	 * bytes in its data Bundle, and a missing key reads as 0.
	 */
	private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte msgType = bundle.getByte("DEVICE_HANDLER_TYPE");
			byte commandCode = bundle.getByte("DEVICE_HANDLER_VALUE");
			byte subCode = bundle.getByte("DEVICE_HANDLER_RESULT");

			// type 0: connection state change, type 1: command response, type 2: communication error
			if (msgType == 0) {
				// subCode 0 means the link dropped. The report is sent before onDeviceDisconnected
				// because that method resets deviceController.deviceConfig, which the report
				// includes.
				if (subCode == 0) {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							sendStatusToService();
							onDeviceDisconnected();
						}
					});
				} else {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							onDeviceConnected();
						}
					});
				}
			} else if (msgType == 2) {
				// Clearing pendingAction keeps a late write reply from starting an adjust after a
				// failed exchange.
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.mensaje_comunication_error), Toast.LENGTH_SHORT).show();
				hideProgress();
				pendingAction = -1;
			} else if (msgType == 1) {
				// commandCode is the device's reply code; each case either ends the progress
				// dialog or issues the next command of the flow that started it.
				switch (commandCode) {
					// The device refused a command; subCode is shown as received, for example
					// "Command ERROR: 3".
					case -16:
						Toast.makeText(getApplicationContext(), "Command ERROR: " + subCode, Toast.LENGTH_SHORT).show();
						hideProgress();
						break;
					// Adopts the device's reference and configuration without asking, then closes
					// the progress dialog.
					case 6:
						applyReference();
						updateReferenceUi();
						hideProgress();
						break;
					// subCodes 1, 2 and 3 are progress phases that re-arm the dialog with limits
					// 20000, 60000 and 25000; any other subCode closes the phase. Example: phase 2
					// then closing reply leads to readConfig to fetch the adjusted values; phase 3
					// with pendingAction 4 calls adjustReference; anything else just hides the
					// dialog.
					case 0: {
						if (subCode == 1) {
							adjustState = 1;
							showProgress(getResources().getString(R.string.mensaje_adjusting), 20000);
						} else if (subCode == 2) {
							adjustState = 2;
							showProgress(getResources().getString(R.string.mensaje_searching), 60000);
						} else if (subCode == 3) {
							adjustState = 3;
							showProgress(getResources().getString(R.string.mensaje_sat_dcss), 25000);
						} else if ((adjustState == 1) || (adjustState == 2)) {
							adjustState = 0;
							readConfig();
						} else if ((adjustState == 3) && (pendingAction == 4)) {
							adjustState = 0;
							adjustReference();
							pendingAction = -1;
						} else {
							adjustState = 0;
							hideProgress();
						}
						break;
					}
					// Reference report. A different device reference replaces the selected one
					// (setReference may reset both configs); subCode -1 instead disconnects and
					// shows an alert naming the device's reference.
					case 1: {
						if (subCode != -1) {

							if (referenceId != deviceController.reference) {
								setReference(deviceController.reference);
							}
							updateReferenceUi();
							hideProgress();
						} else {
							hideProgress();
							deviceController.disconnect();
							AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
							adb.setTitle(getString(R.string.mensaje_invalid_ref_title));
							adb.setMessage(getString(R.string.mensaje_invalid_ref) + " " + deviceController.reference + ".\r\n" + getString(R.string.mensaje_invalid_ref_update));

							adb.setPositiveButton(R.string.button_ok, null);
							adb.setIcon(android.R.drawable.ic_dialog_alert);
							adb.create();
							adb.show();
						}
						break;
					}
					// Configuration replies, also the answer to readConfig. confirmOverride
					// returns false when nothing local would be lost, so the device values are
					// applied here; when it returns true its Continue button applies them later.
					case 2:
					case 8:
					case 18: {
						if (!confirmOverride()) {
							applyReference();
						}
						updateReferenceUi();
						hideProgress();
						break;
					}
					// Write acknowledged. The device-side copy is made equal to currentConfig so
					// later equals checks see no unsaved edits; then slot 5 of an auto reference
					// may send the table (answered by reply 19), otherwise a pending adjust starts
					// here.
					case 3: {
						try {
							if (!deviceController.deviceConfig.equals(currentConfig)) {
								deviceController.deviceConfig.copyFrom(currentConfig);
								deviceController.deviceConfig.copyLimits(currentConfig);
								deviceController.deviceConfig.resetMinor();
							}
							if (AdjustUtils.isAutoRef(referenceId) && (currentConfig.slot == 5)) {
								if (sendConfigOnSave) {
									deviceController.writeSatDcss(currentConfig.table);
								} else {
									if (pendingAction == 4) {
										deviceController.startAdjust();
										pendingAction = -1;
									} else {
										hideProgress();
									}
								}
							} else {
								if (pendingAction == 4) {
									deviceController.startAdjust();
									pendingAction = -1;
								} else {
									hideProgress();
								}
							}
						} catch (DeviceException e) {
							hideProgress();
						}
						break;
					}
					// Monitor samples are forwarded only once page 3 has been created, since
					// monitorFragment is set in getItem.
					case 9: {
						if (monitorFragment != null) {
							monitorFragment.onSampleReceived(deviceController.monitorData);
						}
						break;
					}
					// Builds the progress text from the monitor data; band 0 and channel 7 give
					// the title followed by " 1 - CH 07". Each such reply restarts the timer at
					// 30000, so a scan keeps running while replies arrive.
					case 10: {
						String text = getResources().getString(R.string.title_v_uhf) + " " + (deviceController.monitorData.band + 1) + " - CH " + String.format("%02d", Integer.valueOf(deviceController.monitorData.channel));
						if (progressDialog.isShowing()) {
							progressDialog.setMessage(text);
							progressDialog.setMessageVisible(true);
						}
						progressDialog.restartTimer(30000);
						break;
					}
					case 16:
					case 34:
					case 35: {
						updateReferenceUi();
						hideProgress();
						break;
					}
					// Lock/unlock reply: subCode 1 is success and status bit 4 then tells whether
					// the device is now locked; any other subCode reports a password error.
					case 17: {
						hideProgress();
						if (subCode == 1) {
							if (deviceController.isStatusBit4Set()) {
								Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_unlocked), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_error), Toast.LENGTH_SHORT).show();
						}
						break;
					}
					// Table write acknowledged; the device copy of the table is synced so it
					// compares equal to currentConfig.table.
					case 19: {
						if (!deviceController.deviceConfig.table.equals(currentConfig.table)) {
							deviceController.deviceConfig.table.copyFrom(currentConfig.table);
						}
						// An adjust requested before the write starts once the table is written too.
						if (pendingAction == 4) {
							try {
								deviceController.startAdjust();
							} catch (DeviceException e) {
								hideProgress();
							}
							pendingAction = -1;
						} else {
							hideProgress();
						}
						break;
					}
					default:
						break;
				}
			}
		}
	};

	/**
	 * Passed to every ProgressDialog2 created in showProgress; whatever message it gets, it closes
	 * the dialog, drops pendingAction and shows a communication error.
	 */
	private Handler errorHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {

			hideProgress();
			pendingAction = -1;
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.mensaje_comunication_error), Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Four fixed pages. The 1 passed to the base constructor is the resume-only-current-fragment
	 * behavior, and getItemPosition returns -2 (POSITION_NONE) so notifyDataSetChanged in
	 * setReference rebuilds the pages with the new referenceId.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter {
		private int layoutType;

		public SectionsPagerAdapter(FragmentManager fm, int layoutType) {
			super(fm, 1);
			this.layoutType = layoutType;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			if (position == 1) {
				fragment = ConfigAvantxFmSatFragment.newInstance(referenceId);
			} else if (position == 2) {
				fragment = AdjustFragment.newInstance(referenceId);
			} else if (position == 3) {
				monitorFragment = MonitorFragment.newInstance(referenceId);
				fragment = monitorFragment;
			} else {
				fragment = UhfConfigFragment.newInstance(referenceId);
			}

			return fragment;
		}

		/**
		 * Fragment currently in front, tracked from setPrimaryItem; flushFragment,
		 * updateReferenceUi and the page listener cast it to ProgressCallback, so each page
		 * fragment has to implement that interface.
		 */
		private Fragment primaryFragment;

		public Fragment getPrimaryFragment() {
			return primaryFragment;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			if (primaryFragment != object) {
				primaryFragment = (Fragment) object;
			}
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public int getCount() {

			return 4;
		}

		@Override
		public int getItemPosition(Object object) {
			return -2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased with the default locale; positions outside 0 to 3 return
			// null.
			Locale l = Locale.getDefault();
			if (layoutType == 0) {
				if (position == 0) {
					return getString(R.string.title_avantx_conf1).toUpperCase(l);
				} else if (position == 1) {
					return getString(R.string.title_avantx_conf2).toUpperCase(l);
				} else if (position == 2) {
					return getString(R.string.title_section_aj).toUpperCase(l);
				} else if (position == 3) {
					return getString(R.string.title_section_mon).toUpperCase(l);
				}
			} else {
				if (position == 0) {
					return getString(R.string.title_avantx_conf1).toUpperCase(l);
				} else if (position == 1) {
					return getString(R.string.title_avantx_conf2).toUpperCase(l);
				} else if (position == 2) {
					return getString(R.string.title_section_aj).toUpperCase(l);
				} else if (position == 3) {
					return getString(R.string.title_section_mon).toUpperCase(l);
				}
			}
			return null;
		}
	}

	/**
	 * Flushes first so the dialog saves the visible page's latest edits.
	 */
	private void showSaveDialog() {
		flushFragment();
		SaveConfigDialog saveDialog = SaveConfigDialog.newInstance();
		saveDialog.show(getSupportFragmentManager(), "DialogSave");
	}

	/**
	 * Does nothing but clear the flag unless the device has a response pending. A fix is usable
	 * when latitude and longitude are both nonzero; GPS wins alone or when more accurate (GPS 8
	 * against network 30 picks GPS), otherwise network is used, including ties. Without listeners
	 * or a usable fix, the stored location is sent marked with a "simulated" extra and the stored
	 * values stay unchanged.
	 */
	private void sendStatusToService() {
		if (deviceController.isResponsePending()) {
			Location loc;
			boolean goodGps, goodNetwork;
			// Listeners exist only after onDeviceConnected found a location permission.
			if ((gpsListener != null) && (networkListener != null)) {
				goodGps = (gpsListener.getLocation().getLatitude() != 0) && (gpsListener.getLocation().getLongitude() != 0);
				goodNetwork = (networkListener.getLocation().getLatitude() != 0) && (networkListener.getLocation().getLongitude() != 0);
			} else {
				goodGps = goodNetwork = false;
			}
			if (!goodGps && !goodNetwork) {
				// no live fix: fall back to the last stored location
				float lon = preferences.getFloat("ASuite_loc_long", 0);
				float lat = preferences.getFloat("ASuite_loc_lat", 0);
				float alt = preferences.getFloat("ASuite_loc_alt", 0);
				float acc = preferences.getFloat("ASuite_loc_acc", 0);
				// A stored location with latitude or longitude 0 is treated as absent and no
				// location is updated.
				if ((lon != 0) && (lat != 0)) {
					loc = new Location("");
					loc.setLongitude(lon);
					loc.setLatitude(lat);
					loc.setAltitude(alt);
					Bundle b = new Bundle();
					b.putBoolean("simulated", true);
					loc.setExtras(b);
					locationReporter.updateLocation(loc);
				}
			} else {
				if (goodGps && !goodNetwork) {
					loc = gpsListener.getLocation();
					locationReporter.updateLocation(loc);
				} else if (goodGps && goodNetwork && (gpsListener.getLocation().getAccuracy() < networkListener.getLocation().getAccuracy())) {
					loc = gpsListener.getLocation();
					locationReporter.updateLocation(loc);
				} else {
					loc = networkListener.getLocation();
					locationReporter.updateLocation(loc);
				}
				// A live fix is stored so a later report without a fix can reuse it.
				preferencesEditor.putFloat("ASuite_loc_lat", (float) loc.getLatitude());
				preferencesEditor.putFloat("ASuite_loc_long", (float) loc.getLongitude());
				preferencesEditor.putFloat("ASuite_loc_acc", loc.getAccuracy());
				preferencesEditor.putFloat("ASuite_loc_alt", (float) loc.getAltitude());
				preferencesEditor.commit();
			}
			String firmwareVersion;
			// rangeLevel 2, offsetLevel 5 and gainLevel 0 give "2.5"; gainLevel 3 gives "2.5.3".
			firmwareVersion = (int) deviceController.rangeLevel + "." + (int) deviceController.offsetLevel;
			if (deviceController.gainLevel > 0) {
				firmwareVersion += "." + (int) deviceController.gainLevel;
			}
			// Any failure in building or parsing the report is swallowed, so nothing is queued and
			// the pending flag is still cleared below.
			try {
				String str = locationReporter.buildReport(deviceUuid, deviceController.reference, deviceController.serialNumber, firmwareVersion, deviceController.deviceConfig);
				JSONObject msgObj = new JSONObject(str);
				if (asuiteService != null) {
					asuiteService.enqueue(msgObj);
				}
			} catch (Exception e) {
			}
		}
		deviceController.setResponsePending(false);
	}

	/**
	 * Flushes first so currentConfig holds the visible page's edits. A locked device (bit 4) gets
	 * a toast; status bits 8 or 16 make it return silently. The write is acknowledged by reply 3,
	 * which uses sendConfigOnSave to decide whether the table follows.
	 */
	private synchronized void writeConfig() {
		flushFragment();
		String msg = "";
		try {
			if (deviceController.isConnected()) {
				if (!deviceController.isStatusBit4Set()) {
					if (!deviceController.isStatusBit8Set() && !deviceController.isStatusBit16Set()) {
						// For an auto reference in slot 5, an unchanged table is sent only if the
						// user ticks the option, which starts unticked; a changed table is always
						// sent. Other references never send it.
						if (AdjustUtils.isAutoRef(referenceId) && (currentConfig.slot == 5)) {
							if (currentConfig.table.equals(deviceController.deviceConfig.table)) {
								sendConfigOnSave = false;
								final String[] refOptions = new String[]{getString(R.string.write_config_dialog_option1)};
								AlertDialog.Builder writeConfigDialog = new AlertDialog.Builder(this);
								writeConfigDialog.setTitle(getString(R.string.action_menu_write));
								writeConfigDialog.setMultiChoiceItems(refOptions, null, new DialogInterface.OnMultiChoiceClickListener() {
									public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
										if (isChecked) {
											sendConfigOnSave = true;
										} else {
											sendConfigOnSave = false;
										}
									}
								});

								writeConfigDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										showProgress(getString(R.string.mensaje_conf_sending), 5000);
										try {
											deviceController.writeConfig(currentConfig);
										} catch (DeviceException e) {
											pendingAction = -1;
											Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error), Toast.LENGTH_SHORT).show();
										}
									}
								});
								writeConfigDialog.create();
								writeConfigDialog.show();
							} else {
								sendConfigOnSave = true;
								showProgress(getString(R.string.mensaje_conf_sending), 5000);
								deviceController.writeConfig(currentConfig);
							}
						} else {
							sendConfigOnSave = false;
							showProgress(getString(R.string.mensaje_conf_sending), 5000);
							deviceController.writeConfig(currentConfig);
						}
					}
				} else {
					msg = getString(R.string.mensaje_password_locked);
				}
			} else {
				msg = getString(R.string.mensaje_not_connected);
			}
			// An empty message means a write started or was silently skipped.
			if (!msg.isEmpty()) Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			pendingAction = -1;
			Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Takes over the device's reference first, so any unit-family reset in setReference happens
	 * before the device configuration is copied into currentConfig. The reference label is
	 * disabled because the device is connected.
	 */
	private void applyReference() {
		if (referenceId != deviceController.reference) {
			setReference(deviceController.reference);
		}
		currentConfig.copyFields(deviceController.deviceConfig, true, true, true);
		if (referencesDialog != null) {
			referencesDialog.dismiss();
		}
		referencesText.setText(formatReference(referenceId));
		referencesText.setEnabled(false);

		updateReferenceUi();
	}
	
	/**
	 * Connected: shows the device's reference and the firmware in the same dotted format as status
	 * reports plus the device name. Disconnected: shows the selected reference and "--". A failed
	 * package lookup leaves the version as "--".
	 */
	private void showAbout() {
		PackageManager pm;
		String version = "--";
		String ref;
		String fwVersion;

		if (deviceController.isConnected()) {

			String firmware;

			firmware = (int) deviceController.rangeLevel + "." + (int) deviceController.offsetLevel;
			if (deviceController.gainLevel > 0) {
				firmware += "." + (int) deviceController.gainLevel;
			}
			ref = "" + deviceController.reference;
			fwVersion = firmware + " / B " + deviceController.getDeviceName();
		} else {
			ref = "" + referenceId;
			fwVersion = "--";
		}

		pm = getApplicationContext().getPackageManager();
		try {
			version = pm.getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		AboutDialog dialog = AboutDialog.newInstance(getString(R.string.text_about), version, ref, fwVersion, deviceController.serialNumber, "", "");
		dialog.show(getSupportFragmentManager(), "DialogAbout");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		updateMenuVisibility();
		return true;
	}

	/**
	 * Needs optionsMenu, which onCreateOptionsMenu sets before this is first called.
	 * Auto-programming shows when the reference supports it, or for the locale countries IT, VA
	 * and SM regardless of reference.
	 */
	private void updateMenuVisibility() {
		MenuItem aj_m = optionsMenu.findItem(R.id.action_menu_autoprogramming);
		MenuItem aj_a = optionsMenu.findItem(R.id.action_autoprogramming);
		if (AdjustUtils.supportsAutoProgramming(referenceId)) {
			aj_m.setVisible(true);
			aj_a.setVisible(true);
		} else {
			String country = Locale.getDefault().getCountry();
			if (country.equalsIgnoreCase("IT") || country.equalsIgnoreCase("VA") || country.equalsIgnoreCase("SM")) {
				aj_m.setVisible(true);
				aj_a.setVisible(true);
			} else {
				aj_m.setVisible(false);
				aj_a.setVisible(false);
			}
		}
	}

	/**
	 * Both configs are reset only when the unit family changes (usesAlternateUnits differs between
	 * old and new); units is then reloaded with that family's default, 1 or 0, when no value is
	 * stored. Moving within a family keeps the user's edits.
	 */
	private void setReference(int targetRef) {
		boolean doReset = false;
		if (AdjustUtils.usesAlternateUnits(referenceId) && !AdjustUtils.usesAlternateUnits(targetRef)) {
			doReset = true;
		} else if (!AdjustUtils.usesAlternateUnits(referenceId) && AdjustUtils.usesAlternateUnits(targetRef)) {
			doReset = true;
		}
		if (doReset) {
			currentConfig.reset(targetRef);
			deviceController.deviceConfig.reset(targetRef);
			if (AdjustUtils.usesAlternateUnits(targetRef)) {
				units = preferences.getInt("ASuite_units", 1);
			} else {
				units = preferences.getInt("ASuite_units", 0);
			}
		}

		referenceId = targetRef;
		// Rebuilds the pages, because getItemPosition reports every page as gone.
		pagerAdapter.notifyDataSetChanged();

		preferencesEditor.putInt("last_avant12_ref", referenceId);
		preferencesEditor.commit();
	}

	/**
	 * Equal configs start the adjust at once. Otherwise the user must confirm a write first:
	 * Continue sets pendingAction 4 and calls writeConfig, and the write reply starts the adjust.
	 * If the device reports another reference, the write is refused with a toast naming it.
	 */
	private synchronized void adjustReference() {
		try {
			if (deviceController.isConnected()) {
				if (!deviceController.isStatusBit4Set()) {
					if (!deviceController.isStatusBit8Set() && !deviceController.isStatusBit16Set()) {
						if (!currentConfig.equals(deviceController.deviceConfig)) {
							try {
								AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
								adb.setTitle(getString(R.string.mensaje_adjust_override_title));
								adb.setMessage(getString(R.string.mensaje_adjust_override));

								adb.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										if (referenceId != deviceController.reference) {
											Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error) + ". " + AdjustUtils.formatLabel(deviceController.reference) + "  " + getString(R.string.mensaje_connected),
													Toast.LENGTH_SHORT).show();
										} else {
											pendingAction = 4;
											writeConfig();
										}
									}
								});

								adb.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								});

								adb.create();
								adb.show();
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error), Toast.LENGTH_SHORT).show();
							}
						} else {
							deviceController.startAdjust();
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.mensaje_not_connected), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.mensaje_avant_connected_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * After confirmation, currentConfig is reset to defaults for the device's reference and the
	 * device is asked to adjust; the same lock, status-bit and reference checks as adjustReference
	 * apply.
	 */
	private synchronized void autoProgramming() {
		try {
			if (deviceController.isConnected()) {
				if (!deviceController.isStatusBit4Set()) {
					if (!deviceController.isStatusBit8Set() && !deviceController.isStatusBit16Set()) {
						try {
							AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
							adb.setTitle(getString(R.string.action_menu_autoprogramming));
							adb.setMessage(getString(R.string.mensaje_override_question));

							adb.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									if (referenceId != deviceController.reference) {
										Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error) + ". " + AdjustUtils.formatLabel(deviceController.reference) + "  " + getString(R.string.mensaje_connected),
												Toast.LENGTH_SHORT).show();
									} else {
										try {
											currentConfig.reset((int) deviceController.reference);
											deviceController.adjustSettings();
										} catch (DeviceException e) {

											Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error), Toast.LENGTH_SHORT).show();
										}
									}
								}
							});

							adb.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});

							adb.create();
							adb.show();
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error), Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.mensaje_not_connected), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.mensaje_avant_connected_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns true only when it showed a dialog, that is when local edits are not defaults and
	 * differ from the device; the caller must not apply the device config then, since Continue
	 * does it. Returns false when nothing would be lost.
	 */
	private boolean confirmOverride() {
		flushFragment();

		if (!currentConfig.isDefault((int) referenceId) && !currentConfig.equals(deviceController.deviceConfig)) {
			AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
			adb.setTitle(getString(R.string.mensaje_override_title));
			adb.setMessage(getString(R.string.mensaje_override_question));

			adb.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					applyReference();
				}
			});

			adb.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			adb.create();
			adb.show();

			return true;
		} else {
			return false;
		}
	}

	/**
	 * The scan result returns as request 1 in onActivityResult, which starts the connection.
	 */
	private void toggleConnection() {

		if (!deviceController.isConnected()) {
			Intent intent = new Intent(this, BleScanActivity.class);
			startActivityForResult(intent, 1);
		} else {
			deviceController.disconnect();
		}
	}

	/**
	 * Label for the reference followed by " - REF." and the number, e.g. label then " - REF.123"
	 * for 123.
	 */
	private String formatReference(int ref) {
		return AdjustUtils.formatLabel(ref) + " - REF." + ref;
	}

	private void openImportExport() {
		Intent intent = new Intent(getApplicationContext(), DialogImportExport.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	/**
	 * The dialog is told whether the device is currently locked (bit 4).
	 */
	private void lockPassword() {
		if (deviceController.isConnected()) {
			PasswordDialog passwordDialog = PasswordDialog.newInstance(deviceController.isStatusBit4Set());
			passwordDialog.show(getSupportFragmentManager(), "DialogPassword");
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.mensaje_not_connected), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Connected: warns only when edits differ from the device, and on exit sends the status report
	 * and releases the device before finishing. Disconnected: warns only when edits are
	 * non-default and match none of the saved, loaded or device copies; Save opens the save dialog
	 * without finishing.
	 */
	@Override
	public void onBackPressed() {
		flushFragment();

		if (deviceController.isConnected()) {
			if (!currentConfig.isDefault((int) referenceId) && !currentConfig.equals(deviceController.deviceConfig)) {
				AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
				adb.setTitle(getString(R.string.mensaje_closing_title));
				adb.setMessage(getString(R.string.mensaje_closing_question));
				adb.setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (deviceController != null) {
							sendStatusToService();
							deviceController.release();
							updateReferenceUi();
						}
						finish();
					}
				});

				adb.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				adb.create();
				adb.show();
			} else {
				if (deviceController != null) {
					sendStatusToService();
					deviceController.release();
					updateReferenceUi();
				}
				finish();
			}
		} else {
			if (!currentConfig.isDefault((int) referenceId) && !currentConfig.equals(savedConfig) && !currentConfig.equals(loadedConfig) && !currentConfig.equals(deviceController.deviceConfig)) {
				AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
				adb.setTitle(getString(R.string.mensaje_closing_save_title));
				adb.setMessage(getString(R.string.mensaje_closing_save_question));
				adb.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						flushFragment();
						SaveConfigDialog saveDialog = SaveConfigDialog.newInstance();
						saveDialog.show(getSupportFragmentManager(), "DialogSave");
					}
				});

				adb.setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
				adb.create();
				adb.show();
			} else {
				finish();
			}
		}
	}

	/**
	 * Starts long-interval polling, then location updates every 2000 with a 1 meter minimum
	 * distance for each enabled provider, but only when fine or coarse location is granted.
	 */
	private void onDeviceConnected() {
		connectText.setText(getString(R.string.disconnect));
		connectIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_connect));
		try {
			deviceController.pollLongTime();
		} catch (DeviceException e) {
			Toast.makeText(getApplicationContext(), getString(R.string.mensaje_comunication_error), Toast.LENGTH_SHORT).show();
		}
		if ((ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			networkListener = new NetworkListener(getApplicationContext());
			gpsListener = new GpsListener(getApplicationContext());
			locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				if (networkEnabled) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 1, networkListener);
				}
				if (gpsEnabled) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 1, gpsListener);
				}
			}
		}
	}

	/**
	 * Also runs from onDestroy. Resets the device copy to defaults for the selected reference, so
	 * comparisons treat the device side as empty until the next connection.
	 */
	private void onDeviceDisconnected() {
		connectText.setText(getString(R.string.connect));
		connectIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_no_connect));
		if (locationManager != null) {
			if (networkListener != null)
				locationManager.removeUpdates(networkListener);
			if (gpsListener != null)
				locationManager.removeUpdates(gpsListener);
		}
		referencesText.setEnabled(true);
		deviceController.deviceConfig.reset(referenceId);
		updateReferenceUi();
		hideProgress();
	}

	private void openConfig() {
		DeviceChannelDialog openDialog = DeviceChannelDialog.newInstance();
		openDialog.show(getSupportFragmentManager(), "DialogOpen");
	}

	/**
	 * The device answers with one of the configuration replies 2, 8 or 18. Unlike writes, a locked
	 * device is still read; bits 8 or 16 make it skip silently.
	 */
	private void readConfig() {
		synchronized (this) {
			String msg = "";
			if (deviceController.isConnected()) {
				if (!deviceController.isStatusBit8Set() && !deviceController.isStatusBit16Set()) {
					try {
						showProgress(getString(R.string.mensaje_conf_reading), 5000);
						deviceController.readConfig();
					} catch (DeviceException e) {
						msg = getString(R.string.mensaje_conf_read_error);
					}
					updateReferenceUi();
				}

			} else {
				msg = getString(R.string.mensaje_not_connected);
			}
			if (!msg.isEmpty()) Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the reference list straight away when no edits would be lost; otherwise asks to save
	 * first, or continue without saving.
	 */
	private void selectReference() {
		flushFragment();
		if (currentConfig.isDefault((int) referenceId) || currentConfig.equals(savedConfig) || currentConfig.equals(loadedConfig)) {
			referencesDialog = ReferencesDialog.newInstance(referenceId);
			referencesDialog.show(getSupportFragmentManager(), "DialogReferences");
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
			adb.setTitle(getString(R.string.mensaje_changeRef_title));
			adb.setMessage(getString(R.string.mensaje_changeRef_question));

			adb.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					flushFragment();
					SaveConfigDialog saveDialog = SaveConfigDialog.newInstance();
					saveDialog.show(getSupportFragmentManager(), "DialogSave");
				}
			});

			adb.setNegativeButton(R.string.button_no_save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					referencesDialog = ReferencesDialog.newInstance(referenceId);
					referencesDialog.show(getSupportFragmentManager(), "DialogReferences");
				}
			});
			adb.create();
			adb.show();
		}
	}

	/**
	 * Request codes handled: 4 config loaded, 5 config saved, 8 reference chosen, 7 password
	 * entered, 1 device picked in the scan, 11 settings changed; each acts only on RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// configuration loaded from a file
		if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
			loadedConfig.copyFields(currentConfig, true, true, true);
			updateReferenceUi();
			String fileName = data.getStringExtra("filename");
			Toast.makeText(getApplicationContext(), getString(R.string.mensaje_load_config) + " " + fileName, Toast.LENGTH_SHORT).show();
		}

		// configuration saved to a file
		if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
			savedConfig.copyFields(currentConfig, true, true, true);
			String fileName = data.getStringExtra("filename");
			Toast.makeText(getApplicationContext(), getString(R.string.mensaje_save_config) + " " + fileName, Toast.LENGTH_SHORT).show();
		}

		// reference chosen
		if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
			// A missing extra falls back to the same default reference used in onCreate.
			int ref = data.getIntExtra("referencia", 532204);

			if (referenceId != ref) {
				setReference(ref);
			}
			updateReferenceUi();
		}
		// password entered
		if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
			String pwd = data.getStringExtra("password");
			try {
				if (deviceController.isConnected()) {
					showProgress("", 5000);
					deviceController.setLock(pwd);
				} else {
					String msg = getString(R.string.mensaje_not_connected);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
			} catch (DeviceException e) {
				Toast.makeText(getApplicationContext(), getString(R.string.mensaje_avant_connected_error), Toast.LENGTH_SHORT).show();
			}
		}
		// device picked in the BLE scan
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				String address = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				deviceController.connect(address);
				// Progress covers the connection attempt; the connection-state message later
				// drives the UI.
				showProgress("", 10000);
			}
		}

		// settings changed
		if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			// units only accepts 0 or 1. The timeout is applied when it is 0 or at least 10: 5 is
			// ignored, 15 is written with sendTimeout and stored locally only if the write
			// succeeds.
			int newUnits = data.getIntExtra("units", units);
			int signalLevel = data.getIntExtra("timeout_min", -1);

			if (newUnits != units) {
				if (newUnits == 1 || newUnits == 0) {
					units = newUnits;
					preferencesEditor.putInt("ASuite_units", newUnits);
					preferencesEditor.commit();
				}
			}
			if (signalLevel != deviceController.getSignalLevel()) {
				if ((signalLevel == 0) || (signalLevel >= 10)) {
					if (!sendTimeout(signalLevel)) {
						Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error), Toast.LENGTH_SHORT).show();
					} else {
						deviceController.setSignalLevel(signalLevel);
					}
				}
			}
			updateReferenceUi();
		}

	}

	/**
	 * Lets the visible page commit its edits into shared state before currentConfig is compared or
	 * sent.
	 */
	public void flushFragment() {
		ProgressCallback updatableFragment = (ProgressCallback) pagerAdapter.getPrimaryFragment();
		if (updatableFragment != null) {
			updatableFragment.onDone();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent;
		// Window features and flags are set before super.onCreate and setContentView, which
		// requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_smartkom);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			referencesList = extras.getIntegerArrayList("references_list");
		}

		preferences = getSharedPreferences("ASuite", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		deviceUuid = preferences.getString("ASuite_uuid", "00000000-0000-0000-0000-000000000000");

		// A single reference passed in the intent wins; otherwise the last stored one is used, and
		// the reference list is opened further down.
		if ((referencesList != null) && (referencesList.size() == 1)) {
			referenceId = referencesList.get(0);
		} else {
			referenceId = preferences.getInt("last_avant12_ref", 532204);
		}
		if (AdjustUtils.usesAlternateUnits(referenceId)) {
			units = preferences.getInt("ASuite_units", 1);
		} else {
			units = preferences.getInt("ASuite_units", 0);
		}

		currentConfig = new DeviceConfig(referenceId);
		savedConfig = new DeviceConfig(referenceId);
		loadedConfig = new DeviceConfig(referenceId);

		// The controller posts every reply and connection change to messageHandler.
		deviceController = new AvantDevice(messageHandler, this);

		actionBar = getSupportActionBar();
		View view = getLayoutInflater().inflate(R.layout.action_bar_menu_smartkom, null);

		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
		actionBar.setCustomView(view);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// The custom view's parent is the Toolbar; zero insets let the custom bar fill its width.
		Toolbar parent = (Toolbar) view.getParent();
		parent.setContentInsetsAbsolute(0, 0);

		Drawable background = ContextCompat.getDrawable(getApplicationContext(), R.drawable.actionbar_background);
		actionBar.setBackgroundDrawable(background);

		screenSize = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		display.getSize(screenSize);

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// screen diagonal in inches decides between the small and the big layout
		double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
		double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
		double screenInches = Math.sqrt(x + y);

		if (screenInches < 6.5) {
			layoutType = 0;
		} else {
			layoutType = 1;
		}

		pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), layoutType);

		viewPager = (ViewPager) findViewById(R.id.pager);

		viewPager.setAdapter(pagerAdapter);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int position) {

			}

			@Override
			public void onPageSelected(int position) {

				ProgressCallback updatableFragment = (ProgressCallback) pagerAdapter.getPrimaryFragment();
				if (updatableFragment != null) {
					updatableFragment.onProgress((int) referenceId);
				}
			}
		});

		LinearLayout menuBack = (LinearLayout) view.findViewById(R.id.menu_icon_back);
		menuBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		referencesText = (TextView) view.findViewById(R.id.menu_references);
		referencesText.setText(formatReference(referenceId));
		referencesText.setEnabled(true);
		referencesText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectReference();
			}
		});
		if ((referencesList == null) || (referencesList.size() != 1)) {
			selectReference();
		}

		connectText = (TextView) view.findViewById(R.id.menu_text_connect);
		connectText.setText(getString(R.string.connect));
		connectText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleConnection();
			}
		});


		connectIcon = (ImageView) view.findViewById(R.id.menu_icon_connect);
		connectIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_no_connect));
		connectIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleConnection();
			}
		});

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			AsuiteActivity.checkNotificationsEnabled(this);
		}


		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the activity finishes before the receiver, service, appContext and
		// locationReporter are set up.
		if (bluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		appContext = getApplicationContext();


		intent = new Intent(this, ASuiteService.class);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);


		locationReporter = new DeviceReportBuilder(appContext);
		adjustState = 0;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.menu_main_avant12, menu);
		updateMenuVisibility();
		return true;
	}

	/**
	 * onDeviceDisconnected runs first to stop location updates and reset the UI before the
	 * controller is released.
	 */
	@Override
	public void onDestroy() {
		onDeviceDisconnected();
		deviceController.release();

		try {
			// unregisterReceiver and unbindService throw if nothing was registered or bound, as
			// after the early return in onCreate; the exception is ignored.
			unregisterReceiver(bluetoothStateReceiver);
			if (serviceConnection != null) {
				unbindService(serviceConnection);
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_open:
			case R.id.action_menu_open:
				openConfig();
				return true;
			case R.id.action_save:
			case R.id.action_menu_save:
				showSaveDialog();
				return true;
			case R.id.action_write_config:
			case R.id.action_menu_write:
				writeConfig();
				return true;
			case R.id.action_read_config:
			case R.id.action_menu_read:
				readConfig();
				return true;
			case R.id.action_adjust:
			case R.id.action_menu_adjust:
				adjustReference();
				return true;
			case R.id.action_autoprogramming:
			case R.id.action_menu_autoprogramming:
				autoProgramming();
				return true;
			case R.id.action_menu_lock:
				lockPassword();
				return true;
			case R.id.action_menu_import_export:
				openImportExport();
				return true;
			case R.id.action_menu_about:
				showAbout();
				return true;
			case R.id.action_menu_settings:
				showSettingsDialog();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the adapter turning off matters: an active link is disconnected and the connect
	 * controls are reset. Any exception is ignored.
	 */
	BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				intent.getAction();

				if ((BluetoothAdapter.ACTION_STATE_CHANGED).equals(intent.getAction())) {
					intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
					if (state == BluetoothAdapter.STATE_OFF) {
						if (deviceController.isConnected()) {
							deviceController.disconnect();
						}
						connectText.setText(getString(R.string.connect));
						connectIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_no_connect));
					}
				}
			} catch (Exception e) {
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			asuiteService = ((ASuiteService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			asuiteService = null;
		}
	};

	/**
	 * Returns the live object, so callers edit currentConfig itself.
	 */
	public DeviceConfig getCurrentConfig() {
		return currentConfig;
	}

	public void showSettingsDialog() {
		SettingsDialogFragment settingsDialog;
		if (AdjustUtils.usesAlternateUnits(referenceId)) {
			settingsDialog = SettingsDialogFragment.newInstance(units, deviceController.getSignalLevel());
		} else {
			settingsDialog = SettingsDialogFragment.newInstance(units, deviceController.getSignalLevel());
		}
		settingsDialog.show(getSupportFragmentManager(), "dialogSettings");
	}

	/**
	 * Creates the dialog on first use with errorHandler; message text is hidden until a reply such
	 * as case 10 turns it on.
	 */
	public void showProgress(String message, int limit) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog2(this, errorHandler);
		}
		progressDialog.setMessageVisible(false);
		progressDialog.showMessage(message, limit);
	}

	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismissIfShowing();
		}
	}

	/**
	 * invalidateOptionsMenu leads to onPrepareOptionsMenu, which reruns updateMenuVisibility for
	 * the current reference.
	 */
	public void updateReferenceUi() {
		if (deviceController.isConnected()) {
			referencesText.setEnabled(false);
		} else {
			referencesText.setEnabled(true);
		}
		referencesText.setText(formatReference(referenceId));
		invalidateOptionsMenu();
		ProgressCallback updatableFragment = (ProgressCallback) pagerAdapter.getPrimaryFragment();
		if (updatableFragment != null) {
			updatableFragment.onProgress((int) referenceId);
		}
	}

	/**
	 * Returns the result of writeWord; false when disconnected, locked, or when an exception
	 * occurs.
	 */
	public boolean sendTimeout(int timeoutMin) {
		boolean ret = false;
		synchronized (this) {
			try {
				String msg = "";
				if (deviceController.isConnected()) {
					if (!deviceController.isStatusBit4Set()) {
						ret = deviceController.writeWord(timeoutMin);
					} else {
						msg = getString(R.string.mensaje_password_locked);
					}
				} else {
					msg = getString(R.string.mensaje_not_connected);
				}
				if (!msg.isEmpty()) Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
		}
		return ret;
	}

	/**
	 * Sends the channel and position with a short 2000 progress; locked devices get a toast and
	 * status bits 8 or 16 make it do nothing.
	 */
	public void adjustChannel(byte channel, byte position) {
		synchronized (this) {
			String msg = "";
			try {
				if (deviceController.isConnected()) {
					if (!deviceController.isStatusBit4Set()) {
						if (!deviceController.isStatusBit8Set() && !deviceController.isStatusBit16Set()) {
							showProgress(getString(R.string.mensaje_adjusting), 2000);
							deviceController.setChannel(channel, position);
						}
					} else {
						msg = getString(R.string.mensaje_password_locked);
					}
				} else {
					msg = getString(R.string.mensaje_not_connected);
				}
				if (!msg.isEmpty()) Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error), Toast.LENGTH_SHORT).show();
			}
		}
	}


	@Override
	public void onPause() {
		// Queues the status report when the device has a response pending.
		sendStatusToService();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// updateReferenceUi disables the label again while a device is connected.
		referencesText.setEnabled(true);
	}

}

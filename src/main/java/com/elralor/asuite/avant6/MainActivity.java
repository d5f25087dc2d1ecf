package com.elralor.asuite.avant6;

import android.app.Activity;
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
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
import widget.ConfigEntry;
import app.config.SelectionListener;
import com.elralor.asuite.common.CrashHandler;
import widget.DeviceException;
import widget.InvalidReferenceException;
import app.gesture.ModelConfig;
import app.gesture.ReferencesDialog;

import com.elralor.asuite.ASuiteService;
import com.elralor.asuite.AsuiteActivity;
import com.elralor.asuite.R;

import java.io.InvalidClassException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Activity that edits and sends the configuration of a USB-connected device. currentConfig is what
 * the UI edits, savedConfig and loadedConfig are the last saved and last loaded copies. The
 * current configuration counts as unchanged when it is the default for the reference or equals
 * either copy. While connected, it counts as unchanged when it equals the device's configuration.
 */
public class MainActivity extends AppCompatActivity {

	/*
	 * Constants
	 */

	private final static int INTENT_LOAD = 1;
	private final static int INTENT_SAVE = 2;
	private final static int INTENT_PASSWORD = 4;
	private final static int INTENT_REFERENCES = 7;
	private final static int INTENT_SELECT_CONFIG = 10;
	private static final int HANDLER_DISCONNECT = 0;
	private static final int HANDLER_CONNECT = 1;

	private static final String TAG = "ASUITE";

	/*
	 * Class attributes
	 */

	// Resources
	int reference = 532601;
	ActionBar actionBar;
	Point screenSize;
	int screenType;
	TextView referencesText;

	// User interface
	SectionsPagerAdapter pagerAdapter;
	ViewPager viewPager;
	ReferencesDialog referencesDialog;
	ProgressDialog progressDialog;

	// USB device access
	UsbManager usbManager;
	UsbDevice usbDevice;
	UsbDeviceController device;
	PendingIntent usbPermissionIntent = null;
	SendConfigTask writeTask = null;
	ApplyConfigTask adjustTask = null;

	// Configuration values
	private AvantConfig currentConfig, savedConfig, loadedConfig;
	static LocationManager locationManager;
	private GpsLocationListener gpsListener;
	private NetworkLocationListener networkListener;
	ArrayList referencesList;
	Context appContext;

	// Service and device id
	private ASuiteService asuiteService = null;
	private String uuid = "";

	// SharedPreferences
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	private ServerDataBuilder serverSender;

	// Internal state
	boolean updatesPaused = false;
	boolean configLoaded = false;
	/** True once the location settings dialog has been shown. */
	boolean locationDialogShown = false;

	/*
	 * Activity events.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No title bar, full screen and keep the screen on
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features and flags must be set before setContentView; features cannot be
		// requested once content is added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_avant6);

		// Install the handler for uncaught exceptions
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		// The intent contains the list of the references to display
		Bundle intentExtras = getIntent().getExtras();
		if (intentExtras != null) {
			// Without the extra the list stays null, so the reference comes from preferences and
			// the picker is shown.
			referencesList = intentExtras
					.getIntegerArrayList("references_list");
		}

		// Preferences to remember last reference used
		prefs = getSharedPreferences("ASuite", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		uuid = prefs.getString("ASuite_uuid", "00000000-0000-0000-0000-000000000000");

		// Use the passed reference if there is only one, otherwise the last one used
		if (referencesList != null && referencesList.size() == 1) {
			// Exactly one passed reference is used directly, and the picker is then not opened.
			reference = (int) referencesList.get(0);
		} else {
			// 532601 is used only when no reference was stored yet.
			reference = prefs.getInt("last_avant6_ref", 532601);
		}

		// Create configuration objects for the current reference
		currentConfig = new AvantConfig(reference);
		// All three copies start with the same reference, so the unsaved-change tests start from
		// matching objects.
		savedConfig = new AvantConfig(reference);
		loadedConfig = new AvantConfig(reference);

		// Create the AVANT6 control class
		device = new UsbDeviceController(handler);

		// ActionBar setup and customization
		actionBar = getSupportActionBar();

		LayoutInflater inflator = getLayoutInflater();
		View actionBarLayout = inflator.inflate(R.layout.action_bar_menu, null);
		actionBarLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		actionBar.setCustomView(actionBarLayout);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// With the AppCompat action bar, the custom view's parent is its Toolbar. Zero insets let
		// the custom layout span the full width.
		Toolbar parent = (Toolbar) actionBarLayout.getParent();
		parent.setContentInsetsAbsolute(0, 0);
		Drawable colorDrawable = ContextCompat.getDrawable(
				getApplicationContext(), R.drawable.actionbar_background);
		actionBar.setBackgroundDrawable(colorDrawable);

		// Store the screen size to apply layout changes if needed
		screenSize = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		display.getSize(screenSize);

		// Screen type - 0=small, 1=large
		// Based on the diagonal of the screen in inches,
		// the type of screen is classified as small (<6.5") or large (>=6.5")
		DisplayMetrics metrics = new DisplayMetrics();
		display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);

		// Since the density is practically the resolution in DPI, the
		// following calculates it
		double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
		double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
		// This local double shadows the Point field, which keeps the pixel size.
		double screenSize = Math.sqrt(x + y);

		if (screenSize < 6.5) {
			screenType = 0;
		} else {
			screenType = 1;
		}

		// Create the adapter that will return a fragment for each of the two
		// primary sections of the activity.
		pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), screenType);

		// Set up the ViewPager with the sections adapter.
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
				// Page changed. Set the reference on the new fragment
				SelectionListener currentListener = (SelectionListener) pagerAdapter
						.getCurrentFragment();
				// The current fragment may still be null. Fragments must implement SelectionListener
				// or this cast throws.
				if (currentListener != null) {
					currentListener.onReferenceSelected(reference);
				}
			}
		});

		LinearLayout iconLeft = (LinearLayout) actionBarLayout
				.findViewById(R.id.menu_icon_back);
		iconLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		referencesText = (TextView) actionBarLayout
				.findViewById(R.id.menu_references);
		referencesText.setText(buildReferenceLabel(reference));
		referencesText.setEnabled(true);
		referencesText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectReference();
			}
		});

		// The picker is shown at start unless exactly one reference was passed in.
		if (referencesList == null || referencesList.size() != 1) {
			selectReference();
		}

		if (Build.VERSION.SDK_INT < 29) {
			AsuiteActivity.checkNotificationsEnabled(MainActivity.this);
		}

		appContext = getApplicationContext();
		serverSender = new ServerDataBuilder(appContext);
		Intent bindIntent = new Intent(this,
				ASuiteService.class);
		// asuiteService stays null until onServiceConnected, so users must test it.
		bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		// Ask location permission and start location
		checkLocationPermission();
		// The permission request does not wait for an answer; listeners are registered only if a
		// location permission is already granted.
		startLocationUpdates();
		// The location settings dialog is shown at most once per activity instance.
		locationDialogShown = false;

	}

	/** Connection to ASuiteService. */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			asuiteService = ((ASuiteService.LocalBinder) (service))
					.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			asuiteService = null;
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// USB permission intent flags
		int usbFlags = (Build.VERSION.SDK_INT >= 23)
				? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
				: PendingIntent.FLAG_UPDATE_CURRENT;
		// FLAG_IMMUTABLE exists from API 23 and is required when targeting API 31 or newer.
		usbPermissionIntent = PendingIntent
				.getBroadcast(
						this,
						0,
						new Intent(getPackageName() + ".USB_PERMISSION"),
						usbFlags);
		referencesText.setEnabled(true);

		// Look for a supported device that is already attached and connect to it
		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		// Only devices with the vendor id and one of the two product ids below are connected. The
		// first such device with permission ends the search.
		while (deviceIterator.hasNext()) {
			usbDevice = deviceIterator.next();
			// Check first if the device can be controlled by the Asuite
			if (usbDevice.getVendorId() == 11645 && (usbDevice.getProductId() == 4 || usbDevice.getProductId() == 8)) {
				// Check if we have permission for the device
				if (usbManager.hasPermission(usbDevice)) {
					// Get the interface
					if (usbDevice.getInterfaceCount() > 0) {
						try {
							device.connect(getApplicationContext(), usbDevice);
							// If the current reference is different from the configuration the user has to confirm
							if (confirmOverride() == false) {
								// Runs only when confirmOverride showed no dialog; if it did,
								// applyCurrentReference runs later from that dialog's continue
								// button, or not at all on cancel.
								applyCurrentReference();
							}

							// If permission is granted but location is disabled, ask to enable it when a recognized model connects
							if (AsuiteActivity.hasLocationPermission(getApplicationContext()) &&
									!AsuiteActivity.isLocationEnabled(getApplicationContext()) &&
									(ModelConfig.isKnownModel(device.reference) || ModelConfig.isPrimaryModel(device.reference)) &&
									!locationDialogShown) {
								// Only when location permission is granted but location is off,
								// for a recognized model.
								showLocationSettingsDialog();
								locationDialogShown = true;
							}

							// Show connected message with model label
							String msgConnected = ModelConfig.getModelLabel(device.reference)
									+ " " + ModelConfig.getModelSuffix(device.reference)
									+ "  " + getString(R.string.mensaje_connected);
							Toast.makeText(getApplicationContext(), msgConnected, Toast.LENGTH_SHORT).show();

						} catch (InvalidReferenceException e) {
							AlertDialog.Builder adb = new AlertDialog.Builder(this);
							adb.setTitle(getString(R.string.mensaje_invalid_ref_title));
							adb.setMessage(getString(R.string.mensaje_invalid_ref) + " " + device.reference + ".\r\n" + getString(R.string.mensaje_invalid_ref_update));
							adb.setPositiveButton(R.string.button_ok,null);
							adb.setIcon(android.R.drawable.ic_dialog_alert);
							adb.create();
							adb.show();
							// Returning here skips registerReceiver below, so detach broadcasts
							// are not received until the next successful resume.
							return;
						} catch (DeviceException e) {
							Toast.makeText(getApplicationContext(), getString(R.string.mensaje_avant_connected_error), Toast.LENGTH_SHORT).show();
						}
					}
					// The break is reached only for a device with permission; devices without it
					// are skipped and the loop continues.
					break;
				}
			}
		}

		// Register to receive broadcast intents
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// Registered on every resume and unregistered in onPause.
		registerReceiver(usbReceiver, filter);
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "MainActivity-> onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		try {
			if (serviceConnection != null) {
				// unbindService throws if not bound; the exception is discarded.
				unbindService(serviceConnection);
			}
		} catch (Exception e) {
		}
		if (locationManager != null) {
			if (networkListener != null) {
				locationManager.removeUpdates(networkListener);
			}
			if (gpsListener != null) {
				locationManager.removeUpdates(gpsListener);
			}
		}
		super.onDestroy();
	}

	/**
	 * Handler for callbacks from the device
	 * 
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		private int dialogState = 0;
		private String outText = "";
		private int spareCount = 0;
		private int stepCount = 0;
		private Boolean adjusting = false;
		private int adjustingValidatedCount = 0;
		@Override
		public void handleMessage(Message msg) {

			// Runs on the main looper. Message 0 closes a showing progress dialog and re-reads the
			// device; 1 and 3 open a non-cancelable progress dialog.
			switch (msg.what) {
				case HANDLER_DISCONNECT:
					// Close the progress dialog if it is showing
					if ((progressDialog != null) && progressDialog.isShowing()) {
						// Only acts when a dialog is showing, so repeated 0 messages do nothing.
						progressDialog.dismiss();
						outText = "";
						stepCount = 0;
						// Re-read the device state if it is free
						if ((device.isConnected()) && (!device.isStatusFlag8()) && (!device.isStatusFlag16())) {
							// The re-read is skipped while status flag 8 or 16 is set, the same
							// busy test used by adjust, read and write.
							try {
								// Short pause before reading
								Thread.sleep(500);
								device.readConfig();
								if (ModelConfig.isLegacyVariant(device.reference) && device.serial.equals("00000000000000")) {
									device.readSerialNumber();
								}
								device.setReady(true);
							} catch (Exception e) {
							}
						}

						// Apply current reference
						applyCurrentReference();

						// Restore dialog state
						dialogState = 0;
					}
					break;

				case HANDLER_CONNECT:
				case 3:
					outText = "";
					if ((progressDialog != null) && progressDialog.isShowing()) {
						// The user cannot cancel or touch outside either dialog, so it stays until
						// message 0 or a detach closes it.
						progressDialog.dismiss();
						// Replace the dialog with a new non cancelable one
						progressDialog = new ProgressDialog(
								MainActivity.this);
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setTitle(getString(R.string.mensaje_adjusting));
						progressDialog.setMessage("");
						progressDialog.setProgressNumberFormat(null);
						progressDialog.setProgressPercentFormat(null);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog
								.setIndeterminateDrawable(ContextCompat
										.getDrawable(getApplicationContext(),
												R.drawable.avant9_progress_indeterminate_horizontal_holo_light));
						progressDialog.setIndeterminate(true);
						progressDialog.show();
					} else {
						progressDialog = new ProgressDialog(
								MainActivity.this);
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setTitle(getString(R.string.mensaje_adjusting));
						progressDialog.setMessage("");
						progressDialog.setIndeterminate(true);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setProgressNumberFormat(null);
						progressDialog.setProgressPercentFormat(null);
						progressDialog.setIndeterminateDrawable(ContextCompat
								.getDrawable(getApplicationContext(),
										R.drawable.avant9_progress_indeterminate_horizontal_holo_light));
						progressDialog.show();
					}
					dialogState = 1;
					break;
			}
		}
	};

	/**
	 * Receives USB detachment messages
	 * 
	 */
	
	BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On detach, saveLocation and saveHistoryEntry both require device.isReady(), so they
			// must run before setReady(false); swapping the order would silently skip both.
			Boolean connected = false;
			// If device is detached: no more connected
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {

				// Save current location and history
				if ((device != null)) {
					saveLocation();
					saveHistoryEntry();
					device.setReady(false);
				}
				// Stop position updates
				if (locationManager != null) {
					if (networkListener != null) {
						locationManager.removeUpdates(networkListener);
					}
					if (gpsListener != null) {
						locationManager.removeUpdates(gpsListener);
					}
				}

				// Close progress dialog and release the device
				if ((progressDialog != null) && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (device != null) {
					// Read before release() so the warning below reflects the state at detach.
					connected = device.isConnected();
					if (connected == true) {
						Toast.makeText(getApplicationContext(), getString(R.string.mensaje_avant_not_connected), Toast.LENGTH_SHORT).show();
					}
					device.release();
				}

				// Allow change reference
				referencesText.setEnabled(true);

				// Called before every comparison of currentConfig, as in confirmOverride,
				// selectReference and onBackPressed.
				saveCurrentFragment();
				if ((connected == true) && (currentConfig.isDefault(reference) == false) && (currentConfig.equals(device.config) == false)) {
					AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
					adb.setTitle(getString(R.string.mensaje_disconnect_warning_title));
					adb.setMessage(getString(R.string.mensaje_disconnect_warning));
					adb.setPositiveButton(R.string.button_ok,null);
					adb.setIcon(android.R.drawable.ic_dialog_alert);
					adb.create();
					adb.show();
				}
				// The device copy returns to the defaults of the selected reference once the unit
				// is gone.
				device.config.reset(reference);
				refreshViews();
			}
		}
	};

	/**
	 * Receives results from called activities: load, save, password,
	 * references and configuration selection.
	 */
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Loaded configuration, the filename comes in the "filename" extra
		if (requestCode == INTENT_LOAD) {
			if (resultCode == Activity.RESULT_OK) {
				// Show the new configuration with the new values
				try {
					// Records what is shown now as the loaded baseline, so selectReference and
					// onBackPressed treat it as unchanged.
					loadedConfig.copyFrom(currentConfig);
					refreshViews();
					String loadedFile = data.getStringExtra("filename");
					Toast.makeText(getApplicationContext(), getString(R.string.mensaje_load_config) + " " + loadedFile, Toast.LENGTH_SHORT).show();
				} catch (InvalidClassException e) {
				}
			}
		}

		if (requestCode == INTENT_SAVE) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// The saved baseline is what lets the reference picker and back button skip
					// the save prompt afterwards.
					savedConfig.copyFrom(currentConfig);
					String savedFile = data.getStringExtra("filename");
					Toast.makeText(getApplicationContext(), getString(R.string.mensaje_save_config) + " " + savedFile, Toast.LENGTH_SHORT).show();
				} catch (InvalidClassException e) {
				}
			}
		}

		if (requestCode == INTENT_PASSWORD) {
			if (resultCode == Activity.RESULT_OK) {
				String password = data.getStringExtra("password");
				try {
					int result;
					String message = "";
					if (device.isConnected()) {
						// Only a result of 1 counts as success.
						result = device.lockUnit(password);
						if (result == 1) {
							message = getString(R.string.mensaje_password_ok);
						} else {
							message = getString(R.string.mensaje_password_error);
						}
						refreshViews();
					} else {
						message = getString(R.string.mensaje_not_connected);
					}
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				} catch (DeviceException e) {
					Toast.makeText(getApplicationContext(), getString(R.string.mensaje_avant_connected_error), Toast.LENGTH_SHORT).show();
				}
			}
		}

		if (requestCode == INTENT_REFERENCES) {
			if (resultCode == Activity.RESULT_OK) {
				// Defaults to 532601 when the extra is missing.
				int tempRef = data.getIntExtra("referencia", 532601);
				// Nothing is persisted or reset when the same reference is picked again; the
				// current edits are kept.
				if (reference != tempRef) {
					reference = tempRef;
					prefsEditor.putInt("last_avant6_ref", reference);
					// commit writes synchronously, so the reference survives an immediate process
					// exit.
					prefsEditor.commit();
					currentConfig.reset(reference);
					pagerAdapter.notifyDataSetChanged();
				}
				refreshViews();
			}
		}

		if (requestCode == INTENT_SELECT_CONFIG) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					int tempRef = Integer.parseInt(data.getStringExtra("ref"));
					AvantConfig tempConfig = data.getParcelableExtra("config");
					if (reference != tempRef) {
						reference = tempRef;
						pagerAdapter.notifyDataSetChanged();
					}
					// Current is filled first and then copied into loaded, so the two compare
					// equal and the selection counts as unchanged.
					currentConfig.copyFrom(tempConfig);
					loadedConfig.copyFrom(currentConfig);
					refreshViews();
					String loadedFile = data.getStringExtra("description");
					Toast.makeText(getApplicationContext(), getString(R.string.mensaje_load_config) + " " + loadedFile, Toast.LENGTH_SHORT).show();
				} catch (InvalidClassException e) {
				}
			}
		}
	}

	/**
	 * Initializes the contents of the Activity's standard options menu. 
	 * 
	 */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main_avant6, menu);
		return true;
	}

	/**
	 * Runs the action of the selected menu item
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Each action has two ids, one per menu location, and both run the same method.
		if (id == R.id.action_adjust || id == R.id.action_menu_adjust) {
			adjustDevice();
			return true;
		} else if (id == R.id.action_lock || id == R.id.action_menu_lock) {
			lockDevice();
			return true;
		} else if (id == R.id.action_menu_about) {
			showAbout();
			return true;
		} else if (id == R.id.action_menu_history) {
			showHistory();
			return true;
		} else if (id == R.id.action_menu_import_export) {
			importExport();
			return true;
		} else if (id == R.id.action_menu_open || id == R.id.action_open) {
			openConfig();
			return true;
		} else if (id == R.id.action_menu_read || id == R.id.action_read_config) {
			readConfig();
			return true;
		} else if (id == R.id.action_menu_save || id == R.id.action_save) {
			saveConfig();
			return true;
		} else if (id == R.id.action_menu_temp) {
			showTempDialog();
			return true;
		} else if (id == R.id.action_menu_write || id == R.id.action_write_config) {
			writeConfig();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks and shows about dialog
	 * 
	 */

	private void showAbout() {
		String lblFirmware = "--";
		String lblHardware = "--";
		String lblReference = "--";
		if (device.isConnected()) {
			// Same firmware format as saveLocation: "major.minor", with a third part only when
			// statusByte3 is positive.
			lblFirmware = "" + (int) device.statusByte1 + "."
					+ (int) device.statusByte2;
			if (device.statusByte3 > 0) {
				lblFirmware += "." + (int) device.statusByte3;
			}
			lblHardware = "" + (int) device.statusByte4 + "."
					+ (int) device.statusByte5;
			if (device.statusByte6 > 0) {
				lblHardware += "." + (int) device.statusByte6;
			}
			lblReference = "" + device.reference;
		} else {
			// Without a device, the selected reference is shown instead of the device's.
			lblReference = "" + reference;
		}

		String lblVersionNumber = "--";
		PackageManager packageManager = getApplicationContext()
				.getPackageManager();
		try {
			PackageInfo pInfo = packageManager.getPackageInfo(
					getApplicationContext().getPackageName(), 0);
			lblVersionNumber = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		AboutDialogFragment dialog = AboutDialogFragment.newInstance(
				getString(R.string.text_about), lblVersionNumber, lblFirmware,
				lblHardware, lblReference);
		dialog.show(getSupportFragmentManager(), "DialogAbout");
	}

	/** Registers GPS and network location listeners. */
	private void startLocationUpdates() {
		try {
			// Either permission is enough here, unlike checkLocationPermission, which needs both.
			if ((ContextCompat.checkSelfPermission(appContext,
					android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					|| (ContextCompat.checkSelfPermission(
							appContext,
							android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				networkListener = new NetworkLocationListener(
						getApplicationContext());
				gpsListener = new GpsLocationListener(
						getApplicationContext());
				locationManager = (LocationManager) appContext
						.getSystemService(Context.LOCATION_SERVICE);
				// Updates every 2000 ms or 1 metre at most, per provider.
				if (locationManager != null) {
					// Get GPS coordinates
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 2000, 1,
							gpsListener);
					Location location = locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					// Seeds the listener with the last known fix; updateLocation ignores null.
					gpsListener.updateLocation(location);

					// Get Network coordinates
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 2000, 1,
							networkListener);

					Location loc = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					networkListener.updateLocation(loc);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Listens for location updates from the GPS provider.
	 */
	private static class GpsLocationListener implements
			LocationListener {
		/** Android context. */
		Context context;
		/** Latest received GPS location. */
		Location location;

		/** Creates a new GPS listener bound to the given context. */
		public GpsLocationListener(Context context) {
			this.context = context;
			// Starts at latitude and longitude 0, which callers treat as having no fix.
			this.location = new Location(
					LocationManager.GPS_PROVIDER);
		}

		/** Returns the latest GPS location, or an empty Location. */
		public Location getLocation() {
			return this.location;
		}

		/** Updates the stored location if the given one is not null. */
		public void updateLocation(Location location) {
			if (location != null) {
				// set() copies into the held object, so the instance from getLocation is always
				// the same and sees later fixes.
				this.location.set(location);
			}
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location == null) {
				return;
			}

			this.location.set(location);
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
	 * Listens for location updates from the network provider.
	 */
	private static class NetworkLocationListener implements
			LocationListener {
		/** Android context. */
		Context context;
		/** Latest received network location. */
		Location location;

		/** Creates a new network listener bound to the given context. */
		public NetworkLocationListener(Context context) {
			this.context = context;
			this.location = new Location(
					LocationManager.NETWORK_PROVIDER);
		}

		/** Returns the latest network location, or an empty Location. */
		public Location getLocation() {
			return this.location;
		}

		/** Updates the stored location if the given one is not null. */
		public void updateLocation(Location location) {
			if (location != null) {
				this.location.set(location);
			}
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location == null) {
				return;
			}

			this.location.set(location);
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
	 * Returns true only when both permissions are granted. Otherwise it asks for fine location
	 * with request code 1, and the answer comes asynchronously.
	 */
	public boolean checkLocationPermission() {
		int permissionFine = ContextCompat
				.checkSelfPermission(this,
						android.Manifest.permission.ACCESS_FINE_LOCATION);
		int permissionCoarse = ContextCompat
				.checkSelfPermission(this,
						android.Manifest.permission.ACCESS_COARSE_LOCATION);

		if (permissionFine == PackageManager.PERMISSION_GRANTED
				&& permissionCoarse == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			ActivityCompat.requestPermissions(
					this,
					new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
					1);
			return false;
		}
	}

	/** Returns the current configuration of the TV */
	public AvantConfig getConfig() {
		// Returns the live object, not a copy.
		return this.currentConfig;
	}

	/**
	 * Adjusts de TV for the current configuration
	 */
	
	private void adjustDevice() {
		// Checks run in this order: not connected, locked (flag 4), busy (flag 8 or 16), write
		// task running. A matching configuration adjusts directly, and a differing one asks before
		// sending.
		synchronized (this) {
			try {
				if (!device.isConnected()) {
					Toast.makeText(getApplicationContext(), getString(R.string.mensaje_not_connected), Toast.LENGTH_SHORT).show();
				} else if (device.isStatusFlag4()) {
					Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
				} else if (device.isStatusFlag8() || device.isStatusFlag16()) {
					// Device busy, nothing to do
				} else if (writeTask != null && writeTask.getStatus() == AsyncTask.Status.RUNNING)
				{
					// A configuration is being sent, nothing to do
				} else if (currentConfig.equals(device.config)) {
					// The device already holds this configuration, so only the adjust step is
					// needed.
					device.adjust();
				} else {
					// The configuration differs from the device's, ask before sending it
					try {
						AlertDialog.Builder adb = new AlertDialog.Builder(this);
						adb.setTitle(getString(R.string.mensaje_adjust_override_title));
						adb.setMessage(getString(R.string.mensaje_adjust_override));
						adb.setPositiveButton(R.string.button_continuar,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								// The operation is performed only if the new reference is the same as the TV reference
								if (reference != device.reference) {
									// The new reference don't match, repeating the message
									Toast.makeText(getApplicationContext(),
											getString(R.string.mensaje_conf_send_error)
													+ ". "
													+ ModelConfig.getModelLabel(device.reference)
													+ " " + ModelConfig.getModelSuffix(device.reference) + "  "
													+ getString(R.string.mensaje_connected),
											Toast.LENGTH_SHORT).show();
								} else {
									// The reference is compared again at click time, so the task
									// starts only when the selected reference still matches the
									// connected one.
									adjustTask = new ApplyConfigTask();
									adjustTask.execute();
								}
							}
						});
						adb.setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which)
							{
								// If canceled, just dismiss the dialog
							}
						});
						adb.create();
						adb.show();
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.mensaje_conf_send_error),
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (DeviceException ex) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.mensaje_avant_connected_error),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Checks if the current configuration matches the TV's configuration
	 * @return Returns true if a dialog was created
	 */
	
	private boolean confirmOverride() {
		saveCurrentFragment();
		// Only a non-default configuration that differs from the device's counts as user edits
		// worth asking about.
		if ((currentConfig.isDefault(reference) == false) && (currentConfig.equals(device.config) == false)) {
			// Changed configuration
			AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
			adb.setTitle(getString(R.string.mensaje_override_title));
			adb.setMessage(getString(R.string.mensaje_override_question));
			adb.setPositiveButton(R.string.button_continuar,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					applyCurrentReference();
				}
			});
			adb.setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					// If canceled, just dismiss the dialog
				}
				});
			adb.create();
			adb.show();
			return true;
		}
		return false;
	}

	/**
	 * Sets the device reference, tells the fragments and refresh visual items
	 * Changes the fragments, loads the device values and refresh the UI
	 */
	
	private void applyCurrentReference() {
		// Take the reference and configuration from the device
		try {
			// The connected device decides the reference. It is stored as the last one used so the
			// next start opens on it.
			if (reference != device.reference) {
				reference = device.reference;
				prefsEditor.putInt("last_avant6_ref", reference);
				prefsEditor.commit();
				// The reset to the new reference comes before copyFrom, so the copy lands in a
				// configuration of the right reference.
				currentConfig.reset(reference);
				pagerAdapter.notifyDataSetChanged();
			}
			currentConfig.copyFrom(device.config);
			if (referencesDialog != null) {
				referencesDialog.dismiss();
			}
			referencesText.setText(buildReferenceLabel(reference));
			// The reference label stays disabled while a device is applied; the detach receiver
			// and onResume enable it again.
			referencesText.setEnabled(false);
			refreshViews();
		} catch (InvalidClassException e) {
		}
	}


	/** Makes a human-readable label from the TV reference */
	private String buildReferenceLabel(int reference) {
		// For 532601 the result is the model label, two spaces, the suffix, then " - REF.532601".
		if (screenType == 0) {
			return ModelConfig.getModelLabel(reference) +
					"  " + ModelConfig.getModelSuffix(reference) +
					" - REF." + reference;
		} else {
			return ModelConfig.getModelLabel(reference) +
					"  " + ModelConfig.getModelSuffix(reference) +
					" - REF." + reference;
		}
	}

	/**
	 * Shows the history dialog
	 */
	
	private void showHistory() {
		HistoryDialog dialog = HistoryDialog.newInstance();
		dialog.show(getSupportFragmentManager(), "DialogHistory");
	}

	/**
	 * Opens the import/export screen
	 */
	
	private void importExport() {
		Intent intent = new Intent(getApplicationContext(),DialogImportExport.class);
		Bundle extras = new Bundle();
		// History is offered only for known models, the only ones saveHistoryEntry records.
		if (ModelConfig.isKnownModel(reference)) {
			// Show export/import/history options
			extras.putBoolean("viewHistory", true);
		} else {
			// Show only export/import options
			extras.putBoolean("viewHistory", false);
		}
		intent.putExtras(extras);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	/**
	 * Locks the device with password
	 * 
	 */
	
	private void lockDevice() {
		if (device.isConnected()) {
			PasswordDialog dialog = PasswordDialog.newInstance();
			dialog.show(getSupportFragmentManager(), "DialogLock");
		} else {
			Toast.makeText(getApplicationContext(),getString(R.string.mensaje_not_connected),Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens a saved configuration file.
	 * 
	 */
	
	private void openConfig() {
		LoadConfigDialog dialog = LoadConfigDialog.newInstance();
		dialog.show(getSupportFragmentManager(), "DialogOpen");
	}

	/**
	 * Executes the configuration reading from the connected device.
	 */
	
	private void readConfig() {
		synchronized (this) {
			String alertMessage = "";

			if (device.isConnected()) {
				if (device.isStatusFlag8() || device.isStatusFlag16()) {
					// Oop, flags are activated!
				} else {
					try {
						device.readConfig();
						alertMessage = getString(R.string.mensaje_conf_read);
						// Any override prompt comes after the read, so it compares against the
						// fresh device configuration.
						if (confirmOverride() == false) {
							applyCurrentReference();
						}
						if (ModelConfig.isLegacyVariant(device.reference) && device.serial.equals("00000000000000")) {
							device.readSerialNumber();
						}
					}
					catch (DeviceException ex)
					{
						alertMessage = getString(R.string.mensaje_conf_read_error);
					}
					refreshViews();
				}
			} else {
				alertMessage = getString(R.string.mensaje_not_connected);
			}
			Toast.makeText(getApplicationContext(), alertMessage,Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the references dialog.
	 */
	
	private void selectReference() {
		saveCurrentFragment();
		// The reference picker opens directly only when nothing would be lost: default, saved or
		// loaded configuration.
		if ((currentConfig.isDefault(reference)) ||
		    (currentConfig.equals(savedConfig)) ||
		    (currentConfig.equals(loadedConfig))) {
			referencesDialog = ReferencesDialog.newInstance();
			referencesDialog.show(getSupportFragmentManager(), "DialogReferences");
		} else {
			// Unsaved changes, offer to save them first
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(getString(R.string.mensaje_changeRef_title));
			adb.setMessage(getString(R.string.mensaje_changeRef_question));
			adb.setPositiveButton(R.string.button_save,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						// After saving from here, the picker is not reopened automatically.
						saveCurrentFragment();
						SaveConfigDialog saveDialog = SaveConfigDialog
								.newInstance();
						saveDialog.show(getSupportFragmentManager(), "DialogSave");
					}
				});
			adb.setNegativeButton(R.string.button_no_save,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						referencesDialog = ReferencesDialog
								.newInstance();
						referencesDialog.show(getSupportFragmentManager(), "DialogReferences");
					}
				});
			adb.create();
			adb.show();
		}
	}

	/**
	 * Saves the current TV status in history
	 * 
	 */
	
	private void saveHistoryEntry() {
		if (device.isReady() == true) {
			if (ModelConfig.isKnownModel(device.reference)) {
				boolean gpsAvailable = false, networkAvailable = false;
				// A fix counts as available only when both latitude and longitude are non-zero,
				// because the listeners start at 0,0.
				if ((gpsListener != null) && (networkListener != null)) {
					// Both location listeners exist, check their locations
					if ((gpsListener.getLocation().getLatitude() != 0)
							&& (gpsListener.getLocation().getLongitude() != 0))
						gpsAvailable = true;
					if ((networkListener.getLocation().getLatitude() != 0)
							&& (networkListener.getLocation().getLongitude() != 0))
						networkAvailable = true;
				}

				Location location;
				if (gpsAvailable == false && networkAvailable == false) {
					// Unknown location
					location = new Location(LocationManager.GPS_PROVIDER);
				} else if (gpsAvailable == true && networkAvailable == false) {
					// Only gps is working
					location = gpsListener.getLocation();
				} else if (gpsAvailable == true && networkAvailable == true) {
					// Both location providers are available. Use the most
					// accurate one
					if (gpsListener.getLocation().getAccuracy() < networkListener.getLocation().getAccuracy()) {
						// A smaller accuracy radius is better. For example, GPS at 5 m and network
						// at 30 m picks GPS; equal values pick network.
						location = gpsListener.getLocation();
					} else {
						location = networkListener.getLocation();
					}
				} else {
					// Only the network location is available
					location = networkListener.getLocation();
				}

				FileStore saver = new Avant6ConfigStoreV2();
				String fileName = "avant6_history.xml";
				String filePath = saver.getFilePath(this, fileName);
				saver.listFiles(this, filePath);
				// This local String shadows the reference field for the rest of the method.
				String reference = String.valueOf(this.reference);
				String locationStr = location.getLatitude() + ","
						+ location.getLongitude();
				String sn = device.serial;
				Calendar currDateTime = Calendar.getInstance();
				// Must stay identical to the format parsed in findMatchingHistoryIndex.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"dd/MM/yyyy HH:mm:ss", Locale.getDefault());
				String currentDateTime = sdf.format(currDateTime.getTime());
				String position = "";
				// Only the longitude is tested; a zero longitude is shown as no location.
				if (location.getLongitude() == 0) {
					position = getString(R.string.text_no_location);
				} else {
					Geocoder geocoder = new Geocoder(this, Locale.getDefault());
					try {
						List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						Address obj = addresses.get(0);
						position = obj.getAddressLine(0);
					} catch (Exception e2) {
						// Reached when the geocoder throws or returns an empty list. String.format
						// uses the default locale, so 40.4168, -3.7038 becomes "40.41680,
						// -3.70380", or "40,41680, -3,70380" under a comma-decimal locale.
						position = String.format("%.5f", location.getLatitude()) + ", " + String.format("%.5f", location.getLongitude());
					}
				}

				// Search for the specified item
				int idx = findMatchingHistoryIndex(saver, sn, currentDateTime, location);
				// A match within two hours goes through addEntry at its index; otherwise saveEntry
				// stores a new one.
				if (idx != -1) {
					saver.addEntry(idx, sn, reference, locationStr,
							currentDateTime, position, device.config);
				} else {
					// Keeps the history near a thousand entries by removing one item before adding
					// past that size.
					if (saver.items.size() > 1000) {
						// Sort in ascending date order, oldest first
						saver.sortByDate(false);
						saver.items.remove(0);
					}
					saver.saveEntry(sn, reference, locationStr,
							currentDateTime, position, device.config);
				}
				// Always keep the history sorted by date in descending order, newest first
				saver.sortByDate(true);
				saver.writeFile(this, filePath);
			}
		}
	}

	/**
	 * Saves the current configuration in the APP
	 */
	
	private void saveConfig() {
		saveCurrentFragment();
		SaveConfigDialog dialog = SaveConfigDialog.newInstance();
		dialog.show(getSupportFragmentManager(), "DialogSave");
	}

	/**
	 * Saves the current location in the preferences and queues the device
	 * data in the service
	 */
	
	private void saveLocation() {
		// Only ready devices of a primary model are reported.
		if (device.isReady() && ModelConfig.isPrimaryModel(device.reference)) {
			boolean gpsAvailable = false, networkAvailable = false;

			if ((gpsListener != null) && (networkListener != null)) {
				// Both location listeners exist, check their locations
				if ((gpsListener.getLocation().getLatitude() != 0) && (gpsListener.getLocation().getLongitude() != 0))
					gpsAvailable = true;
				if ((networkListener.getLocation().getLatitude() != 0) && (networkListener.getLocation().getLongitude() != 0))
					networkAvailable = true;
			}

			// With no live fix, the last stored fix is reused and marked with a "simulated" extra;
			// nothing is sent if none was stored.
			if (gpsAvailable == false && networkAvailable == false) {
				// Unknown location. Get preferences
				float longitude = prefs.getFloat("ASuite_loc_long",0);
				float latitude = prefs.getFloat("ASuite_loc_lat",0);
				float altitude = prefs.getFloat("ASuite_loc_alt",0);
				prefs.getFloat("ASuite_loc_acc",0);
				if (longitude != 0 && latitude != 0) {
					// Saved position, convert it to a location object
					Location location = new Location("");
					location.setLongitude(longitude);
					location.setLatitude(latitude);
					location.setAltitude(altitude);
					Bundle extras = new Bundle();
					extras.putBoolean("simulated", true);
					location.setExtras(extras);
					serverSender.updateLocation(location);
				}
			} else {
				Location location;
				if (gpsAvailable == true && networkAvailable == false) {
					// Only gps is working
					location = gpsListener.getLocation();
					serverSender.updateLocation(location);
				} else if (gpsAvailable == true && networkAvailable == true) {
					// Both location providers are available. Use the most
					// accurate one
					if (gpsListener.getLocation().getAccuracy() < networkListener.getLocation().getAccuracy()) {
						location = gpsListener.getLocation();
						serverSender.updateLocation(location);
					} else {
						location = networkListener.getLocation();
						serverSender.updateLocation(location);
					}
				} else {
					// Only the network location is available
					location = networkListener.getLocation();
					serverSender.updateLocation(location);
				}

				// Stored as float, which near 40 degrees steps by about 3.8e-6 degrees, under half
				// a metre.
				prefsEditor.putFloat("ASuite_loc_lat", (float) location.getLatitude());
				prefsEditor.putFloat("ASuite_loc_long",(float) location.getLongitude());
				prefsEditor.putFloat("ASuite_loc_acc", location.getAccuracy());
				prefsEditor.putFloat("ASuite_loc_alt", (float) location.getAltitude());
				prefsEditor.commit();
			}

			// Queue the device data in the service
			if (device.statusByte1 != 0) {
				// Only when the firmware version is known
				String firmware = "" + (int) device.statusByte1 + "."
						+ (int) device.statusByte2;

				// The third firmware part is appended only when positive. For example, bytes 2,5,0
				// give "2.5" and 2,5,1 give "2.5.1".
				if (device.statusByte3 > 0) {
					firmware += "." + (int) device.statusByte3;
				}
				try {
				String deviceID =  uuid;
				String data = serverSender.buildData(deviceID, device.reference,device.serial, firmware, device.config);
				JSONObject jsonObject = new JSONObject(data);
				// The service is bound asynchronously from onCreate. Until onServiceConnected
				// runs, the built record is dropped.
				if (this.asuiteService != null) {
					this.asuiteService.enqueue(jsonObject);
				}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Shows the temperature dialog
	 * 
	 */
	
	private void showTempDialog() {
		if (device.isConnected()) {
			TemperatureDialog tempDialog = TemperatureDialog.newInstance();
			tempDialog.show(getSupportFragmentManager(), "DialogTemp");
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.mensaje_not_connected),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the current configuration to the device.
	 */
	
	private void writeConfig() {
		synchronized (this) {
			// The fragment is flushed first so the values sent include what is on screen.
			saveCurrentFragment();

			try {
				if (device.isConnected()) {
					// A configuration for another reference is never sent.
					if (reference != device.reference) {
						// Changed reference, show warning.
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.mensaje_conf_send_error)
										+ ". "
										+ ModelConfig.getModelLabel(device.reference)
										+ " " + ModelConfig.getModelSuffix(device.reference) + "  "
										+ getString(R.string.mensaje_connected),
								Toast.LENGTH_SHORT).show();
					} else if (!device.isStatusFlag4()) {
						if (device.isStatusFlag8() || device.isStatusFlag16()) {
							// Oop, flags are activated!
						} else {
							writeTask = new SendConfigTask();
							writeTask.execute();
						}
					} else {
						String alertMessage = getString(R.string.mensaje_password_locked);
						Toast.makeText(getApplicationContext(), alertMessage, Toast.LENGTH_SHORT).show();
					}
				} else {
					String alertMessage = getString(R.string.mensaje_not_connected);
					Toast.makeText(getApplicationContext(), alertMessage, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),getString(R.string.mensaje_conf_send_error),Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Exits application
	 */
	
	@Override
	public void onBackPressed() {
		saveCurrentFragment();
		// While connected, only edits that differ from the device's configuration trigger the exit
		// warning.
		if (device.isConnected() == true) {
			if ((currentConfig.isDefault(reference) == false) && (currentConfig.equals(device.config) == false)) {
				// Show warning to close application
				AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
				adb.setTitle(getString(R.string.mensaje_closing_title));
				adb.setMessage(getString(R.string.mensaje_closing_question));
				adb.setPositiveButton(R.string.button_exit,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						// Save location and history, disconnect and close
						if ((device != null)) {
							// Same order as on detach: location and history are saved while the
							// device is still ready, then it is marked not ready and disconnected.
							saveLocation();
							saveHistoryEntry();
							device.setReady(false);
							device.disconnect();
							refreshViews();
						}
						finish();
					}
				});
				adb.setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						// If canceled, just dismiss the dialog
					}
				});
				adb.create();
				adb.show();
			} else {
				// Save current location
				if ((device != null)) {
					saveLocation();
					saveHistoryEntry();
					device.setReady(false);
					device.disconnect();
					refreshViews();
				}
				finish();
			}
		} else {
			// Without a device, matching the last device configuration also counts as having
			// nothing to save.
			if ((currentConfig.isDefault(reference))
					|| ((currentConfig.equals(savedConfig)))
					|| ((currentConfig.equals(loadedConfig)))
					|| ((currentConfig.equals(device.config)))) {
				// Closing without save
				finish();
			} else {
				// Unsaved changes, offer to save them
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(getString(R.string.mensaje_closing_save_title));
				adb.setMessage(getString(R.string.mensaje_closing_save_question));
				adb.setPositiveButton(R.string.button_save,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						saveCurrentFragment();
						SaveConfigDialog saveDialog = SaveConfigDialog
								.newInstance();
						saveDialog.show(getSupportFragmentManager(), "DialogSave");
					}
				});
				adb.setNegativeButton(R.string.button_exit,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						finish();
					}
				});
				adb.create();
				adb.show();
			}
		}
	}

	/**
	 * Saves location and history, disconnects and unregisters the USB receiver.
	 */
	
	@Override
	public void onPause() {
		if (device != null) {
			// Every pause saves, marks the device not ready and disconnects it; onResume scans the
			// attached devices and reconnects, so each pause and resume pair is a full reconnect.
			saveLocation();
			saveHistoryEntry();
			device.setReady(false);
			device.disconnect();
			refreshViews();
		}
		try {
			// The receiver may not be registered, because onResume returns early on an invalid
			// reference before registering it; unregisterReceiver would then throw.
			unregisterReceiver(usbReceiver);
		} catch (Exception e1) {
		}

		super.onPause();
	}

	/**
	 * Restores the configuration and reference values.
	 */
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (locationManager != null) {
				if (networkListener != null) {
					locationManager.removeUpdates(networkListener);
				}
				if (gpsListener != null) {
					locationManager.removeUpdates(gpsListener);
				}
			}
			startLocationUpdates();
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if ((savedInstanceState != null)
				&& (savedInstanceState.containsKey("config_a6"))) {
			try {
				AvantConfig config = savedInstanceState.getParcelable("config_a6");
				// The restored values are copied into the existing currentConfig object rather
				// than replacing it, so any holder of the object from getConfig keeps seeing the
				// live configuration.
				currentConfig.setData(config.getData());
				reference = savedInstanceState.getInt("variante");
				refreshViews();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Saves the configuration and reference values.
	 */
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			try {
				// The keys "config_a6" and "variante" must match those read in
				// onRestoreInstanceState.
				outState.putParcelable("config_a6", currentConfig);
				outState.putInt("variante", reference);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Opens external map application with specified location coordinates.
	 *
	 * @param latitude
	 *            Location latitude
	 * @param longitude
	 *            Location longitude
	 * @param title
	 *            Location description
	 */
	public void openMapLocation(double latitude, double longitude, String title) {
		// Locale.ENGLISH keeps '.' as the decimal separator in the coordinates.
		String uri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)",
				latitude, longitude, latitude, longitude, title);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(uri));
		startActivity(mapIntent);
	}

	/**
	 * Saves the state of the current fragment.
	 */
	
	public void saveCurrentFragment() {
		// currentFragment is set only in setPrimaryItem(), so it is null until the adapter has recorded one.
		SelectionListener listener = (SelectionListener) pagerAdapter
				.getCurrentFragment();
		if (listener != null) {
			listener.onCleared();
		}
	}

	/**
	 * Updates the reference text and the current fragment
	 */
	
	public void refreshViews() {
		// Update TextViews with new values
		referencesText.setText(buildReferenceLabel(reference));

		// Update the current fragment. The others will update when they are selected
		SelectionListener listener =
				(SelectionListener) pagerAdapter.getCurrentFragment();
		if (listener != null) {
			listener.onReferenceSelected(reference);
		}
	}

	/**
	 * A pager adapter that returns a fragment corresponding to one
	 * of the sections/tabs/pages.
	 */
		private class SectionsPagerAdapter extends
		androidx.fragment.app.FragmentPagerAdapter {
		private int mode;
		private Fragment currentFragment;

		public SectionsPagerAdapter(FragmentManager fm, int screenType) {
			// 1: only the current fragment is resumed
			super(fm, 1);
			mode = screenType;
		}

		@Override
		public Fragment getItem(int position) {
			if (mode == 0) {
				if (position == 0) {
					// Settings (current configuration)
					return Avant6ConfigFragment.newInstance(reference);
				} else if (position == 1) {
					// Readjust
					return ReadjustFragment.newInstance(reference);
				}
			} else {
				if (position == 0) {
					// Settings (current configuration)
					return Avant6ConfigFragment.newInstance(reference);
				} else if (position == 1) {
					// Readjust
					return ReadjustFragment.newInstance(reference);
				}
			}
			// Positions other than 0 and 1 return null.
			return null;
		}

		@Override
		public int getCount() {
			// Show 2 total pages.
			return 2;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Keeps the object last passed to setPrimaryItem() as the fragment used by saveCurrentFragment and
			// refreshViews.
			if (currentFragment != object) {
				currentFragment = ((Fragment) object);
			}
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Position none: fragments are recreated on every data change
			return -2;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			if (mode == 0) {
				switch (position) {
					case 0:
						return getString(R.string.title_section_conf)
								.toUpperCase(l);
					case 1:
						return getString(R.string.title_section_aj)
								.toUpperCase(l);
				}
			} else {
				switch (position) {
					case 0:
						return getString(R.string.title_section_conf)
								.toUpperCase(l);
					case 1:
						return getString(R.string.title_section_aj)
								.toUpperCase(l);
				}
			}
			return null;
		}

		public Fragment getCurrentFragment() {
			return currentFragment;
		}
	}

	/*
	 * Asynchronous device operations
	 */

	/**
	 * Sends the current configuration to the device and reads it back.
	 * 
	 * 
	 */
	private class SendConfigTask extends AsyncTask<Void, Void, Boolean> {
		long startTime;

		@Override
		protected void onPreExecute() {
			startTime = Calendar.getInstance().getTimeInMillis();

			Toast.makeText(getApplicationContext(),getString(R.string.mensaje_conf_sending),Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The device stays paused for the write and readback. finally unpauses it on every
				// path, including exceptions other than DeviceException.
				device.setPaused(true);
				// Send new configuration
				device.writeConfig(currentConfig);
				// Status is polled between the write and the readback.
				device.pollStatusPeriodic();
				// Re-read configuration
				device.readConfig();
				device.setPaused(false);
				return true;
			} catch (DeviceException ex) {
				device.setPaused(false);
				return false;
			} finally {
				device.setPaused(false);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			String message = "";
			if (result == true) {
				refreshViews();
				message = getString(R.string.mensaje_conf_send);
			} else {
				message = getString(R.string.mensaje_conf_send_error);
			}

			Toast.makeText(getApplicationContext(), message,Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the configuration to the device and adjusts the TV afterwards.
	 * 
	 */
	private class ApplyConfigTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			Toast.makeText(getApplicationContext(),getString(R.string.mensaje_conf_sending),Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				device.setPaused(true);
				// Send new configuration
				device.writeConfig(currentConfig);
				device.pollStatusPeriodic();
				// Unpaused before adjust(); if adjust throws, finally repeats the reset.
				device.setPaused(false);
				device.adjust();
				return true;
			}
			catch (DeviceException ex)
			{
				device.setPaused(false);
				return false;
			}
			finally {
				device.setPaused(false);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Success shows no message here.
			if (result != true) {
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.mensaje_conf_send_error),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Asks the user to enable location and opens the location settings
	 * screen when the user confirms.
	 */
	private void showLocationSettingsDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.dlg_location_enable_title))
				.setMessage(getResources().getString(R.string.dlg_location_enable_message_avantx))
				.setPositiveButton(R.string.dlg_location_enable_button_ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The click listener is set after show so the button can open settings and then
				// dismiss the dialog explicitly.
				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(enableLocationIntent);
						dialog.dismiss();
					}
				});
			}
		});
		dialog.show();
	}

	/**
	 * Looks for a history entry from the last two hours with the same serial
	 * number or, without serial number, from the same site.
	 * @return Index of the entry, or -1 if there is none
	 */
	public int findMatchingHistoryIndex(FileStore stored, String sn, String currentDateTime, Location location)
	{
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",
					Locale.getDefault());
			// The format must match the one used to write history dates in saveHistoryEntry, or
			// parsing throws and no entry matches.
			Date currDateTime = sdf.parse(currentDateTime);

			// The search sorts the shared store in place, descending by date.
			stored.sortByDate(true);

			for (int i = 0; i < stored.items.size(); i++) {
				ConfigEntry entry = (ConfigEntry) stored.items.get(i);
				Date lastDateTime = sdf.parse(entry.date);
				// The difference is in seconds despite the name. For example, 09:00:00 and
				// 10:30:00 give 5400, which is below 7200, that is two hours.
				long hourDiff = ((currDateTime.getTime() - lastDateTime
						.getTime()) / 1000);
				// Compute Distance
				String[] locations = entry.zone.split(",");
				// Entries store the location as "latitude,longitude", as written by
				// saveHistoryEntry. Double concatenation always uses '.', so splitting on ','
				// yields two parts.
				double latitude = Double
						.parseDouble(locations[0]);
				double longitude = Double
						.parseDouble(locations[1]);
				Location oldLocation = new Location("gps");
				oldLocation.setLatitude(latitude);
				oldLocation.setLongitude(longitude);

				float distance = location.distanceTo(oldLocation);

				if (hourDiff < (2 * 3600)) {
					// Change item if the same SN or from same site
					if (!sn.equals("") && !sn.equals("00000000000000")) {
						// Check if the SN matches
						if (entry.name.equals(sn)) {
							return i;
						}
					} else {
						if ((entry.name.equals(""))
								|| (entry.name.equals("00000000000000"))) {
							if ((oldLocation.getLatitude() != 0)
									&& (location.getLatitude() != 0)) {
								// Without a usable serial, entries count as the same site only
								// within 200 metres, and only when both latitudes are non-zero.
								if (distance < 200) {
									// No serial number: same site
									return i;
								}
							}
						}
					}
				} else {
					return -1;
				}
			}
		}
		catch (Exception ex)
		{
		}
		// Any parse failure in the loop also ends here, so a malformed entry means a new history
		// entry is added.
		return -1;
	}
}

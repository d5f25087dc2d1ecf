/*
 * Lets the user pick a nearby BLE device and returns its address to the caller. onCreate checks
 * for Bluetooth LE support, wires the list and buttons, and starts a scan through setScanning.
 * setScanning passes location, Android 12 Bluetooth permission and adapter-on checks, then scans
 * for devices advertising the UART service and stops after 5 seconds. Each result goes to
 * onDeviceFound, which fills the shared devices list and rssiByAddress map that DeviceListAdapter
 * renders. Permission answers arrive asynchronously in onRequestPermissionsResult, which restarts
 * the scan on a grant; tapping a row ends the activity with RESULT_OK and the address under
 * BluetoothDevice.EXTRA_DEVICE.
 */
package com.elralor.asuite.smartkom;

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
import android.os.Build;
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
	
	
	private ListView 				deviceListView;
	/**
	 * The same list instance is handed to DeviceListAdapter, so changes made here show up after
	 * notifyDataSetChanged.
	 */
	List							devices;
    /**
     * Maps a device address to its last reported RSSI as an Integer; getView unboxes the entry for
     * each row, so onDeviceFound stores it at the same moment it adds the device.
     */
    Map                             rssiByAddress;
	private DeviceListAdapter       deviceAdapter;
	BluetoothLeScanner 				ble_scanner;
	private BluetoothAdapter 		ble_adapter;
	
	private Handler 			handler;
	/**
	 * Decides whether the scan/stop button starts or stops a scan.
	 */
	private boolean 			scanning;
	
	private TextView			emptyText;
	private AlertDialog			locationDialog;
	private AlertDialog			permissionDialog;
	private Activity 			activity;	
	

    private ServiceConnection serviceConnection = null;
	
	// Device scan callback.
	private ScanCallback 	scanCallback = new ScanCallback() 
	{
	    public void onScanResult(int callbackType, ScanResult result) 
	    {
	       super.onScanResult(callbackType, result);       
	       // Every scan result is forwarded with its signal strength, including repeats from the
	       // same device.
	       onDeviceFound(result.getDevice(),result.getRssi());
	    }
	};
	
	private AdapterView.OnItemClickListener itemClickListener = 
							new AdapterView.OnItemClickListener() {
				
								@Override
								public void onItemClick(AdapterView<?> l, View v, int position, long id) 
								{
								    // The position indexes devices directly, matching the
								    // adapter's rows; the scan is stopped before the result is
								    // returned.
								    BluetoothDevice bluetoothDevice = (BluetoothDevice) devices.get(position);								    	
								    stopScan();
								    	
								    Bundle b = new Bundle();
								    b.putString(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice.getAddress());

								    Intent result = new Intent();
								    result.putExtras(b);
								    setResult(Activity.RESULT_OK, result);
								    finish();

								}};

	private void showLocationDialog()
	{
		locationDialog = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.dlg_location_enable_title))
		.setMessage(getResources().getString(R.string.dlg_location_enable_message))
		.setPositiveButton(R.string.dlg_location_enable_button_ok, null)
		.setNegativeButton(android.R.string.cancel, null)
		.create();

		// The positive button's listener is attached in onShow because getButton returns the
		// button only once the dialog is shown; attached this way, a click opens location settings
		// and the dialog is dismissed explicitly.
		locationDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog)
			{
				locationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								locationDialog.dismiss();

							}});
			}
		});

		locationDialog.show();
	}

	private void showPermissionDialog()
	{
		permissionDialog = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.dlg_location_permission_title_general))
		.setMessage(getResources().getString(R.string.dlg_location_permission_message_general))
		.setPositiveButton(R.string.dlg_location_enable_button_ok, null)
		.setNegativeButton(android.R.string.cancel, null)
		.create();

		permissionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog)
			{
				permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View view) 
							{
								// Opens this app's settings page so the permission can be granted
								// by hand, and finishes the scan screen; if starting that page
								// throws, the exception is ignored and the screen stays open.
								try {
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.parse("package:" + getPackageName()));
									startActivity(intent);
									finish();
									}
									catch (Exception e) 
									{
									
									}

							}});
			}
		});

		permissionDialog.show();
	}


	/** True for a name this screen lists: "SMARTKOM" and the last two MAC octets joined. */
	protected boolean isListedName(String deviceName, String macCheck) {
		return deviceName.contains("SMARTKOM") && deviceName.contains(macCheck);
	}

	/**
	 * Keeps only devices whose name passes isListedName, e.g. "SMARTKOM" and the last two MAC octets joined.
	 * Example: address AA:BB:CC:DD:EE:FF needs "EEFF" in the name. Each address is listed once.
	 */
	private void onDeviceFound(BluetoothDevice device,int RSSI)
	{	

	    String	deviceName = device.getName();
		String 	devAddress = device.getAddress();
		
		// Only a six-part colon address yields macCheck, built from its last two octets.
		String[] arrMac = devAddress.split(":");
		String	macCheck = "";			
		if (arrMac.length == 6) 
			macCheck = arrMac[4]+arrMac[5];


	    if ((deviceName != null) && isListedName(deviceName, macCheck))

		{
	        boolean deviceFound = false;
	
		    // A linear search by address keeps each device listed once, however many
		    // advertisements it sends.
		    for(Object o : devices) 
		    {
		        BluetoothDevice listDev = (BluetoothDevice) o;
		        if (listDev.getAddress().equals(device.getAddress())) 
		        {
		            deviceFound = true;
		            break;
		        }
		    }
	
		    if (!deviceFound) 
		    {
		        devices.add(device);
				emptyText.setVisibility(View.GONE);
		        rssiByAddress.put(device.getAddress(), RSSI);
		        deviceAdapter.notifyDataSetChanged();
		    } 
		    else 
		    {
                // A repeat refreshes the list only when RSSI moved by more than 1, e.g. a stored
                // -60 ignores -61 but takes -62, which limits redraws.
                Integer lastRssi = (Integer) rssiByAddress.get(devAddress);
                if ((lastRssi != null) && (Math.abs(lastRssi - RSSI) > 1)) {
                    rssiByAddress.put(device.getAddress(), RSSI);
                    deviceAdapter.notifyDataSetChanged();
                }
            }
		}
			
	}
	
	/**
	 * Runs its gates in order: location permission, location services, Bluetooth scan and connect
	 * permissions on Android 12 and up, then adapter enabled. A failing gate resets the button
	 * label and empty text and returns; a later permission result is what restarts the scan.
	 */
	private void setScanning(boolean on) 
	{	
		final Button stopButton = (Button) findViewById(R.id.btn_scan_stop);
		
		// Only fires the permission request; the result is not tested here, and a grant re-enters
		// setScanning through request code 1.
		checkLocationPermission();
		if (!isLocationEnabled())
		{
			emptyText.setText(getString(R.string.ble_no_devices_found));
			stopButton.setText(R.string.scan);
			showLocationDialog();
			return;
		}
		
		int targetSdk = getApplicationInfo().targetSdkVersion;
		// The newer Bluetooth permissions apply only when both the device and the app's target
		// level are API 31 or higher.
		if (Build.VERSION.SDK_INT >= 31 &&
		  targetSdk >= 31) 
		{
			if (!checkScanPermission())
			{
				emptyText.setText(getString(R.string.ble_no_devices_found));
				stopButton.setText(R.string.scan);
				return;
			}
			
			if (!checkConnectPermission())
			{
				emptyText.setText(getString(R.string.ble_no_devices_found));
				stopButton.setText(R.string.scan);
				return;
			}
		}


		if (ble_adapter.isEnabled() == false)
		{
			
			
			emptyText.setText(getString(R.string.ble_no_devices_found));
			stopButton.setText(R.string.scan);
			// Asks the user to turn Bluetooth on with request code 2; on API 31 and up this needs
			// the connect permission first.
			Intent bleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			if (Build.VERSION.SDK_INT >= 31 &&
					targetSdk >= 31) 
			{
				if (checkConnectPermission())
					startActivityForResult(bleIntent, 2);

			}
			else
				startActivityForResult(bleIntent, 2);

			return;

		}
		// getBluetoothLeScanner returns null while Bluetooth is off, so the scanner fetched in
		// onCreate may still be missing.
		if (ble_scanner == null)
			ble_scanner = ble_adapter.getBluetoothLeScanner();

		if (on) 
		{
		      // Stops scanning after a pre-defined scan period.
	        handler.postDelayed(new Runnable() 
	         {
	            // Runs on the main-thread handler 5000 ms after the scan starts, ends the scan and
	            // restores the button and empty text.
	            @Override
	            public void run() 
	            {
	                scanning = false;
	                stopScan();

	                emptyText.setText(getString(R.string.ble_no_devices_found));
					stopButton.setText(R.string.scan);

	            }
	        }, 5000);

	        // Each new scan starts from an empty list, so devices from earlier scans disappear.
	        devices.clear();
	        deviceAdapter.notifyDataSetChanged();
	        emptyText.setVisibility(View.VISIBLE);
	        emptyText.setText(getString(R.string.ble_scanning));

	        scanning = true;
	        
	    	List<ScanFilter> filters = new ArrayList<ScanFilter>();
	    	// Filtering on the UART service UUID means the callback only sees devices advertising
	    	// it; the name check in onDeviceFound narrows the list further.
	    	ScanFilter filter = new ScanFilter.Builder()
	    	        .setServiceUuid(new ParcelUuid(BleUartService.UART_SERVICE_UUID))
	    	        .build();
	    	filters.add(filter);

	        if (ble_scanner != null)
	        	ble_scanner.startScan(filters,new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),scanCallback);
			stopButton.setText(R.string.stop);
	    } 
		else 
	    {
	    	
	    	// Cancels the pending 5-second stop, so it cannot fire later and cut a restarted scan
	    	// short.
	    	if (handler != null)
                handler.removeCallbacksAndMessages(null);

			scanning = false;
	        stopScan();
	        if (devices.size() == 0)
	        	emptyText.setText(getString(R.string.ble_no_devices_found));
			stopButton.setText(R.string.scan);
	    }
	}

	private void stopScan() 
	{
		// Skipped when the adapter is off.
		if ((ble_scanner != null) && (ble_adapter.isEnabled()))
			ble_scanner.stopScan(scanCallback);
	}

	//Permission request
	public boolean checkConnectPermission()
	{
		// Requests BLUETOOTH_CONNECT with code 3 when it is missing and returns false at once;
		// both branches send the same request, and the answer arrives in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.BLUETOOTH_CONNECT))
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.BLUETOOTH_CONNECT},
						3);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.BLUETOOTH_CONNECT},
						3);
			}
			return false;
		}
		else
		{
			return true;
		}

	}

	/**
	 * Same pattern for BLUETOOTH_SCAN, with request code 2.
	 */
	public boolean checkScanPermission()
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.BLUETOOTH_SCAN))
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.BLUETOOTH_SCAN},
						2);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.BLUETOOTH_SCAN},
						2);
			}
			return false;
		}
		else
		{
			return true;
		}

	}

	/**
	 * Same pattern for ACCESS_FINE_LOCATION, with request code 1.
	 */
	public boolean checkLocationPermission()
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != 
				  PackageManager.PERMISSION_GRANTED) 
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)) 
			{
				ActivityCompat.requestPermissions(this, 
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 
						1);
			} 
			else 
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 
						1);
			}
			return false;
		} 

		else 
			return true;
	}
	public boolean isLocationEnabled() 
	{
	  LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	  // Location counts as enabled when either the GPS or the network provider is on.
	  return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	//EndPermission Request	


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // this must be called before setContentView

		setContentView(R.layout.ble_device_list);
		this.setFinishOnTouchOutside(true);
		
		int sdk = Build.VERSION.SDK_INT;
	
		// API 26 leaves the orientation unspecified; every other level locks it to sensor
		// landscape.
		if (sdk == 26) 
	    {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    }
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		activity = this;	    	
	
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.TOP;
		params.y = 200;


		// The handler uses the main looper so the stop timer can update views directly.
		handler = new Handler(Looper.getMainLooper());
				

	    // A device without BLE, or without an adapter, gets a toast and the activity closes before
	    // any view is wired.
	    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) 
		{
	        Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
	        finish();
	        return;
	    }

	    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

	    
        ble_adapter = bluetoothManager.getAdapter();
        

		// Checks if Bluetooth is supported on the device.
	    if (ble_adapter == null) 
		{
	        Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
	        finish();
	        return;
	    }	

	    ble_scanner = ble_adapter.getBluetoothLeScanner();
	    
		emptyText = (TextView) findViewById(R.id.empty);
	
		
		Button cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	finish();
	    
	        }
		});
	
		final Button stopButton = (Button) findViewById(R.id.btn_scan_stop);
		stopButton.setOnClickListener(new View.OnClickListener() 
		{
		        @Override
		        public void onClick(View v) 
		        {
		        	if (!scanning)
		        		setScanning(true);
		        	else
			            setScanning(false);
		        }
			});

			
				// The list, map and adapter must exist before setScanning runs, because
				// onDeviceFound and the empty-list checks use them.
				devices = new ArrayList<BluetoothDevice>();
				deviceAdapter = new DeviceListAdapter(this,devices);
                rssiByAddress = new HashMap<String, Object>();

			    deviceListView = (ListView) findViewById(R.id.new_devices);
			    deviceListView.setAdapter(deviceAdapter);
			    deviceListView.setOnItemClickListener(itemClickListener);
				
			    setScanning(true);
			    
	    	    	
	}


	@Override
	protected void onDestroy() 
	{
	    // Stops the scan so the callback no longer delivers results once the activity is gone.
	    stopScan();
	    super.onDestroy();
	}

    @Override
    protected void onPause()
    {
		// Dismisses the dialogs so they do not outlive the paused activity; exceptions during
		// dismissal are swallowed.
		try {
			if (locationDialog != null)
		    	locationDialog.dismiss();

			if (permissionDialog != null)
		    	permissionDialog.dismiss();
     	} catch (Exception e)
		{
		}
		
		super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, 
            String permissions[], int[] grantResults) 
	{
		// Request codes match the check methods: 1 is location, 2 is scan and 3 is connect; a
		// grant for any of them restarts scanning.
		switch (requestCode) 
		{
			case 1: 
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					// Cancels the pending stop timer and any running scan before restarting, so
					// only one scan and one timer are active.
					handler.removeCallbacksAndMessages(null);
					stopScan();
					setScanning(true);
				} else {
					// permission denied, boo!

					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						return;

					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
						// If the system would still show a rationale, an explanation dialog asks
						// again; otherwise the user is sent to app settings through
						// showPermissionDialog.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
							AlertDialog.Builder a_builder = new AlertDialog.Builder(this);
							a_builder.setTitle(getResources().getString(R.string.dlg_location_permission_title));
							a_builder.setMessage(getResources().getString(R.string.dlg_location_permission_message));
							a_builder.setPositiveButton(R.string.button_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											ActivityCompat.requestPermissions(activity, new String[]{
													Manifest.permission.ACCESS_FINE_LOCATION},
													1);

										}
									});
							a_builder.create();
							a_builder.show();
						} else {
							showPermissionDialog();

						}
					}

				}
				return;
			}
			case 2:
				{
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setScanning(true);

				return;
			}

            case 3:
				if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setScanning(true);

									    
		}
    }
	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Scanning stops whenever the activity is no longer visible.
		stopScan();

	}
	
	/**
	 * Row adapter over the activity's devices list; each row's RSSI comes from the outer
	 * activity's rssiByAddress.
	 */
	class DeviceListAdapter extends BaseAdapter 
	{
		
		Context context;
	    List devices;
	    LayoutInflater inflater;
	    
	    
	    public DeviceListAdapter(Context context,List devices) 
	    {
	        super();
	        this.context = context;
	        inflater = LayoutInflater.from(context);
	        this.devices = devices;
	    }
	    
		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int arg0) {
			 return devices.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) 
		{
			
			ViewGroup vg;
			// Reuses the row view the list offers, or inflates a new one when there is none.
			if(view != null)
			{
				vg = (ViewGroup) view;
			}
			else
			{
				vg = (ViewGroup) inflater.inflate(R.layout.ble_device_element,null);
			}
                        
		    BluetoothDevice device = (BluetoothDevice) devices.get(position);
		    final TextView tvMac = ((TextView) vg.findViewById(R.id.ble_device_element_mac));
		    final TextView tvname = ((TextView) vg.findViewById(R.id.ble_device_element_name));
		   
		    final TextView tvRSSI = ((TextView) vg.findViewById(R.id.ble_device_element_rssi));
		    tvRSSI.setVisibility(View.VISIBLE);
			// The byte cast leaves RSSI values in the -128..127 range unchanged; 0 is treated as
			// no reading and leaves the label text as it was.
			byte rssi = (byte) ((Integer) rssiByAddress.get(device.getAddress())).intValue();
			if (rssi != 0) {
				tvRSSI.setText("Rssi = " + String.valueOf(rssi));
			}

		    tvname.setText(device.getName());
		    tvMac.setText("  (MAC: "+device.getAddress()+")");
		    // The MAC text is set but kept invisible, so it still takes its space in the row.
		    tvMac.setVisibility(View.INVISIBLE);
		    
		    
		    return vg;
		}
	}	
	
}

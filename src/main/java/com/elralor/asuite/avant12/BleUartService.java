/*
 * Runs an Android bound service that keeps one Bluetooth LE GATT connection to a UART-style device
 * and reports each event to the app as a local broadcast with a string action. A client binds to
 * get the instance through LocalBinder, calls initialize, then connect; the connected callback
 * starts service discovery, after which the client can enable RX notifications, write frames to
 * TX, write the parameter characteristic or run readDeviceInfo. readDeviceInfo queues the
 * characteristics that exist and reads them one at a time, and each completion in
 * onCharacteristicRead starts the next read. Results are stored in public fields and
 * ACTION_DIS_DONE is broadcast at the end. The GATT handle, the pending list and its index are
 * shared between the public methods and the callback, and unbinding closes the connection.
 */
package com.elralor.asuite.avant12;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on
 * a given Bluetooth LE device.
 */
public class BleUartService extends Service {
    /**
     * Descriptor written by enableTxNotification and matched in onDescriptorWrite to announce
     * ACTION_NOTIFICATION_ENABLED.
     */
    public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * TX is written by writeFrame, RX delivers notifications, and the parameter characteristic is
     * read and written as a two-byte value.
     */
    public static final UUID uartServiceUuid = UUID.fromString("0000FFE0-0000-0000-0054-454C45564553");
    public static final UUID txCharUuid = UUID.fromString("0000FFE1-0000-0000-0054-454C45564553");
    public static final UUID rxCharUuid = UUID.fromString("0000FFE2-0000-0000-0054-454C45564553");
    public static final UUID paramCharUuid = UUID.fromString("0000FFE4-0000-0000-0054-454C45564553");
    /**
     * The four string characteristics below belong to this service, and readDeviceInfo reads each
     * one only if the device exposes it.
     */
    public static final UUID deviceInfoServiceUuid = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public static final UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    public static final UUID hardwareRevisionUuid = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    public static final UUID softwareRevisionUuid = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    public static final UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    /**
     * Holds one of the three constants below; connect sets CONNECTING before the callback reports
     * the real outcome.
     */
    private int connectionState = STATE_DISCONNECTED;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Lets connect reuse the existing handle for the same address; close clears it so the next
     * connect opens a new handle.
     */
    private String deviceAddress;
    private BluetoothGatt bluetoothGatt;
    /**
     * Shared by readDeviceInfo and onCharacteristicRead; entries are removed as reads complete, so
     * a non-empty list means a device-info chain is still running.
     */
    private List pendingCharacteristics;
    /**
     * Index of the entry whose read is outstanding; it counts down from size - 1 to -1.
     */
    private int pendingIndex;
    public String manufacturerName;
    public String softwareRevision;
    public String firmwareRevision;
    public String hardwareRevision;
    /**
     * -1 means not read yet; otherwise it holds the little-endian 16-bit parameter value, 0 to
     * 65535.
     */
    public int readValue = -1;
    public boolean hasParamCharacteristic = false;
    // Implements callback methods for GATT events that the app cares about. For
    // example,
    // connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Only newState is checked; the status argument does not affect which branch runs.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BleUartService.this.connectionState = STATE_CONNECTED;
                broadcast("com.elralor.asuite.avant.ACTION_GATT_CONNECTED");
                // Reset on each new link so a parameter value from an earlier connection is not
                // reported as current.
                readValue = -1;
                // If close has already cleared the handle, only the connected broadcast goes out
                // and discovery is skipped.
                if (bluetoothGatt == null) {
                    return;
                }
                // The result arrives in onServicesDiscovered; getService calls elsewhere need
                // discovery to have finished.
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                BleUartService.this.connectionState = STATE_DISCONNECTED;
                broadcast("com.elralor.asuite.avant.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("com.elralor.asuite.avant.ACTION_GATT_SERVICES_DISCOVERED");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // While the device-info list is non-empty, every read result advances the chain,
            // including failures; once the list is empty, only successful reads are handled.
            if (status == BluetoothGatt.GATT_SUCCESS
                    || (pendingCharacteristics != null && pendingCharacteristics.size() > 0)) {
                if (pendingCharacteristics.size() > 0) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        // A failed read keeps the value reset by readDeviceInfo and the chain moves on.
                    } else if (manufacturerNameUuid.equals(characteristic.getUuid())) {
                        manufacturerName = characteristic.getStringValue(0);
                    } else if (softwareRevisionUuid.equals(characteristic.getUuid())) {
                        softwareRevision = characteristic.getStringValue(0);
                    } else if (firmwareRevisionUuid.equals(characteristic.getUuid())) {
                        firmwareRevision = characteristic.getStringValue(0);
                    } else if (hardwareRevisionUuid.equals(characteristic.getUuid())) {
                        hardwareRevision = characteristic.getStringValue(0);
                    } else if (paramCharUuid.equals(characteristic.getUuid())) {
                        byte[] data = characteristic.getValue();
                        // Low byte first: bytes 0x34, 0x12 give 0x34 + (0x12 << 8) = 52 + 4608 =
                        // 4660.
                        readValue = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
                    }
                    // Reads run from the tail, so the removed entry is the last one and the
                    // indices of the remaining entries do not change. With five entries the reads
                    // go 4, 3, 2, 1, 0 and the index then reaches -1.
                    pendingCharacteristics.remove(pendingCharacteristics.get(pendingIndex));
                    pendingIndex--;
                    if (pendingIndex == -1) {
                        // After this, control falls through to the broadcastData call below, so
                        // ACTION_DATA_AVAILABLE follows as well.
                        broadcast("com.elralor.asuite.avant.ACTION_DIS_DONE");
                    } else {
                        readCharacteristic((BluetoothGattCharacteristic) pendingCharacteristics.get(pendingIndex));
                    }
                } else {
                    // A successful parameter read outside a chain updates readValue and sends
                    // ACTION_TIMEOUT_DONE instead of ACTION_DATA_AVAILABLE.
                    if (paramCharUuid.equals(characteristic.getUuid())) {
                        byte[] data = characteristic.getValue();
                        readValue = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
                        broadcast("com.elralor.asuite.avant.ACTION_TIMEOUT_DONE");
                        return;
                    }
                }
                // broadcastData attaches bytes only for the RX characteristic, so intents from
                // device-info reads carry no extra.
                broadcastData("com.elralor.asuite.avant.ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // RX notifications arrive here once enableTxNotification has succeeded, and their
            // bytes travel as EXTRA_DATA.
            broadcastData("com.elralor.asuite.avant.ACTION_DATA_AVAILABLE", characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // The broadcast is sent whatever the write status was.
            if (clientConfigUuid.equals(descriptor.getUuid())) {
                broadcast("com.elralor.asuite.avant.ACTION_NOTIFICATION_ENABLED");
            }
        }
    };
    /**
     * Local broadcasts stay inside the app process; receivers must register with
     * LocalBroadcastManager for the action string.
     */
    private void broadcast(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastData(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // Only data received on the RX characteristic is attached to the intent.
        if (rxCharUuid.equals(characteristic.getUuid())) {
            intent.putExtra("com.elralor.asuite.avant.EXTRA_DATA", characteristic.getValue());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Hands bound components the outer service instance, so they call its methods directly instead
     * of through IPC.
     */
    public class LocalBinder extends Binder {
        BleUartService getService() {
            return BleUartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing here ends the connection when the client unbinds, and a later connect takes the
        // new-device path.
        close();
        return super.onUnbind(intent);
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // The manager is cached after the first success, but the adapter is fetched again on each
        // call. connect, disconnect and readCharacteristic do nothing until an adapter is set.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The
     *         connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }

        // Previously connected device. Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
            if (bluetoothGatt.connect()) {
                connectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }

        // The old handle is closed before a new one is opened, so only one GATT client is held at
        // a time.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        // connectGatt returns at once with autoConnect false; success or failure is reported later
        // through onConnectionStateChange.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        deviceAddress = address;
        connectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The
     * disconnection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        // The handle and address are kept, so a later connect with the same address can reconnect
        // through the reuse path.
        bluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure
     * resources
     * are released properly.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        // Clearing both fields makes the next connect open a fresh handle instead of reusing this
        // one.
        deviceAddress = null;
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Enable notifications on RX characteristic.
     */
    public void enableTxNotification() {
        if (bluetoothGatt == null) {
            return;
        }
        // Needs discovered services; a missing service or RX characteristic is reported as
        // DEVICE_DOES_NOT_SUPPORT_UART.
        final BluetoothGattService uartService = bluetoothGatt.getService(uartServiceUuid);
        if (uartService == null) {
            broadcast("com.elralor.asuite.avant.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }

        final BluetoothGattCharacteristic rxCharacteristic = uartService.getCharacteristic(rxCharUuid);
        if (rxCharacteristic == null) {
            broadcast("com.elralor.asuite.avant.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        // Enabling locally only routes notifications to the callback; the descriptor write below
        // asks the device to send them, and onDescriptorWrite reports completion.
        bluetoothGatt.setCharacteristicNotification(rxCharacteristic, true);

        // Write on descriptor is necessary to enable notifications
        final BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(clientConfigUuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Send data to connected gatt server.
     */
    public boolean writeFrame(byte[] data) {
        if (bluetoothGatt == null) {
            return false;
        }
        BluetoothGattService uartService = bluetoothGatt.getService(uartServiceUuid);
        if (uartService == null) {
            broadcast("com.elralor.asuite.avant.DEVICE_DOES_NOT_SUPPORT_UART");
            return false;
        }
        BluetoothGattCharacteristic txCharacteristic = uartService.getCharacteristic(txCharUuid);
        if (txCharacteristic == null) {
            broadcast("com.elralor.asuite.avant.DEVICE_DOES_NOT_SUPPORT_UART");
            return false;
        }
        txCharacteristic.setValue(data);
        // Returns whether the write request was started; completion is not tracked in this class.
        return bluetoothGatt.writeCharacteristic(txCharacteristic);
    }

    /**
     * Send data to connected gatt server.
     */
    public boolean writeRaw(byte[] data) {
        if (bluetoothGatt == null) {
            return false;
        }
        BluetoothGattService uartService = bluetoothGatt.getService(uartServiceUuid);
        if (uartService == null) {
            broadcast("com.elralor.asuite.avant.DEVICE_DOES_NOT_SUPPORT_UART");
            return false;
        }
        // Writes go to the parameter characteristic, not TX; if it is missing, false is returned
        // without the unsupported-UART broadcast.
        BluetoothGattCharacteristic txCharacteristic = uartService.getCharacteristic(paramCharUuid);
        if (txCharacteristic == null) {
            return false;
        }
        txCharacteristic.setValue(data);
        return bluetoothGatt.writeCharacteristic(txCharacteristic);
    }

    /**
     * Requests a read of the given characteristic.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        // The value comes back in onCharacteristicRead, which treats it as a chain step or a
        // standalone read depending on pendingCharacteristics.
        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Discover device info.
     */
    public void readDeviceInfo() {
        try {
            // Reset first so a device lacking a characteristic, or a failed read, leaves an empty
            // string or -1 instead of an earlier value.
            hasParamCharacteristic = false;
            readValue = -1;
            manufacturerName = "";
            softwareRevision = "";
            firmwareRevision = "";
            hardwareRevision = "";
            if (bluetoothGatt == null) {
                return;
            }
            // The UART service must be present even though most of these reads target the
            // device-info service.
            final BluetoothGattService uartService = bluetoothGatt.getService(uartServiceUuid);
            if (uartService == null) {
                broadcast("com.elralor.asuite.avant.DEVICE_DOES_NOT_SUPPORT_UART");
                return;
            }
            final BluetoothGattService deviceInfoService = bluetoothGatt.getService(deviceInfoServiceUuid);
            if (deviceInfoService == null) {
                broadcast("com.elralor.asuite.avant.ACTION_DIS_NULL");
                return;
            }
            // Each characteristic is optional and is queued in the order manufacturer, software,
            // firmware, hardware, parameter.
            BluetoothGattCharacteristic manufacturerNameCharacteristic = deviceInfoService
                    .getCharacteristic(manufacturerNameUuid);
            final BluetoothGattCharacteristic softwareRevisionCharacteristic = deviceInfoService
                    .getCharacteristic(softwareRevisionUuid);
            final BluetoothGattCharacteristic firmwareRevisionCharacteristic = deviceInfoService
                    .getCharacteristic(firmwareRevisionUuid);
            final BluetoothGattCharacteristic hardwareRevisionCharacteristic = deviceInfoService
                    .getCharacteristic(hardwareRevisionUuid);
            final BluetoothGattCharacteristic paramCharacteristic = uartService
                    .getCharacteristic(paramCharUuid);
            pendingCharacteristics = new ArrayList();
            int size = 0;
            if (manufacturerNameCharacteristic != null) {
                pendingCharacteristics.add(manufacturerNameCharacteristic);
                size++;
            }
            if (softwareRevisionCharacteristic != null) {
                pendingCharacteristics.add(softwareRevisionCharacteristic);
                size++;
            }
            if (firmwareRevisionCharacteristic != null) {
                pendingCharacteristics.add(firmwareRevisionCharacteristic);
                size++;
            }
            if (hardwareRevisionCharacteristic != null) {
                pendingCharacteristics.add(hardwareRevisionCharacteristic);
                size++;
            }
            if (paramCharacteristic != null) {
                hasParamCharacteristic = true;
                pendingCharacteristics.add(paramCharacteristic);
                size++;
            }

            // Reads are chained from the last entry down to the first in onCharacteristicRead.
            if (size > 0) {
                // With all five present the index starts at 4, so the parameter characteristic is
                // read first and manufacturer name last.
                pendingIndex = size - 1;
                readCharacteristic((BluetoothGattCharacteristic) pendingCharacteristics.get(pendingIndex));
            } else {
                broadcast("com.elralor.asuite.avant.ACTION_DIS_NULL");
            }
        } catch (Exception ex) {
            // Any exception during setup is reported the same way as a missing device-info
            // service.
            broadcast("com.elralor.asuite.avant.ACTION_DIS_NULL");
        }
    }
}

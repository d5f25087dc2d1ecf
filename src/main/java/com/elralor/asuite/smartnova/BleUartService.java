/*
 * Runs a bound Android service that holds one BLE GATT client and reports events to the app as
 * local broadcasts rather than as return values. A caller binds through LocalBinder, calls
 * initialize, then connect. The connection callback starts service discovery. After the discovery
 * broadcast, the caller can enable RX notifications, read device information or write to TX.
 * Device information and the timeout value are read one at a time, each read started from the
 * callback of the one before, and the results are left in public fields. The GATT handle, the last
 * address and the pending-read list are shared by the public methods and the callback object.
 */
package com.elralor.asuite.smartnova;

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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BleUartService extends Service {

    /**
     * Client characteristic configuration descriptor. enableNotifications writes the
     * enable-notification value to it on the RX characteristic, and onDescriptorWrite matches it
     * to announce that notifications are on.
     */
    public static final UUID DESCRIPTOR_CONFIG_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Custom UART service. writeData writes its TX characteristic. RX is the characteristic whose
     * notifications are enabled and whose value is sent as the data extra. The timeout
     * characteristic is read as a 16-bit value.
     */
    public static final UUID UART_SERVICE_UUID = UUID.fromString("0000FFE0-0000-0000-0054-454C45564553");
    public static final UUID TX_CHARACTERISTIC_UUID = UUID.fromString("0000FFE1-0000-0000-0054-454C45564553");
    public static final UUID RX_CHARACTERISTIC_UUID = UUID.fromString("0000FFE2-0000-0000-0054-454C45564553");
    public static final UUID TIMEOUT_CHARACTERISTIC_UUID = UUID.fromString("0000FFE4-0000-0000-0054-454C45564553");

    /**
     * Standard device information service and its four string characteristics, all read in one
     * sequence by startDeviceInfoReads.
     */
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION_UUID = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REVISION_UUID = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    public static final UUID MANUFACTURER_NAME_UUID = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");

    /**
     * Set to connecting by connect, and to connected or disconnected by the connection callback.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Filled by the device information read sequence and reset to empty strings at its start, so a
     * characteristic that is absent or fails to read stays empty.
     */
    public String manufacturerName;
    public String firmwareRevision;
    public String hardwareRevision;
    public String softwareRevision;
    /**
     * Advertised name of the connected BLE module, shown in the About box.
     */
    public String deviceName;
    /**
     * Stays -1 until a timeout read succeeds; it is reset to -1 on each new connection and at the
     * start of the read sequence.
     */
    public int    timeoutValue = -1;
    /**
     * True only when the current device's UART service has the timeout characteristic, which then
     * joins the read sequence.
     */
    public boolean    hasTimeoutCharacteristic = false;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Address of the device that bluetoothGatt belongs to; connect compares against it to reuse
     * the client for the same device.
     */
    private String deviceAddress;
    private BluetoothGatt bluetoothGatt;
    /**
     * Characteristics still to read in the current sequence. It is null until startDeviceInfoReads
     * first gets past its service checks, and empty once the sequence is done.
     */
    private List pendingCharacteristics;
    /**
     * Index of the characteristic being read; it counts down from the last list entry and reaches
     * -1 when the sequence ends.
     */
    private int pendingIndex;

    /**
     * Sends an intent that carries only the action, through the local broadcast manager, so only
     * receivers inside this app see it.
     */
    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Other characteristics still produce the broadcast but without a data extra, so receivers
     * must check for the extra.
     */
    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // Only the RX characteristic's value is packaged into the intent extras.
        if (RX_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            // Data is the value from the characteristic.
            final byte[] data = characteristic.getValue();
            intent.putExtra("com.elralor.asuite.smartkom.EXTRA_DATA", data);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Closes the GATT client and forgets the last device address.
     */
    public void close() {
        // With no client there is nothing to release, and deviceAddress is left unchanged in that
        // case.
        if (bluetoothGatt == null) {
            return;
        }

        deviceAddress = null;
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /* Binder handed to bound clients */
    private final IBinder binder = new LocalBinder();

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code com.elralor.asuite.smartkom.ACTION_GATT_CONNECTED} broadcast.
     */
    public boolean connect(final String address) {
        // Fails when initialize has not found an adapter.
        if (bluetoothAdapter == null || address == null) {
            return false;
        }

        // Previously connected device. Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress)
                && bluetoothGatt != null) {
            // Reconnects the existing client instead of creating a new one. The return value only
            // says whether the request was accepted; success is still reported by the connected
            // broadcast.
            if (bluetoothGatt.connect()) {
                connectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }

        // Release any GATT client still held for another device.
        close();
        deviceName = device.getName();
        // Connect directly, without automatic connection
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        // Set only after close, which clears deviceAddress, so the next connect to this address
        // takes the reconnect path.
        deviceAddress = address;
        // Both paths report connecting at once; connected or disconnected arrives later through
        // onConnectionStateChange.
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code com.elralor.asuite.smartkom.ACTION_GATT_DISCONNECTED} broadcast.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }

        // The client stays open so connect can reconnect it later; only close releases it.
        bluetoothGatt.disconnect();
    }

    /**
     * Enables RX notifications.
     */
    public void enableNotifications() {
        // Must run after service discovery, since getService finds nothing before that.
        if (bluetoothGatt == null) {
            return;
        }

        final BluetoothGattService uartService = bluetoothGatt.getService(UART_SERVICE_UUID);

        if (uartService == null) {
            // A missing service and a missing RX characteristic are reported by the same
            // broadcast.
            broadcastAction("com.elralor.asuite.smartkom.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }

        final BluetoothGattCharacteristic characteristic =
                uartService.getCharacteristic(RX_CHARACTERISTIC_UUID);

        if (characteristic == null) {
            broadcastAction("com.elralor.asuite.smartkom.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }

        // Enables local notifications.
        bluetoothGatt.setCharacteristicNotification(characteristic, true);

        // Enables remote notifications.
        final BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(DESCRIPTOR_CONFIG_UUID);
        // The write completes asynchronously, and onDescriptorWrite then sends the
        // notification-enabled broadcast.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            // The manager is cached across calls, but the adapter is fetched again on every call.
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Reads a given characteristic.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }

        // The value arrives in onCharacteristicRead, and this method does not report whether the
        // read was started.
        bluetoothGatt.readCharacteristic(characteristic);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    /**
     * Unbinding closes the client, so a later connect creates a new one.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Release the GATT client when a client unbinds.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Starts a chain of reads of the device information characteristics and the optional timeout
     * characteristic, with one read outstanding at a time. Services must already be discovered. It
     * ends with the DIS done broadcast. It ends instead with the DIS null broadcast when the
     * information service is absent, when nothing is found to read, or when an exception is
     * thrown.
     */
    public void startDeviceInfoReads() {
        try {
            // Reset before any check, so values from an earlier device never survive an early
            // return.
            hasTimeoutCharacteristic = false;
            timeoutValue = -1;
            manufacturerName = "";
            softwareRevision = "";
            firmwareRevision = "";
            hardwareRevision = "";

            if (bluetoothGatt == null) {
                return;
            }

            final BluetoothGattService uartService = bluetoothGatt.getService(UART_SERVICE_UUID);

            if (uartService == null) {
                broadcastAction("com.elralor.asuite.smartkom.DEVICE_DOES_NOT_SUPPORT_UART");
                return;
            }

            final BluetoothGattService deviceInfoService = bluetoothGatt.getService(DEVICE_INFO_SERVICE_UUID);

            if (deviceInfoService == null) {
                broadcastAction("com.elralor.asuite.smartkom.ACTION_DIS_NULL");

                return;
            }

            final BluetoothGattCharacteristic manufacturerNameCharacteristic =
                    deviceInfoService.getCharacteristic(MANUFACTURER_NAME_UUID);
            final BluetoothGattCharacteristic softwareRevisionCharacteristic =
                    deviceInfoService.getCharacteristic(SOFTWARE_REVISION_UUID);
            final BluetoothGattCharacteristic firmwareRevisionCharacteristic =
                    deviceInfoService.getCharacteristic(FIRMWARE_REVISION_UUID);
            final BluetoothGattCharacteristic hardwareRevisionCharacteristic =
                    deviceInfoService.getCharacteristic(HARDWARE_REVISION_UUID);

            final BluetoothGattCharacteristic timeoutCharacteristic =
                    uartService.getCharacteristic(TIMEOUT_CHARACTERISTIC_UUID);

            // The list and the counter hold the same count. Reads start from the last entry, so
            // the order is timeout if present, then hardware, firmware, software and manufacturer
            // name.
            pendingCharacteristics = new ArrayList();
            int counter = 0;

            if (manufacturerNameCharacteristic != null) {
                pendingCharacteristics.add(manufacturerNameCharacteristic);
                ++counter;
            }
            if (softwareRevisionCharacteristic != null) {
                pendingCharacteristics.add(softwareRevisionCharacteristic);
                ++counter;
            }
            if (firmwareRevisionCharacteristic != null) {
                pendingCharacteristics.add(firmwareRevisionCharacteristic);
                ++counter;
            }
            if (hardwareRevisionCharacteristic != null) {
                pendingCharacteristics.add(hardwareRevisionCharacteristic);
                ++counter;
            }

            if (timeoutCharacteristic != null) {
                hasTimeoutCharacteristic = true;
                pendingCharacteristics.add(timeoutCharacteristic);
                ++counter;
            }

            if (counter > 0) {
                // Example: with all five present, counter is 5 and the index is 4, so the timeout
                // characteristic is read first.
                pendingIndex = counter - 1;
                readCharacteristic((BluetoothGattCharacteristic) pendingCharacteristics.get(pendingIndex));
            } else {
                broadcastAction("com.elralor.asuite.smartkom.ACTION_DIS_NULL");
            }
        } catch (Exception exc) {
            broadcastAction("com.elralor.asuite.smartkom.ACTION_DIS_NULL");
        }
    }

    // Callbacks
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Each RX notification is forwarded with its bytes as the data extra.
        @Override
        public void onCharacteristicChanged(
                final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            broadcastCharacteristic("com.elralor.asuite.smartkom.ACTION_DATA_AVAILABLE", characteristic);
        }

        // Completes one step of the read sequence, or handles a standalone read once the list is
        // empty.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read of the sequence keeps its empty value and the next read is started. A
            // failed standalone read sends no broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A non-empty list means a sequence is in progress; once it ends the list is
                // empty, and later reads take the standalone branch.
                if (pendingCharacteristics.size() > 0) {
                    if (MANUFACTURER_NAME_UUID.equals(characteristic.getUuid())) {
                        manufacturerName = characteristic.getStringValue(0);
                    } else if (SOFTWARE_REVISION_UUID.equals(characteristic.getUuid())) {
                        softwareRevision = characteristic.getStringValue(0);
                    } else if (FIRMWARE_REVISION_UUID.equals(characteristic.getUuid())) {
                        firmwareRevision = characteristic.getStringValue(0);
                    } else if (HARDWARE_REVISION_UUID.equals(characteristic.getUuid())) {
                        hardwareRevision = characteristic.getStringValue(0);
                    } else if (TIMEOUT_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                        final byte[] data = characteristic.getValue();
                        // Little-endian 16-bit value: bytes 0x2C and 0x01 give 44 + 256 = 300.
                        timeoutValue = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
                    }
                    // Remove actual characteristic from the list
                    pendingCharacteristics.remove(pendingCharacteristics.get(pendingIndex));
                    // Read remaining characteristics
                    --pendingIndex;
                    // Removing the last entry keeps the lower indices valid. With five entries the
                    // index goes 4, 3, 2, 1, 0, and after the fifth read it reaches -1.
                    if (pendingIndex == -1) {
                        broadcastAction("com.elralor.asuite.smartkom.ACTION_DIS_DONE");
                    } else {
                        readCharacteristic((BluetoothGattCharacteristic) pendingCharacteristics.get(pendingIndex));
                    }
                } else {
                    // Standalone read of the timeout characteristic
                    if (TIMEOUT_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                        final byte[] data = characteristic.getValue();
                        timeoutValue = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
                        broadcastAction("com.elralor.asuite.smartkom.ACTION_TIMEOUT_DONE");
                        return;
                    }
                }
                // Every successful sequence read also goes out as a data broadcast, as does any
                // standalone read other than the timeout, with bytes attached only for RX.
                broadcastCharacteristic("com.elralor.asuite.smartkom.ACTION_DATA_AVAILABLE", characteristic);
            } else if (pendingCharacteristics != null && pendingCharacteristics.size() > 0) {
                // A failed read advances the sequence the same way a successful one does, so one
                // bad characteristic does not stop the rest.
                pendingCharacteristics.remove(pendingCharacteristics.get(pendingIndex));
                --pendingIndex;
                if (pendingIndex == -1) {
                    broadcastAction("com.elralor.asuite.smartkom.ACTION_DIS_DONE");
                } else {
                    readCharacteristic((BluetoothGattCharacteristic) pendingCharacteristics.get(pendingIndex));
                }
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                                            final int newState) {
            // Discovery is started on the stored client, not on the gatt argument; if close has
            // already cleared it, no discovery happens.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastAction("com.elralor.asuite.smartkom.ACTION_GATT_CONNECTED");
                timeoutValue = -1;
                if (bluetoothGatt == null) {
                    return;
                }

                bluetoothGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The client is not closed here, so connect to the same address can reuse it.
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                broadcastAction("com.elralor.asuite.smartkom.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            // The broadcast is sent whatever the write status was.
            super.onDescriptorWrite(gatt, descriptor, status);
            if (DESCRIPTOR_CONFIG_UUID.equals(descriptor.getUuid())) {
                broadcastAction("com.elralor.asuite.smartkom.ACTION_NOTIFICATION_ENABLED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction("com.elralor.asuite.smartkom.ACTION_GATT_SERVICES_DISCOVERED");
            }
        }
    };

    /**
     * Writes data to the Tx characteristic.
     *
     * @param data The data to be written.
     */
    public boolean writeData(byte[] data) {
        if (bluetoothGatt == null) {
            return false;
        }

        final BluetoothGattService uartService = bluetoothGatt.getService(UART_SERVICE_UUID);

        if (uartService == null) {
            broadcastAction("com.elralor.asuite.smartkom.DEVICE_DOES_NOT_SUPPORT_UART");
            return false;
        }

        final BluetoothGattCharacteristic characteristic =
                uartService.getCharacteristic(TX_CHARACTERISTIC_UUID);

        if (characteristic == null) {
            broadcastAction("com.elralor.asuite.smartkom.DEVICE_DOES_NOT_SUPPORT_UART");
            return false;
        }

        // Set the data value.
        characteristic.setValue(data);

        // True means the write was queued; this class broadcasts nothing when it completes.
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Binder giving bound clients access to this service.
     */
    public class LocalBinder extends Binder {

        /**
         * @return The owning service
         */
        BleUartService getService() {
            // Lets a caller in the same package reach the service's public methods directly.
            return BleUartService.this;
        }
    }
}

/*
 * Runs a bound Android service that holds one BLE GATT connection to a device with a serial-style
 * service, and reports each event to in-process listeners as LocalBroadcastManager intents. A
 * caller binds through LocalBinder, calls initialize, then connect; the gattCallback starts
 * service discovery once connected. After the services-discovered broadcast, the caller can use
 * readAllCharacteristics, enableNotifications and the write methods, which all look up services on
 * the shared bluetoothGatt. readAllCharacteristics and onCharacteristicRead together walk a shared
 * pending list one read at a time, filling the public info fields and auxValue. Unbinding closes
 * the GATT.
 */
package com.elralor.asuite.smartkom;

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

public class BleUartService extends Service {
    /**
     * CCCD is the standard descriptor written to turn on notifications, and 180A with 2A26 to 2A29
     * are the standard Device Information service and its string characteristics. The other UUIDs
     * belong to the device's own serial service: TX is written by writeUart, RX is notified and
     * forwarded as EXTRA_DATA, and the aux characteristic holds a two-byte value.
     */
    public final static UUID
            CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            UART_SERVICE_UUID = UUID.fromString("0000FFE0-0000-0000-0054-454C45564553"),
            UART_TX_UUID = UUID.fromString("0000FFE1-0000-0000-0054-454C45564553"),
            UART_RX_UUID = UUID.fromString("0000FFE2-0000-0000-0054-454C45564553"),
            AUX_CHARACTERISTIC_UUID = UUID.fromString("0000FFE4-0000-0000-0054-454C45564553"),
            DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb"),
            FIRMWARE_REVISION_UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb"),
            HARDWARE_REVISION_UUID = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb"),
            SOFTWARE_REVISION_UUID = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb"),
            MANUFACTURER_NAME_UUID = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    /**
     * connectionState holds BluetoothProfile STATE_* values and starts at 0, which is
     * STATE_DISCONNECTED. pendingIndex points at the last entry of pendingCharacteristics while a
     * batch read runs and becomes -1 when the batch ends.
     */
    private int connectionState = 0, pendingIndex;
    private List pendingCharacteristics;
    /**
     * -1 means not read since the last connect or batch start; a read value lies in 0..65535.
     */
    public int auxValue = -1;
    public boolean hasAuxCharacteristic = false;
    /**
     * Set to "" when a batch read starts, so a characteristic the device lacks or fails to read
     * leaves an empty string rather than a stale value.
     */
    public String manufacturerName, softwareRevision, firmwareRevision, hardwareRevision;
    public String deviceName;
    private String deviceAddress;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastAction("com.elralor.asuite.smartkom.ACTION_GATT_CONNECTED");
                auxValue = -1;
                // The field is null if closeGatt ran before this callback arrived, so discovery is
                // only started on a live client.
                if (BleUartService.this.bluetoothGatt == null)
                    return;
                BleUartService.this.bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                broadcastAction("com.elralor.asuite.smartkom.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastAction("com.elralor.asuite.smartkom.ACTION_GATT_SERVICES_DISCOVERED");
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A non-empty list means a batch from readAllCharacteristics is running. Once a
                // batch drains the list, any later aux read falls to the single-read branch below.
                if (pendingCharacteristics.size() > 0) {
                    if (MANUFACTURER_NAME_UUID.equals(characteristic.getUuid()))
                        manufacturerName = characteristic.getStringValue(0);
                    else if (SOFTWARE_REVISION_UUID.equals(characteristic.getUuid()))
                        softwareRevision = characteristic.getStringValue(0);
                    else if (FIRMWARE_REVISION_UUID.equals(characteristic.getUuid()))
                        firmwareRevision = characteristic.getStringValue(0);
                    else if (HARDWARE_REVISION_UUID.equals(characteristic.getUuid()))
                        hardwareRevision = characteristic.getStringValue(0);
                    else if (AUX_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                        byte[] buf = characteristic.getValue();
                        // Little-endian decode of the first two bytes: {0x34, 0x12} gives 0x34 +
                        // (0x12 << 8) = 0x1234 = 4660.
                        auxValue = (buf[0] & 0xFF) + ((buf[1] & 0xFF) << 8);
                    }
                    // pendingIndex always points at the last entry, so the list shrinks from the
                    // end and the decremented index is the new last entry. The next read starts
                    // only from this callback, which keeps one GATT read outstanding at a time.
                    pendingCharacteristics.remove(pendingCharacteristics.get(pendingIndex));
                    pendingIndex--;
                    if (pendingIndex == -1)
                        broadcastAction("com.elralor.asuite.smartkom.ACTION_DIS_DONE");
                    else
                        readCharacteristic((BluetoothGattCharacteristic) pendingCharacteristics.get(pendingIndex));
                }// Single read of the aux characteristic outside the batch
                else if (AUX_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                    byte[] buf = characteristic.getValue();
                    auxValue = (buf[0] & 0xFF) + ((buf[1] & 0xFF) << 8);
                    broadcastAction("com.elralor.asuite.smartkom.ACTION_TIMEOUT_DONE");
                    return;
                }
                // Batch reads also reach this broadcast after the next read is chained, but none
                // of them is RX, so those intents carry no EXTRA_DATA.
                broadcastCharacteristic("com.elralor.asuite.smartkom.ACTION_DATA_AVAILABLE", characteristic
                );
            } else if (pendingCharacteristics != null && pendingCharacteristics.size() > 0) {
                // A failed batch read keeps its empty value and the batch moves on to the next entry.
                pendingCharacteristics.remove(pendingCharacteristics.get(pendingIndex));
                pendingIndex--;
                if (pendingIndex == -1)
                    broadcastAction("com.elralor.asuite.smartkom.ACTION_DIS_DONE");
                else
                    readCharacteristic((BluetoothGattCharacteristic) pendingCharacteristics.get(pendingIndex));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastCharacteristic("com.elralor.asuite.smartkom.ACTION_DATA_AVAILABLE", characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Signals that the descriptor write started by enableNotifications has completed.
            if (CCCD_UUID.equals(descriptor.getUuid()))
                broadcastAction("com.elralor.asuite.smartkom.ACTION_NOTIFICATION_ENABLED");
        }
    };

    private void broadcastAction(final String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        // Only RX payloads are attached; intents for any other characteristic carry just the
        // action.
        if (UART_RX_UUID.equals(characteristic.getUuid()))
            intent.putExtra("com.elralor.asuite.smartkom.EXTRA_DATA", characteristic.getValue());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service through the
         * binder.
         */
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
        // Closing here drops the device connection once clients unbind, so a later bind must
        // connect again.
        closeGatt();
        return super.onUnbind(intent);
    }

    public void closeGatt() {
        if (bluetoothGatt == null)
            return;
        // Clearing the address makes the next connect build a new GATT client instead of trying to
        // reconnect the one closed below.
        deviceAddress = null;
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    private final IBinder binder = new LocalBinder();

    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null)
            return false;
        // Same address as the current client: reconnect the existing GATT instead of creating
        // another one. If bluetoothGatt is null, control falls through to a fresh connectGatt.
        if (deviceAddress != null && address.equals(deviceAddress)) {
            if (bluetoothGatt != null) {
                if (bluetoothGatt.connect()) {
                    connectionState = BluetoothProfile.STATE_CONNECTING;
                    return true;
                }
                else
                    return false;
            }
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null)
            return false;
        deviceName = device.getName();
        // The old client is closed before it is replaced, so the service never holds two GATT
        // connections.
        if (bluetoothGatt != null)
            bluetoothGatt.close();
        // autoConnect false makes this a direct connection attempt; the result arrives in
        // onConnectionStateChange.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        deviceAddress = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    public void disconnect() {
        if (bluetoothAdapter != null && bluetoothGatt != null)
            bluetoothGatt.disconnect();
    }

    /**
     * Must return true before connect works, because connect returns false while bluetoothAdapter
     * is null.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null)
                return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter != null && bluetoothGatt != null)
            bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Starts a batch read of the Device Information strings and the aux value, ending with
     * ACTION_DIS_DONE, or ACTION_DIS_NULL when nothing can be read. It needs completed service
     * discovery, since getService finds nothing before that.
     */
    public void readAllCharacteristics() {
        try {
            hasAuxCharacteristic = false;
            auxValue = -1;
            manufacturerName = "";
            softwareRevision = "";
            firmwareRevision = "";
            hardwareRevision = "";

            if (bluetoothGatt == null)
                return;
            // The UART service is checked first; without it no info reads happen and the device is
            // reported as unsupported.
            BluetoothGattService service = bluetoothGatt.getService(UART_SERVICE_UUID);
            if (service == null) {
                broadcastAction("com.elralor.asuite.smartkom.DEVICE_DOES_NOT_SUPPORT_UART");
                return;
            }
            BluetoothGattService infoService = bluetoothGatt.getService(DEVICE_INFO_SERVICE_UUID);
            if (infoService == null) {
                broadcastAction("com.elralor.asuite.smartkom.ACTION_DIS_NULL");
                return;
            }
            BluetoothGattCharacteristic mn = infoService.getCharacteristic(MANUFACTURER_NAME_UUID);
            BluetoothGattCharacteristic sf = infoService.getCharacteristic(SOFTWARE_REVISION_UUID);
            BluetoothGattCharacteristic fw = infoService.getCharacteristic(FIRMWARE_REVISION_UUID);
            BluetoothGattCharacteristic hw = infoService.getCharacteristic(HARDWARE_REVISION_UUID);
            BluetoothGattCharacteristic aux = service.getCharacteristic(AUX_CHARACTERISTIC_UUID);
            // Entries are added as manufacturer, software, firmware, hardware, aux, but read from
            // the end, so aux is read first whenever present.
            int pending = 0;
            pendingCharacteristics = new ArrayList();
            if (mn != null) {
                pendingCharacteristics.add(mn);
                pending++;
            }
            if (sf != null) {
                pendingCharacteristics.add(sf);
                pending++;
            }
            if (fw != null) {
                pendingCharacteristics.add(fw);
                pending++;
            }
            if (hw != null) {
                pendingCharacteristics.add(hw);
                pending++;
            }
            if (aux != null) {
                hasAuxCharacteristic = true;
                pendingCharacteristics.add(aux);
                pending++;
            }
            if (pending > 0) {
                // With all five present, pendingIndex starts at 4 (aux), then 3, 2, 1, 0
                // (manufacturer); the next step to -1 sends ACTION_DIS_DONE.
                pendingIndex = pending - 1;
                readCharacteristic((BluetoothGattCharacteristic) pendingCharacteristics.get(pendingIndex));
            } else
                broadcastAction("com.elralor.asuite.smartkom.ACTION_DIS_NULL");
        } catch (Exception ex) {
            // Any exception during setup is reported the same way as a missing Device Information
            // service.
            broadcastAction("com.elralor.asuite.smartkom.ACTION_DIS_NULL");
        }
    }

    public void enableNotifications() {
        if (bluetoothGatt == null)
            return;
        BluetoothGattService service = bluetoothGatt.getService(UART_SERVICE_UUID);
        if (service == null) {
            broadcastAction("com.elralor.asuite.smartkom.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        BluetoothGattCharacteristic ch = service.getCharacteristic(UART_RX_UUID);
        if (ch == null) {
            broadcastAction("com.elralor.asuite.smartkom.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        // Enabling locally only lets the stack deliver notifications; the CCCD write below is what
        // asks the device to send them, and its completion arrives in onDescriptorWrite.
        bluetoothGatt.setCharacteristicNotification(ch, true);
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CCCD_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    public boolean writeUart(byte[] data) {
        if (bluetoothGatt == null)
            return false;

        BluetoothGattService service = bluetoothGatt.getService(UART_SERVICE_UUID);
        if (service == null) {
            broadcastAction("com.elralor.asuite.smartkom.DEVICE_DOES_NOT_SUPPORT_UART");
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UART_TX_UUID);
        if (characteristic == null) {
            broadcastAction("com.elralor.asuite.smartkom.DEVICE_DOES_NOT_SUPPORT_UART");
            return false;
        }
        characteristic.setValue(data);
        // The result tells whether the stack accepted the write request, not whether the device
        // received the data.
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Unlike writeUart, a missing aux characteristic returns false without a broadcast; the
     * service itself must still exist.
     */
    public boolean writeAux(byte[] data) {
        if (bluetoothGatt == null)
            return false;

        BluetoothGattService service = bluetoothGatt.getService(UART_SERVICE_UUID);
        if (service == null) {
            broadcastAction("com.elralor.asuite.smartkom.DEVICE_DOES_NOT_SUPPORT_UART");
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(AUX_CHARACTERISTIC_UUID);
        if (characteristic == null)
            return false;
        characteristic.setValue(data);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }
}

package com.elralor.asuite.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for what every Elralor Bluetooth LE unit shows the phone, through Robolectric's
 * Bluetooth shadows: it advertises the UART service under its name, takes the GATT connection
 * made to its address, offers the UART service (FFE1 write, FFE2 notify with its CCCD, FFE4
 * auto-off timeout) and, where the unit has one, a Device Information service, brings the link up
 * once connectGatt has returned and sends its replies as notifications of at most 20 bytes.
 * The units (Avant12BleUnit, SmartkomUnit, SmartnovaAmplifier) extend it with their own protocol
 * and state.
 */
public abstract class BleUnit {

    public static final UUID UART = UUID.fromString("0000FFE0-0000-0000-0054-454C45564553");
    public static final UUID TX = UUID.fromString("0000FFE1-0000-0000-0054-454C45564553");
    public static final UUID RX = UUID.fromString("0000FFE2-0000-0000-0054-454C45564553");
    public static final UUID TIMEOUT = UUID.fromString("0000FFE4-0000-0000-0054-454C45564553");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID DIS = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    static final UUID MANUFACTURER = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    static final UUID SOFTWARE = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    static final UUID HARDWARE = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final String name;
    private final int rssi;
    protected final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    /** Uptime before which no further notification reaches the app, so replies keep their order. */
    private long busyUntil;
    /** A characteristic whose reads fail with a GATT error, or null. */
    public UUID failingRead;
    /** True for a unit whose stack refuses every characteristic write, as one busy with another request does. */
    public boolean refusesWrites;

    protected BleUnit(String address, String name, int rssi) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
    }

    /** The last two octets of a MAC address, as the units put them after their name. */
    protected static String lastOctets(String address) {
        String[] parts = address.split(":");
        return parts[4] + parts[5];
    }

    /** FFE4 as the unit holds it when a connection is made. */
    protected abstract byte[] timeoutValue();

    /** The Device Information service, or null for a unit without one. */
    protected BluetoothGattService deviceInformation() {
        return null;
    }

    /** What the app wrote to a characteristic of the unit (FFE1 or FFE4); the app has been told already. */
    protected abstract void onWritten(BluetoothGattCharacteristic c);

    /** The link went up or down (BluetoothProfile.STATE_*), before the app hears of it. */
    protected void onLinkState(int newState) {
    }

    /** Makes the unit visible to the next LE scan and ready to accept a GATT connection. */
    public BluetoothDevice advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, scanRecord(), rssi, 0L));
        return device;
    }

    private ScanRecord scanRecord() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(0x01); // flags
        adv.write(0x06);
        adv.write(17);
        adv.write(0x07); // complete list of 128-bit service UUIDs, little endian
        long lsb = UART.getLeastSignificantBits();
        long msb = UART.getMostSignificantBits();
        for (int i = 0; i < 8; i++) adv.write((int) (lsb >> (8 * i)));
        for (int i = 0; i < 8; i++) adv.write((int) (msb >> (8 * i)));
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        adv.write(n.length + 1);
        adv.write(0x09); // complete local name
        adv.write(n, 0, n.length);
        return ScanRecord.parseFromBytes(adv.toByteArray());
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        app = shadow.getGattCallback();
        BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic timeout = new BluetoothGattCharacteristic(TIMEOUT,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        timeout.setValue(timeoutValue());
        uart.addCharacteristic(tx);
        uart.addCharacteristic(rx);
        uart.addCharacteristic(timeout);
        shadow.addDiscoverableService(uart);
        BluetoothGattService dis = deviceInformation();
        if (dis != null) shadow.addDiscoverableService(dis);
        shadow.allowCharacteristicNotification(rx);
        shadow.setGattCallback(new Link());
        if (refusesWrites) shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // The link comes up once connectGatt has returned, as on a real stack.
        handler.post(() -> shadow.notifyConnection(address));
    }

    /** A readable Device Information characteristic holding text. */
    protected static BluetoothGattCharacteristic text(UUID uuid, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    /** The unit drops the link (switched off, out of range). */
    public void dropLink() {
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(address);
    }

    public boolean isLinked() {
        return gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected();
    }

    /** The unit works for that long before its next notification. */
    protected void busyFor(long ms) {
        busyUntil = Math.max(SystemClock.uptimeMillis(), busyUntil) + ms;
    }

    /** Sends an escaped frame to the app as FFE2 notifications of at most 20 bytes, on the main looper. */
    protected void notifyApp(byte[] wire) {
        for (int off = 0; off < wire.length; off += 20) {
            byte[] chunk = Arrays.copyOfRange(wire, off, Math.min(wire.length, off + 20));
            handler.postAtTime(() -> {
                if (!isLinked()) return;
                rx.setValue(chunk);
                app.onCharacteristicChanged(gatt, rx);
            }, Math.max(SystemClock.uptimeMillis(), busyUntil));
        }
    }

    /** Passes every GATT event on to the app and hands the unit what the app writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            onLinkState(newState);
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, c.getUuid().equals(failingRead) ? BluetoothGatt.GATT_FAILURE : status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            onWritten(c);
        }
    }
}

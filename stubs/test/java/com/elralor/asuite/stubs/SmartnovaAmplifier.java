package com.elralor.asuite.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for a smartnova BLE amplifier with its FTE power module, as the smartnova family
 * (SmartNovaController, FrameParser, BleUartService) talks to it. It advertises the UART service
 * under a name the scan accepts, offers the UART service (FFE1 write, FFE2 notify with its CCCD,
 * FFE4 read) through Robolectric's Bluetooth shadows, and answers every frame written to FFE1
 * from its own state: frames are AA LEN ADDR CMD DATA CRC (CRC-16/CCITT-FALSE over AA..DATA,
 * high byte first), with A0/AA escaped as A0 00 / A0 0A from byte 2 on. Address 0 is the FTE
 * module, address 1 the amplifier. Replies go out as notifications of at most 20 bytes.
 */
public class SmartnovaAmplifier {

    static final UUID UART = UUID.fromString("0000FFE0-0000-0000-0054-454C45564553");
    static final UUID TX = UUID.fromString("0000FFE1-0000-0000-0054-454C45564553");
    static final UUID RX = UUID.fromString("0000FFE2-0000-0000-0054-454C45564553");
    static final UUID TIMEOUT = UUID.fromString("0000FFE4-0000-0000-0054-454C45564553");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Simulated time an adjustment or an autoprogramming takes. */
    public static final long WORK_MS = 3000;

    public final String address;
    public final String name;

    // FTE module
    public int fteReference = 144710;
    public byte[] fteFirmware = {1, 2, 0};
    /** 1 while the amplifier is powered. */
    public byte power = 0;

    // Amplifier
    public int reference = 144711;
    public byte[] firmware = {2, 5, 1};
    /** Feature bits: 0x02 adjust supported, 0x04 locked, 0x08 / 0x10 blocked. */
    public byte modeFlag = 0x02;
    public int deviceId = 7;
    public int deviceCode = 3;
    public String serial = "SN000000012345";
    /** The 100-byte configuration, kept across writes. */
    public byte[] config = new byte[100];
    public byte[] lte = new byte[4];
    public byte[] gainsA = new byte[32];
    public byte[] gainsB = new byte[32];
    public byte[] levelInOff = new byte[32];
    public byte[] levelInOn = new byte[32];
    public byte[] lteOff = new byte[4];
    public byte[] lteOn = new byte[4];
    public byte monitorMode = 0;
    /** UHF channels received on each of the three inputs, found by autoprogramming. */
    public int[][] channelsOnAir = {{22, 25}, {30}, {41, 44, 47}};
    /** 0 idle, 1 adjusting, 2 searching: sent in the status frame (1,0). */
    public byte state = 0;

    /** Every frame received, decoded: {addr, cmd, data...}. */
    public final List<byte[]> received = new ArrayList<>();
    public int badFrames = 0;
    private boolean corruptNext = false;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SmartnovaAmplifier() {
        this("00:80:E1:26:A1:B2");
    }

    public SmartnovaAmplifier(String address) {
        this(address, "SMARTNOVA " + address.substring(12, 14) + address.substring(15, 17));
    }

    public SmartnovaAmplifier(String address, String name) {
        this.address = address;
        this.name = name;
        config[0] = (byte) 0xAA; // dc modes 2,2,2,2
        for (int i = 0; i < 32; i++) {
            config[1 + 3 * i] = 0x30; // group 0, flag 0, offset 3
        }
        config[97] = 75;
    }

    /** Makes the amplifier visible to the next LE scan and ready to accept a GATT connection. */
    public BluetoothDevice advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, scanRecord(), -58, 0L));
        return device;
    }

    private ScanRecord scanRecord() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(0x01);
        adv.write(0x06);
        adv.write(17);
        adv.write(0x07); // complete list of 128-bit service UUIDs, little endian
        long lsb = UART.getLeastSignificantBits();
        long msb = UART.getMostSignificantBits();
        for (int i = 0; i < 8; i++) adv.write((int) (lsb >> (8 * i)));
        for (int i = 0; i < 8; i++) adv.write((int) (msb >> (8 * i)));
        byte[] n = name.getBytes();
        adv.write(n.length + 1);
        adv.write(0x09);
        adv.write(n, 0, n.length);
        try {
            Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
            parse.setAccessible(true);
            return (ScanRecord) parse.invoke(null, (Object) adv.toByteArray());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic timeout = new BluetoothGattCharacteristic(TIMEOUT,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        timeout.setValue(new byte[]{0x2C, 0x01});
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        service.addCharacteristic(timeout);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        shadow.setGattCallback(new Link());
        // The link comes up once connectGatt has returned, as on a real stack.
        handler.post(() -> shadow.notifyConnection(address));
    }

    /** The amplifier drops the link (out of range, switched off). */
    public void dropLink() {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.notifyDisconnection(address);
    }

    public boolean isLinked() {
        return gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected();
    }

    /** The next reply leaves with a wrong CRC. */
    public void corruptNextReply() {
        corruptNext = true;
    }

    /** Commands received so far with this address and code. */
    public int count(int addr, int cmd) {
        int n = 0;
        for (byte[] f : received) if (f[0] == (byte) addr && f[1] == (byte) cmd) n++;
        return n;
    }

    /** Filter entry i of the kept configuration: {group, flag, offset, channel, sortKey}. */
    public int[] filter(int i) {
        int packed = config[1 + 3 * i];
        return new int[]{packed & 3, (packed >> 2) & 3, (packed >> 4) & 7, config[2 + 3 * i], config[3 + 3 * i]};
    }

    public void setFilter(int i, int group, int channel, int sortKey) {
        config[1 + 3 * i] = (byte) (0x30 | (group & 3));
        config[2 + 3 * i] = (byte) channel;
        config[3 + 3 * i] = (byte) sortKey;
    }

    /** Passes every GATT event on to the app and reads what the app writes to FFE1. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (TX.equals(c.getUuid())) {
                byte[] written = c.getValue().clone();
                handler.post(() -> receive(written));
            }
        }
    }

    // ---- protocol ----

    static int crc16(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    /** Undoes the escaping and checks start, length and CRC; null when the frame is bad. */
    static byte[] decode(byte[] wire) {
        if (wire.length < 6 || wire[0] != (byte) 0xAA) return null;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(wire[0]);
        raw.write(wire[1]);
        for (int i = 2; i < wire.length; i++) {
            if (wire[i] == (byte) 0xAA) return null;
            if (wire[i] == (byte) 0xA0) {
                if (++i >= wire.length) return null;
                if (wire[i] == 0x0A) raw.write(0xAA);
                else if (wire[i] == 0x00) raw.write(0xA0);
                else return null;
            } else {
                raw.write(wire[i]);
            }
        }
        byte[] f = raw.toByteArray();
        if ((f[1] & 0xFF) != f.length - 2) return null;
        if (crc16(f, f.length) != 0) return null;
        return f;
    }

    static byte[] encode(int addr, int cmd, byte[] data, boolean badCrc) {
        byte[] f = new byte[data.length + 6];
        f[0] = (byte) 0xAA;
        f[1] = (byte) (data.length + 4);
        f[2] = (byte) addr;
        f[3] = (byte) cmd;
        System.arraycopy(data, 0, f, 4, data.length);
        int crc = crc16(f, data.length + 4) ^ (badCrc ? 0x0101 : 0);
        f[data.length + 4] = (byte) (crc >> 8);
        f[data.length + 5] = (byte) crc;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(f[0]);
        out.write(f[1]);
        for (int i = 2; i < f.length; i++) {
            if (f[i] == (byte) 0xA0) {
                out.write(0xA0);
                out.write(0x00);
            } else if (f[i] == (byte) 0xAA) {
                out.write(0xA0);
                out.write(0x0A);
            } else {
                out.write(f[i]);
            }
        }
        return out.toByteArray();
    }

    private void receive(byte[] wire) {
        byte[] f = decode(wire);
        if (f == null) {
            badFrames++;
            return;
        }
        int addr = f[2];
        int cmd = f[3] & 0xFF;
        byte[] data = Arrays.copyOfRange(f, 4, f.length - 2);
        byte[] rec = new byte[data.length + 2];
        rec[0] = f[2];
        rec[1] = f[3];
        System.arraycopy(data, 0, rec, 2, data.length);
        received.add(rec);

        if (addr == 0) {
            switch (cmd) {
                case 1:
                    send(0, 1, new byte[]{lo(fteReference / 100), hi(fteReference / 100),
                            lo(fteReference % 100), hi(fteReference % 100),
                            fteFirmware[2], fteFirmware[1], fteFirmware[0]});
                    break;
                case 2:
                    send(0, 2, new byte[]{power, 0, 0, 0, 0, 0, 0});
                    break;
                case 3:
                    if (data.length >= 1) power = (byte) (data[0] == 1 ? 1 : 0);
                    if (power == 0) state = 0;
                    send(0, 3, new byte[0]);
                    break;
                default:
                    break;
            }
            return;
        }
        // The amplifier is fed by the FTE module: it is silent while power is off.
        if (addr != 1 || power == 0) return;
        switch (cmd) {
            case 1:
                send(1, 1, new byte[]{modeFlag, lo(reference / 100), hi(reference / 100),
                        lo(reference % 100), hi(reference % 100),
                        firmware[2], firmware[1], firmware[0], 0, 0});
                break;
            case 0x23: {
                byte[] d = new byte[31];
                d[0] = lo(deviceId);
                d[1] = hi(deviceId);
                d[2] = lo(deviceCode);
                d[3] = hi(deviceCode);
                byte[] s = new StringBuilder(String.format("%-14s", serial)).reverse().toString().getBytes();
                System.arraycopy(s, 0, d, 4, 14);
                send(1, 0x23, d);
                break;
            }
            case 2:
                send(1, 2, config.clone());
                break;
            case 3:
                if (data.length >= 100) System.arraycopy(data, 0, config, 0, 100);
                send(1, 3, new byte[0]);
                break;
            case 4:
                send(1, 4, new byte[0]);
                work((byte) 1, this::adjust);
                break;
            case 5:
                send(1, 5, new byte[0]);
                work((byte) 2, this::autoprogram);
                break;
            case 6: {
                int idx = data.length == 4 ? data[0] : -1;
                byte ok = 0;
                if (idx >= 0 && idx < 32 && (modeFlag & 0x04) == 0) {
                    config[1 + 3 * idx] = data[1];
                    config[2 + 3 * idx] = data[2];
                    config[3 + 3 * idx] = data[3];
                    ok = 1;
                }
                send(1, 6, new byte[]{data.length > 0 ? data[0] : 0,
                        config[1 + 3 * Math.max(idx, 0)], config[2 + 3 * Math.max(idx, 0)],
                        config[3 + 3 * Math.max(idx, 0)], ok});
                break;
            }
            case 8: {
                byte[] d = new byte[69];
                d[0] = modeFlag;
                System.arraycopy(lte, 0, d, 1, 4);
                System.arraycopy(gainsA, 0, d, 5, 32);
                System.arraycopy(gainsB, 0, d, 37, 32);
                send(1, 8, d);
                break;
            }
            case 9: {
                byte[] d = new byte[73];
                for (int i = 0; i < 32; i++) {
                    d[2 * i] = levelInOff[i];
                    d[2 * i + 1] = levelInOn[i];
                }
                for (int i = 0; i < 4; i++) {
                    d[64 + 2 * i] = lteOff[i];
                    d[65 + 2 * i] = lteOn[i];
                }
                d[72] = monitorMode;
                send(1, 9, d);
                break;
            }
            default:
                break;
        }
    }

    /** Reports the running state, does the work after WORK_MS, then reports idle. */
    private void work(byte running, Runnable job) {
        state = running;
        handler.post(() -> send(1, 0, new byte[]{state}));
        handler.postDelayed(() -> {
            if (state != running) return;
            job.run();
            state = 0;
            send(1, 0, new byte[]{state});
        }, WORK_MS);
    }

    /** Levels every used filter to the output level and clears the manual offsets. */
    private void adjust() {
        for (int i = 0; i < 32; i++) {
            if (config[3 + 3 * i] == 0) continue;
            config[1 + 3 * i] = (byte) ((config[1 + 3 * i] & 0x0F) | 0x30);
            gainsA[i] = (byte) (20 + i);
            gainsB[i] = config[97];
        }
    }

    /** Fills the filter table with the channels found on each input, input by input. */
    private void autoprogram() {
        int slot = 0;
        for (int i = 0; i < 32; i++) setFilter(i, 0, 0, 0);
        for (int g = 0; g < 3; g++) {
            for (int ch : channelsOnAir[g]) {
                if (slot < 32) setFilter(slot++, g, ch, ch);
            }
        }
        adjust();
    }

    private void send(int addr, int cmd, byte[] data) {
        byte[] wire = encode(addr, cmd, data, corruptNext);
        corruptNext = false;
        if (gatt == null || app == null || !isLinked()) return;
        for (int off = 0; off < wire.length; off += 20) {
            byte[] chunk = Arrays.copyOfRange(wire, off, Math.min(wire.length, off + 20));
            rx.setValue(chunk);
            app.onCharacteristicChanged(gatt, rx);
        }
    }

    private static byte lo(int v) {
        return (byte) v;
    }

    private static byte hi(int v) {
        return (byte) (v >> 8);
    }
}

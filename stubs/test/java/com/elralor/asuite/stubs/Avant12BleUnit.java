package com.elralor.asuite.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for an Avant 12 headend amplifier (REF. 532201..532204) seen over Bluetooth LE:
 * it advertises the UART service so the scan finds it, takes the GATT connection through
 * Robolectric's Bluetooth shadows (BleUnit) and serves the UART service (FFE1 write, FFE2 notify with its
 * CCCD, FFE4 auto-off timeout) plus the Device Information service.
 *
 * Each frame the app writes to FFE1 is unescaped and its CRC-16/CCITT-FALSE checked; a bad frame
 * gets no answer. Answers are built from the unit's own state (status, reference, firmware,
 * serial, the 116-byte configuration, the adjust data, the SAT/DCSS table, the lock PIN, the
 * channels it receives on air), escaped, given their CRC and sent as 20-byte notifications on
 * the main looper. Writes change that state; tests read it back through the accessors.
 */
public class Avant12BleUnit extends BleUnit {
    /** Status bits of the poll reply: readjust allowed, locked, busy. */
    public static final int STATUS_ADJUST_ALLOWED = 0x02, STATUS_LOCKED = 0x04;

    // unit state
    int reference;
    int status = STATUS_ADJUST_ALLOWED;
    int fwMajor = 1, fwMinor = 4, fwPatch = 2, hwVersion = 1, hwRevision = 0;
    String serial = "A1200000012345";
    String bleFirmware = "B1.3";
    final byte[] config = new byte[116];
    final int[] levels = new int[32];
    final byte[] satTable = new byte[144];
    int timeoutMin = 120;
    int pin = -1;
    int monitorChannel;
    /** Channels the unit receives on air, per input, with their level in dBuV and standard (1 DVB-T, 2 DVB-T2). */
    final List<int[]> onAir = new ArrayList<>();

    // link state and what the unit saw
    private final ByteArrayOutputStream rxFrame = new ByteArrayOutputStream();
    private final List<byte[]> received = new ArrayList<>();
    private int badFrames;
    private boolean corruptNextReply;
    private int silentCommand = -1;

    public Avant12BleUnit(String address, int reference) {
        super(address, "AVANT12-" + lastOctets(address), -55);
        this.reference = reference;
        for (int i = 0; i < 4; i++) config[i] = 2;
        for (int i = 0; i < 32; i++) config[4 + i * 3] = (byte) (3 << 4);
        config[101] = 5;
        config[103] = 31;
        config[105] = 118;
        config[108] = 5;
        satTable[128] = 16;
        onAir.add(new int[]{0, 22, 78, 1});
        onAir.add(new int[]{0, 27, 83, 2});
        onAir.add(new int[]{0, 34, 80, 1});
        onAir.add(new int[]{1, 41, 76, 2});
    }

    /**
     * Switches the phone's Bluetooth and location on, grants the scan permissions, makes this unit
     * advertise and routes a GATT connection to its address to this unit.
     */
    public Avant12BleUnit plugIn(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        advertise();
        return this;
    }

    @Override
    protected byte[] timeoutValue() {
        return new byte[]{(byte) timeoutMin, (byte) (timeoutMin >> 8)};
    }

    @Override
    protected BluetoothGattService deviceInformation() {
        BluetoothGattService dis = new BluetoothGattService(DIS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dis.addCharacteristic(text(MANUFACTURER, "ELRALOR"));
        dis.addCharacteristic(text(SOFTWARE, fwMajor + "." + fwMinor + "." + fwPatch));
        dis.addCharacteristic(text(FIRMWARE, bleFirmware));
        dis.addCharacteristic(text(HARDWARE, hwVersion + "." + hwRevision));
        return dis;
    }

    @Override
    protected void onLinkState(int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) monitorChannel = 0;
    }

    @Override
    protected void onWritten(BluetoothGattCharacteristic c) {
        if (TX.equals(c.getUuid())) onTxWritten(c.getValue());
        else if (TIMEOUT.equals(c.getUuid())) onParamWritten(c.getValue());
    }

    private void onParamWritten(byte[] v) {
        if (v != null && v.length >= 2) timeoutMin = (v[0] & 0xFF) | ((v[1] & 0xFF) << 8);
    }

    // ---- frame layer ----

    /** CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF. */
    static int crc(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return crc;
    }

    /** Collects written bytes (a frame may span several writes) and handles each complete frame. */
    private void onTxWritten(byte[] chunk) {
        for (byte b : chunk) {
            if (b == (byte) 0xAA) rxFrame.reset();
            rxFrame.write(b);
            byte[] raw = rxFrame.toByteArray();
            if (raw.length >= 2 && raw[0] == (byte) 0xAA && unescape(raw) != null
                    && unescape(raw).length == (raw[1] & 0xFF) + 2) {
                rxFrame.reset();
                handleFrame(unescape(raw));
            }
        }
    }

    /** Undoes the stuffing after the length byte; null while an escape is pending. */
    static byte[] unescape(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(raw[0]);
        out.write(raw[1]);
        for (int i = 2; i < raw.length; i++) {
            if (raw[i] == (byte) 0xA0) {
                if (i + 1 >= raw.length) return null;
                byte next = raw[++i];
                out.write(next == 0x0A ? 0xAA : 0xA0);
            } else {
                out.write(raw[i]);
            }
        }
        return out.toByteArray();
    }

    static byte[] escape(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(frame[0]);
        out.write(frame[1]);
        for (int i = 2; i < frame.length; i++) {
            if (frame[i] == (byte) 0xAA) { out.write(0xA0); out.write(0x0A); }
            else if (frame[i] == (byte) 0xA0) { out.write(0xA0); out.write(0x00); }
            else out.write(frame[i]);
        }
        return out.toByteArray();
    }

    private void handleFrame(byte[] f) {
        if (f.length < 6 || crc(f, f.length) != 0) {
            badFrames++;
            return;
        }
        received.add(f);
        int type = f[3] & 0xFF;
        byte[] p = Arrays.copyOfRange(f, 4, f.length - 2);
        if (type == silentCommand) return;
        switch (type) {
            case 0x01: reply(0x01, pollReply()); break;
            case 0x23: reply(0x23, factoryReply()); break;
            case 0x02: reply(0x02, Arrays.copyOf(config, 116)); break;
            case 0x08: reply(0x08, adjustReply()); break;
            case 0x12: reply(0x12, Arrays.copyOf(satTable, 144)); break;
            case 0x03:
                if (p.length == 116) System.arraycopy(p, 0, config, 0, 116);
                reply(0x03, new byte[0]);
                break;
            case 0x13:
                if (p.length == 144) System.arraycopy(p, 0, satTable, 0, 144);
                reply(0x13, new byte[0]);
                break;
            case 0x04: adjust(false); break;
            case 0x05: adjust(true); break;
            case 0x06: setChannel(p); break;
            case 0x09:
                monitorChannel = p.length > 0 ? p[0] & 0xFF : 0;
                reply(0x09, monitorReply());
                break;
            case 0x11: lock(p); break;
            default: break;
        }
    }

    /** Builds AA LEN SRC TYPE payload CRC, escapes it and notifies it in 20-byte pieces. */
    private void reply(int type, byte[] payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = (byte) 0xAA;
        f[1] = (byte) (payload.length + 4);
        f[2] = 0x01;
        f[3] = (byte) type;
        System.arraycopy(payload, 0, f, 4, payload.length);
        int c = crc(f, payload.length + 4);
        f[payload.length + 4] = (byte) (c >> 8);
        f[payload.length + 5] = (byte) c;
        if (corruptNextReply) {
            f[payload.length + 5] ^= 0x5A;
            corruptNextReply = false;
        }
        notifyApp(escape(f));
    }

    private byte[] pollReply() {
        int a = reference / 100, b = reference % 100;
        return new byte[]{(byte) status, (byte) a, (byte) (a >> 8), (byte) b, (byte) (b >> 8),
                (byte) fwMajor, (byte) fwMinor, (byte) fwPatch, (byte) hwVersion, (byte) hwRevision};
    }

    private byte[] factoryReply() {
        byte[] p = new byte[31];
        p[0] = 12; // measurements stored
        p[2] = 60; // interval
        String padded = String.format("%-14s", serial);
        for (int i = 0; i < 14; i++) p[4 + i] = (byte) padded.charAt(13 - i);
        return p;
    }

    private byte[] adjustReply() {
        byte[] p = new byte[110];
        p[0] = (byte) status;
        for (int i = 0; i < 32; i++) {
            int ch = config[4 + i * 3 + 1] & 0xFF;
            p[13 + i * 2] = (byte) ch;
            p[14 + i * 2] = (byte) (config[4 + i * 3 + 2] & 0xFF);
            p[77 + i] = (byte) (levels[i] & 0x7F);
        }
        p[109] = config[101];
        return p;
    }

    /** Automatic adjustment (0x04) or autoprogramming (0x05), reported by 0x00 phase frames. */
    private void adjust(boolean program) {
        reply(program ? 0x05 : 0x04, new byte[0]);
        if (program) {
            reply(0x00, new byte[]{2});
            for (int i = 0; i < 32; i++) {
                config[4 + i * 3] = 3 << 4;
                config[4 + i * 3 + 1] = 0;
                config[4 + i * 3 + 2] = 0;
            }
            int slot = 0;
            for (int[] air : onAir) {
                if (slot == 32) break;
                config[air[0]] = 0; // DC auto on inputs that receive
                config[4 + slot * 3] = (byte) ((3 << 4) | air[0]);
                config[4 + slot * 3 + 1] = (byte) air[1];
                config[4 + slot * 3 + 2] = (byte) air[1];
                busyFor(1000); // searching for the next channel
                reply(0x0A, new byte[]{0, 2, (byte) air[1], (byte) air[0]});
                slot++;
            }
            busyFor(1000); // searching the rest of the band
            config[108] = 2; // AUTO_APP
        }
        reply(0x00, new byte[]{1});
        for (int i = 0; i < 32; i++) {
            int ch = config[4 + i * 3 + 1] & 0xFF;
            levels[i] = airChannel(ch) == null ? 0 : config[105] & 0xFF; // a received channel is brought to the output level
            config[4 + i * 3] = (byte) ((config[4 + i * 3] & 0x0F) | (3 << 4));
        }
        reply(0x00, new byte[]{0});
    }

    /** The unit's on-air entry for that channel, or null where it receives nothing. */
    private int[] airChannel(int ch) {
        for (int[] air : onAir) if (air[1] == ch) return air;
        return null;
    }

    private void setChannel(byte[] p) {
        if (p.length < 4) return;
        int idx = p[0] & 0xFF;
        boolean ok = (status & STATUS_LOCKED) == 0 && idx <= 32;
        if (ok && idx < 32) {
            config[4 + idx * 3] = p[1];
            config[4 + idx * 3 + 1] = p[2];
            config[4 + idx * 3 + 2] = p[3];
        } else if (ok) {
            config[101] = (byte) ((p[1] >> 4) & 7);
        }
        reply(0x06, new byte[]{p[0], p[1], p[2], p[3], (byte) (ok ? 1 : 0)});
    }

    /**
     * 0x09 reply: lock, standard, level, CNR in quarter dB, CBER mantissa/exponent, two flags, PER
     * mantissa/exponent, three spare bytes. The CNR is the level over a 55 dBuV noise floor; the
     * error rate falls one decade each 5 dB of CNR. A channel not on air is unlocked.
     */
    private byte[] monitorReply() {
        byte[] p = new byte[13];
        if (monitorChannel == 0) return p;
        int[] air = airChannel(monitorChannel);
        p[0] = (byte) (air != null ? 1 : 2);
        if (air == null) return p;
        int cnr = air[2] - 55;
        p[1] = (byte) air[3];
        p[2] = (byte) air[2];
        p[3] = (byte) (cnr * 4 + 2);
        int errors = air[3] == 1 ? 4 : 8;
        p[errors] = (byte) (99 - cnr % 5 * 20);
        p[errors + 1] = (byte) Math.min(6, cnr / 5);
        return p;
    }

    private void lock(byte[] p) {
        int given = p.length >= 2 ? (p[0] & 0xFF) | ((p[1] & 0xFF) << 8) : -1;
        boolean ok;
        if ((status & STATUS_LOCKED) == 0) {
            pin = given;
            status |= STATUS_LOCKED;
            ok = true;
        } else if (given == pin) {
            status &= ~STATUS_LOCKED;
            ok = true;
        } else {
            ok = false;
        }
        reply(0x11, new byte[]{(byte) status, (byte) (ok ? 1 : 0)});
    }

    // ---- for tests: state read back and faults ----

    public byte[] config() { return config.clone(); }
    public int inputMode(int input) { return config[input]; }
    /** {input, channel in, channel out, band, level} of filter slot i. */
    public int[] filter(int i) {
        int flags = config[4 + i * 3] & 0xFF;
        return new int[]{flags & 3, config[5 + i * 3] & 0xFF, config[6 + i * 3] & 0xFF, (flags >> 2) & 3, (flags >> 4) & 7};
    }
    public boolean fmOn() { return config[100] == 1; }
    public int satSource() { return config[102]; }
    public int outputLevel() { return config[105] & 0xFF; }
    public int mode() { return config[108]; }
    public byte[] satTable() { return satTable.clone(); }
    public int userBandFrequency(int i) { return (satTable[i * 4] & 0xFF) | ((satTable[i * 4 + 1] & 0xFF) << 8); }
    public int channelLevel(int i) { return levels[i]; }
    public int timeoutMinutes() { return timeoutMin; }
    public boolean isLocked() { return (status & STATUS_LOCKED) != 0; }
    public int monitoredChannel() { return monitorChannel; }
    public String serial() { return serial; }
    public int badFrames() { return badFrames; }
    /** Monitoring requests (0x09) received for that channel. */
    public int monitorRequests(int channel) {
        int n = 0;
        for (byte[] f : received) if ((f[3] & 0xFF) == 0x09 && f.length > 6 && (f[4] & 0xFF) == channel) n++;
        return n;
    }
    /** Commands of the good frames received, in order. */
    public List<Integer> commands() {
        List<Integer> c = new ArrayList<>();
        for (byte[] f : received) c.add(f[3] & 0xFF);
        return c;
    }

    /** Puts a filter in the unit's configuration, as a technician's earlier setting. */
    public void setFilter(int slot, int input, int in, int out) {
        config[4 + slot * 3] = (byte) ((3 << 4) | input);
        config[5 + slot * 3] = (byte) in;
        config[6 + slot * 3] = (byte) out;
    }
    public void setInputMode(int input, int mode) { config[input] = (byte) mode; }
    public void setFm(boolean on) { config[100] = (byte) (on ? 1 : 0); }
    public void setStatus(int bits) { status = bits; }
    /** The reference the unit reports in its poll reply. */
    public void setReference(int ref) { reference = ref; }
    /** The next reply goes out with a wrong CRC. */
    public void corruptNextReply() { corruptNextReply = true; }
    /** The unit stops answering that command (-1: answers all). */
    public void ignore(int command) { silentCommand = command; }
    /** Sends a frame of a type the app does not know, as a newer firmware might. */
    public void sendUnknown(int type) { reply(type, new byte[]{1, 2}); }
}

package com.elralor.asuite.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a smartkom BLE unit (the headend programmer the smartkom family talks to through
 * BleUartService, SmartkomDevice and FrameReceiver). Through Robolectric's Bluetooth shadows (BleUnit) it
 * advertises the UART service under a name the scan accepts ("SMARTKOM" plus the last two MAC
 * octets), accepts a GATT connection and offers the UART service (FFE1 write, FFE2 notify with its
 * CCCD, FFE4 auto-off timeout read/write) and a Device Information service.
 *
 * Every frame written to FFE1 is parsed and checked (AA LEN TYPE CMD DATA CRC, CRC-16/CCITT-FALSE
 * over AA..DATA high byte first, A0/AA escaped as A0 00 / A0 0A from byte 2 on) and answered from
 * the unit's own state: polls 0x01 (type 1 long, type 0 short), factory data 0x23, configuration
 * read 0x02 / 0x08 / 0x09, configuration write 0x03 (kept), adjust 0x04 and autoprogramming 0x05
 * (with the status frames 0x00 the unit sends on its own while it works), readjust 0x06 and lock
 * 0x11. Replies leave as notifications of at most 20 bytes.
 */
public class SmartkomUnit extends BleUnit {

    /** Simulated time an adjustment or an autoprogramming takes. */
    public static final long WORK_MS = 5000;

    /** Reference of the unit, sent in the long poll as refH*100 + refL. */
    public int reference;
    /** Firmware s1.s2.s3 and the two further status bytes of the long poll. */
    public byte[] firmware = {1, 1, 25};
    public byte status4 = 0, status5 = 0;
    /** Status bits: 0x02 readjust allowed, 0x04 locked with a password, 0x08 / 0x10 busy. */
    public byte status = 0x02;
    /** Reference and firmware (e3.e2.e1) of the amplifier behind the unit (short poll). */
    public int fteReference = 531001;
    public byte[] fteFirmware = {0, 2, 4};
    /** Factory data: code, revision and the 14-character serial number. */
    public int factoryCode = 77;
    public int revision = 3;
    public String serial = "SK000000004711";
    /** BLE auto-off timeout in minutes (0 = always on), kept in FFE4. */
    public int timeoutMinutes = 120;
    /** The 100-byte configuration, kept across writes. */
    public final byte[] config = new byte[100];
    /** Port flag bytes (bit 0 first flag, bit 1 second flag, bits 2-7 level) of the 0x08 reply. */
    public final byte[] ports = new byte[4];
    /** Measured level per slot (low and high reference) of the 0x08 reply. */
    public final byte[] lowValues = new byte[32];
    public final byte[] highValues = new byte[32];
    /** Monitoring data of the 0x09 reply: per slot level off/on, four LTE pairs, a flag. */
    public final byte[] levelOff = new byte[32];
    public final byte[] levelOn = new byte[32];
    public final byte[] lte = new byte[8];
    public byte extraFlag = 0;
    /** Channels received on each of the three inputs, found by autoprogramming. */
    public int[][] onAir = {{22, 25, 28}, {34, 40}, {45}};
    /** Signal level (dBuV) the unit measures on a received channel. */
    public int signalLevel = 72;
    /** 0 idle, 1 adjusting, 2 searching. */
    public byte state = 0;
    private int password = -1;

    /** Every frame received and accepted, decoded: {type, cmd, data...}. */
    public final List<byte[]> received = new ArrayList<>();
    /** Frames written that failed the length, escape or CRC check. */
    public int badFrames = 0;
    private int corruptNext = 0;
    private boolean unknownNext = false;

    public SmartkomUnit() {
        this("00:80:E1:5A:C3:D4", 531910);
    }

    public SmartkomUnit(String address, int reference) {
        super(address, "SMARTKOM " + lastOctets(address), -61);
        this.reference = reference;
        factoryReset();
    }

    /** The state a new unit leaves the factory with: every port OFF, no channel, level 85. */
    public void factoryReset() {
        config[0] = (byte) 0xAA; // dc 2,2,2,2
        for (int i = 0; i < 32; i++) {
            config[1 + 3 * i] = 0x30; // mode 0, group 0, level 3
            config[2 + 3 * i] = 0;
            config[3 + 3 * i] = 0;
        }
        config[97] = 85;
        config[98] = 0;
        config[99] = 0;
    }

    @Override
    protected byte[] timeoutValue() {
        return le16(timeoutMinutes);
    }

    @Override
    protected BluetoothGattService deviceInformation() {
        BluetoothGattService dis = new BluetoothGattService(DIS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dis.addCharacteristic(text(MANUFACTURER, "ELRALOR"));
        dis.addCharacteristic(text(FIRMWARE, firmware[0] + "." + firmware[1] + "." + firmware[2]));
        return dis;
    }

    /** Takes what the app writes to FFE1 (a frame) and FFE4 (the auto-off timeout). */
    @Override
    protected void onWritten(BluetoothGattCharacteristic c) {
        byte[] value = c.getValue();
        if (TX.equals(c.getUuid())) {
            onWrite(value);
        } else if (TIMEOUT.equals(c.getUuid()) && value != null && value.length >= 2) {
            timeoutMinutes = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
            c.setValue(le16(timeoutMinutes));
        }
    }

    /** The next reply leaves with a wrong CRC. */
    public void corruptNextReply() {
        corruptNext = 1;
    }

    /** The next reply carries a command code the app does not know. */
    public void answerNextWithUnknownCommand() {
        unknownNext = true;
    }

    public boolean isLocked() {
        return (status & 0x04) != 0;
    }

    /** Number of accepted frames with this type and command. */
    public int count(int type, int cmd) {
        int n = 0;
        for (byte[] f : received) if (f[0] == (byte) type && f[1] == (byte) cmd) n++;
        return n;
    }

    /** DC mode of input 0..2 (0 auto, 1 on, 2 off). */
    public int dc(int input) {
        return (config[0] >> (2 * input)) & 3;
    }

    /** Slot i of the configuration: {mode(input), group, level, channel, sortKey}. */
    public int[] slot(int i) {
        int packed = config[1 + 3 * i];
        return new int[]{packed & 3, (packed >> 2) & 3, (packed >> 4) & 7, config[2 + 3 * i], config[3 + 3 * i]};
    }

    /** The channels configured on input 0..2, in slot order. */
    public List<Integer> channels(int input) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            int[] s = slot(i);
            if (s[4] != 0 && s[0] == input) list.add(s[3]);
        }
        return list;
    }

    public void setSlot(int i, int input, int channel, int level) {
        config[1 + 3 * i] = (byte) ((input & 3) | ((level & 7) << 4));
        config[2 + 3 * i] = (byte) channel;
        config[3 + 3 * i] = (byte) channel;
    }

    public int outputLevel() {
        return config[97];
    }

    // ---------------------------------------------------------------- frames from the app

    private void onWrite(byte[] raw) {
        byte[] frame = unescape(raw);
        if (frame == null || frame.length < 6 || (frame[1] & 0xFF) != frame.length - 2 || crc16(frame, frame.length) != 0) {
            badFrames++;
            return;
        }
        int type = frame[2];
        int cmd = frame[3] & 0xFF;
        byte[] data = new byte[frame.length - 6];
        System.arraycopy(frame, 4, data, 0, data.length);
        byte[] rec = new byte[data.length + 2];
        rec[0] = (byte) type;
        rec[1] = (byte) cmd;
        System.arraycopy(data, 0, rec, 2, data.length);
        received.add(rec);
        answer(type, cmd, data);
    }

    /** Undoes the escaping from byte 2 on; null when an A0 is followed by neither 00 nor 0A. */
    static byte[] unescape(byte[] raw) {
        if (raw == null || raw.length < 2 || raw[0] != (byte) 0xAA) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(raw[0]);
        out.write(raw[1]);
        for (int i = 2; i < raw.length; i++) {
            if (raw[i] == (byte) 0xAA) return null;
            if (raw[i] == (byte) 0xA0) {
                if (++i >= raw.length) return null;
                if (raw[i] == 0x0A) out.write(0xAA);
                else if (raw[i] == 0x00) out.write(0xA0);
                else return null;
            } else {
                out.write(raw[i]);
            }
        }
        return out.toByteArray();
    }

    private void answer(int type, int cmd, byte[] data) {
        switch (cmd) {
            case 0x01:
                if (type == 1) {
                    int refH = reference / 100, refL = reference % 100;
                    reply(1, cmd, new byte[]{status, (byte) refH, (byte) (refH >> 8), (byte) refL, (byte) (refL >> 8),
                            firmware[2], firmware[1], firmware[0], status4, status5});
                } else {
                    int valH = fteReference / 100, valL = fteReference % 100;
                    reply(0, cmd, new byte[]{(byte) valH, (byte) (valH >> 8), (byte) valL, (byte) (valL >> 8),
                            fteFirmware[0], fteFirmware[1], fteFirmware[2]});
                }
                break;
            case 0x23: {
                byte[] p = new byte[31];
                p[0] = (byte) factoryCode;
                p[1] = (byte) (factoryCode >> 8);
                p[2] = (byte) revision;
                p[3] = (byte) (revision >> 8);
                // The serial number travels last character first.
                String padded = String.format("%-14s", serial);
                for (int i = 0; i < 14; i++) p[4 + i] = (byte) padded.charAt(13 - i);
                reply(1, cmd, p);
                break;
            }
            case 0x02:
                reply(1, cmd, config.clone());
                break;
            case 0x08: {
                byte[] p = new byte[69];
                p[0] = status;
                System.arraycopy(ports, 0, p, 1, 4);
                System.arraycopy(lowValues, 0, p, 5, 32);
                System.arraycopy(highValues, 0, p, 37, 32);
                reply(1, cmd, p);
                break;
            }
            case 0x09: {
                byte[] p = new byte[73];
                for (int i = 0; i < 32; i++) {
                    p[2 * i] = levelOff[i];
                    p[2 * i + 1] = levelOn[i];
                }
                System.arraycopy(lte, 0, p, 64, 8);
                p[72] = extraFlag;
                reply(1, cmd, p);
                break;
            }
            case 0x03:
                if (data.length >= 100) {
                    System.arraycopy(data, 0, config, 0, 100);
                    reply(1, cmd, new byte[]{1});
                } else {
                    reply(1, cmd, new byte[]{0});
                }
                break;
            case 0x04:
                reply(1, cmd, new byte[]{1});
                work((byte) 1, this::measure);
                break;
            case 0x05:
                reply(1, cmd, new byte[]{1});
                work((byte) 2, this::autoprogram);
                break;
            case 0x06:
                readjust(data);
                break;
            case 0x11:
                lock(data);
                break;
            default:
                break;
        }
    }

    /** Announces the work with a status frame, does it, then announces the end. */
    private void work(byte busyState, Runnable job) {
        handler.postDelayed(() -> {
            state = busyState;
            reply(1, 0x00, new byte[]{busyState});
        }, 100);
        handler.postDelayed(() -> {
            job.run();
            state = 0;
            reply(1, 0x00, new byte[]{0});
        }, 100 + WORK_MS);
    }

    /** Adjustment: every used slot is measured and its readjust step goes back to neutral (3). */
    private void measure() {
        for (int i = 0; i < 32; i++) {
            int[] s = slot(i);
            if (s[4] == 0) {
                lowValues[i] = 0;
                highValues[i] = 0;
                continue;
            }
            config[1 + 3 * i] = (byte) ((config[1 + 3 * i] & 0x0F) | (3 << 4));
            boolean received = false;
            for (int ch : onAir[Math.min(s[0], 2)]) received |= ch == s[3];
            highValues[i] = (byte) (received ? signalLevel : 0);
            lowValues[i] = (byte) (received ? signalLevel - 10 : 0);
            levelOff[i] = highValues[i];
            levelOn[i] = (byte) config[97];
        }
    }

    /** Autoprogramming: the channels found on each input take the slots in order, then measured. */
    private void autoprogram() {
        factoryReset();
        int slot = 0;
        for (int input = 0; input < 3; input++) {
            if (onAir[input].length > 0) config[0] = (byte) (config[0] & ~(3 << (2 * input))); // AUTO
            for (int ch : onAir[input]) {
                if (slot < 32) setSlot(slot++, input, ch, 3);
            }
        }
        measure();
    }

    private void readjust(byte[] d) {
        if (d.length < 4) return;
        int i = d[0];
        if (i < 0 || i >= 32) return;
        int idx = 1 + 3 * i;
        // The slot is changed only when the unit holds the same channel there.
        boolean same = config[idx + 1] == d[2] && config[idx + 2] == d[3];
        if (same) config[idx] = (byte) ((config[idx] & 0x0F) | (d[1] & 0x70));
        reply(1, 0x06, new byte[]{(byte) i, config[idx], config[idx + 1], config[idx + 2], (byte) (same ? 1 : 0)});
    }

    private void lock(byte[] d) {
        if (d.length < 2) return;
        int pin = (d[0] & 0xFF) | ((d[1] & 0xFF) << 8);
        byte result = 1;
        if (!isLocked()) {
            password = pin;
            status |= 0x04;
        } else if (pin == password) {
            status &= ~0x04;
        } else {
            result = 0;
        }
        reply(1, 0x11, new byte[]{status, result});
    }

    // ---------------------------------------------------------------- frames to the app

    private void reply(int type, int cmd, byte[] data) {
        if (unknownNext) {
            unknownNext = false;
            cmd = 0x42;
        }
        byte[] f = new byte[6 + data.length];
        f[0] = (byte) 0xAA;
        f[1] = (byte) (4 + data.length);
        f[2] = (byte) type;
        f[3] = (byte) cmd;
        System.arraycopy(data, 0, f, 4, data.length);
        int crc = crc16(f, f.length - 2);
        if (corruptNext > 0) {
            corruptNext = 0;
            crc ^= 0x0101;
        }
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        notifyApp(escape(f));
    }

    static byte[] escape(byte[] f) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(f[0]);
        out.write(f[1]);
        for (int i = 2; i < f.length; i++) {
            if (f[i] == (byte) 0xAA) {
                out.write(0xA0);
                out.write(0x0A);
            } else if (f[i] == (byte) 0xA0) {
                out.write(0xA0);
                out.write(0x00);
            } else {
                out.write(f[i]);
            }
        }
        return out.toByteArray();
    }

    /** CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF, no reflection, no final xor. */
    static int crc16(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            crc &= 0xFFFF;
        }
        return crc;
    }

    static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }
}

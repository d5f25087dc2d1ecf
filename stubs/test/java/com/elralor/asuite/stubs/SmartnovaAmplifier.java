package com.elralor.asuite.stubs;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for a smartnova BLE amplifier with its FTE power module, as the smartnova family
 * (SmartNovaController, FrameParser, BleUartService) talks to it. It advertises the UART service
 * under a name the scan accepts, offers the UART service (FFE1 write, FFE2 notify with its CCCD,
 * FFE4 read) through Robolectric's Bluetooth shadows (BleUnit), and answers every frame written to FFE1
 * from its own state: frames are AA LEN ADDR CMD DATA CRC (CRC-16/CCITT-FALSE over AA..DATA,
 * high byte first), with A0/AA escaped as A0 00 / A0 0A from byte 2 on. Address 0 is the FTE
 * module, address 1 the amplifier. Replies go out as notifications of at most 20 bytes.
 */
public class SmartnovaAmplifier extends BleUnit {

    /** Simulated time an adjustment or an autoprogramming takes. */
    public static final long WORK_MS = 3000;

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

    public SmartnovaAmplifier() {
        this("00:80:E1:26:A1:B2");
    }

    public SmartnovaAmplifier(String address) {
        this(address, "SMARTNOVA " + lastOctets(address));
    }

    public SmartnovaAmplifier(String address, String name) {
        super(address, name, -58);
        config[0] = (byte) 0xAA; // dc modes 2,2,2,2
        for (int i = 0; i < 32; i++) {
            config[1 + 3 * i] = 0x30; // group 0, flag 0, offset 3
        }
        config[97] = 75;
    }

    @Override
    protected byte[] timeoutValue() {
        return new byte[]{0x2C, 0x01};
    }

    /** Reads what the app writes to FFE1, once the write has returned. */
    @Override
    protected void onWritten(BluetoothGattCharacteristic c) {
        if (TX.equals(c.getUuid())) {
            byte[] written = c.getValue().clone();
            handler.post(() -> receive(written));
        }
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
        notifyApp(wire);
    }

    private static byte lo(int v) {
        return (byte) v;
    }

    private static byte hi(int v) {
        return (byte) (v >> 8);
    }
}

package com.elralor.asuite.stubs;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in for an AVANT X unit (USB, vendor 0x2D7D) on the host side of Robolectric's USB shadows.
 * It parses every request frame the app writes to the OUT endpoint (sync, length, 0xA0 escaping,
 * CRC-16/CCITT-FALSE checked), answers from the state it keeps (device info, 138-byte
 * configuration, 162-byte settings block, serial, adjust / search progress, lock, temperature,
 * monitor readings, autosearch) and queues the escaped reply for the IN endpoint.
 * Tests plug it in with {@link #plugIn(Context, int)} (UsbUnit lists the device) and run with
 * {@link UsbUnitConnection} as shadow.
 */
public class AvantxUsbUnit extends UsbUnit {

    // ---- state kept by the unit ----
    public int reference;
    public int fwMajor = 3, fwMinor = 0, fwRevision = 0;
    public int hwMajor = 1, hwMinor = 2, hwRevision = 0;
    public int temperature = 41, maxTemperature = 55;
    /** Status flags as the app reads them: 0x02 adjusted, 0x08 adjusting, 0x10 channel search, 0x20 locked. */
    public int flags = 0x02;
    public final byte[] config = new byte[138];
    public final byte[] settings = new byte[162];
    public String serial = "12345678901234";
    public int password = 0;
    public int autosearchMode = 0, autosearchTimeout = 30, autosearchFlag = 0;
    public int adjustSteps = 3, searchSteps = 4;
    public int monitoredChannel = 0;
    /** Channels the unit "receives": a channel is locked when its entry is non-zero (level). */
    public final int[] signalLevel = new int[70];
    public int configWrites = 0, settingsWrites = 0, adjustStarts = 0, searchStarts = 0, readjusts = 0;
    public int badFrames = 0;
    /** Test faults: corrupt the CRC of the next reply to this command / answer it as another one. */
    public int corruptReplyTo = 0;
    public int misanswer = 0, misanswerWith = 0;
    /** Commands the unit refuses (answered with the 0x0480 error frame). */
    public final java.util.Set<Integer> refused = new java.util.HashSet<>();

    private int adjustLeft, searchLeft, searchBand, searchChannel;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private int rxExpected = -1;
    private boolean rxEscape;
    private final ArrayDeque<byte[]> toHost = new ArrayDeque<>();
    private int seq;

    public AvantxUsbUnit(int reference) {
        this.reference = reference;
        // factory configuration: every input DC off (0xAA: 2 in each 2-bit field), no channels, output level max, FI off
        config[0] = (byte) 0xAA;
        config[66] = 0x73;
        config[68] = 0x1F;
        config[72] = 5;
        for (int i = 0; i < 32; i++) config[74 + i] = 3;
        for (int x = 0; x < 50; x++) settings[x * 3] = (byte) 0x3F;   // empty level entries
        for (int ch = 21; ch < 70; ch += 3) signalLevel[ch] = 60 + ch % 17;
    }

    /** Attaches the unit with permission granted; it answers the connections opened on it. */
    public static AvantxUsbUnit plugIn(Context context, int reference) {
        int product = reference == 532182 ? 7 : (reference / 10 % 10 == 8 ? 5 : 3);
        AvantxUsbUnit unit = new AvantxUsbUnit(reference);
        unit.attach(context, "avantx", product, 0x01, "AVANT X");
        return unit;
    }

    @Override
    protected String usbSerial() {
        return serial;
    }

    /** Takes the unit off the bus; a test sends the detach broadcast itself where it wants one. */
    @Override
    public void unplug(Context context) {
        detach(context);
    }

    // ---- configuration view for tests ----
    public int dcMode(int input) { return (config[0] >> (2 * input)) & 3; }
    public int slotArg(int slot) { return config[2 + 2 * slot] & 0xFF; }
    public int fmOn() { return config[65]; }
    public int outputLevel() { return config[66] & 0xFF; }
    public int slope() { return config[67]; }
    public int slotLevel(int slot) { return config[74 + slot]; }
    public boolean locked() { return (flags & 0x20) != 0; }

    public void setSlot(int slot, int input, int chIn, int chOut) {
        config[1 + 2 * slot] = (byte) (input << 6 | chIn);
        config[2 + 2 * slot] = (byte) chOut;
    }

    // ---- USB side ----
    @Override
    synchronized void fromHost(byte[] packet, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            int b = packet[i] & 0xFF;
            if (rxExpected < 0) {
                if (rx.size() == 0) {
                    if (b == 0xAA) rx.write(b);           // padding before a sync is skipped
                } else {
                    rx.write(b);
                    rxExpected = b + 2;
                }
            } else if (rx.size() < 2) {
                rx.write(b);
            } else if (rxEscape) {
                rxEscape = false;
                if (b == 0x0A) rx.write(0xAA);
                else if (b == 0x00) rx.write(0xA0);
                else { badFrames++; resetRx(); return; }
            } else if (b == 0xA0) {
                rxEscape = true;
            } else {
                rx.write(b);
            }
            if (rxExpected >= 0 && rx.size() == rxExpected) {
                byte[] frame = rx.toByteArray();
                resetRx();
                handleFrame(frame);
                return;                                     // the rest of the packet is padding
            }
        }
    }

    private void resetRx() {
        rx.reset();
        rxExpected = -1;
        rxEscape = false;
    }

    @Override
    int toHost(byte[] buffer, int offset, int length, int timeout) {
        synchronized (this) {
            byte[] packet = toHost.poll();
            if (packet != null) {
                int n = Math.min(length, packet.length);
                System.arraycopy(packet, 0, buffer, offset, n);
                return n;
            }
        }
        try { Thread.sleep(Math.min(timeout, 5)); } catch (InterruptedException ignored) {}
        return -1;
    }

    private void handleFrame(byte[] f) {
        int len = f[1] & 0xFF;
        if (crc(f, f.length) != 0 || len < 11 || f[2] != 0x01 || (f[3] & 0xFF) != 0xC9 || (f[4] & 0xFF) != 0x14
                || f[7] != 0x01 || f[8] != 0x10) {
            badFrames++;
            reply(0x0480, le16(0x0009));
            return;
        }
        int cmd = (f[5] & 0xFF) | (f[6] & 0xFF) << 8;
        byte[] p = Arrays.copyOfRange(f, 11, len);
        if (refused.contains(cmd)) { reply(0x0480, le16(0x0010)); return; }
        switch (cmd) {
            case 0x0180: {
                if ((flags & 0x08) != 0 && --adjustLeft <= 0) finishAdjust();
                reply(cmd, new byte[]{(byte) flags, (byte) fwMajor, (byte) fwMinor, (byte) fwRevision,
                        (byte) hwMajor, (byte) hwMinor, (byte) hwRevision, (byte) temperature, (byte) maxTemperature, 0, 0});
                break;
            }
            case 0x0280: reply(cmd, config.clone()); break;
            case 0x0380:
                if (p.length != 71) { reply(0x0480, le16(0x0011)); break; }
                System.arraycopy(p, 0, config, 0, 71);
                configWrites++;
                reply(cmd, new byte[0]);
                break;
            case 0x1C82: reply(cmd, settings.clone()); break;
            case 0x1482:
                System.arraycopy(p, 0, settings, 150, Math.min(12, p.length));
                settingsWrites++;
                reply(cmd, new byte[0]);
                break;
            case 0x3082: {
                byte[] d = new byte[32];
                d[0] = 0x7D; d[1] = 0x2D; d[2] = 3;
                byte[] digits = new StringBuilder(serial).reverse().toString().getBytes();
                System.arraycopy(digits, 0, d, 4, Math.min(14, digits.length));
                reply(cmd, d);
                break;
            }
            case 0x1182:
                if (locked()) { reply(cmd, new byte[]{0}); break; }
                adjustStarts++;
                adjustLeft = adjustSteps;
                flags = (flags | 0x08) & ~0x02;
                reply(cmd, new byte[]{1});
                break;
            case 0x1282:
                if ((flags & 0x08) != 0 && --adjustLeft <= 0) finishAdjust();
                reply(cmd, new byte[]{(byte) flags, 20, 3, (byte) ((flags & 0x08) != 0 ? 0 : 1)});
                break;
            case 0x1582:
                searchStarts++;
                searchLeft = searchSteps;
                searchBand = 0;
                searchChannel = 21;
                flags |= 0x10;
                reply(cmd, new byte[0]);
                break;
            case 0x1682: {
                int found = 0;
                if ((flags & 0x10) != 0) {
                    found = signalLevel[searchChannel] != 0 ? 1 : 0;
                    searchChannel += 12;
                    if (--searchLeft <= 0) finishSearch();
                }
                reply(cmd, new byte[]{(byte) flags, (byte) searchBand, (byte) searchChannel, (byte) found});
                break;
            }
            case 0x1382: {
                int index = p[0] & 0xFF, value = p[1];
                if (index < 32) config[74 + index] = (byte) value;   // weights: the slot's level
                else if (index == 32) config[72] = (byte) value;     // the FM level
                readjusts++;
                reply(cmd, new byte[0]);
                break;
            }
            case 0x1882: {
                int pw = (p[0] & 0xFF) | (p[1] & 0xFF) << 8;
                boolean ok;
                if (locked()) { ok = pw == password; if (ok) flags &= ~0x20; }
                else { ok = true; password = pw; flags |= 0x20; }
                reply(cmd, new byte[]{(byte) flags, (byte) (ok ? 1 : 0)});
                break;
            }
            case 0x1880:
                if (p.length > 0 && p[0] == 0) maxTemperature = temperature;
                reply(cmd, new byte[0]);
                break;
            case 0x1782: {
                int ch = p[0] & 0xFF;
                monitoredChannel = ch;
                byte[] d = new byte[15];
                d[0] = (byte) ch;
                if (ch > 0 && ch < signalLevel.length && signalLevel[ch] != 0) {
                    d[1] = 1;                      // lock
                    d[2] = (byte) (ch % 2 == 0 ? 2 : 1);   // DVB-T2 / DVB-T
                    d[3] = (byte) (signalLevel[ch] + 30);  // level dBµV
                    d[4] = 5;
                    d[5] = (byte) (signalLevel[ch] / 2);   // CNR dB
                    d[6] = 40;
                    d[7] = 23; d[8] = 4;  d[9] = 15; d[10] = 6; d[11] = 12; d[12] = 5;
                }
                reply(cmd, d);
                break;
            }
            case 0x1A82: reply(cmd, new byte[]{(byte) autosearchMode, (byte) autosearchTimeout,
                    (byte) (autosearchTimeout >> 8), (byte) autosearchFlag}); break;
            case 0x1B82:
                autosearchMode = p[0];
                autosearchTimeout = (p[1] & 0xFF) | (p[2] & 0xFF) << 8;
                autosearchFlag = p[3];
                reply(cmd, new byte[]{1});
                break;
            default:
                reply(0x0480, le16(0x0002));
        }
    }

    private void finishAdjust() {
        flags = (flags & ~0x08) | 0x02;
        // every used slot at mid level (weights), reaching the output level (masks); FM likewise
        for (int i = 0; i < 32; i++) {
            if (config[2 + 2 * i] != 0) { config[74 + i] = 3; config[106 + i] = config[66]; }
        }
        config[72] = 5;
        config[73] = (byte) (config[65] == 1 ? config[66] : 0);
    }

    private void finishSearch() {
        flags &= ~0x10;
        Arrays.fill(config, 1, 65, (byte) 0);
        int slot = 0;
        for (int ch = 21; ch <= 0x3F && slot < 32; ch++) {   // the slot's channel fields hold 6 bits
            if (signalLevel[ch] != 0) setSlot(slot++, 0, ch, ch);
        }
    }

    private static byte[] le16(int v) { return new byte[]{(byte) v, (byte) (v >> 8)}; }

    private void reply(int cmd, byte[] data) {
        boolean corrupt = cmd == corruptReplyTo;
        if (corrupt) corruptReplyTo = 0;
        if (cmd == misanswer) { cmd = misanswerWith; misanswer = 0; }
        int len = 11 + data.length;
        byte[] f = new byte[len + 2];
        f[0] = (byte) 0xAA;
        f[1] = (byte) len;
        f[2] = (byte) (seq++);
        int arg1 = reference / 100, ext = reference % 100;
        f[3] = (byte) arg1; f[4] = (byte) (arg1 >> 8);
        f[5] = (byte) cmd; f[6] = (byte) (cmd >> 8);
        f[7] = 0x01; f[8] = 0x10;
        f[9] = (byte) ext; f[10] = (byte) (ext >> 8);
        System.arraycopy(data, 0, f, 11, data.length);
        int c = crc(f, len);
        if (corrupt) c ^= 0x5A5A;
        f[len] = (byte) (c >> 8);
        f[len + 1] = (byte) c;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(f[0]);
        out.write(f[1]);
        for (int i = 2; i < f.length; i++) {
            int b = f[i] & 0xFF;
            if (b == 0xAA) { out.write(0xA0); out.write(0x0A); }
            else if (b == 0xA0) { out.write(0xA0); out.write(0x00); }
            else out.write(b);
        }
        byte[] wire = out.toByteArray();
        for (int off = 0; off < wire.length; off += 64) {
            toHost.add(Arrays.copyOf(Arrays.copyOfRange(wire, off, Math.min(wire.length, off + 64)), 64));
        }
    }

    /** CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF, MSB first, no final xor. */
    static int crc(byte[] data, int length) {
        int c = 0xFFFF;
        for (int i = 0; i < length; i++) {
            c ^= (data[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) c = (c & 0x8000) != 0 ? ((c << 1) ^ 0x1021) & 0xFFFF : (c << 1) & 0xFFFF;
        }
        return c;
    }
}

// Stands in for an avant9 unit on USB (vendor 0x2D7D, product 2): one interface with a bulk IN
// endpoint (listed first) and a bulk OUT endpoint, speaking the 0xAA-framed protocol of
// com.elralor.asuite.avant9.UsbDeviceController. Every frame the app writes is parsed (escaping,
// length, CRC-16/CCITT-FALSE, header) and answered from the state this unit keeps: flags,
// firmware, temperatures, the 77-byte configuration, the lock PIN, the adjust run and a signal
// table per channel and the FM level. The bulk transfers reach it through UsbUnitConnection
// (register it with @Config(shadows = UsbUnitConnection.class)); UsbUnit lists the device.
package com.elralor.asuite.stubs;

import android.hardware.usb.UsbDevice;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Avant9UsbUnit extends UsbUnit {

    public static final int PRODUCT_ID = 0x0002;

    // Status flags (poll byte 0, config byte 76)
    public static final int ADJUSTED = 0x02, LOCKED = 0x04, ADJUSTING = 0x08, SEARCHING = 0x10, MONITORING = 0x20;

    private static final int CMD_POLL = 0x0180, CMD_READ = 0x0280, CMD_WRITE = 0x0380, CMD_ERROR = 0x0480,
            CMD_RESET = 0x1880, CMD_ADJUST = 0x1182, CMD_ADJUST_POLL = 0x1282, CMD_READJUST = 0x1382,
            CMD_SEARCH_POLL = 0x1682, CMD_MONITOR = 0x1782, CMD_LOCK = 0x1882;
    private static final int WRITE_LENGTH = 49, CONFIG_LENGTH = 77;

    // ---- unit state ----
    private final int reference;
    private int flags;
    private byte fwMajor = 2, fwMinor = 14;
    private int tempNow = 41, tempMax = 47;
    private final byte[] config = new byte[CONFIG_LENGTH];
    private int pin = -1;
    private final int[][] signal = new int[70][];   // per channel: lock, level dBuV, snr dB
    private int lowLevelMask;                        // UHF1..3 inputs reported low before the sweep
    private int fmLevel;                             // FM received on the FM input, dBuV

    // adjust run: 0 idle, 1 pre-sweep, 2 readings, 3 channel search
    private int adjustPhase;
    private final List<int[]> readings = new ArrayList<>();
    private final List<int[]> searchSteps = new ArrayList<>();
    private int step;

    // ---- transport ----
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private int rxLength = -1;
    private boolean rxEscape;
    private final ArrayDeque<byte[]> tx = new ArrayDeque<>();
    private final List<Integer> received = Collections.synchronizedList(new ArrayList<Integer>());
    private int badFrames;
    private int corruptReplyTo;
    private int foreignEchoTo, foreignEcho;

    public Avant9UsbUnit(int reference) {
        this.reference = reference;
        boolean pro = reference == 532021 || reference == 532022 || reference == 532031;
        config[0] = (byte) (pro ? 11 : 5);
        config[1] = 42;
        for (int i = 0; i < 10; i++) config[4 + 3 * i] = 5;
        config[32] = 115;
        config[34] = 30;
        config[38] = 5;
        config[48] = 5;
        signal[8] = new int[] {1, 88, 25};           // on air: VHF channel 8, UHF 21, 22 and 27, and FM
        signal[21] = new int[] {1, 90, 30};
        signal[22] = new int[] {1, 84, 27};
        signal[27] = new int[] {1, 93, 31};
        fmLevel = 92;
    }

    // ---------------------------------------------------------------- plugging

    /** Attaches the unit with permission granted; MainActivity finds it on its next resume. */
    public UsbDevice plugIn() {
        return attach(RuntimeEnvironment.getApplication(), "avant9", PRODUCT_ID, 0x02, "Avant9");
    }

    @Override
    protected String usbSerial() {
        return "A9-0001";
    }

    // ---------------------------------------------------------------- state for tests

    public synchronized byte[] config() {
        byte[] c = config.clone();
        c[76] = (byte) flags;
        return c;
    }
    public synchronized void setSlot(int i, int lower, int upper) { config[2 + 3 * i] = (byte) lower; config[3 + 3 * i] = (byte) upper; }
    public synchronized int slotStep(int i) { return config[4 + 3 * i]; }
    public synchronized int flags() { return flags; }
    public synchronized void setFlags(int value) { flags = value; }
    public synchronized int pin() { return pin; }
    public synchronized int tempMax() { return tempMax; }
    public synchronized int tempNow() { return tempNow; }
    public synchronized void setTemperatures(int now, int max) { tempNow = now; tempMax = max; }
    public synchronized void setLowLevelMask(int mask) { lowLevelMask = mask; }
    public synchronized void setSignal(int channel, int lock, int level, int snr) { signal[channel] = new int[] {lock, level, snr}; }
    public int reference() { return reference; }
    public synchronized int badFrames() { return badFrames; }
    /** Command codes of the valid frames received, in order. */
    public List<Integer> commands() { synchronized (received) { return new ArrayList<>(received); } }
    public int count(int cmd) { return Collections.frequency(commands(), cmd); }
    /** The next reply to cmd goes out with a damaged CRC. */
    public synchronized void corruptNextReplyTo(int cmd) { corruptReplyTo = cmd; }
    /** The next reply to cmd echoes another command code. */
    public synchronized void echoNextReplyTo(int cmd, int echo) { foreignEchoTo = cmd; foreignEcho = echo; }

    // ---------------------------------------------------------------- transport

    @Override
    synchronized void fromHost(byte[] buf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            byte b = buf[i];
            if (rxLength < 0) {
                if (rx.size() == 0) {
                    if (b == (byte) 0xAA) rx.write(b);
                } else {
                    rx.write(b);
                    rxLength = b & 0xff;
                }
                continue;
            }
            if (rxEscape) {
                rxEscape = false;
                if (b == 0x00) rx.write(0xA0);
                else if (b == 0x0A) rx.write(0xAA);
                else { dropFrame(); continue; }
            } else if (b == (byte) 0xA0) {
                rxEscape = true;
                continue;
            } else if (b == (byte) 0xAA) {      // a sync byte inside a frame: start over
                dropFrame();
                rx.write(b);
                continue;
            } else {
                rx.write(b);
            }
            if (rx.size() == rxLength + 2) {
                byte[] frame = rx.toByteArray();
                rx.reset();
                rxLength = -1;
                onFrame(frame);
            }
        }
    }

    private void dropFrame() {
        badFrames++;
        rx.reset();
        rxLength = -1;
        rxEscape = false;
    }

    @Override
    synchronized int toHost(byte[] buf, int off, int len, int timeout) {
        // Waits at most 50 ms for a reply. With a timeout of 0 it returns -1 at once if nothing is
        // queued, whereas Android's UsbDeviceConnection.bulkTransfer treats a timeout of 0 as
        // waiting without limit.
        long end = System.currentTimeMillis() + Math.min(timeout, 50);
        while (tx.isEmpty() && System.currentTimeMillis() < end) {
            try { wait(10); } catch (InterruptedException e) { return -1; }
        }
        if (tx.isEmpty()) return -1;
        byte[] packet = tx.poll();
        int n = Math.min(len, packet.length);
        System.arraycopy(packet, 0, buf, off, n);
        return n;
    }

    private void onFrame(byte[] f) {
        int length = f[1] & 0xff;
        if (length < 11 || crc(f, f.length) != 0 || f[2] != 0x01 || u16(f, 3) != 0x14C8 || f[7] != 0x01 || f[8] != 0x10) {
            badFrames++;
            return;
        }
        int cmd = u16(f, 5);
        byte[] data = new byte[length - 11];
        System.arraycopy(f, 11, data, 0, data.length);
        received.add(cmd);
        answer(cmd, data);
    }

    private void reply(int cmd, byte[] payload) {
        int echo = cmd;
        if (cmd == foreignEchoTo) { echo = foreignEcho; foreignEchoTo = 0; }
        int l = 11 + payload.length;
        byte[] f = new byte[l + 2];
        f[0] = (byte) 0xAA;
        f[1] = (byte) l;
        f[2] = 0;
        put16(f, 3, reference / 100);
        put16(f, 5, echo);
        f[7] = 0x01;
        f[8] = 0x10;
        put16(f, 9, reference % 100);
        System.arraycopy(payload, 0, f, 11, payload.length);
        int crc = crc(f, l);
        if (cmd == corruptReplyTo) { crc ^= 0x0101; corruptReplyTo = 0; }
        f[l] = (byte) (crc >> 8);
        f[l + 1] = (byte) crc;
        ByteArrayOutputStream esc = new ByteArrayOutputStream();
        esc.write(f[0]);
        esc.write(f[1]);
        for (int i = 2; i < f.length; i++) {
            if (f[i] == (byte) 0xAA) { esc.write(0xA0); esc.write(0x0A); }
            else if (f[i] == (byte) 0xA0) { esc.write(0xA0); esc.write(0x00); }
            else esc.write(f[i]);
        }
        byte[] e = esc.toByteArray();
        for (int p = 0; p < e.length; p += 64) {
            byte[] packet = new byte[64];
            System.arraycopy(e, p, packet, 0, Math.min(64, e.length - p));
            tx.add(packet);
        }
        notifyAll();
    }

    private void error(int code) {
        byte[] p = new byte[2];
        put16(p, 0, code);
        reply(CMD_ERROR, p);
    }

    // ---------------------------------------------------------------- protocol

    private void answer(int cmd, byte[] d) {
        boolean locked = (flags & LOCKED) != 0;
        switch (cmd) {
            case CMD_POLL:
                reply(cmd, new byte[] {(byte) flags, fwMinor, fwMajor, (byte) tempNow, (byte) tempMax});
                break;
            case CMD_READ:
                reply(cmd, config());
                break;
            case CMD_WRITE:
                if (d.length != WRITE_LENGTH) { error(1); break; }
                if (locked) { error(4); break; }
                System.arraycopy(d, 0, config, 0, WRITE_LENGTH);
                reply(cmd, new byte[0]);
                break;
            case CMD_LOCK: {
                if (d.length != 2) { error(1); break; }
                int given = u16(d, 0);
                int status = 0;
                if (!locked) { pin = given; flags |= LOCKED; status = 1; }
                else if (given == pin) { flags &= ~LOCKED; status = 1; }
                reply(cmd, new byte[] {(byte) flags, (byte) status});
                break;
            }
            case CMD_RESET:
                if (d.length != 1 || d[0] != 0) { error(1); break; }
                if (locked) { error(4); break; }
                tempMax = tempNow;
                reply(cmd, new byte[0]);
                break;
            case CMD_READJUST: {
                if (d.length != 2 || d[0] < 0 || d[0] > 11 || d[1] < 0 || d[1] > 10) { error(1); break; }
                if (locked || (flags & ADJUSTED) == 0) { error(4); break; }
                int offset = d[0] < 10 ? 4 + 3 * d[0] : d[0] == 10 ? 48 : 38;   // FM step 48, VHF step 38
                config[offset] = d[1];
                reply(cmd, new byte[0]);
                break;
            }
            case CMD_MONITOR: {
                if (d.length != 1) { error(1); break; }
                int ch = d[0] & 0xff;
                if (ch == 0) { flags &= ~MONITORING; reply(cmd, new byte[4]); break; }
                flags |= MONITORING;
                int[] s = ch < signal.length && signal[ch] != null ? signal[ch] : new int[] {0, 0, 0};
                reply(cmd, new byte[] {(byte) ch, (byte) s[0], (byte) s[1], (byte) s[2]});
                break;
            }
            case CMD_ADJUST:
                if (locked) { error(4); break; }
                startAdjust();
                reply(cmd, new byte[] {1});
                break;
            case CMD_ADJUST_POLL:
                adjustPoll(d.length > 0 ? d[0] : 0);
                break;
            case CMD_SEARCH_POLL:
                searchPoll();
                break;
            default:
                error(3);
        }
    }

    private int slotLevel(int i) {
        int lower = config[2 + 3 * i], upper = config[3 + 3 * i];
        int best = 0;
        for (int ch = lower; ch <= Math.max(lower, upper) && ch < signal.length; ch++) best = Math.max(best, lockedLevel(ch));
        return best;
    }

    /** The strongest locked channel of the VHF bands (bytes 39..46). */
    private int vhfLevel() {
        int best = 0;
        for (int b = 39; b < 47; b++) best = Math.max(best, lockedLevel(config[b]));
        return best;
    }

    /** The level of a channel the unit locks on, 0 for one it does not receive. */
    private int lockedLevel(int ch) {
        return signal[ch] != null && signal[ch][0] == 1 ? signal[ch][1] : 0;
    }

    private void startAdjust() {
        readings.clear();
        searchSteps.clear();
        for (int i = 0; i < 10; i++) {
            if (config[2 + 3 * i] == 0) continue;
            int level = slotLevel(i);
            readings.add(new int[] {i, level < 70 ? 1 : level > 110 ? 2 : 0});
            for (int ch = config[2 + 3 * i]; ch <= Math.max(config[2 + 3 * i], config[3 + 3 * i]); ch++)
                searchSteps.add(new int[] {1, ch});
        }
        if (config[47] == 1) readings.add(new int[] {10, 0});
        if (config[37] == 1) {
            readings.add(new int[] {11, 0});
            for (int b = 39; b < 47; b++) if (config[b] != 0) searchSteps.add(new int[] {0, config[b]});
        }
        readings.add(new int[] {12, 0});
        flags = (flags & ~(SEARCHING | ADJUSTED)) | ADJUSTING;
        adjustPhase = 1;
        step = 0;
    }

    private void adjustPoll(int answer) {
        int e = 0, f = 0;
        if (adjustPhase == 1) {
            e = 13;
            f = lowLevelMask;
            if (answer == 3) {                       // cancelled at the low-level question
                flags &= ~(ADJUSTING | SEARCHING);
                adjustPhase = 0;
            } else if (answer == 2 || lowLevelMask == 0) {
                adjustPhase = 2;
            }
        } else if (adjustPhase == 2) {
            if (step < readings.size()) {
                e = readings.get(step)[0];
                f = readings.get(step)[1];
                step++;
            } else {
                flags = (flags & ~ADJUSTING) | SEARCHING;
                adjustPhase = 3;
                step = 0;
            }
        }
        reply(CMD_ADJUST_POLL, new byte[] {(byte) flags, 0, (byte) e, (byte) f});
    }

    private void searchPoll() {
        if (adjustPhase == 3 && step < searchSteps.size()) {
            int[] s = searchSteps.get(step++);
            reply(CMD_SEARCH_POLL, new byte[] {(byte) flags, (byte) s[0], (byte) s[1], 1});
            return;
        }
        if (adjustPhase == 3) {                      // sweep done: store the measured levels
            for (int i = 0; i < 10; i++) config[63 + i] = (byte) slotLevel(i);
            config[73] = (byte) (config[37] == 1 ? vhfLevel() : 0);   // VHF and FM, where their inputs are on
            config[74] = (byte) (config[47] == 1 ? fmLevel : 0);
            flags = (flags & ~(ADJUSTING | SEARCHING)) | ADJUSTED;
            adjustPhase = 0;
        }
        reply(CMD_SEARCH_POLL, new byte[] {(byte) flags, 0, 0, 0});
    }

    // ---------------------------------------------------------------- helpers

    static int crc(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (b[i] & 0xff) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    private static int u16(byte[] b, int o) { return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8; }
    private static void put16(byte[] b, int o, int v) { b[o] = (byte) v; b[o + 1] = (byte) (v >> 8); }
}

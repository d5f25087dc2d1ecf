// Stand-in for an AVANT 6 unit on USB (vendor 0x2D7D, product 4 or 8), the device that
// com.elralor.asuite.avant6 talks to through AvantUsbDevice. Test scope only (Robolectric).
//
// It is plugged in through Robolectric's UsbManager shadow with permission granted (UsbUnit). Its
// bulk endpoints are served by UsbUnitConnection (register it with
// @Config(shadows = UsbUnitConnection.class)): each OUT transfer is parsed as a host
// frame (sync 0xAA, raw length byte, escaped rest, CRC-16/CCITT-FALSE big-endian, checked), and
// the reply is built from the unit's own state, escaped, CRC'd and padded to 64-byte IN transfers.
// A write of the configuration is kept, so a later read returns it. Tests read the state back
// through the getters.
package com.elralor.asuite.stubs;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Avant6UsbUnit extends UsbUnit {

	public static final int BLOCK_SIZE = 138;
	/** Bytes of the block a write carries: header, 32 slots, mode, limit, level, range, offset, option. */
	public static final int WRITE_SIZE = 71;

	public static final int FLAG_READJUST = 0x02;
	public static final int FLAG_LOCKED = 0x04;
	public static final int FLAG_ADJUSTING = 0x08;

	/** Faults a test can ask for, once, on the next reply; NO_REPLY leaves the unit silent from then on. */
	public enum Fault { NONE, BAD_CRC, UNKNOWN_ECHO, NO_REPLY }

	// Unit state
	private final int reference;
	private final byte[] block = new byte[BLOCK_SIZE];
	private String serial = "20240612000042";
	private int flags = FLAG_READJUST;
	private int pin = 0;
	private int adjustPollsLeft = 0;
	private int temperature = 41;
	private int maxTemperature = 57;
	private final byte[] firmware = { 2, 5, 1 };
	private final byte[] hardware = { 1, 3, 0 };
	private Fault fault = Fault.NONE;

	// Link state
	private final ByteArrayOutputStream rxFrame = new ByteArrayOutputStream();
	private int rxLength = -1;
	private boolean rxEscape = false;
	private final ArrayDeque<byte[]> txChunks = new ArrayDeque<>();
	private final List<Integer> commands = new ArrayList<>();
	private int badFrames = 0;

	public Avant6UsbUnit(int reference) {
		this.reference = reference;
		// Factory block: header 0xAA (every input OFF), no channels, FM off, output level 105,
		// eq 0, range 31, manual levels 3.
		block[0] = (byte) 0xAA;
		block[66] = 105;
		block[68] = 31;
		block[72] = 5;
		for (int i = 0; i < 32; i++) block[74 + i] = 3;
	}

	// ---------------------------------------------------------------- plugging

	/** Attaches the unit (product 4) with permission granted. */
	public Avant6UsbUnit plugIn(Context context) {
		return plugIn(context, 4);
	}

	public Avant6UsbUnit plugIn(Context context, int productId) {
		attach(context, "avant6", productId, 0x02, "AVANT 6");
		return this;
	}

	// ---------------------------------------------------------------- state read back

	public synchronized int getHeader() { return block[0] & 0xFF; }
	/** Input channels (6 low bits of each slot code) of the slots of one group (0 UHF1, 1 UHF2, 2 special). */
	public synchronized List<Integer> getChannels(int group) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < 32; i++) {
			int code = block[1 + 2 * i] & 0xFF, value = block[2 + 2 * i] & 0xFF;
			if (value != 0 && (code >> 6) == group) result.add(code & 0x3F);
		}
		return result;
	}
	public synchronized int getMode() { return block[65]; }
	public synchronized int getOutputLevel() { return block[66] & 0xFF; }
	/** Manual level of slot 0..31, or of FM for 32. */
	public synchronized int getManualLevel(int index) {
		return (index == 32 ? block[72] : block[74 + index]) & 0x0F;
	}
	public synchronized boolean isLocked() { return (flags & FLAG_LOCKED) != 0; }
	public synchronized int getPin() { return pin; }
	public synchronized boolean isAdjusting() { return adjustPollsLeft > 0; }
	public synchronized int getMaxTemperature() { return maxTemperature; }
	public synchronized String getSerial() { return serial; }
	public synchronized int getBadFrames() { return badFrames; }
	public synchronized int count(int command) {
		int n = 0;
		for (int c : commands) if (c == command) n++;
		return n;
	}

	// ---------------------------------------------------------------- state set up by a test

	public synchronized Avant6UsbUnit setFlags(int f) { flags = f; return this; }
	public synchronized Avant6UsbUnit setSerial(String s) { serial = s; return this; }
	public synchronized Avant6UsbUnit setOutputLevel(int level) { block[66] = (byte) level; return this; }
	public synchronized Avant6UsbUnit setTemperature(int now, int max) { temperature = now; maxTemperature = max; return this; }
	/** Puts channel ch on input group (0/1) in slot index, with manual level 3. */
	public synchronized Avant6UsbUnit setSlot(int slot, int group, int ch) {
		block[1 + 2 * slot] = (byte) ((group << 6) | ch);
		block[2 + 2 * slot] = (byte) ch;
		return this;
	}
	public synchronized Avant6UsbUnit setPin(int p) { pin = p; flags |= FLAG_LOCKED; return this; }
	public synchronized void failNextReply(Fault f) { fault = f; }

	// ---------------------------------------------------------------- link

	/** Host to unit: one OUT transfer. */
	@Override
	synchronized void fromHost(byte[] data, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			int b = data[i] & 0xFF;
			if (rxLength < 0 && rxFrame.size() == 0) {
				if (b == 0xAA) rxFrame.write(b);
				continue;
			}
			if (rxFrame.size() == 1) {
				// The length byte is sent raw.
				rxFrame.write(b);
				rxLength = b;
				continue;
			}
			if (rxEscape) {
				rxEscape = false;
				if (b == 0x0A) rxFrame.write(0xAA);
				else if (b == 0x00) rxFrame.write(0xA0);
				else { dropFrame(); continue; }
			} else if (b == 0xA0) {
				rxEscape = true;
				continue;
			} else if (b == 0xAA) {
				// A raw sync inside a frame: start again from it.
				dropFrame();
				rxFrame.write(b);
				continue;
			} else {
				rxFrame.write(b);
			}
			if (rxFrame.size() == rxLength + 2) {
				byte[] frame = rxFrame.toByteArray();
				rxFrame.reset();
				rxLength = -1;
				handleFrame(frame);
				// What follows the frame in this transfer is padding.
				return;
			}
		}
	}

	private void dropFrame() {
		badFrames++;
		rxFrame.reset();
		rxLength = -1;
		rxEscape = false;
	}

	/** Unit to host: one IN transfer, or -1 when nothing is pending. */
	@Override
	int toHost(byte[] buffer, int offset, int length, int timeout) {
		synchronized (this) {
			byte[] chunk = txChunks.poll();
			if (chunk != null) {
				int n = Math.min(length, chunk.length);
				System.arraycopy(chunk, 0, buffer, offset, n);
				return n;
			}
		}
		// Nothing pending: wait a little, as a real read times out.
		try { Thread.sleep(Math.min(timeout, 5)); } catch (InterruptedException e) { }
		return -1;
	}

	public static int crc16(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
			}
		}
		return crc;
	}

	private void handleFrame(byte[] frame) {
		int len = frame[1] & 0xFF;
		int crc = ((frame[len] & 0xFF) << 8) | (frame[len + 1] & 0xFF);
		if (len < 11 || crc16(frame, len) != crc) {
			// A frame that fails its CRC gets no answer.
			badFrames++;
			return;
		}
		int identifier = u16(frame, 3);
		int command = u16(frame, 5);
		if (identifier != 0x14CE || frame[2] != 0x01 || frame[7] != 0x01 || frame[8] != 0x10) {
			badFrames++;
			return;
		}
		byte[] data = Arrays.copyOfRange(frame, 11, len);
		commands.add(command);
		byte[] reply = answer(command, data);
		if (reply == null) {
			// Unknown command or bad request: ack frame with an error status.
			send(0x0480, new byte[] { 0x05, 0x00 });
		} else {
			send(command, reply);
		}
	}

	/** Builds the reply data for a command from the unit's state, applying what the command changes. */
	private byte[] answer(int command, byte[] data) {
		switch (command) {
			case 0x0180: // status poll
				// [1..3] firmware patch, minor, major; [4..6] hardware patch, minor, major.
				return new byte[] { (byte) flags, firmware[2], firmware[1], firmware[0],
						hardware[2], hardware[1], hardware[0],
						(byte) temperature, (byte) maxTemperature, 0, 0 };
			case 0x0280: { // read configuration block
				byte[] out = block.clone();
				out[71] = (byte) flags;
				return out;
			}
			case 0x0380: // write configuration (the first 71 bytes of the block)
				if (data.length != WRITE_SIZE) return null;
				System.arraycopy(data, 0, block, 0, WRITE_SIZE);
				return new byte[0];
			case 0x1182: // start the automatic adjustment
				adjustPollsLeft = 3;
				flags |= FLAG_ADJUSTING;
				return new byte[] { 0x01 };
			case 0x1282: { // adjustment progress
				if (data.length != 1) return null;
				if (adjustPollsLeft > 0) adjustPollsLeft--;
				if (adjustPollsLeft == 0 && (flags & FLAG_ADJUSTING) != 0) finishAdjust();
				return new byte[] { (byte) flags, (byte) (3 - adjustPollsLeft), 0, 0 };
			}
			case 0x1382: { // readjust one level: [slot 0..31 or 32 = FM, level]
				if (data.length != 2) return null;
				int index = data[0] & 0xFF, level = data[1] & 0x0F;
				if (index == 32) block[72] = (byte) ((block[72] & 0xF0) | level);
				else if (index < 32) block[74 + index] = (byte) ((block[74 + index] & 0xF0) | level);
				else return null;
				return new byte[0];
			}
			case 0x1880: // reset the maximum temperature
				if (data.length != 1) return null;
				maxTemperature = temperature;
				return new byte[0];
			case 0x1882: { // lock / unlock with a PIN, little-endian
				if (data.length != 2) return null;
				int code = u16(data, 0);
				int result;
				if ((flags & FLAG_LOCKED) == 0) {
					pin = code;
					flags |= FLAG_LOCKED;
					result = 1;
				} else if (code == pin) {
					flags &= ~FLAG_LOCKED;
					result = 1;
				} else {
					result = 0;
				}
				return new byte[] { (byte) flags, (byte) result };
			}
			case 0x3082: { // identity: code, revision, 14 serial digits in reverse order
				byte[] out = new byte[32];
				out[0] = 6;
				out[2] = 1;
				for (int i = 0; i < 14; i++) out[4 + i] = (byte) serial.charAt(13 - i);
				return out;
			}
			default:
				return null;
		}
	}

	/** The adjustment brought every used slot, and FM when on, to the output level: their measured levels. */
	private void finishAdjust() {
		flags &= ~FLAG_ADJUSTING;
		for (int i = 0; i < 32; i++) if (block[2 + 2 * i] != 0) block[106 + i] = block[66];
		if (block[65] == 1) block[73] = block[66];
	}

	private void send(int echo, byte[] data) {
		Fault f = fault;
		if (f == Fault.NO_REPLY) return;
		fault = Fault.NONE;
		if (f == Fault.UNKNOWN_ECHO) echo = 0x7F7F;
		int len = 11 + data.length;
		byte[] frame = new byte[len + 2];
		frame[0] = (byte) 0xAA;
		frame[1] = (byte) len;
		frame[2] = 0x01;
		// The reference is errorCode * 100 + extLength: 532601 = 5326 * 100 + 1.
		put16(frame, 3, reference / 100);
		put16(frame, 5, echo);
		frame[7] = 0x01;
		frame[8] = 0x10;
		put16(frame, 9, reference % 100);
		System.arraycopy(data, 0, frame, 11, data.length);
		int crc = crc16(frame, len);
		if (f == Fault.BAD_CRC) crc ^= 0x0101;
		frame[len] = (byte) (crc >> 8);
		frame[len + 1] = (byte) crc;
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		wire.write(frame[0]);
		wire.write(frame[1]);
		for (int i = 2; i < frame.length; i++) {
			int b = frame[i] & 0xFF;
			if (b == 0xAA) { wire.write(0xA0); wire.write(0x0A); }
			else if (b == 0xA0) { wire.write(0xA0); wire.write(0x00); }
			else wire.write(b);
		}
		byte[] bytes = wire.toByteArray();
		for (int off = 0; off < bytes.length; off += 64) {
			byte[] chunk = new byte[64];
			System.arraycopy(bytes, off, chunk, 0, Math.min(64, bytes.length - off));
			txChunks.add(chunk);
		}
	}

	private static int u16(byte[] b, int off) {
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
	}

	private static void put16(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}
}

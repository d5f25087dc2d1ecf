/*
 * Builds and decodes byte frames laid out as 0xAA, length, source, type, payload, then two CRC
 * bytes, where every byte after the length is escaped so 0xAA and 0xA0 go out as two-byte pairs.
 * buildFrame assembles, checksums and escapes an outgoing frame in one call. Incoming bytes go
 * through feed, a state machine that unescapes into the 256-byte rxBuffer it shares with
 * parseFrame. Once feed returns true, parseFrame checks size, CRC, declared length and type and
 * reports a status code, and reset clears the receive state for the next frame.
 */
package com.elralor.asuite.avant12;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import widget.Crc16;

public class FrameCodec {
    /**
     * Fixed at 256 in the constructor; it sizes rxBuffer and each buildFrame buffer, so the
     * unescaped header, payload and CRC of one frame must fit in 256 bytes.
     */
    private final int bufferSize;
    private long rxStartTime;
    private long lastRxTime;
    private byte[] rxBuffer;
    private int rxLength;
    /**
     * Current step of feed's state machine; package-private, so other classes in this package can
     * read or set it.
     */
    RxState rxState;

    /**
     * Result of parseFrame: command is the frame's type byte, arg its source byte, payload the
     * bytes between header and CRC, and status is 0 for success, 3 for an unaccepted type, 5 for a
     * bad length and 6 for a failed CRC.
     */
    public static class DecodedFrame {
        byte command;
        byte arg;
        byte[] payload;
        byte status;

        DecodedFrame() {
            command = 0;
            status = 0;
            payload = null;
        }
    }

    private enum RxState {
        STATUS_RX_IDLE,
        STATUS_RX_LONG,
        STATUS_RX_DATA,
        STATUS_RX_TRANSP,
        STATUS_RX_COMPLETE
    }

    FrameCodec() {
        bufferSize = 256;
        rxStartTime = 0;
        lastRxTime = 0;
        rxBuffer = new byte[bufferSize];
        rxLength = 0;
        rxState = RxState.STATUS_RX_IDLE;
    }

    /**
     * Copies the first two bytes, start marker and length, unchanged and escapes every later byte
     * up to length: 0xAA becomes A0 0A and 0xA0 becomes A0 00, which feed's DATA and TRANSP states
     * undo. The scratch array is twice bufferSize because each input byte yields at most two
     * output bytes, and the result is trimmed to what was written, e.g. AA 06 01 AA becomes AA 06
     * 01 A0 0A.
     */
    private byte[] escape(byte[] buffer, int length) {
        byte[] result = new byte[bufferSize * 2];
        int out = 0;
        result[out++] = buffer[0];
        result[out++] = buffer[1];

        for (int in = 2; in < length; in++) {
            switch (buffer[in]) {
                case (byte) 0xAA:
                    result[out++] = (byte) 0xA0;
                    result[out++] = 0x0A;
                    break;
                case (byte) 0xA0:
                    result[out++] = (byte) 0xA0;
                    result[out++] = 0x00;
                    break;
                default:
                    result[out++] = buffer[in];
            }
        }

        return Arrays.copyOf(result, out);
    }

    /**
     * Runs the CRC over the whole received frame, its two trailing CRC bytes included, and accepts
     * the frame only when that result is zero, so the stored checksum is never extracted
     * separately.
     */
    private boolean isChecksumValid(byte[] buffer) {
        return (Crc16.crc16(buffer) == 0);
    }

    /**
     * Zeroes all bufferSize bytes, not just the used ones, so rxBuffer[1] reads 0 until the next
     * length byte is stored.
     */
    private void clearBuffer() {
        rxLength = 0;

        for (int i = 0; i < bufferSize; i++)
            rxBuffer[i] = 0;
    }

    /**
     * Produces an escaped frame ready to send: AA, length, _src, _type, _len payload bytes, then a
     * CRC over header and payload, high byte first. The length byte counts header plus payload but
     * not the CRC, e.g. _len 2 gives length 6 and 8 bytes before escaping, matching feed's
     * completion at length + 2. _len + 6 must not exceed bufferSize, and a null _payload leaves
     * the payload bytes zero.
     */
    public byte[] buildFrame(int _src, int _type, byte[] _payload, int _len) {
        byte[] buffer = new byte[bufferSize];
        buffer[0] = (byte) Integer.parseInt("AA",16);
        int len_hdr = 4;
        // + binds tighter than &, so this is (4 + _len) & 0xFF and only the low eight bits of the
        // length are kept.
        buffer[1] = (byte) (len_hdr + _len & 0xFF);
        buffer[2] = (byte) _src;
        buffer[3] = (byte) _type;

        if (_payload != null)
            for (int i = 0; i < _len; i++)
                buffer[len_hdr + i] = _payload[i];

        int crc = Crc16.crc16(Arrays.copyOfRange(buffer, 0, len_hdr + _len));
        buffer[len_hdr + _len] = (byte) ((crc >> 8) & 0xFF);
        buffer[len_hdr + _len + 1] = (byte) (crc & 0xFF);

        // _len + 6 covers the four header bytes, the payload and the two CRC bytes.
        return escape(buffer, _len + 6);
    }

    /**
     * Reads rxBuffer[0..rxLength) regardless of rxState, so its result describes a whole frame
     * only after feed has returned true. Checks run in the order size, CRC, declared length, type,
     * and the first failure sets the status and returns.
     */
    public DecodedFrame parseFrame() {
        byte[] msg_buffer = Arrays.copyOfRange(rxBuffer, 0, rxLength);
        DecodedFrame frame = new DecodedFrame();

        // Six bytes is the smallest frame: four header bytes plus two CRC bytes with an empty
        // payload.
        if (rxLength < 6) {
            frame.status = 5;
            return frame;
        }

        if (!isChecksumValid(msg_buffer)) {
            frame.status = 6;
            return frame;
        }

        // Byte order has no effect here because only single bytes are read.
        ByteBuffer payload = ByteBuffer.wrap(msg_buffer);
        payload.order(ByteOrder.LITTLE_ENDIAN);

        payload.get(); // At this point it should be 0xAA

        int msg_length = payload.get() & 0xFF;
        byte msg_src = (byte) (payload.get() & 0xFF);
        byte msg_type = (byte) (payload.get() & 0xFF);

        // The length byte excludes the two CRC bytes, so a frame of 8 received bytes must declare
        // 6.
        if (msg_length != msg_buffer.length - 2) {
            frame.status = 5;
            return frame;
        }

        // Accepted message types
        switch (msg_type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 16:
            case 17:
            case 18:
            case 19:
            case 34:
            case 35:
            // The cast is needed because msg_type is a signed byte, where 0xF0 reads as -16.
            case (byte) 0xF0:
                break;

            default:
                // An unaccepted type returns status 3 with command and arg filled but payload left
                // null.
                frame.status = 3;
                frame.command = msg_type;
                frame.arg = msg_src;

                return frame;
        }

        frame.status = 0;
        frame.command = msg_type;
        frame.arg = msg_src;
        // Payload is everything between the four header bytes and the two trailing CRC bytes; for
        // a 6-byte frame it is an empty array, not null.
        frame.payload = Arrays.copyOfRange(msg_buffer, 4, msg_buffer.length - 2);

        return frame;
    }

    /**
     * Pushes received bytes through the unescaping state machine and returns true as soon as a
     * whole frame, length byte + 2 bytes, is in rxBuffer; bytes of _data after that point are not
     * consumed. Returns false when _data is null or ends mid-frame, keeping the partial state for
     * the next call.
     */
    public boolean feed(byte[] _data) {
        if (_data == null)
            return false;

        for (byte _byte : _data) {
            // Force idle
            if (_byte == (byte) 0xAA && rxState != RxState.STATUS_RX_LONG) {
                // A 0xAA anywhere except right after the start marker begins a new frame and
                // discards the partial one; in the LONG state it is taken as the length byte 170,
                // since the length byte is never escaped.
                clearBuffer();
                rxState = RxState.STATUS_RX_IDLE;
            }

            // Drop a frame that does not fit in the receive buffer
            if (rxLength >= bufferSize) {
                // Checked before the store below, so rxLength never indexes past the 256-byte
                // buffer; the partial frame is dropped and the current byte is kept only if it is
                // 0xAA.
                clearBuffer();
                rxState = RxState.STATUS_RX_IDLE;
            }

            switch (rxState) {
                case STATUS_RX_IDLE:
                    if (_byte == (byte) 0xAA) {
                        rxStartTime = System.currentTimeMillis();
                        clearBuffer();
                        rxBuffer[rxLength++] = _byte;
                        rxState = RxState.STATUS_RX_LONG;
                    }
                    break;

                case STATUS_RX_LONG:
                    rxBuffer[rxLength++] = _byte;
                    rxState = RxState.STATUS_RX_DATA;
                    break;

                case STATUS_RX_DATA:
                    // 0xA0 is the escape prefix and is not stored; the next byte decides what goes
                    // in.
                    if (_byte == (byte) 0xA0) {
                        rxState = RxState.STATUS_RX_TRANSP;
                    } else {
                        rxBuffer[rxLength++] = _byte;
                    }
                    break;

                case STATUS_RX_TRANSP:
                    // Undoes escape: A0 0A gives 0xAA and A0 00 gives 0xA0; after A0 any other
                    // byte is dropped and nothing is stored for the pair.
                    if (_byte == (byte) 0x0A) {
                        rxBuffer[rxLength++] = (byte) 0xAA;
                    } else if (_byte == (byte) 0x00) {
                        rxBuffer[rxLength++] = (byte) 0xA0;
                    }
                    rxState = RxState.STATUS_RX_DATA;
                    break;
            }

            // Tested after every byte. Right after the length byte rxLength is 2, so a length of 0
            // completes at once with two bytes, which parseFrame rejects with status 5. The
            // COMPLETE state matches no case above, so further non-0xAA bytes leave rxLength
            // unchanged and this test returns true again until a 0xAA or reset starts over.
            if (rxLength == ((rxBuffer[1] & 0xFF) + 2)) {
                rxState = RxState.STATUS_RX_COMPLETE;
                lastRxTime = System.currentTimeMillis();
                return true;
            }
        }

        return false;
    }

    /**
     * Drops any partial or finished frame; parseFrame after this sees rxLength 0 and returns
     * status 5.
     */
    public void reset() {
        clearBuffer();
        rxState = RxState.STATUS_RX_IDLE;
    }
}

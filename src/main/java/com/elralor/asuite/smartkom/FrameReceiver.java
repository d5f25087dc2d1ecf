/*
 * Builds and receives byte frames for a serial link. buildFrame lays out a start byte 0xAA, a
 * length byte, two header bytes, the payload and a high-byte-first CRC, then escapes the result.
 * feed runs a byte-by-byte state machine that undoes the escaping into a 256-byte buffer and
 * reports when a frame is complete. parseFrame then checks length and CRC of that buffer and
 * returns a Frame with an error code. Buffer, length and status are shared by all three, so
 * parseFrame belongs after a feed call that returned true, and resetState clears the receiver for
 * the next frame.
 */
package com.elralor.asuite.smartkom;

import app.dialogs.Crc16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class FrameReceiver {
  private final int bufferSize = 256;
  private long lastByteTime = 0L;
  private long lastFrameTime = 0L;
  private byte[] buffer;
  private int length;
  RxStatus status;

  /**
   * From the third byte on, 0xAA becomes A0 0A and 0xA0 becomes A0 00, so past the length byte a
   * raw 0xAA only ever marks a frame start. The escaped frame is at most twice the input length.
   */
  private byte[] escapeFrame(byte[] data, int len) {
    byte[] rawFrame = new byte[len * 2];
    int writeIndex = 0;
    rawFrame[writeIndex++] = data[0];
    rawFrame[writeIndex++] = data[1];

    for (int i = 2; i < len; ++i) {
      if (data[i] == -86) {
        rawFrame[writeIndex++] = -96;
        rawFrame[writeIndex++] = 10;
      }
      else if (data[i] == -96) {
        rawFrame[writeIndex++] = -96;
        rawFrame[writeIndex++] = 0;
      }
      else {
        rawFrame[writeIndex++] = data[i];
      }
    }

    return Arrays.copyOf(rawFrame, writeIndex);
  }

  /**
   * A frame counts as valid when the CRC computed over all its bytes, the two trailing CRC bytes
   * included, comes out zero.
   */
  private boolean isChecksumValid(byte[] frame) {
    return Crc16.crc16(frame) == 0 ? true : false;
  }

  /**
   * Zeroes the whole buffer, not just the length. buffer[1] then reads 0 until a new length byte
   * arrives, so the completion test in feed cannot fire on stale data: after the start byte,
   * length 1 is compared with 0 + 2.
   */
  private void reset() {
    this.length = 0;
    for (int i = 0; i < 256; ++i) {
      this.buffer[i] = 0;
    }
  }

  /**
   * The length byte holds CRC_OFFSET, the count of unescaped bytes before the CRC; a 2-byte
   * payload gives 6, and RAW_LEN 8. The work array is 128 bytes, so payloadLen can be at most 122.
   * A null payload leaves zeros in the payload positions.
   */
  public byte[] buildFrame(int command, int param, byte[] payload, int payloadLen) {
    int CMD_LEN = 1;
    int LEN_LEN = 1;
    int PARAM_LEN = 1;
    int CRC_LEN = 2;
    int START_BYTE_LEN = 1;
    int HEADER_LEN = START_BYTE_LEN + LEN_LEN + CMD_LEN + PARAM_LEN;
    int CRC_OFFSET = HEADER_LEN + payloadLen;
    int RAW_LEN = HEADER_LEN + CRC_LEN + payloadLen;

    byte[] frame = new byte[128];
    frame[0] = (byte)Integer.parseInt("AA", 16);
    frame[1] = (byte)(CRC_OFFSET & 0xFF);
    frame[2] = (byte)command;
    frame[3] = (byte)param;

    if (payload != null) {
      for (int i = 0; i < payloadLen; ++i) {
        frame[HEADER_LEN + i] = payload[i];
      }
    }

    int crc = Crc16.crc16(Arrays.copyOfRange(frame, 0, CRC_OFFSET));
    frame[CRC_OFFSET] = (byte)(crc >> 8 & 0xFF);
    frame[CRC_OFFSET + 1] = (byte)(crc & 0xFF);

    // Only the first RAW_LEN bytes are escaped, so the unused tail of the 128-byte array never
    // leaves this method.
    return this.escapeFrame(frame, RAW_LEN);
  }

  /**
   * Error codes: 5 for fewer than 6 bytes (4-byte header plus CRC) or a length byte that does not
   * match, 6 for a bad CRC, 3 for an unlisted command, 0 otherwise.
   */
  public Frame parseFrame() {
    Frame result = new Frame();
    byte detectedCommand = 0;
    byte detectedParam = 0;

    byte[] rawFrame = Arrays.copyOfRange(this.buffer, 0, this.length);
    if (this.length < 6) {
      result.error = 5;
      return result;
    }

    else if (!isChecksumValid(rawFrame)) {
      result.error = 6;
      return result;
    }
    else {
      ByteBuffer buffer = ByteBuffer.wrap(rawFrame);
      // Byte order has no effect here, because only single bytes are read.
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      // start byte
      buffer.get();
      byte length = (byte)(buffer.get() & 255);
      detectedParam = (byte)(buffer.get() & 255);
      detectedCommand = (byte)(buffer.get() & 255);

      // The length byte counts every byte but the two CRC bytes. For a buffer that feed reported
      // complete, this is the same as feed's own completion test.
      if ((length & 0xFF) != rawFrame.length - 2) {
        result.error = 5;
        return result;
      }

      switch (detectedCommand) {
        case 0:
        case 1:
        case 16:
        case 17:
        case 35:
        case -16:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
          result.error = 0;
          result.param = detectedParam;
          result.command = detectedCommand;
          // The payload is everything between the 4-byte header and the CRC; a 6-byte frame yields
          // an empty array.
          result.payload = Arrays.copyOfRange(rawFrame, 4, rawFrame.length - 2);
          return result;
        default:
          // Unknown commands still report param and command, but payload stays null.
          result.error = 3;
          result.param = detectedParam;
          result.command = detectedCommand;

          return result;
      }
    }
  }

  /**
   * Returns true as soon as one frame is complete, and bytes after it in the same array are not
   * consumed. A frame is complete once the unescaped byte count equals the length byte plus 2.
   */
  public boolean feed(byte[] data) {
    if (data != null) {
      for (int i = 0; i < data.length; ++i) {
        byte incomingByte = data[i];

        // Any raw 0xAA but the length byte restarts reception and discards a partial frame.
        if (incomingByte == -86 && this.status != RxStatus.STATUS_RX_LONG) {
          reset();
          this.status = RxStatus.STATUS_RX_IDLE;
        }

        // The length byte is stored raw in the LONG state, so it is never unescaped.
        switch (this.status) {
          case STATUS_RX_IDLE:
            if (incomingByte == -86) {
              this.lastByteTime = System.currentTimeMillis();
              reset();
              this.buffer[this.length++] = incomingByte;
              this.status = RxStatus.STATUS_RX_LONG;
            }
            break;

          case STATUS_RX_LONG:
            this.buffer[this.length++] = incomingByte;
            this.status = RxStatus.STATUS_RX_DATA;
            break;

          case STATUS_RX_DATA:
            // 0xA0 itself is not stored; the TRANSP state lets the next byte pick the decoded
            // value.
            if (incomingByte == -96) {
              this.status = RxStatus.STATUS_RX_TRANSP;
            }
            else {
              this.buffer[this.length++] = incomingByte;
            }
            break;

          case STATUS_RX_TRANSP:
            if (incomingByte == 10) {
              this.buffer[this.length++] = -86;
            }
            else if (incomingByte == 0) {
              this.buffer[this.length++] = -96;
            }

            // Any other byte after 0xA0 is dropped, and decoding carries on.
            this.status = RxStatus.STATUS_RX_DATA;
            break;
        }

        // A length byte of 0 completes right after it is stored, at 2 bytes. While status stays
        // COMPLETE the switch stores nothing, so this test holds again for every further byte
        // until resetState or a raw 0xAA clears the buffer.
        if (this.length == (this.buffer[1] & 0xFF) + 2) {
          this.status = RxStatus.STATUS_RX_COMPLETE;
          this.lastFrameTime = System.currentTimeMillis();
          return true;
        }

        // With a length byte of 255 the target of 257 is never reached, so reception restarts once
        // 256 bytes are stored.
        if (this.length >= this.buffer.length) {
          reset();
          this.status = RxStatus.STATUS_RX_IDLE;
        }
      }
    }

    return false;
  }

  /**
   * Drops any partial or finished frame and waits for a new 0xAA.
   */
  public void resetState() {
    this.reset();
    this.status = RxStatus.STATUS_RX_IDLE;
  }

  FrameReceiver() {
    this.buffer = new byte[256];
    this.length = 0;
    this.status = RxStatus.STATUS_RX_IDLE;
  }

  /**
   * IDLE waits for 0xAA, LONG expects the length byte, DATA stores bytes, TRANSP follows an 0xA0
   * escape, and COMPLETE marks a finished frame.
   */
  private enum RxStatus {
    STATUS_RX_IDLE,
    STATUS_RX_LONG,
    STATUS_RX_DATA,
    STATUS_RX_TRANSP,
    STATUS_RX_COMPLETE;

    RxStatus() {
    }
  }

  /**
   * Result of parseFrame: error holds one of the codes set there, and payload is filled only when
   * error is 0.
   */
  public static class Frame {
    byte command = 0;
    byte error = 0;
    byte param;
    byte[] payload = null;

    Frame() {
    }
  }
}

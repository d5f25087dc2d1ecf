/*
 * Builds outgoing byte frames, and reassembles and decodes incoming ones, for a link framed by a
 * 0xAA start byte, a length byte, a body and a two-byte CRC. buildFrame lays out the header and
 * data, appends the CRC and escapes the body with escape. feed runs a byte state machine that
 * undoes the escaping into buffer and returns true once the count in the length byte is reached.
 * parseResponse then checks size, CRC and command on that buffer and returns a Response. reset, or
 * the next 0xAA seen by feed, drops the buffered frame.
 */
package com.elralor.asuite.smartnova;

import widget.Crc16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class FrameParser {

    /**
     * Decoded reply: status is 0 on success, 5 on a bad size, 6 on a CRC failure and 3 on a
     * command that is not accepted; data is set only on success.
     */
    public static class Response {
        byte command = 0x00;
        byte param;
        byte status = 0;
        byte[] data = null;
        Response () {};
    }

    private enum RxStatus {
        STATUS_RX_IDLE,
        STATUS_RX_LONG,
        STATUS_RX_DATA,
        STATUS_RX_TRANSP,
        STATUS_RX_COMPLETE
    }

    private final int bufferSize= 256;


    private long frameStartTime= 0L;
    private long frameEndTime= 0L;
    /**
     * Holds one unescaped frame; feed discards it and starts over if it fills all 256 bytes.
     */
    private byte[] buffer= new byte[bufferSize];
    private int length= 0;
    RxStatus status= RxStatus.STATUS_RX_IDLE;

    FrameParser() {}

    // 0xA0 se transmite como A0 00 y 0xAA como A0 0A
    private byte[] escape(byte[] dataBuffer, int len) {
        byte[] data= new byte[len * 2];
        int pos= 0;

        // The start byte and the length byte are copied as they are, so only bytes from index 2 on
        // are escaped; feed likewise takes the byte after 0xAA as the length without unescaping
        // it.
        data[pos++]= dataBuffer[0];
        data[pos++]= dataBuffer[1];

        for(int i=2; i<len; i++)
            if (dataBuffer[i] == (byte)0xA0) {
                data[pos++] = (byte)0xA0;
                data[pos++] = 0x00;
            } else if (dataBuffer[i] == (byte)0xAA) {
                data[pos++] = (byte)0xA0;
                data[pos++] = 0x0A;
            } else {
                data[pos++] = dataBuffer[i];
            }

        // The escaped result is at most twice the input length.
        return Arrays.copyOf(data, pos);
    }

    /**
     * Passes when the CRC routine, run over the whole frame including its two trailing CRC bytes,
     * gives 0.
     */
    private boolean checkCrc(byte[] frame) {
        return Crc16.crc16(frame) == 0;
    }

    private void clearBuffer() {
        length= 0;
        for (int i=0; i < bufferSize; i++) buffer[i]= 0;
    }

    public byte[] buildFrame(int cmd, int param, byte[] data, int dataLength) {
        // Frames are built in a 128-byte array, so dataLength must not exceed 122 or the CRC
        // writes run past its end.
        byte[] frame= new byte[128];
        frame[0]=  (byte)Integer.parseInt("AA",16);
        // The length byte counts every byte after the start and length bytes; e.g. 2 data bytes
        // make an 8-byte frame with length byte 6.
        frame[1]= (byte)((dataLength + 4) & 0x00FF);
        frame[2]= (byte)cmd;
        frame[3]= (byte)param;

        if (data != null) for(int i=0; i < dataLength; i++) frame[i+4]= data[i];
        int crc= Crc16.crc16(Arrays.copyOfRange(frame, 0, 4+dataLength));
        // The CRC covers start byte, length, command, param and data, and is stored high byte
        // first.
        frame[4+dataLength]= (byte)((crc >> 8) & 0xFF);
        frame[5+dataLength]= (byte)(crc & 0xFF);
        byte[] txFrame= escape(frame, 6+dataLength);

        return txFrame;
    }

    public Response parseResponse() {
        // Works on a copy of the bytes gathered by feed, so call it after feed has returned true.
        byte[] response= Arrays.copyOfRange(buffer, 0, length);
        byte cmd;
        byte sz;
        byte sta;
        Response parsedResponse= new Response();
        if (length < 6) {
            parsedResponse.status = 5;
            return parsedResponse;
        }
        if (!checkCrc(response)) {
            parsedResponse.status= 6;
            return parsedResponse;
        }
        ByteBuffer src= ByteBuffer.wrap(response);
        src.order(ByteOrder.LITTLE_ENDIAN);
        // Skips the 0xAA start byte; the byte order set above does not affect these single-byte
        // reads.
        src.get();

        sz= (byte)(src.get() & 0xFF);
        // In a reply, byte 2 is read into param and byte 3 is the command.
        sta= (byte)(src.get() & 0xFF);
        cmd= (byte)(src.get() & 0xFF);

        // Same rule as buildFrame and feed: the size byte must equal the frame length minus 2.
        if ((sz & 0xFF) != response.length - 2) {
            parsedResponse.status = 5;
            return parsedResponse;
        } else if ((cmd != (byte)0xF0) && (cmd != 0x23) &&
                (cmd != 0x10) && (cmd != 0x11)) {
            if ((cmd < 0) || (cmd > 9)) {
                parsedResponse.status = 3;
                parsedResponse.param= sta;
                parsedResponse.command= cmd;
                return parsedResponse;
            }
        }

        parsedResponse.status= 0;
        parsedResponse.param= sta;
        parsedResponse.command= cmd;

        // Data is everything between the 4 header bytes and the 2 CRC bytes, so an 8-byte frame
        // yields 2 data bytes.
        byte[] respData= Arrays.copyOfRange(response, 4, response.length-2);
        parsedResponse.data= respData;

        return parsedResponse;
    }

    public boolean feed(byte[] frame) {
        boolean response= false;

        if (frame == null) return false;

        for(int i= 0; i < frame.length; i++) {
            // Any AA but the length byte restarts the frame, so a partial frame is dropped and
            // the parser resynchronises.
            if (frame[i] == (byte)0xAA && status != RxStatus.STATUS_RX_LONG) {
                clearBuffer();
                status= RxStatus.STATUS_RX_IDLE;
            }
            // A run of 256 bytes that never completes a frame is dropped here, before the next
            // write could pass the end of buffer.
            if (length >= bufferSize) {
                clearBuffer();
                status= RxStatus.STATUS_RX_IDLE;
            }
            switch (status) {
                case STATUS_RX_IDLE:
                    if (frame[i] == (byte)0xAA) {
                        frameStartTime= System.currentTimeMillis();
                        clearBuffer();
                        buffer[0]= frame[i];
                        length++;
                        status= RxStatus.STATUS_RX_LONG;
                    }
                    break;
                // The byte after 0xAA is stored as the length with no escape handling, which is
                // why the restart check above skips this state.
                case STATUS_RX_LONG:
                    buffer[1]= frame[i];
                    length++;
                    status= RxStatus.STATUS_RX_DATA;
                    break;
                case STATUS_RX_DATA:
                    if (frame[i] == (byte)0xA0) {
                        status= RxStatus.STATUS_RX_TRANSP;
                    } else {
                        buffer[length]= frame[i];
                        length++;
                    }
                    break;
                // After 0xA0, a 0x0A yields 0xAA and a 0x00 yields 0xA0; any other byte is dropped
                // and decoding resumes.
                case STATUS_RX_TRANSP:
                    if (frame[i] == 0x0A) {
                        buffer[length]= (byte)0xAA;
                        length++;
                    } else if (frame[i] == 0x00) {
                        buffer[length]= (byte)0xA0;
                        length++;
                    }
                    status= RxStatus.STATUS_RX_DATA;
                    break;
                default:
                    break;
            }
            // Complete once it holds its declared size plus the start and length bytes; e.g.
            // length byte 6 completes at 8 bytes. Bytes left in the chunk after that are not
            // processed.
            if ((int)length == ((buffer[1] & 0xFF) + 2)) {
                status= RxStatus.STATUS_RX_COMPLETE;
                frameEndTime= System.currentTimeMillis();
                response= true;
                break;
            }
        }

        return response;
    }

    public void reset() {
        clearBuffer();
        status= RxStatus.STATUS_RX_IDLE;
    }
}

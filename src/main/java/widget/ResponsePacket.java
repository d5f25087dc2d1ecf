package widget;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class to parse a 50-byte response packet.
 *
 */

public class ResponsePacket {

    public int byte0;
    public int byte1;
    public int byte2;
    public int byte3;
    public int byte4;
    public int byte5;
    public int value;
    public int[] values;
    // hardware version and revision reported by the poll reply
    public byte hardwareVersion;
    public byte hardwareRevision;


    /**
     *  Instances the packet with the values
     *
     */
    public ResponsePacket() {
        byte0 = 0;
        byte1 = 0;
        byte2 = 0;
        byte3 = 0;
        byte4 = 0;
        byte5 = 0;
        value = 0;
        values = new int[10];
    }

    /**
     * Method to parse a packet array of bytes
     * @param pBuffer array of bytes with the packet received
     */
    public void parse(byte[] pBuffer){
        // Only buffers of exactly 50 bytes are read; any other length leaves the previous values
        // in place.
        if(pBuffer.length == 50)
        {
            // Bytes are sign-extended, so each field holds -128 to 127.
            byte0 = pBuffer[0];
            byte1 = pBuffer[1];
            byte2 = pBuffer[2];
            byte3 = pBuffer[3];
            byte4 = pBuffer[4];
            byte5 = pBuffer[5];
            value = ByteBuffer.wrap(pBuffer)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .getInt(6);
            for(int i=0; i < 10; i++){
                // value uses bytes 6 to 9; for i=9 this reads bytes 46 to 49, the last four.
                int startByteFiltered = 10 + (i*4);
                values[i] = ByteBuffer.wrap(pBuffer)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .getInt(startByteFiltered);
            }
        }
    }
}

/*
 * Drives a USB device over one bulk IN/OUT endpoint pair with framed packets. A request has an
 * 11-byte header that starts with sync byte 0xAA, then data, then a CRC16, and every byte after
 * the first two has 0xAA and 0xA0 escaped. transfer is the common path for the command methods:
 * sendCommand builds and escapes the frame and sends it in 64-byte packets, and readFrame
 * reassembles and unescapes the reply. transfer then checks the CRC, parses the little-endian
 * reply header and copies the payload out. Results are int codes, 0 for success, also kept in
 * lastError. cancel makes pending and later reads give up.
 */
package com.elralor.asuite.avant9;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import app.ui.Crc16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class UsbDeviceController {

    // TIPOS DESTINADOS AL ALMACENAMIENTO DE INFORMACIÓN MULTIBYTE

    public class DeviceInfo {
        /**
         * Filled by readDeviceInfo from a 5-byte reply, with value2 and value3 taken from reply
         * bytes 2 and 1 respectively.
         */
        byte value1;
        byte value2;
        byte value3;
        byte value4;
        byte value5;
    }

    public class ChannelInfo {
        byte value1;
        byte value2;
        byte value3;
        byte value4;
    }

    public class StatusInfo {
        byte value1;
        byte value2;
        byte value3;
        byte value4;
    }

    /**
     * Carries the two bytes returned by readSetting.
     */
    public class SettingValue {
        byte value1;
        byte value2;
    }

    // CONSTANTES NECESARIAS PARA EL FUNCIONAMIENTO DE LA APLICACIÓN

    private final short deviceInfoCmd    = 0x0180;
    /**
     * Each command code is passed to transfer as cmd, goes into request bytes 5-6 low byte first,
     * and must come back in respValue2 for the payload to be accepted.
     */
    private final short readConfigCmd    = 0x0280;
    private final short writeConfigCmd   = 0x0380;
    private final short readStatusCmd    = 0x0480;
    private final short setBandCmd       = 0x0880;
    private final short setPowerCmd      = 0x1880;
    private final short readFlagCmd      = 0x1182;
    private final short readPowerCmd     = 0x1282;
    private final short setGainCmd       = 0x1382;
    private final short setModeCmd       = 0x1482;
    private final short setChannelCmd    = 0x1582;
    private final short readVersionCmd   = 0x1682;
    private final short readTagCmd       = 0x1782;
    private final short readSettingCmd   = 0x1882;

    /**
     * protoVersion goes into request byte 2, protoRevision into byte 7 and protoLength into byte
     * 8; protoLength is also the respFlag value every reply must carry.
     */
    private final byte protoVersion      = 0x01;
    private final byte protoRevision     = 0x01;
    private final byte protoLength       = 0x10;

    /**
     * Written into bytes 3-4 of every request sent by transfer.
     */
    private final short transmitCmd       = 0x14C8;
    private final short bulkFlag         = 0x0001;

    // VARIABLES Y CONSTANTES PARA LA CREACIÓN DE LAS TRAMAS DE COMUNICACIÓN
    enum ParseState {
        /**
         * States of readFrame's byte parser; TRAMA_COMPLETA is set only once the declared length
         * has been collected.
         */
        ESPERA_SYNC,
        ESPERA_LONG,
        ESPERA_DATOS,
        PROCESA_TRANSPARENCIA,
        TRAMA_COMPLETA
    }

    /**
     * Reply header fields, overwritten by each transfer; respExtra is also echoed back in the
     * extra field of the next request.
     */
    private byte respCmd            = 0x00;
    private byte respLength         = 0x00;
    private byte respStatus         = 0x00;
    private short respValue1        = 0x0000;
    private short respValue2        = 0x0000;
    private byte respFormat         = 0x00;
    private byte respFlag           = 0x00;
    private short respExtra         = 0x0000;

    // VARIABLES GENERALES DEL OBJETO USB
    private UsbDeviceConnection usbConnection;
    private UsbEndpoint OutEndpoint, InEndpoint;
    /**
     * Once cancel stores false, no method here stores true again, so every later readFrame returns
     * null and transfer reports 512.
     */
    private volatile Boolean Running = new Boolean(true);
    private short lastError;

    // CONSTRUCTOR DEL OBJETO USB
    UsbDeviceController(UsbDeviceConnection connection, UsbInterface usbInterface) {

        usbConnection   = connection;
        // Endpoint 0 is used for input and endpoint 1 for output, so the interface must list them
        // in that order.
        InEndpoint      = usbInterface.getEndpoint(0);
        OutEndpoint     = usbInterface.getEndpoint(1);
    }

    // FUNCIÓN EMPLEADA PARA APLICAR LA TRANSPARENCIA A LOS BYTES DE SINCRONISMO Y ESCAPE TRAS LA CABECERA
    private byte[] escapeBytes(byte[] pkt, int len){

        int i,j;

        // Bytes 0 and 1 (sync and length) are copied as-is. Each later 0xAA (-86) becomes 0xA0
        // 0x0A and each 0xA0 (-96) becomes 0xA0 0x00, so a body with two such bytes grows by two.
        // Output is limited to the 128-byte buffer.
        byte[] buffer = new byte[128];

        buffer[0] = pkt[0];
        buffer[1] = pkt[1];

        for(i=2,j=2; i<len; i++){
            if (pkt[i] == -86){
                buffer[j] = -96; j++;
                buffer[j] = 10; j++;
            } else if (pkt[i] == -96){
                buffer[j] = -96; j++;
                buffer[j] = 0; j++;
            } else {
                buffer[j] = pkt[i]; j++;
            }
        }

        return Arrays.copyOf(buffer, j);

    }

    // FUNCIÓN DE COMPROBACIÓN DEL CRC DE UNA TRAMA DE RECEPCIÓN
    private boolean checkCrc(byte[] pkt) {

        // Se calcula el CRC de la trama completa. El resultado debe ser cero.
        return  Crc16.compute(pkt) == 0;

    }

    // MÉTODOS GET-SET DEL OBJETO USB
    private void ensureReady() {

    }

    // Método para obtener el valor de la flag de terminación de la tarea activa
    private Boolean getRunning() {
        // Read by readFrame after every bulk read to learn whether cancel was requested.
        synchronized (Running) {
            return Running;
        }
    }

    // Método usado para indicar a la tarea activa la finalización de forma forzada
    private void setRunning(Boolean running) {
        synchronized (running) {
            Running = running;
        }
    }

    // MÉTODOS PÚBLICOS PARA LA CONSULTA DE DATOS PARA LOS DIFERENTES TAGS
    public short getLastError() {
        return lastError;
    }

    public short getRespValue1() {
        return respValue1;
    }

    public short getRespExtra() {
        return respExtra;
    }

    // MÉTODOS PARA EL ENVÍO/RECEPCIÓN: ENVÍO DE LA TRAMA AL EJECUTAR LOS DIFERENTES COMANDOS
    private int sendCommand(int length, int cmd, int cmdFlag, int framePkt, int frameLength, int extra, byte[] dataTx, int dataLength, int timeout) {

        // 64 bytes is the size of each bulk packet written; frame holds the unescaped request
        // before escaping.
        byte[] packet = new byte[64];
        byte[] frame = new byte[128];

        //Cabecera
        frame[0] = (byte) Integer.parseInt("AA", 16);
        // Header layout: 0 sync, 1 header+data length (filled in once dataLength is known), 2
        // length argument, 3-4 cmd, 5-6 cmdFlag, 7 framePkt, 8 frameLength, 9-10 extra, all
        // multi-byte fields low byte first; data starts at 11.
        frame[2] = (byte) length;
        frame[3] = (byte) (cmd & 0x00ff);
        frame[4] = (byte) ((cmd >> 8) & 0x00ff);
        frame[5] = (byte) (cmdFlag & 0x00ff);
        frame[6] = (byte) ((cmdFlag >> 8) & 0x00ff);
        frame[7] = (byte) framePkt;
        frame[8] = (byte) frameLength;
        frame[9] = (byte) (extra & 0x00ff);
        frame[10] = (byte) ((extra >> 8) & 0x00ff);

        //Cuerpo
        if (dataTx != null) {
            for (int i = 0; i < dataLength; i++) {
                frame[11 + i] = dataTx[i];
            }
        }

        // Longitud de cabecera más datos
        frame[1] = (byte) ((11 + dataLength) & 0x00ff);

        //CRC16
        int CRC = Crc16.compute(Arrays.copyOfRange(frame, 0, 11 + dataLength));
        //Cola
        frame[11 + dataLength] = (byte) ((CRC >> 8) & 0x00ff);
        // Unlike the header, the CRC is stored high byte first. With 2 data bytes the CRC covers
        // bytes 0-12 and the unescaped frame is 15 bytes long.
        frame[12 + dataLength] = (byte) (CRC & 0x00ff);

        //Envío
        byte[] frameTX = escapeBytes(frame, 13 + dataLength);

        // The first packet always sends a full 64 bytes, zero-padded when the escaped frame is
        // shorter.
        System.arraycopy(frameTX, 0, packet, 0, Math.min(frameTX.length, packet.length));

        int result = usbConnection.bulkTransfer(OutEndpoint, packet, packet.length, timeout);

        // A negative bulkTransfer result means the write failed and is reported as 256.
        if (result < 0)
            return 256;
        else {

            // An escaped frame over 64 bytes is sent as a second packet after a 50 ms pause; the
            // 128-byte limit means two packets are enough.
            if (frameTX.length > 64) {

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {

                }

                System.arraycopy(frameTX, 64, packet, 0, Math.min(frameTX.length - 64, packet.length));
                result = usbConnection.bulkTransfer(OutEndpoint, packet, packet.length, timeout);
                if (result < 0)
                    return 256;
            }

        }
        return 0;
    }

    // MÉTODOS PARA EL ENVÍO/RECEPCIÓN: LECTURA DE LA TRAMA DE RESPUESTA AL EJECUTAR LOS DIFERENTES COMANDOS
    private byte[] readFrame(UsbEndpoint endpoint, int timeout) {

        // Deadline for the whole reply; each bulk read also waits up to timeout, so the total can
        // exceed it by one read.
        long starTime = System.currentTimeMillis() + timeout;
        boolean packetReady = false;
        int pktLength = 0;
        int pktPos = 0;
        byte[] buffer = new byte[64];
        byte[] pack = new byte[128];

        ParseState pState = ParseState.ESPERA_SYNC;

        while (!packetReady) {

            int len = usbConnection.bulkTransfer(endpoint, buffer, 64, timeout);

            if (!getRunning()) return null;

            if (len > 0) {

                for (int pos = 0; pos < 64; pos++) {

                    byte rxByte = buffer[pos];

                    switch (pState) {
                        case ESPERA_SYNC: {
                            if(rxByte == (byte)0xAA) {
                                pack[pktPos] = rxByte;
                                pktPos++;
                                pState = ParseState.ESPERA_LONG;
                            }
                            break;
                        }
                        case ESPERA_LONG: {
                            pack[pktPos] = rxByte;
                            pktPos++;
                            // The length byte counts the bytes after itself, so a frame is
                            // complete at length + 2 stored bytes, e.g. 0x0D gives 15.
                            pktLength = (rxByte & 0x000000ff);
                            pState = ParseState.ESPERA_DATOS;
                            break;
                        }
                        case ESPERA_DATOS: {
                            // 0xA0 starts an escape: the next byte 0x00 yields 0xA0 and 0x0A
                            // yields 0xAA; any other byte after it is dropped.
                            if(rxByte == (byte)0x000000A0)
                                pState = ParseState.PROCESA_TRANSPARENCIA;
                            else {
                                pack[pktPos] = rxByte;
                                pktPos++;
                                pState = ParseState.ESPERA_DATOS;
                            }
                            break;
                        }
                        case PROCESA_TRANSPARENCIA: {
                            if(rxByte == (byte)0x00) {
                                pack[pktPos] = (byte)0xA0;
                                pktPos++;
                            }
                            else if(rxByte == (byte)0x0A) {
                                pack[pktPos] = (byte)0xAA;
                                pktPos++;
                            }
                            pState = ParseState.ESPERA_DATOS;
                            break;
                        }
                        default:break;
                    }

                    // The completion check runs after every byte, and the break discards the rest
                    // of the current 64-byte packet.
                    if(pktPos == (pktLength + 2)) {
                        pState = ParseState.TRAMA_COMPLETA;
                        break;
                    }
                }

            }

            packetReady = (pState == ParseState.TRAMA_COMPLETA);
            if (!packetReady) {
                // A frame not completed by the deadline makes readFrame return null, which
                // transfer reports as 512.
                if (System.currentTimeMillis() > starTime) {
                    return null;
                }
            }
        }

        return Arrays.copyOf(pack, pktLength+2);
    }

    // MÉTODOS PARA EL ENVÍO/RECEPCIÓN: RECEPCIÓN Y VALIDACIÓN DE LA TRAMA DE RESPUESTA
    public synchronized int transfer(int cmd, byte[] dataOut, int lenOut, byte[] dataIn, int lenIn, int timeout) {

        // The class lock serializes transfers across all instances, not only on this one.
        synchronized (UsbDeviceController.class) {
            ByteBuffer buffer;
            lastError = 0;

            // The previous reply's respExtra is sent back as the request's extra field.
            int result = sendCommand(protoVersion, transmitCmd, cmd, protoRevision, protoLength, respExtra, dataOut, lenOut, timeout);

            if (result != 0) {
                lastError = (short) result;
                return result;
            }

            byte[] buff = readFrame(this.InEndpoint, timeout);
            if (buff == null) {
                lastError = 512;
                return 512;
            }

            // Running the CRC over the full frame, trailer included, gives 0 when the frame is
            // intact; otherwise 9 is returned.
            if (!checkCrc(buff)) {
                lastError = 9;
                return 9;
            }

            // Reply header, little-endian: cmd, length, status, two shorts, format and flag fill
            // bytes 0-8, with respExtra at 9-10 when the flag is at least protoLength; payload
            // starts at byte 11.
            buffer = ByteBuffer.wrap(buff);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            respCmd = buffer.get();
            respLength = buffer.get();
            respStatus = buffer.get();
            respValue1 = buffer.getShort();
            respValue2 = buffer.getShort();
            respFormat = buffer.get();
            respFlag = buffer.get();

            if (respFlag >= protoLength) {
                respExtra = buffer.getShort();
            }

            // The checks run in order and each overwrites lastError, so when several fail the last
            // one wins: 8 over 7 over 132. With lenIn 4, a respLength of 13 fails because 13 < 15.
            if(respLength < lenIn + 11)
                lastError = 132;
            if(respFormat != 0x0001)
                lastError = 7;
            if(respFlag != protoLength)
                lastError = 8;
            if(lastError != 0)
                return lastError;
            // Reaching this point means respFlag equals protoLength, so respExtra was read and the
            // buffer sits at byte 11. A reply naming readStatusCmd carries a device error code
            // there instead of the payload, and any other command gives 2.
            if (respValue2 == cmd) {
                try {
                    if (lenIn > 0) {
                        // Skipping the copy when lenIn is 0 lets commands with no reply pass a
                        // null dataIn.
                        System.arraycopy(buff, 11, dataIn, 0, lenIn);
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    return 132;
                }
            }
            else if(respValue2 == readStatusCmd) {
                lastError = buffer.getShort();
                return lastError;
            }
            else {
                lastError = 2;
                return 2;
            }

            return 0;
        }
    }

    // MÉTODOS PARA EL ENVÍO/RECEPCIÓN: EJECUCIÓN DE LOS DIFERENTES COMANDOS
    public SettingValue readSetting(String mode) {
        try {
            SettingValue value = new SettingValue();

            // A non-numeric mode throws NumberFormatException, caught below, and returns null; the
            // value is sent as two bytes low first and the same array receives the reply.
            int modeValue = Integer.valueOf(mode);
            byte[] data = new byte[2];
            data[0] = (byte) (modeValue & 0x00ff);
            data[1] = (byte) ((modeValue >> 8) & 0x00ff);
            int result = this.transfer(readSettingCmd, data, 2, data, 2, 500);
            if (result != 0) {
                return null;
            }
            value.value1 = data[0];
            value.value2 = data[1];
            return value;

        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Sends the tag number as one byte, waits up to 5 s for a 4-byte reply, and zeroes value5.
     */
    public FilterBlock readTag(int tagSelected) {
        FilterBlock value = new FilterBlock();
        byte[] data = new byte[1];
        byte[] respuesta = new byte[4];
        data[0] = (byte) tagSelected;
        int result = this.transfer(readTagCmd, data, 1, respuesta, 4, 5000);
        if (result != 0) {
            return null;
        }
        value.value1 = respuesta[0];
        value.value2 = respuesta[1];
        value.value3 = respuesta[2];
        value.value4 = respuesta[3];
        value.value5 = 0;

        return value;
    }

    /**
     * settings is updated only when the transfer succeeded; its payload size comes from
     * DeviceConfig.getFrameLength.
     */
    public int readConfig(DeviceConfig settings) {
        ensureReady();
        byte[] frame = new byte[DeviceConfig.getFrameLength()];
        int result = transfer(readConfigCmd, null, 0, frame, frame.length, 500);
        if (result != 0) {
            return result;
        }
        settings.fromBytes(frame);
        return 0;
    }

    public int setGain(byte pre, byte post) {
        byte[] data = new byte[] { pre, post };
        int result = this.transfer(setGainCmd, data, data.length, null, 0, 500);
        if (result != 0) {
            return result;
        }
        return 0;
    }

    public int setPower(byte value) {
        byte[] data = new byte[] { value };
        int result = this.transfer(setPowerCmd, data, data.length, null, 0, 500);
        if (result != 0) {
            return result;
        }
        return 0;
    }

    public DeviceInfo readDeviceInfo() {
        ensureReady();

        DeviceInfo value = new DeviceInfo();
        byte[] dataIn = new byte[5];

        // Only positive codes count as failure here.
        if (transfer(deviceInfoCmd, null, 0, dataIn, dataIn.length, 1000) > 0) {
            return null;
        }

        value.value1 = dataIn[0];
        // Reply bytes 1 and 2 are stored into value3 and value2, crossing the field order.
        value.value3 = dataIn[1];
        value.value2 = dataIn[2];
        value.value4 = dataIn[3];
        value.value5 = dataIn[4];

        return value;
    }

    public ChannelInfo readChannelInfo(byte channel) {
        ensureReady();

        ChannelInfo value = new ChannelInfo();
        byte[] dataOut = new byte[] { channel };
        byte[] dataIn = new byte[4];
        // Sends the channel number with readPowerCmd and allows up to 20 s for the 4-byte reply.
        if (transfer(readPowerCmd, dataOut, dataOut.length, dataIn, dataIn.length, 20000) > 0) {
            return null;
        }
        value.value1 = dataIn[0];
        value.value2 = dataIn[1];
        value.value3 = dataIn[2];
        value.value4 = dataIn[3];

        return value;
    }

    public StatusInfo readStatusInfo() {
        StatusInfo value = new StatusInfo();
        byte[] dataIn = new byte[4];

        // Uses readVersionCmd and returns its 4 reply bytes unchanged.
        if (transfer(readVersionCmd, null, 0, dataIn, dataIn.length, 20000) > 0) {
            return null;
        }

        value.value1 = dataIn[0];
        value.value2 = dataIn[1];
        value.value3 = dataIn[2];
        value.value4 = dataIn[3];

        return value;
    }

    /**
     * Same request and field mapping as readDeviceInfo, but allows 20 s instead of 1 s.
     */
    public DeviceInfo readDeviceInfoLong() {
        ensureReady();

        DeviceInfo value = new DeviceInfo();
        byte[] dataIn = new byte[5];

        if (transfer(deviceInfoCmd, null, 0, dataIn, dataIn.length, 20000) > 0) {
            return null;
        }

        value.value1 = dataIn[0];
        value.value3 = dataIn[1];
        value.value2 = dataIn[2];
        value.value4 = dataIn[3];
        value.value5 = dataIn[4];

        return value;
    }

    /**
     * Success needs both a 0 transfer code and a single reply byte equal to 1; any other byte
     * yields 1024.
     */
    public int readFlag() {
        byte[] buffer = new byte[1];
        int status = transfer(readFlagCmd, null, 0, buffer, buffer.length, 500);
        if (status != 0) {
            return status;
        } else if (buffer[0] != 1) {
            return 1024;
        }
        return 0;
    }

    public int writeConfig(DeviceConfig settings) {
        ensureReady();

        // Only getWriteFrameLength bytes of the toBytes result are sent.
        byte length = DeviceConfig.getWriteFrameLength();
        byte[] frame = settings.toBytes();

        int result = transfer(writeConfigCmd, frame, length, null, 0, 500);
        if (result != 0) {
            return result;
        }
        return 0;
    }

    /**
     * Stops any read in progress after its current bulk read, and every later read, since Running
     * is never set back to true.
     */
    public void cancel() {
        setRunning(false);
    }
}

/*
 * Talks to a USB device over bulk endpoints using a framed request/reply protocol. Each command
 * gets a header with length and CRC, is byte-stuffed so that 0xAA appears only as the sync byte,
 * and is written in 64-byte packets. Every public operation goes through transfer. It sends the
 * frame, rebuilds the reply with the readFrame state machine, checks the CRC and header flags, and
 * copies the reply data into a caller buffer. Header fields of the last reply and the last error
 * live in instance fields that each transfer overwrites, and the extended code is echoed in the
 * next request. Most public methods drain stale input first, then map reply bytes into a small
 * holder object, returning null or a nonzero code on failure.
 */
package com.elralor.asuite.avantx;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import app.ui.Crc16;
import app.config.ParcelableBlock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Driver de comunicación USB para dispositivos AvantX.
 *
 * Encapsula el protocolo sobre USB bulk transfer:
 *   – Encapsulado de tramas con código de escape (0xA0)
 *   – Comprobación de checksum de las tramas
 *   – Transferencias de configuración, diagnóstico y control
 */
public class AvantxDevice {

    private UsbDeviceConnection connection;
    private UsbEndpoint         inEndpoint;
    private UsbEndpoint         outEndpoint;

    /**
     * Endpoint 0 of the interface is used for every read and endpoint 1 for every write; enabled
     * starts true so readFrame keeps reading until disable is called.
     */
    AvantxDevice(UsbDeviceConnection conn, UsbInterface iface) {
        this.enabled     = new Boolean(true);
        this.connection  = conn;
        this.inEndpoint  = iface.getEndpoint(0);
        this.outEndpoint = iface.getEndpoint(1);
    }

    // -------------------------------------------------------------------------
    // Códigos de comando USB
    // -------------------------------------------------------------------------

    private final short cmdInfo       = (short)0x0180;  // información del equipo conectado
    private final short cmdDataIn     = (short)0x0280;  // recibir bloque
    private final short cmdRequest    = (short)0x0380;  // enviar bloque
    private final short cmdAck        = (short)0x0480;  // respuesta con código de error
    private final short cmdUnused     = (short)0x0880;
    private final short cmdSend       = (short)0x1880;  // enviar byte a dispositivo conectado
    private final short cmdReady      = (short)0x1182;  // ¿equipo conectado?
    private final short cmdStatus     = (short)0x1282;  // estado
    private final short cmdPair       = (short)0x1382;  // emparejar/separar canales
    private final short cmdExtra      = (short)0x1482;
    private final short cmdReset      = (short)0x1582;  // reset de AvantX
    private final short cmdVersion    = (short)0x1682;  // versión de software
    private final short cmdConfig     = (short)0x1782;  // configuración de usuario
    private final short cmdParam      = (short)0x1882;  // leer parámetro
    private final short cmdMeasure    = (short)0x1A82;  // medida
    private final short cmdSet        = (short)0x1B82;  // escribir parámetros
    private final short cmdBlock      = (short)0x1C82;  // bloque de 162 bytes
    private final short cmdSystem     = (short)0x3082;  // información del sistema
    private final short cmdSystemAlt  = (short)0x3182;

    // -------------------------------------------------------------------------
    // Parámetros de protocolo USB
    // -------------------------------------------------------------------------

    private final byte  protoVersion   = 0x01;
    private final byte  protoRevision  = 0x01;

    private final byte  ackLen         = 16;      // byte 8 de la cabecera enviada
    private final short wIndex         = 0x14C9;  // bytes 3-4 de la cabecera enviada
    private final short ctrlValue      = 1;        // byte 7 de la cabecera enviada

    // -------------------------------------------------------------------------
    // Estado de recepción
    // -------------------------------------------------------------------------

    enum ReadState {
        /**
         * The states of readFrame: wait for the 0xAA sync byte, then the length byte, then data
         * bytes, with PROCESA_TRANSPARENCIA handling the byte that follows an 0xA0 escape.
         */
        ESPERA_SYNC,
        ESPERA_LONG,
        ESPERA_DATOS,
        PROCESA_TRANSPARENCIA,
        TRAMA_COMPLETA
    }

    /**
     * Checked after every bulk read in readFrame; once disable sets it false, a pending or later
     * read returns null and transfer reports 512.
     */
    private volatile Boolean  enabled;    // bandera de habilitación
    /**
     * The fields from type to extCode are overwritten from the header of each reply that passes
     * the CRC check in transfer; see the byte layout there.
     */
    private byte     type;       // primer byte de la respuesta (sincronismo)
    private short    payloadLen; // longitud de la trama
    private byte     seq;
    private short    arg1;
    private short    respCmd;    // código de comando de respuesta
    private byte     resultFlag; // valor 0x01 = operación correcta
    private byte     marker;     // marcador de extensión de trama
    private short    extCode;    // código extendido, se reenvía en cada trama
    private short    errorCode;  // código de resultado ($0000 = sin error)

    // -------------------------------------------------------------------------
    // Métodos internos de encapsulado y transmisión USB
    // -------------------------------------------------------------------------

    private byte[] escapeFrame(byte[] frame, int size) {
        // The first two bytes (sync and length) are copied as they are, then each 0xAA becomes A0
        // 0A and each 0xA0 becomes A0 00. Example: AA 0D 01 AA A0 encodes to AA 0D 01 A0 0A A0 00.
        // readFrame undoes this.
        byte[] out = new byte[128];
        out[0] = frame[0];
        out[1] = frame[1];

        int pos = 2;
        for (int i = 2; i < size; i++) {
            switch (frame[i]) {
                case (byte)0xAA:
                    out[pos++] = (byte)0xA0;
                    out[pos++] = 0x0A;
                    break;
                case (byte)0xA0:
                    out[pos++] = (byte)0xA0;
                    out[pos++] = 0x00;
                    break;
                default:
                    out[pos++] = frame[i];
            }
        }
        // Trims to the stuffed length, which is size plus one extra byte for each escaped byte.
        return Arrays.copyOf(out, pos);
    }

    private boolean verifyChecksum(byte[] data) {
        // The data holds the whole reply including its trailing CRC bytes, and it is accepted only
        // when Crc16.compute over all of it returns zero.
        return Crc16.compute(data) == 0;
    }

    private void flushInput() {
        byte[] buf = new byte[64];
        try {
            // One 64-byte read with a 10 ms timeout drops at most one stale packet waiting on the
            // IN endpoint before a new command; the result and any exception are ignored.
            connection.bulkTransfer(inEndpoint, buf, 64, 10);
        } catch (Exception ignored) {}
    }

    private Boolean isEnabled() {
        synchronized (enabled) {
            return enabled;
        }
    }

    /**
     * Rebuilds one reply from 64-byte bulk reads, undoing the byte stuffing, and returns the sync
     * byte, the length byte and the data bytes; returns null when disabled or when the deadline
     * passes first.
     */
    private byte[] readFrame(UsbEndpoint ep, int timeoutMs) {
        long deadline    = System.currentTimeMillis() + timeoutMs;
        ReadState state  = ReadState.ESPERA_SYNC;
        byte[] readBuf   = new byte[64];
        byte[] rawBuf    = new byte[192];
        int rawLen       = 0;
        int expected     = 0;
        boolean complete = false;
        final int SYNC   = 0xAA;

        while (!complete) {
            // Each read may itself wait up to timeoutMs, so the total wait can exceed the deadline
            // by up to one read timeout.
            int received = connection.bulkTransfer(ep, readBuf, 64, timeoutMs);
            if (!isEnabled()) return null;
            if (received > 0) {
                for (int i = 0; i < received; i++) {
                    byte b = readBuf[i];
                    switch (state) {
                        case ESPERA_SYNC:
                            // Bytes received before the first 0xAA are discarded.
                            if ((b & 0xFF) == SYNC) {
                                rawBuf[0] = b;
                                state = ReadState.ESPERA_LONG;
                                rawLen++;
                            }
                            break;
                        case ESPERA_LONG:
                            rawBuf[1] = b;
                            state = ReadState.ESPERA_DATOS;
                            rawLen++;
                            // The length byte counts the unstuffed bytes after it; the frame ends
                            // when rawLen reaches expected + 2. Example: a length of 15 completes
                            // after 17 stored bytes, counting sync and length.
                            expected = b & 0xFF;
                            break;
                        case ESPERA_DATOS:
                            // The escape byte itself is not stored; the next byte decides what
                            // goes in.
                            if ((b & 0xFF) == 0xA0) {
                                state = ReadState.PROCESA_TRANSPARENCIA;
                            } else {
                                rawBuf[rawLen++] = b;
                            }
                            break;
                        case PROCESA_TRANSPARENCIA:
                            // A0 0A restores 0xAA and A0 00 restores 0xA0; any other byte after
                            // the escape is dropped.
                            if ((b & 0xFF) == 0x0A) {
                                rawBuf[rawLen++] = (byte)SYNC;
                            } else if ((b & 0xFF) == 0x00) {
                                rawBuf[rawLen++] = (byte)0xA0;
                            }
                            state = ReadState.ESPERA_DATOS;
                            break;
                        default:
                            break;
                    }
                    // Checked after every byte, so bytes of the same read that follow the end of
                    // the frame are discarded.
                    if (rawLen == expected + 2) {
                        complete = true;
                        break;
                    }
                }
            }
            if (!complete && System.currentTimeMillis() > deadline)
                return null;
        }
        return Arrays.copyOf(rawBuf, expected + 2);
    }

    /**
     * readFrame sees the new value through isEnabled on its next loop.
     */
    private void setEnabled(Boolean flag) {
        synchronized (flag) {
            enabled = flag;
        }
    }

    // Envía un frame completo al dispositivo, añadiendo longitud, checksum
    // y parámetros del encabezado. El payload se copia después de la cabecera.
    private int sendFrame(int payloadBytes, int dataToSend, int command,
                          int hstParam, int txSize, int rxSize,
                          byte[] payload, int payloadLen, int timeoutMs) {
        // Header layout before stuffing: 0 sync 0xAA, 1 frame length without CRC, 2 payloadBytes,
        // 3-4 dataToSend little-endian, 5-6 command little-endian, 7 hstParam, 8 txSize, 9-10
        // rxSize little-endian, then the payload from byte 11.
        byte[] wBuf = new byte[64];
        byte[] raw  = new byte[128];

        raw[0] = (byte) Integer.parseInt("AA", 16);
        // raw[1] se completa al final con la longitud total
        raw[2] = (byte) payloadBytes;
        raw[3] = (byte)(dataToSend & 0xFF);
        raw[4] = (byte)((dataToSend >> 8) & 0xFF);
        raw[5] = (byte)(command & 0xFF);
        raw[6] = (byte)((command >> 8) & 0xFF);
        raw[7] = (byte) hstParam;
        raw[8] = (byte) txSize;
        raw[9] = (byte)(rxSize & 0xFF);
        raw[10] = (byte)((rxSize >> 8) & 0xFF);

        if (payload != null) {
            for (int i = 0; i < payloadLen; i++) {
                raw[11 + i] = payload[i];
            }
        }

        // The length covers header and payload but not the CRC. Example: the 4-byte payload of
        // writeControl gives 15 in raw[1], CRC bytes at 15 and 16, and 17 bytes passed to
        // escapeFrame.
        int frameSize = 11 + payloadLen;
        raw[1] = (byte)(frameSize & 0xFF);

        // The CRC over bytes 0 to frameSize-1 is stored high byte first, unlike the little-endian
        // header fields.
        int crc = Crc16.compute(Arrays.copyOfRange(raw, 0, frameSize));
        raw[frameSize]     = (byte)((crc >> 8) & 0xFF);
        raw[frameSize + 1] = (byte)(crc & 0xFF);

        byte[] encoded = escapeFrame(raw, 13 + payloadLen);
        // Every USB write is a full 64-byte packet; unused tail bytes of the first packet are
        // zero.
        System.arraycopy(encoded, 0, wBuf, 0, Math.min(encoded.length, 64));

        if (connection.bulkTransfer(outEndpoint, wBuf, 64, timeoutMs) < 0) {
            // 256 is the code for a failed USB write.
            return 256;
        }
        if (encoded.length > 64) {
            // A second packet carries encoded bytes 64 onward after a 50 ms pause.
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
            System.arraycopy(encoded, 64, wBuf, 0, Math.min(encoded.length - 64, 64));
            if (connection.bulkTransfer(outEndpoint, wBuf, 64, timeoutMs) < 0) {
                return 256;
            }
        }
        return 0x0000;
    }

    // -------------------------------------------------------------------------
    // Métodos de transferencia de datos USB
    // -------------------------------------------------------------------------

    /** Envía el comando de escritura; devuelve 132 si el equipo no confirma con 0x01 */
    public int writeControl(byte palNorm, short relType, byte channelIndex) {
        // Payload is palNorm, relType little-endian and channelIndex; the reply carries one status
        // byte.
        try {
            byte[] syncBuf = new byte[1];
            byte[] payload = new byte[4];
            payload[0] = palNorm;
            payload[1] = (byte)(relType & 0xFF);
            payload[2] = (byte)((relType >> 8) & 0xFF);
            payload[3] = channelIndex;

            int err = transfer(cmdSet, payload, payload.length, syncBuf, 1, 500);
            // A transfer error is returned unchanged; otherwise the result is 0 when the reply
            // byte is 0x01 and 132 for any other value.
            return Integer.compare(err, 0) != 0 ? err : (syncBuf[0] == (byte)0x01
                    ? 0 : 132);
        } catch (Exception e) {
            return 132;
        }
    }

    /** Envía un bloque de configuración */
    public int sendRequest(ParcelableBlock b) {
        flushInput();
        // getType() of the block is used as the request length and limits how many bytes of
        // getData() go into the frame.
        short len = b.getType();
        int err = transfer(cmdRequest, b.getData(), len, null, 0, 1000);
        return err != 0 ? err : 0;
    }

    /** Comprueba si hay equipo conectado */
    public int checkReady() {
        byte[] buf = new byte[1];
        int err = transfer(cmdReady, null, 0, buf, 1, 1000);
        if (err != 0) return err;
        // 1024 reports a reply byte other than 0x01.
        return (buf[0] == 0x01) ? 0 : 1024;
    }

    /** Deshabilita el dispositivo para futuras lecturas */
    public void disable() {
        // The transfer in progress and each later one then end in readFrame returning null,
        // reported as 512.
        setEnabled(Boolean.FALSE);
    }

    /** Transfiere comando al microcontrolador mediante USB y espera su respuesta.
     Devuelve 0 o un código de error */
    public synchronized int transfer(int command, byte[] requestData, int requestLen, byte[] responseData, int responseLen, int timeoutMs) {
        // Besides the instance lock, the class lock makes transfers of all instances run one at a
        // time.
        synchronized (AvantxDevice.class) {
            // Cleared so that getError reflects only this call.
            errorCode = 0;

            // Envío de la trama
            int sendErr = sendFrame(1, wIndex, command, ctrlValue, ackLen, extCode,
                    requestData, requestLen, timeoutMs);
            if (sendErr != 0) return sendErr;

            // Lectura de respuesta
            byte[] tmp = readFrame(inEndpoint, timeoutMs);
            // 512 means no complete frame before the deadline, or the device was disabled.
            if (tmp == null) return 512;

            // Verificar checksum (el de la trama completa debe ser 0)
            if (!verifyChecksum(tmp)) {
                // 9 marks a CRC failure and is also stored so getError reports it.
                errorCode = 9;
                return 9;
            }

            // Decodificar cabecera de respuesta
            ByteBuffer bb = ByteBuffer.wrap(tmp);
            // Reply layout, little-endian: 0 type, 1 length, 2 seq, 3-4 arg1, 5-6 respCmd, 7
            // resultFlag, 8 marker, 9-10 extCode when marker is at least 16, data from 11.
            // Example: bytes 82 1A decode to 0x1A82.
            bb.order(ByteOrder.LITTLE_ENDIAN);
            type = (byte) bb.get();
            payloadLen = (short) (bb.get() & 0xFF);
            seq = (byte) bb.get();
            arg1 = (short) bb.getShort();
            respCmd = (short) bb.getShort();
            resultFlag = (byte) bb.get();
            marker = (byte) bb.get();
            if (marker >= 16) {
                extCode = (short) bb.getShort();
            }

            // The checks run in order and each overwrites errorCode, so the last failing one wins:
            // a short reply with a bad marker returns 8, not 132. Example: readMeasure asks for 4
            // bytes, so the length byte must be at least 15.
            if (payloadLen < responseLen + 11)
                errorCode = 132;
            if (resultFlag != 0x01)
                errorCode = 7;
            if (marker != 0x10)
                errorCode = 8;
            if (errorCode != 0)
                return errorCode;

            // Verificar que el comando de respuesta coincide
            if (respCmd == command) {
                // transfiere los datos
                if (responseLen > 0)
                    try {
                        System.arraycopy(tmp, 11, responseData, 0, responseLen);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // A reply array shorter than 11 + responseLen bytes makes the copy throw,
                        // and that is reported as 132.
                        return 132;
                    }
                return 0;
            }
            // los datos recibidos son un error
            if (respCmd == cmdAck) {
                // Here marker is 0x10, so extCode was read and the buffer sits at byte 11; the
                // device code is bytes 11-12 little-endian, returned as is. Example: 05 00 returns
                // 5.
                errorCode = bb.getShort();
                return errorCode;
            }

            // Comando desconocido
            errorCode = 2;
            return errorCode;
        }
    }

    /** Código de error extendido */
    public short getExtCode() {
        // Taken from the last accepted reply whose marker was at least 16; transfer also sends it
        // back in the next request.
        return extCode;
    }

    /** Código del último error USB */
    public short getError() {
        // Send failures (256) and read timeouts (512) are returned by transfer but leave this at
        // 0, since transfer clears it before returning them.
        return errorCode;
    }

    /** Campo de 16 bits de la cabecera de la última respuesta */
    public short getDataLength() {
        // Bytes 3-4 of the last reply that passed the CRC check.
        return arg1;
    }

    /** Lee el parámetro indicado */
    public ParamValue readParam(String param) {
        try {
            ParamValue paramValue = new ParamValue();
            flushInput();

            // The parameter is parsed as a decimal integer. Example: "300" is 0x012C, sent as 2C
            // 01; a non-numeric string throws and the method returns null.
            Integer intValue = Integer.valueOf(param);
            byte[] data = new byte[2];
            data[0] = (byte)(intValue & 0xFF);
            data[1] = (byte)((intValue >> 8) & 0xFF);

            // The same array is used for request and reply; its two bytes are overwritten by the
            // reply data.
            int err = transfer(cmdParam, data, 2, data, 2, 500);
            if (err != 0) return null;

            paramValue.low = (byte) data[0];
            paramValue.high = (byte) data[1];
            return paramValue;
        } catch (Exception e) {
            return null;
        }
    }

    /** Lee configuración de usuario seleccionada */
    public ChannelReading readConfig(int id) {
        byte[] data = new byte[1];
        byte[] buf = new byte[15];
        ChannelReading config = new ChannelReading();

        data[0] = (byte) id;
        // Sends the one-byte id and expects 15 data bytes, waiting up to 5000 ms per read; unlike
        // most readers it does not flush input first.
        int err = transfer(cmdConfig, data, 1, buf, 15, 5000);
        if (err != 0) return null;

        config.header = buf[0];
        config.lock = buf[1];
        config.standard = buf[2];
        config.level = buf[3];
        config.levelDecimal = buf[4];
        config.cnr = buf[5];
        config.cnrDecimal = buf[6];
        config.cberMantissa = buf[7];
        config.cberExponent = buf[8];
        config.berMantissa = buf[9];
        config.berExponent = buf[10];
        config.perMantissa = buf[11];
        config.perExponent = buf[12];
        config.auxMantissa = buf[13];
        config.auxExponent = buf[14];
        // error is set to 0 to mark a reading that came from a successful transfer.
        config.error = 0;
        return config;
    }

    /** Lee una medida */
    public MeasureInfo readMeasure() {
        flushInput();
        MeasureInfo measure = new MeasureInfo();
        byte[] buf = new byte[4];

        int readbytes = transfer(cmdMeasure, null, 0, buf, 4, 1000);
        // A positive code from transfer counts as failure and yields null.
        if (readbytes > 0) return null;

        measure.byte0 = buf[0];
        // Little-endian from reply bytes 1-2; masking stops buf[1] from sign-extending. Example:
        // buf[1]=0x34 and buf[2]=0x12 give 0x1234.
        measure.word1 = (short)((buf[1] & 0x00FF) | ((buf[2] << 8) & 0xFF00));
        measure.byte3 = buf[3];

        return measure;
    }

    /** Lee un bloque y lo guarda en requestBlock */
    public int readInto(ParcelableBlock requestBlock) {
        flushInput();
        // The reply must carry at least getLength() data bytes, or transfer returns 132.
        short len = requestBlock.getLength();
        byte[] buf = new byte[len];

        int err = transfer(cmdDataIn, null, 0, buf, len, 1000);
        if (err!=0) return err;

        // The block is changed only after a successful transfer.
        requestBlock.setData(buf);
        return 0;
    }

    /** Lee una trama de 162 bytes */
    public ExtraData readBlock() {
        try {
            flushInput();
            ExtraData frame = new ExtraData();
            byte[] buf = new byte[162];

            int err = transfer(cmdBlock, null, 0, buf, 162, 500);
            if (err != 0) return null;

            // Any exception, including one thrown by parse, makes the method return null.
            frame.parse(buf);
            return frame;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Holder for the cmdSystem reply: two 16-bit ids and 14 following bytes.
     */
    public static class SystemInfo {
        short vendorId;
        short productId;
        byte data[] = new byte[14];
    }

    /** Lee información general de AvantX */
    public SystemInfo readSystemInfo() {
        flushInput();
        SystemInfo info = new SystemInfo();
        byte[] buf = new byte[32];

        int readbytes = transfer(cmdSystem, null, 0, buf, 32, 1000);
        if (readbytes > 0) return null;

        // vendorId is reply bytes 0-1 and productId bytes 2-3, both little-endian; then bytes 4 to
        // 17 are copied, and the rest of the 32-byte reply is not kept.
        info.vendorId = (short)((buf[0] & 0x00FF) | ((buf[1] << 8) & 0xFF00));
        info.productId = (short)((buf[2] & 0x00FF) | ((buf[3] << 8) & 0xFF00));
        for (int i=0;i<14;i++)
            info.data[i] = buf[4+i];

        return info;
    }

    /** Comando USB SetPair */
    public int sendPair(byte oldPair, byte newPair) {
        byte[] data = new byte[2];
        data[0] = oldPair;
        data[1] = newPair;

        flushInput();
        // Payload is the old pair byte followed by the new one; no reply data is expected.
        int err = transfer(cmdPair, data, data.length, null, 0, 500);
        return (err!=0) ? err : 0;
    }

    /** Envía los ajustes de las entradas (niveles LTE, flags y modo) */
    public int sendExtra(byte[] data) {
        flushInput();
        // The whole array is sent as payload.
        int err = transfer(cmdExtra, data, data.length, null, 0, 1000);
        return (err != 0) ? err : 0;
    }

    /** Manda un byte al equipo */
    public int sendByte(byte dataByte) {
        byte[] data = new byte[1];
        data[0] = dataByte;
        // Unlike most commands here, it sends without flushing input first.
        int err = transfer(cmdSend, data, 1, null, 0, 500);
        return (err != 0) ? err : 0;
    }

    /** Orden de reset */
    public int reset() {
        // No payload, no reply data and no flush; only the header checks of transfer decide the
        // result.
        int err = transfer(cmdReset, null, 0, null, 0, 500);
        return (err != 0) ? err : 0;
    }

    /** Lectura del estado del equipo de medida */
    public StatusInfo readStatus(byte fromSlot) {
        flushInput();
        StatusInfo status = new StatusInfo();
        byte[] data = new byte[1];
        byte[] buf = new byte[4];

        data[0] = fromSlot;

        // Sends the slot byte and expects 4 reply data bytes, copied in order into the holder.
        int readBytes = transfer(cmdStatus, data, 1, buf, 4, 1000);
        if (readBytes > 0) return null;

        status.byte0 = buf[0];
        status.byte1 = buf[1];
        status.byte2 = buf[2];
        status.byte3 = buf[3];

        return status;
    }

    /**
     * Inner, non-static holders like this one need an AvantxDevice instance; the methods here
     * create them.
     */
    public class StatusInfo {
        byte byte0;
        byte byte1;
        byte byte2;
        byte byte3;
    }

    /** Información sobre equipo conectado */
    public ConfigInfo readDeviceInfo() {
        flushInput();
        ConfigInfo config = new ConfigInfo();
        byte[] buf = new byte[11];

        // Expects 11 reply data bytes, copied in order into ConfigInfo.
        int readbytes = transfer(cmdInfo, null, 0, buf, 11, 1000);
        if (readbytes > 0) return null;

        config.byte0 = buf[0];
        config.byte1 = buf[1];
        config.byte2 = buf[2];
        config.byte3 = buf[3];
        config.byte4 = buf[4];
        config.byte5 = buf[5];
        config.byte6 = buf[6];
        config.byte7 = buf[7];
        config.byte8 = buf[8];
        config.byte9 = buf[9];
        config.byte10 = buf[10];

        return config;
    }

    /** Información sobre equipo conectado (espera de 5 segundos) */
    public ConfigInfo readDeviceInfoLong() {
        flushInput();
        ConfigInfo config = new ConfigInfo();
        byte[] buf = new byte[11];

        // Same exchange as readDeviceInfo, but each read may wait up to 5000 ms instead of 1000.
        int readbytes = transfer(cmdInfo, null, 0, buf, 11, 5000);
        if (readbytes > 0) return null;

        config.byte0 = buf[0];
        config.byte1 = buf[1];
        config.byte2 = buf[2];
        config.byte3 = buf[3];
        config.byte4 = buf[4];
        config.byte5 = buf[5];
        config.byte6 = buf[6];
        config.byte7 = buf[7];
        config.byte8 = buf[8];
        config.byte9 = buf[9];
        config.byte10 = buf[10];

        return config;
    }

    /** Información sobre versión de software */
    public VersionInfo readVersion() {
        flushInput();
        VersionInfo version = new VersionInfo();
        byte[] buf = new byte[4];

        // Expects 4 reply data bytes, copied in order into VersionInfo.
        int readbytes = transfer(cmdVersion, null, 0, buf, 4, 1000);
        if (readbytes > 0) return null;

        version.byte0 = buf[0];
        version.byte1 = buf[1];
        version.byte2 = buf[2];
        version.byte3 = buf[3];

        return version;
    }

    // -------------------------------------------------------------------------
    // Tipos de datos internos
    // -------------------------------------------------------------------------

    public class ParamValue  {
        /**
         * Filled with the two reply bytes of readParam, in the order received.
         */
        byte low;
        byte high;
    }

    public class ConfigInfo {
        byte byte0;
        byte byte1;
        byte byte2;
        byte byte3;
        byte byte4;
        byte byte5;
        byte byte6;
        byte byte7;
        byte byte8;
        byte byte9;
        byte byte10;
    }

    public class VersionInfo {
        byte byte0;
        byte byte1;
        byte byte2;
        byte byte3;
    }

    /**
     * word1 is built little-endian from reply bytes 1-2 in readMeasure.
     */
    public class MeasureInfo {
        byte byte0;
        short word1;
        byte byte3;
    }
}

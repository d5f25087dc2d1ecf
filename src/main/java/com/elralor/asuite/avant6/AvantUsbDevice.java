package com.elralor.asuite.avant6;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import app.config.ParcelableBlock;
import app.ui.Crc16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Director del juego de comandos soportado por el equipo. Se encarga
 * de velar por la integridad de las tramas y realizar los envíos y
 * recepción de estas.
 */
public class AvantUsbDevice {

	// Estados del parser:
	enum ParseState{
		ESPERA_SYNC, 
		ESPERA_LONG, 
		ESPERA_DATOS, 
		PROCESA_TRANSPARENCIA,
		TRAMA_COMPLETA
	};
	
	// Códigos de estado devueltos por las operaciones:
	private static final int STATUS_OK = 0;
	private static final int STATUS_UNKNOWN_ERROR = 2;
	private static final int STATUS_WRONG_PROTOCOL = 7;
	private static final int STATUS_WRONG_EXTENDED = 8;
	private static final int STATUS_CHECKSUM_ERROR = 9;
	private static final int STATUS_MISSING_DATA = 132;
	private static final int STATUS_BUS_ERROR = 256;
	private static final int STATUS_RESPONSE_TIMEOUT = 512;
	private static final int STATUS_FLG_ERROR = 1024;
	
	// Variables de la clase:
	private UsbDeviceConnection connection;
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;
	
	// Códigos de comando:
	private final short infoCommand = 0x0180;
	private final short readCommand = 0x0280;
	private final short writeCommand = 0x0380;
	private final short ackCommand = 0x0480;
	private final short blockCommand = 0x0880;
	private final short modeCommand = 0x1880;
	private final short flagCommand = 0x1182;
	private final short measureCommand = 0x1282;
	private final short ioCommand = 0x1382;
	private final short configCommand = 0x1482;
	private final short registerCommand = 0x1882;
	private final short identityCommand = 0x3082;
	private final short resetCommand = 0x3182;
	
	// Valores estáticos:
	private final byte versionMajor = 1;
	private final byte versionMinor = 1;
	private final byte headerSize = 16;
	private final short transportCommand = 0x14CE;
	private final short flagTwo = 1;
	
	// Estado de la ejecución:
	private volatile Boolean running = new Boolean(true);
	
	// Campos de la cabecera de la trama:
	private byte   frameType = 0;
	private short  length = 0;
	private byte   sequence = 0;
	private short  errorCode = 0;
	private short  echoCode = 0;
	private byte   protocol = 0;
	private byte   extended = 0;
	private short  extLength = 0;
	
	/**
	 * @return El contenido del campo "extLength" de la cabecera de
	 * la última trama recibida.
	 */
	public short getExtLength() {
		return extLength;
	}
	
	/**
	 * Campo "status" para almacenar el resultado de las operaciones
	 * y devolverlo al cliente cuando sea requerido.
	 */
	private short status;

	/**
	 * @return El contenido de la variable para almacenar el código
	 * de error de la última operación realizada.
	 */
	public short getStatus() {
		return status;
	}

	/**
	 * @return El último código de error recibido por el campo de ese
	 * nombre en la trama.
	 */
	public short getErrorCode() {
		return errorCode;
	}

	/**
	 * Operador de inicialización del objeto.
	 * @param con	Conexión con el bus USB
	 * @param uface	Contexto para el envío de datos
	 */
	AvantUsbDevice(UsbDeviceConnection con, UsbInterface uface) {
		// Indetificamos las conexiones al dispositivo:
		this.connection = con;
		// uface needs at least two endpoints, taken by index in this order.
		this.inEndpoint = uface.getEndpoint(0);
		this.outEndpoint = uface.getEndpoint(1);
	}

	/**
	 * Permite formatear una trama para su transmisión por medio
	 * de la transparencia con caracteres concretos.
	 * @param input	Entrada de datos original.
	 * @param count	Cantidad de datos que se quieren transmitir.
	 * @return	Trama formateada con transparencia de caracteres.
	 */
	private byte[] escape(byte[] input, int count) {
		byte[] result = new byte[128];
		int i = 2, j = 2;
		result[0] = input[0];
		result[1] = input[1];

		// From index 2 on, 0xAA becomes A0 0A and 0xA0 becomes A0 00, so 0xAA only appears as the
		// sync byte. For example, AA 0D 41 AA 05 is sent as AA 0D 41 A0 0A 05, one byte longer for
		// each escaped byte.
		for (i = 2; i < count; i++) {
			switch (input[i]) {
			case (byte) 0xAA:
				result[j] = (byte) 0xA0;
				j++;
				result[j] = 0x0A;
				break;
			case (byte) 0xA0:
				result[j] = (byte) 0xA0;
				j++;
				result[j] = 0x00;
				break;
			default:
				result[j] = input[i];
				break;
			}
			j++;

		}
		return Arrays.copyOf(result, j);
	}

	/**
	 * Calcula la integridad de la trama, en base al algoritmo de 
	 * CRC16 definido.
	 * @param input	Trama con su checksum.
	 * @return	Cierto si la carga provinente es fiable o no.
	 */
	private boolean isChecksumValid(byte[] input) {
		return (0 == Crc16.compute(input));
	}
	
	/**
	 * Vacía los datos pendientes en la entrada.
	 */
	private void drain() {
		
		byte rcv[] = new byte[64];
		
		try {
			// Waits at most 10 ms, and any error or exception is ignored, so drain never makes a
			// command fail.
			connection.bulkTransfer(inEndpoint, rcv, 64, 10);
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Devuelve el estado de ejecución del proceso.
	 * @return	El atributo "running".
	 */
	private Boolean getRunning() { synchronized (running) { return running; } }
	
	
	/**
	 * Operador de recepción de tramas desde el equipo.
	 * @param inputEP	Canal de entrada de datos desde el bus USB
	 * @param timeout	Tiempo máximo de espera de recepción de datos
	 * @return	Trama recibida.
	 */
	private byte[] receive(final UsbEndpoint inputEP, int timeout) {

		byte buffer[] = new byte[64];
		byte result[] = new byte[192];
		
		int counter = 0;
		int limit = 0;
		int i = 0;
		
		boolean received = false;
		
		// The deadline is checked only after each bulkTransfer returns, so the total wait can
		// exceed timeout by up to one transfer's timeout.
		long endTime = System.currentTimeMillis() + timeout;
		
		ParseState state = ParseState.ESPERA_SYNC;
		
		do {
			
			// Leemos el siguiente cuanto desde el canal de datos:
			int count = this.connection.bulkTransfer(inputEP, buffer, 64, timeout);
			
			// Comprobamos si se ha pedido detener la ejecución:
			if (! getRunning()) return null;
					
			if (count > 0) { // Si se han recibido datos:
				// Recorremos el fragmento buffer:
				for (i = 0; i < count; i++) {
					// Se determina el estado en el que se encuentra el parser de tramas:
					switch (state) {
					
					// Bytes before the sync byte are skipped, which discards leftovers from
					// earlier frames.
					case ESPERA_SYNC:      if (buffer[i] == (byte) 0xAA) { 
												state = ParseState.ESPERA_LONG; 
												result[counter] = buffer[i];
												counter++;
										   } 
										   break;
										   

					// escape leaves index 1 raw, so the length byte is taken as is, even when it
					// is 0xAA or 0xA0.
					case ESPERA_LONG:      state = ParseState.ESPERA_DATOS;
										   result[counter] = buffer[i];
										   limit = (result[counter] & 0xFF);
										   counter++;
										   break;
										   
										   
					case ESPERA_DATOS:     if (buffer[i] == (byte) 0xA0) { 
												state = ParseState.PROCESA_TRANSPARENCIA; 										   	   
										   } 
										   else { 
											   result[counter] = buffer[i]; 
											   counter++; }
										   break;
										   
										   
					// After A0, only 0A or 00 yields a byte. Any other value drops both bytes, and
					// parsing goes back to ESPERA_DATOS.
					case PROCESA_TRANSPARENCIA: if (buffer[i] == (byte) 0x0A) { 
													result[counter] = (byte) 0xAA; 
													counter++; 
												} 
												else {
													if (buffer[i] == (byte) 0x00) { 
														result[counter] = (byte) 0xA0; 
														counter++; 	
													}
												}
												state = ParseState.ESPERA_DATOS;
					default:
												break;
					}
					
					// The frame is complete once counter reaches limit + 2, the sync and length
					// bytes plus limit unescaped bytes. For a request with 2 data bytes the length
					// byte is 13 and the frame is 15 bytes: 11 header, 2 data, 2 CRC. Any bytes
					// left in this chunk after the frame are dropped.
					if (counter == (limit + 2)) { received = true; break; }
				}
			}
			
			// Si hay timeout, salimos de la recepción:
			if (!received && (System.currentTimeMillis() > endTime)) { return null; }
			
		} while (!received);
		
		// The copy has limit + 2 bytes: unescaped frame with CRC, without the A0 escape bytes.
		return Arrays.copyOf(result, limit + 2);
	}
	
	
	/**
	 * Función auxiliar para modificar el valor del atributo "running".
	 * @param valor	Nuevo estado de ejecución
	 */
	private void setRunning(Boolean valor) { synchronized (valor) { this.running = valor; } }
	
	/**
	 * Procedimiento para preparar la trama y formatearla para la transmisión.
	 * @param control	Campo de control
	 * @param identifier	Identificador incluido en la cabecera de la trama
	 * @param command	Comando que se pretende ejecutar en el protocolo
	 * @param option1	Opción de comando 1
	 * @param option2	Opción de comando 2
	 * @param xlength	'Extra length' de la trama protocolaria
	 * @param data		Datos complementarios al comando indicado
	 * @param count		Cantidad de datos complementarios a incluir
	 * @param timeout	Tiempo máximo de operación
	 * @return	STATUS_OK si la operación se ha podido realizar, o código
	 * de otro tipo en otro caso.
	 */
	private int sendFrame(int control, int identifier,
			  int command,
			  int option1,
			  int option2, 
			  int xlength, 
			  byte[] data, 
			  int count,
			  int timeout) {

		byte[] packet = new byte[64];
		byte[] frame = new byte[128];
		byte[] shifted = null;
		int checksum;
		int frameLength = 0;
		int i;

		frame[0] = (byte) Integer.parseInt("AA", 16);
		frame[2] = (byte) control;
		
		// Layout: 0 sync, 1 length, 2 control, 3-4 identifier, 5-6 command, 7 option1, 8 option2,
		// 9-10 xlength, 11 on data. The 16-bit fields go low byte first.
		frame[4] = (byte) ((identifier >> 8) & 0xFF);
		frame[3] = (byte) (identifier & 0xFF);
		
		frame[6] = (byte) ((command >> 8) & 0xFF);
		frame[5] = (byte) (command & 0xFF);
		
		frame[7] = (byte) (option1);
		frame[8] = (byte) (option2);
		frame[10] = (byte) (((xlength >> 8) & 0xFF));
		frame[9] = (byte) (xlength & 0xFF);
		
		if (data != null) {
			for (i = 0; i < count; i++)
				frame[11 + i] = data[i];
		}
		
		frameLength = 11 + count;
		// Only the low byte of 11 + count is sent as the length, and it excludes the CRC. frame
		// holds 128 bytes, so count up to 115 fits the header, data and CRC.
		frame[1] = (byte) (frameLength & 0xFF);
		shifted = Arrays.copyOfRange(frame, 0, frameLength);
		checksum = Crc16.compute(shifted);

		// The CRC covers the unescaped bytes 0 to frameLength - 1, sync and length included. It is
		// stored high byte first, unlike the little-endian header fields. isChecksumValid expects
		// Crc16 over a frame that includes this trailing CRC to give 0.
		frame[frameLength] = (byte) ((checksum >> 8) & 0xFF);
		frame[frameLength + 1] = (byte) (checksum & 0xFF);

		shifted = escape(frame, 11 + count + 2);

		// Every transfer sends 64 bytes. A longer escaped frame is split into two transfers, so it
		// can be at most 128 bytes.
		System.arraycopy(shifted, 0, packet, 0, Math.min(shifted.length, 64));

		if (connection.bulkTransfer(outEndpoint, packet, 64, timeout) < 0) return STATUS_BUS_ERROR;

		// Tratamiento para el caso de que sea necesario enviar dos fragmentos:
		if (shifted.length > 64) {
			try { 
				// An interrupt cuts the pause short and is swallowed, which clears the thread's
				// interrupt flag.
				Thread.sleep(50); 
			} 
			catch (InterruptedException e) { 
			}

			System.arraycopy(shifted, 64, packet, 0, Math.min(shifted.length - 64, 64));

			if (connection.bulkTransfer(outEndpoint, packet, 64, timeout) < 0) return STATUS_BUS_ERROR;
		}

		return STATUS_OK;
	}
	
	/**
	 * Lee el indicador del equipo y comprueba que vale 1.
	 * @return Código de estado de la operación
	 */
	public int readFlag() {

		byte[] rxData = new byte[1];
		
		int status = transact(flagCommand, null, 0, rxData, 1, 1000);

		if (status != STATUS_OK) return status;
		
		// Any flag value other than 1, 0 included, is reported as STATUS_FLG_ERROR.
		if (rxData[0] != 0x01) 
			return STATUS_FLG_ERROR;
		
		return STATUS_OK;
	}
	
	/**
	 * Función para detener la ejecución del servicio USB.
	 */
	public void stop() { setRunning(Boolean.FALSE); }

	/**
	 * Operador principal para el envío y recepción de las órdenes del juego de comandos.
	 * @param command	Código del comando a ejecutar
	 * @param txData	Datos que se quieren pasar para el comando
	 * @param txSize	Tamaño de los datos de entrada
	 * @param rxData	Datos de guardarán las respuestas del dispositivo
	 * @param rxSize	Tamaño de los datos de salida esperados
	 * @param timeout	Tiempo tope para la ejecución del comando
	 * @return 	Código de estado de ejecución
	 */
	public synchronized int transact(int command, byte[] txData, int txSize, byte[] rxData, int rxSize, int timeout) {
		// The class lock serialises transactions across all instances, not only on this one.
		synchronized (AvantUsbDevice.class) {

		int status = STATUS_OK;
		// Bus errors, timeouts and a copy failure are only returned. They leave getStatus at
		// STATUS_OK.
		this.status = STATUS_OK;

		/* Pasos para la ejecución de una operación sobre el equipo */
		
		// 1- Prepara y envía la trama en posesión del operador:
		status = sendFrame(0x01,
				           transportCommand, 
				           command, 
				           flagTwo, 
				           headerSize, 
				           extLength,
				           txData, 
				           txSize, 
				           timeout);

		if (status != STATUS_OK) return status;

		// 2- Espera por una respuesta:
		byte[] receivedFrame = receive(inEndpoint, timeout);

		// Si se produce timeout en la espera del paquete:
		if (receivedFrame == null) return STATUS_RESPONSE_TIMEOUT;

		// 3- Se revisa la fiabilidad del paquete de respuesta:
		if (!isChecksumValid(receivedFrame)) {
			status = STATUS_CHECKSUM_ERROR;
			this.status = (short) status;
			return status;
		}

		// Se interpreta el formato de la trama recibida y se extraen los campos de sus cabecera:
		ByteBuffer buffer = ByteBuffer.wrap(receivedFrame);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		// The reply is read with the same offsets sendFrame writes, little-endian. Byte 2 lands in
		// sequence, bytes 3-4 in errorCode and bytes 5-6 in echoCode.
		this.frameType = buffer.get();
		// The mask gives the 0-255 length, so lengths over 127 don't turn negative.
		this.length = (short) ((short) buffer.get() & 0xFF);
		this.sequence = buffer.get();
		this.errorCode = buffer.getShort();
		this.echoCode = buffer.getShort();
		this.protocol = buffer.get();
		this.extended = buffer.get();
		
		// extended is a signed byte, so values 0x80 and above are negative and skip this read. The
		// extLength read here is sent back as xlength in the next request.
		if (extended >= 0x10) extLength = buffer.getShort();
		
		// 4- Revisión y actualización del estado, en base a la información de la trama:
		if (length < rxSize + 11)
			status = STATUS_MISSING_DATA;

		// Later checks overwrite earlier ones. A wrong extended value outranks a wrong protocol,
		// which outranks missing data.
		if (protocol != 0x01) status = STATUS_WRONG_PROTOCOL;

		if (extended != 0x10) status = STATUS_WRONG_EXTENDED;

		if (status != STATUS_OK) {
			this.status = (short) status;
			return status;
		}

		// 5- Revisa si el código devuelto es de éxito:
		if (echoCode == command) {
			// Copiamos los datos recibidos, para su posterior formateo por el cliente remoto:
			try {
				// The length check above guarantees bytes 11 to 11 + rxSize - 1 lie inside the
				// frame. rxData must still hold rxSize bytes.
				if (rxSize > 0) System.arraycopy(receivedFrame, 11, rxData, 0, rxSize);
			} catch (ArrayIndexOutOfBoundsException ex) {
				status = STATUS_MISSING_DATA;
			}
		} else {
			if (echoCode == ackCommand) {
				// This point is reached only with extended == 0x10, so the buffer sits at offset
				// 11. The device error is bytes 11-12, low byte first.
				status = buffer.getShort(); // Error recibido desde el equipo.
				this.status = (short) status;
			} else { 
				status = STATUS_UNKNOWN_ERROR; this.status = (short) status;
			}
		}

		return status;
		}
	}

	
	// ******************** COMANDOS SOPORTADOS *********************

	// Subclase para el almacenamiento de un dato en un registro del equipo remoto:
	public class Register {
		byte high, low;
	}

	/**
	 * Devuelve el estado de la información almacenada en algún registro concreto del equipo.
	 * @param address	Dirección
	 * @return	Register que representa el estado
	 */
	public Register readRegister(String address)
	{
		try {
			Register reg = new Register();
		
			drain();
			
			// Parses decimal text. Anything non-numeric throws, and the catch below turns that
			// into null.
			Integer dire = Integer.valueOf(address);
				
			byte[] dato = new byte[2];
			dato[0] = (byte)(dire & 0xFF);
			dato[1] = (byte)((dire >> 8) & 0xFF);
				
			// dato serves as both request and response. The address is sent low byte first and
			// then overwritten by the register value.
			if (transact(registerCommand, dato, 2, dato, 2, 500)!=0) return null;		 
		
			reg.low = dato[0];
			reg.high = dato[1];
		
			return reg;
			
		} catch (Exception ex) { return null; }
	}
	
	/**
	 * Comando para lectura del bloque de información del equipo.
	 * @param config	Bloque de datos
	 * @return 	Código de estado de ejecución
	 */
	public int readBlock(ParcelableBlock config)
	{
	
		drain();
	
		short size = config.getLength();
		
		// The reply must carry at least getBlockSize data bytes, or transact returns
		// STATUS_MISSING_DATA.
		byte[] dato = new byte[size];

		int status = transact(readCommand, null, 0, dato, size, 1000);
		if (status != STATUS_OK) return status;
	
		config.setData(dato);

		return STATUS_OK;
	}


	// Subclase que almacena la información referente a la identidad del cliente:
	public static class Identity {
		short   code;
		short   revision;
		byte    payload[];

		public Identity() {
			payload = new byte[14];
		}
	}
	
	/**
	 * Devuelve la información de identidad del cliente remoto.
	 * @return	Objeto identidad
	 */
	public Identity readIdentity()
	{
		drain();
		
		Identity identity = new Identity();
		
		byte[] dato = new byte[32];
		
		int status = transact(identityCommand, null, 0, dato, 32, 1000);
		if (status > 0) return null;
		
		// Little-endian: dato[0] = 0x34, dato[1] = 0x12 gives code 0x1234.
		identity.code = (short)((short)((dato[1] << 8) & 0xFF00) | (short)(dato[0] & 0x00FF) & 0xFFFF);
		identity.revision = (short)((short)((dato[3] << 8) & 0xFF00) | (short)(dato[2] & 0x00FF) & 0xFFFF);
			
		// payload takes bytes 4-17, and bytes 18-31 of the reply are not kept.
		for (int i=0; i<14; i++)
			identity.payload[i] = dato[i+4];
			
		return identity;
	}

	
	/**
	 * Comando de escritura de dos bytes de información.
	 * @param low	Primer byte enviado
	 * @param high	Segundo byte enviado
	 * @return	Código de estado de ejecución
	 */
	public int writeWord(byte low, byte high) {
		
		byte buffer[] = new byte[2];
		buffer[0] = low; buffer[1] = high;
		
		drain();
		
		int status = transact(ioCommand, buffer, 2, null, 0, 500);
		if (status != STATUS_OK) return status;
		
		return STATUS_OK;
	}

	/**
	 * Orden de escritura de modo de trabajo en el equipo.
	 * @param mode Modo de trabajo
	 * @return	Código de estado de ejecución
	 */
	public int writeMode(byte mode) {
		
		byte buffer[] = new byte[1]; buffer[0] = mode;
		
		final int status = transact(modeCommand, buffer, 1, null, 0, 500);
		if (status != STATUS_OK) return status;
		
		return STATUS_OK;
	}

	// Subclase contenedora de los datos de respuesta de una operación de medida en el equipo:
	public class Reading {
		byte first;
		byte second;
		byte third;
		byte fourth;
	}

	/**
	 * Método de iniciación de una medida en el equipo remoto.
	 * @param mode Modo de medida para el muestreo y procesado en el equipo
	 * @return Objeto devuelto con el resultado de la medida
	 */
	public Reading readMeasurement(byte mode)
	{
		drain();
		
		Reading reading = new Reading();
		
		byte[] buffer = new byte[1];
		buffer[0] = mode;
		
		byte[] result = new byte[4];
		int status = transact(measureCommand, buffer, 1, result, 4, 1000);
		if (status > 0) return null;

		reading.first = result[0];
		reading.second = result[1];
		reading.third = result[2];
		reading.fourth = result[3];
			
		return reading;
			
	}
	
	// Subclase contenedora de la información de cabecera que nos devuelve el sistema
	public class DeviceInfo
	{
		byte deviceType;
		byte hardwareVersion;
		byte subVersion;
		byte firmwareRevision;
		
		byte calibrationA;
		byte calibrationB;
		byte calibrationC;
	
		byte sensorMask;
	
		byte ioConfig;
		byte timeoutConfig;
	
		byte checksumMode;
	}

	/**
	 * Consulta la cabecera de identificación en el equipo remoto.
	 * @return	Estructura de información de salida
	 */
	public DeviceInfo readInfo()
	{
		
		drain();
		
		DeviceInfo info = new DeviceInfo();

		byte[] dato = new byte[11];

		int status = transact(infoCommand, null, 0, dato, 11, 1000);
		if (status > 0) return null;
			
		info.deviceType = dato[0];
		info.hardwareVersion = dato[1];
		info.subVersion = dato[2];
		info.firmwareRevision = dato[3];
		
		info.calibrationA = dato[4];
		info.calibrationB = dato[5];
		info.calibrationC = dato[6];

		info.sensorMask = dato[7];
		info.ioConfig = dato[8];
		info.timeoutConfig = dato[9];
		info.checksumMode = dato[10];
			
		return info;
	}

	/**
	 * Igual que readInfo, pero con un tiempo tope de espera mayor.
	 * @return Estructura con la información de salida
	 */
	public DeviceInfo readInfoLong()
	{
		
		drain();
		
		DeviceInfo info = new DeviceInfo();
	
		byte[] dato = new byte[11];
	
		// The same request as readInfo, with a 5000 ms timeout instead of 1000 ms.
		int status = transact(infoCommand, null, 0, dato, 11, 5000);
		if (status > 0) return null;
			
		info.deviceType = dato[0];
		info.hardwareVersion = dato[1];
		info.subVersion = dato[2];
		info.firmwareRevision = dato[3];
		
		info.calibrationA = dato[4];
		info.calibrationB = dato[5];
		info.calibrationC = dato[6];

		info.sensorMask = dato[7];
		info.ioConfig = dato[8];
		info.timeoutConfig = dato[9];
		info.checksumMode = dato[10];
			
		return info;
	}

	/**
	 * Volcado de la información de configuración del bloque de calibración.
	 * @param config Instantanea de la configuración de calibración
	 * @return Respuesta remota
	 */
	public int writeBlock(ParcelableBlock config) {
		drain();
		
		short length = config.getType();
		
		byte[] dato = config.getData();

		int status = transact(writeCommand, dato, length, null, 0, 1000);
		if (status != STATUS_OK) return status;
		
		return STATUS_OK;
	}
}

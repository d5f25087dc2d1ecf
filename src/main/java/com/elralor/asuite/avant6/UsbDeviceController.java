/*
 * Drives a USB unit and keeps its status current from a background thread. connect opens the
 * device, claims interface 0 and builds the protocol object. It then polls status, reads the
 * serial, checks the reference and may read the configuration, and only then starts a worker
 * thread that runs this object's run loop. Each device request method takes busLock with a 500 ms
 * or 1 s timeout, so caller threads and the worker never talk to the bus at once; a timeout,
 * interrupt or failed reply becomes a DeviceException. disconnect and release stop and join the
 * worker before releasing the interface.
 */
package com.elralor.asuite.avant6;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import app.gesture.ModelConfig;
import widget.DeviceException;
import widget.InvalidReferenceException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Controls an Avant 6 unit over USB and polls its status in a background thread.
 */
public class UsbDeviceController implements Runnable {

	/**
	 * Filled from the DeviceInfo fields by pollStatus and pollStatusPeriodic; disconnect and
	 * release zero only the first two.
	 */
	byte statusByte1;
	byte statusByte2;
	byte statusByte3;
	byte statusByte4;
	byte statusByte5;
	byte statusByte6;
	byte statusByte7;
	byte statusByte8;
	/**
	 * Filled by pollAdjustment from the second to fourth bytes of a measurement reading.
	 */
	public byte adjustSetting1;
	public byte adjustSetting2;
	public byte adjustSetting3;
	
	/**
	 * Identity and serial number read from the device.
	 */
	int serialHigh;
	int serialLow;
	/**
	 * Stays "00000000000000" when the identity read returns null or its payload holds any
	 * non-digit byte.
	 */
	String serial;
	
	/**
	 * Integer reference of the device.
	 */
	int reference;
	
	/**
	 * Its extra byte is overwritten by lockUnit, pollStatus, pollStatusPeriodic and
	 * pollAdjustment; the isStatusFlag getters and the run loop test bits of it. connect calls
	 * reset on it with the reference once that reference is accepted.
	 */
	AvantConfig config;
	
	private boolean connected;
	private UsbDevice usbDevice = null;
	private UsbManager usbManager = null;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	AvantUsbDevice protocol;
	private Context context;

	/**
	 * Handler for UI broadcast message
	 */
	private Handler handler;
	
	/**
	 * Polling thread and its state flags
	 */
	Thread worker;
	/**
	 * Each of these is read and assigned only inside a synchronized block on the field's own
	 * value; they are shared between caller threads and the worker.
	 */
	private Boolean running = new Boolean(true);
	private Boolean paused = new Boolean(false);
	private Integer state = new Integer(0);
	/**
	 * Monitor for ready: connect sets ready to false, and a successful readConfig, writeConfig or
	 * readjust sets it to true.
	 */
	private final Boolean readyMonitor = true;
	private boolean ready;
	
	/**
	 * Shared by the worker's polls and every caller request; a request that cannot get it in time
	 * fails instead of blocking.
	 */
	Lock busLock;
	
	UsbDeviceController(Handler uiHandler){
		handler = uiHandler;
		statusByte1 = 0;
		statusByte2 = 0;
		statusByte3 = 0;
		statusByte4 = 0;
		statusByte5 = 0;
		statusByte6 = 0;
		statusByte7 = 0;
		statusByte8 = 0;
		serialHigh = 0;
		serialLow = 0;
		serial = "00000000000000";
		config = new AvantConfig(532601);
		connected = false;
		busLock = new ReentrantLock();
	}
	  
	private boolean isRunning(){
        synchronized(running){
            return running;
        }
    }
    private void setReadyRunning(){
        synchronized(running){
            running = true;
        }
    }
    private void clearRunning() {
        synchronized (running) {
            running = false;
        }
    }
    /**
     * Clearing running makes the loop exit at its next check, and the interrupt cuts short its 500
     * ms sleep. The join is skipped when called on the worker itself, because a thread cannot wait
     * for itself to end. An interrupt during the join is restored on the calling thread.
     */
    private void stopWorker() {
        clearRunning();
        Thread t = worker;
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }
	/**
	 * Returns 1 only when the register's high byte is 1, otherwise 0. The low byte is stored into
	 * config.extra. A null register raises DeviceException with the protocol status.
	 */
	public int lockUnit(String lockCode) throws DeviceException{
		/* Send the lock code to the device. */
		byte rv;
		try {
			if (busLock.tryLock(1, TimeUnit.SECONDS)){
				try {
					AvantUsbDevice.Register reg = protocol.readRegister(lockCode);
					
					if (reg != null){
						config.extra = reg.low;
						rv = reg.high;
					}else throw new DeviceException("[Lock] Error al bloquear la unidad. Error:"+(int) protocol.getStatus());
				}
				finally{
					busLock.unlock();
				}
				
			}else throw new DeviceException("[Lock] Timeout !");
			// rv is assigned only on the success path; every other path has already thrown.
			if (rv==1) {
				return 1;
			}else return 0;
		} catch (InterruptedException e) {
			throw new DeviceException("[Lock] Interrupted !");
		}

		
	}
	public void readConfig() throws DeviceException {
		/* Get configuration settings from the server. */
		try {
			if (busLock.tryLock(1, TimeUnit.SECONDS)){
				try {
					// readBlock fills config; any nonzero result counts as failure and leaves
					// ready unchanged.
					if (protocol.readBlock(config) != 0)
						throw new DeviceException("[ReadConfig] Error al leer la configuración. Error:"+(int) protocol.getStatus());
					else 
						setReady(true);
				} finally {
					busLock.unlock();
				}
			}
			else throw new DeviceException("[ReadConfig] Timeout !");
		} catch (InterruptedException e) {
			throw new DeviceException("[ReadConfig] Interrupted !");
		}
	}
	
	public void writeConfig(AvantConfig config) throws DeviceException {
		/* Set configuration settings to the server. */
		try {
			if (busLock.tryLock(1, TimeUnit.SECONDS)){
				try {
					if (protocol.writeBlock(config) != 0)
						throw new DeviceException("[WriteConfig] Error al escribir la configuración. Error:"+(int) protocol.getStatus());
					else 
						setReady(true);
				} finally {
					busLock.unlock();
				}
			}
			else throw new DeviceException("[WriteConfig] Timeout !");
		} catch (InterruptedException e) {
			throw new DeviceException("[WriteConfig] Interrupted !");
		}
	}
								
	public void adjust() throws DeviceException {
		/* Start adjustment. */
		try {
			if (busLock.tryLock(1, TimeUnit.SECONDS)){
				try {
					/* Set Adjust State Loop */
					setState(1);
					if (protocol.readFlag() != 0)
						throw new DeviceException("[Ajusta] Error al ajustar la unidad. Error:"+(int) protocol.getStatus());
					
				} finally {
					busLock.unlock();
				}
			}else throw new DeviceException("[Ajusta] Timeout !");
		} catch (InterruptedException e) {
			throw new DeviceException("[Ajusta] Interrupted !");
		}
	}
	
	public void reset(byte mode) throws DeviceException {
		/* Reset. */
		try {
			if (busLock.tryLock(1, TimeUnit.SECONDS)){
				try {
					if (protocol.writeMode(mode) != 0)
						throw new DeviceException("[Reset] Error al ejecutar Reset en la unidad. Error:"+(int) protocol.getStatus());
				} finally {
					busLock.unlock();
				}
			}else throw new DeviceException("[Reset] Timeout !");
		} catch (InterruptedException e) {
			throw new DeviceException("[Reset] Interrupted !");
		}
	}
	
	public void readjust(byte flag0, byte flag1) throws DeviceException {
		/* Readjust the unit. */
		try {
			if (busLock.tryLock(1, TimeUnit.SECONDS)){
				try {
					// Only a negative result counts as failure here, unlike the nonzero checks in
					// the other writes.
					if (protocol.writeWord(flag0, flag1) < 0)
						throw new DeviceException("[Reajusta] Error al reajustar la unidad. Error:"+(int) protocol.getStatus());
					else 
						setReady(true);
				} finally {
					busLock.unlock();
				}
			}else throw new DeviceException("[Reajusta] Timeout !");
		} catch (InterruptedException e) {
			throw new DeviceException("[Reajusta] Interrupted !");
		}
	}

	/**
	 * Polls the device every 500 ms while running and not paused,
	 * and notifies the handler of the result.
	 */	
    
	@Override
	public void run(){
		// With state 1, pollAdjustment refreshes extra: extra 0x0C gives 0x0C & 0x08 = 8, so
		// message 3 is sent and state stays 1. Extra 0x04 gives 0, so state returns to 0, message
		// 0 is sent, and the next cycle uses pollStatusPeriodic. With state 0, message 1 or 0
		// follows the same bit.
		while(isRunning()){
			// The interrupt is swallowed; the loop condition is what ends the thread after
			// stopWorker.
			try {Thread.sleep(500);} catch (InterruptedException e) {}
			if (!isPaused()){
					int currentState = getState();
					try {
					if (currentState == 1){
							pollAdjustment((byte) 0);
							if ((config.extra & 0x08) != 0){
									handler.obtainMessage(3).sendToTarget();
							}else {
									setState(0);
									handler.obtainMessage(0).sendToTarget();
							}
					
					}else { 
						pollStatusPeriodic();                                     
						if ((config.extra & 0x08) != 0){
								handler.obtainMessage(1).sendToTarget();
						}else
								handler.obtainMessage(0).sendToTarget();
	
					}
					}catch (DeviceException e) {
						/* Realizar algún callback para indicar el error en caso que fuera necesario. */
					}
					
			}
		}
	}
	public boolean isPaused() {
		synchronized(paused){
			return paused;
		}
	}
	public void setPaused(boolean b) {
		synchronized (paused){
			paused = b;
		}
	}
	
	/**
	 * These reflect whichever poll or lock call last wrote config.extra.
	 */
	public boolean isStatusFlag8(){
		return (config.extra&0x08) != 0;
	}
	public boolean isStatusFlag16(){
		return (config.extra&0x10) != 0;
	}
	public boolean isStatusFlag4(){
		return (config.extra&0x04) != 0;
	}
	public boolean isStatusFlag2(){
		return (config.extra&0x02) != 0;
	}
	/**
	 * Becomes true only at the end of connect, after the worker has started.
	 */
	public boolean isConnected() {
		return connected;
	}
	public boolean isReady(){
		synchronized (readyMonitor){
			return ready;
		}
	}
	public void setReady(boolean value){
		synchronized (readyMonitor){
			ready = value;
		}
	}
	/**
	 * Get state, used to read internal status.
	 */
	public int getState(){
		synchronized(state){
			return state;
		}
	}
	/**
	 * Set state.
	 */
	public void setState(int i){
		synchronized(state){
			state = i;
		}
	}
	
	public void disconnect(){
		if (isConnected()){
			// One last status read runs only while connected; its failure is printed and does not
			// stop the teardown. From connect's failure path connected is still false, so this
			// read is skipped.
			try{pollStatus();}catch(DeviceException e){e.printStackTrace();}
		}
		// This ends the polling loop and waits for the thread to finish.
		stopWorker();
		
		connected = false;
		if (connection != null){
			connection.releaseInterface(usbInterface); /* Release Interface */
			connection.close(); /* Connection close */
		}
		usbDevice = null;
		usbManager = null;
		connection = null;
		usbInterface = null;
		statusByte1 = 0;
		statusByte2 = 0;
	}
	
	/**
	 * Same teardown as disconnect, without the final status poll and with protocol.stop called
	 * after the worker ends.
	 */
	public void release(){
		stopWorker();

		if (protocol != null){
			protocol.stop();
		}
		
		connected = false;
		if (connection != null){
			connection.releaseInterface(usbInterface); /* Release Interface */
			connection.close(); /* Connection close */
		}
		usbDevice = null;
		usbManager = null;
		connection = null;
		usbInterface = null;
		statusByte1 = 0;
		statusByte2 = 0;
		
	}
	
	/**
	 * Connects to the given USB device.
	 */
	public void connect(Context cntxt, UsbDevice device) throws DeviceException, InvalidReferenceException {
		usbDevice = device;
		context = cntxt;
		usbManager = ((UsbManager)context.getSystemService(Context.USB_SERVICE));
		usbInterface = usbDevice.getInterface(0);
		connection = usbManager.openDevice(device);
		// ready stays false until a later configuration read or write succeeds.
		setReady(false);
		if (connection != null){
			if (connection.claimInterface(usbInterface, true)){
				/* Device connected */
				setReadyRunning();
				setState(0);
				protocol = new AvantUsbDevice(connection, usbInterface);
				try {
				this.pollStatus();
				this.readSerialNumber();
				// reference comes from pollStatus as errorCode * 100 + extLength; errorCode 5 with
				// extLength 12 gives 512.
				if (!ModelConfig.isSupportedVariant(this.reference)){
					this.disconnect();
					throw new InvalidReferenceException("Invalid reference: "+this.reference);
				}else
					config.reset(this.reference);
				// The configuration is read only when bits 0x08 and 0x10 of extra are both clear.
				if (!this.isStatusFlag8() && !this.isStatusFlag16())
					this.readConfig(); /* Read current configuration */
				} catch (DeviceException e) {
					// Any failed step tears down the connection, then rethrows the same exception
					// to the caller.
					this.disconnect();
					throw e;
				}
				/* Start periodic data thread */
				worker = new Thread(this);
				worker.start();
				connected= true;
				return;
			}
			// A failed claim closes the opened connection; a null connection is reported without
			// further cleanup.
			connection.close(); /* Connection close */
			throw new DeviceException("[SetUsbDevice] UsbDeviceConnection.claimInterface is false");
		}
		
		throw new DeviceException("[SetUsbDevice] UsbDeviceConnection is null");
	}

	/**
	 * Reads the identity and serial number from the device.
	 * Does nothing if the bus is busy.
	 **/
	
	public void readSerialNumber(){
		try {
			// If the bus stays busy for 500 ms or the wait is interrupted, it returns quietly and
			// leaves serialHigh, serialLow and serial unchanged.
			if (busLock.tryLock(500, TimeUnit.MILLISECONDS)){
				try {
					AvantUsbDevice.Identity ident = protocol.readIdentity();
					if (ident != null){
						serialHigh= ident.code;
						serialLow= ident.revision;
						boolean isNumeric = true;
						// The payload counts as numeric only when every byte lies between '0' and
						// '9'.
						for (byte b : ident.payload) {
						      if ('0' > b || b > '9') {
						    	  isNumeric = false;
						      }
						}
						if (!isNumeric)
							serial = "00000000000000";
						else
							serial = new StringBuilder(new String(ident.payload)).reverse().toString().trim();
					} else
						serial = "00000000000000";
				} finally {
					busLock.unlock();
				}
				
			}
		} catch (InterruptedException e) {}
	}
	
	public void pollStatus() throws DeviceException{
		try {
			if (busLock.tryLock(500, TimeUnit.MILLISECONDS)){
				try {
					AvantUsbDevice.DeviceInfo info = protocol.readInfo();
					if (info != null){
						// Built from two protocol values after the read, as errorCode * 100 +
						// extLength.
						this.reference = (protocol.getErrorCode()*100)+protocol.getExtLength();
						config.extra = info.deviceType;
						this.statusByte1 = info.firmwareRevision;
						this.statusByte2 = info.subVersion;
						this.statusByte3 = info.hardwareVersion;
						this.statusByte4 = info.calibrationC;
						this.statusByte5 = info.calibrationB;
						this.statusByte6 = info.calibrationA;
						this.statusByte7 = info.sensorMask;
						this.statusByte8 = info.ioConfig;
					}else throw new DeviceException("[Sondeo] Error al sondear. Error:"+(int) protocol.getStatus());
				} finally {
					busLock.unlock();
				}
			}else throw new DeviceException("[sondeo_long_time] Timeout !");
		} catch (InterruptedException e) {
			throw new DeviceException("[sondeo_long_time] Interrupted !");
		}
	}
	public void pollAdjustment(byte ajuste) throws DeviceException{
		try {
			if (busLock.tryLock(1, TimeUnit.SECONDS)){
				try {
					// The first byte replaces config.extra, which the run loop tests for bit 0x08
					// to decide whether adjustment continues.
					AvantUsbDevice.Reading value = protocol.readMeasurement(ajuste);
					if (value != null){
						config.extra = value.first;
						this.adjustSetting1 = value.second;
						this.adjustSetting2 = value.third;
						this.adjustSetting3 = value.fourth;
					}else throw new DeviceException("[Sondea_ajuste] Error al sondear el ajuste. Error:"+(int) protocol.getStatus());
				}finally{
					busLock.unlock();
				}
			}else throw new DeviceException("[Sondea_ajuste] Timeout !");
		}catch (InterruptedException e) {
			throw new DeviceException("[Sondea_ajuste] Interrupted !");
		}
	}
	public void pollStatusPeriodic() throws DeviceException {
		try {
			if (busLock.tryLock(500, TimeUnit.MILLISECONDS)){
				try {
					// Same updates as pollStatus, but through readInfoLong; the worker uses this
					// in state 0.
					AvantUsbDevice.DeviceInfo info = protocol.readInfoLong();
					if (info != null){
						this.reference = (protocol.getErrorCode()*100)+protocol.getExtLength();
						config.extra = info.deviceType;
						this.statusByte1 = info.firmwareRevision;
						this.statusByte2 = info.subVersion;
						this.statusByte3 = info.hardwareVersion;
						this.statusByte4 = info.calibrationC;
						this.statusByte5 = info.calibrationB;
						this.statusByte6 = info.calibrationA;
						this.statusByte7 = info.sensorMask;
						this.statusByte8 = info.ioConfig;
					}else throw new DeviceException("[sondeo_long_time] Error al sondear. Error:"+(int) protocol.getStatus());
				} finally {
					busLock.unlock();
				}
			}else throw new DeviceException("[sondeo_long_time] Timeout !");
		} catch (InterruptedException e) {
			throw new DeviceException("[sondeo_long_time] Interrupted !");
		}
	}
	
}

/*
 * Drives one USB unit through an AvantxDevice protocol object: open claims interface 0, checks the
 * unit's reference against ProductCatalog, reads its configuration and starts a worker thread that
 * runs this object's run loop. Each command method takes commandLock with a 500 or 1000 ms
 * timeout, so the worker's polls and calls from other threads never talk to the unit at the same
 * time. All of them except readSettings and readSerial turn a timeout, an interruption or a failed
 * protocol call into a CommandException. Polls copy reply bytes into fields and into
 * statusRegister.statusFlags, whose bits drive the is* tests and the mode changes the worker
 * reports to the Handler. disconnect or release stops the loop and frees the connection.
 */
package com.elralor.asuite.avantx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import app.config.CommandException;
import widget.InvalidReferenceException;
import app.config.ProductCatalog;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements Runnable so open can start it on its own worker thread; the fields below hold the
 * last values read from the unit and are overwritten by each successful poll.
 */
public class UsbDeviceController implements Runnable{
	
	private UsbDevice device = null;
	private UsbManager usbManager = null;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	/**
	 * Set true only at the end of open, after the worker has started, and set false by disconnect
	 * and release.
	 */
	private boolean connected = false;
	/**
	 * running, paused and mode are read and written inside synchronized blocks because the worker
	 * thread and caller threads both use them.
	 */
	private Boolean running = new Boolean(true);
	private Boolean paused = new Boolean(false);
	/**
	 * 0 selects plain long-status polling in run, 1 is set by adjustUnit, and 2 is entered while
	 * the autosearch bit is being followed.
	 */
	private Integer mode = new Integer(0);
	/**
	 * Computed by the status polls as dataLength*100 + extCode; for example 12 and 3 give 1203,
	 * which open then checks against ProductCatalog.
	 */
	int deviceReference;
    byte statusFlags;
    byte statusMode;
    byte statusLevel;
    byte statusGain;
    byte statusOffset;
    byte statusCount;
    byte statusChannel;
    byte statusLimit;
    /**
     * hw and fw receive the vendor and product ids reported by readSerial.
     */
    int hw;
    int fw;
    /**
     * Keeps the zero-filled default, restored by open, unless readSerial gets an all-digit reply.
     */
    String serialNumber;
    public byte adjustGain;
    public byte adjustOffset;
    public byte adjustStatus;
    public byte searchValue;
    public byte searchCount;
    public byte searchStatus;
    private Context context;
    public byte autosearchMode;
    public short autosearchTimeout;
    public byte autosearchFlags;

	    
    /**
     * Final, so every caller synchronizes on the same object when touching resetRequested.
     */
    final private Boolean resetLock = Boolean.TRUE;
    /**
     * Set true by writeConfig, readConfig, readjustUnit and by readSettings when a block comes
     * back; cleared by open.
     */
    private boolean resetRequested = false;
    /**
     * Follows the last successful monitor call: true for a non-zero channel, false for channel 0.
     */
    private boolean monitoring = false;
    
    private Handler handler;
	/**
	 * Its statusFlags byte is overwritten by every poll and by lockUnit; readConfig fills it from
	 * the unit and open resets it for the device reference.
	 */
	ConfigData statusRegister;
	 ArrayList messageQueue;
	 /**
	  * Serializes all traffic to the unit between the worker and callers.
	  */
	 Lock commandLock;

	 /**
	  * Block read by readSettings; cleared by open, and writeSettings sends nothing while it is
	  * null.
	  */
	 ExtraData settings;
     AvantxDevice protocol;
	 
	 Thread worker;
	 
	/**
	 * Constructor de UsbDeviceController
	 */
	UsbDeviceController(Handler h) {
		// Only stores the Handler and defaults; no USB work happens until open.
		this.handler = h;
		statusFlags = 0;
		statusMode =0;
		statusLevel =0;
		statusGain =0;
		statusOffset =0;
		statusCount =0;
		statusChannel=0;
		statusLimit=0;
		hw=0;
		fw=0;
		serialNumber="00000000000000";
		statusRegister = new ConfigData (532131);
		messageQueue = new ArrayList();
	    commandLock = new ReentrantLock();
	    settings = null;
	}
	
	private void setRunning() {
		synchronized(running){
			running = true;
		}
	}

	private void clearRunning() {
		synchronized(running){
			running = false;
		}
	}

	private boolean isRunning() {
		synchronized(running){
			return running;
		}
	}
	
	public void pollStatus() throws CommandException {
		try {
			// If another command holds the lock for more than 500 ms, a Timeout exception is
			// thrown without touching the unit.
			if (commandLock.tryLock((long)500, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				
				try {
					
					AvantxDevice.ConfigInfo ci = protocol.readDeviceInfo();
					
					// A null reply means the protocol call failed; getError supplies the reason
					// for the message.
					if (ci == null) {
						throw new CommandException("[Sondeo] Error al sondear. Error:"+protocol.getError());
					}
					deviceReference = (protocol.getDataLength() * 100) + protocol.getExtCode();
					// byte0 goes to the shared flag register and bytes 1 to 8 fill the status
					// fields in order.
					statusRegister.statusFlags = ci.byte0;
					statusFlags = ci.byte1;
					statusMode = ci.byte2;
					statusLevel = ci.byte3;
					statusGain = ci.byte4;
					statusOffset = ci.byte5;
					statusCount = ci.byte6;
					statusChannel = ci.byte7;
					statusLimit = ci.byte8;
				} finally {
					// Runs on both success and throw, so a failed poll never leaves the worker or
					// other callers locked out.
					commandLock.unlock();
				}
			} else {
				throw new CommandException("[sondeo_long_time] Timeout !");
			}
		} catch (InterruptedException e) {
			throw new CommandException("[sondeo_long_time] Interrupted !");
		}
	}

	/**
	 * Called by run with 0 while mode is 1; byte0 updates the flag register and bytes 1 to 3 go to
	 * the adjust fields.
	 */
	public void pollAdjust(byte modo) throws CommandException {
		try {
			if (commandLock.tryLock((long)1000, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				try {
					AvantxDevice.StatusInfo si = protocol.readStatus(modo);
					
					if (si == null) {
						throw new CommandException("[Sondea_ajuste] Error al sondear el ajuste. Error:"+protocol.getError());
					}
					statusRegister.statusFlags = si.byte0;
					adjustGain = si.byte1;
					adjustOffset = si.byte2;
					adjustStatus = si.byte3;
				} finally {
					commandLock.unlock();
				}
			} else {
				throw new CommandException("[Sondea_ajuste] Timeout !");
			}
		} catch (InterruptedException e) {
			throw new CommandException("[Sondea_ajuste] Interrupted !");
		}
	}

	/**
	 * Used by run while mode is 2; byte0 updates the flag register and bytes 1 to 3 go to the
	 * search fields.
	 */
	public void pollSearch() throws CommandException  {
		try {
			if (commandLock.tryLock((long)1000, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				try {
					AvantxDevice.VersionInfo vi = protocol.readVersion();
					
					if (vi == null) {
						throw new CommandException("[Sondea_busqueda] Error al sondear la busqueda. Error:"+protocol.getError());
					}
					statusRegister.statusFlags = vi.byte0;
					searchValue = vi.byte1;
					searchCount = vi.byte2;
					searchStatus = vi.byte3;
				} finally {
					commandLock.unlock();
				}
			} else {
				throw new CommandException("[Sondea_busqueda] Timeout !");
			}
		} catch (InterruptedException e) {
			throw new CommandException("[Sondea_busqueda] Interrupted !");
		}
	}
	
	/**
	 * Same field mapping as pollStatus but through readDeviceInfoLong; the worker uses it whenever
	 * mode is neither 1 nor 2.
	 */
	public void pollLongStatus() throws CommandException {
		try {
			if (commandLock.tryLock((long)500, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				
				try {
					
					AvantxDevice.ConfigInfo ci = protocol.readDeviceInfoLong();
					
					if (ci == null) {
						throw new CommandException("[sondeo_long_time] Error al sondear. Error:"+protocol.getError());
					}
					deviceReference = (protocol.getDataLength() * 100) + protocol.getExtCode();
					statusRegister.statusFlags = ci.byte0;
					statusFlags = ci.byte1;
					statusMode = ci.byte2;
					statusLevel = ci.byte3;
					statusGain = ci.byte4;
					statusOffset = ci.byte5;
					statusCount = ci.byte6;
					statusChannel = ci.byte7;
					statusLimit = ci.byte8;
				} finally {
					commandLock.unlock();
				}
			} else {
				throw new CommandException("[sondeo_long_time] Timeout !");
			}
		} catch (InterruptedException e) {
			throw new CommandException("[sondeo_long_time] Interrupted !");
		}
	}
	
	/**
	 * Any non-zero result from writeControl is a failure; the local autosearch fields are not
	 * updated here, only readAutosearch refreshes them.
	 */
	public void writeAutosearch(byte modo, short timeout, byte act) throws CommandException {
		try {
			if (commandLock.tryLock((long)1000, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				try {
					if (protocol.writeControl(modo, timeout, act) != 0) {
						throw new CommandException("[WriteAutosearch]  Error al escribir AUTOSEARCH. Error:"+protocol.getError());
					}
				} finally {
					commandLock.unlock();
				}
			} else {
				throw new CommandException("[WriteAutosearch] Timeout !");
			}
		} catch (InterruptedException e) {
			throw new CommandException("[WriteAutosearch] Interrupted !");
		}		
	}
	
	/**
	 * A successful write raises resetRequested.
	 */
	public void writeConfig(ConfigData cData) throws CommandException {
		try {
			if (commandLock.tryLock((long)1000, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				try {
					if (protocol.sendRequest(cData) != 0) {
						throw new CommandException("[WriteConfig] Error al escribir la configuración. Error:"+protocol.getError());
					}
					setResetRequested(true);						
				} finally {
					commandLock.unlock();
				}
			} else {
				throw new CommandException("[WriteConfig] Timeout !");
			}
		} catch (InterruptedException e) {
			throw new CommandException("[WriteConfig] Interrupted !");
		}		
	}
	
	/**
	 * Mode becomes 1 before checkReady runs, so it stays 1 even when checkReady fails and the
	 * worker keeps polling with pollAdjust.
	 */
	public void adjustUnit() throws CommandException {
		try {
			if (commandLock.tryLock((long)1000, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				try {
					setMode(1);
					if (protocol.checkReady() != 0) {
						throw new CommandException("[Ajusta] Error al ajustar la unidad. Error:"+protocol.getError());
					}
				} finally {
					commandLock.unlock();
				}
			} else {
				throw new CommandException("[Ajusta] Timeout !");
			}
		} catch (InterruptedException e) {
			throw new CommandException("[Ajusta] Interrupted !");
		}		
	}
	
	/**
	 * The final poll and unlock step run only while connected; their failures are printed and
	 * ignored so teardown still completes.
	 */
	public void disconnect () {
		if (connected) {
			try {
				pollStatus();
				// When the lock bit is set, monitor(0) is sent, which also clears monitoring.
				if (isLocked()) {
					monitor (0);
				}
			} catch (CommandException e) {
				e.printStackTrace();
			}
		}
		// The worker leaves its loop after its current pass; the thread is not joined here.
		clearRunning();
		connected = false;
		// connection is null when openDevice failed or after an earlier disconnect or release.
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
		}
		device = null;
		usbManager = null;
		connection = null;
		usbInterface = null;
		// Only statusFlags and statusMode are zeroed; the other status fields keep their last
		// values.
		statusFlags = 0;
		statusMode =0;
	}
	
	/**
	 * Like disconnect but skips the final poll and disables the protocol object instead; protocol
	 * is null until the first successful claim in open.
	 */
	public void release(){
		clearRunning();
        if (protocol != null) {
            protocol.disable();
        }
		connected = false;
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
		}
		device = null;
		usbManager = null;
		connection = null;
		usbInterface = null;
		statusFlags = 0;
		statusMode =0;
	}
	
	public int getMode() {
		synchronized(mode){
			return mode;
		}
	}
	
	/**
	 * Each is* flag test reads statusRegister.statusFlags as last written by whichever poll or
	 * lockUnit ran most recently.
	 */
	public boolean isBusy() {
		// Bit 0x02; the other is* tests use 0x04, 0x08, 0x10 and 0x20.
		return (statusRegister.statusFlags & 0x02) != 0;
	}
	
	public boolean isSearchActive () {
		return (statusRegister.statusFlags & 0x08) != 0;
	}

	public boolean isAutosearchActive () {
		return (statusRegister.statusFlags & 0x10) != 0;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isResetRequested() {
		synchronized(resetLock) {
			return resetRequested;
		}
	}
	
	public boolean isAdjusting() {
		return((statusRegister.statusFlags & 0x04)!=0);
	}
	
	public boolean isLocked() {
		// disconnect relies on this bit to decide whether to send monitor(0).
		return((statusRegister.statusFlags & 0x20)!=0);
	}
	
	public boolean isPaused() {
		synchronized(paused) {
			return paused;
		}
	}
	
	/**
	 * avText goes to readParam; the reply's low byte replaces the flag register and the result is
	 * 1 only when the high byte equals 1, otherwise 0.
	 */
	public int lockUnit(String avText) throws CommandException {
		try {
			if (commandLock.tryLock((long)1000, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				try {
					AvantxDevice.ParamValue pv = protocol.readParam(avText);
					
					if (pv == null) {
						throw new CommandException("[Lock] Error al bloquear la unidad. Error:"+protocol.getError());
					}
					statusRegister.statusFlags = pv.low;
					if (pv.high == 1) {
						return 1;
					} else {
						return 0;
					}
				} finally {
					commandLock.unlock();
				}
			} else {
				throw new CommandException("[Lock] Timeout !");
			}
		} catch (InterruptedException e) {
			throw new CommandException("[Lock] Interrupted !");
		}		
	}
	
	/**
	 * monitoring changes only after a successful reply, so a failed call leaves it as it was.
	 */
	public ChannelReading monitor(int canal) throws CommandException {
		try {
			if (commandLock.tryLock((long)1000, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				try {
					ChannelReading cr;
					cr = protocol.readConfig(canal);
					
					if (cr == null) {
						throw new CommandException("[Monitoriza] Error al monitorizar. Error:"+protocol.getError());
					}
					monitoring = (canal != 0);
					return cr;
				} finally {
					commandLock.unlock();
				}
			} else {
				throw new CommandException("[Monitoriza] Timeout !");
			}
		} catch (InterruptedException e) {
			throw new CommandException("[Monitoriza] Interrupted !");
		}		
	}

	public void setPaused (boolean pausar) {
		synchronized(paused) {
			paused = pausar;
		}
	}
	
	/**
	 * The reply maps byte0 to mode, word1 to timeout and byte3 to flags.
	 */
	public void readAutosearch() throws CommandException {
		try {
			if (commandLock.tryLock((long)1000, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				try {
					AvantxDevice.MeasureInfo mi = protocol.readMeasure();
					
					if (mi == null) {
						throw new CommandException("[ReadAutosearch] Error al leer AUTOSEARCH. Error:"+protocol.getError());
					}
					autosearchMode = mi.byte0;
					autosearchTimeout = mi.word1;
					autosearchFlags = mi.byte3;
				} finally {
					commandLock.unlock();
				}
			} else {
				throw new CommandException("[ReadAutosearch] Timeout !");
			}
		} catch (InterruptedException e) {
			throw new CommandException("[ReadAutosearch] Interrupted !");
		}		
	}
	
	/**
	 * The protocol fills statusRegister in place; any non-zero result is a failure.
	 */
	public void readConfig() throws CommandException{
		try {
			if (commandLock.tryLock((long)1000, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				try {
					if (protocol.readInto(statusRegister) != 0) {
						throw new CommandException ("[ReadConfig] Error al leer la configuración. Error:"+protocol.getError());
					} 
					setResetRequested(true); 
				} finally {
					commandLock.unlock();
				}
			} else {
				throw new CommandException ("[ReadConfig] Timeout !");
			}
		} catch (InterruptedException e) {
			throw new CommandException("[ReadConfig] Interrupted !");
		}
	}
	
	/**
	 * Every 500 ms, unless paused, polls according to mode and posts a message code to the
	 * Handler. Bit 0x08 is tested before 0x10 in each branch, so when both are set the 0x08 branch
	 * wins.
	 */
	@Override
	public void run() {
		 android.os.Message msg;
		 byte flags;
		 CommandException e;
		 
		while (isRunning()) {
			try {
				// An interrupted sleep is ignored; the loop ends only when running is cleared.
				Thread.sleep(500);
			} catch (InterruptedException ex) {
			}
			
			if(!isPaused()){
				// Sondeo
				if (getMode()==1) {
					try {
						// In mode 1, bit 0x08 posts 3 and stays in mode 1, 0x10 moves to mode 2
						// and posts 2, and neither returns to mode 0 and posts 0.
						pollAdjust((byte) 0);
						flags = statusRegister.statusFlags;
						if ((flags & 0x08) != 0) {
						    // Search in progress
							msg = handler.obtainMessage(3);
							msg.sendToTarget();
						} else if ((flags & 0x10) != 0) {
						    // Autosearch in progress
							setMode(2);
							msg = handler.obtainMessage(2);
							msg.sendToTarget();
						} else {
							// All done
						    setMode(0);
							msg = handler.obtainMessage(0);
							msg.sendToTarget();				    	
						}
					} catch (CommandException ex) {
						// A failed poll posts nothing for this pass; the loop retries after the
						// next sleep.
						e = ex;
					}
				}
				else {
					int m = getMode();
					try{
					if(m==2){
						// In mode 2, bit 0x08 returns to mode 0 with code 1, 0x10 keeps mode 2
						// with code 2, and neither returns to mode 0 with code 0.
						pollSearch();
						flags = statusRegister.statusFlags;
						if ((flags & 0x08) != 0) {
						    // Autosearch finishing
							setMode(0);
							msg = handler.obtainMessage(1);
							msg.sendToTarget();
						} else if ((flags & 0x10) != 0) {
							// Autosearch still in progress
							msg = handler.obtainMessage(2);
							msg.sendToTarget();
						} else {
							// All done
						    setMode(0);
							msg = handler.obtainMessage(0);
							msg.sendToTarget();
						}
					}
					else {
						// In mode 0, only bit 0x10 changes the mode, to 2 with code 2; 0x08 posts
						// 1 and otherwise 0 is posted.
						pollLongStatus();
						flags = statusRegister.statusFlags;
						if ((flags & 0x08) != 0) {
							// Busqueda en progreso
							msg = handler.obtainMessage(1);
							msg.sendToTarget();
						} else if ((flags & 0x10) != 0) {
						    // Autosearch in progress
							setMode(2);
							msg = handler.obtainMessage(2);
							msg.sendToTarget();
						} else {
							// All done
							msg = handler.obtainMessage(0);
							msg.sendToTarget();
						}
					}
				}catch(CommandException ex){
					e = ex;
				}
			}
		}
	}
	}

	/**
	 * A lock timeout or interruption returns silently; a null block replaces settings and leaves
	 * resetRequested unchanged.
	 */
	public void readSettings() { 
		try {
			if (commandLock.tryLock((long)500, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				try {
					settings = protocol.readBlock();
					if (settings != null) {
						setResetRequested(true); 
					}
				} finally {
					commandLock.unlock();
				}
			}
		} catch (InterruptedException e) {
		}
	}	

	/**
	 * Failures are silent and leave hw, fw and serialNumber as they were.
	 */
	public void readSerial() {
		AvantxDevice.SystemInfo si;
		String s;
		boolean isdigit;
		try {
			if (commandLock.tryLock((long)500, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				try {
					 if ((si = protocol.readSystemInfo()) != null) {
						 hw = si.vendorId;
						 fw = si.productId;

						 isdigit = true;
						 // Any non-digit byte leaves serialNumber unchanged; an empty array passes
						 // the check.
						 for (byte dato : si.data) {
						 	if (!(dato >= (byte) '0' && dato <= (byte) '9')) {
						 		isdigit = false;
						 		break;
							}
						}

						 if (isdigit) {
						 	// Digits are stored reversed, so data "4321" gives serial "1234".
						 	s = new StringBuilder(new String(si.data)).reverse().toString();
							serialNumber =s.trim();
						}
					 }
				} finally {
					commandLock.unlock();
				}
			}
		} catch (InterruptedException e) {
		}
	}	

	/**
	 * Sends back the input settings read by readSettings; nothing is sent when none were read.
	 */
	public void writeSettings() throws CommandException {
		if (settings == null) {
			return;
		}
		try {
			if (commandLock.tryLock((long)1000, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				try {
					if (protocol.sendExtra(settings.getInputData()) != 0) {
						throw new CommandException("[WriteSettings] Error al escribir los ajustes. Error:"+protocol.getError());
					}
				} finally {
					commandLock.unlock();
				}
			} else {
				throw new CommandException("[WriteSettings] Timeout !");
			}
		} catch (InterruptedException e) {
			throw new CommandException("[WriteSettings] Interrupted !");
		}
	}

	public boolean isMonitoring() {
		return monitoring;
	}

	/**
	 * Only a negative sendPair result counts as failure, unlike the other writes, which fail on
	 * any non-zero result.
	 */
	public void readjustUnit(byte dato0, byte dato1) throws CommandException {
		try {
			if (commandLock.tryLock((long)1000, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				try {
					if (protocol.sendPair(dato0,dato1) < 0) {
						throw new CommandException("[Reajusta] Error al reajustar la unidad. Error:"+ protocol.getError());
					}
					setResetRequested(true);	
				} finally {
					commandLock.unlock();
				}
			} else {
				throw new CommandException("[Reajusta] Timeout !");
			}
		} catch (InterruptedException e) {
			throw new CommandException("[Reajusta] Interrupted !");
		}		
	}
		
	/**
	 * Sends a single byte through sendByte; any non-zero result is a failure.
	 */
	public void resetUnit (byte gaoffset) throws CommandException {
		try {
			if (commandLock.tryLock((long)1000, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				try {
					if (protocol.sendByte(gaoffset) != 0) {
						throw new CommandException("[Reset] Error al ejecutar Reset en la unidad. Error:"+ protocol.getError());
					}
				} finally {
					commandLock.unlock();
				}
			} else {
				throw new CommandException("[Reset] Timeout !");
			}
		} catch (InterruptedException e) {
			throw new CommandException("[Reset] Interrupted !");
		}		
	}
	
	/**
	 * Starts the search through protocol.reset with a 500 ms lock wait.
	 */
	public void startSearch() throws CommandException {
		try {
			if (commandLock.tryLock((long)500, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				try {
					if (protocol.reset() != 0) {
						throw new CommandException("[Search] Error al lanzar la búsqueda. Error:"+ protocol.getError());	
					}
				} finally {
					commandLock.unlock();
				}
			} else {
				throw new CommandException("[Search] Timeout !");
			}
		} catch (InterruptedException e) {
			throw new CommandException("[Search] Interrupted !");
		}		
	}	
	
	public void setResetRequested (boolean value) {
		synchronized(resetLock) {
			resetRequested = value;
		}	
	}	
	
	public void setMode (int mode) {
		synchronized(this.mode) {
			// Replaces the boxed value with Integer.valueOf.
			this.mode = Integer.valueOf(mode);
		}
	}

	/**
	 * Order matters here. pollStatus must run before the catalog check and statusRegister.reset
	 * because it sets deviceReference, statusFlags, statusMode and statusLevel.
	 */
	public void open(Context context, UsbDevice device)
			throws CommandException, InvalidReferenceException {
		this.device = device;
		this.context = context;
	    usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		// Interface 0 is always the one claimed.
		usbInterface = device.getInterface(0);
		connection = usbManager.openDevice(device);
		// Per-device state is cleared so values from a previously opened unit do not carry over.
		serialNumber="00000000000000";
		settings = null;
		setResetRequested(false);
		messageQueue.clear();
		if (connection != null) {
			// force is true, so a kernel driver bound to the interface is detached if needed.
			if (connection.claimInterface(usbInterface, true)) {
				setRunning();
				setMode(0);
				protocol = new AvantxDevice(connection, usbInterface);
				try {
				pollStatus();
				readSerial();

				if (!ProductCatalog.isKnownProduct(deviceReference)) {
					// connected is still false here, so disconnect skips its final poll and only
					// frees the interface.
					disconnect();
					throw new InvalidReferenceException("Invalid reference: "+deviceReference);
				}

				statusRegister.reset(deviceReference);
				// The configuration reads are skipped when the unit reports a search or autosearch
				// in progress.
				if (!isSearchActive() && !isAutosearchActive()) {
					readConfig();

					if (ProductCatalog.isAdvancedVersionAtLeast(deviceReference, statusFlags, statusMode, statusLevel)) {
						readSettings();
					}

					if (ProductCatalog.isSatProVariant(deviceReference)) {
						readAutosearch();
					}
				}

				} catch (CommandException ex) {
					// A CommandException from any setup step releases the connection before being
					// rethrown.
					disconnect();
					throw ex;
				}

				// The worker starts only after setup succeeds, and connected becomes true only
				// after it has started.
				worker = new Thread(this);
				worker.start();
			} else {
				// When the claim fails, the connection is closed before throwing and no worker is
				// started.
				connection.close();
				throw new CommandException("[SetUsbDevice] UsbDeviceConnection.claimInterface is false");
			}
		} else {
			throw new CommandException("[SetUsbDevice] UsbDeviceConnection is null");
		}
		connected=true;
	}

}

/*
 * Opens a USB device, wraps the connection in a UsbDeviceController, and runs a background loop
 * that polls the device every 500 ms and reports each result to a Handler as message code 0 to 3.
 * connect claims interface 0, polls once to get a reference checked against ReferenceCatalog,
 * optionally reads the configuration, then starts the thread. The request methods lock protocol,
 * so commands from other threads and the poll loop never interleave, and each failure becomes a
 * DeviceException carrying the controller's last error. state selects which poll the loop issues,
 * and config.extraD holds the latest flag byte that the isBit*Set helpers test.
 */
package com.elralor.asuite.avant9;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import widget.DeviceException;
import widget.InvalidReferenceException;
import app.ui.ReferenceCatalog;

public class UsbDevicePoller implements Runnable{

	private UsbDevice usbDevice=null;
	private UsbManager usbManager=null;
	private UsbInterface usbInterface;
	private UsbDeviceConnection connection;
	private Context context;
	/**
	 * running ends the loop in run, busy makes the loop skip a cycle, and state chooses between
	 * the general, adjust and search polls.
	 */
	private volatile Boolean running=new Boolean(true);
	private volatile Boolean busy=new Boolean(false);
	private volatile Integer state=new Integer(0);
	UsbDeviceController protocol;
	Thread pollThread;

	/**
	 * Rebuilt by poll and pollLongTime as respValue1*100 + respExtra. For example, 12 and 34 give
	 * 1234.
	 */
	int reference;

	DeviceConfig config;

	/**
	 * Refreshed by poll and pollLongTime. disconnect and release reset probeZ and probeA to zero.
	 */
	byte probeZ;
	byte probeA;

	byte probeB;
	byte probeC;

	/**
	 * The adjust bytes are filled by pollSetting and pollSettingAlt, and the search bytes by
	 * pollSearch.
	 */
	public byte adjustD;
	public byte adjustE;
	public byte adjustF;

	public byte searchB;
	public byte searchC;
	public byte searchD;

	private Handler handler;

	private boolean connected=false;


	/**
	 * protocol is created only in connect, so every request method needs a prior connect. With
	 * protocol null, the synchronized statement throws NullPointerException.
	 */
	UsbDevicePoller(Handler handler){
		this.handler=handler;

		probeZ=0x00;
		probeA=0x00;

		config=new DeviceConfig();
	}

	private void stopRunning(){
		synchronized(running){
			running=false;
		}
	}
	private boolean isRunning(){
		synchronized(running){
			return running;
		}
	}
	private void startRunning(){
		synchronized(running){
			running=true;
		}
	}
	public void writeConfig(DeviceConfig config) throws DeviceException {
		synchronized(protocol){
			// A nonzero status from the controller is treated as failure.
			if (protocol.writeConfig(config)!=0) {
				throw new DeviceException(
						"[WriteConfig] Error al escribir la configuración. " +
						"Error:" + (int) protocol.getLastError());
			}
		}
	}

	public void adjust() throws DeviceException{
		synchronized(protocol) {
			// The state switches to 1 before the request, so the loop starts pollSetting. It stays
			// 1 even if readFlag fails.
			setState(1);
			if (protocol.readFlag() != 0)
				throw new DeviceException("[Ajusta] Error al "
						+ "ajustar la unidad. Error:" + (int) protocol.getLastError());

		}
	}

	public void disconnect() {

		// While connected, it polls to refresh the flags and sends monitor(0) if bit 0x20 is set.
		// A failure there is only printed, so teardown still runs.
		if (connected) {
			try {
				this.poll();
				if (this.isBit32Set()) {
					this.monitor(0x0000);
				}
			} catch (DeviceException e) {
				e.printStackTrace();
			}
			
		}

		stopRunning();
		// The interrupt wakes the loop from its sleep, and join waits for it to exit. A call made
		// on the poll thread itself skips the join, since a thread cannot wait for itself.
		if (pollThread != null && pollThread != Thread.currentThread()) {
			pollThread.interrupt();
			try {
				pollThread.join();
			} catch (InterruptedException e) {
				// The interrupt flag is restored for the caller.
				Thread.currentThread().interrupt();
			}
			pollThread = null;
		}
		connected = false;
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
		}

		usbDevice=null;
		usbManager=null;
		connection=null;
		usbInterface=null;
		probeZ = 0;
		probeA = 0;
	}

	/*
	 * Releases the device without checking whether it is connected.
	 */
	public void release() {
		// Unlike disconnect, it sends no final requests and does not wait for the thread. The loop
		// ends at its next isRunning check.
		stopRunning();
		if (protocol != null)
			protocol.cancel();
		connected = false;
		if (connection != null ) {
			connection.releaseInterface(usbInterface);
			connection.close();
		}
		usbDevice=null;
		usbManager=null;
		connection=null;
		usbInterface=null;
		probeZ = 0;
		probeA = 0;
	}

	public int getState(){
		synchronized(state){
			return state;
		}
	}

	public boolean isBit2Set() {
		// Each helper tests one mask of the last flag byte, named by the mask's decimal value.
		// extraD 0x18 makes isBit8Set and isBit16Set true.
		return (config.extraD & 0x02) != 0x00;
	}

	public boolean isBit8Set() {
		return (config.extraD & 0x08) != 0x00;
	}

	public boolean isBit16Set() {
		return (config.extraD & 0x10) != 0x00;
	}

	public boolean isConnected() {
		return (connected);
	}

	public boolean isBit4Set() {
		int ret=config.extraD & 0x04;
		return (ret!= 0x00);
	}
	
	public boolean isBit32Set() {
		return (config.extraD & 0x20) != 0x00;
	}

	public boolean isBusy(){
		synchronized(busy){
			return busy;
		}
	}

	/**
	 * Locks the device with the given password.
	 * 
	 * @param password
	 *            A String with the device password
	 * @return 1 if the device reports status 1, 0 otherwise.
	 */
	public int lock(String password) throws DeviceException {

		// readSetting sends the password. A null result throws, otherwise value1 replaces the flag
		// byte and value2 decides the return.
		synchronized(protocol) {

			UsbDeviceController.SettingValue r =
					protocol.readSetting(password);
			if (r==null) {
				throw new DeviceException("[Lock] Error al"
						+ " bloquear la unidad. Error:" +
						(int) protocol.getLastError());
			}

			config.extraD=r.value1;

			if (r.value2==1) {
				return 1;
			} else {
				return 0;
			}
		}
	}


	/*
	 * Monitors the given channel and returns the block read from the device.
	 */
	public FilterBlock monitor(int channelNumber) throws DeviceException {
		synchronized(protocol)
		{
			FilterBlock fb = protocol.readTag(channelNumber);
			// A null block is the failure signal and becomes an exception.
			if (fb == null)
				throw new DeviceException("[Monitoriza] Error" +
						" al monitorizar. Error:" + (int) protocol.getLastError());
			return fb;
		}
	}


	public void setBusy(boolean Busy){
		synchronized(busy){
			busy=Busy;
		}
	}


	/**
	 * Reads the device configuration into config
	 * 
	 */
	public void readConfig() throws DeviceException {
		synchronized(protocol)
		{
			// The controller fills config in place, and a nonzero status throws.
			if (protocol.readConfig(config)!=0) {
				throw new DeviceException(
						"[ReadConfig] Error al leer la configuración. "
						+ "Error:" + (int) protocol.getLastError());
			}
		}
	}


	/**
	 * Setup the device gain
	 * 
	 * @param gainUHF
	 *            The first gain value
	 * @param gainSAT
	 *            The second gain value
	 * @throws DeviceException
	 */
	public void readjust(byte gainUHF, byte gainSAT) throws DeviceException{
		synchronized(protocol)
		{
			// Both gains go in one request, and a nonzero status throws.
			if (protocol.setGain(gainUHF, gainSAT) != 0) {
				throw new DeviceException("[Reajusta] Error "
						+ "al reajustar la unidad. Error:" +
						(int) protocol.getLastError());
			}
		}
	}


	/**
	 * Reset the unit state
	 * 
	 * @param type
	 *            A byte with the reset type.
	 * @throws DeviceException
	 */
	public void reset(byte type) throws DeviceException{
		synchronized(protocol)
		{
			if (protocol.setPower(type)!=0) {
				throw new DeviceException("[Reset] Error al"
						+ " ejecutar Reset en la unidad. Error:" +
						(int) protocol.getLastError());
			}
		}
	}

	@Override
	public void run() {
		// Interruption of the sleep is swallowed, and the running check ends the loop after
		// disconnect.
		while(isRunning()){
			try {
				// poll every 500ms
				Thread.sleep(500);
			}catch(InterruptedException ie){}
			// While busy, no request is sent, and the cycle repeats after the next sleep.
			if (isBusy())
				continue;
			int state = getState();
			try {

				// In state 1, after pollSetting: flag 0x08 sends message 3 and stays in state 1,
				// flag 0x10 moves to state 2 with message 2, and anything else returns to state 0
				// with message 0.
				if (state == 1) // Ajusta
				{
					pollSetting((byte) 0x00);
					if((config.extraD&0x08)!=0){
						byte gainValue = adjustE;
						handler.obtainMessage(3).sendToTarget();
						continue;
					}
					else if((config.extraD&0x10)!=0) { 
						this.setState(2);
						handler.obtainMessage(2).sendToTarget();
						continue;
					} else
						this.setState(0);
					handler.obtainMessage(0).sendToTarget();

				} else if (getState() == 2) // Searching
				{
					// In state 2, after pollSearch: flag 0x08 returns to state 0 with message 1,
					// flag 0x10 stays searching with message 2, and anything else returns to state
					// 0 with message 0.
					pollSearch();
					if ((config.extraD & 0x08) != 0) {
						setState(0);
						handler.obtainMessage(1).sendToTarget();
						continue;
					} else if ((config.extraD & 0x10) != 0) {
						handler.obtainMessage(2).sendToTarget();
						continue;
					} else
						this.setState(0);
					handler.obtainMessage(0).sendToTarget();
				} else {
					// In any other state the long poll runs. Flag 0x08 sends message 1 without
					// changing state, flag 0x10 enters state 2 with message 2, and otherwise
					// message 0 is sent. 0x08 wins when both flags are set.
					pollLongTime();
					if ((config.extraD & 0x08) != 0)
						handler.obtainMessage(1).sendToTarget();
					else if ((config.extraD & 0x10) != 0) {
						this.setState(2);
						handler.obtainMessage(2).sendToTarget();
					} else
						handler.obtainMessage(0).sendToTarget();
				}

			} catch (DeviceException e) {
				// Polling errors are ignored; the loop polls again
			}
		}
	}

	public void setState(int state){
		synchronized(this.state){
			this.state=state;
		}
	}

	/**
	 * Opens the usb device, checks its reference and starts the polling thread
	 * 
	 * @param device the usb device to set
	 * @param ctx the application context
	 * @throws InvalidReferenceException 
	 */
	public void connect(Context ctx, UsbDevice device) throws DeviceException, InvalidReferenceException{
		usbDevice=device;
		this.context=ctx;
		usbManager=(UsbManager)context.getSystemService(Context.USB_SERVICE);
		usbInterface=device.getInterface(0);
		connection=usbManager.openDevice(usbDevice);
		if (connection==null) {
			throw new DeviceException(
					"[SetUsbDevice] UsbDeviceConnection is null");
		}
		// The true argument has Android force-claim the interface, detaching a kernel driver if
		// needed. On failure the opened connection is closed before throwing.
		if (!connection.claimInterface(usbInterface,true)) {
			connection.close();
			throw new DeviceException(
					"[SetUsbDevice] UsbDeviceConnection.claimInterface is false");
		}
		// running is set before the thread exists, and state starts at 0 so the loop begins with
		// the long poll.
		this.startRunning();
		this.setState(0);
		protocol=new UsbDeviceController(connection,usbInterface);
		/* Poll once to read the reference and the flags */
		this.poll();

		/* 
		 * Only proceed if the device reference is valid.
		 */
		if (ReferenceCatalog.isKnownReference(reference) == false) {
			// Here connected is false and pollThread is null, so disconnect only releases the
			// interface and closes the connection.
			disconnect();
			throw new InvalidReferenceException("Invalid reference: " + reference);
		}

		/* 
		 * Read the configuration only when bits 8 and 16 are both clear
		 */
		if (this.isBit8Set() == false && this.isBit16Set() == false) {
			this.readConfig();
		}

		// Setup the connection thread
		pollThread=new Thread(this);
		// connected turns true only after the thread starts, so an earlier exception leaves the
		// poller disconnected.
		pollThread.start();

		connected = true;
	}

	/**
	 * Polls the device and updates the reference, flags and probe values
	 */
	public void poll()
			throws DeviceException {
		synchronized(protocol)
		{
			UsbDeviceController.DeviceInfo r = protocol.readDeviceInfo();
			if (r == null)
				throw new DeviceException("[Sondeo] Error al"
						+ " sondear. Error:" + (int) protocol.getLastError());

			// The reference comes from the controller's response fields rather than from the
			// returned DeviceInfo.
			reference = protocol.getRespValue1() * 100
					+ protocol.getRespExtra();
			config.extraD=r.value1;
			probeZ = r.value2;
			probeA = r.value3;
			probeB = r.value4;
			probeC = r.value5;
		}
	}

	/**
	 * Polls the adjustment state of the device
	 * 
	 */
	public void pollSetting(byte nu) throws DeviceException {
		synchronized(protocol)
		{
			UsbDeviceController.ChannelInfo r = protocol.readChannelInfo(nu);
			if (r == null)
				throw new DeviceException("[Sondea_ajuste]"
						+ " Error al sondear el ajuste. Error:" +
						(int) protocol.getLastError());
			config.extraD=r.value1;
			adjustD = r.value2;
			adjustE = r.value3;
			adjustF = r.value4;
		}
	}

	/**
	 * Sends the same request and updates the same fields as pollSetting.
	 */
	public void pollSettingAlt(byte nu) throws DeviceException {
		synchronized(protocol)
		{
			UsbDeviceController.ChannelInfo r = protocol.readChannelInfo(nu);
			if (r == null)
				throw new DeviceException("[Sondea_ajuste]"
						+ " Error al sondear el ajuste. Error:" +
						(int) protocol.getLastError());
			config.extraD=r.value1;
			adjustD = r.value2;
			adjustE = r.value3;
			adjustF = r.value4;
		}
	}


	/**
	 * Polls the search state of the device
	 * 
	 */
	public void pollSearch() throws DeviceException{
		synchronized(protocol)
		{
			// A null status is the failure signal, and the search bytes are written only on
			// success.
			UsbDeviceController.StatusInfo r = protocol.readStatusInfo();
			if (r == null)
				throw new DeviceException("[Sondea_busqueda]"
						+ " Error al sondear la busqueda. Error:" +
						(int) protocol.getLastError());
			config.extraD=r.value1;
			searchB = r.value2;
			searchC = r.value3;
			searchD = r.value4;
		}
	}

	/**
	 * Polls the device with the long-time request and updates the reference,
	 * flags and probe values
	 * 
	 */
	public void pollLongTime() throws DeviceException {
		synchronized(protocol) {
			// Same updates as poll, but through the long-time request used by the loop in its
			// default state.
			UsbDeviceController.DeviceInfo r = protocol.readDeviceInfoLong();
			if (r == null)
				throw new DeviceException("[Sondeo_long_time]"
						+ " Error al sondear. Error:" +
						(int) protocol.getLastError());
			reference = protocol.getRespValue1() * 100
					+ protocol.getRespExtra();
			config.extraD = r.value1;
			probeZ = r.value2;
			probeA = r.value3;
			probeB = r.value4;
			probeC = r.value5;
		}
	}
}

/*
 * Runs a request/response protocol with a Smartkom device over a bound BleUartService. Each
 * request method takes the shared lock, builds a frame with FrameReceiver.buildFrame, writes it
 * with writeUart and records it with sendFrame, which arms a 4-second one-shot timer that resends
 * that frame once. Replies arrive as local broadcasts. gattReceiver passes ACTION_DATA_AVAILABLE
 * bytes to handleResponse, which parses a frame, stores the decoded fields and reports (type,
 * value, result) bytes to the caller's Handler. Some replies send the next request themselves: a
 * poll reply leads to a short poll or a factory-data read, command 2 leads to 8, and 8 can lead to
 * 9. uartService stays null until the asynchronous binding completes.
 */
package com.elralor.asuite.smartkom;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialogs.AppException;
import app.dialogs.ConfigReferences;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
------------------------------------------------------------------------
Clase para gestion de dispositivo Smartkom. 
Encapsula protocolo con el dispositivo a traves del servicio BLE UART.
------------------------------------------------------------------------
*/
public class SmartkomDevice 
{
	/**
	 * Receives every status Message built by sendStatus, from broadcast callbacks and from request
	 * chains.
	 */
	private Handler handler=null;
	/**
	 * Assigned in onServiceConnected and cleared on service disconnect and in close. Most request
	 * methods dereference it without a null check, so they need the binding to have completed.
	 */
	private BleUartService uartService=null;
	private BluetoothDevice remoteDevice=null;
	private BluetoothAdapter bluetoothAdapter=null;
	/**
	 * referenceHigh and referenceLow are 16-bit little-endian payload fields, combined as
	 * reference = high*100 + low.
	 */
	int referenceHigh;
	int referenceLow;
	int reference;
	/**
	 * Same scheme as reference, filled from the 7-byte poll reply (param 0).
	 */
	int valueHigh;
	int valueLow;
	int value;
	/**
	 * status1..status5 come from poll replies. status1..status3 feed
	 * ConfigReferences.isValidConfig when the command 8 reply arrives.
	 */
	byte status1;
	byte status2;
	byte status3;
	byte status4;
	byte status5;
	/**
	 * revision and code are filled only by the command 35 (factory data) reply.
	 */
	int revision;
	int code;
	byte extra1,extra2,extra3;
	private final byte successCode = 1;
	private final byte errorCode = 0;
	/**
	 * The frame resendFrame writes again when the timer fires. It is replaced by every sendFrame
	 * call.
	 */
	byte[] lastFrame;
	/**
	 * Becomes true only on ACTION_NOTIFICATION_ENABLED. It is cleared on GATT disconnect and by
	 * disconnectService, and it gates the signal-quality accessors and close.
	 */
	private boolean connected = false;
	/**
	 * Lets close unregister the receiver and unbind only while this flag is set, then clears it.
	 */
	private boolean serviceBound = false;
	/**
	 * Set by replies that carry configuration data and cleared when notifications are enabled.
	 * Callers can also set it through setDataReady.
	 */
	private boolean dataReady = false;
	/**
	 * A new Timer is created for each request, because a cancelled Timer cannot schedule again.
	 */
	private Timer timeoutTimer;
	private Context context;
	/**
	 * Fixed 14-character buffer that the command 35 reply copies into, matching the 14-iteration
	 * loop there.
	 */
	char deviceNameChars[];
	String deviceName;
	/**
	 * Holds decoded configuration, channels, flags and the status byte. The hasFlag methods and
	 * readjustChannel read from it.
	 */
	SmartkomConfig config;
	/**
	 * Serializes frame writes between caller threads, the broadcast thread (chained requests) and
	 * the timer thread (resends). Every acquisition waits at most 500 ms.
	 */
	Lock lock;
	/**
	 * Set by sendFrame and cleared by the first resendFrame, which limits each request to a single
	 * retry.
	 */
	boolean resendPending;
	/**
	 * Collects incoming bytes through feed. It is reset after every parse and also builds outgoing
	 * frames.
	 */
	FrameReceiver frameCodec;
	
	private ServiceConnection serviceConnection = new ServiceConnection() 
	{
		@Override public void onServiceConnected(ComponentName componentName, IBinder rawBinder) 
		{
			// The cast relies on the bound service returning its LocalBinder. initialize runs
			// before any connect call can use the service.
			uartService = ((BleUartService.LocalBinder) rawBinder).getService();
			uartService.initialize();
		}

		@Override public void onServiceDisconnected(ComponentName classname) 
		{
			uartService.disconnect();
			uartService = null;
		}
	};

	/**
	 * Each action is tested by its own if rather than else-if, so the order of the checks does not
	 * matter. Only one action can match per intent.
	 */
	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() 
	{
		@Override public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			action.equals("com.elralor.asuite.smartkom.ACTION_GATT_CONNECTED");

			if(action.equals("com.elralor.asuite.smartkom.ACTION_GATT_DISCONNECTED"))
			{
				// Closes the GATT client, then reports type 0 / result 0 (disconnected) to the
				// handler before clearing connected.
				uartService.closeGatt();    
				sendStatus((byte) 0,(byte) 0,(byte) 0);
				connected = false;
			}

			if(action.equals("com.elralor.asuite.smartkom.ACTION_GATT_SERVICES_DISCOVERED")) 
			{
				// First step of the connection sequence: services discovered, then characteristics
				// read, then DIS done or absent, then notifications enabled, and only then
				// connected.
				uartService.readAllCharacteristics();
			} 

			if(action.equals("com.elralor.asuite.smartkom.ACTION_DIS_NULL") || action.equals("com.elralor.asuite.smartkom.ACTION_DIS_DONE")) 
			{        	
				// Notifications are enabled whether or not the DIS service was found, because
				// ACTION_DIS_NULL and ACTION_DIS_DONE are handled alike.
				uartService.enableNotifications();
			}

			if(action.equals("com.elralor.asuite.smartkom.ACTION_NOTIFICATION_ENABLED"))
			{
				// Type 0 / result 1 tells the handler the link is usable. dataReady is cleared so
				// data from an earlier session is not taken as current.
				sendStatus((byte) 0,(byte) 0,(byte) 1);
				connected = true;
				dataReady = false;
			}
			
			if(action.equals("com.elralor.asuite.smartkom.ACTION_DATA_AVAILABLE"))
			{
				// DATOS - RX LLega informacion de smartkom
				byte[] smartKomData = intent.getByteArrayExtra("com.elralor.asuite.smartkom.EXTRA_DATA");
				// A notification may carry only part of a frame. handleResponse reports nothing
				// until the codec says a frame is complete.
				handleResponse(smartKomData);
			}
			
			if(action.equals("com.elralor.asuite.smartkom.DEVICE_DOES_NOT_SUPPORT_UART"))
			{ 
				uartService.disconnect();
			}
			
			if(action.equals("com.elralor.asuite.smartkom.ACTION_TIMEOUT_DONE")) 
			{  
				// no action
			}
		}
	};
	
			
	// ----------------------------------------------------------------------------
	// Envía tipo, valor y resultado al handler
	// ----------------------------------------------------------------------------
	private void sendStatus(byte command, byte p, byte result)
	{
		// Type bytes used in this file: 0 for link state, 1 for command replies, 2 for error codes
		// and for the -16 reply. Values and results are command-specific.
		Message msg = handler.obtainMessage();

		Bundle b = new Bundle();
		b.putByte("DEVICE_HANDLER_TYPE", command);	
		b.putByte("DEVICE_HANDLER_VALUE", p);	
		b.putByte("DEVICE_HANDLER_RESULT", result);	
		msg.setData(b);
		handler.sendMessage(msg);
	}		
			
	/**
	 * Config, lock and codec are created before bindAndRegister, which comes last. The receiver
	 * can only fire after registration, so handleResponse always finds these members initialized.
	 */
	SmartkomDevice(Handler hnd,Context cont)
	{
		super();
		
		// store parameters
		handler = hnd;
		context = cont;
		
		deviceNameChars = new char[14];
		
		// init members
		config = new SmartkomConfig(531910);

		// --------------------------------------------------------
		// LOCK tipo para operaciones
		// --------------------------------------------------------
		lock = new ReentrantLock();
		
		// creacion lector de frames
		frameCodec = new FrameReceiver();
		
		// Reseta valores
		resetState();
		
		// Vincula servicio BLE
		bindAndRegister();
	}	
	
	// ----------------------------------------------------------------------------
	// Almacena último frame enviado para reenvío
	// ----------------------------------------------------------------------------
	private void sendFrame(final byte[] frame)
	{
		// Called after writeUart, so the frame kept here is the one already sent. Callers that
		// ignore writeUart's result still arm the retry.
		resendPending = true;
		lastFrame = frame;
		
		// lanza timer para reenvío
		scheduleTimeout(4000);		
	}		
	
	// ----------------------------------------------------------------------------
	// Programa timer para reenvío si no llega respuesta
	// ----------------------------------------------------------------------------
	private void scheduleTimeout(int _timeout) 
	{
		// Cancelling first keeps at most one pending timeout. A new request replaces the retry of
		// the previous one.
		cancelTimeout();
		timeoutTimer = new Timer();

		timeoutTimer.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				// Runs on the Timer's own thread, not the main thread. It competes with request
				// methods for the lock.
				resendFrame();    					
			}
		}, _timeout);
	}
	
	// ----------------------------------------------------------------------------
	// Binding Bluetooth y registro
	// ----------------------------------------------------------------------------
	private void bindAndRegister()
	{
		// Conexion con el servicio bluetooth LE
		Intent bindIntent = new Intent(context, BleUartService.class);
		// BIND_AUTO_CREATE starts the service if needed. onServiceConnected arrives later and
		// asynchronously, so uartService is still null when the constructor returns.
		context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		// registra broadcastes para la conexión
		IntentFilter filter = new IntentFilter();
		// -----------------------------------
		// Gestion de mensajes de la conexion
		// -----------------------------------
		filter.addAction("com.elralor.asuite.smartkom.ACTION_GATT_CONNECTED");
		filter.addAction("com.elralor.asuite.smartkom.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.elralor.asuite.smartkom.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("com.elralor.asuite.smartkom.ACTION_DATA_AVAILABLE");
		filter.addAction("com.elralor.asuite.smartkom.ACTION_DIS_NULL");  // DIS error - no service available  	
		filter.addAction("com.elralor.asuite.smartkom.ACTION_DIS_DONE");  // Discovered DIS service      	
		filter.addAction("com.elralor.asuite.smartkom.ACTION_TIMEOUT_DONE");  // no response in time 
		filter.addAction("com.elralor.asuite.smartkom.ACTION_NOTIFICATION_ENABLED");  // notifications enabled   	 
		filter.addAction("com.elralor.asuite.smartkom.DEVICE_DOES_NOT_SUPPORT_UART"); // no se reconoce servicio UART

		// Broadcast manager con filtro de registro BLE
		LocalBroadcastManager.getInstance(context).registerReceiver(gattReceiver, filter);
		
		serviceBound = true;
	}		
	
	// ----------------------------------------------------------------------------
	// Cancelación de time out
	// ----------------------------------------------------------------------------
	private void cancelTimeout() 
	{
		// After cancel the Timer cannot be reused. purge drops cancelled tasks, and any exception
		// here is ignored.
		if (timeoutTimer!= null)
		{
			try
			{
				timeoutTimer.cancel();
				timeoutTimer.purge();
			}
			catch(Exception ex)
			{
				// se ignora
			}
		}
	}	
	
	// ----------------------------------------------------------------------------
	// Response desde Smartkom
	// ----------------------------------------------------------------------------
	private void handleResponse(byte[] smartkomData)
	{
		// Stays 0 when the -16 reply is too short, so that case then reports value 0.
		byte statusByte = 0;
		
		// Feed información al parser
		boolean valido = frameCodec.feed(smartkomData);
		if(valido)
		{
			FrameReceiver.Frame frame = frameCodec.parseFrame();
			// The codec is reset even when parseFrame returns null, so a bad frame does not
			// corrupt the next one.
			frameCodec.resetState();
			
			// Trama parseada sin problemas?
			if (frame != null)
			{
				// Error frames return before cancelTimeout. The pending retry stays armed and the
				// request is written once more after the timeout.
				if (frame.error!= 0)
				{
					// códito de error. 
					// Código de error se envía como statusByte
					sendStatus((byte)2,frame.error,frame.error);
					return;
				}
				
				// Every non-error frame cancels the retry, including unknown commands that fall to
				// default.
				cancelTimeout();
				
				switch (frame.command)
				{
					// Replies to writeConfig (3) and command 7 mark the data ready and acknowledge
					// with result 0.
					case 3:
					case 7:
					{
						dataReady = true;
						sendStatus((byte)1, frame.command, (byte)0);
					}
					break;
					
					// Plain acknowledgements: 4 for requestAdjust, 5 for adjust, and 16.
					case 4:
					case 5:
					case 16:
					{
						sendStatus((byte)1, frame.command, (byte)0);
					}
					break;
					
					case 0:
					{
						// With an empty payload, the reply reports the previously stored
						// config.status unchanged.
						if (frame.payload != null && frame.payload.length > 0)
						{
							config.status=frame.payload[0];         								
						}
						sendStatus((byte)1, frame.command, config.status);
					}
					break;
					
					case 17:
					{
						// Reply to writeLock. With fewer than 2 payload bytes nothing is reported,
						// although the timeout was already cancelled.
						if(frame.payload != null && frame.payload.length >= 2)
						{
							config.status=frame.payload[0];
							statusByte = frame.payload[1];  
							sendStatus((byte)1, frame.command, statusByte);
						}
					}
					break;
					
					// The command is compared as a signed byte, so -16 matches the byte 0xF0. This
					// is the only command reported with type 2 on success.
					case -16:
					{
						if(frame.payload != null && frame.payload.length >= 8)
						{
							// lee información
							statusByte = frame.payload[0];
							// For example, payload bytes 1..4 = C7 14 0A 00 give high 0x14C7 =
							// 5319 and low 10, so reference = 5319*100 + 10 = 531910.
							referenceHigh = (frame.payload[1] & 0xff) + ((frame.payload[2]&0xff) << 8);
							referenceLow = (frame.payload[3] & 0xff) + ((frame.payload[4]&0xff) << 8);
							reference = (referenceHigh*100) + referenceLow;
							status3 = frame.payload[5];
							status2 = frame.payload[6];
							status1 = frame.payload[7];                          
						}
						sendStatus((byte)2,statusByte,(byte)0);
					}
					break;
					
					case 1:
					{
						// respuesta a sondeo
						if (frame.param == 1 && frame.payload != null && frame.payload.length >= 10)
						{
							config.status = frame.payload[0];
							referenceHigh = (frame.payload[1] & 0xff) + ((frame.payload[2]&0xff) << 8);
							referenceLow = (frame.payload[3] & 0xff) + ((frame.payload[4]&0xff) << 8);
							reference = (referenceHigh*100) + referenceLow;
							status3 = frame.payload[5];
							status2 = frame.payload[6];
							status1 = frame.payload[7];
							status4 = frame.payload[8];
							status5 = frame.payload[9];
							
							// A known reference is followed by a short poll, 531920 by a
							// factory-data read, and anything else ends with result -1. An
							// AppException from the short poll sends an error status; one from
							// the factory-data read is swallowed.
							if (ConfigReferences.isKnownReference(reference))
							{
								try
								{
									Toast.makeText(context, ConfigReferences.getProductName(reference) + " - ref. " + reference, Toast.LENGTH_SHORT).show();
									// A successful short poll sends no status here. The user is
									// notified when the short poll reply arrives and its chained
									// factory-data read completes.
									pollShortTime();
								}
								catch (AppException e)
								{
									// Send Error to HMI
									sendStatus((byte)2,(byte)-1,(byte)-1);
								}
							}
							else if (reference == 531920)
							{
								Toast.makeText(context, ConfigReferences.getProductName(reference) + " - ref. " + reference, Toast.LENGTH_SHORT).show();
								// Success is reported before the factory-data read starts, so the
								// handler sees two type 1 messages for this path.
								sendStatus((byte)1, frame.command, (byte)0);
								try
								{
									readFactoryData();
								}
								catch (AppException e)
								{
									// se ignora
								}
							}
							else
							{
								Toast.makeText(context, "Smartkom UNKNOWN: " + reference, Toast.LENGTH_SHORT).show();
								sendStatus((byte)1, frame.command, (byte)-1);
							}
						}
						else if (frame.param == 0 && frame.payload != null && frame.payload.length >= 7)
						{
							valueHigh = (frame.payload[0] & 0xff) + ((frame.payload[1]&0xff) << 8);
							valueLow = (frame.payload[2] & 0xff) + ((frame.payload[3]&0xff) << 8);
							// Same combination as reference: bytes 00 01 05 00 give 256*100 + 5 =
							// 25605.
							value = (valueHigh*100) + valueLow;
							extra1 = frame.payload[4];
							extra2 = frame.payload[5];
							extra3 = frame.payload[6];
							sendStatus((byte)1, frame.command, (byte)0);
							try
							{
								// The chain ends at the command 35 reply, which sends the final
								// status for this poll sequence.
								readFactoryData();
							}
							catch (AppException e)
							{
								// se ignora
							}
						}
					}
					break;
					
					case 2:
					{
						// respuesta a lectura de configuración
						if (frame.payload != null)
						{
							// No status is sent on success here. readAdjust's command 8 reply and
							// possibly command 9 finish the read chain, and readAdjust runs even
							// when the payload is null.
							config.fromBytes(frame.payload);
							dataReady = true;
						}
						try
						{
							readAdjust();
						}catch (AppException e)
						{
							// Send Error to HMI
							sendStatus((byte)2,(byte)-1,(byte)-1);
						}
					}
					break;
					
					case 35:
					{
						// Only bytes 0..17 are read, but 31 bytes are required. A shorter reply
						// still sends result 0 with code, revision and name unchanged.
						if ((frame.param == 1) && (frame.payload != null) && (frame.payload.length >= 31))
						{
							// Codigo y revisión
							code = (frame.payload[0] & 0xff) + ((frame.payload[1] & 0xff) << 8);
							// Both fields are little-endian: bytes 2..3 = 05 01 give revision
							// 0x0105 = 261.
							revision = ((frame.payload[3] & 0xff) << 8) + (frame.payload[2] & 0xff);
							for(int i = 0; i < 14; i++) 
							{ 
								// Casting a byte to char sign-extends, so bytes above 0x7F become
								// chars in the 0xFF80 range instead of Latin-1 characters.
								deviceNameChars[i] = (char) frame.payload[i + 4]; 
							}
							// The device sends the name reversed. trim then strips leading and
							// trailing characters at or below a space, including NUL padding.
							deviceName = new StringBuilder(new String(deviceNameChars)).reverse().toString().trim();
						}
						sendStatus((byte)1, frame.command, (byte)0);
					}
					break;
					
					case 6:
					{
						// Only a payload of exactly 5 bytes is accepted. Any other length sends no
						// status after the timeout was cancelled.
						if (frame.payload!=null && frame.payload.length == 5)
						{
							config.setChannel(frame.payload);
							dataReady = true;
							
							// si respuesta del config tiene en la POSICION OTRO CANAL - resultado sale a -1
							if (frame.payload[4] == 0)
							{
								sendStatus((byte)1, frame.command, (byte)-1);
							}
							else
							{
								sendStatus((byte)1, frame.command, (byte)0);
							}
						}
					}
					break;
					
					case 8:
					{
						if (frame.payload!=null)
						{
							config.readFlags(frame.payload);
							dataReady = true;
						}                         
						// Uses reference and status1..status3 from the last poll reply. Without a
						// prior poll these are zeros from resetState or values from an earlier
						// device.
						if (ConfigReferences.isValidConfig(reference, status1, status2, status3))
						{
							try
							{
								// Chains to command 9 for supported configurations. Its reply
								// sends the final status.
								extraDataGet();
							}catch (AppException e)
							{
								// Send Error to HMI
								sendStatus((byte)2,(byte)-1,(byte)-1);
							}
						}
						else
						{
							// No soportado
							sendStatus((byte)1, frame.command, (byte) 0);
						}                          	
					}
					break;
					
					case 9:
					{
						if (frame.payload!=null)
						{
							config.readExtra(frame.payload);
							dataReady = true;
						}
						sendStatus((byte)1, frame.command, (byte)0);
					}
					break;
					
					default:
					break;
				}
			}
		}		
	}
	
	
	// ----------------------------------------------------------------------------
	// Solicita Leer la configuration
	// ----------------------------------------------------------------------------
	public void readConfig() throws AppException
	{
		try
		{
			// tryLock with a timeout can throw InterruptedException, which is turned into an
			// AppException for the caller.
			if (!lock.tryLock(500, TimeUnit.MILLISECONDS))
			{
				throw new AppException("[ReadConfig] Timeout !");
			}
			
			try
			{
				final byte[] ticoFrame = frameCodec.buildFrame(1, 2,(byte[]) null,0);
				uartService.writeUart(ticoFrame);
				sendFrame(ticoFrame);
			}
			finally
			{
				lock.unlock();
			}
		}
		catch(InterruptedException ie)
		{
			throw new AppException("[ReadConfig] Interrupted !");
		}
	}	
	
	// ----------------------------------------------------------------------------
	// Solicita Leer datos extra
	// ----------------------------------------------------------------------------
	public void extraDataGet() throws AppException
	{
		try
		{
			if (!lock.tryLock(500, TimeUnit.MILLISECONDS))
			{
				throw new AppException("[extraDataGet] Timeout !");
			}
			
			try
			{
				final byte[] ticoFrame = frameCodec.buildFrame(1, 9,(byte[]) null,0);
			
				// A failed write throws before sendFrame, so no retry is armed for a frame that
				// was never sent. finally still releases the lock.
				if (uartService.writeUart(ticoFrame)==false)
				{
					throw new AppException("[extraDataGet] Error escribiendo trama en BLE !");
				}
				else
				{
					sendFrame(ticoFrame);					
				}
			}
			finally
			{
				lock.unlock();
			}
		}
		catch(InterruptedException ie)
		{
			throw new AppException("[extraDataGet] Interrupted !");
		}
	}	
	
	// ----------------------------------------------------------------------------
	// Reenviar último comando por timeout
	// ----------------------------------------------------------------------------
	public boolean resendFrame()
	{
		if (resendPending)
		{
			// Cleared before taking the lock, so a busy lock still consumes the single retry.
			resendPending = false;			
			try
			{
				if (lock.tryLock(500, TimeUnit.MILLISECONDS))
				{
					try
					{
						// No new timer is scheduled, so if this second write goes unanswered the
						// request is not tried again.
						uartService.writeUart(lastFrame);
					}
					catch(Exception ex)
					{
						// se ignora
					}
					finally
					{
						lock.unlock();
					}
				}
			
				return true;
			}
			catch(InterruptedException ie)
			{
				return false;
			}			
		}
		else
		{
			return false;			
		}
	}
		
	// ----------------------------------------------------------------------------
	// Solicita Ajuste al ETC
	// ----------------------------------------------------------------------------
	public void adjust() throws AppException
	{
		try
		{
			if (!lock.tryLock(500, TimeUnit.MILLISECONDS))
			{
				throw new AppException("[Ajusta] Timeout !");
			}
			
			try
			{
				final byte[] ticoFrame = frameCodec.buildFrame(1, 5,(byte[]) null,0);
				uartService.writeUart(ticoFrame);
				sendFrame(ticoFrame);
			}
			finally
			{
				lock.unlock();
			}
		}
		catch(InterruptedException ie)
		{
			throw new AppException("[Ajusta] Interrupted !");
		}
	}		
	
	// ----------------------------------------------------------------------------
	// signal - quality signal detected live
	// ----------------------------------------------------------------------------
	public void setSignal(int s)
	{
		if (connected && (uartService != null))
		{
			// Stored in the service only while connected. getSignalQuality reads the same field
			// back.
			uartService.auxValue = s;
		}
	}
	
	// ----------------------------------------------------------------------------
	// SetData Ready
	// ----------------------------------------------------------------------------
	public void setDataReady(boolean status)
	{
		dataReady = status;
	}
	
	// ----------------------------------------------------------------------------
	// Realiza sondeo largo
	// ----------------------------------------------------------------------------
	public void pollLongTime() throws AppException
	{
		try
		{
			if (!lock.tryLock(500, TimeUnit.MILLISECONDS))
			{
				throw new AppException("[sondeo_long_time] Timeout !");
			}
			try
			{
				final byte[] ticoFrame = frameCodec.buildFrame(1, 1,(byte[]) null,0);
			
				if (uartService.writeUart(ticoFrame)==false)
				{
					throw new AppException("[sondeo_long_time] Error escribiendo trama en BLE !");
				}
				else
				{
					sendFrame(ticoFrame);					
				}
				
			}
			finally
			{
				lock.unlock();
			}			
		}
		catch(InterruptedException ie)
		{
			throw new AppException("[sondeo_long_time] Interrupted !");
		}
	}		
	
	// ----------------------------------------------------------------------------
	// Realiza sondeo corto
	// ----------------------------------------------------------------------------
	public void pollShortTime() throws AppException
	{
		try
		{
			if (!lock.tryLock(500, TimeUnit.MILLISECONDS))
			{
				throw new AppException("[sondeo_long_time] Timeout !");
			}
			try
			{
				// Same command as pollLongTime but with first argument 0. The reply is case 1,
				// param 0, which decodes value and chains to a factory-data read.
				final byte[] ticoFrame = frameCodec.buildFrame(0, 1,(byte[]) null,0);
			
				if (uartService.writeUart(ticoFrame)==false)
				{
					throw new AppException("[sondeo_long_time] Error escribiendo trama en BLE !");
				}
				else
				{
					sendFrame(ticoFrame);					
				}
			}
			finally
			{
				lock.unlock();
			}			
		}
		catch(InterruptedException ie)
		{
			throw new AppException("[sondeo_long_time] Interrupted !");
		}
	}		
	
	// ----------------------------------------------------------------------------
	// Reseta estado smartkom
	// ----------------------------------------------------------------------------
	public void resetState()
	{
		// Runs from the constructor and from connect. reference, status4, status5, config and
		// dataReady are not touched here and keep their last values.
		status1 = 0;
		status2 = 0;
		status3 = 0;
		code = 0;
		revision = 0;
		// Fourteen zero characters, matching the length of the name buffer.
		deviceName = "00000000000000";
		valueHigh = 0;
		valueLow = 0;
		value = 0;
		extra3 = 0;
		extra2 = 0;
		extra1 = 0;
	}		
	
	// ----------------------------------------------------------------------------
	// Manda un short a smartkom
	// ----------------------------------------------------------------------------
	public boolean sendShort(int value)
	{
		// Writes through writeAux without framing, lock-protected but with no timeout retry. It
		// returns false on lock timeout or on any exception.
		try
		{
			byte[] TxByte = new byte[2];
			boolean result = false;
			if (lock.tryLock(500, TimeUnit.MILLISECONDS))
			{
				try
				{
					// Little-endian: value 0x1234 becomes bytes 34 12. Bits above 16 are dropped.
					TxByte[0] = (byte) (value & 0xFF);
					TxByte[1] = (byte) ((value >> 8) & 0xFF);
					result = uartService.writeAux(TxByte);
				}
				finally
				{
					lock.unlock();
				}
			}
			return result;
		}
		catch(Exception ex)
		{
			// se ignora
		}
		
		return false;
	}
	
	// ----------------------------------------------------------------------------
	// Cierra smartkom
	// ----------------------------------------------------------------------------
	public void close() 
	{		
		// Order matters: disconnect the link, unregister and unbind, then stop the service. A
		// thrown exception skips the remaining steps silently.
		try
		{
			if(connected)
			{
				disconnectService();
			}

			if(serviceBound)
			{
				// Unregister BroadcastReceiver
				LocalBroadcastManager.getInstance(context).unregisterReceiver(gattReceiver);
				// Unbind service
				context.unbindService(serviceConnection);
				serviceBound = false;
			}

			if(uartService != null)
			{
				// Stopping the service after unbinding lets it end even if it was also started,
				// and uartService is cleared so accessors fall back.
				uartService.stopSelf();
				uartService = null;
			}
			
		}catch(Exception ex)
		{
			// se ignora
		}
	}	
	
	// ----------------------------------------------------------------------------
	// Conecta con un smartkom
	// ----------------------------------------------------------------------------
	public void connect(String address) 
	{		
		// Reset valores
		resetState();

		// BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed
		// address, before uartService.connect is reached. remoteDevice is only stored.
		BluetoothAdapter uartAdapter = BluetoothAdapter.getDefaultAdapter();
		remoteDevice = uartAdapter.getRemoteDevice(address); 

		// Conecta
		uartService.connect(address);  
	}
	
	// ----------------------------------------------------------------------------
	// Desconecta servicio
	// ----------------------------------------------------------------------------
	public void disconnectService() 
	{
		if (uartService!=null)
		{
			uartService.disconnect();
		}
		// Cleared immediately rather than waiting for the GATT disconnected broadcast.
		connected = false;
	}	
	
	// ----------------------------------------------------------------------------
	// Solicita datos de fabrica
	// ----------------------------------------------------------------------------
	public void readFactoryData() throws AppException
	{
		try
		{
			if (!lock.tryLock(500, TimeUnit.MILLISECONDS))
			{
				throw new AppException("[factoryDataGet] Timeout !");
			}
			try
			{
				// Command 35. Its reply fills code, revision and deviceName.
				final byte[] ticoFrame = frameCodec.buildFrame(1, 35,(byte[]) null,0);
			
				if (uartService.writeUart(ticoFrame)==false)
				{
					throw new AppException("[factoryDataGet] Error escribiendo trama en BLE !");
				}
				else
				{
					sendFrame(ticoFrame);				
				}
			}
			finally
			{
				lock.unlock();
			}
		}
		catch(InterruptedException ie)
		{
			throw new AppException("[factoryDataGet] Interrupted !");
		}
	}
	
	// ----------------------------------------------------------------------------
	// getDeviceName
	// ----------------------------------------------------------------------------
	public String getDeviceName()
	{
		// Returns the service's deviceName, not the name decoded from the factory-data reply into
		// this class's field.
		return uartService.deviceName;
	}
	
	// ----------------------------------------------------------------------------
	// getSignalQuality
	// ----------------------------------------------------------------------------
	public int getSignalQuality()
	{
		// Returns -1 whenever there is no live link or no bound service.
		if (connected && uartService!=null)
		{
			// obtiene calidad desde servicio BLE
			return uartService.auxValue;
		}
		
		return -1;
	}
	
	// ----------------------------------------------------------------------------
	// hasFlagTwo
	// ----------------------------------------------------------------------------
	public boolean hasFlagTwo()
	{
		// The four hasFlag methods test bits of config.status. For example, status 0x0A sets flags
		// two and eight, while flags four and sixteen stay false.
		return ((config.status & 2) != 0);
	}
	
	// ----------------------------------------------------------------------------
	// hasFlagEight
	// ----------------------------------------------------------------------------
	public boolean hasFlagEight()
	{
		return ((config.status & 8) != 0);
	}
	
	// ----------------------------------------------------------------------------
	// hasFlagSixteen
	// ----------------------------------------------------------------------------
	public boolean hasFlagSixteen()
	{
		return ((config.status & 0x10) != 0);
	}
	
	// ----------------------------------------------------------------------------
	// isConnected
	// ----------------------------------------------------------------------------
	public boolean isConnected()
	{
		return connected;
	}
	
	// ----------------------------------------------------------------------------
	// isDataReady
	// ----------------------------------------------------------------------------
	public boolean isDataReady()
	{
		return dataReady;
	}
	
	// ----------------------------------------------------------------------------
	// hasFlagFour
	// ----------------------------------------------------------------------------
	public boolean hasFlagFour()
	{
		return ((config.status & 4) != 0);
	}
	
	// ----------------------------------------------------------------------------
	// Solicita escribir valor de bloqueo
	// ----------------------------------------------------------------------------
	public void writeLock(String percent) throws AppException
	{
		try
		{
			if (!lock.tryLock(500, TimeUnit.MILLISECONDS))
			{
				throw new AppException("[Lock] Timeout !");
			}
			
			try
			{
				// Non-numeric text throws NumberFormatException, which is unchecked rather than
				// AppException. finally still releases the lock.
				int percentInt = Integer.valueOf(percent);
				
				byte[] intArray = new byte[2];
				
				// Little-endian 16-bit value: "75" gives bytes 4B 00, and "300" gives 2C 01.
				intArray[0] = (byte) (percentInt & 0xFF);
				intArray[1] = (byte) ((percentInt >> 8) & 0xFF);
				
				final byte[] ticoFrame = frameCodec.buildFrame(1, 17,intArray,2);
				
				uartService.writeUart(ticoFrame);
				sendFrame(ticoFrame);
			}
			finally
			{
				lock.unlock();
			}
		}
		catch(InterruptedException ie)
		{
			throw new AppException("[Lock] Interrupted !");
		}
	}
	
	// ----------------------------------------------------------------------------
	// Solicita lectura de datos de ajuste
	// ----------------------------------------------------------------------------
	public void readAdjust() throws AppException
	{
		try
		{
			if (!lock.tryLock(500, TimeUnit.MILLISECONDS))
			{
				throw new AppException("[ReadAdjust] Timeout !");
			}
			
			try
			{
				final byte[] ticoFrame = frameCodec.buildFrame(1, 8			
															   ,(byte[]) null,0);
				uartService.writeUart(ticoFrame);
				sendFrame(ticoFrame);
			}
			finally
			{
				lock.unlock();
			}
		}
		catch(InterruptedException ie)
		{
			throw new AppException("[ReadAdjust] Interrupted !");
		}
	}	
	
	// ----------------------------------------------------------------------------
	// Solicita Ajuste de un canal
	// ----------------------------------------------------------------------------
	public void readjustChannel(byte channel,byte readjustValue)throws AppException
	{
		try
		{
			if (!lock.tryLock(500, TimeUnit.MILLISECONDS))
			{
				throw new AppException("[Reajusta] Timeout !");
			}
			
			try
			{
				byte[] intArray = new byte[4];				
				
				intArray[0] = (byte)channel;
				// The channel byte indexes config.channels directly, so it must be non-negative
				// and within that array's length.
				ChannelEntry canal = config.channels[channel];
				
				int numSubCodif;
				// Bits 0-1 hold mode, bits 2-3 group, bits 4-6 readjustValue. For example, mode 1,
				// group 2 and readjust 3 give 1 | 8 | 48 = 0x39. mode is not masked, so it must
				// fit in two bits.
				numSubCodif = canal.mode | ((canal.group & 0x03) << 2);
				byte numeroSubCodif = (byte) numSubCodif;
				intArray[1] = (byte) ((numeroSubCodif) |      	 
	        		     ((readjustValue & 0x07) << 4));      		
				intArray[2] = canal.channel;
				intArray[3] = canal.sortKey;
				
				final byte[] ticoFrame = frameCodec.buildFrame(1, 6,intArray,4);
				uartService.writeUart(ticoFrame);
				sendFrame(ticoFrame);
			}
			finally
			{
				lock.unlock();
			}
		}
		catch(InterruptedException ie)
		{
			throw new AppException("[Reajusta] Interrupted !");
		}
	}	
	
	// ----------------------------------------------------------------------------
	// Solicita escribir configuración
	// ----------------------------------------------------------------------------
	public void writeConfig(SmartkomConfig cfg) throws AppException
	{
		try
		{
			if (!lock.tryLock(500, TimeUnit.MILLISECONDS))
			{
				throw new AppException("[WriteConfig] Timeout !");
			}
			
			try
			{
				byte[] dataToWrite = cfg.toBytes();						
				// copyOf truncates or zero-pads to getCommandCode() bytes. A 40-byte toBytes
				// result with code 32 sends only the first 32 bytes.
				dataToWrite = Arrays.copyOf(dataToWrite, cfg.getCommandCode());
				
				// Command 3. Its reply sets dataReady and acknowledges with result 0.
				final byte[] ticoFrame = frameCodec.buildFrame(1, 3,dataToWrite,dataToWrite.length);
				uartService.writeUart(ticoFrame);
				sendFrame(ticoFrame);
			}
			finally
			{
				lock.unlock();
			}
		}
		catch(InterruptedException ie)
		{
			throw new AppException("[WriteConfig] Interrupted !");
		}
	}	
	
	// ----------------------------------------------------------------------------
	// Solicita Ajuste al ETC
	// ----------------------------------------------------------------------------
	public void requestAdjust() throws AppException
	{
		try
		{
			if (!lock.tryLock(500, TimeUnit.MILLISECONDS))
			{
				throw new AppException("[Ajusta] Timeout !");
			}
			
			try
			{
				// Command 4, while adjust sends 5. handleResponse acknowledges both the same way.
				final byte[] ticoFrame = frameCodec.buildFrame(1, 4,(byte[]) null,0);
				uartService.writeUart(ticoFrame);
				sendFrame(ticoFrame);
			}
			finally
			{
				lock.unlock();
			}
		}
		catch(InterruptedException ie)
		{
			throw new AppException("[Ajusta] Interrupted !");
		}
	}		
}

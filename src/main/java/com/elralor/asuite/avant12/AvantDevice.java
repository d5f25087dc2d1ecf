/*
 * Drives one BLE UART device from Android by binding a BleUartService and following its local
 * broadcasts from service discovery to enabled notifications. It sends command frames built by
 * FrameCodec and decodes the replies into its own fields and a DeviceConfig. Each outbound write
 * holds one ReentrantLock, taken with a 500 ms timeout, and most commands arm a 2 s Timer that
 * writes the same frame once more unless a zero-status reply cancels it. Results reach the caller
 * as Handler messages carrying three bytes: a type, a value and a result. Some replies send the
 * next request themselves: readConfig leads to readAdjust and, for config slot 5, to readSatDcss,
 * and a successful poll leads to readFactoryData.
 */
package com.elralor.asuite.avant12;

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

import app.dialog.AdjustUtils;
import widget.DeviceException;
import widget.ResponsePacket;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance owns the service binding and the broadcast receiver from construction until release
 * undoes both.
 */
public class AvantDevice
{
    private final byte protocolVersion = 1;
    /**
     * True from ACTION_NOTIFICATION_ENABLED until a GATT disconnect broadcast or disconnect();
     * isConnected reports it and release uses it to decide whether to disconnect first.
     */
    private boolean   notificationsEnabled = false;
    /**
     * Set once registerServices has bound the service and registered the receiver; release checks
     * it so that unregistering and unbinding happen at most once.
     */
    private boolean   receiverRegistered = false;
    /**
     * Raised by config, adjust, channel and write replies and lowered when notifications become
     * enabled; callers read and clear it through isResponsePending and setResponsePending.
     */
    private boolean   responsePending = false;
    /**
     * Resend timer for the last command; replaced on each scheduleTimeout and cancelled by any
     * reply whose status is zero.
     */
    private Timer     timer;

    /**
     * Receives every result message built by sendResult.
     */
    private Handler         handler = null;
    /**
     * Null until onServiceConnected runs and again after disconnection or release, so connect and
     * the command methods need the binding to have completed first.
     */
    private BleUartService  service = null;
    private BluetoothDevice device = null;
    private BluetoothAdapter adapter = null;

    private Context         context;

    /*******************************************************************************
     * Variables deposito informacion
     ********************************************************************************/
    byte                    gainLevel;
    /**
     * Gain, offset and range levels are filled from payload bytes 7, 6 and 5 of a 0xF0 or poll
     * (0x01) reply; connect resets them to zero.
     */
    byte                    offsetLevel;
    byte                    rangeLevel;
    /**
     * Firmware major times 100 plus minor; the poll reply checks it with AdjustUtils to accept or
     * reject the model.
     */
    int                     reference;
    int                     firmwareMajor;
    int                     firmwareMinor;
    /**
     * Gets hardware version and revision from the poll reply and a full parse from a 0x22 reply of
     * at least 49 bytes.
     */
    ResponsePacket          calibration;
    /**
     * measurementCount, measurementInterval and serialNumber are filled only by a
     * READ_FACTORY_DATA (0x23) reply.
     */
    int                     measurementCount;
    int                     measurementInterval;
    /**
     * Scratch buffer for the 14 serial characters, which arrive in reverse order.
     */
    char[]                  serialChars;
    String                  serialNumber;
    int                     statusCode;
    int                     errorCount;
    /**
     * Holds the last mode byte sent by setMonitoring; the MONITORING reply copies it into
     * monitorData.channel.
     */
    byte                    channelA;
    byte                    channelB;
    byte                    channelC;

    /**
     * Mirror of the device configuration, filled by READ_CONFIG, READ_ADJUST, SET_CHANNEL and
     * READ_SAT_DCSS replies; its stored byte backs the status-bit getters.
     */
    DeviceConfig            deviceConfig;

    /**
     * Serialises frame writes from the caller's thread, the broadcast receiver that chains
     * requests and the Timer thread that resends.
     */
    Lock                    lock;
    /**
     * The frame that resendLastFrame writes; replaced by every scheduleResend.
     */
    byte[]                  lastFrame;
    /**
     * Allows one resend per scheduled frame; resendLastFrame clears it before writing.
     */
    boolean                 resendPending;
    /**
     * The same codec instance both builds outbound frames and assembles and decodes inbound ones.
     */
    FrameCodec              frameParser;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder is cast to the service's LocalBinder to reach the running instance, which
            // is initialized here before any command can use it.
            service = ((BleUartService.LocalBinder) iBinder).getService();
            service.initialize();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // The link is dropped and the reference cleared, so the null checks in release and the
            // signal getters then see no service.
            service.disconnect();
            service = null;
        }
    };

    /**
     * Reset to zero by the constructor and connect; the signal getters read the service's
     * readValue instead of this field.
     */
    int                    signalLevel;
    /**
     * Last monitoring snapshot; 0x09 and 0x0A replies each clear it before filling it, and its
     * state decides isMonitoring.
     */
    public ChannelMeasurement monitorData;

    /**
     * Each branch is a separate test on the intent's action, so at most one runs per intent;
     * together they take the link through service discovery and device-info reading to enabled
     * notifications, and pass incoming data to handleIncoming.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String  action = intent.getAction();

            // A plain connection is not reported; the handler hears of the link only once
            // notifications are enabled.
            if(action.equals("com.elralor.asuite.avant.ACTION_GATT_CONNECTED"))
            {
            }

            if (action.equals("com.elralor.asuite.avant.ACTION_GATT_DISCONNECTED"))
            {
                // The service is closed before the disconnect result (type 0, result 0) is posted.
                service.close();

                sendResult((byte)0x00, (byte)0x00, (byte)0x00);

                /*
                 * Establecemos a false la variable de control para indicar que
                 * no tenemos establecida una conexión
                 */
                notificationsEnabled = false;
            }

            if (action.equals("com.elralor.asuite.avant.ACTION_GATT_SERVICES_DISCOVERED"))
            {
                // Discovery leads to reading device information; either DIS action then enables TX
                // notifications below.
                service.readDeviceInfo();
            }

            if (action.equals("com.elralor.asuite.avant.ACTION_DIS_NULL") || action.equals("com.elralor.asuite.avant.ACTION_DIS_DONE"))
            {
                // Notifications are enabled after both DIS_NULL and DIS_DONE, so missing device
                // information does not stop the connection.
                service.enableTxNotification();
            }

            if (action.equals("com.elralor.asuite.avant.ACTION_NOTIFICATION_ENABLED"))
            {
                // Type 0 with result 1 tells the handler the link is ready for commands.
                sendResult((byte)0x00, (byte)0x00, (byte)0x01);

                notificationsEnabled = true;
                responsePending = false;
            }

            if (action.equals("com.elralor.asuite.avant.ACTION_DATA_AVAILABLE"))
            {
                // Each notification's bytes go to handleIncoming, which asks FrameCodec.feed
                // whether a complete frame is available.
                byte[] rawPacket = intent.getByteArrayExtra("com.elralor.asuite.avant.EXTRA_DATA");
                handleIncoming(rawPacket);
            }

            if (action.equals("com.elralor.asuite.avant.DEVICE_DOES_NOT_SUPPORT_UART"))
            {
                // A device without the UART service is disconnected.
                service.disconnect();
            }

            if (action.equals("com.elralor.asuite.avant.ACTION_TIMEOUT_DONE"))
            {
            }
        }
    };

    /**
     * Starts from zeroed levels and counters and a serial of fourteen zeros, then binds and
     * registers; binding is asynchronous, so service is still null when the constructor returns.
     */
    AvantDevice(Handler handler, Context ctx)
    {
        this.handler = handler;
        this.context = ctx;
        gainLevel = 0;
        offsetLevel = 0;
        rangeLevel = 0;
        calibration = new ResponsePacket();
        measurementCount = 0;
        measurementInterval = 0;
        serialChars = new char[14];
        serialNumber = "00000000000000";
        statusCode = 0;
        errorCount = 0;
        signalLevel = 0x00;
        channelA = 0x00;
        channelB = 0x00;
        channelC = 0x00;
        deviceConfig = new DeviceConfig(532204);
        lock = new ReentrantLock();
        frameParser = new FrameCodec();
        monitorData = new ChannelMeasurement();
        // Registration comes last, so every field a broadcast might touch already exists.
        registerServices();
    }

    /**
     * Packs three bytes under fixed keys; type 0 is link state, type 1 a command reply with the
     * command as value and the outcome as result, type 2 an error status or the 0xF0 information.
     */
    private void sendResult(byte msgType, byte value, byte result)
    {
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putByte("DEVICE_HANDLER_TYPE", msgType);
        bundle.putByte("DEVICE_HANDLER_VALUE", value);
        bundle.putByte("DEVICE_HANDLER_RESULT", result);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Remembers the frame and arms a single resend after 2000 ms; a zero-status reply cancels it,
     * while a non-zero status or no reply lets it fire.
     */
    private void scheduleResend(byte[] frame)
    {
        lastFrame = frame;
        resendPending = true;
        scheduleTimeout(2000);
    }

    private void scheduleTimeout(int milliseconds)
    {
        // A new Timer is made for every send; the previous one is cancelled first.
        cancelTimer();
        // A cancelled java.util.Timer accepts no further tasks, so a fresh Timer is needed each
        // time.
        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the Timer's own thread, and resendLastFrame takes the same lock as every
                // other write.
                resendLastFrame();
            }
        }, milliseconds);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; LocalBroadcastManager delivers
     * only broadcasts sent inside this app's process.
     */
    private void registerServices()
    {
        Intent intent = new Intent(context, BleUartService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        /* Indicamos a Android los intent que queremos capturar, el
         * BroadcastReceiver se ejecutará cuando Android nos envíe el tipo
         * de intent especificado*/
        IntentFilter intentFilter = new IntentFilter();
        // The filter must list every action the receiver tests; an action left out here never
        // reaches onReceive.
        intentFilter.addAction("com.elralor.asuite.avant.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.elralor.asuite.avant.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.elralor.asuite.avant.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.elralor.asuite.avant.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.elralor.asuite.avant.ACTION_DIS_NULL");
        intentFilter.addAction("com.elralor.asuite.avant.ACTION_DIS_DONE");
        intentFilter.addAction("com.elralor.asuite.avant.ACTION_NOTIFICATION_ENABLED");
        intentFilter.addAction("com.elralor.asuite.avant.DEVICE_DOES_NOT_SUPPORT_UART");
        intentFilter.addAction("com.elralor.asuite.avant.ACTION_TIMEOUT_DONE");
        /* Asignar intent receiver al gestor de intent local de Android */
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, intentFilter);
        // Lets release unregister and unbind exactly once.
        receiverRegistered = true;
    }

    /**
     * cancel stops the timer's pending task and purge removes cancelled tasks; exceptions from
     * either are swallowed, and the field keeps the cancelled Timer until the next scheduleTimeout
     * replaces it.
     */
    private void cancelTimer()
    {
        if (null != timer)
        {
            try
            {
                timer.cancel();
                timer.purge();
            }
            catch (Exception e)
            {}
        }
    }

    /**
     * Decodes one reply and dispatches on its command byte to update state, post a result or send
     * the next request.
     */
    private void handleIncoming(byte[] rawPacket)
    {
        // Nothing is handled until feed reports a complete frame.
        if (!frameParser.feed(rawPacket))
            return;

        FrameCodec.DecodedFrame frame = frameParser.parseFrame();
        // Reset comes before the null check, so the parser is reset even when parseFrame returns
        // null.
        frameParser.reset();

        if (frame == null)
            return;

        // A non-zero status is posted as type 2 with the status as both value and result, and
        // returning here skips cancelTimer, so the armed resend still fires.
        if (frame.status != 0x00)
        {
            sendResult((byte)0x02, frame.status, frame.status);
            return;
        }

        // Any zero-status frame stops the resend, including frames with commands the switch
        // ignores.
        cancelTimer();

        switch (frame.command)
        {
          // The cast is needed because the switch is on a byte, where the int literal 0xF0 is out
          // of range; at least 8 bytes store firmware and levels and post byte 0 as type 2, while
          // shorter payloads post value 0 and change nothing.
          case (byte)0xF0:
            {
                byte[] payload = frame.payload;
                byte value;
                if (payload != null && payload.length >= 8)
                {
                    value = payload[0];
                    // Firmware words are little-endian: bytes 0x05 and 0x01 give 5 + 256 = 261;
                    // masking with 0xFF stops negative bytes from sign-extending.
                    firmwareMajor = (payload[1] & 0xFF) + ((payload[2] & 0xFF) << 8);
                    firmwareMinor = (payload[3] & 0xFF) + ((payload[4] & 0xFF) << 8);
                    // For example, major 2 and minor 7 give reference 207.
                    reference = firmwareMajor * 100 + firmwareMinor;
                    rangeLevel = payload[5];
                    offsetLevel = payload[6];
                    gainLevel = payload[7];
                }
                else
                {
                    value = 0;
                }

                sendResult((byte)0x02, value, (byte)0x00);
                return;
            }
          // Posts the first payload byte as the outcome; a missing or empty payload posts nothing.
          case 0x00:
            {
              if (frame.payload != null && frame.payload.length > 0)
              {
                sendResult((byte)0x01, frame.command, frame.payload[0]);
              }
                return;
            }
          case 0x01: // SONDEO
            {
              // Only arg 1 with at least 10 payload bytes is handled; anything else returns
              // without posting, and the resend timer is already cancelled.
              if (frame.arg == 0x01)
              {
                byte[] payload = frame.payload;
                if (payload != null && payload.length >= 10)
                {
                    // Bytes 1 to 7 follow the 0xF0 layout but byte 0 goes to deviceConfig.stored;
                    // bytes 8 and 9 carry the hardware version and revision.
                    deviceConfig.stored = payload[0];
                    firmwareMajor = (payload[1] & 0xFF) + ((payload[2] & 0xFF) << 8);
                    firmwareMinor = (payload[3] & 0xFF) + ((payload[4] & 0xFF) << 8);
                    reference = firmwareMajor * 100 + firmwareMinor;
                    rangeLevel = payload[5];
                    offsetLevel = payload[6];
                    gainLevel = payload[7];
                    calibration.hardwareVersion = payload[8];
                    calibration.hardwareRevision = payload[9];

                    // A known reference is shown in a toast, reported as success and followed at
                    // once by a READ_FACTORY_DATA request, whose send failure is ignored.
                    if (AdjustUtils.isKnownReference(reference))
                    {
                        Toast.makeText(context, AdjustUtils.getModelName(reference) + " - ref. " + reference, Toast.LENGTH_SHORT).show();
                        sendResult((byte)0x01, frame.command, (byte)0x00);
                        try
                        {
                            readFactoryData();
                        }
                        catch (DeviceException e)
                        {
                        }
                        return;
                    }

                    // An unknown reference is reported with result -1 (0xFF), and no factory data
                    // is requested.
                    Toast.makeText(context, "Avant UNKOWN: " + reference, Toast.LENGTH_SHORT).show();
                    sendResult((byte)0x01, frame.command, (byte)-1);
                }
              }
              return;
            }
          case 0x02: // READ_CONFIG
            {
              // The config is stored if present, but readAdjust is sent even when the payload is
              // null; if that send throws, type 2 is posted with -1 as value and result.
              if (frame.payload != null)
              {
                deviceConfig.readBytes(frame.payload);
                responsePending = true;
              }

                try
                {
                    readAdjust();
                } catch (DeviceException e)
                {
                  sendResult((byte)0x02, (byte)-1, (byte)-1);
                }

                return;
            }

          case 0x08: // READ_ADJUST
            {
              if (frame.payload != null)
              {
                // Adjust values are stored before the slot test below.
                deviceConfig.setAdjustBytes(frame.payload);
                responsePending = true;
              }

              // Slot 5 sends READ_SAT_DCSS, whose reply posts the success instead; any other slot
              // posts success here.
              if (deviceConfig.slot == 5)
                {
                    try
                    {
                        readSatDcss();
                    }
                    catch (DeviceException e)
                    {
                        sendResult((byte)0x02, (byte)-1, (byte)-1);
                    }
                }
                else
                {
                    sendResult((byte)0x01, frame.command, (byte) 0x00);
                }
                return;
            }
          case 0x06: // SET_CHANNEL
            {
                // payload length == 5
                if (frame.payload != null && frame.payload.length == 5)
                {
                    // A 5-byte reply updates the matching entry; a zero fifth byte posts result
                    // 0xFF and any other value posts 0, while other lengths post nothing.
                    deviceConfig.updateEntry(frame.payload);
                    responsePending = true;

                    if ((byte)frame.payload[4] == 0x00)
                    {
                        sendResult((byte)0x01, frame.command, (byte)0xFF);
                    }
                    else
                    {
                        sendResult((byte)0x01, frame.command, (byte)0x00);
                    }
                }
                return;
            }
          // 0x03 and 0x07 raise responsePending and fall through without a break to share the
          // success report with 0x04, 0x05 and 0x13.
          case 0x03: // WRITE_CONFIG
          case 0x07:
            responsePending = true;
          case 0x04: // START_ADJUST
          case 0x05: // ADJUST
          case 0x13: // WRITE_SAT_DCSS
            {
                sendResult((byte)0x01, frame.command, (byte) 0x00);
                return;
            }
          case 0x22:
            {
                // Needs at least 49 bytes; the calibration is parsed and payload byte 1 is posted
                // as the outcome.
                if (frame.payload != null && frame.payload.length >= 49)
                {
                    calibration.parse(frame.payload);
                    sendResult((byte)0x01, frame.command, frame.payload[1]);
                }
                return;
            }
          case 0x23: // READ_FACTORY_DATA
            {
              // Posts no result at all; the fields wait to be read. Only arg 1 with at least 31
              // bytes is used, though only the first 18 are read.
              if (frame.arg == 0x01)
              {
                byte[] payload = frame.payload;
                if (payload != null && payload.length >= 31)
                {
                    // Both counters are little-endian, so bytes 0x10, 0x00 give 16; the interval
                    // combines bytes 2 and 3 the same way with the high byte shifted.
                    measurementCount = (payload[0] & 0xFF) + ((payload[1] & 0xFF) << 8);
                    measurementInterval = ((payload[3] & 0xFF) << 8) + (payload[2] & 0xFF);
                    for (int i = 0; i < 14; ++i)
                    {
                        // Casting a byte to char sign-extends, so any byte above 0x7F becomes a
                        // char from U+FF80 upward.
                        serialChars[i] = (char)frame.payload[i + 4];
                    }
                    // The characters arrive reversed, so they are turned around and trimmed: D, C,
                    // B, A followed by ten spaces becomes ABCD.
                    serialNumber = new StringBuilder(new String(serialChars))
                            .reverse().toString().trim();
                }
              }
              return;
            }
          case 0x12: // READ_SAT_DCSS
            {
              if (frame.payload != null)
              {
                deviceConfig.table.fromBytes(frame.payload);
              }
              // Success is posted whether or not a payload came.
              sendResult((byte)0x01, frame.command, (byte) 0x00);
              return;
            }
          case 0x09: // MONITORING
            {
              if (frame.payload != null)
              {
                // Clearing first stops fields from an earlier 0x0A reply lingering; payload bytes
                // 0 to 12 are then read as unsigned values.
                this.monitorData.clear();
                this.monitorData.state = frame.payload[0] & 0xFF;
                this.monitorData.standard = frame.payload[1] & 0xFF;
                this.monitorData.level = frame.payload[2] & 0xFF;
                this.monitorData.cnrRaw = frame.payload[3] & 0xFF;
                this.monitorData.cberMantissa = frame.payload[4] & 0xFF;
                this.monitorData.cberExponent = frame.payload[5] & 0xFF;
                this.monitorData.flagA = frame.payload[6] & 0xFF;
                this.monitorData.flagB = frame.payload[7] & 0xFF;
                this.monitorData.perMantissa = frame.payload[8] & 0xFF;
                this.monitorData.perExponent = frame.payload[9] & 0xFF;
                this.monitorData.extraA = frame.payload[10] & 0xFF;
                this.monitorData.extraB = frame.payload[11] & 0xFF;
                this.monitorData.extraC = frame.payload[12] & 0xFF;
                // The reply carries no channel, so it is the one setMonitoring asked for; the
                // first byte is the lock state that the monitor page and the PDF report read.
                this.monitorData.channel = channelA;
                this.monitorData.lockState = this.monitorData.state;

                sendResult((byte)0x01, frame.command, (byte) 0x00);
              }
              return;
            }
          case 0x0A:
            {
              if (frame.payload != null)
              {
                // Fills only LNB status, state, channel and band after clearing; the channel byte
                // is kept signed, unlike the others.
                this.monitorData.clear();
                this.monitorData.lnbStatus = frame.payload[0] & 0xFF;
                this.monitorData.state = frame.payload[1] & 0xFF;
                this.monitorData.channel = frame.payload[2];
                this.monitorData.band = frame.payload[3] & 0xFF;

                sendResult((byte)0x01, frame.command, (byte) 0x00);
              }
                return;
            }
          case 0x11: // LOCK
            {
                byte[] payload = frame.payload;
                if (payload != null && payload.length >= 2)
                {
                    // Byte 0 replaces deviceConfig.stored, which changes the status-bit getters,
                    // and byte 1 is posted as the outcome; shorter payloads post nothing.
                    deviceConfig.stored = payload[0];
                    sendResult((byte)0x01, frame.command, payload[1]);
                }
                return;
            }
          // Unknown commands are dropped, but their resend has already been cancelled.
          default:
                return;
        }
    }
    /*******************************************************************************
     *  PUBLIC METHODS
     ********************************************************************************/

    /**
     * Enviar trama para leer configuración
     */
    public void readConfig() throws DeviceException
    {
        // Sends READ_CONFIG (0x02) with no payload; waits at most 500 ms for the lock and
        // otherwise throws a timeout DeviceException, and an interrupt while waiting also becomes
        // a DeviceException; the resend is armed whatever writeFrame returns.
        try
        {
            if (lock.tryLock(500L, TimeUnit.MILLISECONDS))
            {
                try
                {
                    byte[] packet = frameParser.buildFrame(0x01, 0x02, null, 0);
                    service.writeFrame(packet);
                    scheduleResend(packet);
                }
                finally
                {
                ((Lock) lock).unlock();
                }
            }
            else
            {
                throw new DeviceException("[ReadConfig] Timeout !");
            }
        }
        catch (InterruptedException e)
        {
            throw new DeviceException("[ReadConfig] Interrupted !");
        }
    }

    /**
     * Enviar trama para leer los valores de ajuste y umbrales
     */
    public void readAdjust() throws DeviceException
    {
        // Same lock and resend pattern as readConfig for READ_ADJUST (0x08); the READ_CONFIG reply
        // also calls it from the receiver.
        try
        {
            if (lock.tryLock(500L, TimeUnit.MILLISECONDS))
            {
                try
                {
                    byte[] packet = frameParser.buildFrame(0x01, 0x08, null, 0);
                    service.writeFrame(packet);
                    scheduleResend(packet);
                }
                finally
                {
                    ((Lock) lock).unlock();
                }
            }
            else
            {
                throw new DeviceException("[ReadAdjust] Timeout !");
            }
        }
        catch (InterruptedException e)
        {
            throw new DeviceException("[ReadAdjust] Interrupted !");
        }
    }

    /**
     * Enviar trama para leer la configuración SAT/DCSS
     */
    public void readSatDcss() throws DeviceException
    {
        // Requests the SAT/DCSS table (0x12); a READ_ADJUST reply calls it when slot is 5.
        try
        {
            if (lock.tryLock(500L, TimeUnit.MILLISECONDS))
            {
                try
                {
                    byte[] packet = frameParser.buildFrame(0x01, 0x12, null, 0);
                    service.writeFrame(packet);
                    scheduleResend(packet);
                }
                finally
                {
                    ((Lock) lock).unlock();
                }
            }
            else
            {
                throw new DeviceException("[ReadConfig] Timeout !");
            }
        }
        catch (InterruptedException e)
        {
            throw new DeviceException("[readSatDcss] Interrupted !");
        }
    }

    /********************************************************************************
     *                  Reenviar la última trama enviada
     *******************************************************************************/
    public boolean resendLastFrame()
    {
        // Returns false when nothing is pending, without touching the lock.
        if (!resendPending)
            return false;

        // Clearing the flag first means each armed frame is written again at most once, even if
        // the lock wait below fails.
        resendPending = false;

        try
        {
            // Write errors are swallowed, and if the lock is not obtained within 500 ms the frame
            // is not resent, yet true is still returned.
            if (lock.tryLock(500L, TimeUnit.MILLISECONDS))
            {
                try
                {
                    service.writeFrame(lastFrame);
                }
                catch (Exception e)
                {
                }
                finally
                {
                    ((Lock) lock).unlock();
                }
            }
        }
        catch (InterruptedException e)
        {
            // Interrupted while waiting: nothing is written and the flag stays cleared.
            return false;
        }
        return true;
    }

/*##############################################################################
    ENVIAR TRAMA PARA AJUSTAR VALORES
 */
    /**
     * Iniciar proceso de ajustar
     */
    public void startAdjust() throws DeviceException
    {
        // Sends START_ADJUST (0x04) with no payload; its reply posts success for command 0x04.
        try
        {
            if (lock.tryLock(500L, TimeUnit.MILLISECONDS))
            {
                try
                {
                    byte[] packet = frameParser.buildFrame(0x01, 0x04, null, 0);
                    service.writeFrame(packet);
                    scheduleResend(packet);
                }
                finally
                {
                    ((Lock) lock).unlock();
                }
            }
            else
            {
                throw new DeviceException("[Ajusta] Timeout !");
            }
        }
        catch (InterruptedException e)
        {
            throw new DeviceException("[Ajusta] Interrupted !");
        }
    }

    /**
     * Envio tramas para realizar el ajuste
     */
    public void adjustSettings() throws DeviceException
    {
        // Sends ADJUST (0x05) with no payload, with the same lock and resend pattern.
        try
        {
            if (lock.tryLock(500L, TimeUnit.MILLISECONDS))
            {
                try
                {
                    byte[] packet = frameParser.buildFrame(0x01, 0x05, null, 0);
                    service.writeFrame(packet);
                    scheduleResend(packet);
                }
                finally
                {
                    ((Lock) lock).unlock();
                }
            }
            else
            {
                throw new DeviceException("[Ajusta] Timeout !");
            }
        }
        catch (InterruptedException e)
        {
            throw new DeviceException("[Ajusta] Interrupted !");
        }
    }

//##############################################################################
    /********************************************************************************
     *                      ENVIAR TRAMA DE SONDEO LARGO
     *******************************************************************************/

    public void pollLongTime() throws DeviceException
    {
        // Sends the poll (0x01); unlike most commands it throws when writeFrame returns false, and
        // then no resend is armed, while the finally block still releases the lock.
        try
        {
            if (lock.tryLock(500L, TimeUnit.MILLISECONDS))
            {
                try
                {
                    byte[] packet = frameParser.buildFrame(0x01, 0x01, null, 0);
                    if (!service.writeFrame(packet))
                    {
                        throw new DeviceException("[sondeo_long_time] Error escribiendo trama en BLE !");
                    }
                    scheduleResend(packet);
                } finally
                {
                    ((Lock) lock).unlock();
                }
            }
            else
            {
                throw new DeviceException("[sondeo_long_time] Timeout !");
            }
        }
        catch (InterruptedException e)
        {
            throw new DeviceException("[sondeo_long_time] Interrupted !");
        }
    }

    public boolean writeWord(int value)
    {
        // Writes two raw bytes, low byte first, straight to the service with no frame and no
        // resend: 0x1234 goes out as 0x34, 0x12; false means the lock was not obtained within 500
        // ms or something threw.
        try
        {
            byte[] packet = new byte[2];

            if (lock.tryLock(500L, TimeUnit.MILLISECONDS))
            {
                try
                {
                    packet[0] = (byte)(value & 0xFF);
                    packet[1] = (byte)((value >> 8) & 0xFF);

                    return service.writeRaw(packet);
                }
                finally
                {
                    ((Lock) lock).unlock();
                }
            }
            return false;

        }
        catch (Exception e)
        {
            return false;
        }
    }
    /********************************************************************************
     *              ENVIAR TRAMAS PARA CAMBIO CONFIGURACIÃ“N
     *******************************************************************************/
    /**
     * Enviar trama para escribir la configuración
     *
     * @param cfg Device configuration
     */
    public void writeConfig(DeviceConfig cfg) throws DeviceException
    {
        try
        {
            if (lock.tryLock(500L, TimeUnit.MILLISECONDS))
            {
                try
                {
                    // Arrays.copyOf sizes the bytes to byteLength, truncating a longer array or
                    // padding a shorter one with zeros: 10 bytes with byteLength 12 gain two
                    // trailing zeros.
                    byte[] temp = cfg.toBytes();
                    byte[] data = Arrays.copyOf(temp, cfg.byteLength());
                    // The sized bytes form the WRITE_CONFIG (0x03) payload; its reply raises
                    // responsePending.
                    byte[] packet = frameParser.buildFrame(0x01, 0x03, data, data.length);
                    service.writeFrame(packet);
                    scheduleResend(packet);
                }
                finally
                {
                    ((Lock) lock).unlock();
                }
            }
            else
            {
                throw new DeviceException("[WriteConfig] Timeout !");
            }
        }
        catch (InterruptedException e)
        {
            throw new DeviceException("[WriteConfig] Interrupted !");
        }
    }

    public void writeSatDcss(FrequencyTable freuqencyTable) throws DeviceException
    {
        // Sizes the frequency table the same way as writeConfig and sends it as 0x13.
        try
        {
            if (lock.tryLock(500L, TimeUnit.MILLISECONDS))
            {
                try
                {
                    byte[] temp = freuqencyTable.toBytes();
                    byte[] data = Arrays.copyOf(temp, freuqencyTable.byteLength());
                    byte[] packet = frameParser.buildFrame(0x01, 0x13, data, data.length);
                    service.writeFrame(packet);
                    scheduleResend(packet);
                }
                finally
                {
                    ((Lock) lock).unlock();
                }
            }
            else
            {
                throw new DeviceException("[writeSatDcss] Timeout !");
            }
        }
        catch (InterruptedException e)
        {
            throw new DeviceException("[writeSatDcss] Interrupted !");
        }
    }

    /**
     * Send "change channel settings" command frame. (Command: 0x06)
     * @param index : Channel index.
     * @param mode  : Channel mode.
     * @throws DeviceException
     */
    public void setChannel(byte index, byte mode) throws DeviceException
    {
        try
        {
            if (lock.tryLock(500L, TimeUnit.MILLISECONDS))
            {
                try
                {
                    // Byte 0 is the index; for indices above 32 bytes 1 to 3 stay zero, since
                    // neither branch below runs.
                    byte[] payload = new byte[4];

                    payload[0] = index;

                    if (index < 32)
                    {
                        byte polarity = deviceConfig.channels[index].polarity;
                        byte band = deviceConfig.channels[index].band;
                        byte lnbType = deviceConfig.channels[index].lnbType;
                        byte position = deviceConfig.channels[index].position;

                        // Polarity takes the low bits, band bits 2 and 3, mode bits 4 to 6:
                        // polarity 1, band 2 and mode 3 give 1 | 8 | 48 = 0x39.
                        payload[1] = (byte)(polarity | ((band & 0x3) << 2) | ((mode & 0x7) << 4));
                        payload[2] = lnbType;
                        payload[3] = position;
                    }
                    else if (index == 32)
                    {
                        // Index 32 carries only the mode bits.
                        payload[1] = (byte)((mode & 0x7) << 4);
                        payload[2] = 0x00;
                        payload[3] = 0x00;
                    }

                    byte[] packet = frameParser.buildFrame(0x01, 0x06, payload, payload.length);
                    service.writeFrame(packet);
                    scheduleResend(packet);
                }
                finally
                {
                    ((Lock) lock).unlock();
                }
            }
            else
            {
                throw new DeviceException("[Reajusta] Timeout !");
            }
        }
        catch (InterruptedException e)
        {
            throw new DeviceException("[Reajusta] Interrupted !");
        }
    }

    /**
     * Change monitoring mode. (Command: 0x09)
     * @param mode : Comprobaciones.
     * @throws DeviceException
     */
    public void setMonitoring(int mode) throws DeviceException
    {
        // Unlike the other commands this arms no resend, so a lost frame is not retried.
        try
        {
            if (lock.tryLock(500L, TimeUnit.MILLISECONDS))
            {
                try
                {
                    byte[] payload = new byte[1];

                    // Only the low byte is sent: 300 becomes 44.
                    payload[0] = (byte)(mode & 0xFF);
                    channelA = payload[0];
                    byte[] packet = frameParser.buildFrame(0x01, 0x09, payload, payload.length);
                    service.writeFrame(packet);
                }
                finally
                {
                    ((Lock) lock).unlock();
                }
            }
            else
            {
                throw new DeviceException("[monitoring] Timeout !");
            }
        }
        catch (InterruptedException e)
        {
            throw new DeviceException("[monitoring] Interrupted !");
        }
    }

    /**
     * Send lock command. (Command: 0x11)
     * @param pin : pin value
     * @throws DeviceException
     */
    public void setLock(String pin) throws DeviceException
    {
        try
        {
            if (lock.tryLock(500L, TimeUnit.MILLISECONDS))
            {
                try
                {
                    byte[] payload = new byte[2];
                    // Integer.valueOf throws NumberFormatException for a non-numeric pin; it is
                    // not caught here, but the finally block still releases the lock.
                    int p = Integer.valueOf(pin);

                    // The pin goes out as a little-endian 16-bit value: 1234 is 0x04D2, sent as
                    // 0xD2, 0x04, and higher bits are dropped.
                    payload[0] = (byte)(p & 0xFF);
                    payload[1] = (byte)((p >> 8) & 0xFF);

                    byte[] packet = frameParser.buildFrame(0x01, 0x11, payload, payload.length);
                    service.writeFrame(packet);
                    scheduleResend(packet);
                }
                finally
                {
                    ((Lock) lock).unlock();
                }
            }
            else
            {
                throw new DeviceException("[Lock] Timeout !");
            }
        }
        catch (InterruptedException e)
        {
            throw new DeviceException("[Lock] Interrupted !");
        }
    }

    /********************************************************************************
     *                      ENVIAR TRAMA PARA LEER FACTORY DATA
     *******************************************************************************/

    public void readFactoryData() throws DeviceException
    {
        // Requests READ_FACTORY_DATA (0x23), whose reply only fills fields; throws when writeFrame
        // returns false, and then arms no resend.
        try
        {
            if (lock.tryLock(500L, TimeUnit.MILLISECONDS))
            {
              try
              {
                  byte[] packet = frameParser.buildFrame(0x01, 0x23, null, 0);

                  if (service.writeFrame(packet) == false)
                  {
                      throw new DeviceException("[factoryDataGet] Error escribiendo trama en BLE !");
                  }
                  scheduleResend(packet);
              }
              finally
              {
                ((Lock) lock).unlock();
              }
            }
            else
            {
                throw new DeviceException("[factoryDataGet] Timeout !");
            }
        }
        catch (InterruptedException e)
        {
            throw new DeviceException("[factoryDataGet] Interrupted !");
        }
    }

    /********************************************************************************
     *                          DESCONECTAR DISPOSITIVO
     *******************************************************************************/
    public void disconnect()
    {
        try
        {
            // When the last snapshot shows monitoring, monitoring mode 0 is sent first; an error
            // doing so is ignored so that the link still goes down.
            if (isMonitoring())
            {
                setMonitoring(0);
            }
        }
        catch (DeviceException e)
        {
        }

        if (service != null)
        {
            service.disconnect();
        }
        // The flag is cleared here directly instead of waiting for the GATT disconnect broadcast.
        notificationsEnabled = false;
    }

    /********************************************************************************
     *                      CONECTAR DISPOSITIVO
     *******************************************************************************/
    public void connect(String ble_addr)
    {
       /*
        Seteo los datos de configuración
       */
        gainLevel = 0;
        // Clears cached device values back to the constructor's defaults; calibration,
        // deviceConfig, serialChars and monitorData keep their previous contents.
        offsetLevel = 0;
        rangeLevel = 0;
        measurementCount = 0;
        measurementInterval = 0;
        serialNumber = "00000000000000";
        statusCode = 0;
        errorCount = 0;
        signalLevel = 0x00;
        channelA = 0x00;
        channelB = 0x00;
        channelC = 0x00;

        // getRemoteDevice throws IllegalArgumentException for a malformed address, before the
        // service is asked to connect.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ble_addr);

        /*
            Realizo la conexión mediante el módulo
        */
        service.connect(ble_addr);
    }

    /********************************************************************************
     *                      RELEASE SERVICIO BLUETOOTH
     *******************************************************************************/
    public void release()
    {
        // Tears down in order: disconnect if notifications are on, unregister the receiver and
        // unbind, then stop the service; any exception silently ends the sequence at that step.
        try
        {
            if (notificationsEnabled)
            {
                disconnect();
            }
            if (receiverRegistered)
            {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
                context.unbindService(serviceConnection);
                receiverRegistered = false;
            }
            if (service != null)
            {
                // The reference is dropped so later calls see no service.
                service.stopSelf();
                service = null;
            }
        }
        catch (Exception ex)
        {

        }
    }
    /*******************************************************************************
     *  GET DEVICE NAME
     ********************************************************************************/
    public String getDeviceName()
    {
        // Returns the bound service's firmwareRevision string, so the service must be bound.
        return service.firmwareRevision;
    }

    /*******************************************************************************
     *  SET SIGNAL LEVEL
    ********************************************************************************/
    public void setSignalLevel(int level)
    {
        // The value is ignored unless notifications are enabled and the service exists.
        if ((notificationsEnabled) && (service != null))
            service.readValue = level;
    }

    /*******************************************************************************
     *  GET SIGNAL LEVEL
    ********************************************************************************/
    public int getSignalLevel()
    {
        if ((notificationsEnabled) && (service != null))
            return service.readValue;
        // -1 marks no connection or no service.
        return -1;
    }

    /********************************************************************************
     *  IS_STATUS_BIT_2_SET
     *  Bit 0x02 del estado del dispositivo
     */
    public boolean isStatusBit2Set()
    {
        // Status bits come from deviceConfig.stored, set by byte 0 of a poll (0x01) or LOCK (0x11)
        // reply; a stored value of 0x06 makes this and the next getter both return true.
        return (deviceConfig.stored & 0x02) != 0;
    }

    /******************************************************************************
     * IS_STATUS_BIT_4_SET
     * Bit 0x04 del estado del dispositivo
     */
    public boolean isStatusBit4Set()
    {
        return (deviceConfig.stored & 0x04) != 0;
    }

    /********************************************************************************
     * IS_STATUS_BIT_8_SET
     * Bit 0x08 del estado del dispositivo
     */
    public boolean isStatusBit8Set()
    {
        return (deviceConfig.stored & 0x08) != 0;
    }

    /********************************************************************************
     * IS_STATUS_BIT_16_SET
     * Bit 0x10 del estado del dispositivo
     */
    public boolean isStatusBit16Set()
    {
        return (deviceConfig.stored & 0x10) != 0;
    }

    public boolean isConnected()
    {
        // True only after notifications are enabled, so a GATT connection alone does not count.
        return notificationsEnabled;
    }

    public void setResponsePending(boolean pending)
    {
        responsePending = pending;
    }

    public boolean isResponsePending()
    {
        return responsePending;
    }


    /********************************************************************************
     * Comprueba si el ultimo estado de monitorización es diferente de cero.
     * \return True si el ultimo estado de monitorización es diferente de cero.
     ********************************************************************************/
    public boolean isMonitoring()
    {
        // Reads the state byte of the last 0x09 or 0x0A reply; disconnect uses it to decide
        // whether to send monitoring mode 0.
        return this.monitorData.state != 0;
    }
}

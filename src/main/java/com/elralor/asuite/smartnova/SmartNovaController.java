/*
 * Drives a Bluetooth LE device through BleUartService: it binds the service, listens for its local
 * broadcasts, sends command frames built by FrameParser and decodes replies into fields that
 * callers read afterwards. Setting up a connection is a chain of broadcasts: GATT connected,
 * services discovered, device-info reads, notifications enabled, and then an automatic probe
 * frame. Every command method takes commandLock for up to 500 ms, writes one frame and returns
 * without waiting for an answer. The answer arrives later through ACTION_DATA_AVAILABLE and
 * processFrame. Decoded replies and link changes are reported to the caller's Handler as a Bundle
 * of four bytes.
 */
package com.elralor.asuite.smartnova;

import android.app.Service;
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

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import widget.DeviceException;

/**
 * connect and getDeviceName dereference uartService, which stays null until onServiceConnected
 * runs after the constructor's bind, so callers must wait for the binding before using them.
 */
public class SmartNovaController {
    /**
     * Set by a parameter 0, command 1 reply as rawHigh * 100 + rawLow; for example, rawHigh 12 and
     * rawLow 34 give 1234.
     */
    int combinedRaw;
    /**
     * Holds bytes 4 to 17 of a factory-data reply, one char per byte; serialText is derived from
     * it.
     */
    char[] serialChars;
    private Context context;
    /**
     * Updated by parameter 1 replies (modeFlag, fromBytes, setFilter, readDcState, readLevels);
     * the hasFeature methods test bits of its modeFlag, and writeAdjust reads its filters table.
     */
    MixerConfig settings;
    /**
     * Becomes true on the GATT connected broadcast and false on the disconnected broadcast or on
     * disconnect().
     */
    private boolean connected = false;
    /**
     * Takes the values 0 to 3; isAdjustEnabled treats 1 and 3 as on, writeConfigFte moves 0 to 2
     * and 1 to 3, and a parameter 0, command 2 reply sets it back to 1 or 0.
     */
    private int mode = 0;
    private BluetoothDevice remoteDevice = null;
    /**
     * Serializes frame building and writing across all command methods; each one waits at most 500
     * ms and throws DeviceException instead of blocking.
     */
    Lock commandLock;
    /**
     * Cleared on each GATT connect; set again by setNotifyEnabled and by parameter 1 replies to
     * commands 2, 3, 6, 7, 8 and 9.
     */
    private boolean notifyEnabled = false;
    int rawLow;
    /**
     * Accumulates incoming bytes for processFrame and builds every outgoing frame for the command
     * methods.
     */
    FrameParser frameParser;
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() { // from class: com.elralor.asuite.smartnova.SmartNovaController.2
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            // The actions are tested one after another, not with else-if, but the strings all
            // differ, so at most one branch runs for each intent.
            String action = intent.getAction();
            if (action.equals("com.elralor.asuite.smartkom.ACTION_GATT_CONNECTED")) {
                // Type 0 with result 1 tells the handler the link is up, and the disconnected
                // branch sends result 0. Resetting notifyEnabled keeps a flag from the previous
                // session from carrying over.
                SmartNovaController.this.sendResultMessage((byte) 0, (byte) 0, (byte) 0, (byte) 1);
                SmartNovaController.this.connected = true;
                SmartNovaController.this.notifyEnabled = false;
            }
            if (action.equals("com.elralor.asuite.smartkom.ACTION_GATT_DISCONNECTED")) {
                // The service's GATT resources are closed before the handler hears about the
                // disconnection.
                SmartNovaController.this.uartService.close();
                SmartNovaController.this.sendResultMessage((byte) 0, (byte) 0, (byte) 0, (byte) 0);
                SmartNovaController.this.connected = false;
            }
            if (action.equals("com.elralor.asuite.smartkom.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Device information is read first. Notifications are enabled only once those
                // reads finish (DIS_DONE) or are absent (DIS_NULL), so the two steps run in this
                // order.
                SmartNovaController.this.uartService.startDeviceInfoReads();
            }
            if (action.equals("com.elralor.asuite.smartkom.ACTION_DIS_NULL") || action.equals("com.elralor.asuite.smartkom.ACTION_DIS_DONE")) {
                SmartNovaController.this.uartService.enableNotifications();
            }
            if (action.equals("com.elralor.asuite.smartkom.ACTION_NOTIFICATION_ENABLED")) {
                try {
                    // With notifications on, the probe frame is sent at once; its reply comes back
                    // as ACTION_DATA_AVAILABLE.
                    SmartNovaController.this.requestFteProbe();
                } catch (Exception e) {
                }
            }
            if (action.equals("com.elralor.asuite.smartkom.ACTION_DATA_AVAILABLE")) {
                byte[] byteArrayExtra = intent.getByteArrayExtra("com.elralor.asuite.smartkom.EXTRA_DATA");
                // Raw bytes go to processFrame, which may need several of these broadcasts before
                // a full frame is buffered.
                SmartNovaController.this.processFrame(byteArrayExtra);
            }
            if (action.equals("com.elralor.asuite.smartkom.DEVICE_DOES_NOT_SUPPORT_UART")) {
                // A device without the UART service is dropped straight away.
                SmartNovaController.this.uartService.disconnect();
            }
            action.equals("com.elralor.asuite.smartkom.ACTION_TIMEOUT_DONE");
        }
    };
    private Handler handler = null;
    int rawHigh;
    byte statusA;
    byte statusB;
    byte statusC;
    int deviceId;
    int deviceCode;
    String serialText;
    byte flagsA;
    byte flagsB;
    byte flagsC;
    byte flagsD;
    byte flagsE;
    int valueHigh1;
    int valueLow1;
    int combinedValue1;
    private ServiceConnection serviceConnection = new ServiceConnection() { // from class: com.elralor.asuite.smartnova.SmartNovaController.1
        @Override // android.content.ServiceConnection
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a local one, so the service object is taken directly and initialized
            // before any connect call can use it.
            SmartNovaController.this.uartService = ((BleUartService.LocalBinder) service).getService();
            SmartNovaController.this.uartService.initialize();
        }

        @Override // android.content.ServiceConnection
        public void onServiceDisconnected(ComponentName name) {
            SmartNovaController.this.uartService.disconnect();
            // After the service goes away, the reference is dropped, so uartService is null until
            // a new binding completes.
            SmartNovaController.this.uartService = null;
        }
    };
    /**
     * Set once the service is bound and the receiver registered; release uses it to undo both only
     * once.
     */
    private boolean serviceBound = false;
    private BluetoothAdapter bluetoothAdapter = null;
    private BleUartService uartService = null;

    /**
     * Binds the service immediately. The given handler receives every result message, and
     * resetState zeroes the decoded fields before any reply arrives.
     */
    SmartNovaController(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
        // The length 14 matches the 14 serial bytes copied from a factory-data reply and the 14
        // characters of serialText's reset value.
        this.serialChars = new char[14];
        this.settings = new MixerConfig(144711);
        this.commandLock = new ReentrantLock();
        this.frameParser = new FrameParser();
        resetState();
        this.mode = 0;
        startService();
    }

    /**
     * type is 0 for link state, 1 for a decoded reply, and 2 for a non-zero status or a command
     * -16 frame. value and address usually carry the command and the parameter byte, and result
     * carries an outcome or a data byte.
     */
    private void sendResultMessage(byte type, byte value, byte address, byte result) {
        Message message = this.handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putByte("DEVICE_HANDLER_TYPE", type);
        bundle.putByte("DEVICE_HANDLER_VALUE", value);
        bundle.putByte("DEVICE_HANDLER_ADDRESS", address);
        bundle.putByte("DEVICE_HANDLER_RESULT", result);
        message.setData(bundle);
        this.handler.sendMessage(message);
    }

    private void startService() {
        // Flag 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not already
        // running.
        context.bindService(new Intent(context, BleUartService.class), this.serviceConnection, 1);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elralor.asuite.smartkom.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.elralor.asuite.smartkom.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.elralor.asuite.smartkom.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.elralor.asuite.smartkom.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.elralor.asuite.smartkom.ACTION_DIS_NULL");
        intentFilter.addAction("com.elralor.asuite.smartkom.ACTION_DIS_DONE");
        intentFilter.addAction("com.elralor.asuite.smartkom.ACTION_TIMEOUT_DONE");
        intentFilter.addAction("com.elralor.asuite.smartkom.ACTION_NOTIFICATION_ENABLED");
        intentFilter.addAction("com.elralor.asuite.smartkom.DEVICE_DOES_NOT_SUPPORT_UART");
        // Registered with LocalBroadcastManager, so only broadcasts sent through the same
        // in-process manager reach gattReceiver.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.context).registerReceiver(this.gattReceiver, intentFilter);
        this.serviceBound = true;
    }

    // Feeds received bytes to the parser and, once a full response is available,
    // updates the state and reports the result to the handler.
    private void processFrame(byte[] data) {
        // feed returns true once a complete frame is buffered. The parser is reset right after
        // parsing, even when parseResponse returns null, so the next frame starts from an empty
        // buffer.
        if (this.frameParser.feed(data)) {
            FrameParser.Response response = this.frameParser.parseResponse();
            this.frameParser.reset();
            if (response != null) {
                byte status = response.status;
                // Any non-zero status is reported as type 2, with the status as both value and
                // result, and no field is updated.
                if (status != 0) {
                    sendResultMessage((byte) 2, status, response.param, status);
                } else if (response.param == 0) {
                    byte b = response.command;
                    if (b != 1) {
                        if (b != 2) {
                            if (b == 3) {
                                sendResultMessage((byte) 1, b, response.param, (byte) 0);
                            }
                        } else if (response.data != null && response.data.length >= 7) {
                            // A first data byte of 1 means mode 1. Any other value sets mode 0 and
                            // zeroes the value fields, which also replaces the intermediate mode 2
                            // or 3 left by writeConfigFte.
                            if (response.data[0] == 1) {
                                this.mode = 1;
                            } else {
                                this.mode = 0;
                                this.valueHigh1 = 0;
                                this.valueLow1 = 0;
                                this.combinedValue1 = 0;
                            }
                            sendResultMessage((byte) 1, b, response.param, (byte) 0);
                        }
                    } else if (response.data != null && response.data.length >= 7) {
                        // Little-endian 16-bit values; masking with 255 stops sign extension, so
                        // bytes 0x34, 0x12 give 0x1234 = 4660 rather than a negative number.
                        this.rawHigh = (response.data[0] & 255) + ((response.data[1] & 255) << 8);
                        this.rawLow = (response.data[2] & 255) + ((response.data[3] & 255) << 8);
                        this.combinedRaw = (this.rawHigh * 100) + this.rawLow;
                        // The three status bytes are stored in reverse order: data[4] goes to
                        // statusC and data[6] to statusA.
                        this.statusC = response.data[4];
                        this.statusB = response.data[5];
                        this.statusA = response.data[6];
                        sendResultMessage((byte) 1, b, response.param, (byte) 0);
                    }
                } else if (response.param == 1) {
                    byte b2 = response.command;
                    if (b2 != -16) {
                        if (b2 == 35) {
                            if (response.param == 1 && response.data != null && response.data.length >= 31) {
                                // deviceId comes from bytes 0 and 1 and deviceCode from bytes 2
                                // and 3, both little-endian.
                                this.deviceId = (response.data[0] & 255) + ((response.data[1] & 255) << 8);
                                this.deviceCode = ((response.data[3] & 255) << 8) + (response.data[2] & 255);
                                for (int i = 0; i < 14; i++) {
                                    this.serialChars[i] = (char) response.data[i + 4];
                                }
                                // The serial bytes are reversed and then trimmed; for example,
                                // "321" followed by eleven spaces becomes "123".
                                this.serialText = new StringBuilder(new String(this.serialChars)).reverse().toString().trim();
                            }
                            // The message is sent even when the reply is shorter than 31 bytes; in
                            // that case the device fields keep their previous values.
                            sendResultMessage((byte) 1, response.command, response.param, (byte) 0);
                            return;
                        } else if (b2 != 16) {
                            if (b2 == 17) {
                                // data[0] updates modeFlag and data[1] is forwarded as the result
                                // byte; a reply shorter than 2 bytes sends nothing.
                                if (response.data != null && response.data.length >= 2) {
                                    this.settings.modeFlag = response.data[0];
                                    sendResultMessage((byte) 1, b2, response.param, response.data[1]);
                                    return;
                                }
                                return;
                            }
                            switch (b2) {
                                case 0:
                                    if (response.data != null && response.data.length > 0) {
                                        this.settings.modeFlag = response.data[0];
                                    }
                                    // The result byte is modeFlag, which keeps its previous value
                                    // when the reply has no data.
                                    sendResultMessage((byte) 1, b2, response.param, this.settings.modeFlag);
                                    return;
                                case 1:
                                    // The layout is modeFlag, two little-endian values and five
                                    // flag bytes; for example, values 12 and 34 give
                                    // combinedValue1 1234. A reply shorter than 10 bytes sends no
                                    // message.
                                    if (response.data != null && response.data.length >= 10) {
                                        this.settings.modeFlag = response.data[0];
                                        this.valueHigh1 = (response.data[1] & 255) + ((response.data[2] & 255) << 8);
                                        this.valueLow1 = (response.data[3] & 255) + ((response.data[4] & 255) << 8);
                                        this.combinedValue1 = (this.valueHigh1 * 100) + this.valueLow1;
                                        this.flagsC = response.data[5];
                                        this.flagsB = response.data[6];
                                        this.flagsA = response.data[7];
                                        this.flagsD = response.data[8];
                                        this.flagsE = response.data[9];
                                        sendResultMessage((byte) 1, b2, response.param, (byte) 0);
                                        return;
                                    }
                                    return;
                                case 2:
                                    if (response.data != null && response.data.length >= 9) {
                                        // Needs at least 9 bytes; settings.fromBytes decodes the
                                        // whole configuration.
                                        this.settings.fromBytes(response.data);
                                        this.notifyEnabled = true;
                                        sendResultMessage((byte) 1, response.command, response.param, (byte) 0);
                                        return;
                                    }
                                    return;
                                case 3:
                                    this.notifyEnabled = true;
                                    break;
                                case 4:
                                case 5:
                                    break;
                                case 6:
                                    // The filter reply must be exactly 5 bytes. A zero in data[4]
                                    // is reported as result -1 and anything else as 0.
                                    if (response.data != null && response.data.length == 5) {
                                        this.settings.setFilter(response.data);
                                        this.notifyEnabled = true;
                                        if (response.data[4] == 0) {
                                            sendResultMessage((byte) 1, response.command, response.param, (byte) -1);
                                            return;
                                        } else {
                                            sendResultMessage((byte) 1, response.command, response.param, (byte) 0);
                                            return;
                                        }
                                    }
                                    return;
                                default:
                                    switch (b2) {
                                        case 7:
                                            this.notifyEnabled = true;
                                            break;
                                        case 8:
                                            // For commands 8 and 9 the message is sent even with
                                            // null data, but then settings and notifyEnabled stay
                                            // unchanged.
                                            if (response.data != null) {
                                                this.settings.readDcState(response.data);
                                                this.notifyEnabled = true;
                                            }
                                            sendResultMessage((byte) 1, response.command, response.param, (byte) 0);
                                            return;
                                        case 9:
                                            if (response.data != null) {
                                                this.settings.readLevels(response.data);
                                                this.notifyEnabled = true;
                                            }
                                            sendResultMessage((byte) 1, response.command, response.param, (byte) 0);
                                            return;
                                        default:
                                            return;
                                    }
                            }
                        }
                        // Commands 3, 4, 5, 7 and 16 end here with a plain success report.
                        sendResultMessage((byte) 1, b2, response.param, (byte) 0);
                        return;
                    }
                    byte b4;
                    // Command -16 is reported as type 2 with data[0] as the value. The value and
                    // flag fields share their layout with the command 1 reply, except that flagsD
                    // and flagsE are not present. Data shorter than 8 bytes reports value 0 and
                    // leaves the fields unchanged.
                    if (response.data != null && response.data.length >= 8) {
                        b4 = response.data[0];
                        this.valueHigh1 = (response.data[1] & 255) + ((response.data[2] & 255) << 8);
                        this.valueLow1 = (response.data[3] & 255) + ((response.data[4] & 255) << 8);
                        this.combinedValue1 = (this.valueHigh1 * 100) + this.valueLow1;
                        this.flagsC = response.data[5];
                        this.flagsB = response.data[6];
                        this.flagsA = response.data[7];
                    } else {
                        b4 = 0;
                    }
                    sendResultMessage((byte) 2, b4, response.param, (byte) 0);
                }
            }
        }
    }

    /**
     * Sends command 9 with no payload; processFrame decodes a parameter 1, command 9 reply through
     * settings.readLevels.
     */
    public void requestExtraData() throws DeviceException {
        try {
            // The lock is released in the finally block only after it has been acquired. A timeout
            // or an interrupt while waiting becomes a DeviceException.
            if (!this.commandLock.tryLock(500L, TimeUnit.MILLISECONDS)) {
                throw new DeviceException("[extraDataGet] Timeout !");
            }
            try {
                byte[] frame = this.frameParser.buildFrame(1, 9, null, 0);
                // A failed BLE write throws, and the finally block still releases the lock first.
                if (!this.uartService.writeData(frame)) {
                    throw new DeviceException("[extraDataGet] Error escribiendo trama en BLE !");
                }
            } finally {
                this.commandLock.unlock();
            }
        } catch (InterruptedException e) {
            throw new DeviceException("[extraDataGet] Interrupted !");
        }
    }

    /**
     * Sends command 5 with no payload; a parameter 1, command 5 reply is reported as plain
     * success.
     */
    public void requestAdjust() throws DeviceException {
        try {
            if (!this.commandLock.tryLock(500L, TimeUnit.MILLISECONDS)) {
                throw new DeviceException("[Ajusta] Timeout !");
            }
            try {
                byte[] frame = this.frameParser.buildFrame(1, 5, null, 0);
                this.uartService.writeData(frame);
            } finally {
                this.commandLock.unlock();
            }
        } catch (InterruptedException e) {
            throw new DeviceException("[Ajusta] Interrupted !");
        }
    }

    public void setNotifyEnabled(boolean enabled) {
        this.notifyEnabled = enabled;
    }

    /**
     * Sends command 1; a parameter 1, command 1 reply fills modeFlag, the value fields and all
     * five flag bytes.
     */
    public void requestLongPoll() throws DeviceException {
        try {
            if (!this.commandLock.tryLock(500L, TimeUnit.MILLISECONDS)) {
                throw new DeviceException("[sondeo_long_time] Timeout !");
            }
            try {
                byte[] frame = this.frameParser.buildFrame(1, 1, null, 0);
                if (!this.uartService.writeData(frame)) {
                    throw new DeviceException("[sondeo_long_time] Error escribiendo trama en BLE !");
                }
            } finally {
                this.commandLock.unlock();
            }
        } catch (InterruptedException e) {
            throw new DeviceException("[sondeo_long_time] Interrupted !");
        }
    }

    /**
     * Uses first argument 0, like readConfigFte and writeConfigFte. processFrame decodes command 1
     * under parameter 0 into the raw and status fields. gattReceiver also sends this frame
     * automatically once notifications are enabled.
     */
    public void requestFteProbe() throws DeviceException {
        try {
            if (!this.commandLock.tryLock(500L, TimeUnit.MILLISECONDS)) {
                throw new DeviceException("[sondeo_fte] Timeout !");
            }
            try {
                byte[] frame = this.frameParser.buildFrame(0, 1, null, 0);
                if (!this.uartService.writeData(frame)) {
                    throw new DeviceException("[sondeo_fte] Error escribiendo trama en BLE !");
                }
            } finally {
                this.commandLock.unlock();
            }
        } catch (InterruptedException e) {
            throw new DeviceException("[sondeo_fte] Interrupted !");
        }
    }

    /**
     * The serialized config is cut or zero-padded by Arrays.copyOf to exactly getPayloadSize bytes
     * before being sent as command 3.
     */
    public void writeConfig(MixerConfig cfg) throws DeviceException {
        try {
            if (!this.commandLock.tryLock(500L, TimeUnit.MILLISECONDS)) {
                throw new DeviceException("[WriteConfig] Timeout !");
            }
            try {
                byte[] buf = cfg.toBytes();
                byte[] data = Arrays.copyOf(buf, cfg.getPayloadSize());
                byte[] frame = this.frameParser.buildFrame(1, 3, data, data.length);
                this.uartService.writeData(frame);
            } finally {
                this.commandLock.unlock();
            }
        } catch (InterruptedException e) {
            throw new DeviceException("[WriteConfig] Interrupted !");
        }
    }

    public void writeConfigFte(byte flags) throws DeviceException {
        try {
            if (!this.commandLock.tryLock(500L, TimeUnit.MILLISECONDS)) {
                throw new DeviceException("[WriteConfig_fte] Timeout !");
            }
            try {
                // Enabling from mode 0 moves to 2, and disabling from mode 1 moves to 3.
                // isAdjustEnabled still reports 3 as on until a command 2 reply sets mode 1 or 0.
                if (flags == 1 && this.mode == 0) {
                    this.mode = 2;
                } else if (flags == 0 && this.mode == 1) {
                    this.mode = 3;
                }
                // The payload is always 8 bytes: the flag byte followed by seven zeros.
                byte[] data = {flags, 0, 0, 0, 0, 0, 0, 0};
                byte[] frame = this.frameParser.buildFrame(0, 3, data, data.length);
                this.uartService.writeData(frame);
            } finally {
                this.commandLock.unlock();
            }
        } catch (InterruptedException e) {
            throw new DeviceException("[WriteConfig_fte] Interrupted !");
        }
    }

    /**
     * Sends command 4 with no payload; a parameter 1, command 4 reply is reported as plain
     * success.
     */
    public void requestAdjustment() throws DeviceException {
        try {
            if (!this.commandLock.tryLock(500L, TimeUnit.MILLISECONDS)) {
                throw new DeviceException("[Ajusta] Timeout !");
            }
            try {
                byte[] frame = this.frameParser.buildFrame(1, 4, null, 0);
                this.uartService.writeData(frame);
            } finally {
                this.commandLock.unlock();
            }
        } catch (InterruptedException e) {
            throw new DeviceException("[Ajusta] Interrupted !");
        }
    }

    public void writeAdjust(byte target, byte adjustValue) throws DeviceException {
        try {
            if (!this.commandLock.tryLock(500L, TimeUnit.MILLISECONDS)) {
                throw new DeviceException("[Reajusta] Timeout !");
            }
            try {
                // target indexes settings.filters directly, so it must be a valid, non-negative
                // index; otherwise the array access throws before anything is written.
                ChannelEntry entry = this.settings.filters[target];
                // Bits 4 to 6 hold adjustValue, bits 2 and 3 hold entry.flag, and the low bits
                // hold entry.group. For example, adjustValue 5, flag 2 and group 1 give 0x50 |
                // 0x08 | 0x01 = 0x59.
                byte packed = (byte) ((adjustValue & 7) << 4 | (entry.flag & 3) << 2 | entry.group);
                // The payload is the target index, the packed byte, the channel and the sort key.
                byte[] data = {target, packed, entry.channel, entry.sortKey};
                byte[] frame = this.frameParser.buildFrame(1, 6, data, data.length);
                this.uartService.writeData(frame);
            } finally {
                this.commandLock.unlock();
            }
        } catch (InterruptedException e) {
            throw new DeviceException("[Reajusta] Interrupted !");
        }
    }

    /**
     * Clears the decoded device values; mode, settings, flagsD and flagsE are left as they are.
     */
    public void resetState() {
        this.flagsA = (byte) 0;
        this.flagsB = (byte) 0;
        this.flagsC = (byte) 0;
        this.deviceId = 0;
        this.deviceCode = 0;
        // Fourteen zeros, the same length as serialChars.
        this.serialText = "00000000000000";
        this.rawHigh = 0;
        this.rawLow = 0;
        this.combinedRaw = 0;
        this.statusA = (byte) 0;
        this.statusB = (byte) 0;
        this.statusC = (byte) 0;
        this.valueHigh1 = 0;
        this.valueLow1 = 0;
        this.combinedValue1 = 0;
    }

    /**
     * Steps run in order: drop the link if it is up, then unregister the receiver and unbind, then
     * stop the service and drop the reference. Exceptions from any step are caught here.
     */
    public void release() {
        try {
            if (this.connected) {
                disconnect();
            }
            if (this.serviceBound) {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.gattReceiver);
                this.context.unbindService(this.serviceConnection);
                this.serviceBound = false;
            }
            Service service = this.uartService;
            if (service != null) {
                service.stopSelf();
                this.uartService = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the values decoded from the previous device before connecting. getRemoteDevice throws
     * IllegalArgumentException for a malformed address. The outcome arrives later as a GATT
     * broadcast.
     */
    public void connect(String macAddress) {
        resetState();
        this.remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        this.uartService.connect(macAddress);
    }

    /**
     * connected is cleared at once, without waiting for the disconnected broadcast; when no
     * service is bound, only the flag changes.
     */
    public void disconnect() {
        BleUartService service = this.uartService;
        if (service != null) {
            service.disconnect();
        }
        this.connected = false;
    }

    public void requestFactoryData() throws DeviceException {
        try {
            if (!this.commandLock.tryLock(500L, TimeUnit.MILLISECONDS)) {
                throw new DeviceException("[factoryDataGet] Timeout !");
            }
            try {
                byte[] frame = this.frameParser.buildFrame(1, 35, null, 0);
                if (!this.uartService.writeData(frame)) {
                    throw new DeviceException("[factoryDataGet] Error escribiendo trama en BLE !");
                }
            } finally {
                this.commandLock.unlock();
            }
        } catch (InterruptedException e) {
            throw new DeviceException("[factoryDataGet] Interrupted !");
        }
    }

    /**
     * Reads the name straight from the bound service, so it requires uartService to be set.
     */
    public String getDeviceName() {
        return this.uartService.deviceName;
    }

    /**
     * The four hasFeature checks each test one bit of modeFlag: A is 0x02, D is 0x04, B is 0x08
     * and C is 0x10. For example, modeFlag 0x0A makes A and B true.
     */
    public boolean hasFeatureA() {
        return (this.settings.modeFlag & 2) != 0;
    }

    public boolean hasFeatureB() {
        return (this.settings.modeFlag & 8) != 0;
    }

    /**
     * Mode 3, set by writeConfigFte(0) from mode 1, still counts as enabled.
     */
    public boolean isAdjustEnabled() {
        int i = this.mode;
        return i == 1 || i == 3;
    }

    public boolean hasFeatureC() {
        return (this.settings.modeFlag & 16) != 0;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isNotifyEnabled() {
        return this.notifyEnabled;
    }

    public boolean hasFeatureD() {
        return (this.settings.modeFlag & 4) != 0;
    }

    /**
     * Sends command 8; a parameter 1, command 8 reply is passed to settings.readDcState.
     */
    public void readAdjust() throws DeviceException {
        try {
            if (!this.commandLock.tryLock(500L, TimeUnit.MILLISECONDS)) {
                throw new DeviceException("[ReadAdjust] Timeout !");
            }
            try {
                byte[] frame = this.frameParser.buildFrame(1, 8, null, 0);
                this.uartService.writeData(frame);
            } finally {
                this.commandLock.unlock();
            }
        } catch (InterruptedException e) {
            throw new DeviceException("[ReadAdjust] Interrupted !");
        }
    }

    /**
     * Sends command 2; a parameter 1, command 2 reply of at least 9 bytes is decoded by
     * settings.fromBytes.
     */
    public void readConfig() throws DeviceException {
        try {
            if (!this.commandLock.tryLock(500L, TimeUnit.MILLISECONDS)) {
                throw new DeviceException("[ReadConfig] Timeout !");
            }
            try {
                byte[] frame = this.frameParser.buildFrame(1, 2, null, 0);
                this.uartService.writeData(frame);
            } finally {
                this.commandLock.unlock();
            }
        } catch (InterruptedException e) {
            throw new DeviceException("[ReadConfig] Interrupted !");
        }
    }

    /**
     * Sends command 2 with first argument 0; processFrame sets mode from a parameter 0, command 2
     * reply.
     */
    public void readConfigFte() throws DeviceException {
        try {
            if (!this.commandLock.tryLock(500L, TimeUnit.MILLISECONDS)) {
                throw new DeviceException("[ReadConfig_fte] Timeout !");
            }
            try {
                byte[] frame = this.frameParser.buildFrame(0, 2, null, 0);
                this.uartService.writeData(frame);
            } finally {
                this.commandLock.unlock();
            }
        } catch (InterruptedException e) {
            throw new DeviceException("[ReadConfig_fte] Interrupted !");
        }
    }
}

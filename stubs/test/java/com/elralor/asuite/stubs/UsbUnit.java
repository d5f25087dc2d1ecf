// Stands in for what every Elralor USB unit (vendor 0x2D7D) shows Android: one vendor-specific
// interface with a bulk IN endpoint 0x81 (listed first, the app reads endpoint 0) and a bulk OUT
// endpoint (written as endpoint 1), attached through Robolectric's UsbManager shadow with
// permission granted. The units (Avant9UsbUnit, Avant6UsbUnit, AvantxUsbUnit) extend it with their
// own protocol; UsbUnitConnection, registered with @Config(shadows = UsbUnitConnection.class),
// routes the bulk transfers of every connection to the unit plugged in here.
package com.elralor.asuite.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

public abstract class UsbUnit {

    public static final int VENDOR_ID = 0x2D7D;

    /** The unit the shadowed connections talk to, or null. */
    static volatile UsbUnit plugged;

    /** The device as the UsbManager lists it; set by attach. */
    public UsbDevice device;

    /** Host to unit: one OUT transfer, handed to the unit's parser. */
    abstract void fromHost(byte[] buffer, int offset, int length);

    /** Unit to host: one IN transfer of at most length bytes, or -1 when nothing came within the timeout. */
    abstract int toHost(byte[] buffer, int offset, int length, int timeout);

    /** The serial number the device reports to Android, or null. */
    protected String usbSerial() {
        return null;
    }

    /** Forgets the plugged unit, so a leftover connection gets nothing. */
    public static void reset() {
        plugged = null;
    }

    /** Builds the device, lists it with permission granted and makes this the plugged unit. */
    protected final UsbDevice attach(Context context, String name, int productId, int outAddress, String productName) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(outAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface itf = new UsbInterface(0, 0, name, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        itf.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration cfg = new UsbConfiguration(1, name, 0, 50);
        cfg.setInterfaces(new Parcelable[] {itf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, productId, 0, 0, 0,
                "Elralor", productName, "1.0", new UsbConfiguration[] {cfg}, usbSerial(),
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return usbSerial(); }
                });
        plugged = this;
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Takes the device off the UsbManager's list; the unit's connections get nothing from then on. */
    protected final void detach(Context context) {
        shadowOf(usbManager(context)).removeUsbDevice(device);
        if (plugged == this) plugged = null;
    }

    /** Removes the unit and sends the detach broadcast, as Android does on unplug. */
    public void unplug(Context context) {
        detach(context);
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        context.sendBroadcast(intent);
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}

// Stands in for the bulk transfers of android.hardware.usb.UsbDeviceConnection, which Robolectric's
// own shadow does not serve for IN reads. Register it with @Config(shadows = UsbUnitConnection.class):
// every connection talks to the UsbUnit plugged in when it was opened, OUT transfers going to the
// unit's parser and IN transfers reading its replies, until it is closed or the unit is unplugged.
package com.elralor.asuite.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class UsbUnitConnection extends ShadowUsbDeviceConnection {
    private final UsbUnit unit = UsbUnit.plugged;
    private boolean closed;

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (unit == null || closed || UsbUnit.plugged != unit) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            unit.fromHost(buffer, offset, length);
            return length;
        }
        return unit.toHost(buffer, offset, length, timeout);
    }
}

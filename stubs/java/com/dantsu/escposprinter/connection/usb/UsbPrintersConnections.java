/*
 * Stand-in for the ESC/POS printer library (com.dantsu.escposprinter), which no registry here serves.
 * Written from the app's calls only. Finds the USB printer attached to the device: the first device
 * of UsbManager.getDeviceList() (in device-name order) whose device class or one of whose interface
 * classes is UsbConstants.USB_CLASS_PRINTER (7).
 */
package com.dantsu.escposprinter.connection.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.TreeMap;

public final class UsbPrintersConnections {
    private UsbPrintersConnections() {
    }

    /** A connection to the first attached USB printer, or null when there is none. */
    public static UsbConnection selectFirstConnected(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return null;
        }
        for (UsbDevice device : new TreeMap<>(usbManager.getDeviceList()).values()) {
            if (isPrinter(device)) {
                return new UsbConnection(usbManager, device);
            }
        }
        return null;
    }

    private static boolean isPrinter(UsbDevice device) {
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_PRINTER) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Stand-in for the ESC/POS printer library (com.dantsu.escposprinter), which no registry here serves.
 * Written from the app's calls only. A UsbConnection talks to a USB printer through the platform:
 * UsbManager.openDevice(device), claimInterface on the interface holding the device's first bulk
 * OUT endpoint, then bulkTransfer to that endpoint. The app must hold the USB permission for the
 * device (it asks for it with UsbManager.requestPermission).
 */
package com.dantsu.escposprinter.connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dantsu.escposprinter.connection.DeviceConnection;

public class UsbConnection extends DeviceConnection {
    private static final int CHUNK = 16384; // largest bulk transfer older Android versions accept
    private static final int TIMEOUT_MS = 5000;

    private final UsbManager usbManager;
    private final UsbDevice device;
    private UsbDeviceConnection link;
    private UsbInterface usbInterface;
    private UsbEndpoint endpoint;

    public UsbConnection(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
    }

    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public boolean isConnected() {
        return link != null;
    }

    @Override
    public UsbConnection connect() {
        if (isConnected()) {
            return this;
        }
        if (usbManager == null || device == null) {
            throw new IllegalStateException("No USB printer");
        }
        for (int i = 0; i < device.getInterfaceCount() && endpoint == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint ep = candidate.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbInterface = candidate;
                    endpoint = ep;
                    break;
                }
            }
        }
        if (endpoint == null) {
            throw new IllegalStateException("The USB device " + device.getDeviceName() + " has no bulk OUT endpoint");
        }
        UsbDeviceConnection opened = usbManager.openDevice(device);
        if (opened == null) {
            throw new IllegalStateException("Cannot open the USB printer " + device.getDeviceName());
        }
        if (!opened.claimInterface(usbInterface, true)) {
            opened.close();
            throw new IllegalStateException("Cannot claim the USB printer " + device.getDeviceName());
        }
        link = opened;
        return this;
    }

    @Override
    protected void transmit(byte[] bytes) {
        for (int offset = 0; offset < bytes.length; ) {
            int sent = link.bulkTransfer(endpoint, bytes, offset, Math.min(CHUNK, bytes.length - offset), TIMEOUT_MS);
            if (sent <= 0) {
                disconnect();
                throw new IllegalStateException("The USB printer does not accept data");
            }
            offset += sent;
        }
    }

    @Override
    public UsbConnection disconnect() {
        if (link != null) {
            link.releaseInterface(usbInterface);
            link.close();
            link = null;
        }
        return this;
    }
}

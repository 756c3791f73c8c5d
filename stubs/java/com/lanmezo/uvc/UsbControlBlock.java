/*
 * Stand-in for the UVC driver library's USB control block (a device and its native driver can't be had here):
 * it opens the USB device through the UsbManager and keeps the connection until close().
 */
package com.lanmezo.uvc;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

public class UsbControlBlock {
    private final UsbDevice device;
    private UsbDeviceConnection connection;

    public UsbControlBlock(UsbDevice device, UsbManager manager) {
        this.device = device;
        this.connection = manager.openDevice(device);
        if (connection == null) throw new IllegalStateException("Unable to open USB device " + device.getDeviceName());
    }

    UsbDevice getDevice() {
        return device;
    }

    boolean isOpen() {
        return connection != null;
    }

    public void close() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}

/*
 * Wraps one attached UVC USB device and tracks whether a Camera has been opened on it.
 * DeviceManager creates it, routes permission queries through it, calls connect once permission is
 * granted and calls disconnect on detach. The connected flag, the control block and the camera are
 * set together on connect and cleared together on disconnect.
 */
package com.lanmezo.uvc;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import java.util.Locale;

public class Device {
    private final DeviceManager deviceManager;
    private final UsbDevice usbDevice;
    private boolean isConnected = false;
    private UsbControlBlock ctrlBlock;
    private Camera camera;

    Device(DeviceManager deviceManager, UsbDevice usbDevice) {
        // Rejects null and any device failing isUvc, so every Device holds a matching USB device.
        if (!isUvc(usbDevice)) throw new IllegalArgumentException("Usb device is not UVC compatible");
        this.deviceManager = deviceManager;
        this.usbDevice = usbDevice;
    }

    public UsbDevice getDevice() {
        return usbDevice;
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean hasPermission() {
        return deviceManager.hasPermission(usbDevice);
    }

    public void requestPermission() {
        deviceManager.requestPermission(usbDevice);
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Does nothing when already connected. isConnected becomes true only after open and the
     * parameter update both succeed. If either throws, the finally block destroys the camera and
     * closes the control block, then the exception reaches the caller.
     */
    void connect() {
        if (!isConnected) {
            ctrlBlock = new UsbControlBlock(usbDevice, deviceManager.getUsbManager());
            try {
                camera = new Camera();
                camera.open(ctrlBlock);
                camera.updateCameraParams();
                isConnected = true;
            } finally {
                if (!isConnected) {
                    if (camera != null) {
                        camera.destroy();
                        camera = null;
                    }
                    ctrlBlock.close();
                    ctrlBlock = null;
                }
            }
        }
    }

    /**
     * Destroys the camera before closing the control block it was opened on. Does nothing when not
     * connected.
     */
    void disconnect() {
        if (isConnected) {
            if (camera != null) {
                camera.destroy();
                camera = null;
            }

            if (ctrlBlock != null) {
                ctrlBlock.close();
                ctrlBlock = null;
            }

            isConnected = false;
        }
    }

    static boolean isUvc(UsbDevice device) {
        // Accepts only devices whose device-level class is miscellaneous and whose subclass is 2.
        // Null yields false.
        return device != null && device.getDeviceClass() == UsbConstants.USB_CLASS_MISC && device.getDeviceSubclass() == 2;
    }

    static boolean corresponds(Device device, UsbDevice usbDevice) {
        // Compares with UsbDevice.equals. A null Device never corresponds.
        return device != null && device.getDevice().equals(usbDevice);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "id=%d, name=%s, class=%d, subclass=%d, isGranted=%b",
                usbDevice.getDeviceId(),
                usbDevice.getDeviceName(),
                usbDevice.getDeviceClass(),
                usbDevice.getDeviceSubclass(),
                hasPermission());
    }
}

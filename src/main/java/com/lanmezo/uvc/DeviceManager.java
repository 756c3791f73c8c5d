/*
 * Tracks at most one attached UVC device and moves it through attach, permission, connect and
 * detach, passing each step to the registered DeviceListener objects. start registers a
 * DeviceReceiver whose callbacks land on this object's onDevice and onPermission methods, and also
 * posts any UVC device already plugged in. stop unregisters the receiver and runs the detach path
 * for the current device. A Device is created on attach, connected when permission is granted, and
 * dropped and disconnected on detach or on a failed connection. One shared instance holds the
 * application context, the UsbManager and a Handler.
 */
package com.lanmezo.uvc;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceManager implements DeviceReceiver.DeviceReceiverCallback {
    private static final String TAG = "DeviceManager";

    @SuppressLint("StaticFieldLeak")
    private static volatile DeviceManager singleton = null;

    @NonNull
    private final Context context;
    private final UsbManager usbManager;
    private final Handler handler;
    private final List<DeviceListener> listeners = new ArrayList<>();

    private boolean isStarted = false;
    private final DeviceReceiver receiver = new DeviceReceiver(this);

    @Nullable
    private Device device;

    private DeviceManager(@NonNull Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Bound to the looper of the thread that first calls instance. findAlreadyAttachedDevice
        // posts to it, so that thread needs a running looper.
        this.handler = new Handler(Looper.myLooper());
    }

    public static DeviceManager instance(@NonNull Context context) {
        if (singleton == null) {
            synchronized (DeviceManager.class) {
                if (singleton == null) {
                    // Stores the application context, so keeping it in a static field does not
                    // hold on to an activity.
                    singleton = new DeviceManager(context.getApplicationContext());
                }
            }
        }
        return singleton;
    }

    /**
     * Setup {@link DeviceManager} and start listening USB events.
     */
    public void start() {
        if (isStarted) return;
        // Set before registering, so a repeated start call returns early.
        isStarted = true;

        receiver.register(context);

        dumpUsbDevices();
        findAlreadyAttachedDevice();
    }

    /**
     * Stop listening USB events and disconnect eventual connected device.
     */
    public void stop() {
        if (!isStarted) return;

        receiver.unregister(context);

        if (device != null) {
            // Reuses the detach path, so listeners hear onDeviceDetached and the camera is
            // released.
            onDeviceDetached(device.getDevice());
        }

        isStarted = false;
    }

    /**
     * Are we currently listening to USB events?
     */
    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Is a UVC device currently attached to the system?
     */
    public boolean hasDevice() {
        return device != null;
    }

    private void dumpUsbDevices() {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Log.d(TAG, usbDeviceToString(device));
        }
    }

    private void findAlreadyAttachedDevice() {
        if (hasDevice()) return;

        // Posts only the first UVC device found. It is handled later by onDeviceAttached on the
        // handler's thread, which checks hasDevice again.
        for (final UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (Device.isUvc(usbDevice)) {
                // call onDeviceAttached once event loop started
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDeviceAttached(usbDevice);
                    }
                });

                return;
            }
        }
    }

    public void addDeviceListener(DeviceListener listener) {
        listeners.add(listener);
    }

    public void removeDeviceListener(DeviceListener listener) {
        listeners.remove(listener);
    }

    @Nullable
    public Device getDevice() {
        return device;
    }

    @Override
    public void onPermissionGranted(@NonNull final UsbDevice usbDevice) {
        // Ignores permission results for any device other than the tracked one. If connect throws,
        // the device goes through onDeviceDetached instead, so listeners get a detach event and no
        // grant event.
        if (Device.corresponds(device, usbDevice)) {
            try {
                device.connect();
            } catch (Exception e) {
                // Unable to connect to UVC device/camera
                Log.e(TAG, "Unable to open USB camera", e);
                onDeviceDetached(usbDevice);
                return;
            }

            // Iterates over a copy, so a listener may add or remove listeners inside its callback
            // without disturbing the loop.
            for (DeviceListener listener : new ArrayList<>(listeners)) {
                listener.onDevicePermissionGranted(device);
            }
        }
    }

    @Override
    public void onPermissionDenied(@NonNull final UsbDevice usbDevice) {
        if (Device.corresponds(device, usbDevice)) {
            for (DeviceListener listener : new ArrayList<>(listeners)) {
                listener.onDevicePermissionDenied(device);
            }
        }
    }

    @Override
    public void onDeviceAttached(@NonNull final UsbDevice usbDevice) {
        // Ignore new devices if we already have one
        if (hasDevice()) return;

        // The Device constructor throws IllegalArgumentException for a non-UVC device.
        device = new Device(this, usbDevice);

        for (DeviceListener listener : new ArrayList<>(listeners)) {
            listener.onDeviceAttached(device);
        }

        // Try connecting to device if we already have permissions
        if (device.hasPermission()) {
            // When permission was granted earlier, connects at once instead of waiting for a
            // permission broadcast.
            onPermissionGranted(usbDevice);
        }
    }

    @Override
    public void onDeviceDetached(@NonNull final UsbDevice usbDevice) {
        if (!Device.corresponds(device, usbDevice)) return;

        final Device previousDevice = device;
        // Cleared before listeners are notified, so during their onDeviceDetached calls hasDevice
        // and getDevice already report no device.
        device = null;

        for (DeviceListener listener : new ArrayList<>(listeners)) {
            listener.onDeviceDetached(previousDevice);
        }

        // The disconnect runs only after every listener has been notified.
        if (previousDevice.isConnected()) {
            previousDevice.disconnect();
        }
    }

    void requestPermission(UsbDevice usbDevice) {
        usbManager.requestPermission(
                usbDevice,
                PendingIntent.getBroadcast(context, 0,
                        new Intent(DeviceReceiver.ACTION_USB_PERMISSION).setPackage(context.getPackageName()), 0));
    }

    boolean hasPermission(UsbDevice usbDevice) {
        return usbManager.hasPermission(usbDevice);
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    public static String usbDeviceToString(@NonNull UsbDevice device) {
        String manufacturer = null;
        String productName = null;

        // Manufacturer and product names are read only on API 21 and later. On older versions they
        // print as null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manufacturer = device.getManufacturerName();
            productName = device.getProductName();
        }

        return String.format(Locale.US, "UsbDevice{id=%d, name=%s, vendor=%d, product=%d, class=%d, subclass=%d, protocol=%d, manufacturer=%s, productName=%s}",
                device.getDeviceId(),
                device.getDeviceName(),
                device.getVendorId(),
                device.getProductId(),
                device.getDeviceClass(),
                device.getDeviceSubclass(),
                device.getDeviceProtocol(),
                manufacturer,
                productName);
    }
}

/*
 * Turns system USB broadcasts into calls on a DeviceReceiverCallback. These are attach and detach
 * events, plus permission results carried by the custom ACTION_USB_PERMISSION intent. Intents
 * without a device, or whose device fails Device.isUvc, are dropped before dispatch. register and
 * unregister must be paired on the same context.
 */
package com.lanmezo.uvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.support.annotation.NonNull;

public class DeviceReceiver extends BroadcastReceiver {
    static final String ACTION_USB_PERMISSION = "com.lanmezo.uvc.USB_PERMISSION";

    interface DeviceReceiverCallback {
        void onPermissionGranted(@NonNull UsbDevice device);
        void onPermissionDenied(@NonNull UsbDevice device);
        void onDeviceAttached(@NonNull UsbDevice device);
        void onDeviceDetached(@NonNull UsbDevice device);
    }

    /**
     * The instance initializer adds the three actions that onReceive handles.
     */
    private static final IntentFilter INTENT_FILTER = new IntentFilter() {{
        addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        addAction(ACTION_USB_PERMISSION);
    }};

    @NonNull
    private final DeviceReceiverCallback callback;

    public DeviceReceiver(@NonNull DeviceReceiverCallback callback) {
        this.callback = callback;
    }

    public void register(Context context) {
        // On API 33 and later, the receiver is registered with the not-exported flag, which those
        // versions take to state a receiver's export status. Earlier versions use the plain
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, INTENT_FILTER, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, INTENT_FILTER);
        }
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null) return;

        // String.valueOf turns a null action into "null", so the switch never sees null. Actions
        // that match no case produce no callback.
        String action = String.valueOf(intent.getAction());

        // Only UVC devices are of interest
        if (!Device.isUvc(device)) return;

        switch (action) {
            case ACTION_USB_PERMISSION:
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                // Reports a grant only if the extra says so and the UsbManager also confirms the
                // permission. A missing extra counts as a denial.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        && usbManager != null && usbManager.hasPermission(device)) {
                    callback.onPermissionGranted(device);
                } else {
                    callback.onPermissionDenied(device);
                }
                break;
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                callback.onDeviceAttached(device);
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                callback.onDeviceDetached(device);
                break;
        }
    }
}

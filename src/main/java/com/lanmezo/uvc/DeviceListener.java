package com.lanmezo.uvc;

import android.support.annotation.NonNull;

/**
 * Told by the DeviceManager when a UVC camera is attached or detached, and when its USB permission is granted or
 * denied.
 */
public interface DeviceListener {

    void onDeviceAttached(@NonNull Device device);

    void onDeviceDetached(@NonNull Device device);

    /**
     * Granted and denied are the two outcomes for the device's USB permission.
     */
    void onDevicePermissionGranted(@NonNull Device device);

    void onDevicePermissionDenied(@NonNull Device device);
}

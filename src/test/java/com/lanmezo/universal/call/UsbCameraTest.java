package com.lanmezo.universal.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.internal.view.UvcPreview;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

import org.junit.Test;

/** A USB (UVC) camera plugged into the device becomes the call's video source. */
public class UsbCameraTest extends InCallTestCase {

    @Test
    public void anAttachedUsbCameraBecomesTheVideoSourceOnceTheUserAllowsIt() throws Exception {
        final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        final UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d6b, 0x0102, 239, 2, 1, "Lanmezo",
                "Field camera", "1.0", new UsbConfiguration[0], "0001", false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        // Attached without permission, so the SDK has to ask the user for it.
        shadowOf(usb).addOrUpdateUsbDevice(camera, false);
        asGuest();
        // The SDK asked the user whether it may use the camera; the user allows it and the system says so.
        shadowOf(usb).addOrUpdateUsbDevice(camera, true);
        // The action the SDK's permission request is answered on; the package keeps the broadcast
        // within this app.
        app.sendBroadcast(new Intent("com.lanmezo.uvc.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, camera).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        final UvcPreview preview = view(R.id.universal_video_producer_uvc);
        during(preview::isShown);
        // The system's renderer gives the USB camera's preview its surface.
        final SurfaceTexture surface = new SurfaceTexture(0);
        // Set before the callback so the view's own texture is the one the callback hands over.
        preview.setSurfaceTexture(surface);
        preview.onSurfaceTextureAvailable(surface, 640, 480);
        expect("RTCCSTARTEDCAMERA");
        final Call call = Rtcc.instance().call().get();
        assertSame(UniversalService.getUvcProducer(), call.video().producer());
        // The remote party gets the USB camera's frames, at the usecase's 720p profile.
        during(() -> call.stats().videoWidthOut == 1280);
        assertEquals(720, call.stats().videoHeightOut);
    }
}

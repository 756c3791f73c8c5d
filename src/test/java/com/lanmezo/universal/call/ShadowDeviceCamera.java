package com.lanmezo.universal.call;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The device's camera (hardware the host lacks): Robolectric's camera with a torch, zoom and focus modes, whose
 * pictures are real JPEGs of the picture size, grey as the scene it films.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    /** The camera the SDK opened last. */
    static ShadowDeviceCamera current;

    /**
     * The real camera, passed to the picture callback as the camera that took the picture.
     */
    @RealObject private Camera camera;
    /**
     * Set after the first read, so the torch, focus and zoom keys are written only once per
     * camera.
     */
    private boolean equipped;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        // Recorded on every read of the parameters, including the one takePicture makes.
        current = this;
        final Camera.Parameters parameters = super.getParameters();
        if (!equipped) {
            equipped = true;
            parameters.set("flash-mode-values", "off,torch");
            parameters.set("flash-mode", "off");
            parameters.set("focus-mode-values", "auto,continuous-video");
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "30");
            parameters.set("zoom", "0");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Read through getParameters, so taking a picture also marks this camera as current and
        // adds the extra keys.
        final Camera.Size size = getParameters().getPictureSize();
        final Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // The shutter is reported before the JPEG arrives.
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}

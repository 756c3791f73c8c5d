/*
 * Checks both sides of the in-band camera controls. As host, the remote bar's taps become
 * commands, and the buttons are enabled or activated by what the remote party reports. As guest,
 * the call screen applies the remote party's commands to the camera and answers each with its
 * report. Every expect advances one shared cursor, so across a test the commands must arrive in
 * the order they are listed.
 */
package com.lanmezo.universal.call;

import static com.lanmezo.universal.internal.view.CallButtonImageView.Type.FLASH;
import static com.lanmezo.universal.internal.view.CallButtonImageView.Type.GEOLOCATION;
import static com.lanmezo.universal.internal.view.CallButtonImageView.Type.SNAPSHOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.VideoModule;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

/** The host's remote bar sends its commands; the guest's call screen answers the remote party's commands. */
public class RemoteControlTest extends InCallTestCase {

    @Test
    public void theHostsRemoteBarSendsItsCommandsAsTheGuestsStateAllows() throws Exception {
        asHost();
        // The remote light waits for the guest's camera to report a torch.
        assertFalse(button(FLASH, true).isEnabled());
        remote("RTCCSTARTEDCAMERA");
        remote("RTCCTORCHAVAILABLE");
        click(FLASH, true);
        expect("RTCCSTARTLIGHT");
        remote("RTCCSTARTEDLIGHT");
        // Activated only once the remote party has confirmed with RTCCSTARTEDLIGHT.
        assertTrue(button(FLASH, true).isActivated());
        click(FLASH, true);
        click(SNAPSHOT, true);
        click(GEOLOCATION, true);
        // These are looked for after the RTCCSTARTLIGHT already expected, and in this order.
        expect("RTCCSTOPLIGHT", "RTCCSNAPSHOT", "RTCCSTARTLOCATION");
    }

    @Test
    public void theGuestsCameraFollowsTheRemoteCommands() throws Exception {
        asGuest();
        // Opening the call screen alone sends these two, the camera report first.
        expect("RTCCSTARTEDCAMERA", "RTCCTORCHAVAILABLE");
        final MyVideoProducerCameraView camera = view(R.id.universal_video_producer_camera);
        remote("RTCCSTARTHOLD");
        expect("RTCCSTARTEDHOLD");
        assertTrue(camera.isPaused());
        remote("RTCCSTOPHOLD");
        expect("RTCCSTOPPEDHOLD");
        remote("RTCCSTARTLIGHT");
        expect("RTCCSTARTEDLIGHT");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, ShadowDeviceCamera.current.getParameters().getFlashMode());
        remote("RTCCSTOPLIGHT");
        expect("RTCCSTOPPEDLIGHT");
        remote("RTCCZOOMCAMERA8000");
        // The zoom request 8000 comes back as 7FFF and sets the camera's zoom to 15.
        expect("RTCCZOOMEDCAMERA7FFF");
        assertEquals(15, ShadowDeviceCamera.current.getParameters().getZoom());
        remote("RTCCFOCUS");
        // Focus gets no reply command; only the camera's autofocus request is checked.
        assertTrue(ShadowDeviceCamera.current.hasRequestedAutoFocus());
        remote("RTCCSTOPCAMERA");
        expect("RTCCSTOPPEDCAMERA");
        assertFalse(Rtcc.instance().call().get().video().isSending());
        remote("RTCCSTARTCAMERA");
        expect("RTCCSTARTEDCAMERA");
    }

    @Test
    public void aRemoteCameraSwitchWaitsForTheGuestsConsent() throws Exception {
        asGuest();
        expect("RTCCSTARTEDCAMERA");
        final MyVideoProducerCameraView camera = view(R.id.universal_video_producer_camera);

        remote("RTCCSETCAMERAFRONT");
        this.<AlertDialog>dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        during(() -> true);
        assertEquals(VideoModule.CameraSource.BACK, camera.getSource());

        remote("RTCCSETCAMERAFRONT");
        this.<AlertDialog>dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting restarts the camera; this RTCCSTARTEDCAMERA must come after the one already
        // expected above.
        expect("RTCCSETTEDCAMERAFRONT", "RTCCSTOPPEDCAMERA", "RTCCSTARTEDCAMERA");
        // Id 1 is the front camera that newProcess registers before each test.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // Already on the front camera: the guest just says so.
        remote("RTCCSETCAMERAFRONT");
        expect("RTCCSETTEDCAMERAFRONT");
    }
}

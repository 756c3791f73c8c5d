/*
 * Drives each button of the guest's local bar and checks where the tap lands: the session status,
 * the audio and video modules, the camera view, the dialogs and intents the activity starts, and
 * the in-band commands the remote party got. Each test opens the call screen from a configuration,
 * then taps through the bar in sequence. It waits on the resulting state before the next tap,
 * since the camera source, the pause and the screen share decide whether FLASH, ERASE and
 * SHARE_STOP are enabled. A shadow camera replaces the picture Robolectric hands over with a real
 * JPEG.
 */
package com.lanmezo.universal.call;

import static com.lanmezo.universal.internal.view.CallButtonImageView.Type.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.OverlayPermissionDialog;
import com.lanmezo.universal.internal.ui.ShareDialog;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.VideoModule;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The guest's local bar on the call screen; each tap reaches the call, the camera or the remote party. */
@Config(shadows = LocalBarTest.PictureCamera.class)
public class LocalBarTest extends CallScreenTestCase {

    /** A guest calling an expert, with every button the local bar can have. */
    private CallActivity open() throws Exception {
        return openCallScreen(new Configuration.Builder().mode(Input.Mode.PHONE).appid("app1").uid("guest-7")
                .calleeId("alice").buttons("0,1,2,3,4,5,6,7,9,10,14,15,16,17").build());
    }

    /**
     * Hang-up goes through a confirmation dialog: the negative answer must leave the session
     * ACTIVE, and only the positive one brings it to IDLE and finishes the activity.
     */
    @Test
    public void hangingUpAsksFirst() throws Exception {
        final CallActivity activity = open();
        click(HANGUP);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> true);
        // Read after the negative answer, so a hang-up that skipped the confirmation would fail
        // here.
        assertEquals(Universal.Status.ACTIVE, Universal.status());

        click(HANGUP);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // IDLE is polled for, not asserted at once, after the positive answer.
        until(() -> Universal.status() == Universal.Status.IDLE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCameraGoesBothWaysAndTheButtonsDriveItAndTheSound() throws Exception {
        final CallActivity activity = open();
        final MyVideoProducerCameraView camera = startCamera();
        // The camera starts on the FRONT source, so the BACK source only comes from the
        // VIDEO_SOURCE tap below.
        assertEquals(VideoModule.CameraSource.FRONT, camera.getSource());
        // What the camera films reaches the remote party, whose video comes back on the large view.
        cameraFrame(camera, 0x50);
        // The same 0x50 value put into the camera frame is the one looked for in the remote video.
        untilRemoteVideoShows(0x50);

        click(MICRO);
        until(() -> call.audio().isRecorderMuted());
        click(MICRO);
        until(() -> !call.audio().isRecorderMuted());
        // The route is taken before the tap, so the check compares against the next route after
        // the one in use, whatever that starting route is.
        final AudioModule.AudioRoute route = call.audio().route();
        click(AUDIO_SOURCE);
        until(() -> call.audio().route() == route.next());

        click(VIDEO_SOURCE);
        // The back camera has a torch.
        until(() -> button(FLASH, false).isEnabled());
        assertEquals(VideoModule.CameraSource.BACK, camera.getSource());
        click(FLASH);
        assertTrue(camera.isFlashEnabled());

        click(VIDEO_PAUSE_RESUME);
        // While the video holds, there is a still picture to erase drawings from.
        until(() -> camera.isPaused() && button(ERASE, false).isEnabled());
        // A count rather than a contains check: an RTCCERASE may already be in the list, so only a
        // count that grows by exactly one proves this tap sent one.
        final int erased = Collections.frequency(remoteGot(), "RTCCERASE");
        click(ERASE);
        assertEquals(erased + 1, Collections.frequency(remoteGot(), "RTCCERASE"));
        click(VIDEO_PAUSE_RESUME);
        until(() -> !camera.isPaused());

        click(VIDEO);
        until(() -> !call.video().isSending());
        // With video stopped, the producer wrapper is GONE, not merely INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.universal_video_producer_wrapper).getVisibility());
        click(VIDEO);
        until(() -> call.video().isSending());
        // Checked in one pass at the end; containsAll ignores order and repeats, so this proves
        // each command reached the remote party at least once.
        assertTrue(remoteGot().containsAll(Arrays.asList("RTCCEARSPEAKER", "RTCCSETTEDCAMERAREAR",
                "RTCCSTARTEDLIGHT", "RTCCSTARTEDHOLD", "RTCCSTOPPEDHOLD")));
    }

    @Test
    public void theShareButtonsOpenTheirChoosers() throws Exception {
        final CallActivity activity = open();
        startCamera();

        click(SHARE_MEDIA);
        // The ShareDialog fragment is found by its simple class name used as its tag; if it is
        // absent, the next line fails with a NullPointerException.
        final DialogFragment share = (DialogFragment) activity.getFragmentManager().findFragmentByTag(ShareDialog.class.getSimpleName());
        assertTrue(share.getDialog().isShowing());
        // Cancelled rather than answered through a button; both the selecting and the cancelled
        // media commands must then be in the remote list.
        share.getDialog().cancel();
        until(() -> true);
        assertTrue(remoteGot().containsAll(Arrays.asList("RTCCSELECTINGMEDIA", "RTCCCANCELLEDMEDIA")));

        // A snapshot of the camera is shared as a picture, until the user stops it.
        click(SNAPSHOT);
        until(() -> call.screenshare().isSending() && button(SHARE_STOP, false).isEnabled());
        click(SHARE_STOP);
        until(() -> !call.screenshare().isSending());

        // The photo is taken with the device's camera app, once the call has let the camera go.
        installCameraApp();
        click(SHARE_PHOTO);
        // Half a second of main-looper time passes before the started activity is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        final Intent photo = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        // EXTRA_OUTPUT must be present, since it gives the camera app the location to write the
        // photo to.
        assertNotNull(photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // Casting the screen needs the overlay permission first, then the system's consent to the capture.
        click(SCREENCAST);
        final DialogFragment permission = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(OverlayPermissionDialog.class.getSimpleName());
        ((AlertDialog) permission.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> true);
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // Granted before the result comes back, so the activity sees the permission when it checks
        // on its return.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        until(() -> true);
        // The MEDIA_PROJECTION consent request is started only once the overlay permission result
        // has come back.
        assertEquals(CallActivity.RequestCodes.MEDIA_PROJECTION, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(2, Collections.frequency(remoteGot(), "RTCCSCREENCAST0"));
    }

    /**
     * Registers a camera app whose activity answers IMAGE_CAPTURE in the DEFAULT category. An
     * implicit start resolves only to activities with that category, and without this app
     * SHARE_PHOTO has no activity to start.
     */
    private void installCameraApp() {
        final ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.CaptureActivity");
        final ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(camera);
        final IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);
    }

    /** The device's camera, whose pictures are JPEGs (Robolectric's hands over an empty one). */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Robolectric fills this with the Camera being shadowed; it is passed back as the
         * callback's camera argument.
         */
        @RealObject
        private Camera camera;

        /**
         * Encodes a blank 64x48 RGB image as JPEG and hands the bytes straight to the jpeg
         * callback on the calling thread. The shutter and raw callbacks are never called.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            final ByteArrayOutputStream picture = new ByteArrayOutputStream();
            try {
                ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
            } catch (IOException e) {
                // An encoding failure becomes an unchecked exception, so it fails the test at the
                // tap.
                throw new IllegalStateException(e);
            }
            jpeg.onPictureTaken(picture.toByteArray(), camera);
        }
    }
}

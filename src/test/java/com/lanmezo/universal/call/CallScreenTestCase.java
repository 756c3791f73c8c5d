package com.lanmezo.universal.call;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.support.v4.content.FileProvider;
import android.hardware.Camera;
import android.view.View;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.cloud.CloudTestCase;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.CallOverlay;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.Size;
import com.lanmezo.universal.model.Configuration;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.VideoModule;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.ShadowJni;

/**
 * A session ACTIVE with the call screen the SDK opened, used as its user would: taps on the bars,
 * and the remote party (the engine stand-in) sending its in-band commands.
 */
public abstract class CallScreenTestCase extends CloudTestCase {

    /**
     * Set by openCallScreen(); null until then.
     */
    protected ActivityController<CallActivity> screen;
    protected Call call;

    /**
     * The device has a front camera too, so the local bar offers to switch; the back one (0) has a torch. The SDK
     * reads the cameras once, into VideoModule.CameraSource's constants, which an earlier test of this process may
     * have read from a one-camera device: they are read again now, and again once the test is over.
     */
    @Before
    public void addFrontCamera() throws Exception {
        final Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // Runs CameraSource's static initializer again so its constants see two cameras. Without
        // it they keep whatever an earlier test of the process read.
        RobolectricInternals.performStaticInitialization(VideoModule.CameraSource.class);
        final Camera back = Camera.open(0);
        final Camera.Parameters parameters = back.getParameters();
        // The torch is offered only through camera 0's flash modes, so the front camera has none.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        back.setParameters(parameters);
        back.release();
        // Cleared before the test as well, in case an earlier test outside this class left paths
        // of another app behind.
        forgetFilePaths();
    }

    /**
     * Puts back the one-camera device of the other tests, and forgets what outlives this test's app: its file paths
     * and the floating call.
     */
    @After
    public void restoreDevice() throws Exception {
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Clears first so camera 1 does not outlive the test. Then CameraSource is read again, so
        // the next test sees one back camera.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        RobolectricInternals.performStaticInitialization(VideoModule.CameraSource.class);
        forgetFilePaths();
        // CallOverlay's static singleton would outlive the test. Nulling it keeps an overlay from
        // this test out of the next one.
        final Field overlay = CallOverlay.class.getDeclaredField("singleton");
        overlay.setAccessible(true);
        overlay.set(null, null);
    }

    /** FileProvider keeps the file paths of the first app that asked, whose folders go with its test. */
    private static void forgetFilePaths() throws Exception {
        // Reaches FileProvider's private static sCache by name; renaming that field in the library
        // breaks this.
        final Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    protected CallActivity openCallScreen(String link) throws Exception {
        Universal.start(link);
        return openCallScreen();
    }

    protected CallActivity openCallScreen(Configuration configuration) throws Exception {
        Universal.start(configuration);
        return openCallScreen();
    }

    /** Waits for the active call, then runs the call screen the SDK started for it. */
    protected CallActivity openCallScreen() throws Exception {
        // The SDK only asks for the call screen once the session is ACTIVE, so started() could
        // fail before then.
        until(() -> Universal.status() == Universal.Status.ACTIVE);
        // Robolectric records the start request without running it. The activity is built from
        // that intent, and setup() takes it through create, start and resume.
        screen = Robolectric.buildActivity(CallActivity.class, started(CallActivity.class)).setup();
        // get() expects the call to exist once the session is ACTIVE.
        call = Rtcc.instance().call().get();
        until(() -> true);
        return screen.get();
    }

    /** The display hands the local preview its surface, and the camera starts. */
    protected MyVideoProducerCameraView startCamera() throws Exception {
        final MyVideoProducerCameraView camera = screen.get().findViewById(R.id.universal_video_producer_camera);
        // The texture name 0 is arbitrary; the view is handed its own size as the surface size.
        camera.onSurfaceTextureAvailable(new SurfaceTexture(0), camera.getWidth(), camera.getHeight());
        until(() -> camera.getPreviewSize() != null);
        return camera;
    }

    /** The camera delivers a grey NV21 frame of this luma, on its own thread. */
    protected static void cameraFrame(MyVideoProducerCameraView camera, int luma) throws Exception {
        final Size size = camera.getPreviewSize();
        final int pixels = size.width * size.height;
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter of it, so 1.5
        // bytes per pixel. For 640x480 that is 307200 luma bytes plus 153600 chroma bytes, 460800
        // in all.
        final byte[] nv21 = new byte[pixels * 3 / 2];
        Arrays.fill(nv21, 0, pixels, (byte) luma);
        // 0x80 is neutral chroma, so the frame is a pure grey of the given luma.
        Arrays.fill(nv21, pixels, nv21.length, (byte) 0x80);
        // The frame arrives off the main thread, as from a camera. The join returns only once
        // onPreviewFrame has run.
        final Thread thread = new Thread(() -> camera.onPreviewFrame(nv21, null));
        thread.start();
        thread.join();
    }

    /** Waits until the large view shows the remote video in this grey, laid out over the next frames. */
    protected void untilRemoteVideoShows(int luma) throws Exception {
        final MyVideoConsumerView remote = screen.get().findViewById(R.id.universal_consumer_view);
        until(() -> {
            // Each check moves the main looper on by about one frame, so the view lays out and
            // draws between checks.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // The width is checked first, so no snapshot is taken of a view that has not been laid
            // out.
            return remote.getWidth() > 0 && remote.snapshot().getPixel(2, 2) == Color.rgb(luma, luma, luma);
        });
    }

    /** The next activity of this type the app was asked to start; the others are passed over. */
    protected Intent started(Class<?> type) {
        Intent intent;
        // Intents read here are consumed, including those of other types, so a later call cannot
        // find them.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        fail(type.getSimpleName() + " not started");
        // Never reached, since fail throws; it only satisfies the compiler.
        return null;
    }

    /** The user taps this button of the local bar, or of the host's remote bar. */
    protected void click(CallButtonImageView.Type type, boolean remote) throws Exception {
        final View button = button(type, remote);
        // performClick runs the listener even on a disabled view, so the enabled state is checked
        // here.
        assertTrue(type + " enabled", button.isEnabled());
        button.performClick();
        until(() -> true);
    }

    protected View button(CallButtonImageView.Type type, boolean remote) {
        final CallButtonBar bar = screen.get().findViewById(remote ? R.id.universal_call_bar_remote : R.id.universal_call_local_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            final View button = bar.getChildAt(i);
            // Only direct children of the bar are searched.
            if (button instanceof CallButtonImageView && ((CallButtonImageView) button).getType() == type) return button;
        }
        throw new AssertionError(type + " not on the bar");
    }

    protected void click(CallButtonImageView.Type type) throws Exception {
        click(type, false);
    }

    /** The remote party sends this in-band command. */
    protected void remoteSends(String payload) throws Exception {
        ShadowJni.remoteSendInBand(payload.getBytes(StandardCharsets.UTF_8));
        until(() -> true);
    }

    /** The in-band payloads the remote party got, in order. */
    protected static List<String> remoteGot() {
        final List<String> payloads = new ArrayList<>();
        for (String received : ShadowJni.remoteReceived()) {
            // The limit of 3 keeps any spaces inside the payload; only "inband" entries are kept,
            // and their third part is the payload.
            final String[] parts = received.split(" ", 3);
            if (parts[0].equals("inband")) payloads.add(parts[2]);
        }
        return payloads;
    }
}

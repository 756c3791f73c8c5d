package com.lanmezo.universal.call;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.cloud.CloudTestCase;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.ScreenCastOverlay;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.uvc.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.util.ExceptionEvent;

import stubs.ShadowJni;

/**
 * A session ACTIVE with the call screen the SDK opened up (drawn with the host's real graphics), the engine stand-in
 * playing the remote party, and the device's camera filming: the user clicks and answers on the screen, the remote
 * party sends its in-band commands and the test reads what the remote party got back.
 */
@Config(shadows = ShadowDeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class InCallTestCase extends CloudTestCase {

    /**
     * Stays null until callScreen runs; closeCallScreen skips teardown while it is null.
     */
    protected ActivityController<CallActivity> screen;
    /** How many of the remote party's received commands {@link #expect} went past. */
    private int seen;

    /** What the SDK's listeners threw while handling events (the event bus catches it). */
    protected final List<Exception> faults = new ArrayList<>();

    /**
     * Each test is a new process of the app (its process-wide singletons made again), on a device that films with a
     * back camera (0, from the host set-up) and a front one.
     */
    @Before
    public void newProcess() throws Exception {
        // Clears each class's static "singleton" field so that the next use builds a fresh
        // instance. If a field is renamed, getDeclaredField throws and every test fails here.
        for (Class<?> type : new Class<?>[]{ScreenCastOverlay.class, DeviceManager.class}) {
            final Field singleton = type.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        // Registering puts onFault on the event bus, so exceptions thrown by listeners reach the
        // faults list.
        Rtcc.instance().bus().register(this);
        // VideoModule.CameraSource reads the cameras once per Robolectric sandbox; the NATIVE graphics give these
        // tests a sandbox of their own.
        final Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** A guest of the one-to-one reference calls the expert, who answers. */
    protected CallActivity asGuest() throws Exception {
        Universal.start(cloud.url() + "call/call1Uid?uid=guest-7&calleeid=alice&displayname=Case%2042");
        return callScreen();
    }

    /** The agent alice calls her colleague bob as the host, with the remote bar of her usecase. */
    protected CallActivity asHost() throws Exception {
        registerAgent("reg-alice", "4321");
        callAgent("bob");
        return callScreen();
    }

    /** Waits for the session to go ACTIVE, then brings up the call screen it started, as Android would. */
    private CallActivity callScreen() throws Exception {
        until(() -> Universal.status() == Universal.Status.ACTIVE);
        Intent intent;
        // Activities started before the call screen are skipped. If the queue runs out first, the
        // assertion fails instead of looping.
        do {
            intent = shadowOf(app).getNextStartedActivity();
            assertNotNull("the call screen is started", intent);
        } while (!CallActivity.class.getName().equals(intent.getComponent().getClassName()));
        // setup() takes the activity through create, start and resume, as Android does when it
        // shows a screen.
        screen = Robolectric.buildActivity(CallActivity.class, intent).setup();
        // The system's renderer gives the camera preview its surface once the screen is drawn.
        this.<MyVideoProducerCameraView>view(R.id.universal_video_producer_camera)
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        return screen.get();
    }

    @Event
    public void onFault(ExceptionEvent<?> fault) {
        faults.add(fault.exception());
    }

    /** The user leaves the call screen, which lets go of the session (its in-band pipe among others). */
    @After
    public void closeCallScreen() {
        // A test may already have destroyed the screen (by rebuilding it from saved state), so it
        // is destroyed again only while still alive.
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        // Checked after the teardown, so faults raised while the screen closes also fail the test.
        assertTrue("the SDK's listeners threw " + faults, faults.isEmpty());
    }

    /** Runs the system until the condition holds, its clock going on frame by frame as the screen draws. */
    protected void during(Callable<Boolean> condition) throws Exception {
        until(() -> {
            // 16 ms is about one frame at 60 Hz. Each check first advances the main looper by that
            // much.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return condition.call();
        });
    }

    protected <T extends View> T view(int id) {
        return screen.get().findViewById(id);
    }

    /** The remote party sends an in-band command, in its wire form ("RTCC..."). */
    protected void remote(String command) throws Exception {
        ShadowJni.remoteSendInBand(command.getBytes());
        // Lets one frame pass, so the SDK has handled the command before the test goes on.
        during(() -> true);
    }

    /** The in-band commands the remote party received, in order. */
    protected static List<String> received() {
        final List<String> commands = new ArrayList<>();
        for (String line : ShadowJni.remoteReceived()) {
            // Keeps what follows the space after the second field, e.g. "inband 3 RTCCSNAPSHOT"
            // gives "RTCCSNAPSHOT". Lines of other kinds are dropped.
            if (line.startsWith("inband ")) commands.add(line.substring(line.indexOf(' ', 7) + 1));
        }
        return commands;
    }

    /**
     * Waits until the remote party has received commands starting so, next and in this order (others may come
     * between); returns the last one.
     */
    protected String expect(String... commands) throws Exception {
        for (String command : commands) {
            during(() -> next(command) >= 0);
            // Moves the cursor past the match, so the next command must arrive after this one.
            // Commands are matched by prefix.
            seen = next(command) + 1;
        }
        return received().get(seen - 1);
    }

    private int next(String command) {
        final List<String> received = received();
        // Starts at the cursor, so a command already matched by an earlier expect is never counted
        // twice.
        for (int i = seen; i < received.size(); i++) if (received.get(i).startsWith(command)) return i;
        return -1;
    }

    /** The user clicks the button of this type on the local or the remote bar. */
    protected void click(CallButtonImageView.Type type, boolean remote) throws Exception {
        final View button = button(type, remote);
        // performClick would run the listener even on a disabled view. The assertion keeps the
        // test from pressing a button the user could not.
        assertTrue(type + " can be clicked", button.isEnabled());
        button.performClick();
        during(() -> true);
    }

    protected View button(CallButtonImageView.Type type, boolean remote) {
        final CallButtonBar bar = view(remote ? R.id.universal_call_bar_remote : R.id.universal_call_local_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            final View child = bar.getChildAt(i);
            if (child instanceof CallButtonImageView && ((CallButtonImageView) child).getType() == type) return child;
        }
        // Fails the test when the bar does not carry this button type.
        throw new AssertionError(type + " is not on the bar");
    }

    /** The dialog showing now, after the system ran what was pending. */
    protected <T extends Dialog> T dialog() throws Exception {
        // Waits until the newest dialog is showing. A dialog that was already showing before is
        // returned at once.
        during(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        @SuppressWarnings("unchecked") final T dialog = (T) ShadowDialog.getLatestDialog();
        return dialog;
    }
}

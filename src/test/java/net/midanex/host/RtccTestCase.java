/*
 * Provides the base for the Robolectric tests of the SDK. Before each test it grants the needed
 * permissions, registers a back camera, initialises the Rtcc singleton and puts an Events recorder
 * on its bus. After each test it brings the SDK back to IDLE and clears the singleton. Tests act
 * on the SDK, then call until(), which pumps ShadowJni and the main looper until a condition
 * holds, and read the recorded events. connect() and callActive() wrap the sign-in and call setup
 * that many tests share.
 */
package net.midanex.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import net.midanex.sdk.Call;
import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;
import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;
import net.midanex.sdk.event.datachannel.DataChannelAckEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.global.ConnectionEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.LockEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.event.meetingpoint.UpdateEvent;
import net.midanex.sdk.event.presence.PresenceRequestEvent;
import net.midanex.sdk.event.presence.PresenceUpdateEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.event.presence.RosterEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.ShadowJni;

/**
 * A host app around the SDK: permissions granted, a back camera, Rtcc initialised and every SDK event recorded. The
 * engine stand-in plays the remote party.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RtccTestCase {

    protected Application app;
    protected Rtcc rtcc;
    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * recorder.
     */
    protected final Events events = new Events();

    @Before
    public void setUpRtcc() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA);
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0, facing back, is the one camera this setup registers.
        ShadowCamera.addCameraInfo(0, back);
        // Rtcc.instance() is read only after init, which builds the singleton on this test's app.
        Rtcc.init(app);
        rtcc = Rtcc.instance();
        // The recorder is registered before any test step, so no event posted afterwards is
        // missed.
        rtcc.bus().register(events);
    }

    /** Leaves the SDK idle through its own paths, then lets the next test init a fresh singleton on its own app. */
    @After
    public void tearDownRtcc() throws Exception {
        if (rtcc.status() != Rtcc.Status.IDLE) {
            // Dropping the network sends the SDK through NETWORK_LOST before disconnect. The wait
            // also accepts IDLE in case the SDK got there on its own.
            ShadowJni.dropNetwork();
            until(() -> rtcc.status() == Rtcc.Status.NETWORK_LOST || rtcc.status() == Rtcc.Status.IDLE);
            rtcc.disconnect();
            until(() -> rtcc.status() == Rtcc.Status.IDLE);
        }
        ShadowJni.reset();
        // The private static instance field is set to null through reflection, so the next test's
        // Rtcc.init makes a new singleton.
        final Field instance = Rtcc.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the engine thread and the main looper until the condition holds (other SDK threads are polled). */
    protected static void until(Callable<Boolean> condition) throws Exception {
        // Five seconds from the first call, but the deadline is only checked after a failed round,
        // so a condition already true returns at once.
        final long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowJni.idle();
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked only after both the engine and the main looper have been
            // pumped in this round.
            if (condition.call()) {
                // Events the engine's threads posted before the state they set are delivered too.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (System.currentTimeMillis() > deadline) fail("condition not met in time");
            // The 1 ms sleep gives the SDK threads that are not pumped here time to run.
            Thread.sleep(1);
        }
    }

    protected <U extends User> U connect(User.Builder<U, ?> builder) throws Exception {
        final U user = rtcc.connect(builder);
        // The returned user is REGISTERED, and U keeps the builder's own user type.
        until(() -> user.status() == User.Status.REGISTERED);
        return user;
    }

    /** Connects an internal user and calls uid until the remote party has answered. */
    protected Call callActive(String uid) throws Exception {
        connect(User.internal("app1", "c0ffee"));
        rtcc.call().create(uid);
        // get() can be null until the created call exists, so the null check must come before
        // status().
        until(() -> rtcc.call().get() != null && rtcc.call().get().status() == Call.Status.ACTIVE);
        return rtcc.call().get();
    }

    /** Every event the SDK posted, in order. */
    public static class Events {
        /**
         * Events are kept in the order the handlers were called.
         */
        final List<Object> all = new ArrayList<>();

        /**
         * isInstance lets a supertype collect every subtype, in recorded order; an empty list
         * means none.
         */
        public <T> List<T> of(Class<T> type) {
            final List<T> found = new ArrayList<>();
            for (Object event : all) if (type.isInstance(event)) found.add(type.cast(event));
            return found;
        }

        /**
         * Returns null when none of the type was recorded, which is the condition many until()
         * calls wait on.
         */
        public <T> T last(Class<T> type) {
            final List<T> found = of(type);
            return found.isEmpty() ? null : found.get(found.size() - 1);
        }

        /**
         * Three event classes are named StatusEvent (global, call and meetingpoint), so they are
         * written out in full. Only types with an on method here are added to all.
         */
        @Event public void on(net.midanex.sdk.event.global.StatusEvent e) { all.add(e); }
        @Event public void on(ConnectionEvent e) { all.add(e); }
        @Event public void on(RegistrationEvent e) { all.add(e); }
        @Event public void on(net.midanex.sdk.event.call.StatusEvent e) { all.add(e); }
        @Event public void on(AudioEvent e) { all.add(e); }
        @Event public void on(AudioRouteEvent e) { all.add(e); }
        @Event public void on(VideoEvent e) { all.add(e); }
        @Event public void on(VideoProfileEvent e) { all.add(e); }
        @Event public void on(ScreenshareEvent e) { all.add(e); }
        @Event public void on(RecordingEvent e) { all.add(e); }
        @Event public void on(ParticipantEvent e) { all.add(e); }
        @Event public void on(ParticipantsEvent e) { all.add(e); }
        @Event public void on(FloorEvent e) { all.add(e); }
        @Event public void on(net.midanex.sdk.event.meetingpoint.StatusEvent e) { all.add(e); }
        @Event public void on(RequestEvent e) { all.add(e); }
        @Event public void on(LockEvent e) { all.add(e); }
        @Event public void on(UpdateEvent e) { all.add(e); }
        @Event public void on(ErrorEvent e) { all.add(e); }
        @Event public void on(DataChannelOutOfBandEvent e) { all.add(e); }
        @Event public void on(DataChannelInBandEvent e) { all.add(e); }
        @Event public void on(DataChannelAckEvent e) { all.add(e); }
        @Event public void on(PresenceRequestEvent e) { all.add(e); }
        @Event public void on(PresenceUpdateEvent e) { all.add(e); }
        @Event public void on(RosterEvent e) { all.add(e); }
        @Event public void on(AcdQueueEvent e) { all.add(e); }
        @Event public void on(AcdReadyEvent e) { all.add(e); }
    }
}

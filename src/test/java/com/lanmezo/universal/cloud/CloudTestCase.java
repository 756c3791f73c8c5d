package com.lanmezo.universal.cloud;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.agent.event.UniversalAgentFetchUsecasesEvent;
import com.lanmezo.universal.agent.event.UniversalAgentRegistrationEvent;
import com.lanmezo.universal.agent.event.UniversalAgentUnregistrationEvent;
import com.lanmezo.universal.agent.model.AgentCall;
import com.lanmezo.universal.event.UniversalStatusEvent;
import com.lanmezo.universal.internal.api.model.LanmeZoCredentials;
import com.lanmezo.universal.logs.UniversalActivityLogsClearEvent;
import com.lanmezo.universal.logs.UniversalActivityLogsEvent;
import com.lanmezo.universal.media.MediaSavedEvent;
import com.lanmezo.universal.media.MediaUploadEvent;

import net.midanex.sdk.Call;
import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.CloudServer;
import stubs.ShadowJni;

/**
 * A host app around the SDK, as its Application would set it up (Universal.init), with the cloud REST API stand-in
 * running and the SDK pointed at it. The system's part is played here: started services are created and run, the
 * main looper is run, and every Universal event is recorded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestCase {

    protected Application app;
    protected CloudServer cloud;
    protected final Events events = new Events();
    /**
     * One controller per service class name, as Android keeps at most one running instance of each
     * service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The last start id handed to each service, as Android counts them. */
    private final Map<String, Integer> startIds = new HashMap<>();

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so the SDK's permission checks for network, microphone and camera pass
        // without any prompt.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA);
        // One back-facing camera at index 0 gives the call code a camera to open.
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        cloud = CloudServer.start();
        Universal.init(app);
        // Registered right after init, so the status events of a test's first start are recorded
        // too.
        Universal.register(events);
    }

    /** Ends what a test left running, then lets the next test start a fresh SDK on its own app. */
    @After
    public void tearDownHost() throws Exception {
        // Only a session still running is stopped; waiting for IDLE lets the service and call end
        // before the server they talk to is closed.
        if (Universal.status() != Universal.Status.IDLE) {
            Universal.stop();
            until(() -> Universal.status() == Universal.Status.IDLE);
        }
        cloud.close();
        ShadowJni.reset();
        // A second Universal.init keeps the existing SDK (SessionTest checks this), so the static
        // instances are nulled for the next test to get a fresh one.
        clear(Universal.class, "instance");
        clear(Rtcc.class, "instance");
    }

    /** A new process of the host app: the SDK is made again, from what it stored, by its Application's Universal.init. */
    protected void restartSdk() throws Exception {
        // Nothing is stopped here: only the in-memory singletons go, so the new SDK can rely only
        // on what the old one stored.
        ShadowJni.reset();
        clear(Universal.class, "instance");
        clear(Rtcc.class, "instance");
        Universal.init(app);
        Universal.register(events);
    }

    /**
     * Only static fields can be cleared this way; Field.set with a null target throws
     * NullPointerException on an instance field.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the system until the condition holds: the services started meanwhile, the engine stand-in and the main
     * looper (the OkHttp and task threads are polled).
     */
    protected void until(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline of 10 s; with the 2 ms sleep that is at most about 5000 rounds.
        final long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Services run first so the work their start commands post is run by the engine and
            // the looper in the same round.
            runStartedServices();
            ShadowJni.idle();
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked only after a round, so even one that already holds runs the
            // system once.
            if (condition.call()) return;
            if (System.currentTimeMillis() > deadline) fail("condition not met in time");
            // The OkHttp and task threads are not driven here, so the loop sleeps to let them
            // progress between polls.
            Thread.sleep(2);
        }
    }

    /**
     * Plays Android's part for started services: a service that stopped itself is destroyed; each one started since is
     * created if it is not running, and handed its start command (with a start id of its own). An intent without a
     * component goes to the service the manifest declares for it, and is left alone when there is none.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // Iterates over a copy because stopped services are removed from the map inside the loop.
        for (Map.Entry<String, ServiceController<? extends Service>> running : new ArrayList<>(services.entrySet())) {
            final ShadowService service = shadowOf(running.getValue().get());
            // Never null: a start id is recorded whenever a controller is put in the map.
            final int lastStart = startIds.get(running.getKey());
            // Android's stopSelf rule: a stop without an id (0 here) always stops, one with an id
            // only when it is the latest start. Started with ids 1 and 2, stopSelf(1) leaves the
            // service running.
            if (service.isStoppedBySelf() && (service.getStopSelfId() == 0 || service.getStopSelfId() == lastStart)) {
                // startIds is kept, so ids keep rising after a destroy and a later re-creation.
                services.remove(running.getKey()).destroy();
            }
        }
        Intent intent;
        // Drains the whole queue, including starts made by the start commands run inside this
        // loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final ResolveInfo declared = intent.getComponent() == null ? app.getPackageManager().resolveService(intent, 0) : null;
            if (intent.getComponent() == null && declared == null) continue;
            final String name = declared != null ? declared.serviceInfo.name : intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // Built and created with the first intent that reaches it; later starts only get a
                // start command.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            // The first start of a class gets 1, each later one the previous id plus 1.
            final int startId = startIds.merge(name, 1, Integer::sum);
            service.withIntent(intent).startCommand(0, startId);
        }
    }

    /** Registers the agent of the data file that has this registration token, and fetches its usecases. */
    protected void registerAgent(String token, String pin) throws Exception {
        assertTrue("registered", register(token, pin));
        assertTrue("usecases fetched", fetchUsecases());
    }

    /** Registers with this token and pin, and says whether the SDK reported success. */
    protected boolean register(String token, String pin) throws Exception {
        final Result registered = new Result();
        Universal.agent().register(token, pin, new UniversalAgent.RegisterCallback() {
            @Override
            public void onRegisterSuccess(LanmeZoCredentials credentials) {
                registered.done(true);
            }

            @Override
            public void onRegisterFailure() {
                registered.done(false);
            }
        });
        return registered.await();
    }

    /** Fetches the agent's usecases, and says whether the SDK reported success. */
    protected boolean fetchUsecases() throws Exception {
        final Result fetched = new Result();
        Universal.agent().fetchUsecases(new UniversalAgent.FetchUsecasesCallback() {
            @Override
            public void onFetchUsecasesSuccess() {
                fetched.done(true);
            }

            @Override
            public void onFetchUsecasesFailure() {
                fetched.done(false);
            }
        });
        return fetched.await();
    }

    /** The registered agent calls the agent with this login, who answers; returns the active call. */
    protected Call callAgent(String login) throws Exception {
        Universal.agent().callAgent(new AgentCall(Universal.agent().getAgentUsecase(), login));
        // Waits until the server was asked to notify that login, then the engine plays the callee
        // answering.
        until(() -> notificationTo(login) != null);
        ShadowJni.incomingCall(login);
        until(() -> Universal.status() == Universal.Status.ACTIVE);
        return Rtcc.instance().call().get();
    }

    /** A copy of the case report the cloud received last, taken while no request can change it. */
    protected JsonObject lastCaseReport() {
        synchronized (cloud) {
            final List<JsonObject> reports = cloud.stored("caseReports");
            // Throws IndexOutOfBoundsException when the cloud has no case report yet.
            return reports.get(reports.size() - 1).deepCopy();
        }
    }

    /** The push notification the server was asked to send to this login, null when none. */
    protected JsonObject notificationTo(String login) {
        // The first stored notification with a message to that login is returned, so an earlier
        // request to it wins over a later one.
        for (JsonObject notification : cloud.stored("notifications")) {
            for (Object message : notification.getAsJsonArray("messages")) {
                if (login.equals(((JsonObject) message).get("to").getAsString())) return notification;
            }
        }
        return null;
    }

    /** One callback's answer, awaited while the system runs. */
    protected class Result {
        /**
         * Boxed so null means no answer yet; await returns as soon as either callback has run.
         */
        private Boolean value;

        public void done(boolean value) {
            this.value = value;
        }

        public boolean await() throws Exception {
            until(() -> value != null);
            return value;
        }
    }

    /** Every Universal event posted, in order. */
    public static class Events {
        public final List<Object> all = new ArrayList<>();

        /**
         * Keeps posting order and includes subclasses of the type.
         */
        public <T> List<T> of(Class<T> type) {
            final List<T> found = new ArrayList<>();
            for (Object event : all) if (type.isInstance(event)) found.add(type.cast(event));
            return found;
        }

        @Event public void on(UniversalStatusEvent e) { all.add(e); }
        @Event public void on(UniversalAgentRegistrationEvent e) { all.add(e); }
        @Event public void on(UniversalAgentUnregistrationEvent e) { all.add(e); }
        @Event public void on(UniversalAgentFetchUsecasesEvent e) { all.add(e); }
        @Event public void on(UniversalActivityLogsEvent e) { all.add(e); }
        @Event public void on(UniversalActivityLogsClearEvent e) { all.add(e); }
        @Event public void on(MediaSavedEvent e) { all.add(e); }
        @Event public void on(MediaUploadEvent e) { all.add(e); }
    }
}

package com.lanmezo.universal.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.event.UniversalStatusEvent;
import com.lanmezo.universal.internal.ui.CallActivity;

import net.midanex.sdk.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.CloudServer;
import stubs.ShadowJni;

/**
 * The README's start command: a host app starts a video-assistance session from a link and the SDK takes it to the
 * call screen. The app's part is Universal.init (its Application) and Universal.start (the link it opens); Android's
 * part (Robolectric) runs the services and shows the screens the SDK starts; the cloud REST API stand-in serves the
 * link's reference and the media engine stand-in (ShadowJni) is the remote party, who answers. Each status and
 * screen is printed; the session is stopped once the call screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * The application the SDK is initialised with and whose started services and activities are
     * read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so a service started again reaches the instance
     * already created, as on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Set by run() once CallActivity has been shown; read only through the condition passed to
     * run().
     */
    private boolean callScreen;

    @Test
    public void startFromALinkToTheCallScreen() throws Exception {
        // The device: a camera, and the permissions the user granted the app.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA);
        final CloudServer cloud = CloudServer.start();
        try {
            // The host app.
            Universal.init(app);
            Universal.register(this);
            // The link's base is the local cloud server's URL, so the reference it carries is
            // fetched from that server.
            Universal.start(cloud.url() + "call/call1Uid?uid=guest-7&calleeid=alice&displayname=Example");

            // Universal.start only asks for the session; run() drives the services and screens
            // until the call screen has shown.
            run(() -> callScreen);
            assertEquals(Universal.Status.ACTIVE, Universal.status());
            Universal.stop();
            // Stopping also completes on later passes, so wait until the status is back to IDLE.
            run(() -> Universal.is(Universal.Status.IDLE));
        } finally {
            // Closed in finally so a failed assertion still frees the server.
            cloud.close();
        }
    }

    /**
     * Reached because register(this) subscribed this object; every status change is printed.
     */
    @Event
    public void onStatus(UniversalStatusEvent event) {
        System.out.println("status: " + event.status());
    }

    /** Android's part, until the condition holds: services started, screens shown, the main looper run. */
    @SuppressWarnings("unchecked")
    private void run(Callable<Boolean> condition) throws Exception {
        // Ten seconds: each pass asserts before working, so a condition never reached fails the
        // test instead of hanging it.
        final long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("not reached in time", System.currentTimeMillis() < deadline);
            Intent intent;
            // Drains every service started since the last pass; a class seen before is not created
            // again, only given the new start command.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                final String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
                }
                services.get(name).withIntent(intent).startCommand(0, 1);
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                final Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                System.out.println("screen: " + screen.getSimpleName());
                // setup() takes the screen through its lifecycle to resumed and visible, as
                // Android would on start.
                Robolectric.buildActivity(screen, intent).setup();
                // OR-ed so the flag stays true once the call screen has shown, even if other
                // screens follow.
                callScreen |= screen == CallActivity.class;
            }
            ShadowJni.idle();
            // The main looper runs after the engine, so work posted in this pass runs before the
            // condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            // A short pause lets other threads progress between passes without spinning.
            Thread.sleep(2);
        }
    }
}

/*
 * Drives the call screen through its activity lifecycle to test the floating call and the
 * network-lost countdown. In the first test, stopping the screen without the overlay permission
 * posts a notification, which resuming withdraws. Once the permission is granted, stopping floats
 * the call: its fullscreen button asks for CallActivity, and its hangup button needs two taps. In
 * the second test, a dropped network shows a dialog counting down from 60 that ends the session
 * after sixty seconds of main-looper time.
 */
package com.lanmezo.universal.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.CallOverlay;
import com.lanmezo.universal.internal.ui.NetworkLostDialog;

import net.midanex.sdk.Rtcc;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

import stubs.ShadowJni;

/** The floating call while the call screen is away and its way back, and the network-lost countdown. */
public class CallOverlayTest extends CallScreenTestCase {

    /**
     * Appended to the test cloud's URL: guest-7 joins call1Uid, calling alice.
     */
    private static final String LINK = "call/call1Uid?uid=guest-7&calleeid=alice";

    @Test
    public void leavingTheCallScreenFloatsTheCallWhichBringsItBackOrHangsUp() throws Exception {
        openCallScreen(cloud.url() + LINK);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the overlay permission, the user is asked for it instead.
        screen.pause().stop();
        until(() -> true);
        assertFalse(CallOverlay.isShown());
        assertNotNull(shadowOf(notifications).getNotification(R.id.universal_overlay_permission_notification_id));
        // Resuming the screen withdraws the permission notification, which the next assertion
        // checks.
        screen.restart().start().resume();
        until(() -> true);
        assertNull(shadowOf(notifications).getNotification(R.id.universal_overlay_permission_notification_id));

        // From here the overlay permission reads as granted, so the next stop floats the call
        // instead of notifying.
        ShadowSettings.setCanDrawOverlays(true);
        screen.pause().stop();
        until(CallOverlay::isShown);
        final View fullscreen = overlay(R.id.universal_overlay_fullscreen);
        fullscreen.performClick();
        until(() -> true);
        // started() skips earlier intents and returns the first one for CallActivity, so this
        // checks that the fullscreen tap asked for the call screen again.
        assertEquals(CallActivity.class.getName(), started(CallActivity.class).getComponent().getClassName());
        screen.restart().start().resume();
        until(() -> !CallOverlay.isShown());

        screen.pause().stop();
        until(CallOverlay::isShown);
        overlay(R.id.universal_overlay_hangup).performClick();
        // The first hangup tap only warns with a toast and keeps the session ACTIVE; only the
        // second tap ends it.
        assertEquals(app.getString(R.string.universal_call_hangup_again), ShadowToast.getTextOfLatestToast());
        assertEquals(Universal.Status.ACTIVE, Universal.status());
        overlay(R.id.universal_overlay_hangup).performClick();
        until(() -> Universal.status() == Universal.Status.IDLE);
        assertFalse(CallOverlay.isShown());
    }

    @Test
    public void aLostNetworkCountsDownAMinuteThenHangsUp() throws Exception {
        final CallActivity activity = openCallScreen(cloud.url() + LINK);
        ShadowJni.dropNetwork();
        // The dialog as it first shows, before its countdown ticks.
        DialogFragment lost;
        // The main looper is pumped by hand: each pass lets ShadowJni do its work, then runs one
        // main-looper task, or sleeps 2 ms when none is queued, until the fragment exists with its
        // dialog showing.
        while ((lost = (DialogFragment) activity.getFragmentManager().findFragmentByTag("NetworkLostDialog")) == null
                || lost.getDialog() == null || !lost.getDialog().isShowing()) {
            ShadowJni.idle();
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(2);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(Rtcc.Status.NETWORK_LOST, Rtcc.instance().status());
        // The first message, before any tick, is formatted with 60 seconds.
        assertEquals(app.getString(R.string.universal_call_reconnecting, 60), shadowOf((ProgressDialog) lost.getDialog()).getMessage().toString());

        // After 59 s the session is still ACTIVE; one more second, 60 in all, ends the countdown,
        // hangs up and finishes the activity.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals(Universal.Status.ACTIVE, Universal.status());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        until(() -> Universal.status() == Universal.Status.IDLE);
        assertTrue(activity.isFinishing());
    }

    /** A view of the floating call, as the window manager holds it. */
    private View overlay(int id) {
        // The floating call's views belong to the window manager, not to any activity, so each
        // view the shadow window manager holds is searched and the first match is returned.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            final View found = view.findViewById(id);
            if (found != null) return found;
        }
        throw new AssertionError("no overlay view " + id);
    }
}

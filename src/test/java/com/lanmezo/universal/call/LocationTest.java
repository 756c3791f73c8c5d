package com.lanmezo.universal.call;

import stubs.ShadowPlayServicesLocation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The guest shares the device's position when the remote party asks for it. */
@Config(instrumentedPackages = "com.google.android.gms", shadows = {ShadowPlayServicesLocation.Availability.class,
        ShadowPlayServicesLocation.Settings.class, ShadowPlayServicesLocation.Fused.class})
public class LocationTest extends InCallTestCase {

    /** Three requests in one call; the service stops after its minute and reports the best position it sent. */
    @Test
    public void theGuestAgreesGrantsTheLocationAndItsPositionsAreSent() throws Exception {
        final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A position is known before the call, so the service has a last known position to send
        // first.
        shadowOf(gps).simulateLocation(fix(48.8566, 2.3522, 25));
        asGuest();
        remote("RTCCSTARTLOCATION");
        this.<AlertDialog>dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Popup accepted, then location services entered.
        expect("RTCCMSGLOCATION12", "RTCCMSGLOCATION20");
        // The system asks the user for the location permission; the user grants it.
        final ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric records permission requests but never answers them, so the result is
        // delivered to the screen by hand.
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Location services accepted.
        expect("RTCCMSGLOCATION22");
        // The last known position goes first, then each new one.
        expect("RTCCLOCATION48.856600:2.352200|");
        shadowOf(gps).simulateLocation(fix(48.8570, 2.3530, 8));
        // Positions go as latitude:longitude with six decimals (48.8570 gives "48.857000"), with
        // the accuracy last: 8f gives "|8".
        final String sent = expect("RTCCLOCATION48.857000:2.353000|");
        assertTrue(sent, sent.endsWith("|8"));
        // After its minute the service stops, and the case report gets the most accurate position sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        until(() -> lastCaseReport().getAsJsonArray("states").toString().contains("gps-sent"));
        // The 8 m fix beats the first one's 25 m, so it alone is reported.
        assertEquals("[{\"latitude\":48.857,\"longitude\":2.353,\"accuracy\":8}]",
                lastCaseReport().getAsJsonObject("guest").get("gps").toString());

        // Asked again with the device's location off: the user turns it on from the settings dialog.
        shadowOf(gps).setLocationEnabled(false);
        remote("RTCCSTARTLOCATION");
        this.<AlertDialog>dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expect("RTCCMSGLOCATION12", "RTCCMSGLOCATION20");
        // With the location off, the settings screen is started for a result instead of asking for
        // the permission.
        final Intent settings = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(gps).setLocationEnabled(true);
        shadowOf(screen.get()).receiveResult(settings, Activity.RESULT_OK, null);
        // Once the location is back on, services are accepted and the last position is sent again.
        expect("RTCCMSGLOCATION22", "RTCCLOCATION48.857000:2.353000|");

        // A third time, the location on and granted: the positions go at once.
        remote("RTCCSTARTLOCATION");
        this.<AlertDialog>dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expect("RTCCMSGLOCATION12");
        shadowOf(gps).simulateLocation(fix(48.8600, 2.3600, 5));
        expect("RTCCLOCATION48.860000:2.360000|");
    }

    @Test
    public void theGuestRefusesAndNothingIsAsked() throws Exception {
        asGuest();
        remote("RTCCSTARTLOCATION");
        this.<AlertDialog>dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Popup denied.
        expect("RTCCMSGLOCATION11");
        during(() -> true);
        // After a refusal, no permission is ever requested.
        assertNull(shadowOf(screen.get()).getLastRequestedPermission());
    }

    private static Location fix(double latitude, double longitude, float accuracy) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}

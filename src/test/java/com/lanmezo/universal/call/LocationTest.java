package com.lanmezo.universal.call;

import stubs.ShadowPlayServicesLocation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** U10: the guest shares the device's position when the remote party asks for it. */
@Config(instrumentedPackages = "com.google.android.gms", shadows = {ShadowPlayServicesLocation.Availability.class,
        ShadowPlayServicesLocation.Settings.class, ShadowPlayServicesLocation.Fused.class})
public class LocationTest extends InCallTestCase {

    @Test
    public void theGuestAgreesGrantsTheLocationAndItsPositionsAreSent() throws Exception {
        final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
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
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Location services accepted.
        expect("RTCCMSGLOCATION22");
        // The last known position goes first, then each new one.
        expect("RTCCLOCATION48.856600:2.352200|");
        shadowOf(gps).simulateLocation(fix(48.8570, 2.3530, 8));
        final String sent = expect("RTCCLOCATION48.857000:2.353000|");
        assertTrue(sent, sent.endsWith("|8"));
    }

    @Test
    public void theGuestRefusesAndNothingIsAsked() throws Exception {
        asGuest();
        remote("RTCCSTARTLOCATION");
        this.<AlertDialog>dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Popup denied.
        expect("RTCCMSGLOCATION11");
        during(() -> true);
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

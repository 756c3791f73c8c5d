/*
 * Robolectric shadows send Play services location calls to the emulated LocationManager, and keep
 * a map from each registered callback to its listener so that removal can find it.
 */
package stubs;

import android.content.Context;
import android.content.Intent;
import android.app.PendingIntent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's Google Play services app, which can't run under the host: Play services are there, the
 * location settings are met while the device's location is on, and the fused provider hands on the positions of the
 * host's GPS provider (Robolectric's LocationManager). Needs com.google.android.gms instrumented.
 */
public final class ShadowPlayServicesLocation {

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // The context is ignored and the result is fixed, unlike Play services, which report a
            // missing or outdated install.
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(SettingsClient.class)
    public static class Settings {
        /** Met while the location is on; otherwise the user can turn it on from the system's settings. */
        @Implementation
        protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            if (locationManager().isLocationEnabled()) return Tasks.forResult(new LocationSettingsResponse());
            final Context context = RuntimeEnvironment.getApplication();
            final PendingIntent settings = PendingIntent.getActivity(context, 0,
                    new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forException(new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, settings)));
        }
    }

    @Implements(FusedLocationProviderClient.class)
    public static class Fused {
        private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

        @Implementation
        protected Task<Location> getLastLocation() {
            return Tasks.forResult(locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }

        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            final LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            listeners.put(callback, listener);
            // Only the interval is honoured here; the request's priority and minimum displacement
            // are ignored, unlike the fused provider.
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, listener, looper);
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeLocationUpdates(LocationCallback callback) {
            final LocationListener listener = listeners.remove(callback);
            if (listener != null) locationManager().removeUpdates(listener);
            return Tasks.forResult(null);
        }
    }
}

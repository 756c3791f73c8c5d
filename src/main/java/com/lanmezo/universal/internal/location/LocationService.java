/*
 * A started service that sends the device location to the remote side for up to one minute, then
 * reports the most accurate fix it saw. onCreate first checks Play services, the fine-location
 * permission and the device location settings. It then sends the last known location and requests
 * high-accuracy updates every 10 seconds, with a timeout that stops the service when the request
 * expires. Each update is sent over the data channel, stored on the current call, and compared
 * with the best fix so far. The service stops on timeout, task removal, any connection event or a
 * call ending; onDestroy then cancels updates and reports the best fix.
 */
package com.lanmezo.universal.internal.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.DataChannelParser;
import com.lanmezo.universal.internal.report.CaseReportClient;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.internal.util.CallParameters;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Trace;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.global.ConnectionEvent;

public class LocationService extends Service {

    /**
     * Locale.US keeps the digits and field layout fixed; Z writes a numeric UTC offset such as
     * +0100.
     */
    private final static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

    /**
     * 60000 ms, used both as the request expiration and as the timeout delay, so updates and the
     * service end together.
     */
    private final static long EXPIRATION_DURATION_MILLIS = TimeUnit.MINUTES.toMillis(1);
    /**
     * Built once at class load through locationRequest, which reads EXPIRATION_DURATION_MILLIS.
     * That field is not a compile-time constant, so it must stay declared above this one or it
     * would still be 0 here.
     */
    private final static LocationSettingsRequest LOCATION_SETTINGS_REQUEST = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest()).build();

    private final static GoogleApiAvailability GOOGLE_API_AVAILABILITY = GoogleApiAvailability.getInstance();

    public static void start(final Activity activity) {
        activity.startService(new Intent(activity,LocationService.class));
    }

    public static void stop(final Context context) {
        context.stopService(new Intent(context,LocationService.class));
    }

    public static boolean checkGooglePlayServices(Context context) {
        // Any status other than SUCCESS counts as unavailable, including one that only needs an
        // update.
        return GOOGLE_API_AVAILABILITY.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static void recoverGooglePlayServices(final Activity activity,final int requestCode) {
        final int status = GOOGLE_API_AVAILABILITY.isGooglePlayServicesAvailable(activity);
        if(status != ConnectionResult.SUCCESS) {
            // A user-resolvable status shows the Play services dialog, whose outcome returns to
            // the activity under requestCode. Any other status is shown as a toast and logged.
            if (GOOGLE_API_AVAILABILITY.isUserResolvableError(status)) {
                GOOGLE_API_AVAILABILITY.showErrorDialogFragment(activity,status,requestCode);
            }
            else {
                final String message = GoogleApiAvailability.getInstance().getErrorString(status);
                Toast.makeText(activity,message, Toast.LENGTH_LONG).show();
                Trace.e("LocationService: " + message);
            }
        }
    }

    public static boolean checkPermissions(Context context) {
        // Only fine location is checked, matching the single permission requested below.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(final Activity activity,final int requestCode) {
        ActivityCompat.requestPermissions(activity,new String[] {Manifest.permission.ACCESS_FINE_LOCATION},requestCode);
    }

    public static void checkSettings(final Context context,final OnSuccessListener<LocationSettingsResponse> onSuccess,final OnFailureListener onFailure) {
        // The listeners are added without an executor, so they run on the main thread.
        LocationServices.getSettingsClient(context)
                .checkLocationSettings(LOCATION_SETTINGS_REQUEST)
                .addOnSuccessListener(onSuccess)
                .addOnFailureListener(onFailure);
    }

    @NonNull
    private static LocationRequest locationRequest() {
        // The interval and fastest interval are both 10 000 ms, so updates arrive at most every 10
        // seconds until the one-minute expiration.
        return LocationRequest.create()
                .setExpirationDuration(EXPIRATION_DURATION_MILLIS)
                .setInterval(10 * 1000)
                .setFastestInterval(10 * 1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Bound to the main looper so the timeout runs on the same thread as the location callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Nullable
    private Configuration configuration;
    @Nullable
    private Location bestAccuracyLocation;

    @Nullable
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * stopSelf leads to onDestroy, which removes updates and reports the best fix.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Trace.i("LocationServices timeout reached");
            stopSelf();
        }
    };

    @NonNull
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(final LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Only the most recent location of a batched result is sent and kept.
            sendLocationToRemote(locationResult.getLastLocation());
            keepBestAccuracyLocation(locationResult.getLastLocation());
        }
    };

    @Override
    public int onStartCommand(final Intent intent,final int flags,final int startId) {
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed. All work starts in onCreate, so repeated start calls add nothing.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Registering lets the @Event methods receive connection and call status events; onDestroy
        // unregisters.
        Rtcc.instance().bus().register(this);
        // This may be null; reportBestAccuracyLocation looks it up again before reporting.
        this.configuration = UniversalService.getConfiguration();

        // If either check fails, no location is requested, and the service ends only through the
        // stop paths below.
        if(checkGooglePlayServices(this) && checkPermissions(this)) {
            checkSettings(this, new OnSuccessListener<LocationSettingsResponse>() {
                // The permission was already confirmed by checkPermissions before the settings
                // request.
                @SuppressLint("MissingPermission")
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(LocationService.this);

                    fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            Trace.d("Last location");
                            // The last known location may be null, which sendLocationToRemote
                            // ignores. It is sent but never considered as the best fix.
                            sendLocationToRemote(location);
                        }
                    });

                    // This callback runs on the main thread, so Looper.myLooper() delivers updates
                    // on the main looper.
                    fusedLocationClient.requestLocationUpdates(locationRequest(),locationCallback, Looper.myLooper());

                    // The timeout equals the request expiration, so the service stops once updates
                    // would end anyway.
                    handler.postDelayed(timeout, EXPIRATION_DURATION_MILLIS);

                }
            }, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Unsatisfied location settings stop the service at once without sending
                    // anything.
                    stopSelf();
                }
            });
        }

    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Rtcc.instance().bus().unregister(this);
        // fusedLocationClient stays null unless the settings check succeeded, and then there are
        // no updates to remove.
        if(fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        handler.removeCallbacks(timeout);

        // Runs after updates are removed, so bestAccuracyLocation can no longer change during the
        // report.
        reportBestAccuracyLocation();

    }

    @Event
    public void onConnectionEvent(final ConnectionEvent e) {
        // Any connection event stops the service, whatever state it carries.
        stopSelf();
    }

    @Event
    public void onCallStatusEvent(final StatusEvent e) {
        // Only the ENDED status stops the service; other statuses are ignored.
        if(e.status() == Call.Status.ENDED) {
            stopSelf();
        }
    }

    private void sendLocationToRemote(@Nullable final Location location) {
        if(location != null) {

            // The fix time is formatted with the shared format. Accuracy is truncated to whole
            // meters, for example 12.7 becomes 12, and a fix without accuracy gives 0.
            final String date = SIMPLE_DATE_FORMAT.format(new Date(location.getTime()));
            final double latitude = location.getLatitude();
            final double longitude = location.getLongitude();
            final int precision = (int) location.getAccuracy();

            DataChannelAction.LOCATION.send(latitude,longitude,date,precision);

            final Call call = Rtcc.instance().call().get();
            // With no current call, only the data-channel send takes place.
            if(call != null) {
                CallParameters.setLastLocalLocation(call,DataChannelParser.Location.format(latitude,longitude,date,precision));
            }

        }

    }

    private void keepBestAccuracyLocation(@Nullable final Location location) {
        if(location != null) {
            // Replaces the best fix when there is none yet, when the best lacks accuracy, or when
            // the new one is at least as accurate; ties keep the newer fix. Example: best 20 m,
            // new 15 m replaces it, and new 25 m keeps 20 m. A new fix without accuracy never
            // replaces a best that has one.
            if(bestAccuracyLocation == null || !bestAccuracyLocation.hasAccuracy() || (location.hasAccuracy() && location.getAccuracy() <= bestAccuracyLocation.getAccuracy())) {
                this.bestAccuracyLocation = location;
            }
        }
    }

    private void reportBestAccuracyLocation() {
        if(configuration == null) {
            // Looked up again in case the configuration was unavailable in onCreate. With no
            // configuration or no fix, nothing is reported.
            configuration = UniversalService.getConfiguration();
        }
        if(configuration != null && bestAccuracyLocation != null) {
            CaseReportClient.reportUserLocation(configuration,bestAccuracyLocation);
        }
    }

}

/*
 * Provides location through the fused location client and checks location settings through the
 * settings client. A scan registers a low-power request with a two-minute interval. Its callback
 * stores the newest location and unregisters at once, so each scan delivers at most one result,
 * and mIsUpdating keeps registration and removal paired. getLatestLocation returns the stored
 * location, or else tries the client's last location, which may only arrive later through a
 * listener. Settings checks report through LocationStatusListener and, when a remote flag is on,
 * are counted by the health tracker.
 */
package com.fenvevo.merchant.reader.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;

import c3.RemoteConfiguration;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;

import e3.Logger;

import java.util.Objects;

import javax.inject.Inject;

/**
 * Suppresses the lint check for location permission. The client calls in this class need that
 * permission granted at runtime.
 */
@SuppressLint("MissingPermission")
public class GoogleLocationServicesManager implements LocationManager {

    /**
     * Two minutes in milliseconds (120000), used as the update interval of every request built
     * here.
     */
    private static final long LOCATION_SCAN_INTERVAL = 2 * 60 * 1000;

    private FusedLocationProviderClient mFusedLocationProviderClient;
    private SettingsClient mSettingsClient;

    private Location mLatestLocation;
    private LocationCallback mLocationCallback;

    /**
     * True from registering the callback until removing it. It guards both actions so that neither
     * runs twice.
     */
    private boolean mIsUpdating;

    @Inject
    RemoteConfiguration mRemoteConfiguration;

    @Inject
    LocationServicesHealthTracker mLocationServicesHealthTracker;

    @Inject
    public GoogleLocationServicesManager(
            SettingsClient settingsClient,
            FusedLocationProviderClient locationProviderClient) {
        ReaderModuleCoreState.Instance().inject(this);
        mSettingsClient = settingsClient;
        mFusedLocationProviderClient = locationProviderClient;
        // The callback is created once and reused, because removeLocationUpdates must receive the
        // same instance that was registered.
        setLocationCallback();
    }

    @Override
    public void areLocationServicesEnabled(
            final LocationStatusListener locationStatusListener, final Activity activity) {
        // The health tracker counts checks only while this remote flag is on.
        if (mRemoteConfiguration.boolForIdentifier("location_services_malfunction_reporting_enabled")) {
            mLocationServicesHealthTracker.reportCheckingLocationServices();
        }
        // The settings check uses the same low-power request that scanning uses.
        LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest
                .Builder()
                .addLocationRequest(buildRequest())
                .build();
        Task<LocationSettingsResponse> task = mSettingsClient.checkLocationSettings(locationSettingsRequest);
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                boolean enabled = locationSettingsResponse.getLocationSettingsStates().isLocationUsable();
                // Success reports the usability from the returned settings states, with canResolve
                // false.
                locationStatusListener.onStatus(enabled, false);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.getMessage();
                // Only a resolvable failure with an activity present tries the system dialog.
                // Every other failure reports (false, true).
                if (activity != null && e instanceof ResolvableApiException) {
                    boolean canResolve = false;
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        // Reuses the request code defined on AndroidLocationManager.
                        resolvable.startResolutionForResult(activity, AndroidLocationManager.LOCATION_RESOLUTION_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException sendEx) {
                        Logger.b("Could not show dialog " + sendEx.getMessage());
                        canResolve = true;
                    } finally {
                        // Runs on both paths. If the dialog starts, the listener gets (false,
                        // false); if sending the intent fails, it gets (false, true).
                        locationStatusListener.onStatus(false, canResolve);
                    }
                    return;
                }
                locationStatusListener.onStatus(false, true);
            }
        });
    }

    @Override
    public void endLocationScanning() {
        // Stops immediately, unlike the delayed stop in AndroidLocationManager.
        stopLocationUpdates();
    }

    @Override
    public Location getLatestLocation() {
        Objects.toString(mLatestLocation);
        // A stored location is returned without any check of its age.
        if (mLatestLocation != null) {
            return mLatestLocation;
        }
        // May return null even when a location arrives later through a listener; a later call then
        // sees that stored value.
        return updateLatestLocation();
    }

    LocationCallback getLocationCallback() {
        return mLocationCallback;
    }

    @Override
    public boolean hasRecentLocation() {
        return mLatestLocation != null;
    }

    @Override
    public void requestLocationUpdates() {
        // Repeated calls while registered do nothing, so only one registration of the callback
        // exists at a time.
        if (mIsUpdating) {
            return;
        }

        mIsUpdating = true;

        LocationRequest locationRequest = buildRequest();
        // A null Looper makes the client deliver callbacks on the calling thread's looper.
        mFusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback, null /* Looper */);
    }

    @Override
    public void startLocationScanning(boolean forceNewScan) {
        if (forceNewScan) {
            requestLocationUpdates();
            return;
        }

        if (hasRecentLocation()) {
            return;
        }
        requestLocationUpdates();
    }

    private LocationRequest buildRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Low-power priority trades precision for battery use; the interval sets the desired
        // update period.
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        locationRequest.setInterval(LOCATION_SCAN_INTERVAL);
        return locationRequest;
    }

    private void setLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // Stores the most recent location in the batch unconditionally, with no
                // isBetterLocation-style comparison.
                mLatestLocation = locationResult.getLastLocation();
                Objects.toString(mLatestLocation);

                // One result ends the scan.
                stopLocationUpdates();
            }
        };
    }

    private void stopLocationUpdates() {
        if (mIsUpdating) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            mIsUpdating = false;
        }
    }

    private Location updateLatestLocation() {
        Task<LocationAvailability> locationAvailability = mFusedLocationProviderClient.getLocationAvailability();
        // Looks at the availability task only if it is already complete. A task that is still
        // pending is treated as unavailable and skipped.
        if (locationAvailability.isComplete() && locationAvailability.isSuccessful()
                && locationAvailability.getResult().isLocationAvailable()) {
            Task<Location> lastLocation = mFusedLocationProviderClient.getLastLocation();
            // A finished task stores its result now, which may be null. Otherwise a listener
            // stores a non-null result later, after this method has already returned.
            if (lastLocation.isComplete() && lastLocation.isSuccessful()) {
                mLatestLocation = lastLocation.getResult();
            } else {
                lastLocation.addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            mLatestLocation = location;
                        }
                    }
                });
            }
        }
        return mLatestLocation;
    }
}

/*
 * Tracks the device position through the platform location service. On construction it seeds a
 * best location from the last known location of each provider. Scanning registers this object as
 * listener for periodic updates from every enabled provider. Each incoming location replaces the
 * stored one only when isBetterLocation prefers it. Updates stop once the number of callbacks
 * exceeds the number of enabled providers, or when a delayed stop message fires after
 * endLocationScanning. An AtomicBoolean prevents registering twice, and the handler holds only a
 * weak reference to the manager.
 */
package com.fenvevo.merchant.reader.location;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import c3.RemoteConfiguration;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class AndroidLocationManager implements LocationListener, LocationManager {

    /**
     * GoogleLocationServicesManager passes this request code when it starts the settings
     * resolution dialog.
     */
    public static final int LOCATION_RESOLUTION_REQUEST_CODE = 10;
    /**
     * Two minutes in milliseconds (2 * 60 * 1000 = 120000). It is used as the minimum time between
     * updates for each provider. It is also the threshold at which a location counts as
     * significantly newer or older.
     */
    static final long LOCATION_SCAN_INTERVAL = 2 * 60 * 1000;

    private static final int MSG_ID_STOP = 0;
    /**
     * A requestLocationUpdates call made inside this window removes the pending stop message, so
     * the existing registration keeps running.
     */
    private static final long END_SCANNING_GRACE_PERIOD = 3000; // 3 s
    private final LocationManagerHandler mHandler;

    /**
     * Set when listeners are registered in requestLocationUpdates and cleared by
     * stopLocationUpdates.
     */
    private final AtomicBoolean mLocationScanningEnabled;

    private android.location.LocationManager mLocationManager;

    /**
     * Best location seen so far, whether from last-known lookups or from live callbacks; it stays
     * null until some provider yields one.
     */
    private Location mLatestLocation;
    /**
     * Callbacks received since the last reset in requestLocationUpdates.
     */
    private int mLocationUpdateCount;

    @Inject
    RemoteConfiguration mRemoteConfiguration;

    @Inject
    public AndroidLocationManager(android.location.LocationManager locationManager) {
        ReaderModuleCoreState.Instance().inject(this);
        mLocationManager = locationManager;
        mLocationScanningEnabled = new AtomicBoolean(false);
        // Seeds mLatestLocation, so hasRecentLocation can already be true before any scan has run.
        fetchBestLastKnownLocation();
        String.format("Starting up with initial location: %s", mLatestLocation);
        // The Handler constructor without a Looper argument binds to the looper of the
        // constructing thread, so that thread must have one.
        mHandler = new LocationManagerHandler(this);
    }

    @Override
    public void areLocationServicesEnabled(LocationManager.LocationStatusListener statusListener, Activity activity) {
        // An empty list, which includes the case where only the passive provider is enabled,
        // reports location as unusable. The canResolve argument is always true here, and the
        // activity is not used.
        List<String> enabledProviders = getEnabledProviders();
        statusListener.onStatus(!enabledProviders.isEmpty(), true);
    }

    @Override
    public void endLocationScanning() {
        // Defers the stop by the grace period. handleMessage later turns the queued MSG_ID_STOP
        // into a call to stopLocationUpdates.
        mHandler.sendEmptyMessageDelayed(MSG_ID_STOP, END_SCANNING_GRACE_PERIOD);
    }

    @Override
    public Location getLatestLocation() {
        // Queries every provider on each call, so the result can improve even when no scan is
        // active.
        return fetchBestLastKnownLocation();
    }

    @Override
    public boolean hasRecentLocation() {
        // True whenever any location has been stored, regardless of its age.
        Location recentLocation = mLatestLocation;
        return recentLocation != null;
    }

    @Override
    public void onLocationChanged(Location location) {
        String.format("Location changed! %s", location);
        if (isBetterLocation(location, mLatestLocation)) {
            mLatestLocation = location;
        }
        // Example: with GPS and network enabled, the third callback makes the count 3, which is
        // greater than 2, so updates are unregistered. The provider list is re-read on every
        // callback, so a provider enabled or disabled mid-scan shifts this limit.
        mLocationUpdateCount += 1;
        if (mLocationUpdateCount > getEnabledProviders().size()) {
            // we are done
            stopLocationUpdates();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void requestLocationUpdates() {
        // Cancels any pending delayed stop before anything else, so a new request made during the
        // grace period keeps the current registration.
        mHandler.removeMessages(MSG_ID_STOP);

        // getAndSet checks and claims the flag atomically. Only the caller that flips it from
        // false to true goes on to register; every other caller returns here.
        if (mLocationScanningEnabled.getAndSet(true)) {
            return;
        }

        if (!mLocationScanningEnabled.get()) {
            throw new IllegalStateException("Location scanning was not started");
        }

        // Resets the count that onLocationChanged compares against the number of enabled
        // providers.
        mLocationUpdateCount = 0;
        for (String provider : getEnabledProviders()) {
            String.format("> provider: %s", provider);
            // A minimum distance of 0 means updates are limited only by the two-minute interval.
            // If no provider is enabled, nothing is registered, yet the flag stays true until
            // stopLocationUpdates runs.
            mLocationManager.requestLocationUpdates(provider, LOCATION_SCAN_INTERVAL, 0, this);
        }
    }

    @Override
    public void startLocationScanning(boolean forceNewScan) {
        // forceNewScan skips the cached-location check. Without it, a stored location of any age
        // suppresses scanning.
        if (forceNewScan) {
            requestLocationUpdates();
            return;
        }

        if (hasRecentLocation()) {
            return;
        }
        requestLocationUpdates();
    }

    private Location fetchBestLastKnownLocation() {
        // Walks every provider, enabled or not, and keeps whichever last-known location
        // isBetterLocation prefers. Null results are skipped.
        for (String provider : getAllProviders()) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && isBetterLocation(location, mLatestLocation)) {
                mLatestLocation = location;
            }
        }
        return mLatestLocation;
    }

    private List<String> getAllProviders() {
        return getProviders(false);
    }

    private List<String> getEnabledProviders() {
        return getProviders(true);
    }

    private List<String> getProviders(boolean onlyEnabled) {
        // A null list from the platform becomes an empty list. A list holding only the passive
        // provider is also returned as empty.
        List<String> providers = mLocationManager.getProviders(onlyEnabled);
        if (providers == null) {
            return Collections.emptyList();
        }

        if (providers.size() == 1 && providers.get(0).equals(android.location.LocationManager.PASSIVE_PROVIDER)) {
            return Collections.emptyList();
        }
        return providers;
    }

    /**
     * Compares time first, then accuracy. Example: a location 3 minutes newer wins outright. One
     * that is 1 minute newer, from the same provider, and 150 m less accurate still wins, because
     * the delta is not above 200. At 250 m less accurate it loses.
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > LOCATION_SCAN_INTERVAL;
        boolean isSignificantlyOlder = timeDelta < -LOCATION_SCAN_INTERVAL;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes (scan interval), then use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = currentBestLocation.getProvider().equals(location.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    private void stopLocationUpdates() {
        // Unregisters this listener from every provider and clears the flag, so the next
        // requestLocationUpdates registers again.
        mLocationManager.removeUpdates(this);
        mLocationScanningEnabled.set(false);
    }

    /**
     * Runs the delayed stop messages. The weak reference lets the manager be collected; when that
     * has happened, a late message is dropped.
     */
    private static class LocationManagerHandler extends Handler {

        private WeakReference<AndroidLocationManager> mAndroidLocationManagerRef;

        LocationManagerHandler(AndroidLocationManager androidLocationManager) {
            mAndroidLocationManagerRef = new WeakReference<>(androidLocationManager);
        }

        @Override
        public void handleMessage(Message msg) {
            AndroidLocationManager androidLocationManager = mAndroidLocationManagerRef.get();
            if (androidLocationManager == null) {
                return;
            }
            if (msg.what == MSG_ID_STOP) {
                androidLocationManager.stopLocationUpdates();
            }
        }
    }
}

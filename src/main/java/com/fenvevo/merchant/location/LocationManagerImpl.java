/*
 * Tracks the best device location by polling Android's location manager for last-known fixes and,
 * while a scan is active, listening for live updates from every enabled provider. Every candidate
 * fix, whether from a last-known lookup or a listener callback, passes through isBetterLocation
 * before it may replace mLatestLocation. startLocationScanning must run before
 * requestLocationUpdates, because the scanning flag gates it. endLocationScanning does not stop
 * updates at once: it posts a delayed message to a handler that holds the instance weakly, and a
 * fresh start within that delay cancels the message. Updates also stop by themselves once more
 * callbacks arrive than there are enabled providers.
 */
package com.fenvevo.merchant.location;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class LocationManagerImpl implements LocationListener, LocationManager {

    public static final int LOCATION_RESOLUTION_REQUEST_CODE = 10;

    /**
     * The 3000 ms delay between a call to endLocationScanning and the actual removal of updates.
     */
    private static final long END_SCANNING_GRACE_PERIOD = (long) (3 * 1000);
    private static final int MSG_ID_STOP = 0;
    /**
     * True from the first startLocationScanning until stopLocationUpdates runs; the getAndSet in
     * startLocationScanning keeps a second start from registering the listener twice.
     */
    private final AtomicBoolean mLocationScanningEnabled;
    @NonNull private final LocationManagerHandler mHandler;
    private android.location.LocationManager mLocationManager;
    private Location mLatestLocation;

    @Inject
    public LocationManagerImpl(android.location.LocationManager locationManager) {
        mLocationManager = locationManager;
        mLocationScanningEnabled = new AtomicBoolean();
        // Seeds mLatestLocation before the handler exists, so a caller can read a location without
        // ever scanning.
        fetchBestLastKnownLocation();
        String.format("Starting up with initial location: %s", mLatestLocation);

        mHandler = new LocationManagerHandler(this);
    }

    /**
     * Queries every provider, enabled or not, and keeps whichever fix beats the current best;
     * mLatestLocation is only ever replaced, so a stored fix survives when every provider returns
     * null.
     */
    private Location fetchBestLastKnownLocation() {
        List<String> providers = getAllProviders();
        Location loc;
        for(String locProvider : providers) {
            loc = mLocationManager.getLastKnownLocation(locProvider);
            if (loc != null && isBetterLocation(loc, mLatestLocation)) {
                mLatestLocation = loc;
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

    private List<String> getProviders(boolean enabledOnly) {
        List<String> providers = mLocationManager.getProviders(enabledOnly);
        if (providers == null) {
            return Collections.emptyList();
        } else if (providers.size() == 1 && providers.get(0).equals("passive")) {
            return Collections.emptyList();
        } else {
            return providers;
        }
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        final boolean isSignificantlyNewer =
                location.getTime() - currentBestLocation.getTime() > LOCATION_SCAN_INTERVAL * 1;
        final boolean isSignificantlyOlder =
                location.getTime() - currentBestLocation.getTime() < -LOCATION_SCAN_INTERVAL * 1;
        final boolean isNewer = location.getTime() - currentBestLocation.getTime() > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        final boolean isLessAccurate = accuracyDelta > 0;
        final boolean isMoreAccurate = accuracyDelta < 0;
        final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        final boolean isFromSameProvider =
                currentBestLocation.getProvider().equals(location.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else {
            // Example: a fix 60000 ms newer with accuracy 50 against 10 gives a delta of 40; it is
            // less accurate, so it wins only when both fixes come from the same provider, since 40
            // is within the 200 limit.
            return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
        }
    }

    private void stopLocationUpdates() {
        mLocationManager.removeUpdates(this);
        mLocationScanningEnabled.set(false);
    }

    @Override
    public void areLocationServicesEnabled(LocationManager.LocationStatusListener listener,
                                           Activity activity) {
        List<String> providers = getEnabledProviders();
        listener.onStatus(!providers.isEmpty(), true);
    }

    @Override
    public void endLocationScanning() {
        // Queued rather than immediate; startLocationScanning removes this message, so ending and
        // restarting within the grace period keeps the listener registered.
        mHandler.sendEmptyMessageDelayed(MSG_ID_STOP, END_SCANNING_GRACE_PERIOD);
    }

    @Override
    public Location getLatestLocation() {
        return fetchBestLastKnownLocation();
    }

    @Override
    public boolean hasRecentLocation() {
        fetchBestLastKnownLocation();
        return mLatestLocation != null;
    }

    @Override
    public void onLocationChanged(Location location) {
        String.format("Location changed! %s", location);
        if (isBetterLocation(location, mLatestLocation)) {
            mLatestLocation = location;
        }
        // The counter is reset in requestLocationUpdates. With two enabled providers, the third
        // callback unregisters the listener and clears the scanning flag, so a later
        // requestLocationUpdates throws until scanning is started again.
        if (++mLocationUpdateCount > getEnabledProviders().size()) {
            stopLocationUpdates();
        }
    }

    private int mLocationUpdateCount;

    @Override
    public void requestLocationUpdates() {
        if (!mLocationScanningEnabled.get()) {
            throw new IllegalStateException("Location scanning was not started");
        }
        mLocationUpdateCount = 0;
        List<String> providers = getEnabledProviders();
        for (String provider : providers) {
            String.format("> provider: %s", provider);
            // Each provider gets a minimum interval of LOCATION_SCAN_INTERVAL and a minimum
            // distance of zero, with all updates delivered to this object's onLocationChanged.
            mLocationManager.requestLocationUpdates(provider, LOCATION_SCAN_INTERVAL, 0f, this);
        }
    }

    @Override
    public void startLocationScanning() {
        // Cancels any stop queued by endLocationScanning before the flag is checked, so even an
        // already-running scan is kept alive.
        mHandler.removeMessages(MSG_ID_STOP);
        if (mLocationScanningEnabled.getAndSet(true)) {
            return;
        }
        requestLocationUpdates();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    static final long LOCATION_SCAN_INTERVAL = 2 * 60 * 1000;

    private static class LocationManagerHandler extends Handler {
        /**
         * A weak reference, so a queued stop message does not keep the manager alive; if the
         * manager has been collected, the message is dropped.
         */
        private WeakReference<LocationManagerImpl> mLocationManageImplRef;

        LocationManagerHandler(LocationManagerImpl locationManagerImpl) {
            mLocationManageImplRef = new WeakReference<>(locationManagerImpl);
        }

        @Override
        public void handleMessage(Message msg) {
            LocationManagerImpl locationManager = mLocationManageImplRef.get();
            if (locationManager != null) {
                switch (msg.what) {
                    case MSG_ID_STOP:
                        locationManager.stopLocationUpdates();
                        break;
                }
            }
        }
    }
}

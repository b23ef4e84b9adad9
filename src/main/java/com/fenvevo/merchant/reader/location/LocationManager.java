/*
 * Contract shared by AndroidLocationManager and GoogleLocationServicesManager: scanning control,
 * access to the latest location, and an asynchronous settings check reported through
 * LocationStatusListener.
 */
package com.fenvevo.merchant.reader.location;

import android.app.Activity;
import android.location.Location;

public interface LocationManager {

    void areLocationServicesEnabled(LocationStatusListener statusListener, Activity activity);

    void endLocationScanning();

    Location getLatestLocation();

    boolean hasRecentLocation();

    void requestLocationUpdates();

    void startLocationScanning(boolean forceScanning);

    interface LocationStatusListener {
        /**
         * status tells whether location is usable, and canResolve is set as each implementation
         * decides.
         */
        void onStatus(boolean status, boolean canResolve);
    }

}

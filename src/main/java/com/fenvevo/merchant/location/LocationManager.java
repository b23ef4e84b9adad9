package com.fenvevo.merchant.location;

import android.app.Activity;
import android.location.Location;

/** Where the device is, for the location check of a checkout. */
public interface LocationManager {

    void areLocationServicesEnabled(LocationStatusListener statusListener, Activity activity);

    void endLocationScanning();

    Location getLatestLocation();

    boolean hasRecentLocation();

    void requestLocationUpdates();

    void startLocationScanning();

    interface LocationStatusListener {
        void onStatus(boolean status, boolean canResolve);
    }
}

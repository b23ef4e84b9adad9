package app.callback;

import app.model.LocationInfo;

/** Told the position, or why there is none. */
public interface GpsCallback {
    void onLocation(LocationInfo location);

    void onError(String message);
}

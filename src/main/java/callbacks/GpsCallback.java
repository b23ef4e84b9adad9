package callbacks;

import app.model.LocationInfo;

/**
 * Callback that delivers GPS updates
 */
public abstract interface GpsCallback {
    /**
     * Receives GPS data as {@link location.LocationInfo} model
     *
     * @param locationInfo location data
     */
    public abstract void onData(LocationInfo locationInfo);

    /**
     * Location failure represented as string
     * @param error error message
     */
    public abstract void onError(String error);
}

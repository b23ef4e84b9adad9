package c3;

import android.os.Bundle;

public interface AnalyticsTracker {

    void setUserID(String identifier);

    void trackEvent(String eventName, Bundle params);

    void setEnabled(boolean enabled);

    void setUserProperty(String key, String value);

    void setCurrentScreen(String screenName);

    boolean isEnabled();

    void flush();

    void setUserProperties(Bundle attributes);
}

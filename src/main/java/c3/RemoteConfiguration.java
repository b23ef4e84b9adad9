package c3;

import d3.RemoteFeatureConfiguration;

public interface RemoteConfiguration {

    void setNotifier(Notifier notifier);

    Notifier getNotifier();

    void fetch(long cacheExpiration);

    String stringForIdentifier(String identifier);

    Double doubleForIdentifier(String identifier);

    Long longForIdentifier(String identifier);

    boolean boolForIdentifier(String identifier);

    RemoteFeatureConfiguration remoteFeatureConfigurationForIdentifier(String identifier);

    interface Notifier {
    }
}

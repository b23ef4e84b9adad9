package d3;

public interface RemoteFeatureConfiguration {
}

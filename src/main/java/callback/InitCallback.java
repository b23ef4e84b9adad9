package callback;

/** Told when ServiceManager.forceinit has built the devices. */
public interface InitCallback {
    void onInitFinished();
}

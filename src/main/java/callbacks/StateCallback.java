package callbacks;

/**
 * Callback for reader state changes.
 */
public abstract interface StateCallback {
    /**
     * Reader is now connected and ready
     */
    public abstract void onReady();

    /**
     * Reader state has changed, defined by stateCode param.
     *
     * @param stateCode State code
     * @param content   Message content
     */
    public abstract void onStateChanged(int stateCode, String content);

    /**
     * Reader has disconnected
     */
    public abstract void onClosed();
}

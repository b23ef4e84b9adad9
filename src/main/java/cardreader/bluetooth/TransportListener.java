/*
 * Callbacks through which a transport reports readiness, bonding progress, incoming data, write
 * completion, failure and lost connections.
 */
package cardreader.bluetooth;

public interface TransportListener {
    void onTransportReady();
    void onBondingStarted();
    void onFailed();
    void onDataReceived(byte[] data);
    void onConnectionLost();
    void onBondNone();
    void onWriteComplete();
}

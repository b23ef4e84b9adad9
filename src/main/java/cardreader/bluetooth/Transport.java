/*
 * Operations a card reader connection exposes: send bytes, close, drop the link and report
 * readiness.
 */
package cardreader.bluetooth;

public interface Transport {
    void send(byte[] response);
    void close();
    void disconnect();
    boolean isConnected();
}

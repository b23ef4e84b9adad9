/*
 * Contract for splitting a byte stream into frames: chunks are fed in arrival order, the listener
 * receives each complete frame, and reset drops partial data.
 */
package reader;

public interface StreamAssembler {

    interface Listener {
        void onFrame(byte[] frame);
    }

    void feed(byte[] chunk);

    void reset();

}

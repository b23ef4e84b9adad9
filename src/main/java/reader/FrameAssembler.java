package reader;

import java.io.ByteArrayOutputStream;

/**
 * This class takes raw data from the reader and returns full frames, that is frames ending
 * with two consecutive 0x0E bytes.
 */
public class FrameAssembler implements StreamAssembler {
    private boolean pendingDelimiter;
    private ByteArrayOutputStream buffer;

    private Listener listener;


    /**
     * Constructor. Specify a {@link Listener} which will receive a callback when new
     * messages from the reader arrive.
     *
     * @param listener
     */
    public FrameAssembler(Listener listener) {
        this.listener = listener;
        buffer = new ByteArrayOutputStream();
    }

    /**
     * Feeds the packet stream to the assembler
     *
     * @param chunk the packet chunk
     */
    public void feed(byte[] chunk) {
        for (int i = 0; i < chunk.length; i++) {
            buffer.write(chunk[i]);
            if(chunk[i] == 0x0e) {
                if(pendingDelimiter) {
                    pendingDelimiter = false;
                    byte[] result = buffer.toByteArray();
                    buffer.reset();
                    listener.onFrame(result);
                } else {
                    pendingDelimiter = true;
                }
            } else {
                pendingDelimiter = false;
            }
        }
    }

    public void reset() {
        pendingDelimiter = false;
        if (buffer != null) {
            buffer.reset();
        }
    }


}

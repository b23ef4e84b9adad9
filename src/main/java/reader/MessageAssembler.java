package reader;

import java.util.Arrays;

import protocol.Frames;
import protocol.model.ParseException;
import util.ByteUtil;

/**
 * This class is responsible for taking raw data from the reader and returning
 * individual messages in their entirety, that is full binary frames
 * with complete headers.
 */
public class MessageAssembler implements StreamAssembler {
    Listener listener;
    byte[] buffer;

    public MessageAssembler(Listener listener) {
        this.listener = listener;
        this.reset();
    }


    private void parseBuffer() {
        while(true) {
            ByteUtil.bytesToHex(buffer);
            if(buffer.length==0) break;
            int length = 0;
            try {
                length = Frames.parseLength(buffer);
            } catch(ParseException parseException) {
                parseException.getMessage();
                // Drop the unparseable leading byte and try to resynchronise on the rest.
                buffer = Arrays.copyOfRange(buffer, 1, buffer.length);
                continue;
            }
            if(length<=0) break;
            length = length + 3 + Frames.headerLength(buffer);
            if(Frames.hasTrailer(buffer, true)) length = length + 4;

            String.format("Message length parsed, expecting %s bytes", length);
            if(length <= 0 ) break;
            if(buffer.length>=length) {
                // Extract the complete message from the buffer.
                byte[] message = Arrays.copyOf(buffer, length);

                // Give back the remaining bytes from the buffer for the next iteration.
                buffer = Arrays.copyOfRange(buffer, length, buffer.length);

                String.format("Message complete, sending: %s Remaining bytes: %s", ByteUtil.bytesToHex(message), ByteUtil.bytesToHex(buffer));

                listener.onFrame(message);
            } else  {
                break;
            }
        }

    }

    /**
     * Feed bytes received from the reader to the message assembler so it can build a complete message.
     * Once a complete message is received, a {@link Listener} callback will get called.
     *
     * @param data
     */
    public synchronized void feed(byte[] data) {
        buffer = Frames.append(buffer, data);
        parseBuffer();
    }

    /**
     * Clear the buffers, any pending messages currently in progress should be assumed to be lost.
     */
    public void reset() {
        buffer = new byte[0];
    }



}

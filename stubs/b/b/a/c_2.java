/*
 * Stand-in for the audio-jack chip-reader SDK (package b.b.a): the reader's error, with the SDK's error code.
 * Written from the callers in com.fenvevo.readerlib.datecs and Devices/Datecs*.
 */
package b.b.a;

import java.io.IOException;

public class c_2 extends IOException {

    private final int mCode;

    public c_2(int code, String message) {
        super(message);
        mCode = code;
    }

    public int a() {
        return mCode;
    }
}
